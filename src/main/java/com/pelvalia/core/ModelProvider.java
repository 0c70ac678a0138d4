/*
 * Loads 3D models on demand and caches one renderer per model URL. getModelRenderer returns the
 * cached renderer or, if none exists, queues a DownloadTask on the shared DownloadManager. The
 * task reads the model from the local cache, falls back to a network download, and builds and
 * stores the renderer. Three collections, all guarded by the provider's lock, track the state:
 * ready renderers, URLs still downloading, and URLs that failed. The status helper must be set
 * before any download runs, because tasks report progress and errors through it.
 */
package com.pelvalia.core;

import android.content.Context;
import android.text.TextUtils;

import com.pelvalia.R;
import com.pelvalia.core.l3d.Layar3DModel;
import com.pelvalia.data.ImageCache;
import com.pelvalia.data.POI;
import com.pelvalia.util.DownloadManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.StatusHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ModelProvider {

    private static final String TAG = Logger.generateTAG(ModelProvider.class);

    /**
     * URLs whose task is queued or running; each is removed when its task ends.
     */
    private final ArrayList<String> mDownloading = new ArrayList<String>();
    /**
     * URLs whose load or renderer build failed; nothing here removes them.
     */
    private final ArrayList<String> mMissing = new ArrayList<String>();
    private final HashMap<String, ModelRenderer> mRenderers = new HashMap<String, ModelRenderer>();

    private final CharSequence mLoadingStatusText;
    private final CharSequence mFailedStatusText;

    private final DownloadManager mDownloadManager;
    private StatusHelper mStatus;

    /**
     * Copied into each renderer when it is built, so a later change affects only renderers built
     * afterwards.
     */
    private boolean isLightingEnabled = MyConfig.OPENGL_LIGHTING;

    public ModelProvider(Context context) {
        mLoadingStatusText = context.getText(R.string.status_progress_loading_3dmodel);
        mFailedStatusText = context.getText(R.string.status_progress_failed_3dmodel);
        mDownloadManager = DownloadManager.getInstance();
    }

    /** Sets whether to enable lighting when rendering a model. 
     * @param lightingEnabled Whether or not to enable lighting.*/
    public void setLightingEnabled(boolean lightingEnabled) {
        this.isLightingEnabled = lightingEnabled;
    }

    public void setStatusHelper(StatusHelper status) {
        mStatus = status;
    }

    public StatusHelper getStatusHelper() {
        return mStatus;
    }

    /**
     * Returns null until the model is ready, so callers poll. The first call for a URL queues a
     * task, calls made during the download return null without queueing again, and calls after
     * success return the stored renderer.
     */
    public ModelRenderer getModelRenderer(String url) {
        synchronized (this) {
            ModelRenderer renderer = null;
            if (mRenderers.containsKey(url) && mRenderers.get(url) != null) {
                renderer = mRenderers.get(url);
            } else if (!mDownloading.contains(url)) {
                download(url);
            }
            return renderer;
        }
    }

    /**
     * Unlike getModelRenderer, this never starts a download.
     */
    public boolean hasModelRenderer(String url) {
        synchronized (this) {
            return mRenderers.containsKey(url);
        }
    }

    /**
     * Reports whether a download for the URL is still in progress.
     */
    public boolean isFetched(String url) {
        synchronized (this) {
            return mDownloading.contains(url);
        }
    }

    public boolean isMissed(String url) {
        synchronized (this) {
            return mMissing.contains(url);
        }
    }

    private void download(final String url) {
        synchronized (this) {
            // The URL is marked before enqueueing, inside the lock, so concurrent callers cannot
            // queue a second task for it.
            mDownloading.add(url);
            mDownloadManager.enqueueRunnable(new DownloadTask(url));
        }
    }

    private class DownloadTask implements Runnable {

        private final String mUrl;

        public DownloadTask(String url) {
            mUrl = url;
        }

        /**
         * Runs on a DownloadManager thread; an empty URL does nothing, not even a status update.
         */
        public void run() {
            if (!TextUtils.isEmpty(mUrl)) {
                // set status bar
                mStatus.addProgress(mUrl, mLoadingStatusText);
                Layar3DModel model = null;
                try {
                    model = ImageCache.readModel(mUrl);
                    if (model == null) {
                        model = ImageCache.downloadModel(mUrl);
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();
                }

                // The outcome and the end of the download are recorded under one lock, so readers
                // never see a URL as neither pending nor resolved.
                synchronized (ModelProvider.this) {
                    if (model != null) {
                        try {
                            ModelRenderer modelRenderer = new ModelRenderer(model);
                            modelRenderer.startAnimation();
                            modelRenderer.setLightingEnabled(isLightingEnabled);
                            mRenderers.put(mUrl, modelRenderer);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            mMissing.add(mUrl);
                            mStatus.setError(mFailedStatusText);
                        } catch (OutOfMemoryError e) {
                            mMissing.add(mUrl);
                            mStatus.setError(mFailedStatusText);
                        }
                    } else {
                        mMissing.add(mUrl);
                        mStatus.setError(mFailedStatusText);
                    }
                    mDownloading.remove(mUrl);
                    // clean cache from unparsable files
                    if (mMissing.contains(mUrl)) {
                        // Removes the cached file for a failed URL, so a later attempt does not
                        // read the same file again.
                        File f = ImageCache.getModelCacheFile(mUrl);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
                //clean status bar
                mStatus.finishProgress(mUrl);
            }
        }
    }
    
    /**
     * Drops the renderers stored under both the reduced and the full URL of the POI's object; the
     * next request for either URL downloads again.
     */
    public void cleanData(POI mPoi){
        mRenderers.remove(mPoi.object.reducedURL);
        mRenderers.remove(mPoi.object.url);
    }
    
    /**
     * Only the renderers are cleared; pending downloads and missing URLs are kept.
     */
    public void cleanAllData(){
        mRenderers.clear();
    }

}
