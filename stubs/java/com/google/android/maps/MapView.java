/*
 * Stand-in for the old Google Maps add-on's MapView (outside code, served by no registry; a map
 * renderer is not rebuilt). It keeps a centre and a zoom level, projects places to pixels from
 * them (Web Mercator, 256-pixel tiles), draws its overlays on a plain background and hands taps to
 * them. It draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;
    private ZoomControls mZoomControls;
    int[] mPendingSpan;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public ZoomControls getZoomControls() {
        if (mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
        }
        return mZoomControls;
    }

    int setZoom(int zoom) {
        mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
        invalidate();
        return mZoom;
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        invalidate();
    }

    public Projection getProjection() {
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                Point result = out != null ? out : new Point();
                result.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(mCenter.getLongitudeE6())) + getWidth() / 2;
                result.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(mCenter.getLatitudeE6())) + getHeight() / 2;
                return result;
            }
        };
    }

    /** The place under a pixel of the view. */
    GeoPoint fromPixels(int x, int y) {
        double worldX = worldX(mCenter.getLongitudeE6()) + x - getWidth() / 2;
        double worldY = worldY(mCenter.getLatitudeE6()) + y - getHeight() / 2;
        double lon = worldX / worldSize() * 360 - 180;
        double n = Math.PI - 2 * Math.PI * worldY / worldSize();
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
    }

    /** How many micro-degrees the view spans at a zoom level, north-south or east-west. */
    int spanE6(int zoom, boolean latitude) {
        double pixels = latitude ? getHeight() : getWidth();
        return (int) (pixels / (256.0 * (1 << zoom)) * (latitude ? 180e6 : 360e6));
    }

    private double worldSize() {
        return 256.0 * (1 << mZoom);
    }

    private double worldX(int longitudeE6) {
        return (longitudeE6 / 1e6 + 180) / 360 * worldSize();
    }

    private double worldY(int latitudeE6) {
        double sin = Math.sin(Math.toRadians(latitudeE6 / 1e6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPendingSpan != null && w > 0) {
            int[] span = mPendingSpan;
            mPendingSpan = null;
            mController.zoomToSpan(span[0], span[1]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            GeoPoint point = fromPixels((int) event.getX(), (int) event.getY());
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                if (mOverlays.get(i).onTap(point, this)) {
                    return true;
                }
            }
        }
        return true;
    }
}
