/*
 * Keeps the current layer, its POIs and its focus, and fetches POIs from the layer service.
 * setCurrentLayer moves the old POIs into mPOIsToDelete and marks a fetch as needed; fetchIfNeeded
 * starts it only once a listener is registered and the layer allows updates. The first registered
 * listener starts location updates and the LayerRefresher, whose callback fetches again, and the
 * last one to leave stops both. A FetchTask builds the request in the background; onPostExecute
 * merges the answer, updates the refresher, status and listeners, then runs the auto-triggers.
 */
package com.pelvalia.data.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.ActionsDialogData;
import com.pelvalia.data.AudioPlayer;
import com.pelvalia.data.DialogData;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.FTPoi;
import com.pelvalia.data.Filter;
import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.LayarPreferences;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.PoiFactory;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.Response;
import com.pelvalia.data.ShareDialogData;
import com.pelvalia.localytics.LocalyticsHelper;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.StatusHelper;
import com.pelvalia.util.UriHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current layer and its POIs: fetched from the layer service for the user's location, the
 * layer's range and filters, and fetched again when the user has moved or the layer's refresh
 * time has passed (LayerRefresher); the focused POI; the layer's own actions and dialog; and the
 * actions that trigger by themselves when a POI comes within their range.
 */
public class LayerHandler implements SensorHelper.LocationChangeListener {


    /**
     * The layer-name placeholder is replaced with the encoded layer name through fixLayer when a
     * request is built.
     */
    private static final String POIS_PATH = "/layer/api/pois/" + UriHelper.API_PATTERN_LAYERNAME + "/";
    /**
     * Key of the progress entry in mStatus: added when a fetch starts and finished when it
     * returns, whatever the outcome.
     */
    private static final String PROGRESS_ID = "POI";

    public interface LayerHandlerListener {
        /** The POIs changed; fullRefresh when the previous ones were replaced. */
        void dataChanged(boolean fullRefresh);

        void layerChanged();

        void dataUpdateStarted();
    }

    public interface AutoTriggerListener {
        AudioPlayer getAudioPlayer();

        Activity getOwner();
    }

    public interface ClueGalleryListener {
        void onPreExecute();

        void onReferenceImagesFound(List<ReferenceImage> referenceImages, boolean doNotShowMenu);

        void onResume();
    }

    /** Set when an opened layer asks for its filters first; the filter page clears it. */
    public boolean mustShowFilters = false;
    /** A dialog the layer asked for, shown once by LayerHelper.showResponseDialog. */
    public DialogData dialogData;
    /** The layer's own actions. */
    public ArrayList<PoiAction> actions = new ArrayList<PoiAction>();
    /**
     * Progress and error text of fetches, and the results count set by updateStatus.
     */
    public final StatusHelper mStatus = new StatusHelper();

    private final Context mContext;
    private final ArrayList<LayerHandlerListener> mListeners = new ArrayList<LayerHandlerListener>();
    /**
     * Keys made of the POI id, a newline and the action URI: each auto-trigger action fires at
     * most once per POI until a layer change clears the set.
     */
    private final Set<String> mTriggered = new HashSet<String>();
    private final LayerRefresher mRefresher;

    private Layer20 mLayer;
    /**
     * Never null: starts empty and is replaced as a whole by setCurrentLayer and apply;
     * locationChanged only re-sorts it.
     */
    private POI[] mPOIs = new POI[0];
    private POI[] mPOIsToDelete = new POI[0];
    private POI mFocus;
    private boolean mFocusLock;
    private boolean mShowingAutoTrigger;
    /**
     * Set by a layer change and cleared when a fetch actually starts, so a fetch held back because
     * nobody listens runs later.
     */
    private boolean mNeedsFetch;
    /**
     * At most one fetch runs: starting another cancels this one first.
     */
    private FetchTask mFetchTask;
    private AutoTriggerListener mAutoTriggerListener;
    private ClueGalleryListener mClueListener;
    private DownloadListener<POI> mDownloadListener;

    public LayerHandler(Context context) {
        mContext = context;
        // The refresher decides when to refresh; its callback fetches with the refresher's own
        // full-refresh flag and stored query.
        mRefresher = new LayerRefresher(new Runnable() {
            public void run() {
                fetch(mRefresher.doFullRefresh(), mRefresher.getQueryString());
            }
        });
    }

    /*
     * The current layer
     */

    public Layer20 getCurrentLayer() {
        return mLayer;
    }

    /**
     * Makes the layer current. A layer being opened (launch true) asks for its filters first
     * when it says so, and its POIs are fetched once the filters are set.
     */
    public void setCurrentLayer(Layer20 layer, boolean launch) {
        // The layer counts as changed when either side is null or the names differ; e.g. setting a
        // layer with the same name and launch false keeps the POIs and focus, while launch true
        // resets them anyway.
        boolean changed = mLayer == null || layer == null || !layer.name.equals(mLayer.name);
        mLayer = layer;
        if (layer != null && launch) {
            mustShowFilters = layer.showFilterOnLaunch && layer.hasSettings();
            // While the filter page must come first, POI updates stay off, so fetch does nothing
            // until forcePOIUpdate turns them back on.
            layer.poiUpdatesEnabled = !mustShowFilters;
            layer.initCustomCiws();
        }
        if (changed || launch) {
            if (mFetchTask != null) {
                mFetchTask.cancel(true);
                mFetchTask = null;
            }
            // The old POIs stay reachable through getPOIsToDelete.
            mPOIsToDelete = mPOIs;
            mPOIs = new POI[0];
            mFocus = null;
            mFocusLock = false;
            mTriggered.clear();
            actions = new ArrayList<PoiAction>();
            // Refresher timing and query start over, so the new layer's first fetch carries no old
            // query.
            mRefresher.init();
            mRefresher.setQueryString(null);
            mNeedsFetch = true;
        }
        // Listeners hear layerChanged on every call, even when nothing was reset.
        for (LayerHandlerListener listener : listeners()) {
            listener.layerChanged();
        }
        // Fetches at once only if a reset marked a fetch as needed, updates are enabled and
        // someone listens.
        fetchIfNeeded();
    }

    /**
     * As setCurrentLayer(layer, launch), with the filter values and the share dialog that the
     * link which opened the layer carries.
     */
    public void setCurrentLayer(Layer20 layer, boolean launch, Uri uri) {
        if (uri != null && layer != null) {
            // Filters and the share dialog are taken first, so the fetch that setCurrentLayer may
            // start already uses them.
            setFilters(uri, layer);
            setShareDialogData(uri);
        }
        setCurrentLayer(layer, launch);
    }

    /**
     * Fetches the POIs now: replacing the present ones when full, else adding to them; query is
     * sent along as it is (the query of a link or an action).
     */
    public void forcePOIUpdate(boolean full, String query) {
        // Stored so that the refresher's later fetches send the same query; null clears it.
        mRefresher.setQueryString(query);
        if (mLayer != null) {
            // A forced update also ends the wait for the filter page.
            mLayer.poiUpdatesEnabled = true;
        }
        fetch(full, query);
    }

    /*
     * POIs and focus
     */

    public POI[] getPOIs() {
        return mPOIs;
    }

    /** The POIs the last fetch dropped. */
    public POI[] getPOIsToDelete() {
        return mPOIsToDelete;
    }

    public POI getPOI(String id) {
        for (POI poi : mPOIs) {
            // Linear search: the first POI with that id, or null when none matches.
            if (poi.id.equals(id)) {
                return poi;
            }
        }
        return null;
    }

    public POI getFocus() {
        return mFocus;
    }

    public void setFocus(POI poi) {
        setFocus(poi, true);
    }

    /** Focuses the POI; lock keeps the focus there until clearFocusLock. */
    public void setFocus(POI poi, boolean lock) {
        mFocus = poi;
        // A lock needs a POI: setFocus(null, true) leaves the focus unlocked.
        mFocusLock = lock && poi != null;
    }

    public boolean isFocusLock() {
        return mFocusLock;
    }

    public void clearFocusLock() {
        mFocusLock = false;
    }

    /** The layer's range in metres. */
    public int getScope() {
        // 1500 metres when no layer is current.
        return mLayer != null ? mLayer.scope : 1500;
    }

    public int getBIWBackgroundColor() {
        return mLayer != null && mLayer.hasBiwBg ? mLayer.biwBgColor : mContext.getResources().getColor(R.color.briefinfo_drawable);
    }

    public int getInnerColor() {
        return mLayer != null ? mLayer.innerColor : mContext.getResources().getColor(R.color.briefinfo_text);
    }

    public Bitmap[][] getCustomCiws() {
        return mLayer != null ? mLayer.getCustomCiws() : null;
    }

    /** Shows the number of POIs found, or the error of the last fetch. */
    public void updateStatus() {
        int geo = 0;
        int ft = 0;
        for (POI poi : mPOIs) {
            // FTPoi instances count as tracked results, every other POI as a geo result.
            if (poi instanceof FTPoi) {
                ft++;
            } else {
                geo++;
            }
        }
        int text;
        // One string for each mix of none, one and many; e.g. 3 geo POIs and 1 tracked POI pick
        // status_results_found_G_1FT, whose %num% becomes 3 and %ftnum% becomes 1.
        if (geo == 0 && ft == 0) {
            text = R.string.status_no_results_found;
        } else if (ft == 0) {
            text = geo == 1 ? R.string.status_results_found_1G : R.string.status_results_found_G;
        } else if (geo == 0) {
            text = ft == 1 ? R.string.status_results_found_1FT : R.string.status_results_found_FT;
        } else if (geo == 1) {
            text = ft == 1 ? R.string.status_results_found_1G_1FT : R.string.status_results_found_1G_FT;
        } else {
            text = ft == 1 ? R.string.status_results_found_G_1FT : R.string.status_results_found_G_FT;
        }
        mStatus.setStatus(mContext.getString(text).replace("%num%", Integer.toString(geo))
                .replace("%ftnum%", Integer.toString(ft)));
    }

    /*
     * Listeners
     */

    public void registerListener(LayerHandlerListener listener) {
        boolean first;
        synchronized (mListeners) {
            // Emptiness is read before adding, so only a listener that arrives at an empty list
            // starts location updates and the refresher; a repeated registration adds nothing.
            first = mListeners.isEmpty();
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
        if (first) {
            App.getSensorHelper().registerLocationListener(this);
            mRefresher.start();
        }
        // A fetch held back for lack of listeners can start now.
        fetchIfNeeded();
    }

    public void unregisterListener(LayerHandlerListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
            // Location updates and the refresher stop whenever the list is empty after the
            // removal.
            if (!mListeners.isEmpty()) {
                return;
            }
        }
        App.getSensorHelper().unRegisterLocationListener(this);
        mRefresher.stop();
    }

    private List<LayerHandlerListener> listeners() {
        synchronized (mListeners) {
            // A copy, so callbacks run without the lock and may register or unregister listeners
            // while the loop goes on.
            return new ArrayList<LayerHandlerListener>(mListeners);
        }
    }

    public void setAutoTriggerListener(AutoTriggerListener listener) {
        mAutoTriggerListener = listener;
    }

    public void setClueMenuListener(ClueGalleryListener listener) {
        mClueListener = listener;
    }

    public void setDownloadListener(DownloadListener<POI> listener) {
        mDownloadListener = listener;
    }

    /*
     * Location and auto-triggers
     */

    public void locationChanged(Location location) {
        // Positions are recomputed before the sort, so the comparator sees the new values.
        for (POI poi : mPOIs) {
            if (poi instanceof GeoPOI) {
                ((GeoPOI) poi).calcutePosition(location);
            }
        }
        Arrays.sort(mPOIs, new POI.PoiComparator<POI>());
        mRefresher.check(location);
        checkAutoTriggers();
    }

    /** A tracked POI's actions that trigger by themselves run when it is first seen. */
    public void checkAutoTrigger(FTPoi poi) {
        // No range test here: every auto-trigger action of the tracked POI is tried.
        for (PoiAction action : poi.actions) {
            if (action.autoTrigger) {
                trigger(poi, action);
            }
        }
    }

    private void checkAutoTriggers() {
        for (POI poi : mPOIs) {
            if (poi instanceof GeoPOI && poi.actions != null) {
                for (PoiAction action : poi.actions) {
                    // Fires within range, the boundary included; e.g. 40 m away with a range of 50
                    // triggers, 60 m does not.
                    if (action.autoTrigger && poi.translatedGeodistance <= action.autoTriggerRange) {
                        trigger(poi, action);
                    }
                }
            }
        }
    }

    /**
     * Runs the action once per POI: straight away when the user allows that kind of action to
     * start by itself (preference prefs.autotriggers), else after asking.
     */
    private void trigger(POI poi, PoiAction action) {
        // Three guards: no listener, a confirmation already showing, or a POI and action pair that
        // has already fired. The key is added only after the first two pass, so a trigger skipped
        // because of them can still fire on a later check.
        if (mAutoTriggerListener == null || mShowingAutoTrigger || !mTriggered.add(poi.id + "\n" + action.uri)) {
            return;
        }
        String allowed = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
                LayarPreferences.PREFS_AUTO_TRIGGER_KEY, mContext.getString(R.string.autotrigger_default));
        // The preference is a comma-separated list of action kinds allowed to run unasked; a kind
        // not in the list asks first, and an action with an https URI counts as http.
        boolean confirm = !Arrays.asList(allowed.split(",")).contains(actionKind(action));
        // Only a confirmation blocks later triggers, until setShowingAutoTrigger(false) is called.
        mShowingAutoTrigger = confirm;
        ActionHelper.executeAutoTrigger(mAutoTriggerListener, mLayer, poi, action, this, confirm);
    }

    /** The kind of action, as the auto-trigger preference names it. */
    private static String actionKind(PoiAction action) {
        // Audio and video are named by their content type, every other action by its URI scheme.
        if (PoiAction.AUDIO_ACTION.equals(action.contentType) || PoiAction.VIDEO_ACTION.equals(action.contentType)) {
            return action.contentType;
        }
        String scheme = Uri.parse(action.uri).getScheme();
        return "https".equals(scheme) ? "http" : scheme;
    }

    public void setShowingAutoTrigger(boolean showing) {
        mShowingAutoTrigger = showing;
    }

    /*
     * Filters and dialogs from links
     */

    /**
     * Takes the filter values a link carries (the filter's type as the parameter name, "radius"
     * for the range) into the layer's filters.
     */
    public static void setFilters(Uri uri, Layer20 layer) {
        String radius = uri.getQueryParameter("radius");
        if (radius != null) {
            try {
                // A valid radius fixes the range and turns flexibleRadius off.
                layer.scope = Integer.parseInt(radius);
                layer.flexibleRadius = false;
            } catch (NumberFormatException e) {
                // not a range: kept as it was
            }
        }
        // Without filters, only the radius is taken.
        if (layer.filters == null) {
            return;
        }
        for (Filter filter : layer.filters) {
            String key = filterKey(filter);
            // The link's parameter is read only for filters that have a value key, so reserved
            // filters are never changed here.
            String value = key != null ? uri.getQueryParameter(filter.type) : null;
            if (value != null) {
                try {
                    // A checkbox list takes its comma-separated value as a JSON array, e.g. x,y
                    // becomes ["x","y"]; the other filters store the text as it is.
                    filter.info.put(key, "selectedvalues".equals(key) ? new JSONArray(Arrays.asList(value.split(","))) : value);
                } catch (JSONException e) {
                    // not taken
                }
            }
        }
    }

    /** The key of the filter's JSON that holds what the user chose, or null for the range. */
    private static String filterKey(Filter filter) {
        // Reserved filters, filters without JSON or a type, and types outside the four known
        // prefixes get no key, so they are neither set from links nor sent.
        if (Filter.isReservedFilter(filter) || filter.info == null || filter.type == null) {
            return null;
        } else if (filter.type.startsWith("RADIOLIST")) {
            return "selectedvalue";
        } else if (filter.type.startsWith("CHECKBOXLIST")) {
            return "selectedvalues";
        } else if (filter.type.startsWith("SEARCHBOX") || filter.type.startsWith("CUSTOM_SLIDER")) {
            return "value";
        }
        return null;
    }

    /** A layarshare link that asks for the share dialog shows it. */
    public void setShareDialogData(Uri uri) {
        if (ShareDialogData.isShareMessageAction(uri)) {
            dialogData = ShareDialogData.parse(uri);
        }
    }

    /*
     * Fetching
     */

    private void fetchIfNeeded() {
        if (mNeedsFetch && mLayer != null && mLayer.poiUpdatesEnabled && !listeners().isEmpty()) {
            fetch(true, mRefresher.getQueryString());
        }
    }

    private void fetch(boolean full, String query) {
        if (mLayer == null || !mLayer.poiUpdatesEnabled) {
            return;
        }
        // Cleared here rather than in fetchIfNeeded, so fetches started by the refresher or by
        // forcePOIUpdate clear it too.
        mNeedsFetch = false;
        if (mFetchTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its answer is
            // never applied.
            mFetchTask.cancel(true);
        }
        // The location is read when the fetch starts, so the request and the later refresher reset
        // use the same fix.
        mFetchTask = new FetchTask(mLayer, full, query, App.getSensorHelper().getCurrentLocation());
        mFetchTask.execute();
    }

    /**
     * code is 0 for success, -10 when offline, -2 for an I/O failure, -3 for an answer that cannot
     * be read as JSON, and otherwise the code the service reported.
     */
    private static class FetchResult {
        int code;
        ArrayList<POI> pois = new ArrayList<POI>();
        JSONObject answer;
    }

    /**
     * The POI request: the layer's name, the location, the range, the filters' values and the
     * query of a link or an action.
     */
    private class FetchTask extends AsyncTask<Void, Void, FetchResult> {
        private final Layer20 layer;
        private final boolean full;
        private final String query;
        private final Location location;

        FetchTask(Layer20 layer, boolean full, String query, Location location) {
            this.layer = layer;
            this.full = full;
            this.query = query;
            this.location = location;
        }

        @Override
        protected void onPreExecute() {
            // The previous fetch's error is cleared before the progress shows.
            mStatus.setError(null);
            mStatus.addProgress(PROGRESS_ID, mContext.getText(R.string.status_progress_get_results));
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadingStarted();
            }
            if (mClueListener != null) {
                mClueListener.onPreExecute();
            }
            for (LayerHandlerListener listener : listeners()) {
                listener.dataUpdateStarted();
            }
        }

        @Override
        protected FetchResult doInBackground(Void... params) {
            FetchResult result = new FetchResult();
            // Offline: no request is made and the result carries -10.
            if (!App.isOnline()) {
                result.code = -10;
                return result;
            }
            UriHelper uriHelper = UriHelper.getInstance();
            Uri.Builder builder = new Uri.Builder().path(uriHelper.fixLayer(POIS_PATH, Uri.encode(layer.name)));
            uriHelper.appendBasicParams(builder);
            if (location != null) {
                uriHelper.appendLocationParams(builder, location);
            }
            builder.appendQueryParameter("radius", Integer.toString(layer.scope));
            // Each filter with a value key and a stored value becomes one parameter named by the
            // filter's type; array values are sent comma-joined.
            for (Filter filter : layer.filters != null ? layer.filters : new Filter[0]) {
                String key = filterKey(filter);
                if (key != null && filter.info.has(key)) {
                    JSONArray values = filter.info.optJSONArray(key);
                    builder.appendQueryParameter(filter.type, values != null ? join(values) : filter.info.optString(key));
                }
            }
            String uri = builder.build().toString();
            if (query != null) {
                // The extra query is appended verbatim after the built parameters, without
                // encoding.
                uri += "&" + query;
            }
            try {
                HttpResponse response = HttpManager.execute(new HttpHost(MyConfig.LAYER_HOST), new HttpGet(uri));
                result.answer = new JSONObject(HttpManager.responseAsString(uri, response));
                // A non-zero service code is kept; the hotspots are still parsed, but
                // onPostExecute then discards them.
                result.code = Response.parse(result.answer).getResponseCode();
                JSONArray hotspots = result.answer.optJSONArray("hotspots");
                String biwStyle = result.answer.optString("biwStyle", null);
                // A missing hotspots array leaves the list empty, as the null check is part of the
                // loop condition.
                for (int i = 0; hotspots != null && i < hotspots.length(); i++) {
                    try {
                        POI poi = PoiFactory.parsePOI(hotspots.getJSONObject(i), biwStyle);
                        if (poi instanceof GeoPOI) {
                            ((GeoPOI) poi).calcutePosition(location);
                        }
                        result.pois.add(poi);
                    } catch (JSONException e) {
                        // a POI that cannot be read is left out
                    }
                }
            } catch (IOException e) {
                result.code = -2;
            } catch (JSONException e) {
                // An answer that cannot be read as a JSON object gives -3.
                result.code = -3;
            }
            return result;
        }

        @Override
        protected void onPostExecute(FetchResult result) {
            // Cleared so the next fetch has nothing to cancel.
            mFetchTask = null;
            mStatus.finishProgress(PROGRESS_ID);
            LocalyticsHelper.tagGetPoisEvent(result.code, layer.scope);
            // On any failure the present POIs, focus and refresher timing stay as they were; only
            // the status and the download listener hear of it.
            if (result.code != 0) {
                mStatus.setError(mContext.getText(result.code == -10 ? R.string.error_no_active_connection
                        : R.string.status_something_went_wrong));
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadingError(result.code);
                    mDownloadListener.onDownloadingEnded();
                }
                return;
            }
            // The service may override the refresh mode; when the answer has no fullRefresh, the
            // requested mode holds.
            boolean fullRefresh = result.answer.optBoolean("fullRefresh", full);
            apply(result, fullRefresh);
            mRefresher.setFullRefresh(fullRefresh);
            if (result.answer.has("refreshInterval")) {
                // Interval and distance change only when the answer names them; otherwise the
                // refresher keeps its values.
                mRefresher.setRefreshInterval(result.answer.optLong("refreshInterval"));
            }
            if (result.answer.has("refreshDistance")) {
                mRefresher.setRefreshDistance(result.answer.optInt("refreshDistance"));
            }
            // The refresher measures the next distance and time from this fetch's location and
            // from now.
            mRefresher.resetLocation(location);
            mRefresher.resetTime();
            updateStatus();

            if (mDownloadListener != null) {
                mDownloadListener.onItemDownloaded(mPOIs);
                mDownloadListener.onDownloadingEnded();
            }
            // Listeners hear of the change after the status and the download listener are updated.
            for (LayerHandlerListener listener : listeners()) {
                listener.dataChanged(fullRefresh);
            }
            if (mClueListener != null) {
                // The reference images of all tracked POIs go to the clue gallery.
                ArrayList<ReferenceImage> images = new ArrayList<ReferenceImage>();
                for (POI poi : mPOIs) {
                    if (poi instanceof FTPoi) {
                        images.add(((FTPoi) poi).refImage);
                    }
                }
                mClueListener.onReferenceImagesFound(images, false);
            }
            // Newly fetched POIs that are already within range can trigger at once.
            checkAutoTriggers();
        }

        /**
         * A full refresh replaces the POIs, and those gone are to be deleted; otherwise the new
         * POIs are added to the present ones and replace those with the same id.
         */
        private void apply(FetchResult result, boolean fullRefresh) {
            // A key keeps the position of its first insertion while a later put replaces its
            // value; e.g. present A and B with fetched B' (same id as B) and C give A, B', C when
            // partial, and B', C with A deleted when full.
            LinkedHashMap<String, POI> pois = new LinkedHashMap<String, POI>();
            if (!fullRefresh) {
                for (POI poi : mPOIs) {
                    pois.put(poi.id, poi);
                }
            }
            for (POI poi : result.pois) {
                pois.put(poi.id, poi);
            }
            ArrayList<POI> deleted = new ArrayList<POI>();
            // In a partial refresh every present id stays in the map, so nothing is deleted.
            for (POI poi : mPOIs) {
                if (!pois.containsKey(poi.id)) {
                    deleted.add(poi);
                }
            }
            mPOIsToDelete = deleted.toArray(new POI[deleted.size()]);
            mPOIs = pois.values().toArray(new POI[pois.size()]);
            Arrays.sort(mPOIs, new POI.PoiComparator<POI>());
            // The focus moves to the new object with the same id, or is cleared together with its
            // lock when that id is gone.
            if (mFocus != null && !pois.containsKey(mFocus.id)) {
                mFocus = null;
                mFocusLock = false;
            } else if (mFocus != null) {
                mFocus = pois.get(mFocus.id);
            }

            ArrayList<PoiAction> layerActions = new ArrayList<PoiAction>();
            JSONArray jsonActions = result.answer.optJSONArray("actions");
            for (int i = 0; jsonActions != null && i < jsonActions.length(); i++) {
                PoiAction action = PoiAction.parse(jsonActions.optJSONObject(i), 0);
                if (action != null) {
                    layerActions.add(action);
                }
            }
            // Layer actions are replaced on every successful fetch; entries that do not parse are
            // dropped.
            actions = layerActions;
            JSONObject dialog = result.answer.optJSONObject("showDialog");
            // Without showDialog the earlier dialogData is kept, not cleared.
            if (dialog != null) {
                ActionsDialogData data = new ActionsDialogData(dialog.optString("title"),
                        dialog.optString("description"), dialog.optString("iconURL", null));
                data.actions = new ArrayList<PoiAction>();
                JSONArray dialogActions = dialog.optJSONArray("actions");
                for (int i = 0; dialogActions != null && i < dialogActions.length(); i++) {
                    PoiAction action = PoiAction.parse(dialogActions.optJSONObject(i), 0);
                    if (action != null) {
                        data.actions.add(action);
                    }
                }
                dialogData = data;
            }
        }
    }

    private static String join(JSONArray values) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            // e.g. ["x", "y"] gives x,y.
            joined.append(i > 0 ? "," : "").append(values.optString(i));
        }
        return joined.toString();
    }
}
