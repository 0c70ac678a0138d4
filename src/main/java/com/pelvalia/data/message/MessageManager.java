/*
 * Fetches system messages from the server at most once a day, filters out ones the user already
 * dismissed, and shows the newest as a dialog. checkMessages runs the request and parsing, and
 * records the fetch time in shared preferences. handleResponse(MessageResponse, ...) then displays
 * the first message. Separately, lookForMessage stores a message from another server report, and
 * handleLastResponse shows it as a blocking dialog, retrying on a timer while no usable Activity
 * is registered. A preference string of ":id:" entries links dismissal in the dialog to exclusion
 * during parsing.
 */
package com.pelvalia.data.message;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Surface;

import com.pelvalia.App;
import com.pelvalia.DetailsViewActivity;
import com.pelvalia.ui.SmartDialog;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.UriHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

    private static final String TAG = MessageManager.class.getSimpleName();

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static MessageManager instance;

    public static final String MESSAGE_PATH = "/api/messages/system/";

    /**
     * Time of the last successful fetch, in seconds since the epoch; -1 means not yet loaded from
     * preferences.
     */
    private static long lastUpdateTime = -1;

    private Context context;

    private static final int MAX_COUNTS = 5;
    /**
     * Counts consecutive attempts to show lastMessage while no usable Activity was registered;
     * capped by MAX_COUNTS.
     */
    int counter;
    /**
     * Message set by lookForMessage and shown by handleLastResponse; cleared once a dialog is
     * actually built.
     */
    private Message lastMessage;

    /**
     * One day expressed in seconds (86400), matching the seconds-based lastUpdateTime.
     */
    public static final long timeout = DateUtils.DAY_IN_MILLIS / 1000; // seconds

    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    public MessageManager() {
    }

    /**
     * Releases the registered context.
     */
    public void unregister() {
        context = null;
    }

    /**
     * Registers the context used to show message dialogs.
     */
    public void register(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty, not-OK response (responseCode -1) when the last fetch was less than a day
     * ago or the request fails, so callers should test isResponseOk.
     */
    public static MessageResponse checkMessages() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        MessageResponse messageResponse = new MessageResponse();
        // Loaded from preferences only once per process; afterwards the static field is the source
        // of truth.
        if (lastUpdateTime == -1) {
            lastUpdateTime = prefs.getLong("messages:timestamp", -1);
        }
        // A stored -1 (never fetched) plus 86400 is far below the current time, so the first call
        // always fetches.
        if (lastUpdateTime + timeout > System.currentTimeMillis() / 1000) {
            // not yet time to check for new messages
            return messageResponse;
        }
        try {
            messageResponse = parseMessageResponse(executeRequest());
            // The timestamp is saved only when executeRequest succeeds, so a failed request is
            // retried on the next call rather than a day later.
            lastUpdateTime = System.currentTimeMillis() / 1000;
            editor.putLong("messages:timestamp", lastUpdateTime);
            editor.commit();
        } catch (Exception e) {
        }

        return messageResponse;
    }

    /**
     * Builds and shows the dialog for one message, using the registered context as an Activity.
     * isBlocking makes it non-cancelable and skips recording the id as seen; finish closes the
     * Activity after a button action; forceLandscape rotates the dialog.
     */
    private void handleResponse(final Message message, DialogInterface.OnClickListener oklistener,
            DialogInterface.OnCancelListener cancellistener, boolean isBlocking, final boolean finish,
            boolean forceLandscape) {
        // Only the pending lastMessage is deferred when the context is missing or finishing; it is
        // retried after 1000 ms through handleLastResponse.
        if ((context == null || ((Activity) context).isFinishing()) && lastMessage != null && lastMessage == message) {
            // no usable activity yet, retry later
            counter++;
            App.runOnUiThreadDelayed(new Runnable() {

                @Override
                public void run() {
                    // counter is incremented before the delay, so attempts 1 to 4 reschedule;
                    // after the fifth failed attempt it reads 5, no retry happens and it is reset
                    // to 0.
                    if (counter < MAX_COUNTS) {
                        handleLastResponse(finish);
                    }
                    else {
                        counter = 0;
                    }
                }
            }, 1000);
            return;
        }
        // Reset here so a later handleLastResponse call does not show the same message again and
        // the retry count starts fresh.
        lastMessage = null;
        counter = 0;
        SmartDialog.Builder dialogBuilder = new SmartDialog.Builder(context, message.text, false);
        dialogBuilder.setTitle(message.title);

        if (message.button != null && !TextUtils.isEmpty(message.button.action)) {
            // Web links open inside DetailsViewActivity via the "UrlToOpen" extra instead of an
            // external browser.
            if (message.button.action.startsWith("http://") || message.button.action.startsWith("https://")) {
                dialogBuilder.setPositiveButton(message.button.title, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent();
                        i.setClass(context, DetailsViewActivity.class);
                        i.putExtra("UrlToOpen", message.button.action);
                        context.startActivity(i);
                        if (finish) {
                            ((Activity) context).finish();
                        }
                    }
                });
            }
            else {
                // Other schemes become an ACTION_VIEW intent, and the button is added only if some
                // Activity resolves it, so an unhandled action simply yields no action button.
                PackageManager pm = App.getInstance().getPackageManager();
                List<ResolveInfo> mList = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(message.button.action)), PackageManager.MATCH_DEFAULT_ONLY
                        | PackageManager.GET_RESOLVED_FILTER);
                if (mList != null && !mList.isEmpty()) {
                    dialogBuilder.setPositiveButton(message.button.title, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.button.action));
                            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            context.startActivity(intent);
                            if (finish) {
                                ((Activity) context).finish();
                            }
                        }
                    });
                }
            }
        }
        // The OK button always exists as the negative button; a caller-supplied listener replaces
        // the default, which closes the Activity when finish is set.
        if (oklistener != null) {
            dialogBuilder.setNegativeButton(android.R.string.ok, oklistener);
        }
        else {
            dialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finish) {
                        ((Activity) context).finish();
                    }
                    dialog.dismiss();
                }
            });
        }
        if (cancellistener != null) {
            dialogBuilder.setOnCancelListener(cancellistener);
        }
        if (forceLandscape) {
            dialogBuilder.setRotation(Surface.ROTATION_90);
        }

        SmartDialog dialog = dialogBuilder.build();
        // Blocking dialogs cannot be cancelled with Back and get no dismiss listener, so their ids
        // are never added to the seen list.
        dialog.setCancelable(!isBlocking);
        if (isBlocking == false) {
            // Recording the id on dismissal is what makes parseAndExcludeMessages skip this
            // message on later fetches.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                    SharedPreferences.Editor editor = prefs.edit();
                    StringBuilder builder = new StringBuilder(prefs.getString("messages:list", new String()));
                    // Each id is wrapped in colons, e.g. id 7 gives ":7:", so the list ":17::7:"
                    // matches ":7:" only on the real entry and id 7 never matches 17.
                    builder.append(":" + message.id + ":");
                    editor.putString("messages:list", builder.toString());
                    editor.commit();
                }
            });
        }
        dialog.show();
    }

    /**
     * Shows messages.get(0), which is the newest because parseAndExcludeMessages sorts by
     * timestamp descending; returns false without showing anything when the response is not OK.
     */
    public boolean handleResponse(MessageResponse response, DialogInterface.OnClickListener oklistener,
            DialogInterface.OnCancelListener cancellistener) {
        if (!response.isResponseOk()) {
            return false;
        }

        Message message = response.messages.get(0);
        handleResponse(message, oklistener, cancellistener, false, false, true);
        return true;
    }

    /**
     * Posts the display to the UI thread and returns true if a message is pending; the dialog is
     * blocking, does not force landscape, and may close the Activity when finish is true.
     */
    public boolean handleLastResponse(final boolean finish) {
        if (lastMessage == null)
            return false;

        App.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                handleResponse(lastMessage, null, null, true, finish, false);
            }
        });

        return true;
    }

    /**
     * Builds the message query from the base parameters plus client and device details and returns
     * the body as text; any status other than 200 throws, which checkMessages catches.
     */
    private static String executeRequest() throws Exception {
        HttpHost host = new HttpHost("services.example");
        TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(
                Context.TELEPHONY_SERVICE);

        Uri.Builder uri = new Uri.Builder();
        uri.path(MESSAGE_PATH);
        UriHelper.getInstance().appendBasicParams(uri);
        uri.appendQueryParameter("client_type", "1");
        uri.appendQueryParameter("client_version", "6.2.3");
        uri.appendQueryParameter("device_brand", Build.BRAND);
        uri.appendQueryParameter("device_model", Build.MODEL);
        // The operator is sent only when the SIM is ready; the country only when known.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            uri.appendQueryParameter("device_operator", telephonyManager.getSimOperator());
        }
        String countryCode = UriHelper.getInstance().localCountryCode;
        if (!TextUtils.isEmpty(countryCode)) {
            uri.appendQueryParameter("device_country", countryCode);
        }
        HttpGet get = new HttpGet(uri.build().toString());
        HttpResponse response = HttpManager.execute(host, get);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpException("Could not get latest version info");
        }

        return HttpManager.responseAsString(TAG, response);
    }

    /**
     * Parsed server reply; the defaults (code -1, null message and list) represent an empty or
     * failed result.
     */
    public static class MessageResponse {
        public static final int RESPONSE_CODE_OK = 0;
        public static final String RESPONSE_OK = "OK";
        public int responseCode = -1;
        public String responseMessage;
        public ArrayList<Message> messages;

        @Override
        public String toString() {
            String result = "responseCode " + responseCode + "\n";
            result += "responseMessage " + responseMessage + "\n";
            result += "messages length " + (messages == null ? 0 : messages.size());
            return result;
        }

        /**
         * True only for code 0, the exact message "OK" and at least one message left after
         * filtering.
         */
        public boolean isResponseOk() {
            if (responseCode == RESPONSE_CODE_OK && !TextUtils.isEmpty(responseMessage)
                    && responseMessage.equals(RESPONSE_OK) && messages != null && !messages.isEmpty())
                return true;
            else
                return false;
        }
    }

    /**
     * Never returns null: empty content or any parse error yields a default response whose
     * isResponseOk is false.
     */
    public static MessageResponse parseMessageResponse(String content) {
        MessageResponse messageResponse = null;
        if (TextUtils.isEmpty(content)) {
            messageResponse = new MessageResponse();
        }
        else {
            try {
                JSONObject obj = new JSONObject(content);

                messageResponse = new MessageResponse();

                messageResponse.responseCode = obj.getInt("responseCode");
                messageResponse.responseMessage = obj.getString("responseMessage");
                messageResponse.messages = parseAndExcludeMessages(obj);
            } catch (Exception e) {
                messageResponse = new MessageResponse();
            }
        }
        return messageResponse;
    }

    /**
     * Missing "id" or "created_at" default to 0, while a missing title or text throws
     * JSONException; a button, if present, must have both title and action.
     */
    public static Message parseMessage(JSONObject obj) throws JSONException {
        if (obj == null)
            return null;
        Message message = new Message();
        message.id = obj.optInt("id");
        message.title = obj.getString("title");
        message.text = obj.getString("text");
        message.timestamp = obj.optLong("created_at");
        JSONObject buttonJson = obj.optJSONObject("button");
        if (buttonJson != null) {
            message.button = new Message.MessageButton();
            message.button.title = buttonJson.getString("title");
            message.button.action = buttonJson.getString("action");
        }
        return message;
    }

    /**
     * Orders newest first: timestamps 200 and 100 compare as -1, so 200 sorts ahead.
     */
    static Comparator<Message> messageComparator = new Comparator<Message>() {

        @Override
        public int compare(Message m1, Message m2) {
            return m1.timestamp == m2.timestamp ? 0 : m1.timestamp > m2.timestamp ? -1 : 1;
        }
    };

    /**
     * Returns the messages whose ids are not in the seen list, newest first. An entry that fails
     * to parse is skipped without affecting the rest, and a missing or empty array gives an empty
     * list.
     */
    public static ArrayList<Message> parseAndExcludeMessages(JSONObject json) {
        ArrayList<Message> messages = new ArrayList<Message>();
        JSONArray apps = json.optJSONArray("messages");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String messagesList = prefs.getString("messages:list", new String());

        if (apps == null || apps.length() <= 0) {
            return messages;
        }

        int length = apps.length();
        Message tempMessage;
        for (int i = 0; i < length; i++) {
            try {
                tempMessage = parseMessage(apps.getJSONObject(i));
                if (tempMessage != null && messagesList.contains(":" + tempMessage.id + ":") == false) {
                    messages.add(parseMessage(apps.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }
        if (!messages.isEmpty()) {
            Collections.sort(messages, messageComparator);
        }
        return messages;
    }

    /**
     * Captures a message embedded in another server report for later display by
     * handleLastResponse.
     */
    public void lookForMessage(String report) {
        if (TextUtils.isEmpty(report))
            return;
        try {
            JSONObject obj = new JSONObject(report);
            // Only responseCode 4 carries a message; if the "message" object is absent,
            // lastMessage becomes null, while a parse error leaves the previous value in place.
            if (obj.optInt("responseCode") == 4) {
                lastMessage = parseMessage(obj.optJSONObject("message"));
            }
        } catch (Exception e) {
        }
    }
}
