package com.pelvalia.localytics;

import android.preference.PreferenceActivity;

import com.pelvalia.data.message.MessageManager;

/**
 * Every {@link PreferenceActivity} should derive from this class in order to be tracked by Localytics.
 */
public class BaseLocalyticsPrefenceActivity extends PreferenceActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the session on every resume, matching the close in onPause.
        LocalyticsHelper.openSession(getApplicationContext(), "1", "1");

        MessageManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalyticsHelper.closeDelayed(this);

        // Pairs with the register in onResume.
        MessageManager.getInstance().unregister();
    }
}
