/*
 * Keeps an array of spotlight POIs read from a database cursor, filtered by distance from the
 * sensor helper's current location, and keeps it sorted as the device moves. changeCursor,
 * onResume and onDownloadingEnded each reread the cursor through createPOIsList and then notify
 * the registered DataChangeListeners. Location updates recompute distances on the same array and
 * sort it again, skipping fixes that moved less than MIN_DISTANCE_TO_RECOMPUTE. The scope is
 * either the spotlight filter's range limit or, when adjustScope is set, the distance of the
 * farthest POI found. Download callbacks drive the shared statusHelper's progress, error and
 * result-count text.
 */
package com.pelvalia.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;

import com.pelvalia.R;
import com.pelvalia.data.BasePOI;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.POIsContainerHelper;
import com.pelvalia.data.spotlight.SpotlightFilterManager;
import com.pelvalia.data.spotlight.SpotlightItem;
import com.pelvalia.data.spotlight.SpotlightManager;
import com.pelvalia.provider.SpotlightPoiAlias;
import com.pelvalia.util.Logger;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.StatusHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class SpotlightItems extends POIsContainerHelper implements 
        SensorHelper.LocationChangeListener, POIsContainer, DownloadListener<SpotlightItem> {
    
    /**
     * Data change listener which is notified after POIs list has been changed
     * (i.e. database has been requeried)
     */
    public static interface DataChangeListener {
        /**
         * Called from notifyDataChanged while the listener list is being iterated, so registering
         * or unregistering from inside this callback changes that list mid-loop.
         */
        public void dataChanged();
    }
    
    /**
     * Compared with Location.distanceTo, which is in metres; for example, a fix 2 m from the last
     * handled one is ignored.
     */
    protected static final long MIN_DISTANCE_TO_RECOMPUTE = 3;
    private static final String TAG = Logger.generateTAG(SpotlightItems.class);

    protected final Context mContext;
    protected long mLastFetchTime;
    public final StatusHelper statusHelper;
    protected final SensorHelper mSensorHelper;
    protected BasePOI[] mPOIs;

    /**
     * In adjust mode this is the farthest distance seen so far; otherwise each cursor pass reloads
     * it from the filter range limit.
     */
    private int scope = 0;
    
    private BasePOI.PoiComparator<BasePOI> poiComparator = new BasePOI.PoiComparator<BasePOI>();
    
    private Location lastLocation;
    private Cursor mCursor;
    private boolean adjustScope;
    private ArrayList<DataChangeListener> mListeners = new ArrayList<DataChangeListener>();
    private int mSpotsFound;

    /**
     * Uses the filter range limit as the scope rather than growing it to the farthest POI.
     */
    public static SpotlightItems createFromCursor(Context context, Cursor cursor) {
        return createFromCursor(context, cursor, false);
    }

    /**
     * Creates POIs list from supplied cursor
     *
     * @param context
     * @param cursor
     * @param adjustScope If true, the scope is extended to the farthest POI found.
     * @return SpotlightItems created
     */
    public static SpotlightItems createFromCursor(Context context, Cursor cursor, boolean adjustScope) {
        SpotlightItems result = new SpotlightItems(context, adjustScope);
        // Reads the cursor at once; no listeners are registered yet, so the notification reaches
        // nobody.
        result.changeCursor(cursor);
        return result;
    }
    
    /**
     * Creates spotlight items container. The scope is taken from the spotlight filter range limit.
     * 
     * @param context
     */
    public SpotlightItems(Context context) {
        this(context, false);
    }

    public SpotlightItems(Context context, boolean adjustScope) {
        mContext = context;
        mLastFetchTime = System.currentTimeMillis();
        mSensorHelper = SensorHelper.getInstance(mContext);
        statusHelper = new StatusHelper();
        this.adjustScope = adjustScope;
    }

    /**
     * The container takes ownership of the cursor: it closes the previous one here and closes this
     * one on the next change or in onDestroy.
     */
    public void changeCursor(Cursor cursor) {
        if (mCursor != null)
            mCursor.close();
        mCursor = cursor;
        createPOIsList();
        notifyDataChanged();
    }

    /**
     * An accuracy of -1 tells the status helper that the sensor has no accuracy value.
     */
    public void updateStatus() {
        statusHelper.setRange(getScope());
        if (mSensorHelper.hasAccuracy()) {
            statusHelper.setAccuracy((int) mSensorHelper.getCurrentAccuracy());
        } else {
            statusHelper.setAccuracy(-1);
        }
    }

    private void createPOIsList() {
        // Distances are taken from the sensor helper's current location, not from lastLocation.
        mPOIs = poisFromDatabase(mSensorHelper.getCurrentLocation());
        statusHelper.setStatus(mContext.getText(R.string.status_results_found).toString()
                .replaceAll("%num%", Integer.toString(mPOIs.length)));
    }

    private BasePOI[] poisFromDatabase(Location curLoc) {
        ArrayList<BasePOI> pois = new ArrayList<BasePOI>();
        // In adjust mode getScope returns the previous pass's scope, so the scope only grows
        // across passes.
        scope = getScope();
        while (mCursor.moveToNext()) {
            BasePOI poi = SpotlightPoiAlias.createPOI(mCursor);
            poi.calcutePosition(curLoc);
            // With a range limit of 1000 and a POI at 1200, the POI is dropped; in adjust mode
            // every row is kept.
            if (adjustScope || poi.geodistance <= scope) {
                pois.add(poi);
            }
            // Rows at 300, 800 and 500 leave the scope at 800, unless an earlier pass had already
            // set it higher.
            if (adjustScope && scope < poi.geodistance) {
                scope = poi.geodistance;
            }
        }
        return pois.toArray(new BasePOI[pois.size()]);
    }

    @Override
    public void forcePOIUpdate(boolean clearCurrentData, String queryParams) {
        // Both parameters are ignored; the refresh is requested with this container, which also
        // implements the download callbacks below.
        SpotlightManager.getInstance().refreshAll(this);
    }

    @Override
    public int getBIWBackgroundColor() {
        return mContext.getResources().getColor(R.color.spotlight_ar_dialogs_background);
    }

    @Override
    public Bitmap[][] getCustomCiws() {
        return null;
    }

    @Override
    public BasePOI[] getPOIs() {
        return mPOIs;
    }

    @Override
    public int getScope() {
        return adjustScope ? scope : SpotlightFilterManager.getInstance().getRangeLimit();
    }

    @Override
    public boolean hasContent() {
        return mPOIs != null && mPOIs.length > 0;
    }

    @Override
    protected long getLastFetchTime() {
        return mLastFetchTime;
    }

    public void onPause() {
        // Releases the cursor's data and stops location updates; onResume reverses both.
        if (mCursor != null)
            mCursor.deactivate();
        mSensorHelper.unRegisterLocationListener(this);
    }

    public void onResume() {
        if (mCursor != null) {
            // Requeries to pick up rows changed while paused, then rebuilds and notifies before
            // location updates resume.
            mCursor.requery();
            createPOIsList();
            notifyDataChanged();
        }
        mSensorHelper.registerLocationListener(this);
    }

    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
            // Clearing the field makes onResume and onDownloadingEnded skip their cursor work
            // afterwards.
            mCursor = null;
        }
    }

    @Override
    public int getInnerColor() {
        return mContext.getResources().getColor(R.color.spotlight_ar_text_color);
    }

    @Override
    public void locationChanged(Location location) {
        // The first fix is always handled, because lastLocation starts as null.
        if (lastLocation != null && location.distanceTo(lastLocation) < MIN_DISTANCE_TO_RECOMPUTE) return;
        lastLocation = location;
        updateStatus();
        // This is the same array handed out by getPOIs, so callers holding it see the new order;
        // no listener is notified.
        BasePOI[] data = getPOIs();
        if (data == null) return;
        for (int i = 0; i < data.length; i++) {
            data[i].calcutePosition(location);
        }

        // sorts POIs
        Arrays.sort(data, poiComparator);
    }

    public void registerListener(DataChangeListener listener) {
        synchronized (mListeners) {
            // Adding a listener twice has no effect.
            if (!mListeners.contains(listener)) mListeners.add(listener);
        }
    }
    
    public void unregisterListener(DataChangeListener listener) {
        synchronized (mListeners) {
            if (mListeners.contains(listener)) mListeners.remove(listener);
        }
    }
    
    public void notifyDataChanged() {
        synchronized (mListeners) {
            // Listeners run on the calling thread, one after another, while the lock is held.
            for (DataChangeListener listener: mListeners) listener.dataChanged();
        }
    }

    @Override
    public void onDownloaded(int bytesDownloaded) {
    }

    @Override
    public void onDownloadingCanceled() {
        // A cancelled download still requeries, so rows already stored are shown.
        onDownloadingEnded();
    }

    @Override
    public void onDownloadingEnded() {
        if (mCursor != null) {
            mCursor.requery();
            createPOIsList();
            notifyDataChanged();
        }
        // Uses the same "SPOT" key that onDownloadingStarted passed to addProgress.
        statusHelper.finishProgress("SPOT");
    }

    @Override
    public void onDownloadingError(int responseCode) {
        // The error stays set until the next download start clears it.
        statusHelper.setError(mContext.getText(R.string.unable_to_connect));
    }

    @Override
    public void onDownloadingStarted() {
        // The counter counts items of the current download only; createPOIsList later replaces
        // this running count with the number of rows kept.
        mSpotsFound = 0;
        statusHelper.setError(null);
        statusHelper.addProgress("SPOT",
                mContext.getText(R.string.status_progress_get_results));
    }

    @Override
    public void onItemDownloaded(SpotlightItem item) {
        mSpotsFound++;
        statusHelper.setStatus(mContext.getText(R.string.status_results_found).toString()
                .replaceAll("%num%", Integer.toString(mSpotsFound)));
    }

}
