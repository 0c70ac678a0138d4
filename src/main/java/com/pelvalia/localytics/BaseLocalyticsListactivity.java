package com.pelvalia.localytics;

import android.app.ListActivity;

import com.pelvalia.data.message.MessageManager;

/**
 * Every {@link ListActivity} should derive from this class in order to be tracked by Localytics.
 */
public class BaseLocalyticsListactivity extends ListActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume opens a session that the next pause closes.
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
