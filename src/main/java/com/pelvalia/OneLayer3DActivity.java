/*
 * Shows the current layer in the camera view by using the layer manager's shared LayerHandler both
 * as the base activity's POI container and as the data source of a LayerRenderer.
 * initLayerRenderer hands the renderer mLayerHandler, so it relies on initPOIsContainer having set
 * that field first. Handler listeners are attached in onStart and onResume and removed in onPause
 * and onStop, so callbacks such as dataChanged reach the activity only while it is visible. Menu
 * choices and POI taps are passed on to LayerHelper and ActionHelper.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvalia.core.LayerRenderer;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.BasePOI;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.ui.CustomMenu;
import com.pelvalia.util.Logger;

/**
 * An Activity to show one layer and all its details.
 * 
 * @see Layar3DActivity
 */
public class OneLayer3DActivity extends Layar3DActivity implements LayerHandler.LayerHandlerListener {

	protected static final String TAG = Logger.generateTAG(OneLayer3DActivity.class);
	
	//Menu consts
	protected static final int MENU_LIST = 10;
	protected static final int MENU_MAP = 20;
	protected static final int MENU_ACTIONS = 30;
	protected static final int MENU_REFRESH = 40;
	protected static final int MENU_FILTER = 50;
	protected static final int MENU_INFO = 60;
	
	/**
	 * Intent extra key asking not to open the filters of a layer automatically
	 */
	public static final String EXTRAS_DONT_OPEN_FILTERS = "dontOpenFilters";
	
	/**
	 * Shared handler taken from mLayerManager; the same object is also stored in the base field
	 * mPOIsContainer.
	 */
	protected LayerHandler mLayerHandler;
	/**
	 * Held with its concrete type for layer-specific calls, while the base class reaches the same
	 * object through mRenderer.
	 */
	protected LayerRenderer mLayerRenderer;
	
	@Override
	protected void initLayerRenderer() {
		mLayerRenderer = new LayerRenderer(this);
		// Base class code works through mRenderer, and onPOIClick shows the arrow through it, so
		// both fields must point at this renderer.
		mRenderer = mLayerRenderer;
		mLayerRenderer.setLayerHandler(mLayerHandler);
	}
	
	@Override
	protected void initPOIsContainer() {
		mLayerHandler = mLayerManager.layerHandler;
		// Also set in onResume, which restores it after onPause has cleared it.
		mLayerHandler.setDownloadListener(this);
		mPOIsContainer = mLayerHandler;
	}
	
	@Override
	protected void onBeforeCreate() {
		//NOP
	}
	
	/**
	 * Executed after creating the {@link LayerManager}.
	 */
	@Override
	protected void onAfterCreate() {
		// The status view reads the handler's status helper, and onResume attaches the view as
		// that helper's listener.
		viewStatus.setStatusHelper(mLayerHandler.mStatus);
	}

	@Override
	protected boolean createMenu(CustomMenu menu) {
		// The menu is rebuilt from scratch each time so the actions and settings entries follow
		// the current layer.
		menu.clearMenu();

		Layer20 layer = mLayerHandler.getCurrentLayer();
		boolean areThereLayers = (layer != null);
		
		menu.addItem(new CustomMenu.CustomMenuItem(MENU_LIST, R.drawable.menu_list, getText(R.string.view_list)));
		
		menu.addItem(new CustomMenu.CustomMenuItem(MENU_MAP, R.drawable.menu_view_on_map, getText(R.string.view_map)));

		if (areThereLayers) {
			menu.addItem(new CustomMenu.CustomMenuItem(MENU_ACTIONS, R.drawable.menu_actions, getText(R.string.layer_actions)));
		}

		menu.addItem(new CustomMenu.CustomMenuItem(MENU_REFRESH, R.drawable.menu_refresh, getText(R.string.menu_refresh)));

		// The null test comes first, so hasSettings is never called when no layer is loaded.
		if (areThereLayers && layer.hasSettings()) {
			menu.addItem(new CustomMenu.CustomMenuItem(MENU_FILTER, R.drawable.menu_settings, getText(R.string.menu_settings)));
		}

		menu.addItem(new CustomMenu.CustomMenuItem(MENU_INFO, R.drawable.menu_info_details, getText(R.string.menu_layer_info)));
		
		return super.createMenu(menu);
	}
	
	@Override
	public void onMenuItemClick(int item) {
		// The base class sees every click first; ids 10 to 60 are then handled here.
		super.onMenuItemClick(item);
		switch (item) {
			case MENU_LIST:
				LayerHelper.gotoList(this);
				break;

			case MENU_MAP:
				LayerHelper.gotoMap(this);
				break;

			case MENU_ACTIONS:
				LayerHelper.showLayerActionList(this);
				break;

			case MENU_REFRESH:
				// mPOIsContainer is the same LayerHandler, so this forces a fresh POI update for
				// the current layer.
				mPOIsContainer.forcePOIUpdate(true, null);
				break;

			case MENU_FILTER:
				onSettingsButtonClicked();
				break;

			case MENU_INFO:
				LayerHelper.showInfo(this);
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mLayerHandler.setAutoTriggerListener(this);
		mLayerHandler.setDownloadListener(this);
		mLayerHandler.updateStatus();
		mLayerHandler.mStatus.setListener(viewStatus);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the listeners on pause stops the shared handler from calling back into an
		// activity that is not in front. All of them are set again in onResume.
		mLayerHandler.setAutoTriggerListener(null);
		mLayerHandler.mStatus.setListener(null);
		mLayerHandler.setDownloadListener(null);
	}
	
	@Override
	protected void initView() {
		super.initView();
		// Once the base views exist the renderer reloads the layer; layerChanged does nothing if
		// the renderer was not created yet.
		layerChanged();
	}

	
	public void layerChanged() {
		if (mLayerRenderer != null) {
			mLayerRenderer.layerChanged();
		}
	}
	
	@Override
	public void dataChanged() {
		mLayerRenderer.dataChanged();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String poiId = extras.getString("AR:dataId");
			// If a POI ID was set in the extras, let the renderer focus on it.
			// But only do this once (if we didn't lose our focus in the mean
			// time)
			if (mLayerHandler.getFocus() == null && poiId != null) {
				POI poi = mLayerHandler.getPOI(poiId);
				if (poi != null) {
					mLayerHandler.setFocus(poi);
					// Removing the extra makes the focus request one-shot; if the POI is not
					// loaded yet, the extra stays so a later dataChanged can try again.
					getIntent().removeExtra("AR:dataId");
				}
			}
		}
		LayerHelper.showResponseDialog(this, this);
	}
	
	@Override
	public void dataUpdateStarted() {
		LayerHelper.showResponseDialog(this, this);
	}

	@Override
	public void onPOIClick(BasePOI poi) {
		final BasePOI para = poi;
		
		// The work is posted to the UI thread because it changes views.
		OneLayer3DActivity.this.runOnUiThread(new Runnable() {
			
			public void run() {
				if (para.showBiwOnClick) {
					mRenderer.setArrowVisible(true);
					mBiw.setPOI(para, true);
					mBiw.setVisibility(View.VISIBLE);					
				} else {
					PoiAction action = null;
					// Only the first action counts; a null or empty actions array leaves nothing
					// to run.
					if(para.actions != null && para.actions.length > 0) {
						action = para.actions[0];
					}
					// The focus lock is cleared even when there is no action to run.
					mPOIsContainer.clearFocusLock();
					if (action != null) {
						ActionHelper.executeFirstAction(OneLayer3DActivity.this, mLayerManager.layerHandler.getCurrentLayer(), para, mPOIsContainer, OneLayer3DActivity.this, OneLayer3DActivity.this);
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLayerHandler.registerListener(this);
		
		// Refreshed on start because no data callbacks reach the renderer while the activity is
		// stopped.
		mLayerRenderer.dataChanged();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		mLayerHandler.unregisterListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// After the base class, LayerHelper handles results of activities it started.
		LayerHelper.onActivityResult(this, requestCode, resultCode, data);
	}
	
}
