/*
 * An image view that carries one Layer20 and its bitmap, and can start a move drag of itself. When
 * a drop succeeds on a LayerSpot, it hands that spot its layer and icon.
 */
package com.pelvalia.ui.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelvalia.data.layer.Layer20;

/**
 * A simple view that models a draggable Layar item.
 *  
 */
public class FavoriteSpot extends ImageView implements DragSource {
	
	private static final String TAG = "layar.FavoriteSpot";
	
	final Layer20 layer;
	public Bitmap icon;
	private DragController mDragger;
	
	public FavoriteSpot(Context context, Layer20 layer) {
		super(context);
		this.layer = layer;
	}
	/**
	 * Does nothing until setDragger has supplied a controller. The view and the source are both
	 * this spot, and the cached icon is the drag info.
	 */
	public void startDrag() {
		if (mDragger != null) {
			mDragger.startDrag(this, this, icon, DragController.DRAG_ACTION_MOVE);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
	 */
	@Override 
	public void setImageBitmap(Bitmap bitmap) {
		// The bitmap is kept so that startDrag and onDropCompleted pass on the same image that is
		// on screen.
		icon = bitmap;
		super.setImageBitmap(bitmap);
	}
    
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
		
		// A failed drop, or a target that is not a LayerSpot, changes nothing. This spot keeps its
		// layer either way.
		if (success) {
			if (target instanceof LayerSpot) {
				LayerSpot ls = (LayerSpot) target;
				ls.setLayer(layer, icon);
			}
		}
	}
}
