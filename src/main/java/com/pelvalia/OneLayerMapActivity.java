/*
 * Shows the current layer's POIs on a map, using the layer manager's shared LayerHandler as POI
 * container and as the source of data and status callbacks. Marker taps come back through the
 * LayerMapOverlay built in getMapOverlay, and menu choices are passed to LayerHelper. Handler,
 * location and status listeners are attached in onResume and removed in onPause, and initView
 * redraws the title bar and overlay whenever the layer changes.
 */
package com.pelvalia;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.core.ARRenderer;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.BasePOI;
import com.pelvalia.data.ImageCache;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.ui.LayerMapOverlay;
import com.pelvalia.ui.MapOverlay;
import com.pelvalia.util.Logger;

/**
 * An Activity for showing one layer details
 * 
 * @see LayarMapActivity
 */
public class OneLayerMapActivity extends LayarMapActivity implements LayerHandler.LayerHandlerListener, ARRenderer.POIClickListener {
	
	private static final String TAG = Logger.generateTAG(OneLayerMapActivity.class);

	/**
	 * The order values in onPrepareOptionsMenu repeat these ids, so items appear in id order.
	 */
	protected static final int MENU_AR 		= 10;
	protected static final int MENU_LIST 	= 20;
	protected static final int MENU_ACTIONS	= 30;
	protected static final int MENU_REFRESH	= 40;
	protected static final int MENU_FILTER	= 50;
	protected static final int MENU_INFO	= 60;
	
	private LayerHandler mLayerHandler;
	
	@Override
	protected void onAfterCreate() {
		// The status view reads the handler's status helper; onResume attaches the view as its
		// listener.
		mStatus.setStatusHelper(mLayerHandler.mStatus);
	}
	
	@Override
	protected void initPOIsContainer() {
		mLayerHandler = mLayerManager.layerHandler;
		mLayerHandler.setDownloadListener(this);
		mPOIsContainer = mLayerHandler;
	}
	/**
	 * Rebuilds the options menu each time it is shown
	 *
	 * @param menu
	 * @return <b>true</b> always
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and rebuilt each time so the actions and filter entries follow the current
		// layer.
		menu.clear();
		Layer20 layer = mLayerHandler.getCurrentLayer();
		boolean areThereLayers = (layer != null);

		menu.add(Menu.NONE, MENU_AR, 10, R.string.menu_goto_ar_2).setIcon(R.drawable.menu_camera);
		
		menu.add(Menu.NONE, MENU_LIST, 20, R.string.view_list).setIcon(R.drawable.menu_list);

		if (areThereLayers) {
			menu.add(Menu.NONE, MENU_ACTIONS, 30, R.string.layer_actions).setIcon(R.drawable.menu_actions);
		}

		menu.add(Menu.NONE, MENU_REFRESH, 40, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);

		// The null test comes first, so hasSettings is never called when no layer is loaded.
		if (areThereLayers && layer.hasSettings()) {
			menu.add(Menu.NONE, MENU_FILTER, 50, R.string.menu_filter).setIcon(R.drawable.menu_settings);
		}
		
		menu.add(Menu.NONE, MENU_INFO, 60, R.string.menu_layer_info).setIcon(R.drawable.menu_info_details);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Each handled id returns true to mark the selection consumed; other ids go to the base
		// class.
		switch (item.getItemId()) {
		case MENU_AR:
			LayerHelper.openCurrentLayer(this);
			result = true;
			break;
		case MENU_LIST:
			LayerHelper.gotoList(this);
			result = true;
			break;
		case MENU_ACTIONS:
			LayerHelper.showLayerActionList(this);
			result = true;
			break;
		case MENU_REFRESH:
			mLayerManager.layerHandler.forcePOIUpdate(true, null);
			result = true;
			break;
		case MENU_FILTER:
			// Same call as onSettingsButtonClicked, for the current layer.
			LayerHelper.onSettingsButtonClicked(this, mLayerManager.layerHandler.getCurrentLayer());
			result = true;
			break;
		case MENU_INFO:
			LayerHelper.showInfo(this);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mLayerHandler.registerListener(this);
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		mLayerManager.mSensorHelper.registerLocationListener(this);
		mLayerHandler.registerListener(this);
		mLayerHandler.setAutoTriggerListener(this);
		mLayerHandler.updateStatus();
		mLayerHandler.mStatus.setListener(mStatus);
		// Data is refreshed at once on resume, because onPause removed the listener and any change
		// made meanwhile raised no callback.
		dataChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		mLayerManager.layerHandler.unregisterListener(this);
		mLayerManager.mSensorHelper.unRegisterLocationListener(this);
		mLayerManager.layerHandler.setAutoTriggerListener(null);
		mLayerHandler.mStatus.setListener(null);
		mLayerHandler.setDownloadListener(null);
	}	

	

	public void layerChanged() {
		// A layer switch redraws the whole view, title bar and overlay included.
		initView();
	}
	
	@Override
	public void dataChanged() {
		super.dataChanged();
		LayerHelper.showResponseDialog(this, this);
	}
	
	@Override
	public void dataUpdateStarted() {
		LayerHelper.showResponseDialog(this, this);
	}
	
	@Override
	protected void initView() {
		super.initView();		
		Layer20 layer = mLayerManager.layerHandler.getCurrentLayer();
		
		View titleBar = findViewById(R.id.titleBar);
		// GONE hides the bar without leaving space when no layer is loaded; the views inside it
		// are only set when a layer exists.
		titleBar.setVisibility(layer != null ? View.VISIBLE : View.GONE);
		if (layer != null) {
			titleBar.setBackgroundColor(layer.bannerBgColor);
			
			TextView layerName = (TextView) findViewById(R.id.layerTitle);
			layerName.setTextColor(layer.bannerTxtColor);
			layerName.setText(layer.title);

			ImageView layerLogo = (ImageView) findViewById(R.id.layerLogo);
			// The banner icon is looked up in ImageCache by the layer's name.
			ImageCache.getInstance().setLayerImageBitmap(layer.name, "banner_icon", layerLogo, null);
			
			// The overlay is told about the new layer only when one exists.
			mapOverlay.layerChanged();
		}
	}
	
	@Override
	protected void onSettingsButtonClicked() {
		LayerHelper.onSettingsButtonClicked(this, mLayerManager.layerHandler.getCurrentLayer());
	}
	
	@Override
	protected MapOverlay getMapOverlay(Context context, float scale) {
		LayerMapOverlay mapOverlay = new LayerMapOverlay(context, scale);
		// Registering the activity lets taps on markers reach onPOIClick.
		mapOverlay.setPoiListener(this);
		return mapOverlay;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		LayerHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	public void onPOIClick(BasePOI poi) {
		final BasePOI para = poi;
		OneLayerMapActivity.this.runOnUiThread(new Runnable() {
			
			public void run() {
				// Unlike the camera view, a tap on a POI flagged to show its info window does
				// nothing here; otherwise the focus lock is cleared and the first action, if any,
				// runs.
				if(!para.showBiwOnClick) {
					PoiAction action = null;
					if(para.actions != null && para.actions.length > 0) {
						action = para.actions[0];
					}
					mPOIsContainer.clearFocusLock();
					if (action != null) {
						ActionHelper.executeFirstAction(OneLayerMapActivity.this, mLayerManager.layerHandler.getCurrentLayer(), para, mPOIsContainer, OneLayerMapActivity.this, OneLayerMapActivity.this);
					}
				}
			}
		});
	}
	
}
