/*
 * Shows the layer handler's focused POI under the current layer's banner: its title, footnote,
 * distance, image and a list of actions. The views are filled once in onCreate. While the activity
 * is resumed, each location update posts a Runnable that refills the title, footnote and distance
 * text. The Handler exists only between onResume and onPause, and locationChanged posts only when
 * the Handler is non-null, so updates after a pause are dropped.
 */
package com.pelvalia;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.adapters.PoiActionsAdapter;
import com.pelvalia.data.POI;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.localytics.BaseLocalyticsActivity;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.Util;

public class PoiDetailsActivity extends BaseLocalyticsActivity implements SensorHelper.LocationChangeListener {

    private LayerManager mLayerManager;
	private Handler handler;
	private POI currentPoi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayerManager = App.getLayerManager();

        setContentView(R.layout.layer_poi_details);

        // The focus is read once and may be null; then the text fields and image stay unset, and
        // the actions adapter receives null.
        currentPoi = mLayerManager.layerHandler.getFocus();

        _iniViews();
    }

    private void _iniViews() {
		Layer20 layer = mLayerManager.layerHandler.getCurrentLayer();

		// Without a current layer, the activity closes before any view is filled.
		if (layer == null) {
			finish();
			return;
		}

		ImageManager imageCache = App.getImageCache();

		View titleBar = findViewById(R.id.titleBar);
		titleBar.setBackgroundColor(layer.bannerBgColor);

		TextView layerTitle = (TextView) findViewById(R.id.layerTitle);
		layerTitle.setTextColor(layer.bannerTxtColor);
		layerTitle.setText(layer.title);

		ImageView layerLogo = (ImageView) findViewById(R.id.layerLogo);
		// The banner icon is looked up by the layer's name.
		imageCache.setLayerImageBitmap(layer.name, "banner_icon", layerLogo, null);

		_populateInfo();

		ImageView poiImage = (ImageView) findViewById(R.id.poiImage);
		ProgressBar progress = (ProgressBar) findViewById(R.id.imageThrobber);
		// The image is only loaded when there is a focus POI, as in _populateInfo.
		if (currentPoi != null) {
			imageCache.setPoiImageBitmap(currentPoi.imageURL, poiImage, progress);
		}

		ListView list = (ListView) findViewById(R.id.list);
		// The adapter is also set as its own click listener, so it handles taps on the action
		// rows.
		PoiActionsAdapter actionsAdapter = new PoiActionsAdapter(this, currentPoi, layer, mLayerManager.layerHandler);
		actionsAdapter.setItemBackground(R.drawable.list_cell_background_x);
		actionsAdapter.setClickListener(actionsAdapter);
		list.setAdapter(actionsAdapter);
	}

	/**
	 * Called both at creation and from updateDistance, so repeated calls rewrite the same three
	 * text views with the POI's current translatedGeodistance.
	 */
	private void _populateInfo() {
		if (currentPoi == null) {
			return;
		}
		
		TextView poiTitle = (TextView) findViewById(R.id.poiTitle);
		poiTitle.setText(Util.formatText(currentPoi.title, currentPoi.translatedGeodistance));

		TextView footnote = (TextView) findViewById(R.id.poiAttribution);
		CharSequence sourceText = Util.formatText(currentPoi.footnote, currentPoi.translatedGeodistance);
		footnote.setText(sourceText);

		TextView distance = (TextView) findViewById(R.id.distance);
		distance.setText(Util.getDistanceTextLong(currentPoi.translatedGeodistance));
	}
    
    @Override
    protected void onResume() {
        // The view and the location listener are registered here and unregistered in onPause, so
        // both are active only while the activity is resumed.
        mLayerManager.registerView(LayerManager.LayarView.POI_DETAILS);

		SensorHelper sensorHelper = App.getSensorHelper();
		sensorHelper.registerLocationListener(this);

		// create handler
		handler = new Handler();

		super.onResume();
    }

	@Override
	protected void onPause() {
		mLayerManager.unregisterView(LayerManager.LayarView.POI_DETAILS);

		SensorHelper sensorHelper = App.getSensorHelper();
		sensorHelper.unRegisterLocationListener(this);

		if (handler != null) {
			// Removing pending posts keeps a queued update from running after the pause.
			handler.removeCallbacks(updateDistance);
			handler = null;
		}

		super.onPause();
	}

	@Override
	public void locationChanged(Location location) {
		// a new location, which is also a new distance update for POIs arrived
		// launch an update of the POI distance value
		if (handler != null){
			handler.post(updateDistance);
		}
	}

	// runnable that updates POI distances
	private Runnable updateDistance = new Runnable() {

		@Override
		public void run() {
			PoiDetailsActivity.this._populateInfo();
		}

	};

}
