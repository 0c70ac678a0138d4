/* Stand-in for the old Google Maps add-on's MapController (outside code): moves a MapView. */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    /** Zooms in as far as a span of that many micro-degrees still fits the view, once it has a size. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (mMapView.getWidth() == 0) {
            mMapView.mPendingSpan = new int[] {latSpanE6, lonSpanE6};
            return;
        }
        int zoom = MapView.MAX_ZOOM;
        while (zoom > 1 && (mMapView.spanE6(zoom, true) < latSpanE6 || mMapView.spanE6(zoom, false) < lonSpanE6)) {
            zoom--;
        }
        mMapView.setZoom(zoom);
    }
}
