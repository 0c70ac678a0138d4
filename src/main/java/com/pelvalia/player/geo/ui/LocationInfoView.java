/*
 * Shows location status as four text lines inside a RelativeLayout: layer range, accuracy,
 * provider and latitude/longitude. As a LocationListener, updateStatus rewrites every line. Each
 * line is a localized label, ": ", then either a value or the not-available text. As a
 * LayerRangeListener, setRange only stores the range, which appears at the next updateStatus call.
 * Child views are found by id on first use and then kept in fields.
 */
package com.pelvalia.player.geo.ui;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.location.LocationListener;
import com.pelvalia.player.StatusStrings;
import com.pelvalia.player.ViewIds;
import com.pelvalia.util.DistanceFormat;
import com.pelvalia.util.layer.LayerRangeListener;

import java.util.List;

/**
 * 位置信息view，把位置相关的状态信息显示到view上
 */
public class LocationInfoView extends RelativeLayout implements LocationListener,
        LayerRangeListener {
    /**
     * 经度纬度信息的view
     */
    private TextView latLonView;
    /**
     * 位置来源的view
     */
    private TextView providerView;
    /**
     * 位置精度的view
     */
    private TextView accuracyView;
    /**
     * 层范围的view
     */
    private TextView rangeView;

    /**
     * Last range from setRange; zero or negative shows as not available.
     */
    private int range = 0;

    /**
     * 从RelativeLayout继承的构造方法
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttributeSet
     */
    public LocationInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 从RelativeLayout继承的构造方法
     * 
     * @param context
     *            Context
     * @param attrs
     *            AttributeSet
     * @param defStyle
     *            int
     */
    public LocationInfoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 从RelativeLayout继承的构造方法
     * 
     * @param context
     *            Context
     */
    public LocationInfoView(final Context context) {
        super(context);
    }

    @Override
    public void updateStatus(final Location lastLocation) {

        // Each lookup repeats until it finds a view. The layout must contain children with these
        // ids before the first update, because the results are used without a null check.
        if (rangeView == null) {
            rangeView = (TextView) findViewById(ViewIds.location_range);
        }

        if (accuracyView == null) {
            accuracyView = (TextView) findViewById(ViewIds.location_accuracy);
        }

        if (providerView == null) {
            providerView = (TextView) findViewById(ViewIds.location_provider);
        }

        if (latLonView == null) {
            latLonView = (TextView) findViewById(ViewIds.location_latlon);
        }

        // Copying to a local makes the test and the formatted value use one reading of the field.
        int currentRange = range;
        // For example, a range of 1500 is passed to DistanceFormat.formatDistance(1500), while 0
        // shows the not-available text.
        if (currentRange > 0) {
            rangeView.setText(getContext().getText(StatusStrings.status_range).toString() + ": "
                    + DistanceFormat.formatDistance(currentRange));
        } else {
            rangeView.setText(getContext().getText(StatusStrings.status_range).toString() + ": "
                    + getContext().getText(StatusStrings.status_not_available));
        }

        // Accuracy is shown only when the location reports one. The float is cast to int, so 12.7
        // is formatted as 12.
        if (lastLocation != null && lastLocation.hasAccuracy()) {
            accuracyView.setText(getContext().getText(StatusStrings.status_accuracy).toString() 
            		+ ": "
                    + DistanceFormat.formatDistance((int) lastLocation
                            .getAccuracy()));
        } else {
            accuracyView.setText(getContext().getText(StatusStrings.status_accuracy).toString()
                    + ": " + getContext().getText(StatusStrings.status_not_available));
        }

        // The provider name is shown exactly as the Location reports it.
        if (lastLocation != null) {
            providerView.setText(getContext().getText(StatusStrings.status_provider).toString() 
            		+ ": "
                    + lastLocation.getProvider());
        } else {
            providerView.setText(getContext().getText(StatusStrings.status_provider).toString() 
            		+ ": "
                    + getContext().getText(StatusStrings.status_not_available));
        }

        // Six decimals, so a latitude of 48.1371079 shows as 48.137108. String.format uses the
        // default locale here, so the decimal mark can be a comma.
        if (lastLocation != null) {
            latLonView.setText(getContext().getText(StatusStrings.status_latlon).toString() 
            		+ ": "
                    + String.format("%.6f, %.6f", lastLocation.getLatitude(),
                            lastLocation.getLongitude()));
        } else {
            latLonView.setText(getContext().getText(StatusStrings.status_latlon).toString() 
            		+ ": "
                    + getContext().getText(StatusStrings.status_not_available));
        }
    }

    /**
     * Layer changes are ignored; only the range affects this view.
     */
    @Override
    public void onLayerChanged(Layer20 activeLayer, List layers, List j2meids,
            List zlevels) {
    }

    @Override
    public void setRange(Layer20 layer, int range) {
        // Only stores the value; the text changes at the next updateStatus.
        this.range = range;
    }

}
