/*
 * Draws the user's position and a layer's geo POIs on a Google map, and turns taps into focus
 * changes on a shared LayerHandler and a brief info view. init must run first: it stores the
 * handler, sensor and info view, then builds the default normal and focused markers through
 * layerChanged. Each draw places the user arrow at the sensor's location, paints each type-3 POI
 * with its subclass icon or the default, and paints the focused POI last and larger so it sits on
 * top. Subclasses supply icons through getIcon and react to taps through onPoiTapped.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.pelvalia.R;
import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.util.SensorHelper;

public abstract class MapOverlay extends Overlay implements LayerHandler.LayerHandlerListener
{
	/**
	 * The first filter adds bitmap filtering to the canvas and the second removes it; draw sets
	 * one before scaling POI bitmaps and the other afterwards.
	 */
	PaintFlagsDrawFilter	setfil	= new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	PaintFlagsDrawFilter	remfil	= new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);

	private final Paint		mPaintBMP;

	private final Rect		mRect	= new Rect();

	protected LayerHandler			layerHandler;
	private SensorHelper				mSensor;
	private BriefInfoViewWrapper	mBiw;
	Point					myScreenCoords	= new Point();
	Point					myScreenCoords2	= new Point();
	/**
	 * Position of the user arrow until the sensor reports a location, in microdegrees as GeoPoint
	 * expects.
	 */
	GeoPoint				mLocation		= new GeoPoint(52377544, 14887339);
	Drawable mManIcon;
	protected Bitmap defaultIcon;
	private Bitmap defaultFocus;

	protected final float DENSITY;
	protected Context	mContext;

	private int iconSize;
	private int focusSize;

	/**
	 * @param context
	 * @param density
	 */
	public MapOverlay(Context context, float density)
	{
		super();
		mContext = context;
		mPaintBMP = new Paint();
		mManIcon = mContext.getResources().getDrawable(R.drawable.man_arrow);
		DENSITY = density;
		
		// Marker sizes in pixels, rounded to nearest: at density 1.5, 28 * 1.5 + 0.5 = 42.5 gives
		// 42 and 32 * 1.5 + 0.5 = 48.5 gives 48.
		iconSize = (int) (28 * DENSITY + 0.5);
		focusSize = (int) (32 * DENSITY + 0.5);
	}

	private GeoPoint toGeoPoint(GeoPOI poi) {
		// GeoPoint takes integer microdegrees; the cast truncates, so 52.1234567 becomes 52123456.
		return new GeoPoint((int)(poi.getTranslatedLatitude() * 1E6), (int)(poi.getTranslatedLongitude() * 1E6));
	}

	@Override
	public void dataUpdateStarted()
	{
	}

	/**
	 * Must be called before the overlay is drawn, since draw reads the sensor without a null
	 * check.
	 */
	public void init(LayerHandler layerHandler, SensorHelper sensor, BriefInfoViewWrapper biw)
	{
		this.layerHandler = layerHandler;
		mSensor = sensor;
		mBiw = biw;
		layerChanged();
		dataChanged(true);
	}

	@Override
	public void layerChanged()
	{
		Resources resources = mContext.getResources();
		// Each marker is the filling mask tinted with a handler color, then the glow, then the
		// border on top; the normal marker uses the inner color and the focused one the BIW
		// background color. SRC_ATOP tints only the mask's opaque pixels.
		Bitmap bg = BitmapFactory.decodeResource(resources, R.drawable.spot_map_border);
        Bitmap innerBg = BitmapFactory.decodeResource(resources, R.drawable.spot_map_glow);
        Bitmap mask = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.spot_map_filling);
            
        int width = mask.getWidth();
        int height = mask.getHeight();
            
        Bitmap bmResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bmResult);
            
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(layerHandler.getInnerColor(), PorterDuff.Mode.SRC_ATOP));
        
        canvasResult.drawBitmap(mask, 0, 0, paint);
        paint.setColorFilter(null);
        canvasResult.drawBitmap(innerBg, 0, 0, paint);
        
        canvasResult.drawBitmap(bg, 0, 0, paint);
        
        defaultIcon = bmResult;
        
        bmResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvasResult = new Canvas(bmResult);
            
        paint.setColorFilter(new PorterDuffColorFilter(layerHandler.getBIWBackgroundColor(), PorterDuff.Mode.SRC_ATOP));
        
        canvasResult.drawBitmap(mask, 0, 0, paint);
        // Source bitmaps are recycled only after their second use; recycling them earlier would
        // leave the focused marker drawing from recycled bitmaps.
        mask.recycle();
        paint.setColorFilter(null);
        canvasResult.drawBitmap(innerBg, 0, 0, paint);
        innerBg.recycle();
        
        canvasResult.drawBitmap(bg, 0, 0, paint);
        bg.recycle();
        
        defaultFocus = bmResult;
	}

	@Override
	public void dataChanged(boolean poiVisibilityChanged)
	{
	}

	private void drawBitmap(Canvas c, Bitmap b, float screenX, float screenY, int size) {
		Paint DEFAULT_PAINT = mPaintBMP;
		Rect mRect = this.mRect;
		// Centers a size-wide square on the point, shifted one pixel right and down; e.g. size 28
		// at (100, 50) gives left 87, top 37, right 115, bottom 65.
		mRect.left = (int) (screenX - size/2) + 1;
		mRect.top = (int) (screenY - size/2) + 1;
		mRect.right = (int) (screenX + size/2) + 1;
		mRect.bottom = (int) (screenY + size/2) + 1;

		c.drawBitmap(b, null, mRect, DEFAULT_PAINT);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);

		Location loc = mSensor.getCurrentLocation();
		if(loc!=null)
		{
			mLocation = new GeoPoint((int)(loc.getLatitude() * 1E6), (int)(loc.getLongitude() * 1E6));
		}
		if (mLocation != null)
		{
			Projection proj = mapView.getProjection();
			proj.toPixels(mLocation, myScreenCoords);
			
			// draw the location
			Drawable icon = mManIcon;
			if (null != icon)
			{
				// Uses 25 dp when the drawable reports no intrinsic size, then halves both values
				// so the bounds center the arrow on the location.
				int size = icon.getIntrinsicWidth();
				if (size <= 0)
				{
					size = (int)(25.0f * DENSITY);
				}
				int height = icon.getIntrinsicHeight();
				if (height <= 0)
				{
					height = (int)(25.0f * DENSITY);
				}
				size = size / 2;
				height = height / 2;
				icon.setBounds(myScreenCoords.x - size, myScreenCoords.y - height, myScreenCoords.x + size, myScreenCoords.y + height);
				icon.draw(canvas);
			}
			if(layerHandler != null) {
				POI[] poi = layerHandler.getPOIs();
				POI focus = layerHandler.getFocus();
				if (null != poi)
				{
					int focusIndex = -1;
					canvas.setDrawFilter(setfil);
					// Walks backwards so lower indexes are painted later and land on top; only
					// poiType 3 entries are cast to GeoPOI.
					for (int i = poi.length - 1; i >= 0; --i)
					{
						if(poi[i].poiType != 3) continue;
						GeoPOI geo = (GeoPOI) poi[i];
						// The focused POI is skipped here and drawn after the loop. It counts as
						// found only if its id matches and it opens the info view on click; the
						// handler and info view then get the matched object.
						if (focus != null && TextUtils.equals(geo.id, focus.id) && geo.showBiwOnClick)
						{
							focusIndex = i;
							focus = geo;
							layerHandler.setFocus(focus, true);
							mBiw.setPOI(focus, true);
							continue;
						}

						// normal poi
						proj.toPixels(toGeoPoint(geo), myScreenCoords2);
						Bitmap icon2 = getIcon(geo, false, i);
						if(icon2 == null) {
							icon2 = defaultIcon;
						}
						if (null != icon2) {
							drawBitmap(canvas, icon2, myScreenCoords2.x, myScreenCoords2.y, iconSize);
						}
					}
					// If the focus was not found in the list, the focus lock is cleared and the
					// info view hidden.
					if (focusIndex == -1) {
						layerHandler.clearFocusLock();
						mBiw.setPOI(null, true);
						mBiw.setVisibility(View.GONE);
						mapView.invalidate();
					}


					// Drawn last at focusSize so it covers the normal markers. The optional
					// highlight goes under the icon, and getIcon gets focusIndex, which is -1 when
					// the focus was not in the list.
					if (null != focus && focus.poiType == 3) {
						GeoPOI geoFocus = (GeoPOI) focus;
						proj.toPixels(toGeoPoint(geoFocus), myScreenCoords2);
						Bitmap focusBitmap = getFocusHighlight();
						if(focusBitmap != null) {
							drawBitmap(canvas, focusBitmap, myScreenCoords2.x, myScreenCoords2.y, focusSize);
						}
						Bitmap focusIcon = getIcon(focus, true, focusIndex);
						if(focusIcon == null) {
							focusIcon = defaultFocus;
						}
						if (focusIcon != null)
						{
							drawBitmap(canvas, focusIcon, myScreenCoords2.x, myScreenCoords2.y, focusSize);
						}
					}
					canvas.setDrawFilter(remfil);
				}
			}
		}
	}

	protected abstract Bitmap getIcon(POI poi, boolean focus, int drawOrder);

	protected Bitmap getFocusHighlight() {
		// Subclasses can override this
		return null;
	}
/* (non-Javadoc)
 * @see com.google.android.maps.Overlay#onTap(com.google.android.maps.GeoPoint, com.google.android.maps.MapView)
 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		POI[] poi;
		POI focus = null;
		float focusDistance = mapView.getWidth();

		Projection proj = mapView.getProjection();
		proj.toPixels(p, myScreenCoords);
		int x = myScreenCoords.x;
		int y = myScreenCoords.y;
		// A POI is a candidate only within 14 dp of the tap on both axes. Among candidates the
		// smallest sum of x and y offsets wins, e.g. offsets (3, 4) score 7 and beat (5, 5) at 10.
		// The best score starts at the map width.
		int minDistance = (int) (14 * DENSITY);
		
		if(layerHandler != null && layerHandler.getPOIs() != null) {		
			poi = layerHandler.getPOIs();
			for (POI pt : poi) {
				if(pt.poiType != 3) continue;
				proj.toPixels(toGeoPoint((GeoPOI) pt), myScreenCoords2);
				if(Math.abs(myScreenCoords2.x - x) > minDistance || Math.abs(myScreenCoords2.y - y) > minDistance) continue;
				float temp = Math.abs(myScreenCoords2.x - x) +  Math.abs(myScreenCoords2.y - y);
				if(temp < focusDistance) {
					focusDistance = temp;
					focus = pt;
				}
			}
			// A tap with no POI nearby clears focus and hides the info view, then lets the base
			// overlay decide whether the tap is consumed.
			if(focus == null) {
				layerHandler.clearFocusLock();
				mBiw.setPOI(null, true);
				mBiw.setVisibility(View.GONE);
				mapView.invalidate();
				return super.onTap(p, mapView);
			}
			
			// A POI that does not open the info view goes to the subclass without taking focus,
			// and the tap is consumed.
			if (!focus.showBiwOnClick) {
				layerHandler.clearFocusLock();
				mBiw.setPOI(null, true);
				mBiw.setVisibility(View.GONE);
				onPoiTapped(focus);
				mapView.invalidate();
				return true;				
			}
			
			layerHandler.setFocus(focus, true);
			mBiw.setPOI(focus, true);
			mBiw.setVisibility(View.VISIBLE);			
			onPoiTapped(focus);
			
			return true;
		} else {
			return super.onTap(p, mapView);
		}
	}

	protected abstract void onPoiTapped(POI poi);
}
