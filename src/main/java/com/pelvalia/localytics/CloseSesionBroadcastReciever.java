package com.pelvalia.localytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloseSesionBroadcastReciever extends BroadcastReceiver {
    public static final String TAG = CloseSesionBroadcastReciever.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast received closes session "1" on the spot and uploads it.
        LocalyticsHelper.closeSession("1", true);
    }
}
