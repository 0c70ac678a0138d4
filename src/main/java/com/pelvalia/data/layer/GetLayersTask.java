/*
 * Loads a list of layers off the UI thread and streams them to a DownloadListener as they arrive.
 * The type string picks which LayerManager query runs (the variants manager for "variant"), and
 * the task passes itself as the LayerFoundListener. Each batch the manager reports goes through
 * onLayerFound, which may rewrite header text, then publishProgress hands it to the listener on
 * the UI thread. onPreExecute must set the layer manager before doInBackground uses it. The static
 * lastDateValue is shared by every instance of the task and carries header state between found
 * batches.
 */
package com.pelvalia.data.layer;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Time;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.util.Logger;
import com.pelvalia.util.UiUtils;
import com.pelvalia.util.Util;

import java.util.ArrayList;

public class GetLayersTask extends AsyncTask<String, Layer20, LayerManager.LayersResponse>
        implements LayerManager.LayerFoundListener, LayersType, LayerSections {

    private static final String TAG = Logger.generateTAG(GetLayersTask.class);
    public static final boolean DEBUG = true;
    
    private final Context mContext;
    
    private LayerManager mLayerManager;
    private final DownloadListener<Layer20> mListener;
    private final String mType;
    private final String mSubSection;

    /**
     * For "recent" this holds the midnight value of the last header written. For "my+purchased" a
     * non-zero value flags that the next found layer starts the purchased section. Both queries
     * reset it to 0 before fetching.
     */
    private static long lastDateValue = 0;
    private Time date;
    private int nowDay;
    private int nowYear;
    
    public GetLayersTask(
            Context context, 
            String type,
            DownloadListener<Layer20> listener) {
        
        // A task built without a subsection uses "all".
        this(context, type, "all", listener);
    }
    
    public GetLayersTask(
            Context context, 
            String type, 
            String subection,
            DownloadListener<Layer20> listener) {
        
        mContext = context;       
        mListener = listener;
        mType = type;
        mSubSection = subection;
    }
    
    @Override
    public void onPreExecute() {
        if (isCancelled()) {
            return;
        }

        // doInBackground dereferences this field, so it has to be set here, on the UI thread,
        // before the background work starts.
        mLayerManager = App.getLayerManager();

        mListener.onDownloadingStarted();
    }
    
    /**
     * Checks if this task is using the following parameters.
     */
    public boolean isUsingParams(String type, 
            String subsection, 
            DownloadListener<Layer20> listener) {
        // The result is true only when type and subsection match under TextUtils.equals, where two
        // nulls count as equal, and the listener is the very same instance.
        boolean result = true;
        
        if (!TextUtils.equals(mType, type)) {
            result = false;
        } else if (!TextUtils.equals(mSubSection, subsection)) {
            result = false;
        } else if (mListener != listener) {
            result = false;
        }
        
        return result;
    }

    @Override
    public LayerManager.LayersResponse doInBackground(String... params) {

        // The result stays null for an unknown type, or when "search", "category", "group" or
        // "variant" get no params. onPostExecute then reports only the end.
        LayerManager.LayersResponse result = null;
        
        if (isCancelled()) {
            return result;
        }

        if ("search".equals(mType)) {
            if (params.length > 0) {
                String searchString = params[0];
                result = mLayerManager.getSearchLayers(searchString, this);
            }
        } else if ("popular".equals(mType)) {
            // "popular" and "vision" share one query and differ only in its first argument.
            result = mLayerManager.getPopularLayers("popular", mSubSection, this);
        } else if ("vision".equals(mType)) {
            result = mLayerManager.getPopularLayers("vision", mSubSection, this);
        } else if ("new".equals(mType)) {
            result = mLayerManager.getNewLayers(this);
        } else if ("local".equals(mType)) {
            result = mLayerManager.getLocalLayers(mSubSection, this);
        } else if ("recent".equals(mType)) {
            // The reset ensures the first recent item always gets a header. initDate records
            // today's year and day for the date strings.
            lastDateValue = 0;
            initDate();
            result = mLayerManager.getRecentLayers(this);
        } else if ("my+purchased".equals(mType)) {
            
            lastDateValue = 0;
            
            result = mLayerManager.getYoursLayers("favorites", this);
            
            // If the favorites fetch fails, the marker item is still appended and the purchased
            // fetch is skipped.
            if (result.responseCode != 0) {
                addFakeFavoritesItems(result.layers, this);
                
                return result;
            }
            
            if (isCancelled()) {
                addFakeFavoritesItems(result.layers, this);
                return result;
            }
            // The marker sits between the favorites and the purchased layers, both in the list and
            // in the published stream.
            addFakeFavoritesItems(result.layers, this);
            
            // Non-zero marks that the next found layer starts the purchased section
            lastDateValue = 1;
            LayerManager.LayersResponse purchasedLayersResult = mLayerManager.getYoursLayers("purchased", this);
            if (purchasedLayersResult.responseCode != 0) {
                // A purchased failure overrides the response code, but the favorites already
                // fetched are kept.
                result.responseCode = purchasedLayersResult.responseCode;
                return result;
            }
            
            mLayerManager.updateMyPlusPurchasedUpdateTime();
            
            if (isCancelled()) {
                return result;
            }
            
            if (purchasedLayersResult.layers != null && !purchasedLayersResult.layers.isEmpty()) {
                // These layers were already published one by one through onLayerFound. This only
                // completes the returned list.
                result.layers.addAll(purchasedLayersResult.layers);
            }
        } else if ("my".equals(mType)) {
            result = mLayerManager.getYoursLayers(mSubSection, this);
        } else if ("category".equals(mType)) {
            if (params.length > 0) {
                String categoryId = params[0];
                // Integer.parseInt throws NumberFormatException if the param is not a decimal
                // integer.
                result = mLayerManager.getCategoryLayers(Integer.parseInt(categoryId), mSubSection, this);
            }
        } else if ("group".equals(mType)) {
            if (params.length > 0) {
                String groupChunk = params[0];
                result = mLayerManager.getGroupLayers(Integer.parseInt(groupChunk), this);
            }
        } else if ("variant".equals(mType)) {
            //fetch the variants
            if (params.length > 0) {
                String variantId = params[0];
                result = App.getVariantsManager().getVariantDetails(variantId, this);
            }
        }
        
        return result;
    }
    
    /**
     * Builds an item with layerType -110 and appends it to the list. When the listener is
     * non-null, it also publishes the item like a fetched layer.
     */
    private void addFakeFavoritesItems(ArrayList<Layer20> resultList, LayerManager.LayerFoundListener listener) {
        Layer20 fakeItem = new Layer20();
        fakeItem.layerType = -110;
        
        resultList.add(fakeItem);
        
        if (listener != null) {
            listener.onLayerFound(fakeItem);
        }
    }
    
    // GUI INTERACTION
    
    @Override
    public void onProgressUpdate(Layer20... values) {
        if (isCancelled()) {
            return;
        }
        
        // Runs on the UI thread for each publishProgress call.
        mListener.onItemDownloaded(values);
    }
    
    @Override
    public void onPostExecute(LayerManager.LayersResponse result) {
        if (isCancelled()) {
            return;
        }
        
        // A non-zero code is reported as an error first. Unless the task was cancelled,
        // onDownloadingEnded follows in every case.
        if (result != null) {
            if (result.responseCode != 0) {
                mListener.onDownloadingError(result.responseCode);
            }
        }
        
        mListener.onDownloadingEnded();
    }
    
    @Override
    public void onCancelled() {
        // On cancellation this callback replaces onPostExecute, so the listener gets no ended
        // call.
        mListener.onDownloadingCanceled();
    }
    
    // LAYER MANAGER INTERACTION
    
    @Override
    public boolean onLayerFound(Layer20... result) {
        
        for (Layer20 item : result) {
            // Processing stops at the first null or on cancellation. Items after that point are
            // left unchanged, but the whole array is still published if the task is not cancelled.
            if (item == null || isCancelled()) {
                break;
            }
            
            if ("recent".equals(mType)) {
                // Recent items arrive with headerText holding a unix time as digits. It is parsed
                // and then replaced by a date string or null.
                final long unixTime = Long.parseLong(item.headerText);
                setDateToLayerHeader(item, unixTime);
            } else if ("my+purchased".equals(mType)) {
                // Only the first item found after the flag is set gets the purchased header.
                // Clearing the flag leaves later items untouched.
                if (lastDateValue != 0) {
                    item.headerText = mContext.getString(R.string.gallery_purchased);
                    lastDateValue = 0;
                }
            }
        }
       
        if (!isCancelled()) {
            publishProgress(result);
        }
        
        // Returns false once the task has been cancelled.
        return !isCancelled();
    }
    
    private void initDate() {
        date = Util.getTime();
        date.setToNow();
        // normalize(true) ignores daylight-saving fields when computing yearDay and year.
        date.normalize(true);
        
        nowDay = date.yearDay;
        nowYear = date.year;
    }

    private void setDateToLayerHeader(Layer20 item, long unixTime) {
        long timeMillis = Util.getDateMidnight(unixTime);
        
        // Consecutive items on the same day share one header. For example, items at 09:00 and
        // 17:00 map to the same midnight value, so the first gets a date string and the second
        // gets null.
        if (lastDateValue != 0 && lastDateValue == timeMillis) {
            item.headerText = null;
        } else {
            lastDateValue = timeMillis;
            
            date.set(timeMillis);
            
            item.headerText = UiUtils.getDateString(mContext, nowYear, nowDay, date);
        }
    }
    
    @Override
    public String toString() {
        return new StringBuilder("Type: ").append(mType).append(" Subsection: ").append(mSubSection).toString();
    }
}
