/*
 * Dispatches POI actions by content type: action dialogs, action lists, layer info, web pages in
 * the details view, video and audio playback, map directions, layer switches or refreshes,
 * sharing, and background requests whose reply text appears as a toast. executeAction is the
 * central switch, fed by executeFirstAction and executeAutoTrigger. actionInternal routes again by
 * URI scheme or prefix into the same handlers. Most handlers record an event through addEvent
 * before starting an activity, and several first set the static Layar3DActivity.showDetailBIW
 * flag. AsyncLoader runs requests off the UI thread and, on a redirect, tries startLayer before
 * falling back to the details view.
 */
package com.pelvalia.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvalia.App;
import com.pelvalia.AudioActivity;
import com.pelvalia.DetailsViewActivity;
import com.pelvalia.Layar3DActivity;
import com.pelvalia.LayerInfoActivity;
import com.pelvalia.R;
import com.pelvalia.VideoActivity;
import com.pelvalia.adapters.LayerActionsAdapter;
import com.pelvalia.adapters.PoiActionsAdapter;
import com.pelvalia.data.event.Event;
import com.pelvalia.data.event.EventsManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.ui.ActionsMenu;
import com.pelvalia.ui.AutoTriggerDialog;
import com.pelvalia.ui.ResolverDialog;
import com.pelvalia.ui.SmartDialog;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.CookieStore;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.UriHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class ActionHelper {
    private static final String TAG = Logger.generateTAG(ActionHelper.class);

    /**
     * Does nothing without a listener, because both the owner activity and the audio player come
     * from it. With confirmBeforeTrigger an AutoTriggerDialog asks first; otherwise the action
     * runs at once with no actions-menu listener.
     */
    public static void executeAutoTrigger(LayerHandler.AutoTriggerListener listener, Layer20 layer, POI poi, PoiAction action, LayerHandler layerHandler, boolean confirmBeforeTrigger) {
        if (listener != null) {
            if (confirmBeforeTrigger) {
                new AutoTriggerDialog(listener.getOwner(), poi, action, listener).show();
            } else {
                executeAction(action, layer, poi, listener.getOwner(), layerHandler, listener.getAudioPlayer(), null);
            }
        }
    }

    /**
     * Runs only the POI's first action and ignores a POI whose action array is empty; the array
     * itself must not be null.
     */
    public static void executeFirstAction(Activity msActivity, Layer20 layer, POI poi, LayerHandler poiContainer, AudioPlayer audioTarget, ActionsMenu.ActionsMenuListener actionListener) {
        if (poi.actions.length != 0) {
            executeAction(poi.actions[0], layer, poi, msActivity, poiContainer, audioTarget, actionListener);
        }
    }

    /**
     * An attached dialog takes precedence over the content type. An unknown content type does
     * nothing, and no event is recorded at this level; each handler records its own.
     */
    public static void executeAction(PoiAction action, Layer20 layer, POI poi, Activity msActivity, LayerHandler poiContainer, AudioPlayer audioTarget, ActionsMenu.ActionsMenuListener actionListener) {
        if (action.dialog != null) {
            LayerHelper.showActionsDialog(msActivity, layer, poi, action.dialog, actionListener);
        } else if (action.autoTriggerOnly && poi.translatedGeodistance > action.autoTriggerRange) {
            return;
        } else {
            // A null content type means directions, which actionLocation gives only for geo POIs.
            if (action.contentType == null) {
                actionLocation(msActivity, layer, poi);
            } else if ("more".equals(action.contentType)) {
                showPoiActionsList(msActivity, poi, layer, poiContainer);
            } else if ("info".equals(action.contentType)) {
                actionInfo(layer, msActivity);
            } else if ("text/plain".equals(action.contentType)) {
                // "text/plain" fetches the URI in the background and toasts the reply, while
                // "text" below opens it as a page in the details view.
                actionPlain(action, msActivity, layer, poi);
            } else if ("text".equals(action.contentType)) {
                actionHttp(action, msActivity, layer, poi, msActivity);
            } else if ("video".equals(action.contentType)) {
                actionVideo(action, msActivity, layer, poi, msActivity);
            } else if ("audio".equals(action.contentType)) {
                actionAudio(action, msActivity, layer, poi, audioTarget);
            } else if ("application/vnd.layar.internal".equals(action.contentType)) {
                // The owner activity is passed both as context and as the activity, so the
                // screenshot and details-view branches of actionInternal can use it.
                actionInternal(action, msActivity, layer, poi, msActivity, audioTarget, poiContainer);
            } else if ("application/vnd.layar.async".equals(action.contentType)) {
                actionAsync(action, msActivity, layer, poi, poiContainer, msActivity);
            }
        }
    }

    public static void showPoiActionsList(Activity msActivity, POI poi, Layer20 layer, LayerHandler poiContainer) {
        // One adapter serves as both the list data and the item-click handler.
        PoiActionsAdapter adapter = new PoiActionsAdapter(msActivity, poi, layer, poiContainer);
        new SmartDialog.Builder(msActivity).setCancelable(true).setTitle(R.string.spot_actions).setAdapter(adapter).setListItemClick(adapter).show();
    }

    /**
     * Returns a built progress dialog that is not yet shown; the caller must show and dismiss it.
     * Returns null when the action does not ask for progress, and uses the generic processing text
     * when no message is given.
     */
    public static SmartDialog showActivity(PoiAction action, Context context) {
        if (!action.showActivity) {
            return null;
        }
        String text;
        if (TextUtils.isEmpty(action.activityMessage)) {
            text = context.getString(R.string.progress_processing);
        } else {
            text = action.activityMessage;
        }
        return new SmartDialog.Builder(context, text, true).build();
    }

    public static void startShareDialog(Context context, Uri uri) {
        // Share data is parsed from the URI's own parameters before the share screen opens.
        ShareDialogData data = ShareDialogData.parse(uri);
        LayerHelper.showShareScreen(context, data);
    }

    /**
     * Records the event with the action's content type, then hands the action URI to the string
     * overload and ignores its boolean result.
     */
    public static void refreshLayer(PoiAction action, Context context, LayerHandler poiContainer, Layer20 updateLayer, POI poi) {
        addEvent((short) 43, action.contentType, updateLayer, poi);
        startLayer(action.uri, context, updateLayer, poi, poiContainer);
    }

    /**
     * Takes the same steps as refreshLayer, with the parameters in a different order.
     */
    public static void startLayer(PoiAction action, Context context, Layer20 curLayer, POI poi, LayerHandler poiContainer) {
        addEvent((short) 43, action.contentType, curLayer, poi);
        startLayer(action.uri, context, curLayer, poi, poiContainer);
    }

    /**
     * Returns true when the URI names a layer and was handled. Returns false for an empty string,
     * a URI without a scheme, a scheme other than layar or layarshare outside the open-layer
     * prefix, or a missing layer name. A URI for another layer, or any layer when curLayer is
     * null, goes to a chooser; one for the current layer updates it in place.
     */
    public static boolean startLayer(String uriString, Context context, Layer20 curLayer, POI poi, LayerHandler poiContainer) {
        String layarName;
        if (TextUtils.isEmpty(uriString)) {
            return false;
        }
        // This match is case-sensitive and needs the exact prefix with its trailing slash.
        boolean httpScheme = uriString.startsWith("http://m.arview.example/open/");
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        if (!(httpScheme || scheme.equals("layar"))) {
            if (!scheme.equals("layarshare")) {
                return false;
            }
        }
        if (httpScheme) {
            List<String> pathSegments = uri.getPathSegments();
            // Index 1 holds the layer name, so fewer than two segments leave no name to read.
            if (pathSegments == null || pathSegments.size() < 2) {
                return false;
            }
            layarName = pathSegments.get(1);
        } else {
            layarName = uri.getAuthority();
        }
        if (TextUtils.isEmpty(layarName)) {
            return false;
        }
        if (curLayer == null || !layarName.equals(curLayer.name)) {
            Intent action = new Intent(Intent.ACTION_VIEW, uri);
            // REORDER_TO_FRONT brings an already running activity for this intent forward instead
            // of stacking a new one.
            action.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(Intent.createChooser(action, context.getText(R.string.action_chooser_title)));
        } else {
            // Filters and share-dialog data are stored before any POI update is forced.
            LayerHandler.setFilters(uri, curLayer);
            App.getLayerManager().layerHandler.setShareDialogData(uri);
            // A missing action parameter defaults to refresh. forcePOIUpdate gets true for
            // "refresh" and false for "update", with the raw query string each time. Any other
            // value changes filters but forces no update.
            String sAction = uri.getQueryParameter("action");
            if (sAction == null) {
                sAction = "refresh";
            }
            if (sAction.equals("refresh")) {
                poiContainer.forcePOIUpdate(true, uri.getQuery());
            } else if (sAction.equals("update")) {
                poiContainer.forcePOIUpdate(false, uri.getQuery());
            }
        }
        return true;
    }

    public static void actionPlain(PoiAction action, Context context, Layer20 layer, POI poi) {
        addEvent((short) 43, action.contentType, layer, poi);
        // No container or owner is passed, so AsyncLoader never follows a redirect for this
        // action; it only shows progress and toasts the reply.
        AsyncLoader asyncLoader = new AsyncLoader(action, context, layer, poi, null, null);
        asyncLoader.execute(new Void[0]);
    }

    public static void actionHttp(PoiAction action, Context context, Layer20 layer, POI poi, Activity caller) {
        addEvent((short) 43, action.contentType, layer, poi);
        Map<String, String> params;
        // GET puts the parameters into the URI query. POST parses them into a map that reaches the
        // details view as a Bundle.
        if (action.isGetMethod()) {
            startHttp(UriHelper.getInstance().appendActionParams(action.uri, action.params), action.closeBiw, layer, caller);
            return;
        }
        params = paramsPostMap(action);
        startHttpPOST(action.uri, action.closeBiw, layer, caller, params);
    }

    private static Map<String, String> paramsPostMap(PoiAction action) {
        return UriHelper.getInstance().parseActionParams(action.params);
    }

    /**
     * showDetailBIW is set to the inverse of closeBiw before launch. The Referer is the open-layer
     * prefix plus the layer name, so layer must not be null.
     */
    public static void startHttp(String uri, boolean closeBiw, Layer20 layer, Activity caller) {
        Intent action = new Intent(caller, DetailsViewActivity.class);
        action.putExtra("UrlToOpen", uri);
        action.putExtra("Referer", "http://m.arview.example/open/" + layer.name);
        action.putExtra("Title", layer.title);
        Layar3DActivity.showDetailBIW = !closeBiw;
        caller.startActivity(action);
    }

    /**
     * Unlike startHttp this sends no Referer; it adds a Post flag and the form fields as a
     * PostData bundle.
     */
    private static void startHttpPOST(String uri, boolean closeBiw, Layer20 layer, Activity caller, Map<String, String> paramsPostMap) {
        Intent action = new Intent(caller, DetailsViewActivity.class);
        action.putExtra("UrlToOpen", uri);
        action.putExtra("Title", layer.title);
        action.putExtra("Post", true);
        Bundle paramBundle = mapToBundle(paramsPostMap);
        action.putExtra("PostData", paramBundle);
        Layar3DActivity.showDetailBIW = !closeBiw;
        caller.startActivity(action);
    }

    private static Bundle mapToBundle(Map<String, String> paramsPostMap) {
        // Each map entry becomes one string extra, and the bundle is presized to the entry count.
        Bundle paramBundle = new Bundle(paramsPostMap.size());
        for (Map.Entry<String, String> entry : paramsPostMap.entrySet()) {
            paramBundle.putString(entry.getKey(), entry.getValue());
        }
        return paramBundle;
    }

    public static void actionVideo(PoiAction action, Context context, Layer20 layer, POI poi, Activity callee) {
        addEvent((short) 43, action.contentType, layer, poi);
        // The activity starts from the given context, and the URI is the intent's data.
        Uri uri = Uri.parse(action.uri);
        Intent mediaIntent = new Intent(context, VideoActivity.class);
        mediaIntent.setData(uri);
        Layar3DActivity.showDetailBIW = !action.closeBiw;
        context.startActivity(mediaIntent);
    }

    public static void actionAudio(PoiAction action, Context context, Layer20 layer, POI poi, AudioPlayer target) {
        // The event's second parameter here is the URI, not the content type as in the other
        // handlers.
        addEvent((short) 43, action.uri, layer, poi);
        Uri uri = Uri.parse(action.uri);
        // With an AudioPlayer the intent goes to playAudio instead of starting AudioActivity.
        if (target != null) {
            Intent mediaIntent = new Intent(context, AudioActivity.class);
            mediaIntent.setData(uri);
            target.playAudio(mediaIntent);
        } else {
            Intent mediaIntent2 = new Intent(context, AudioActivity.class);
            mediaIntent2.setData(uri);
            context.startActivity(mediaIntent2);
        }
    }

    public static void actionInfo(Layer20 layer, Activity caller) {
        // A null layer is ignored. showDetailBIW is always set true here, whatever the action
        // asks.
        if (layer != null) {
            Intent layerInfoIntent = new Intent(caller, LayerInfoActivity.class);
            layerInfoIntent.putExtra("info:layername", layer.name);
            layerInfoIntent.putExtra("hideAction", true);
            Layar3DActivity.showDetailBIW = true;
            caller.startActivity(layerInfoIntent);
        }
    }

    public static void actionLocation(Context context, Layer20 layer, POI poi) {
        // Only geo POIs get directions, since poiType 3 is what the GeoPOI constructor sets and
        // the cast depends on it; any other POI is ignored silently.
        if (poi != null && poi.poiType == 3) {
            GeoPOI geoPoi = (GeoPOI) poi;
            addEvent((short) 42, null, layer, poi);
            // The geo URI queries the translated position, so translated coordinates 52.5 and 13.4
            // give "geo:0,0?q=52.5,13.4".
            ResolverDialog resolverDialog = new ResolverDialog(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + geoPoi.getTranslatedLatitude() + "," + geoPoi.getTranslatedLongitude())), R.string.poi_action_directions);
            resolverDialog.show();
        }
    }

    public static void actionAsync(PoiAction action, Context context, Layer20 layer, POI poi, LayerHandler poiContainer, Activity owner) {
        // Unlike actionPlain this passes the container and owner, so redirects can be followed; no
        // event is recorded here.
        AsyncLoader asyncLoader = new AsyncLoader(action, context, layer, poi, poiContainer, owner);
        asyncLoader.execute(new Void[0]);
    }

    /**
     * Returns true when the URI was routed to an in-app handler. Returns false when it is handed
     * to the system resolver, which includes layarshare URIs whose type is neither screenshot nor
     * message.
     */
    public static boolean actionInternal(PoiAction action, Context context, Layer20 layer, POI poi, Activity msActivity, AudioPlayer audioPlayer, LayerHandler poiContainer) {
        Uri uri = Uri.parse(action.uri);
        if (uri.getScheme().equals("audio")) {
            // The rewrite is stored into the action itself, so later runs of the same action see
            // the http form.
            action.uri = action.uri.replace("audio://", "http://");
            actionAudio(action, context, layer, poi, audioPlayer);
            return true;
        } else if (uri.getScheme().equals("video")) {
            action.uri = action.uri.replace("video://", "http://");
            actionVideo(action, context, layer, poi, msActivity);
            return true;
        } else {
            String type;
            if (TextUtils.equals(uri.getScheme(), "layarshare")) {
                type = uri.getQueryParameter("type");
                // A screenshot request needs the activity to implement ScreenshotHandler;
                // otherwise it falls through to the resolver below.
                if (TextUtils.equals("screenshot", type) && (msActivity instanceof LayerActionsAdapter.ScreenshotHandler)) {
                    ((LayerActionsAdapter.ScreenshotHandler) msActivity).createScreenshot();
                    return true;
                } else if (TextUtils.equals("message", type)) {
                    startShareDialog(context, uri);
                    return true;
                }
            } else if (action.uri.startsWith("http://m.arview.example/open/" + layer.name) || action.uri.startsWith("layar://" + layer.name)) {
                refreshLayer(action, context, poiContainer, layer, poi);
                return true;
            } else if (action.uri.startsWith("http://m.arview.example/open/") || action.uri.startsWith("layar://")) {
                startLayer(action, context, layer, poi, poiContainer);
                return true;
            } else if (action.uri.startsWith("http://") || action.uri.startsWith("https://")) {
                actionHttp(action, context, layer, poi, msActivity);
                return true;
            }
            // Only this fallback records an event directly; the branches above record through
            // their callees, except the screenshot and message cases.
            addEvent((short) 43, action.contentType, layer, poi);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (action.uri.startsWith("sms://")) {
                type = action.uri.replace("sms://", "");
                browserIntent.setType("vnd.android-dir/mms-sms");
                browserIntent.putExtra("address", type);
            }
            // NEW_TASK allows the start when the context is not an Activity.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new ResolverDialog(context, browserIntent, R.string.action_chooser_title).show();
            return false;
        }
    }

    /**
     * Matches the host itself or any subdomain, ignoring case. With domain "example.com", host
     * "api.Example.com" matches, but "badexample.com" does not, since the leading dot is required.
     * A poiDomainURL with no parseable host, such as a bare "example.com", is used as the host
     * itself.
     */
    private static boolean isPoiDomainHost(Uri uri, String poiDomainURL) {
        String host = uri.getHost();
        String domainHost = Uri.parse(poiDomainURL).getHost();
        if (TextUtils.isEmpty(domainHost)) {
            domainHost = poiDomainURL;
        }
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(domainHost)) {
            return false;
        }
        host = host.toLowerCase();
        domainHost = domainHost.toLowerCase();
        return host.equals(domainHost) || host.endsWith("." + domainHost);
    }

    /**
     * Nothing is recorded without a POI. When a POI is given the layer must not be null. The raw
     * geodistance is stored, not the translated one.
     */
    public static void addEvent(short eventCode, String seconedParam, Layer20 layer, POI poi) {
        if (poi != null) {
            EventsManager.getInstance().add(new Event(eventCode, layer.name, poi.id, poi.geodistance, seconedParam));
        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground sends the request,
     * and onPostExecute follows a redirect, dismisses the dialog and toasts the reply. Each step
     * is skipped while the owner is finishing; a null owner never counts as finishing.
     */
    private static class AsyncLoader extends AsyncTask<Void, Void, String> {
        private SmartDialog mDialog;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private String mRedirectUrl = null;
        private final PoiAction mAction;
        private final Context mContext;
        private final Layer20 mLayer;
        private final POI mPoi;
        private final LayerHandler mPoiContainer;
        private final Activity mOwner;

        public AsyncLoader(PoiAction action, Context context, Layer20 layer, POI poi, LayerHandler poiContainer, Activity owner) {
            mAction = action;
            mContext = context;
            mLayer = layer;
            mPoi = poi;
            mPoiContainer = poiContainer;
            mOwner = owner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mOwner == null || !mOwner.isFinishing()) {
                mDialog = ActionHelper.showActivity(mAction, mContext);
                if (mDialog != null) {
                    mDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            if (mOwner == null || !mOwner.isFinishing()) {
                try {
                    if (App.isOnline()) {
                        Uri uri = Uri.parse(mAction.uri);
                        HttpUriRequest request;
                        // GET carries the parameters in the query string; POST gets them added to
                        // the request by addActionParams.
                        if (mAction.isGetMethod()) {
                            String url = UriHelper.getInstance().appendActionParams(mAction.uri, mAction.params);
                            request = new HttpGet(url);
                        } else {
                            HttpPost postRequest = new HttpPost(mAction.uri);
                            request = UriHelper.getInstance().addActionParams(postRequest, mAction.params);
                        }
                        // Cookies stored for the layer's POI domain go only to hosts in that
                        // domain. They are sent both in the custom header and in the standard
                        // Cookie header.
                        if (mLayer.poiDomainURL != null && isPoiDomainHost(uri, mLayer.poiDomainURL)) {
                            String cookies = CookieStore.get().getCookie(mLayer.poiDomainURL);
                            if (cookies != null && cookies.length() > 0) {
                                request.setHeader("X-Layar-Dev-Cookies", cookies);
                                request.addHeader("Cookie", cookies);
                            }
                        }
                        // The host, port and scheme all come from the parsed URI.
                        HttpResponse response = HttpManager.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), request);
                        int httpStatus = response.getStatusLine().getStatusCode();
                        if (httpStatus == 200) {
                            try {
                                result = HttpManager.responseAsString(uri.toString(), response);
                            } catch (IllegalStateException e) {
                                // unreadable response body: no text is shown
                            }
                        } else if (httpStatus == 302) {
                            // the redirect target is opened once the task has finished
                            try {
                                Header locationHeader = response.getFirstHeader("location");
                                if (locationHeader != null) {
                                    mRedirectUrl = locationHeader.getValue();
                                }
                                // Only the redirect body is trimmed, so whitespace alone yields an
                                // empty result and no toast.
                                result = HttpManager.responseAsString(uri.toString(), response).trim();
                            } catch (IllegalStateException e) {
                                // unreadable response body: no text is shown
                            }
                        }
                    }
                } catch (IOException e) {
                    // request failed: no text is shown
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mOwner == null || !mOwner.isFinishing()) {
                // A redirect that names no layer opens in the details view with the action params
                // appended again. With a null owner the redirect is not followed, because startHttp
                // needs an activity.
                if (mOwner != null && mRedirectUrl != null && !ActionHelper.startLayer(mRedirectUrl, mContext, mLayer, mPoi, mPoiContainer)) {
                    ActionHelper.startHttp(UriHelper.getInstance().appendActionParams(mRedirectUrl, mAction.params), mAction.closeBiw, mLayer, mOwner);
                }
                // The dialog is dismissed after any redirect activity has been started.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // A null or empty result shows no toast; the application context is used for it,
                // not the owner.
                if (!TextUtils.isEmpty(result)) {
                    SmartToast.makeText(mContext.getApplicationContext(), result, 0).show();
                }
            }
        }
    }
}
