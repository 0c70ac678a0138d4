/*
 * Stacks a compass strip view and a frame image over a compass background, and feeds the strip POI
 * data from a spotlight manager. After setSpotlight, startCompassView registers for location
 * updates, rebuilds the POI array and starts a 200 ms loop that pushes the sensor azimuth to the
 * strip. dataChanged reads POIs from a cursor, computes distance and bearing from the current
 * location and sorts them farthest first. viewportChanged then marks the visible POIs, fetches
 * their icons and asks the strip to re-render. Location updates and icon invalidations replay
 * parts of this pipeline, and stopCompassView unwinds it.
 */
package com.pelvalia.ui.compass;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.category.CategoriesImageHolder;
import com.pelvalia.data.spotlight.SpotlightManager;
import com.pelvalia.provider.ResolverHelper;
import com.pelvalia.provider.SpotlightItemAlias;
import com.pelvalia.util.Logger;
import com.pelvalia.util.SensorHelper;

import java.util.Arrays;
import java.util.List;

public class SpotlightCompassWidget extends FrameLayout implements SensorHelper.LocationChangeListener,
        CategoriesImageHolder.IconInvalidator {
    /**
     * Milliseconds between azimuth pushes to the strip.
     */
    private static final int REDRAW_INTERVAL = 200;
    private static final String TAG = Logger.generateTAG(SpotlightCompassWidget.class);

    private final CategoriesImageHolder icons;
    private SpotlightCompassHolder mHolder;
    private SensorHelper mSensor = App.getSensorHelper();
    private SpotlightManager mSpotlight;
    private String highlightUid;
    private boolean running = false;
    /**
     * The last viewport list, kept so startCompassView and iconInvalidate can replay it.
     */
    private List<String> inViewport;
    /**
     * Sorted farthest first by dataChanged and nulled by stopCompassView.
     */
    private CompassPOI poiData[];

    public SpotlightCompassWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        int iconSize = App.IS_HIGH_DENSITY ? 36 : 24;
        boolean resize = !App.IS_HIGH_DENSITY;
        icons = new CategoriesImageHolder(iconSize, resize, this);

        setBackgroundResource(R.drawable.compass_background);

        mHolder = new SpotlightCompassHolder(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // The margins are in pixels, since LayoutParams takes raw values.
        layoutParams.setMargins(0, 4, 0, 4);
        mHolder.setBackgroundDrawable(null);
        addView(mHolder, layoutParams);

        ImageView frame = new ImageView(context);
        frame.setImageResource(R.drawable.compass_frame);
        frame.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(frame, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before detaching, so the location listener is removed and the redraw loop ends.
        this.stopCompassView();
        super.onDetachedFromWindow();
    }

    public void setSpotlight(final SpotlightManager spotlight) {
        this.mSpotlight = spotlight;
    }

    public void startCompassView() {
        if (this.mSpotlight == null || this.mSensor == null)
            throw new IllegalStateException("startCompassView should only be called after registering a Spotlight object");

        this.mSensor.registerLocationListener(this);
        this.running = true;
        // If no viewport list has been given yet, viewportChanged returns early, so nothing is
        // rendered until one arrives.
        this.dataChanged(this.inViewport);
        // Starts the azimuth loop; the runnable reposts itself only while running is true.
        this.post(invalidator);
    }

    public void stopCompassView() {
        this.running = false;
        this.mSensor.unRegisterLocationListener(this);
        // Uses the lock the strip's render task holds while drawing icons, so the clear never
        // overlaps that drawing.
        synchronized (CompassPOI.class) {
            icons.clear();
        }
        this.poiData = null;
    }

    public void hightlight(final String uid) {
        // Stored so POIs rebuilt by dataChanged keep the highlight; only the POI whose uid matches
        // exactly is flagged.
        this.highlightUid = uid;
        for (CompassPOI poi : this.poiData) {
            if (poi.uid.equals(uid)) {
                poi.highlighted = true;
            }
            else {
                poi.highlighted = false;
            }
        }
        if (this.running) {
            mHolder.prerender(poiData);
        }
    }

    public void dataChanged(final List<String> inViewport) {
        Cursor poisData = this.mSpotlight.getFilteredMinimalCursor();
        Location mLocation = this.mSensor.getCurrentLocation();
        // distanceBetween fills [0] with the distance in metres and [1] with the initial bearing
        // in degrees.
        final float res[] = {
            0, 0
        };

        int size = poisData.getCount();
        CompassPOI[] data = new CompassPOI[size];
        int i = 0;
        while (poisData.moveToNext()) {
            String type = ResolverHelper.getColumnString(poisData, SpotlightItemAlias.ITEM_TYPE.column);
            data[i] = new CompassPOI(
                 type,
                 ResolverHelper.getColumnString(poisData, SpotlightItemAlias.ID.column),
                 ResolverHelper.getColumnInteger(poisData, SpotlightItemAlias.CATEGORY_ID.column),
                 ResolverHelper.getColumnDouble(poisData, SpotlightItemAlias.LATITUDE.column),
                 ResolverHelper.getColumnDouble(poisData, SpotlightItemAlias.LONGITUDE.column)
            );
            data[i].highlighted = data[i].uid.equals(this.highlightUid);

            // Reset for every row, so without a location fix each POI gets 0 and 0 instead of the
            // previous row's values.
            res[0] = res[1] = 0.0f;
            if (mLocation != null) {
                Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), data[i].latitude, data[i].longitude, res);
            }
            data[i].distance = res[0];
            data[i].bearing = res[1];
            ++i;
        }
        poisData.close();
        // Sorting farthest first means the strip draws nearer POIs later, on top; distances 50,
        // 200 and 10 end up ordered 200, 50, 10.
        if (size > 1)
            Arrays.sort(data);

        this.poiData = data;
        this.viewportChanged(inViewport);
    }

    public void viewportChanged(final List<String> inViewport) {
        this.inViewport = inViewport;

        if (inViewport == null)
            return;

        CompassPOI[] data = this.poiData;
        int count = 0;
        if (data != null) {
            boolean has;
            for (CompassPOI poi : data) {
                has = inViewport.contains(poi.uid);
                // A highlighted POI outside the viewport still gets its icon fetched, but stays
                // marked out of viewport, so the strip shows it only through the highlight path.
                if (has || poi.uid.equals(this.highlightUid)) {
                    poi.inviewport = has;
                    if (poi.icon == null) {
                        // A POI whose icon is still null is asked again on each later pass, such
                        // as one triggered by iconInvalidate.
                        poi.icon = icons.getImage(poi.imageId);
                    }
                    ++count;
                }
                else {
                    poi.inviewport = false;
                }
            }

            // Called only when POI data exists.
            icons.load();
        }

        if (running)
            mHolder.prerender(poiData);
    }

    @Override
    public void locationChanged(final Location location) {
        CompassPOI[] data = this.poiData;
        if (data == null)
            return;
        // Reused for every POI; each call overwrites both slots.
        final float res[] = new float[2];
        for (int i = 0; i < data.length; ++i) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), data[i].latitude, data[i].longitude, res);
            data[i].distance = res[0];
            data[i].bearing = res[1];
        }

        if (running)
            mHolder.prerender(this.poiData);
    }

    @Override
    public void iconInvalidate() {
        // Replays the last viewport list, so POIs still without icons fetch them again and the
        // strip re-renders.
        viewportChanged(inViewport);
    }

    private Runnable invalidator = new Runnable() {
         @Override
         public void run() {
             // Runs on the main thread through post, reading the sensor's current azimuth.
             mHolder.setAzimuth(mSensor.azimuth);
             if (running)
                 postDelayed(this, REDRAW_INTERVAL);
         }
    };

    /**
     * Mutable record shared with the strip's render task, which reads the bearing, icon, viewport
     * and highlight flags from another thread.
     */
    static class CompassPOI implements Comparable<CompassPOI> {
        String type;
        String uid;
        int imageId;
        double latitude;
        double longitude;
        float distance;
        float bearing;
        Bitmap icon;
        boolean inviewport;
        boolean highlighted;

        CompassPOI(final String type, final String uid, final int imageId, final double latitude, final double longitude) {
            this.type = type;
            this.uid = uid;
            this.imageId = imageId;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            return uid + " (" + latitude + ", " + longitude + ") " + imageId;
        }

        /**
         * Comparing with null returns the distance truncated to an int, so 12.7 gives 12.
         */
        @Override
        public int compareTo(final CompassPOI right) {
            // Compares the exact distances in descending order, so only POIs at the same distance
            // count as equal.
            return (right == null) ? (int)this.distance : Float.compare(right.distance, this.distance);
        }
    }
}
