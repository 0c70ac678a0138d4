/*
 * An image view holding one layer and its icon that the user can drag onto a LayerSpot. A
 * DragController must be set through setDragger before startDrag does anything. When a drop
 * succeeds on a LayerSpot, the layer and cached icon are handed to that spot.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.ui.drag.DragController;
import com.pelvalia.ui.drag.DragSource;

/**
 * A FavoriteSpot shows a Layer icon that can be dragged onto a LayerSpot.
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
     * Does nothing until setDragger has supplied a controller; the current icon is passed as the
     * drag image.
     */
    public void startDrag() {
        
        if(mDragger != null) {
            mDragger.startDrag(this, this, icon, 0);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is kept so that startDrag and a successful drop can reuse it.
        this.icon = bm;
        
        super.setImageBitmap(bm);
    }
    

    @Override
    public void setDragger(DragController dragger) {
        this.mDragger = dragger;
    }


    @Override
    public void onDropCompleted(View target, boolean success) {
        
        Log.d(TAG, "onDropCompleted("+target+ ", " +success + ")");
        
        // A drop on any other kind of view, or a failed drop, leaves everything unchanged.
        if(success && (target instanceof LayerSpot)) {
            LayerSpot spot = (LayerSpot)target;
            spot.setLayer(layer, this.icon);
        }
    }
}
