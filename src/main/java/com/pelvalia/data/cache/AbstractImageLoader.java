package com.pelvalia.data.cache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelvalia.App;

/**
 * This class is a helper class to load bitmaps via {@link ImageManager}.
 * 
 */
public abstract class AbstractImageLoader implements ResourceListener<Bitmap> {

    /** Last URL. We only care about getting the very last image */
    protected String url;

    /**
     * Loads the given URL string.
     * 
     * @param url
     *            image url
     */
    public void load(final String url) {
        // Storing the URL before the null check means load(null) still drops interest in any
        // earlier request, because later callbacks no longer match this.url.
        this.url = url;
        if (url != null) {
            App.getInstance().getResourceManager().getBitmapResource(url, this, ImageManager.ImageModificator.RESIZE);
        }
    }

    /**
     * Sets the bitmap on a given {@link ImageView} onto the UI thread.
     * 
     * @param view
     *            The view to update.
     * @param bitmap
     *            The bitmap to be set on the view.
     */
    protected static void setBitmapInUiThread(final ImageView view, final Bitmap bitmap) {
        if (view != null) {
            // post() runs the update on the view's UI thread, so this method may be called from
            // any thread; with a null view nothing is posted.
            view.post(new Runnable() {
                public void run() {
                    view.setImageBitmap(bitmap);
                }
            });
        }

    }

    /**
     * Cancels the current download process.
     */
    public void cancel() {
        if (url != null) {
            App.getInstance().getResourceManager().cancelResourceLoad(url, this);
        }
    }

    /** {@inheritDoc} */
    public void resourceReady(final String url, final Bitmap data) {
        // Only the most recent URL is honoured; results for an older URL are dropped silently.
        // Clearing url first makes a repeated callback for the same URL a no-op.
        if (this.url != null && this.url.equals(url)) {
            this.url = null;
            imageReady(data);
        }
    }

    /** {@inheritDoc} */
    public void resourceLoadFailed(String url) {
        // Same matching rule as resourceReady: failures of superseded requests are ignored, and a
        // failure is reported only once per load.
        if (this.url != null && this.url.equals(url)) {
            this.url = null;
            loadingFailed();
        }
    }

    /**
     * Processes the loaded image value.
     * 
     * @param image
     */
    protected abstract void imageReady(Bitmap image);

    /**
     * Called when the loading of the image failed.
     */
    protected void loadingFailed() {
        // default behavior is NOOP
    }
}
