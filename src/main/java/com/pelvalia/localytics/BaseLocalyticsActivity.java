package com.pelvalia.localytics;

import android.app.Activity;

import com.pelvalia.data.message.MessageManager;

/**
 * Every {@link Activity} should derive from this class in order to be tracked by Localytics.
 */
public class BaseLocalyticsActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses can return false to skip opening the session, but closeDelayed still runs on
        // every pause.
        if (useDefaultAnalyticsBehaviourOnOpen()) {
            LocalyticsHelper.openSession(getApplicationContext(), "1",
                    "1");
        }

        // Registers on every resume so the foreground activity receives messages.
        MessageManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalyticsHelper.closeDelayed(this);

        MessageManager.getInstance().unregister();
    }

    /**
     * Override to open the analytics session yourself.
     */
    protected boolean useDefaultAnalyticsBehaviourOnOpen() {
        return true;
    }
}
