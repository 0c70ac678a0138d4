/*
 * Shows the "vision" layer list with three subsections (nearby, local, international); the nearby
 * list depends on the device location. When resume finds no location, it registers the VISION view
 * and a location listener and shows a waiting toast. The first fix that arrives while "nearby" is
 * selected triggers one reloadData, tracked by isRefreshOfNearbyNeeded. onPause unregisters both
 * the view and the listener.
 */
package com.pelvalia;

import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.Logger;
import com.pelvalia.util.SensorHelper;

public class VisionListActivity extends LayerListActivity implements SensorHelper.LocationChangeListener {
    private static final String TAG = Logger.generateTAG(LayerListActivity.class);
    private Location mLocation;
    /**
     * True until the nearby list has been reloaded with a real location; set again whenever resume
     * finds no location.
     */
    private boolean isRefreshOfNearbyNeeded = true;
    private SensorHelper mSensorHelper;

    @Override
    protected String getListType() {
        return "vision";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedSubSection = "nearby";
        mSensorHelper = App.getSensorHelper();
    }

    @Override
    protected void onResume() {
        // The subsection index is saved before initSubsection and restored after it, and
        // mSelectedSubSection is derived from it before super.onResume runs.
        int currentSubsection = viewSubsection.getCurrentSubsection();
        initSubsection();
        viewSubsection.setCurrentSubsection(currentSubsection);
        mSelectedSubSection = LayerManager.mapSusectionIdToApiKey(viewSubsection.getCurrentSubsection());
        super.onResume();
        mLocation = mSensorHelper.getCurrentLocation();
        // Updates are only requested when no location is known yet.
        if (mLocation == null) {
            isRefreshOfNearbyNeeded = true;
            App.getLayerManager().registerView(LayerManager.LayarView.VISION);
            mSensorHelper.registerLocationListener(this);
            SmartToast.makeText(getApplicationContext(), R.string.status_waiting_location, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getLayerManager().unregisterView(LayerManager.LayarView.VISION);
        mSensorHelper.unRegisterLocationListener(this);
    }

    @Override
    protected boolean useSubsections() {
        return true;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getSectionTitle() {
        return getString(R.string.gallery_vision);
    }

    @Override
    public int[] getSubsetcionIds() {
        return new int[] { R.string.gallery_nearby, R.string.gallery_local, R.string.gallery_intl };
    }

    @Override
    protected boolean needUpdateOnSubsectionChange(String newSubsection) {
        // All three must hold: a refresh is still pending, a location exists, and nearby is
        // selected; the argument is not consulted.
        return isRefreshOfNearbyNeeded && mLocation != null && mSelectedSubSection == "nearby";
    }

    @Override
    public void locationChanged(Location location) {
        mLocation = location;
        // Example: resume without a location sets the flag; the first fix with nearby selected
        // reloads and clears it, so later fixes do not reload until the next such resume.
        if (needUpdateOnSubsectionChange(mSelectedSubSection)) {
            reloadData();
            isRefreshOfNearbyNeeded = false;
        }
    }
}
