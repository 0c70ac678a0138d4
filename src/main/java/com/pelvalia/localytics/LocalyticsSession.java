/*
 * Collects analytics entries as text in a buffer shared by every instance and sends the whole
 * buffer on demand. openSession starts a random session id and records an open entry, tagged
 * events and the close entry carry that id, and closeSession clears it, so events tagged outside
 * an open session carry "u: null". upload takes and empties the buffer, posts it on its own
 * thread, and on any failure puts it back in front, leaving the retry to the next upload call.
 */
package com.pelvalia.localytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvalia.util.HttpManager;
import com.pelvalia.util.MyConfig;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

import java.util.Map;
import java.util.UUID;

/**
 * The analytics client: records a session's open, its tagged events and its close as
 * "- et: …" entries, and uploads them to the statistics server (MyConfig.LACALYTICS_HOST +
 * LOCALYTICS_PATH). Entries that fail to upload are kept for the next upload.
 */
public class LocalyticsSession {

    private static final String TAG = "LocalyticsSession";
    private static final String PREFS_DEVICE_ID = "localytics.device.id";
    /**
     * Static, so entries from all sessions go out in one upload; upload locks on it to copy and
     * clear in one step.
     */
    private static final StringBuffer sPending = new StringBuffer();

    private final String mType;
    private final String mDeviceId;
    private String mSessionId;

    public LocalyticsSession(Context context, String type) {
        mType = type;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = prefs.getString(PREFS_DEVICE_ID, null);
        // The first run stores a random id in the default preferences; later constructions read
        // the same one back.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_ID, deviceId).commit();
        }
        mDeviceId = deviceId;
    }

    public void openSession(String screen) {
        // A second open while a session runs records nothing and keeps the id.
        if (mSessionId == null) {
            mSessionId = UUID.randomUUID().toString();
            record("- et: so\n", null, "  s: " + screen + "\n");
        }
    }

    public void closeSession(String screen) {
        if (mSessionId != null) {
            record("- et: sc\n", null, "  s: " + screen + "\n");
            // Cleared only after recording, so the close entry still carries the session's id.
            mSessionId = null;
        }
    }

    public void tagEvent(String prefix, String event, Map<String, String> attributes, boolean showAttributes) {
        StringBuilder entry = new StringBuilder();
        if (showAttributes && attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                // Each attribute becomes one indented line, e.g. {"price": "3"} gives "  price:
                // 3".
                entry.append("  ").append(attribute.getKey()).append(": ").append(attribute.getValue()).append('\n');
            }
        }
        record(prefix, event, entry.toString());
    }

    private void record(String prefix, String event, String details) {
        StringBuilder entry = new StringBuilder(prefix);
        entry.append("  u: ").append(mSessionId).append('\n');
        entry.append("  t: ").append(mType).append('\n');
        // Seconds since the epoch: milliseconds divided by 1000, with the remainder dropped.
        entry.append("  ct: ").append(System.currentTimeMillis() / 1000).append('\n');
        if (event != null) {
            entry.append("  n: ").append(event).append('\n');
        }
        sPending.append(entry).append(details);
    }

    /**
     * Sends what is recorded on a background thread.
     */
    public void upload() {
        final String body;
        synchronized (sPending) {
            body = sPending.toString();
            sPending.setLength(0);
        }
        if (body.length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpPost post = new HttpPost(MyConfig.LOCALYTICS_PATH);
                    post.setEntity(new StringEntity(body, "UTF-8"));
                    HttpResponse response = HttpManager.execute(new HttpHost(MyConfig.LACALYTICS_HOST), post);
                    response.getEntity().consumeContent();
                    // Any 2xx status counts as sent, e.g. 204 / 100 == 2; other statuses fall
                    // through to the requeue below.
                    if (response.getStatusLine().getStatusCode() / 100 == 2) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "upload failed", e);
                }
                // Put back at the front so the failed entries stay ahead of any recorded
                // meanwhile.
                sPending.insert(0, body);
            }
        }).start();
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getSessionID() {
        return mSessionId;
    }
}
