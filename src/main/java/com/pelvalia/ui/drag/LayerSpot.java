package com.pelvalia.ui.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.cache.ResourceListener;
import com.pelvalia.data.layer.Layer20;

/**
 * A simple view that models a Layar item, acting as both
 * drag source and drop target.
 * 
 */
public class LayerSpot extends LinearLayout 
					   implements DragSource, DropTarget {

	private static final String TAG = "layar.LayerSpot";
	
	private final ImageView mIconView;
	private Layer20 layer;
	private Bitmap icon;
	private DragController mDragger;
	private boolean contentMandatory = false;

	/**
	 * Create a new LayerSpot, just as filler.
	 * 
	 * @param context {@link Context}
	 */
	public LayerSpot(Context context) {
		this(context, null);
	}

	/**
	 * Create a new LayerSpot from inside an XML definition.
	 * 
	 * @param context {@link Context}
	 * @param attrs {@link AttributeSet}
	 */
	public LayerSpot(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setGravity(Gravity.CENTER);
		this.setBackgroundResource(R.drawable.btn_grid_x);

		setFocusable(false);
        setFocusableInTouchMode(false);

		mIconView = new ImageView(context);
		addView(mIconView);

		mIconView.setVisibility(INVISIBLE);

		Log.d(TAG, "LayarSpot created");
		
		// Touches on an empty spot return false and are passed on, so only a spot holding a layer
		// can start a drag.
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (layer == null) {
					return false;
				}
				// A drag starts on ACTION_CANCEL, which a parent sends when it takes over the
				// gesture; ACTION_UP only moves focus to this spot.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					requestFocus();
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (mDragger != null) {
						// A mandatory spot copies its layer so it is never left empty; otherwise
						// the layer moves and the spot is cleared in onDropCompleted.
						if (contentMandatory) {
							mDragger.startDrag(mIconView, LayerSpot.this, null, DragController.DRAG_ACTION_COPY);
						} else {
							mDragger.startDrag(mIconView, LayerSpot.this, null, DragController.DRAG_ACTION_MOVE);
						}
					}
				}

				// By returning true here we're telling the application that 
				// we will handle this event. We've already set ourselves up to 
				// perform a drag, but we don't actually know when that drag 
				// will kick in. A really fast movement may generate a MOVE 
				// event after a few pixels, which might happen before we 
				// see the CANCEL event we really want it to start a drag.
				return true;
			}
		});
	}

	public Layer20 getLayer() {
		return layer;
	}

	/**
	 * Set the layer to be rendered here.
	 * 
	 * @param layer {@link Layer20}
	 */
	public void setLayer(Layer20 layer, Bitmap icon) {
		this.layer = layer;
		this.icon = icon;
		// A null layer empties the spot and makes it unfocusable.
		if (layer == null) {
			setFocusable(false);
			setFocusableInTouchMode(false);

			mIconView.setVisibility(INVISIBLE);
		} else {
			
			// With a bitmap given, it is shown as is; otherwise the icon is fetched asynchronously
			// and masked by prepareIcon before display.
			if (icon != null) {
				mIconView.setImageBitmap(icon);
				mIconView.setVisibility(VISIBLE);
			} else {
				App.getInstance().getResourceManager().getBitmapResource(
						ImageManager.getLayerIconUrl(layer.name, "icon", false), 
						new ResourceListener<Bitmap>() {
							public void resourceReady(String id, Bitmap data) {
								if (data == null || mIconView == null) {
									prepareIcon(data);
								}
								
								// The listener may run off the UI thread, so the view is updated
								// through post.
								mIconView.post(new Runnable() {
									public void run() {
										// prepareIcon recycles data, so the downloaded bitmap must
										// not be used again after this call.
										mIconView.setImageBitmap(prepareIcon(data));
										mIconView.setVisibility(VISIBLE);
									}
								});
							}

							public void resourceLoadFailed(String id) {
								mIconView.post(new Runnable() {
									public void run() {
										mIconView.setVisibility(INVISIBLE);
									}
								});								
							}
					
				}, ImageManager.ImageModificator.ICON);
			}

			setFocusable(true);
			setFocusableInTouchMode(true);
		}
	}

	public void setContentMandatory(boolean contentMandatory) {
		this.contentMandatory = contentMandatory;
	}

	public boolean isContentMandatory() {
		return contentMandatory;
	}


  // DragSource
    
	/*
	 * (non-Javadoc)
	 * @see com.pelvalia.ui.drag.DragSource#setDragger(com.pelvalia.ui.drag.DragController)
	 */
	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvalia.ui.drag.DragSource#onDropCompleted(android.view.View, boolean)
	 */
	public void onDropCompleted(View target, boolean success) {
		
		Log.d(TAG, "onDropCompleted(" + target + ", " + success + ")");
		
		// Both spots end up holding the layer on a copy; on a move this spot is emptied after the
		// target has taken the layer.
		if (success) {
			if (target instanceof LayerSpot) {
				LayerSpot ls = (LayerSpot) target;
				ls.setLayer(layer, icon);
			}
			if (!contentMandatory) {
				setLayer(null, null);
			}
		}
	}

  // DropTarget
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvalia.ui.drag.DropTarget#acceptDrop(com.pelvalia.ui.drag.DragSource, int, int, int, int, java.lang.Object)
	 */
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		// Rejects a drop on the spot where the drag began, so a spot cannot replace itself.
		return source != this;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvalia.ui.drag.DropTarget#estimateDropLocation(com.pelvalia.ui.drag.DragSource, int, int, int, int, java.lang.Object, android.graphics.Rect)
	 */
	public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo, Rect recycle) {
		// Always null, which the DropTarget contract defines as giving no estimated landing area.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvalia.ui.drag.DropTarget#onDragEnter(com.pelvalia.ui.drag.DragSource, int, int, int, int, java.lang.Object)
	 */
	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
        requestFocus();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvalia.ui.drag.DropTarget#onDragExit(com.pelvalia.ui.drag.DragSource, int, int, int, int, java.lang.Object)
	 */
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
    }

	/*
	 * (non-Javadoc)
	 * @see com.pelvalia.ui.drag.DropTarget#onDragOver(com.pelvalia.ui.drag.DragSource, int, int, int, int, java.lang.Object)
	 */
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
    }

	/*
	 * (non-Javadoc)
	 * @see com.pelvalia.ui.drag.DropTarget#onDrop(com.pelvalia.ui.drag.DragSource, int, int, int, int, java.lang.Object)
	 */
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
    }

  // Utilities
	
	private Bitmap prepareIcon(Bitmap icon) {
		// The result always has the size of the grid background; the icon is scaled to 49x49 and
		// centred, e.g. a 73 pixel wide background gives an x offset of (73 - 49) / 2 = 12.
		Bitmap bg  = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.btn_grid_white);
		Bitmap mask = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas gCanvas = new Canvas(mask);
		Paint paint = new Paint();

		gCanvas.drawBitmap(bg, 0, 0, paint);

		// Draw the icon only where the grid background is opaque
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		if (icon != null) {
			Bitmap thumb = Bitmap.createScaledBitmap(icon, 49, 49, true);
			// The passed icon is recycled here, so callers must not draw it afterwards.
			icon.recycle();
			
			gCanvas.drawBitmap(thumb, (mask.getWidth() - 49)/2, (mask.getHeight() - 49)/2,  paint);
			thumb.recycle();
		}
		return mask;
	}
}
