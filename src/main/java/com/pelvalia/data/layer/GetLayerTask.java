/*
 * Loads a list of layers on a background thread and streams each one to a DownloadListener as it
 * is found. The constructor fixes the list kind and subsection. onPreExecute takes the shared
 * LayerManager from the App instance and signals the start. doInBackground picks a LayerManager
 * query by type and passes the task itself as the LayerFoundListener. Each layer that onLayerFound
 * reports goes through publishProgress to onProgressUpdate on the UI thread, and onPostExecute or
 * onCancelled reports the end.
 */
package com.pelvalia.data.layer;

import android.os.AsyncTask;

import com.pelvalia.App;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.util.Util;

import java.util.ArrayList;

public class GetLayerTask extends AsyncTask<String, Layer20, LayerManager.LayersResponse> implements LayerManager.LayerFoundListener, LayerType {

    private static final String TAG = Util.generateTAG(GetLayerTask.class);

    private final DownloadListener<Layer20> mListener;
    private final String mType;
    private final String mSubSection;
    private LayerManager mLayerManager;

    public GetLayerTask(String type, DownloadListener<Layer20> listener) {
        // Without a subsection the task asks for "all"; only the popular, local and yours types
        // use the subsection.
        this(type, "all", listener);
    }
    
    public GetLayerTask(String type, String subSection, DownloadListener<Layer20> listener) {
        super();
        mListener = listener;
        mType = type;
        mSubSection = subSection;
    }

    @Override
    public void onPreExecute() {
        Util.debug(TAG, "onPreExecute");
        // Fetched here rather than in the constructor, and doInBackground depends on it, so the
        // task must start through execute for onPreExecute to run first.
        mLayerManager = App.getInstance().getLayerManager();
        mListener.onDownloadingStarted();
    }

    @Override
    public LayerManager.LayersResponse doInBackground(String... params) {
        Util.debug(TAG, "doInBackground");
        if (TYPE_SEARCH.equals(mType)) {
            // A search with no query argument falls through to the final return null, and
            // onPostExecute then only reports that downloading ended.
            if (params.length > 0) {
                String query = params[0];
                // Passing this as the listener makes LayerManager call onLayerFound for each match
                // while the query is still running.
                return mLayerManager.getSearchLayers(query, this);
            }
        } else if (TYPE_POPULAR.equals(mType)) {
            return mLayerManager.getPopularLayers(mSubSection, this);
        } else if (TYPE_LOCAL.equals(mType)) {
            return mLayerManager.getLocalLayers(mSubSection, this);
        } else if (TYPE_YOURS.equals(mType)) {
            return mLayerManager.getYoursLayers(mSubSection, this);
        } else if (TYPE_PURCHASED.equals(mType)) {
            // Purchased and developed lists are the user's own layers, read with the fixed
            // subsections "purchased" and "dev" instead of mSubSection.
            return mLayerManager.getYoursLayers("purchased", this);
        } else if (TYPE_DEVELOPED.equals(mType)) {
            return mLayerManager.getYoursLayers("dev", this);
        }
        // Any other type, such as TYPE_FEATURED, yields no query and a null result.
        return null;
    }

    @Override
    public void onProgressUpdate(Layer20... values) {
        // After cancel, updates still queued for the UI thread are dropped so the listener gets no
        // items after onDownloadingCanceled.
        if (!isCancelled()) {
            for (Layer20 layer : values) {

                Util.debug(TAG, "onProgressUpdate: " + layer.name + " ["
                        + (layer.premium != null ? (layer.premium.purchased ? "PURCHASED" : "PREMIUM") : "FREE") + "]");

                mListener.onItemDownloaded(layer);
            }
        }

    }

    @Override
    public void onPostExecute(LayerManager.LayersResponse result) {
        Util.debug(TAG, "GetLayerTask.onPostExecute");
        // The end is reported before the result is checked, so a null result still closes the
        // download.
        mListener.onDownloadingEnded();

        if (result != null) {

            // A non-zero response code is passed on as an error; zero counts as success.
            if (result.responseCode != 0) {
                mListener.onDownloadingError(result.responseCode);
            }

            mListener.onDownloadingEnded();
        }
    }

    @Override
    public void onCancelled() {
        Util.debug(TAG, "GetLayerTask.onCancelled");
        mListener.onDownloadingCanceled();
    }

    @Override
    public void onLayerFound(Layer20 layer, ArrayList<Layer20> layers) {
        if (layer != null && !isCancelled()) {
            Util.debug(TAG, "onLayerFound: " + layer.name);
            // This is called on the background thread; publishProgress hands the layer to
            // onProgressUpdate on the UI thread.
            publishProgress(layer);
        }
    }

}
