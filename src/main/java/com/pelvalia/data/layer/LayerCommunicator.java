/*
 * Fetches from a remote API how many layers are relevant to a category. getLayerCount builds the
 * request URI from a fixed path, the shared basic parameters, the category id and, when the sensor
 * helper has a fix, the current latitude and longitude. _getLayerCount sends it as an HTTP GET,
 * and _parseGetLayerCount turns the JSON body into a GetLayerCountResponse. Failures become
 * negative response codes instead of exceptions: -10 when offline, and -3 when the request fails
 * or the body is not JSON.
 */
package com.pelvalia.data.layer;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.UriHelper;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerCommunicator {
    public static final String TAG = Logger.generateTAG(LayerCommunicator.class);
    
    private static final String API_REST_COUNT_URL = "/layer/api/count/relevant/category/all/";
    
    // Host that serves the layer count request
    private static final String API_HOST = "count-api.example";
    
    private final Context mContext;

    private final SensorHelper mSensorHelper;
    
    private final UriHelper mUriBuider;
    
    
    public LayerCommunicator(Context context) {
        mContext = context;

        mSensorHelper = SensorHelper.getInstance(context);
        mUriBuider = UriHelper.getInstance();
    }
    
    
    /**
     * Holds the outcome of one count request; count is 0 whenever responseCode is not 0.
     */
    public static class GetLayerCountResponse {
        public int count;
        public int responseCode;
        
        public GetLayerCountResponse(int responseCode, int count) {
            this.responseCode = responseCode;
            this.count = count;
        }
    }

    public GetLayerCountResponse getLayerCount(int categoryId) {
        Uri.Builder builder = new Uri.Builder();
        builder.path(API_REST_COUNT_URL);
        mUriBuider.appendBasicParams(builder);
        
        builder.appendQueryParameter("categoryId", Integer
                .toString(categoryId));
        
        // Location is optional: with no current fix, the request goes out without location
        // parameters instead of failing.
        Location curLoc = mSensorHelper.getCurrentLocation();
        if (curLoc != null) {
            double lat = curLoc.getLatitude();
            double lon = curLoc.getLongitude();
            mUriBuider.appendLocationParams(builder, lat, lon);
        }

        return _getLayerCount(builder.build());
    }

    private GetLayerCountResponse _getLayerCount(Uri builtUri) {
        GetLayerCountResponse response = null;
        // When offline, no request is made and the caller gets code -10 with count 0.
        if (App.isOnline()) {
            HttpGet get = new HttpGet(builtUri.toString());
            String url = builtUri.toString();

            try {
                // The request goes to API_HOST, which is passed to HttpManager separately from the
                // GET built from the URI.
                final HttpHost target = new HttpHost(API_HOST);
                HttpResponse httpResp = HttpManager.execute(target, get);
                String responseStr = HttpManager.responseAsString(url, httpResp);
                // The parsed code is -3 either when the body is not valid JSON or when the server
                // itself sent -3; an IOException below also yields -3 but shows no toast.
                response = _parseGetLayerCount(responseStr);

                // -3: unable to connect to server
                if (response.responseCode == -3) {
                    _showToast(R.string.unable_to_connect);
                }
            } catch (IOException e) {
                response = new GetLayerCountResponse(-3, 0);
            }
            
        } else {
            // -10: no internet connection
            response = new GetLayerCountResponse(-10, 0);
        }

        return response;
    }

    private GetLayerCountResponse _parseGetLayerCount(String responseStr) {
        
        int count = 0;
        GetLayerCountResponse response = null;
        
        try {
            // optInt returns 0 for a missing or non-numeric field, so a body without responseCode
            // is read as success, and one without count gives count 0.
            JSONObject json = new JSONObject(responseStr);
            
            // Check response code.
            int responseCode = json.optInt("responseCode");
            if (responseCode == 42) {
                response = new GetLayerCountResponse(responseCode, count);
                
            } else if (responseCode != 0) {
                // Return the error code from the server 
                response = new GetLayerCountResponse(responseCode, count);
                
            } else {
                // Response contains result of search
                count = json.optInt("count");
                response = new GetLayerCountResponse(0, count);
            }
            
        } catch (JSONException e) {
            response = new GetLayerCountResponse(-3, 0);
        }
        
        return response;
    }
    
    /**
     * The toast is posted through App.runOnUiThread so that it is shown on the UI thread, whatever
     * thread ran the request.
     */
    private void _showToast(final int resId) {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SmartToast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
            }
        }); 
    }
    
}
