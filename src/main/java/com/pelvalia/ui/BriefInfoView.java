/*
 * Shows one point of interest from the current layer as a panel. The panel holds a title, a
 * description, a footnote, a distance, an image and an actions menu, all coloured by a style taken
 * from the layer. setPOI is the entry point: it compares the POI with the LayerHandler's focus and
 * focus-lock state, updates the text, and starts an inner loader whose callback swaps in the
 * downloaded image. setLock switches between a compact one-line banner and an expanded view with a
 * close button and actions. Taps, the close button and flings change the focus or the lock through
 * the shared LayerHandler, and actions pass through onAction to the outer listener.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.core.GLBiwArrow;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.cache.AbstractImageLoader;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.util.ImageUtils;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

public class BriefInfoView extends LinearLayout implements ActionsMenu.ActionsMenuListener, View.OnClickListener {

	private static final String TAG = Logger.generateTAG(BriefInfoView.class);

	// UI Components of BIW
	private Bitmap POI_DEFAULT_IMAGE;
	/**
	 * Pixel sizes read once in the constructor; BIW_ROUNDS is the corner radius given to the image
	 * while the panel is unlocked.
	 */
	private final int POI_IMAGE_WIDTH, POI_IMAGE_HEIGHT, BIW_ROUNDS;

	/**
	 * Starts true, but every setPOI that changes the content recomputes it through setLock;
	 * onTouchEvent only feeds flings to the detector while this is true.
	 */
	private boolean isLocked = true;
	private Bitmap mPoiBitmap;
	private String mLayerName;
	/**
	 * -100 marks "no distance recorded yet"; it is reset whenever the POI or the style is cleared.
	 */
	private int currentDistance = -100;
	private POI currentPOI;
	private final int mType;
	private Layer20 mCurrentLayer;
	private ActionsMenu.ActionsMenuListener mActionListener;
	private LayerStyle mStyle;
	private ImageManager mImageCache;
	private final PoiImageLoader loader = new PoiImageLoader();
	private LayerHandler mLayerHandler;
	private final LinearLayout.LayoutParams lineLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	/**
	 * For the same POI, a distance change smaller than this does not repaint: 120 to 122 gives a
	 * diff of 2 and is skipped, while 120 to 123 repaints.
	 */
	private static final int MIN_DISTANCE_TO_UPDATE = 3;
	private GestureDetector gestureDetector;
	private TextView viewTitle, mLine2, mAttribution, distanceText;
	private ImageView  poiImage, viewLayerLogo;
	private View viewTop, viewBottom, viewClose, viewLayerLogoContainer;
	private ActionsMenu viewActions;

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	// Decoded on every attach because onDetachedFromWindow recycles it; setPoiImage falls back
    	// to it whenever no image is given.
    	POI_DEFAULT_IMAGE = BitmapFactory.decodeResource(getResources(), R.drawable.no_poi_image);
    }

	public BriefInfoView(final Context context, final AttributeSet attrs, final int type) {
        super(context, attrs);
        mType = type;
        POI_IMAGE_WIDTH = getResources().getDimensionPixelSize(R.dimen.poi_image_width);
        POI_IMAGE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.poi_image_height);
        BIW_ROUNDS = getResources().getDimensionPixelSize(R.dimen.ar_biw_rounds);
        setOrientation(VERTICAL);
        currentPOI = null;
        currentDistance = -100;
        mLayerHandler = LayerManager.getLayerManager().layerHandler;
        mImageCache = ImageManager.getInstance();

		final LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.biw_portrait, this, true);
		viewTitle = (TextView) findViewById(R.id.briefTitle);
		mLine2 = (TextView) findViewById(R.id.briefLine2);
		mAttribution = (TextView) findViewById(R.id.attribution);
		poiImage = (ImageView) findViewById(R.id.poiImage);

		viewTop = findViewById(R.id.biwTop);
		viewBottom = findViewById(R.id.biwRight);
		viewLayerLogo = (ImageView) findViewById(R.id.logo);
		viewLayerLogoContainer = findViewById(R.id.logoContainer);
		distanceText = (TextView) findViewById(R.id.distance);
		viewActions = (ActionsMenu) findViewById(R.id.biwActions);
		viewClose = findViewById(R.id.close);
		viewClose.setOnClickListener(this);
		setClickable(true);
   		setOnClickListener(this);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Leftward horizontal flings become positive (next POI), unless the vertical speed
				// is larger, in which case a downward fling is positive; for example vx=-800,
				// vy=200 gives 800 (next), and vx=100, vy=-600 gives -600 (previous).
				float dragVelocity = -velocityX;
				if (Math.abs(velocityY) > Math.abs(velocityX)) {
					dragVelocity = velocityY;
				}

				// Slower flings, below 500 pixels per second on the chosen axis, are ignored and
				// not consumed.
				if (Math.abs(dragVelocity) < 500) {
					return false;
				}
				// Fling moves the focus to the next or previous POI of the layer
				if (mCurrentLayer != null && mLayerHandler.getPOIs() != null) {
					POI[] pois = mLayerHandler.getPOIs();
					// Matches by reference; the index wraps at both ends, so "next" from the last
					// POI goes to pois[0]; if currentPOI is not in the array nothing changes and
					// false is returned.
					for (int i=0; i<pois.length; i++) {
						if (pois[i] == currentPOI) {
							POI newPOI;
							if (dragVelocity > 0) {
								if (i + 1 < pois.length) {
									newPOI = pois[i + 1];
								} else {
									newPOI = pois[0];
								}
							} else if (i - 1 >= 0) {
								newPOI = pois[i - 1];
							} else {
								newPOI = pois[pois.length - 1];
							}
							setPOI(newPOI);
							mLayerHandler.setFocus(newPOI, true);
							return true;
						}
					}
				}

				return false;
			}
		});
	}

	public BriefInfoView(final Context context, final int type) {
		this(context, null, type);
	}

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	// Outside the locked state gestures are not tracked, but super still runs so clicks keep
    	// reaching onClick.
    	if (isLocked) {
    		gestureDetector.onTouchEvent(event);
    	}
    	return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Recycled without being nulled; onAttachedToWindow decodes a fresh copy before the view
    	// is shown again.
    	if (POI_DEFAULT_IMAGE != null) {
    		POI_DEFAULT_IMAGE.recycle();
    	}

    	if (mPoiBitmap != null) {
    		mPoiBitmap.recycle();
    		mPoiBitmap = null;
    	}
    }

	/**
	 * Registers this view, not the outer listener, with the menu so every action passes through
	 * onAction first.
	 */
	public void setActionListener(ActionsMenu.ActionsMenuListener actionListener) {
		this.mActionListener = actionListener;
		viewActions.setListener(this);
	}

	@Override
	public void onAction(POI poi, PoiAction action, Layer20 layer) {
		// Shares the monitor with initLayer so the layer cannot change mid-dispatch; actions are
		// dropped until a layer has been set, and the forwarded layer is always mCurrentLayer
		// rather than the argument. An action flagged closeBiw releases the focus lock before it
		// is forwarded.
		synchronized (this) {
			if (mCurrentLayer != null) {
				if (action != null) {
					if (action.closeBiw) {
						mLayerHandler.clearFocusLock();
						setLock(false);
					}
				}

				mActionListener.onAction(poi, action, mCurrentLayer);
			}
		}
	}

	/**
	 * Picks up the handler's current layer; skips work when it is the same instance or null.
	 */
	public void initLayer() {
		final Layer20 handlerLayer = mLayerHandler.getCurrentLayer();
		if (handlerLayer != null && handlerLayer != mCurrentLayer) {
			initLayer(handlerLayer);
		}
	}

	public void initLayer(final Layer20 layer) {
		synchronized (this) {
			// Compares by name, so a new Layer20 object with an unchanged name keeps the old layer
			// reference and style.
			if (layer != null && !layer.name.equals(mLayerName)) {
				this.mCurrentLayer = layer;
				this.mLayerName = layer.name;
				setStyle(LayerStyle.fromLayer(layer));
			}
		}

	}

	/**
	 * Applies the layer's colours. SRC_IN recolours each background drawable while keeping its
	 * shape. It then clears currentPOI and currentDistance so the next setPOI repaints in full,
	 * and asks the image cache for the layer logo under the "banner_icon" key.
	 */
	private void setStyle(LayerStyle style) {
		this.mStyle = style;
		if (mStyle != null) {
			viewTitle.setTextColor(mStyle.bannerTextColor);
			mLine2.setTextColor(mStyle.textColor);
			mAttribution.setTextColor(mStyle.titleColor);
			distanceText.setTextColor(mStyle.titleColor);
			mLine2.setLayoutParams(lineLayoutParams);
			mAttribution.setLayoutParams(lineLayoutParams);

			viewTop.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.bannerBackgroundColor, PorterDuff.Mode.SRC_IN));
			viewBottom.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.biwBackgroundColor, PorterDuff.Mode.SRC_IN));

			this.currentPOI = null;
			this.currentDistance = -100;

			if (mLayerName != null) {
				// in case we already had an image for this layer
				mImageCache.setLayerImageBitmap(mLayerName, "banner_icon", viewLayerLogo, null);
			}
		}
	}

	public void setPOI(final POI poi) {
		final POI oldFocus = mLayerHandler.getFocus();
		// The panel should be locked only when this POI is already the handler's focus and that
		// focus is locked.
		boolean currentlyFocusLock = oldFocus == poi && mLayerHandler.isFocusLock();

		// No update when we have same POI seen last time
		if (poi == currentPOI && (isLocked == currentlyFocusLock || poi == null)) {
			return;
		}
		// Frees a downloaded bitmap before new content arrives; the shared default image is never
		// recycled here.
		if (mPoiBitmap != null && mPoiBitmap != POI_DEFAULT_IMAGE) {
			mPoiBitmap.recycle();
			mPoiBitmap = POI_DEFAULT_IMAGE;
		}
		if (poi == null) {
			currentPOI = null;
			currentDistance = -100;
			viewTitle.setText("");
			mLine2.setText("");
			mAttribution.setText("");
		} else {
			// Brings layer and style up to date before anything below reads mStyle.
			initLayer();

			if (poi != null) {
				hideMiddleBIW(poi.isTitleOnly);
			}
			// For an equal POI, only a distance change of at least MIN_DISTANCE_TO_UPDATE, or a
			// lock state that differs from the handler's, forces a refresh.
			if (currentPOI != null && currentPOI.equals(poi)) {
				final int diff;
				if (poi.translatedGeodistance > currentDistance) {
					diff = poi.translatedGeodistance - currentDistance;
				} else {
					diff = currentDistance - poi.translatedGeodistance;
				}
				if (diff < MIN_DISTANCE_TO_UPDATE && isLocked == mLayerHandler.isFocusLock()) {
					return;
				}
			}

			currentPOI = poi;
			currentDistance = poi.translatedGeodistance;
			// we only show biw's in focus if biw is not locked
			if (poi.showBiwOnClick || !poi.inFocus) {
				setLock(currentlyFocusLock);
			} else {
				if (currentPOI.actions.length > 0) {
					onAction(poi, poi.actions[0], mCurrentLayer);
				}

				setLock(false);
			}

			// updating views
			if (poi.poiType == 3) {

				viewTitle.setText(Util.formatText(poi.title, poi.translatedGeodistance));

				mLine2.setText(Util.formatText(poi.description, poi.translatedGeodistance));
				mAttribution.setText(Util.formatText(poi.footnote, poi.translatedGeodistance));

				distanceText.setVisibility(View.VISIBLE);
				distanceText.setText(Util.getDistanceTextLong(poi.translatedGeodistance));
			} else {
				viewTitle.setText(Util.formatText(poi.title, 0));
				mLine2.setText(Util.formatText(poi.description, 0));
				mAttribution.setText(Util.formatText(poi.footnote, 0));

				distanceText.setVisibility(View.INVISIBLE);
			}
			// Cancels any pending download so a late result for the previous POI cannot replace
			// this one; the default image shows until the new download finishes.
			loader.cancel();
			setPoiImage(null);

			if (!TextUtils.isEmpty(poi.imageURL)) {
				loader.load(poi.imageURL);
			}
		}
	}

	/**
	 * Use different background when locked, with rounded corners.
	 */
	public void setLock(final boolean lock) {
		// currentPOI is read before any null check, so a POI must be set first; mStyle must also
		// be set. Expands only when locking a POI that shows its panel on click.
		isLocked = lock;
		if (lock && currentPOI.showBiwOnClick) {
			viewTitle.setMaxLines(2);
			viewClose.setVisibility(View.VISIBLE);

			if (currentPOI != null) {
				showMiddleBIW(currentPOI.isTitleOnly);
			}
			viewActions.constructMenu(currentPOI, mCurrentLayer, mType == 1);
			viewBottom.setBackgroundColor(mStyle.biwBackgroundColor);
		} else {
			if (currentPOI != null) {
				hideMiddleBIW(currentPOI.isTitleOnly);
			}
			// setBackgroundResource replaces the drawable, so the tint is applied again to the
			// fresh background.
			viewBottom.setBackgroundResource(R.drawable.biw_bottom_background);
			viewBottom.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.biwBackgroundColor, PorterDuff.Mode.SRC_IN));
			viewTitle.setMaxLines(1);
			viewClose.setVisibility(View.GONE);
			viewActions.clear();
		}
		// Redraws the current image because its corner radius depends on isLocked: 0 when locked,
		// BIW_ROUNDS otherwise.
		setPoiImage(mPoiBitmap);
	}

	public boolean isLocked() {
		return isLocked;
	}

	// use the POI image on the biw
	private void setPoiImage(final Bitmap image) {
		// Stores the bitmap actually shown, so a later setLock can redraw the same image with new
		// corners.
		final Bitmap poiImageBitmap = image == null ? POI_DEFAULT_IMAGE : image;
		mPoiBitmap = poiImageBitmap;
		poiImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(poiImageBitmap, ImageUtils.CORNER_BOTTOM_LEFT,
				POI_IMAGE_WIDTH, POI_IMAGE_HEIGHT,  isLocked ? 0 : BIW_ROUNDS, mStyle.biwBackgroundColor));
	}

	/**
	 * Title-only POIs collapse the bottom part and the logo, and switch to the rounded top
	 * background, only while unlocked. Other POIs restore those parts only if the bottom was
	 * hidden, so repeated calls do not reset the backgrounds each time.
	 */
	private void hideMiddleBIW(final boolean titleOnly) {

		// Hide right part which is drawn by children views
		if (titleOnly) {
			if (!isLocked) {
				viewBottom.setVisibility(View.GONE);
				viewLayerLogoContainer.setVisibility(View.GONE);
				GLBiwArrow.enableTitleOnlyOffset();
				if (mStyle != null) {
					viewTop.setBackgroundResource(R.drawable.biw_top_background_rounded);
					viewTop.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.bannerBackgroundColor,
							PorterDuff.Mode.SRC_IN));
					viewBottom.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.biwBackgroundColor,
							PorterDuff.Mode.SRC_IN));
				}
			}
		} else {
			if (viewBottom.getVisibility() != View.VISIBLE) {
				viewBottom.setVisibility(View.VISIBLE);
				viewLayerLogoContainer.setVisibility(View.VISIBLE);
				GLBiwArrow.disableTitleOnlyOffset();
				if (mStyle != null) {
					viewTop.setBackgroundResource(R.drawable.biw_top_background);
					viewTop.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.bannerBackgroundColor,
							PorterDuff.Mode.SRC_IN));
					viewBottom.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.biwBackgroundColor,
							PorterDuff.Mode.SRC_IN));
				}
			}
		}
	}

	/**
	 * Undoes the title-only collapse when the panel expands; it does nothing for POIs that are not
	 * title-only.
	 */
	private void showMiddleBIW(final boolean titleOnly) {
		if (titleOnly) {
			viewBottom.setVisibility(View.VISIBLE);
			viewLayerLogoContainer.setVisibility(View.VISIBLE);
			GLBiwArrow.disableTitleOnlyOffset();
			if (mStyle != null) {
				viewTop.setBackgroundResource(R.drawable.biw_top_background);
				viewTop.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.bannerBackgroundColor,
						PorterDuff.Mode.SRC_IN));
				viewBottom.getBackground().setColorFilter(new PorterDuffColorFilter(mStyle.biwBackgroundColor,
						PorterDuff.Mode.SRC_IN));
			}
		}
	}

	@Override
	public void onClick(final View v) {
		final POI poi = currentPOI;
		// The close button and the panel itself both use this listener; any id other than close
		// counts as a tap on the panel.
		switch(v.getId()) {
		case R.id.close:
			// Close icon releases the focus lock
			mLayerHandler.clearFocusLock();
			setLock(false);
			if (poi != null) {
				if (poi.poiType == 4) {
					poi.inFocus = false;
				}

				// POIs without a small panel disappear entirely on close, and setPOI(null) clears
				// their text.
				if (!poi.showSmallBiw) {
					// hide small BIW when close
					setVisibility(View.GONE);
					setPOI(null);
				}

				if (poi != null) {
					hideMiddleBIW(poi.isTitleOnly);
				}
			}
			break;
		default:
			// A tap on an unlocked panel either locks onto a POI that expands on click, or runs
			// its first action. An autoTriggerOnly action runs only within range: with range 50, a
			// distance of 40 fires and 60 does not.
			if (poi == null) {
				break;
			}
			showMiddleBIW(poi.isTitleOnly);
			if (!isLocked) {
				if (poi.showBiwOnClick) {
					mLayerHandler.setFocus(poi, true);
					setLock(true);
				} else if (poi.actions.length > 0) {
                    // proceed only if current POI within autotrigger range
                    PoiAction action = poi.actions[0];

                    if (!action.autoTriggerOnly || poi.translatedGeodistance <= action.autoTriggerRange) {
                        onAction(poi, action, mCurrentLayer);
                    }
				}
			}
			break;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void invalidate() {
		// The three invalidate overrides only log a tag and delegate.
		Log.d(TAG, "invalidate1");
		super.invalidate();
	}

	@Override
	public void invalidate(final int l, final int t, final int r, final int b) {
		Log.d(TAG, "invalidate2");
		super.invalidate(l, t, r, b);
	}

	@Override
	public void invalidate(final Rect dirty) {
		Log.d(TAG, "invalidate3");
		super.invalidate(dirty);
	}

	/**
	 * Keeps the downloaded bitmap in mPoiBitmap so it is recycled on the next POI change or
	 * detach; the image goes to poiImage through the base class without the rounded-corner step of
	 * setPoiImage.
	 */
	private class PoiImageLoader extends AbstractImageLoader {

		@Override
		protected void imageReady(final Bitmap bitmap) {
			mPoiBitmap = bitmap;
			setBitmapInUiThread(poiImage, bitmap);
		}

	}

}
