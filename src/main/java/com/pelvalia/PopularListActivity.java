/*
 * A popular-layers list with nearby, local and international subsections, starting on nearby. On
 * resume without a location fix, it registers for location updates and shows a waiting toast. The
 * first location that arrives while nearby is selected triggers one reloadData, and
 * isRefreshOfNearbyNeeded then blocks further reloads until a later resume again finds no
 * location.
 */
package com.pelvalia;

import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.Logger;
import com.pelvalia.util.SensorHelper;

public class PopularListActivity extends LayerListActivity implements SensorHelper.LocationChangeListener {

	private static final String TAG = Logger.generateTAG(PopularListActivity.class);

	private Location mLocation;
	private SensorHelper mSensorHelper;
	
	/**
	 * Set on each resume that lacks a location and cleared after the one reload in
	 * locationChanged.
	 */
	private boolean isRefreshOfNearbyNeeded = true;

	@Override
	protected String getListType() {
		return "popular";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// start in the nearby subsection
		mSelectedSubSection = "nearby";
		
		mSensorHelper = App.getSensorHelper();
	}

	@Override
	protected void onResume() {
		
		// Save the position in the subsection
		int currentSubsection = viewSubsection.getCurrentSubsection();
		
		// Re-set up the list
		initSubsection();
		
		// Move to the saved position
		viewSubsection.setCurrentSubsection(currentSubsection);
		
		// select the subsection matching the saved position
		mSelectedSubSection = LayerManager.mapSusectionIdToApiKey(viewSubsection.getCurrentSubsection());
		
		super.onResume();

        mLocation = mSensorHelper.getCurrentLocation();

        // The view and the listener are registered only when no location is known; onPause
        // unregisters both in every case.
        if (mLocation == null) {
        	isRefreshOfNearbyNeeded = true;
            App.getLayerManager().registerView(LayerManager.LayarView.POPULAR);

    		mSensorHelper.registerLocationListener(this);
    		SmartToast.makeText(getApplicationContext(), R.string.status_waiting_location, Toast.LENGTH_SHORT).show();
        }
	}

    @Override
    protected void onPause() {
        super.onPause();

        App.getLayerManager().unregisterView(LayerManager.LayarView.POPULAR);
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
		return getString(R.string.gallery_polular);
	}

	

	@Override
	public int[] getSubsetcionIds() {
		// The order of these ids gives the subsection positions that mapSusectionIdToApiKey turns
		// into API keys.
		return new int[] { R.string.gallery_nearby, R.string.gallery_local, R.string.gallery_intl };
	}
	
	@Override
	protected boolean needUpdateOnSubsectionChange(String newSubsection) {
		// The newSubsection argument is ignored. The == test compares string references, so it
		// matches the "nearby" literal set in onCreate.
		return (isRefreshOfNearbyNeeded && 
				mLocation != null && 
				mSelectedSubSection == "nearby");
	}

	@Override
	public void locationChanged(Location location) {
		mLocation = location;

		// Reloads once, then clears the flag so later location updates do not reload again.
		if (needUpdateOnSubsectionChange(mSelectedSubSection)) {
			reloadData();
			isRefreshOfNearbyNeeded = false;
		}
	}
}
