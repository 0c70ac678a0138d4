/*
 * Fetches variant data from a fixed host over HTTP GET, returning the result to the caller.
 * getVariants lists the variants offered to this device, and getVariantDetails lists the layers of
 * one variant. Both build a relative path plus the shared basic query parameters from UriHelper,
 * send it to VARIANT_HOST through HttpManager, and wrap the outcome in a response object. Failures
 * are not thrown but become negative response codes, with -10 meaning the app reported itself
 * offline before any request was made.
 */
package com.pelvalia.data.variants;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvalia.App;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.layer.LayerManager.LayerFoundListener;
import com.pelvalia.data.layer.LayerManager.LayersResponse;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.UriHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantCommunicator {
    public static final String TAG = Logger.generateTAG(VariantCommunicator.class);

    /* Pattern to insert parameters in the below URL
     */
    private static final String API_PATTERN_VARIANTNAME = "<variant>";
    /**
     * Both placeholders are filled with String.replace in getVariantDetails; for example, variant
     * "abc" gives the path /api/variant/abc/layer.
     */
    private static final String API_PATTERN_VARIANTTYPE = "<type>";

    private static final String VARIANT_GET_URL = "/api/variant/my/";
    private static final String VARIANT_GET_DETAILS_URL = "/api/variant/" + API_PATTERN_VARIANTNAME
            + "/" + API_PATTERN_VARIANTTYPE;

    private static final String VARIANT_HOST = "dev.arbrowser.example";
    private static final String VARIANT_TYPE_LAYER = "layer";

    private UriHelper mUriHelper;

    public VariantCommunicator() {
        mUriHelper = UriHelper.getInstance();
    }

    public interface VariantDetailsHandler {
        void handleResponse(VariantDetailsResponse response);
    }


    /**
     * Returns the variants available for the user.
     * 
     * @return always a response. In case of a failure the responseCode of the response is
     *         in 'error state', the items are null.
     */
    public VariantsResponse getVariants() {
        VariantsResponse varResponse;

        if (!App.isOnline()) {
            varResponse = new VariantsResponse(-10);
            return varResponse;
        }

        Builder uriBuilder = new Uri.Builder();
        uriBuilder.path(VARIANT_GET_URL);
        mUriHelper.appendBasicParams(uriBuilder);

        final String brand = Build.BRAND;
        final String model = Build.DEVICE;
        uriBuilder.appendQueryParameter("brand", brand);
        uriBuilder.appendQueryParameter("model", model);

        // The SIM operator is added only for non-CDMA phones whose SIM state is READY. Otherwise,
        // including when no TelephonyManager is returned, the operator parameter is left out.
        final TelephonyManager telephonyManager = (TelephonyManager) App.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                final int simState = telephonyManager.getSimState();
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    String operator = telephonyManager.getSimOperator();
                    uriBuilder.appendQueryParameter("operator", operator);
                }
            }
        }

        final String countryCode = mUriHelper.getCountryCode(false);
        if (!TextUtils.isEmpty(countryCode)) {
        }
        // countryCode is appended in every case, including when getCountryCode returns an empty
        // value.
        uriBuilder.appendQueryParameter("countryCode", countryCode);

        try {
            final String uri = uriBuilder.build().toString();
            final HttpGet request = new HttpGet(uri);
            // The built URI holds only path and query, so the HttpHost supplies the target host
            // for the request.
            final HttpHost host = new HttpHost(VARIANT_HOST);
            final HttpResponse response = HttpManager.execute(host,
                    request);

            try {
                final JSONObject jsonObject = new JSONObject(HttpManager.responseAsString(
                        uri.toString(), response));
                varResponse = VariantsResponse.parseVariants(jsonObject);
            } catch (JSONException e) {
                // A body that is not valid JSON, or a field that parseVariants requires and cannot
                // find, gives -3. An IOException while sending or reading gives -2.
                varResponse = new VariantsResponse(-3);
            }

        } catch (IOException e) {
            varResponse = new VariantsResponse(-2);
        }
        return varResponse;
    }

    /**
     * Returns the layers of the given variant.
     * 
     * @param listener
     *            sends a single layer when found
     * 
     * @return always a response. In case of a failure the responseCode of the response is
     *         in 'error state'. If the request could not be made, the returned layers
     *         in the response are <b>null</b>.
     */
    public LayersResponse getVariantDetails(String variant, LayerFoundListener listener) {
        LayersResponse varResponse;

        // Offline returns -10 with null layers, the null-layers case described in the javadoc.
        if (!App.isOnline()) {
            varResponse = new LayersResponse(-10, null);
            return varResponse;
        }

        Builder uriBuilder = new Uri.Builder();
        final String path = VARIANT_GET_DETAILS_URL.replace(API_PATTERN_VARIANTNAME,
                variant).replace(API_PATTERN_VARIANTTYPE, VARIANT_TYPE_LAYER);

        uriBuilder.path(path);
        mUriHelper.appendBasicParams(uriBuilder);

        try {
            final String uri = uriBuilder.build().toString();
            final HttpGet request = new HttpGet(uri);
            final HttpHost host = new HttpHost(VARIANT_HOST);
            final HttpResponse response = HttpManager.execute(host,
                    request);

            final ArrayList<Layer20> layers = new ArrayList<Layer20>();
            final String jsonString = HttpManager.responseAsString(uri.toString(), response);

            // The empty list and the listener are handed to LayerManager.parseLayers, and its
            // returned code becomes the response code. The same list object is placed in the
            // response whatever that code is.
            int responseCode = LayerManager.parseLayers(jsonString, layers, listener);

            varResponse = new LayersResponse(responseCode, layers);
        } catch (IOException e) {
            // Here an IOException maps to -3, where getVariants uses -2. JSON handling is left to
            // parseLayers, so no JSONException is caught in this method.
            varResponse = new LayersResponse(-3, null);
        }

        return varResponse;
    }
}
