/*
 * Builds links to a social-networking backend on one fixed host and sends it account and sharing
 * requests: connect and login URLs, callback detection, linking and unlinking an account for a
 * named service, sharing a layer, fetching a friends list and sending invites. Every URL starts
 * from a path template with the service name put in, plus the common query parameters added by
 * UriHelper. Linking, unlinking and the friends list hand their request to HttpManager with a
 * callback that turns the JSON reply into a response object for the caller's handler. Sharing and
 * invites run on the calling thread. Failures become negative status codes; -10 is used for being
 * offline.
 */
package com.pelvalia.data.social;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.App;
import com.pelvalia.data.Response;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.user.FriendsListResponse;
import com.pelvalia.util.CookieStore;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.UriHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialCommunicator {
    public static final String TAG = Logger.generateTAG(SocialCommunicator.class);

    /**
     * Placeholder that String.replace swaps for the service name in each template; for service
     * "abc" the login path becomes "/social/abc/login" and the callback authority "abc_callback".
     */
    private static final String SERVICE_PATTERN = "<service>";
    private static final String SOCIAL_LOGIN_URL = "/social/"+SERVICE_PATTERN+"/login";
    private static final String SOCIAL_ASSOCIETE_URL = "/social/"+SERVICE_PATTERN+"/connect";
    private static final String SOCIAL_DISASSOCIATE = "/social/"+SERVICE_PATTERN+"/disconnect";
    private static final String SOCIAL_CALLBACK_AUTHORITY_TEMPLATE = SERVICE_PATTERN + "_callback";
    private static final String FRIENDS_LIST_URL = "/api/facebook/friends";
    private static final String SHARE_LAYER_SERVICE = "/api/social/share/";
    /**
     * Used as given, with no host-side query parameters added, unlike the other request paths.
     */
    private static final String INVITE_FRIENDS_URL = "/stream/api/events/";

    public static final String SHARE_LAYER = "layer";
    public static final String SHARE_ACTION = "action";
    /**
     * Used as the name of the multipart part that carries the screenshot file.
     */
    public static final String SHARE_SCREENSHOT = "screenshot";

    /**
     * The builder is given only a path and query, so its string starts with "/"; the fixed https
     * origin is put in front to make an absolute link. Same path as getAssociateURL, but returned
     * for the caller to open instead of being fetched.
     */
    public static String getConnectURL(String service) {
        Uri.Builder uri = new Uri.Builder();
        uri.path(SOCIAL_ASSOCIETE_URL.replace(SERVICE_PATTERN, service));
        UriHelper.getInstance().appendBasicParams(uri);
        return "https://services.example" + uri.build().toString();
    }

    public static String getCallbackAuthority(String service) {
        return SOCIAL_CALLBACK_AUTHORITY_TEMPLATE.replace(SERVICE_PATTERN, service);
    }

    /**
     * The uri must have an authority because the result of getAuthority is dereferenced; the match
     * is exact and case-sensitive.
     */
    public static boolean isCallback(Uri uri, String service) {
        return uri.getAuthority().equals(getCallbackAuthority(service));
    }

    /**
     * Callbacks for the asynchronous requests below; when offline or on a local failure they are
     * called with a response built here that holds a negative code instead of server data.
     */
    public interface SocialUpdateStatusHandler {
        public void handleResponse(Response response);
    }

    public static interface FriendsListHandler {
        public void handleResponse(FriendsListResponse response);
    }

    public static interface SocialAssociateHandler {
        public void handleResponse(SocialAssociateResponce response);
    }

    public static interface SocialDisassociateHandler {
        public void handleResponse(Response response);
    }

    /**
     * Input for shareLayerOnServices; layer must be set because its name forms the request path,
     * while each null string field is left out of the request.
     */
    public static class ShareSocialData {
        public String filePath;
        public Layer20 layer;
        public Location location;
        public String title;
        public String description;
        public String icon;
        public String link;
        public String message;
        public String locationFriendlyName;
    }

    /**
     * Defaults force to true.
     */
    public static String getLoginURL(String service) {
        return getLoginURL(service, true);
    }

    /**
     * force goes last, after the common parameters; for service "abc" and force false the result
     * ends in "/social/abc/login?...&force=false".
     */
    public static String getLoginURL(String service, boolean force) {
        Uri.Builder uri = new Uri.Builder();
        uri.path(SOCIAL_LOGIN_URL.replace(SERVICE_PATTERN, service));
        UriHelper.getInstance().appendBasicParams(uri);
        uri.appendQueryParameter("force", String.valueOf(force));
        return "https://services.example" + uri.build().toString();
    }

    /**
     * Despite its name this returns nothing; the result arrives through handler: -10 offline, -3
     * for a reply that is not valid JSON, -1 when HttpManager reports an exception, -2 when an
     * IOException is thrown while sending, otherwise the parsed server reply.
     */
    protected void getAssociateURL(final String service, final SocialAssociateHandler handler) {
        if (!App.isOnline()) {
            handler.handleResponse(new SocialAssociateResponce(-10));
            return;
        }

        Uri.Builder uri = new Uri.Builder();
        uri.path(SOCIAL_ASSOCIETE_URL.replace(SERVICE_PATTERN, service));
        UriHelper.getInstance().appendBasicParams(uri);

        try {
            String response = uri.build().toString();
            // The request line holds only the relative path and query; the host is given
            // separately as an HttpHost.
            HttpGet getMethod = new HttpGet(response);
            HttpManager.executeRequest(new HttpHost("services.example"), getMethod,
                    new HttpManager.ResponseHandler() {

                        public void handleResponse(String responseString) throws IOException {
                            SocialAssociateResponce sr;
                            try {
                                JSONObject json = new JSONObject(responseString);
                                sr = SocialAssociateResponce.parse(json);
                                handler.handleResponse(sr);
                            } catch (JSONException e) {
                                sr = new SocialAssociateResponce(-3);
                                handler.handleResponse(sr);
                            }
                        }

                        public void handleException(Exception exception) {
                            SocialAssociateResponce sr = new SocialAssociateResponce(-1);
                            handler.handleResponse(sr);
                        }
                    });
        } catch (IOException e) {
            SocialAssociateResponce sr = new SocialAssociateResponce(-2);
            handler.handleResponse(sr);
        }
    }

    /**
     * Same flow and error codes as getAssociateURL, but the reply is parsed as a plain Response.
     */
    protected void disassociate(final String service, final SocialDisassociateHandler handler) {
        if (!App.isOnline()) {
            handler.handleResponse(new Response(-10));
            return;
        }

        Uri.Builder uri = new Uri.Builder();
        uri.path(SOCIAL_DISASSOCIATE.replace(SERVICE_PATTERN, service));
        UriHelper.getInstance().appendBasicParams(uri);

        try {
            String response = uri.build().toString();
            HttpGet getMethod = new HttpGet(response);
            HttpManager.executeRequest(new HttpHost("services.example"), getMethod,
                    new HttpManager.ResponseHandler() {

                        public void handleResponse(String responseString) throws IOException {
                            Response r;
                            try {
                                JSONObject json = new JSONObject(responseString);
                                r = Response.parse(json);
                                handler.handleResponse(r);
                            } catch (JSONException e) {
                                r = new Response(-3);
                                handler.handleResponse(r);
                            }
                        }

                        public void handleException(Exception exception) {
                            Response r = new Response(-1);
                            handler.handleResponse(r);
                        }
                    });
        } catch (IOException e) {
            Response r = new Response(-2);
            handler.handleResponse(r);
        }
    }

    /**
     * Runs the upload on the calling thread and returns the result directly: -10 offline before
     * data is read, -5 for a reply that is not valid JSON, -1 for an HTTP error status, -2 for
     * other I/O failures.
     */
    public static ShareLayerResponse shareLayerOnServices(String action, String services,
            ShareSocialData data) {

        HttpPost httpPost;
        ShareLayerResponse cr = null;
        if (!App.isOnline()) {
            return new ShareLayerResponse(-10);
        }
        try {
            Uri.Builder uri = new Uri.Builder();

            // The layer name is put into the path with a trailing slash, e.g. layer "abc" gives
            // "/api/social/share/abc/".
            uri.path(SHARE_LAYER_SERVICE + data.layer.name + "/");
            UriHelper.getInstance().appendBasicParams(uri);

            String response = uri.build().toString();
            MultipartEntity multipartEntity = new MultipartEntity();
            // The screenshot is attached only when the path is non-empty and the file exists, and
            // it is always labelled image/jpeg.
            if (!TextUtils.isEmpty(data.filePath) && new File(data.filePath).exists()) {
                ContentBody imageFileBody = new FileBody(new File(data.filePath), "image/jpeg");
                multipartEntity.addPart(SHARE_SCREENSHOT, imageFileBody);
            }
            // An empty or null services string leaves out the "services" part.
            if (!TextUtils.isEmpty(services)) {
                multipartEntity.addPart("services", new StringBody(services));
            }
            httpPost = new HttpPost(response);
            // share_type is the only part sent on every request.
            multipartEntity.addPart("share_type", new StringBody(action));
            if (data.message != null) {
                // Free-text fields are sent as UTF-8; services, share_type, lat, lon, icon and
                // link use StringBody's default charset.
                multipartEntity.addPart("message", new StringBody(data.message, Charset.forName("UTF-8")));
            }
            if (data.location != null) {
                // The float cast keeps about seven significant digits, so a latitude of
                // 52.37312345 is sent as roughly 52.373123.
                multipartEntity.addPart("lat", new StringBody(String.valueOf((float) data.location
                        .getLatitude())));
                multipartEntity.addPart("lon", new StringBody(String.valueOf((float) data.location
                        .getLongitude())));
            }
            if (data.locationFriendlyName != null) {
                multipartEntity.addPart("location_name", new StringBody(data.locationFriendlyName, Charset.forName("UTF-8")));
            }
            if (data.title != null) {
                multipartEntity.addPart("title", new StringBody(data.title, Charset.forName("UTF-8")));
            }
            if (data.description != null) {
                multipartEntity.addPart("description", new StringBody(data.description, Charset.forName("UTF-8")));
            }
            if (data.icon != null) {
                multipartEntity.addPart("icon", new StringBody(data.icon));
            }
            if (data.link != null) {
                multipartEntity.addPart("link", new StringBody(data.link));
            }

            httpPost.setEntity(multipartEntity);

            // Cookies stored for the layer's POI domain are forwarded only for layers with an auth
            // URL and only if non-empty; setHeader replaces any earlier custom header, and
            // addHeader adds the standard Cookie header beside it.
            if (data.layer.authURL != null) {

                String tempCookie = CookieStore.get().getCookie(data.layer.poiDomainURL);

                if (tempCookie != null && tempCookie.length() > 0) {
                    httpPost.setHeader("X-Layar-Dev-Cookies", tempCookie);
                    httpPost.addHeader("Cookie", tempCookie);
                }
            }

            // This request targets port 443 over https explicitly.
            HttpResponse httpResponse = HttpManager.execute(new HttpHost("services.example", 443, "https"),
                    httpPost);
            String sResponse = HttpManager.responseAsString(response.toString(), httpResponse);

            JSONObject o = new JSONObject(sResponse);
            cr = ShareLayerResponse.parse(o);
        } catch (JSONException e) {
            cr = new ShareLayerResponse(-5);
        } catch (HttpResponseException e) {
            cr = new ShareLayerResponse(-1);
        } catch (IOException e) {
            cr = new ShareLayerResponse(-2);
        }

        return cr;
    }

    /**
     * Same callback flow as getAssociateURL, except that an IOException while sending gives -1
     * here, not -2, and each failure is also logged.
     */
    public static void getFriendsList(final FriendsListHandler handler) {
        FriendsListResponse r;
        try {
            if (!App.isOnline()) {
                r = new FriendsListResponse(-10);
                handler.handleResponse(r);
                return;
            }
            Uri.Builder uri = new Uri.Builder();
            uri.path(FRIENDS_LIST_URL);
            // Uses the two-argument form of appendBasicParams, unlike the other requests in this
            // class.
            UriHelper.getInstance().appendBasicParams(uri, true);

            String response = uri.build().toString();
            HttpGet getMethod = new HttpGet(response);
            HttpManager.executeRequest(new HttpHost("services.example"), getMethod,
                    new HttpManager.ResponseHandler() {

                        public void handleResponse(String responseString) throws IOException {
                            FriendsListResponse r;
                            try {
                                JSONObject json = new JSONObject(responseString);
                                // The reply goes through parseSpecific, not the generic parse used
                                // for the other responses.
                                r = FriendsListResponse.parseSpecific(json);
                                handler.handleResponse(r);
                            } catch (JSONException e) {
                                Log.e(TAG, "this shouldn't be happening", e);
                                r = new FriendsListResponse(-3);
                                handler.handleResponse(r);
                            }
                        }

                        public void handleException(Exception exception) {
                            Log.e(TAG,
                                    "There was a problem when getting friends list", exception);
                            FriendsListResponse r = new FriendsListResponse(-1);
                            handler.handleResponse(r);
                        }
                    });
        } catch (IOException e) {
            Log.e(TAG, "There was a problem when getting friends list", e);
            r = new FriendsListResponse(-1);
            handler.handleResponse(r);
        }
    }

    /**
     * Sends the uids string as the raw request body without an online check and reports no result;
     * any I/O failure is dropped.
     */
    public static void inviteFriends(String uids) {
        HttpPost method = new HttpPost(INVITE_FRIENDS_URL);
        try {
            method.setEntity(new StringEntity(uids));
        } catch (UnsupportedEncodingException e) {
        }
        HttpHost host = new HttpHost("services.example");
        try {
            // Consuming the entity reads the reply body to its end so the connection can be
            // released; its content is not used.
            HttpManager.execute(host, method).getEntity().consumeContent();
        } catch (IOException e) {
            // the invitations are not sent without a connection
        }
    }

}
