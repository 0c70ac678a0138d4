/*
 * Shows the spotlight manager's filtered items on a map through a SpotlightItems container built
 * from that cursor, which also serves as the map's POI container. The container is created in
 * initPOIsContainer and then used by onAfterCreate and each lifecycle callback, so it must exist
 * before they run.
 */
package com.pelvalia;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelvalia.core.SpotlightItems;
import com.pelvalia.data.spotlight.SpotlightManager;
import com.pelvalia.ui.MapOverlay;
import com.pelvalia.ui.StreamMapOverlay;
import com.pelvalia.util.Logger;

public class SpotlightMapActivity extends LayarMapActivity {

	@SuppressWarnings("unused")
	private static final String TAG = Logger.generateTAG(SpotlightMapActivity.class);
	
	protected SpotlightItems mItems;

	protected Cursor getCursor() {
		return SpotlightManager.getInstance().getFilteredCursor();
	}

	//OVERRIDES 
	
	@Override
	protected void initPOIsContainer() {
		Cursor cursor = getCursor();
		mItems =  SpotlightItems.createFromCursor(this, cursor);
		mPOIsContainer = mItems;
	}

	/**
	 * With reload true, the POIs are forced to update first; the cursor is swapped either way, so
	 * the container reads the current filtered rows.
	 */
	protected void forceRefresh(boolean reload) {
		if (reload) {
			mPOIsContainer.forcePOIUpdate(true, null);
		}
		Cursor cursor = getCursor();
		mItems.changeCursor(cursor);
		dataChanged();
	}
	
	@Override
	protected void onSettingsButtonClicked() {
		Intent intent = new Intent(this, SpotlightFiltersActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onAfterCreate() {
		mStatus.setStatusHelper(mItems.statusHelper);
	}
	
	@Override
	protected void onDestroy() {
		mItems.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mItems.onPause();
	}
	
	/**
	 * Returning true lets onResume refresh whenever the manager reports that a refresh is needed.
	 */
	protected boolean doRefresh(){
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		mItems.onResume();
		mItems.updateStatus();
		mItems.statusHelper.setListener(mStatus);
		
		SpotlightManager manager = SpotlightManager.getInstance();
		if (doRefresh() && manager.doNeedRefresh()) {
			forceRefresh(true);
		}
		mapOverlay.layerChanged();
	}

	@Override
	protected MapOverlay getMapOverlay(Context context, float displayDensity){
		return new StreamMapOverlay(context, displayDensity);
	}
}
