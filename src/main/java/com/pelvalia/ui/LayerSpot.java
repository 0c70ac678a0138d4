/*
 * A grid cell that shows one layer's icon and takes part in drag and drop as both a source and a
 * target. setLayer fills or clears the cell. A given icon is shown directly. Otherwise the icon
 * comes from the image cache, or is downloaded by GetIconTask, and is composited onto a button
 * background by prepareIcon. Touch events start drags through the DragController. After a
 * successful drop the source copies its layer to the target spot and clears itself unless its
 * content is mandatory.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvalia.R;
import com.pelvalia.data.ImageCache;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.ui.drag.DragController;
import com.pelvalia.ui.drag.DragSource;
import com.pelvalia.ui.drag.DropTarget;

/**
 * A LayarSpot displays a Layer on the Grid Layer to let the user start a Layer
 * somehow
 * 
 */
public class LayerSpot extends LinearLayout implements DragSource, DropTarget {

    private final static String TAG = "layar.LayerSpot";

    private final ImageCache mImageCache;
    private final ImageView mIconView;

    private Layer20 layer;
    private DragController mDragger;
    private Bitmap icon;
    private GetIconTask iconTask;
    /**
     * When true, the spot keeps its layer after being dragged away, so the drag copies rather than
     * moves.
     */
    private boolean contentMandatory = false;

    /**
     * Downloads one layer's icon. The result is applied only if the spot still shows that layer,
     * since setLayer may have changed it during the download.
     */
    private class GetIconTask extends AsyncTask<String, Bitmap, Void> {
        private String layername;

        @Override
        public void onProgressUpdate(Bitmap... values) {

            // Check if we have the right Layer
            if (LayerSpot.this.layer != null && LayerSpot.this.layer.name.equals(layername)) {
                Bitmap image = values[0];
                icon = prepareIcon(image);
                mIconView.setImageBitmap(icon);
                mIconView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            layername = params[0];
            // The download runs on the background thread; publishProgress delivers the bitmap to
            // onProgressUpdate on the UI thread.
            publishProgress(mImageCache
                    .downloadLayerImage(layername, "icon.png"));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clears the reference so a later setLayer does not cancel a finished task.
            iconTask = null;
        }
    }

    public LayerSpot(Context context) {
        this(context, null);
    }

    public LayerSpot(Context context, AttributeSet ats) {
        super(context, ats); // two param constructor must be called

        mImageCache = ImageCache.getInstance(context);

        setGravity(Gravity.CENTER);

        setBackgroundResource(R.drawable.btn_grid_x);
        setFocusable(false);
        setFocusableInTouchMode(false);

        mIconView = new ImageView(context);
        addView(mIconView);
        mIconView.setVisibility(View.INVISIBLE);

        Log.d(TAG, "LayarSpot created");

        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {

                boolean handledHere = false;

                // An empty spot does not consume the touch.
                if (layer == null) {
                    return handledHere;
                }

                if ((ev.getAction() == MotionEvent.ACTION_UP)) {
                    requestFocus();
                } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture starts a drag of the icon view when a dragger is set;
                    // the last argument is 1 for mandatory content and 0 otherwise.
                    if (mDragger != null) {
                        if (contentMandatory) {
                            mDragger.startDrag(mIconView, LayerSpot.this, null, 1);
                        } else {
                            mDragger.startDrag(mIconView, LayerSpot.this, null, 0);
                        }
                    }
                }

                // Every touch on a filled spot is consumed, whether or not it caused an action.
                return true;
            }
        });
    }

    public Layer20 getLayer() {
        return layer;
    }

    public void setLayer(Layer20 layer, Bitmap icon) {

        // Fields are updated before the old download is cancelled, so a late update for the old
        // layer fails the name check.
        this.layer = layer;
        this.icon = icon;

        // Interrupt currently running GetIconTask
        if (iconTask != null) {
            iconTask.cancel(true);
        }

        if (layer == null) {
            setFocusable(false);
            setFocusableInTouchMode(false);

            mIconView.setVisibility(View.INVISIBLE);
        } else {

            // An icon passed in, as from a drop, is shown as it is; only a cached or downloaded
            // image goes through prepareIcon.
            if (icon != null) {
                mIconView.setImageBitmap(icon);
                mIconView.setVisibility(View.VISIBLE);
            } else {
                // Check for cached image
                Bitmap iconImage = mImageCache.readLayerImage(layer.name,
                        "icon.png");
                if (iconImage != null) {
                    this.icon = prepareIcon(iconImage);
                    mIconView.setImageBitmap(this.icon);
                    mIconView.setVisibility(View.VISIBLE);

                } else {
                    mIconView.setVisibility(View.INVISIBLE);
                    // Download Icon image with an AsyncTask
                    iconTask = new GetIconTask();
                    // The icon view stays invisible until GetIconTask delivers an image for this
                    // layer.
                    iconTask.execute(layer.name);
                }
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

    @Override
    public void setDragger(DragController dragger) {
        mDragger = dragger;
    }

    @Override
    public void onDropCompleted(View target, boolean success) {

        Log.d(TAG, "onDropCompleted(" + target + ", " + success + ")");

        // A successful drop copies this spot's layer and icon to the target spot, then clears this
        // spot unless its content is mandatory.
        if (success) {

            if (target instanceof LayerSpot) {
                LayerSpot spot = (LayerSpot) target;
                spot.setLayer(layer, icon);
            }
            if (!this.contentMandatory) {
                this.setLayer(null, null);
            }
        }
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        // Any source but this spot may drop here, so dragging a spot onto itself is refused.
        return source != this;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        requestFocus();
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }
    
    @Override
    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo, Rect recycle) {
        return null;
    }
    
    /**
     * Draws the button background, then switches to SRC_ATOP so the layer image paints only where
     * the button already has pixels. The layer image is scaled to 49 by 49 and centred. For a
     * button 73 pixels wide, the left offset is (73 - 49) / 2 = 12.
     */
    private Bitmap prepareIcon(Bitmap layer) {

        // Set layer image scaled width 49px
        Bitmap button = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.btn_grid_white);

        Bitmap image = Bitmap.createBitmap(button.getWidth(), button.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        Paint p = new Paint();
        canvas.drawBitmap(button, 0, 0, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        if (layer != null) {
            int width = 49;
            Bitmap scaledLayer = Bitmap.createScaledBitmap(layer, width, width, true);
            // The input bitmap is recycled once a scaled copy exists, so callers must not use it
            // after this call.
            if (scaledLayer != layer) {
                layer.recycle();
            }
            canvas.drawBitmap(scaledLayer, (image.getWidth() - width) / 2,
                    (image.getHeight() - width) / 2, p);
            // The scaled copy has already been drawn into the result, so only the composite bitmap
            // is kept.
            scaledLayer.recycle();
        }
        return image;

    }

}
