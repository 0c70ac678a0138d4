package com.pelvalia.data.layer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.CountingMultipartEntity;
import com.pelvalia.data.PaginationParams;
import com.pelvalia.data.Response;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.UriHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layer catalogue: layers fetched from the layer service (MyConfig.LAYER_HOST), kept in the
 * provider's lists (LayerDB20) and served from there until LayerCacheManager finds a list stale
 * (an hour old, or 1000 m away); the user's favourites; and the current layer (layerHandler).
 * <p>
 * Every request answers a response, never null: the server's code, or -10 offline, -2 when the
 * server cannot be reached, -3 when its answer cannot be read.
 */
public class LayerManager implements LayersType, LayerSections {


    private static final String LAYER_PATH = "/layer/api/layer/" + UriHelper.API_PATTERN_LAYERNAME + "/";
    private static final String LIST_PATH = "/layer/api/list/";
    private static final String SCAN_PATH = "/layer/api/scan/";

    public enum LayarView {
        AR, LIST, MAP, POI_DETAILS, POPULAR, SHARE, SPOTLIGHT, STREAM_DETAILS, VISION
    }

    public interface LayerFoundListener {
        /**
         * @return false to be told of no more layers
         */
        boolean onLayerFound(Layer20... layers);
    }

    public static class LayerResponse {
        public int responseCode;
        public Layer20 layer;

        public LayerResponse(int responseCode, Layer20 layer) {
            this.responseCode = responseCode;
            this.layer = layer;
        }

        public boolean isSuccessful() {
            // 0 is the only success. Negative codes are local failures, and other codes come from
            // the server.
            return responseCode == 0;
        }
    }

    /** Set while the user picks layers to add to the favourites. */
    public static boolean ADD_FAVORITE_MODE = false;

    private static LayerManager sInstance;

    public LayerHandler layerHandler;
    public SensorHelper mSensorHelper;
    public ImageManager mImageCache;
    public LayarView defaultView = LayarView.AR;

    private final Context mContext;
    private final LayerCacheManager mCacheManager;
    private final EnumSet<LayarView> mViews = EnumSet.noneOf(LayarView.class);
    private PaginationParams mPageParams = new PaginationParams();
    private LayerDB20 mDb;

    public static LayerManager getLayerManager() {
        return getLayerManager(App.getInstance());
    }

    public static synchronized LayerManager getLayerManager(Context context) {
        if (sInstance == null) {
            // The application context keeps the lasting singleton from holding an Activity.
            sInstance = new LayerManager(context.getApplicationContext());
            // Published first: opening the database may migrate old favourites through getLayer.
            sInstance.getDb();
        }
        return sInstance;
    }

    private LayerManager(Context context) {
        mContext = context;
        mSensorHelper = SensorHelper.getInstance(context);
        mImageCache = ImageManager.getInstance();
        mCacheManager = new LayerCacheManager(context);
        layerHandler = new LayerHandler(context);
    }

    /*
     * Parsing
     */

    /**
     * Adds the layers of the JSON object's "layers" array to result, telling the listener of
     * each until it answers false. Layers that cannot be read are left out.
     *
     * @return the response code, or -3 when the text is no such object
     */
    public static int parseLayers(String json, ArrayList<Layer20> result, LayerFoundListener listener) {
        try {
            JSONObject object = new JSONObject(json);
            JSONArray layers = object.optJSONArray("layers");
            boolean listening = listener != null;
            for (int i = 0; layers != null && i < layers.length(); i++) {
                Layer20 layer = Layer20.parseLayer(layers.getJSONObject(i));
                if (layer != null) {
                    result.add(layer);
                    if (listening) {
                        // Once the listener answers false it is never called again, but parsing
                        // goes on, so result still gets every readable layer.
                        listening = listener.onLayerFound(layer);
                    }
                }
            }
            // An answer without errorCode or responseCode counts as success (0). Layers already
            // read are kept in result even when the code says the request failed.
            return object.has("errorCode") || object.has("responseCode") ? Response.parse(object).getResponseCode() : 0;
        } catch (JSONException e) {
            // This includes an entry of "layers" that is not an object. Layers added before it
            // stay in result.
            return -3;
        }
    }

    /*
     * Requests
     */

    public LayerResponse getLayer(String name) {
        if (!App.isOnline()) {
            return new LayerResponse(-10, null);
        }
        Uri.Builder builder = new Uri.Builder().path(UriHelper.getInstance().fixLayer(LAYER_PATH, Uri.encode(name)));
        UriHelper.getInstance().appendBasicParams(builder);
        ArrayList<Layer20> layers = new ArrayList<Layer20>();
        int code = request(new HttpGet(builder.build().toString()), layers, null, null);
        Layer20 layer = code == 0 && !layers.isEmpty() ? layers.get(0) : null;
        // A successful answer without a readable layer counts as unreadable, so a successful
        // LayerResponse always carries a layer.
        if (code == 0 && layer == null) {
            code = -3;
        }
        if (layer != null) {
            // Keeps the stored copy (favourites, recent) up to date.
            getDb().addLayer(layer);
        }
        return new LayerResponse(code, layer);
    }

    /**
     * Uploads the scanned image and answers the layers that recognise it.
     */
    public LayersResponse searchLayersByFtImage(String imagePath, Location location, LayerFoundListener listener,
            CountingMultipartEntity.UploadingProgressListener progressListener) {
        if (!App.isOnline()) {
            return new LayersResponse(-10, new ArrayList<Layer20>());
        }
        try {
            CountingMultipartEntity entity = new CountingMultipartEntity(progressListener);
            entity.addPart("image", new FileBody(new File(imagePath), "image/jpeg"));
            // Latitude and longitude are sent only when a location is known, and the image is
            // uploaded either way.
            if (location != null) {
                entity.addPart("lat", new StringBody(Double.toString(location.getLatitude())));
                entity.addPart("lon", new StringBody(Double.toString(location.getLongitude())));
            }
            UriHelper.getInstance().appendBasicParams(entity);
            HttpPost post = new HttpPost(SCAN_PATH);
            post.setEntity(entity);
            ArrayList<Layer20> layers = new ArrayList<Layer20>();
            return new LayersResponse(request(post, layers, listener, null), layers);
        } catch (IOException e) {
            // Only building the parts can get here, since request catches its own IOException. A
            // part that cannot be built counts as unreadable (-3), not unreachable (-2).
            return new LayersResponse(-3, new ArrayList<Layer20>());
        }
    }

    /**
     * One page of the layers matching the query: the next page when the query is the one paged
     * so far, else the first.
     */
    public LayersResponse getSearchLayers(String query, LayerFoundListener listener) {
        // Any other query, null included, starts again at the first page. resetPageParams replaces
        // mPageParams, so the query is set afterwards.
        if (!TextUtils.equals(query, mPageParams.query)) {
            resetPageParams(LAYERS_SEARCH, null, null);
            mPageParams.query = query;
        }
        Uri.Builder builder = listRequest(LAYERS_SEARCH, null, null);
        builder.appendQueryParameter("query", query);
        if (mPageParams.pageKey != null) {
            builder.appendQueryParameter("pageKey", mPageParams.pageKey);
        }
        // The paging state has already been reset here, so switching query while offline still
        // drops the old query's pages.
        if (!App.isOnline()) {
            return new LayersResponse(-10, new ArrayList<Layer20>());
        }
        ArrayList<Layer20> layers = new ArrayList<Layer20>();
        int code = request(new HttpGet(builder.build().toString()), layers, listener, mPageParams);
        return new LayersResponse(code, layers);
    }

    public LayersResponse getPopularLayers(String type, String subsection, LayerFoundListener listener) {
        // Any type other than vision, null included, is treated as popular.
        return getLayers(LayersSelector.getSelector(LAYERS_VISION.equals(type) ? LAYERS_VISION : LAYERS_POPULAR,
                subsection(subsection)), listener);
    }

    public LayersResponse getPopularLayers(String subsection, LayerFoundListener listener) {
        return getPopularLayers(LAYERS_POPULAR, subsection, listener);
    }

    public LayersResponse getFeaturedLayers(String subsection, LayerFoundListener listener) {
        return getLayers(LayersSelector.getSelector(LAYERS_FEATURED, subsection(subsection)), listener);
    }

    public LayersResponse getNewLayers(LayerFoundListener listener) {
        return getLayers(LayersSelector.getSelector(LAYERS_NEW, SECTION_ALL), listener);
    }

    public LayersResponse getLocalLayers(String subsection, LayerFoundListener listener) {
        return getLayers(LayersSelector.getSelector(LAYERS_LOCAL, subsection(subsection)), listener);
    }

    public LayersResponse getCategoryLayers(int categoryId, String subsection, LayerFoundListener listener) {
        return getLayers(LayersSelector.getSelector(LAYERS_CATEGORY, subsection(subsection), Integer.toString(categoryId)),
                listener);
    }

    public LayersResponse getGroupLayers(int groupId, LayerFoundListener listener) {
        return getLayers(LayersSelector.getSelector(LAYERS_GROUP, null, Integer.toString(groupId)), listener);
    }

    public ArrayList<Layer20> getGroupLayersFromDB(int groupId) {
        return getDb().getLayers(LayersSelector.getSelector(LAYERS_GROUP, null, Integer.toString(groupId)), null);
    }

    /** The layers opened lately, newest first, as LayerHelper.saveToRecent records them. */
    public LayersResponse getRecentLayers(LayerFoundListener listener) {
        return new LayersResponse(0, getDb().getLayers(LayersSelector.getSelector(LAYERS_RECENT, null), listener));
    }

    /**
     * The user's own layers: the favourites kept on this device, or the purchased or developer's
     * test layers of the logged-in user from the server.
     */
    public LayersResponse getYoursLayers(String subsection, LayerFoundListener listener) {
        if (SECTION_FAVORITES.equals(subsection)) {
            return new LayersResponse(0, getDb().getLayers(favorites(), listener));
        }
        // Any subsection other than dev, null included, asks for the purchased layers.
        return getLayers(LayersSelector.getSelector(LAYERS_MY, SECTION_DEV.equals(subsection) ? SECTION_DEV : SECTION_PURCHASED),
                listener);
    }

    /**
     * The selector's list from the provider while it is fresh, else from the server, which then
     * replaces the stored list.
     */
    private LayersResponse getLayers(LayersSelector selector, LayerFoundListener listener) {
        // The same location decides freshness and is stored as the list's place. listRequest reads
        // the location again for the request itself.
        Location location = mSensorHelper.getCurrentLocation();
        if (!mCacheManager.needUpdate(selector, location)) {
            return new LayersResponse(0, getDb().getLayers(selector, listener));
        }
        if (!App.isOnline()) {
            return new LayersResponse(-10, new ArrayList<Layer20>());
        }
        Uri.Builder builder = listRequest(selector.type, selector.subsection, selector.category);
        ArrayList<Layer20> layers = new ArrayList<Layer20>();
        JSONObject[] answer = new JSONObject[1];
        int code = request(new HttpGet(builder.build().toString()), layers, null, null, answer);
        if (code == 0) {
            if (LAYERS_FEATURED.equals(selector.type)) {
                // answer[0] is never null here: request returns 0 only after it has stored the
                // parsed answer.
                saveGroups(answer[0].optJSONArray("groups"));
            }
            // The list, its time and its place are stored only on success. A failed fetch leaves
            // the old list and stale time, so the next call tries the server again.
            getDb().replaceLayers(selector, layers);
            mCacheManager.setLastUpdateTime(selector);
            if (location != null) {
                mCacheManager.setLastLocation(selector, location);
            }
            if (listener != null && !layers.isEmpty()) {
                // From the server the listener hears of all layers in one call, after they are
                // stored, and its answer is ignored. From the provider it is told as the list is
                // read.
                listener.onLayerFound(layers.toArray(new Layer20[layers.size()]));
            }
        }
        return new LayersResponse(code, layers);
    }

    private void saveGroups(JSONArray groups) {
        ArrayList<LayersGroup> list = new ArrayList<LayersGroup>();
        for (int i = 0; groups != null && i < groups.length(); i++) {
            LayersGroup group = LayersGroup.parse(groups.optJSONObject(i));
            if (group != null) {
                list.add(group);
            }
        }
        GroupsManager.saveGroups(mContext, list, getDb());
    }

    private Uri.Builder listRequest(String type, String subsection, String category) {
        Uri.Builder builder = new Uri.Builder().path(LIST_PATH + type + "/");
        UriHelper uriHelper = UriHelper.getInstance();
        uriHelper.appendBasicParams(builder);
        if (subsection != null) {
            builder.appendQueryParameter("subsection", subsection);
        }
        if (category != null) {
            // A group's id goes out as groupId, while any other type's id goes out as categoryId.
            builder.appendQueryParameter(LAYERS_GROUP.equals(type) ? "groupId" : "categoryId", category);
        }
        Location location = mSensorHelper.getCurrentLocation();
        if (location != null) {
            uriHelper.appendLocationParams(builder, location);
        }
        return builder;
    }

    private int request(HttpUriRequest request, ArrayList<Layer20> layers, LayerFoundListener listener,
            PaginationParams pages) {
        // Callers that need no answer get a holder that is thrown away.
        return request(request, layers, listener, pages, new JSONObject[1]);
    }

    /**
     * Sends the request to the layer service and reads the layers of its answer, the page
     * information into pages when given, and the whole answer into answer[0].
     */
    private int request(HttpUriRequest request, ArrayList<Layer20> layers, LayerFoundListener listener,
            PaginationParams pages, JSONObject[] answer) {
        String body;
        try {
            // Requests carry only a path and query, with no scheme or host, so every one goes to
            // MyConfig.LAYER_HOST. An IOException while sending or reading the body becomes -2.
            HttpResponse response = HttpManager.execute(new HttpHost(MyConfig.LAYER_HOST), request);
            body = HttpManager.responseAsString(request.getURI().toString(), response);
        } catch (IOException e) {
            return -2;
        }
        int code = parseLayers(body, layers, listener);
        // The answer and the page information are read only when parseLayers could read the text.
        // A server error code still updates the pages, because such an answer is still an object.
        if (code != -3) {
            try {
                answer[0] = new JSONObject(body);
                if (pages != null) {
                    pages.hasMorePages = answer[0].optBoolean("morePages", false);
                    // A missing nextPageKey leaves pageKey null, and the next call with the same
                    // query asks for the first page again.
                    pages.pageKey = answer[0].optString("nextPageKey", null);
                }
            } catch (JSONException e) {
                code = -3;
            }
        }
        return code;
    }

    /** The list's subsection for a subsection button (its label's string id). */
    public static String mapSusectionIdToApiKey(int subsectionId) {
        // Any other id, including one of no subsection button, gives nearby.
        if (subsectionId == R.string.gallery_local) {
            return SECTION_LOCAL;
        } else if (subsectionId == R.string.gallery_intl) {
            return SECTION_INTL;
        }
        return SECTION_NEARBY;
    }

    private static String subsection(String subsection) {
        return subsection != null ? subsection : SECTION_ALL;
    }

    /*
     * Favourites
     */

    private static LayersSelector favorites() {
        return LayersSelector.getSelector(LAYERS_MY, SECTION_FAVORITES, true);
    }

    /** Adds the layer on top of the favourites. */
    public void addBookmark(Layer20 layer) {
        // Favourites are kept unique by name, so adding one already there leaves its place
        // unchanged.
        if (!isBookmarked(layer)) {
            getDb().addLayer(favorites(), layer);
        }
    }

    /** Adds the layers in their order above the favourites. */
    public void addFavorites(ArrayList<Layer20> layers) {
        ArrayList<Layer20> added = new ArrayList<Layer20>();
        for (Layer20 layer : layers) {
            // Each layer is checked only against the stored favourites, not against the others in
            // layers.
            if (!isBookmarked(layer)) {
                added.add(layer);
            }
        }
        getDb().addLayers(favorites(), added);
    }

    public void removeBookmark(Layer20 layer) {
        removeBookmark(layer.name);
    }

    public void removeBookmark(String name) {
        getDb().removeLayer(favorites(), name);
    }

    public boolean isBookmarked(Layer20 layer) {
        // A null layer is never a favourite.
        return layer != null && getDb().isExists(favorites(), layer.name);
    }

    /** Stores the layer's changed data (its filters, say) for its favourite. */
    public void updateBookmark(Layer20 layer) {
        getDb().addLayer(layer);
    }

    /** Moves the favourite just above another, or to the end when that is null. */
    public void moveBookmarkBefore(String name, String beforeName) {
        getDb().reorderBefore(favorites(), name, beforeName);
    }

    public void clearBookmarks() {
        getDb().clear(favorites());
        getDb().cleanDatabase();
    }

    public boolean isPurchased(Layer20 layer) {
        // A layer without premium data is never purchased.
        return layer.premium != null && layer.premium.purchased;
    }

    /*
     * Views and cache
     */

    /** A screen that shows live data has started: the sensors run while one does. */
    public void registerView(LayarView view) {
        synchronized (mViews) {
            // EnumSet holds each view once, so registering it twice and unregistering it once
            // removes it. The sensor is still started on every register.
            mViews.add(view);
        }
        mSensorHelper.startSensor(view);
    }

    public void unregisterView(LayarView view) {
        synchronized (mViews) {
            mViews.remove(view);
            // The sensors stop only when no view is left. stopSensor runs outside the lock.
            if (!mViews.isEmpty()) {
                return;
            }
        }
        mSensorHelper.stopSensor();
    }

    /** Makes every stored list stale, so each is fetched again when next shown. */
    public void resetCache() {
        mCacheManager.reset();
    }

    /** Drops the stored list of a type, so it is fetched again (or, for recent, is empty). */
    public void resetCache(String type) {
        mCacheManager.reset(type);
        // The list is cleared before cleanDatabase, so its layers are no longer in use when the
        // database is cleaned.
        getDb().clear(type);
        getDb().cleanDatabase();
    }

    /** Drops what belonged to the user who was logged in: the purchased and test layers. */
    public void resetYours() {
        getDb().clear(LayersSelector.getSelector(LAYERS_MY, SECTION_PURCHASED));
        getDb().clear(LayersSelector.getSelector(LAYERS_MY, SECTION_DEV));
        // Purchase flags on stored layers are cleared too, so no layer seen later still shows as
        // bought by the user who left.
        getDb().clearPurchased();
        mCacheManager.reset(LAYERS_MY);
    }

    /** Fetches the recent layers again, in the background, since what the user may open has changed. */
    public void updateRecentLayers() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (Layer20 layer : getDb().getLayers(LayersSelector.getSelector(LAYERS_RECENT, null), null)) {
                    // Each getLayer stores the fresh copy. Offline or failing requests are skipped
                    // silently.
                    getLayer(layer.name);
                }
                return null;
            }
        }.execute();
    }

    public void updateMyPlusPurchasedUpdateTime() {
        mCacheManager.setLastUpdateTime(LayersSelector.getSelector(LAYERS_MY, SECTION_PURCHASED));
    }

    public PaginationParams getPageParams() {
        return mPageParams;
    }

    public void resetPageParams(String type, String subsection, String category) {
        mPageParams = new PaginationParams();
        // The selector's stored page key is cleared along with the in-memory one.
        mCacheManager.setPageKey(LayersSelector.getSelector(type, subsection, category), null);
    }

    private LayerDB20 getDb() {
        // Not synchronized. getLayerManager opens the database under its lock before other callers
        // get the instance.
        if (mDb == null) {
            mDb = LayerDB20.getInstance(mContext);
        }
        return mDb;
    }

    /** Lets the user write to the layer's publisher about a problem with it. */
    public static void reportLayerProblem(Context context, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.layer_report_problem) + ": " + title);
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.layer_report_problem_body));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_chooser_title)));
    }

    /**
     * A list of layers with the code of the answer that brought it. The layers come first in a
     * Parcel, the code second.
     */
    public static class LayersResponse implements Parcelable {
        public int responseCode;
        public ArrayList<Layer20> layers;

        public LayersResponse(int responseCode, ArrayList<Layer20> layers) {
            this.responseCode = responseCode;
            this.layers = layers;
        }

        LayersResponse(Parcel in) {
            // Read in the order writeToParcel writes: layers first, then the code. Changing one
            // order needs the other changed too.
            layers = new ArrayList<Layer20>();
            in.readList(layers, Layer20.class.getClassLoader());
            responseCode = in.readInt();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(layers);
            dest.writeInt(responseCode);
        }

        public static final Parcelable.Creator<LayersResponse> CREATOR = new Parcelable.Creator<LayersResponse>() {
            public LayersResponse createFromParcel(Parcel in) {
                return new LayersResponse(in);
            }

            public LayersResponse[] newArray(int size) {
                return new LayersResponse[size];
            }
        };
    }
}
