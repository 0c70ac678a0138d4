/*
 * Status panel that rewrites four text lines on each location update: the current layer scope as
 * range, accuracy, provider and latitude/longitude. Each line is a localized label, a colon and
 * either a value or the "not available" text. The range comes from the global LayerManager's layer
 * handler, not from the location.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.Util;

public class LocationInfoView extends RelativeLayout implements SensorHelper.LocationChangeListener
{
	private TextView	accuracyView;
	private TextView	providerView;
	private TextView	latlonView;
	private TextView	rangeView;

	public LocationInfoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public LocationInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LocationInfoView(Context context)
	{
		super(context);
	}

	/**
	 * Child TextViews are looked up by id on the first call and cached, so the layout holding
	 * these ids must already be inside this view when updates arrive. A null location is accepted
	 * and puts the not-available text in the last three lines.
	 */
	public void locationChanged(Location location)
	{
		if (rangeView == null) {
			rangeView = (TextView)findViewById(R.id.location_range);
		}
		if (accuracyView == null) {
			accuracyView = (TextView)findViewById(R.id.location_accuracy);
		}
		if (providerView == null) {
			providerView = (TextView)findViewById(R.id.location_provider);
		}
		if (latlonView == null) {
			latlonView = (TextView)findViewById(R.id.location_latlon);
		}
		int scope = LayerManager.getLayerManager().layerHandler.getScope();
		// A scope of zero or below is shown as not available.
		if (scope > 0) {
			rangeView.setText(getContext().getText(R.string.status_range).toString() + ": " + Util.getDistanceTextLong(scope));
		} else {
			rangeView.setText(getContext().getText(R.string.status_range).toString() + ": " + getContext().getText(R.string.status_not_available));
		}

		if (location != null && location.hasAccuracy()) {
			// The int cast truncates accuracy to whole meters before formatting, e.g. 12.7 becomes
			// 12.
			accuracyView.setText(getContext().getText(R.string.status_accuracy).toString() + ": " + Util.getDistanceTextLong((int)location.getAccuracy()));
		} else {
			accuracyView.setText(getContext().getText(R.string.status_accuracy).toString() + ": " + getContext().getText(R.string.status_not_available));
		}

		if (location != null) {
			providerView.setText(getContext().getText(R.string.status_provider).toString() + ": " + location.getProvider());
		} else {
			providerView.setText(getContext().getText(R.string.status_provider).toString() + ": " + getContext().getText(R.string.status_not_available));
		}

		if (location != null) {
			// String.format uses the default locale, so the decimal separator may be a comma.
			latlonView.setText(getContext().getText(R.string.status_latlon).toString() + ": " + String.format("%.6f", location.getLatitude()) + ", " + String.format("%.6f", location.getLongitude()));
		} else {
			latlonView.setText(getContext().getText(R.string.status_latlon).toString() + ": " + getContext().getText(R.string.status_not_available));
		}
	}
}
