package com.pelvalia.localytics;

import com.google.android.maps.MapActivity;
import com.pelvalia.data.message.MessageManager;

/**
 * Every {@link MapActivity} should derive from this class in order to be tracked by Localytics.
 */
public class BaseLocalitycsMapActivity extends MapActivity {

    /**
     * No route is ever shown on these maps.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening the session on every resume and closing it on every pause keeps one tracked
        // session per visible screen.
        LocalyticsHelper.openSession(getApplicationContext(), "1", "1");

        MessageManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalyticsHelper.closeDelayed(this);

        // Unregistering on pause means messages only go to the activity in the foreground.
        MessageManager.getInstance().unregister();
    }
}
