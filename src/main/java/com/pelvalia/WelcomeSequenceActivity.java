package com.pelvalia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.localytics.BaseLocalyticsActivity;
import com.pelvalia.util.IOUtilities;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walks through the screens described in the welcome asset, one per Next press, and records in
 * preferences that the sequence was seen.
 */
public class WelcomeSequenceActivity extends BaseLocalyticsActivity {
    private static final String TAG = Logger.generateTAG(WelcomeSequenceActivity.class);
    /** Boolean extra determining whether welcome sequence was run on start */
    public final static String EXTRAS_ON_START = "extras:on_start";
    private final static String FILENAME = "welcome/welcome.json";
    private ArrayList<WelcomeScreenData> mScreens;
    /**
     * Index of the screen on show; -1 means none yet, so the first showNextScreen shows screen 0.
     */
    private int mCurrentScreen = -1;
    private boolean isOnStart = false;
    private ViewGroup viewContainer;
    private ImageView viewImage;
    private Button viewNext;
    private View viewSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        viewContainer = (ViewGroup) findViewById(R.id.container);
        viewImage = (ImageView) findViewById(R.id.image);
        viewNext = (Button) findViewById(R.id.next);
        viewNext.setOnClickListener(onNextClick());
        viewSkip = findViewById(R.id.skip);
        viewSkip.setOnClickListener(onSkipClick());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isOnStart = getIntent().getBooleanExtra(EXTRAS_ON_START, false);
        if (isOnStart) {
            // if it's on start, we start showing screen with previous index so in
            // showNextScreen() we increase counter and show next screen
            mCurrentScreen = prefs.getInt("welcome.sequence.last", 0) - 1;
        }
        // Parsing runs off the UI thread; showNextScreen ignores clicks until mScreens is set.
        new LoadWelcomeSequence(this, FILENAME).execute();
    }

    /**
     * Returns a listener for next button which shows the next screen.
     * 
     * @return the click listener for the next button
     */
    private View.OnClickListener onNextClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextScreen();
            }
        };
    }

    /**
     * Returns a listener for skip button, which closes the activity Make sure that any code in here is also executed in
     * {@link #onKeyDown(int, KeyEvent)} with back button.
     * 
     * @return the click listener for the skip button
     */
    private View.OnClickListener onSkipClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPrefsToMax();
                if (!isFinishing()) {
                    finish();
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setPrefsToMax();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows next screen based on the mCurrentScreen counter.
     * <p>
     * At the end, if it's the last screen we're setting the prefs to maximum and finishing the activity.
     */
    private void showNextScreen() {
        // Also true when loading failed, so Next then does nothing.
        if (mScreens == null) {
            return;
        }
        mCurrentScreen++;
        int count = mScreens.size();
        // Passing the last screen ends the sequence; with zero loaded screens this happens on the
        // first call and the activity closes.
        if (mCurrentScreen == count) {
            setPrefsToMax();
            if (!isFinishing()) {
                finish();
            }
        } else {
            // On the last screen the Next button reads as start or back depending on how the
            // activity was opened, and Skip is hidden.
            if (mCurrentScreen == count - 1) {
                viewNext.setText(isOnStart ? R.string.welcome_start_app : R.string.welcome_back_app);
                viewSkip.setVisibility(View.GONE);
            }
            WelcomeScreenData screenData = mScreens.get(mCurrentScreen);
            int drawableId = Util.getDrawableId(this, screenData.imageId);
            viewImage.setImageResource(drawableId);
            prepareView(screenData.messages);
        }
    }

    /**
     * For given list of messages, review and reuse existing views and create new ones to display all messages.
     * 
     * @param messages
     *            list of messages for particular screen
     */
    private void prepareView(ArrayList<WelcomeScreenMessage> messages) {
        // Views from earlier screens are reused by position and new ones added for extra messages;
        // surplus views from a longer earlier screen are kept but hidden.
        int messagesCount = messages.size();
        int viewsCount = viewContainer.getChildCount();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < messagesCount; i++) {
            ViewHolder holder;
            if (i >= viewsCount) {
                final View viewMessage = inflater.inflate(R.layout.welcome_message, null);
                holder = new ViewHolder();
                holder.title = (TextView) viewMessage.findViewById(R.id.title);
                holder.text = (TextView) viewMessage.findViewById(R.id.text);
                holder.icon = (ImageView) viewMessage.findViewById(R.id.icon);
                viewMessage.setTag(holder);
                // Zero height with weight 1 shares the container height evenly among messages.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                params.weight = 1f;
                viewContainer.addView(viewMessage, params);
            } else {
                holder = (ViewHolder) viewContainer.getChildAt(i).getTag();
                viewContainer.getChildAt(i).setVisibility(View.VISIBLE);
            }

            WelcomeScreenMessage message = messages.get(i);
            if (message.iconId != null) {
                holder.icon.setImageResource(Util.getDrawableId(this, message.iconId));
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
            if (message.titleId != null) {
                holder.title.setText(Util.getStringId(this, message.titleId));
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.GONE);
            }
            holder.text.setText(Util.getStringId(this, message.textId));
        }
        for (int i = messagesCount; i < viewsCount; i++) {
            viewContainer.getChildAt(i).setVisibility(View.GONE);
        }
        // if there is more then one message set height to MATCH_PARENT, otherwise WRAP_CONTENT
        ViewGroup.LayoutParams params = viewContainer.getLayoutParams();
        // The parameters are changed in place without setLayoutParams or requestLayout, so the new
        // height takes effect at the next layout pass.
        params.height = messagesCount > 1 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Sets the welcome sequence preference value to maximum so we don't see it again on start.
     */
    private void setPrefsToMax() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes 4 regardless of how many screens were loaded; the start index derived from it in
        // onCreate relies on this.
        prefs.edit().putInt("welcome.sequence.last", 4).commit();
    }

    /**
     * Class for wrapping data about a single welcome screen.
     * <p>
     * It is displayed as image with a number of messages.
     */
    private static class WelcomeScreenData {
        /** id of the welcome screen */
        public int id;
        /**
         * ID of an drawable resource (image) to be displayed
         * <p>
         * Notice that this is <code>String</code>, not <code>int</code> and is translated into actual int value via
         * {@link Util#getDrawableId(Context, String)}
         */
        public String imageId;
        public ArrayList<WelcomeScreenMessage> messages;

        /**
         * Returns null for a record with a missing or mistyped field, which the loader skips; one
         * bad message discards the whole screen.
         */
        public static WelcomeScreenData parse(JSONObject json) {
            WelcomeScreenData result;
            try {
                result = new WelcomeScreenData();
                result.id = json.getInt("id");
                result.imageId = json.getString("imageId");
                JSONArray jsonMessages = json.getJSONArray("texts");
                // getJSONArray throws rather than return null, so a screen without "texts" is
                // dropped by the catch.
                if (jsonMessages != null) {
                    int count = jsonMessages.length();
                    result.messages = new ArrayList<WelcomeScreenMessage>(count);
                    for (int i = 0; i < count; i++) {
                        WelcomeScreenMessage message = WelcomeScreenMessage.parse(jsonMessages.getJSONObject(i));
                        result.messages.add(message);
                    }
                    return result;
                }
            } catch (JSONException e) {
                // invalid record, skip it
                result = null;
            }
            return result;
        }
    }

    /**
     * Class for wrapping data about welcome screen message (can be multiple per screen).
     */
    private static class WelcomeScreenMessage {
        /**
         * ID of a string resource for the title of the message
         * <p>
         * Notice that this is <code>String</code>, not <code>int</code> and is translated into actual int value via
         * {@link Util#getStringId(Context, String)} Can be null, which means that none will be displayed.
         */
        public String titleId;
        /**
         * ID of a string resource for the text of the message.
         * <p>
         * Notice that this is <code>String</code>, not <code>int</code> and is translated into actual int value via
         * {@link Util#getStringId(Context, String)}.
         */
        public String textId;
        /**
         * ID of an drawable resource (icon) to be displayed; can be null!
         * <p>
         * Notice that this is <code>String</code>, not <code>int</code> and is translated into actual int value via
         * {@link Util#getDrawableId(Context, String)}
         */
        public String iconId;

        public static WelcomeScreenMessage parse(JSONObject json) throws JSONException {
            WelcomeScreenMessage result = new WelcomeScreenMessage();
            // Absent title and icon become null, hiding those views; "text" is required.
            result.titleId = json.optString("title", null);
            result.textId = json.getString("text");
            result.iconId = json.optString("icon", null);
            return result;
        }
    }

    private class ViewHolder {
        public TextView title;
        public TextView text;
        public ImageView icon;
    }

    /**
     * Async task for loading and parsing welcome sequence from JSON file.
     */
    private class LoadWelcomeSequence extends AsyncTask<Void, Void, ArrayList<WelcomeScreenData>> {
        private final Context mContext;
        private final String mFilename;

        public LoadWelcomeSequence(Context context, String filename) {
            mContext = context;
            mFilename = filename;
        }

        @Override
        protected ArrayList<WelcomeScreenData> doInBackground(Void... arg0) {
            InputStream is = null;
            try {
                is = mContext.getResources().getAssets().open(mFilename);
                String jsonString = IOUtilities.readString(is);
                JSONObject json = new JSONObject(jsonString);
                JSONArray jsonScreensArray = json.getJSONArray("screens");
                int count = jsonScreensArray.length();
                ArrayList<WelcomeScreenData> screens = new ArrayList<WelcomeScreenData>(count);
                for (int i = 0; i < count; i++) {
                    WelcomeScreenData screenData = WelcomeScreenData.parse(jsonScreensArray.getJSONObject(i));
                    if (screenData != null) {
                        screens.add(screenData);
                    }
                }
                return screens;
            } catch (IOException e) {
                // asset could not be read, no screens
            } catch (JSONException e) {
                // asset could not be parsed, no screens
            } finally {
                // Closes the stream on every path, including when open failed and it is still
                // null.
                IOUtilities.closeStream(is);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<WelcomeScreenData> result) {
            super.onPostExecute(result);
            // Shows the first screen as soon as loading finishes, even if the activity has started
            // finishing.
            mScreens = result;
            showNextScreen();
        }
    }
}
