/*
 * Draws a small radar of the POIs around the user. The fixed mask bitmap is drawn first, then the
 * canvas is rotated by the negative current direction around the centre. Each POI in range is
 * plotted there as a small spot, and the focused POI is drawn on top in a larger spot of a
 * separate colour when focus lock is on. initRadar must supply the container and sensor before
 * anything is drawn; until then onDraw draws nothing.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvalia.R;
import com.pelvalia.core.POIsContainer;
import com.pelvalia.data.BasePOI;
import com.pelvalia.util.SensorHelper;

/**
 * Radar view showing the POIs around the user.
 * 
 */
@Deprecated
public class RadarView extends View
{
    /**
     * Colour of ordinary spots; onDraw switches the shared paint back to it after drawing the
     * focus spot.
     */
    private static final int SPOT_COLOR = 0xffcccccc;
    
    private SensorHelper sensor;

    /**
     * Spot radius in dp, turned into pixels by the constructor; at density 2.0 it becomes 4 px.
     */
    private float size = 2;

    /**
     * Focus spot radius, scaled the same way: 3 dp becomes 6 px at density 2.0.
     */
    private float sizeFocus = 3;

    /** Color of the focused POI. */
    private int spotColor = 0xffffffff;

    /**
     * One paint serves the mask and every spot; only its colour changes, and only for the focus
     * spot.
     */
    private final Paint mPaint = new Paint();

    /** The radar area. */
    private final Bitmap mMask;

    /** All of POIs. */
    private POIsContainer mPOIsContainer;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     */
    public RadarView(final Context context)
    {
        this(context, null);
    }

    /**
     * @param context
     *            context
     * @param attrs
     *            attrs
     */
    public RadarView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     * 
     * @param context
     *            context
     * @param attrs
     *            attrs
     * @param defStyle
     *            defStyle
     */
    public RadarView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(SPOT_COLOR);

        // The mask is decoded once here and drawn unscaled at the top-left corner on every frame.
        mMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.radar_72px);

        // Converts the dp radii to pixels once, so onDraw can use them directly.
        size *= context.getResources().getDisplayMetrics().density;
        sizeFocus *= context.getResources().getDisplayMetrics().density;
    }

    /**
     * @param poisContainer
     *            POIsContainer
     * @param sensorHelper
     *            SensorHelper
     */
    public void initRadar(final POIsContainer poisContainer, final SensorHelper sensorHelper)
    {
        // Both references must be set before the view draws; onDraw checks only the container and
        // then reads the sensor's direction.
        this.mPOIsContainer = poisContainer;
        this.sensor = sensorHelper;
    }

    /**
     * Set spot color.
     * 
     * @param color
     *            new color.
     */
    public void setSpotColor(final int color)
    {
        this.spotColor = color;
    }

    /**
     * @see android.view.View#onDraw(android.graphics.Canvas)
     * @param canvas
     *            canvas
     */
    @Override
    protected void onDraw(final Canvas canvas)
    {
        // Without a container there is nothing to plot, so not even the mask is drawn.
        if (mPOIsContainer == null)
        {
            return;
        }
        // getWidth() / 2 is integer division before the float conversion, so a width of 73 gives
        // 36.0.
        float cx = getWidth() / 2;
        float cy = getWidth() / 2;

        // The plotting radius sits 5 px inside the centre offset; with cx 36 it is 31.
        final float r = cx - 5; // slightly smaller
        // The mask is drawn before the rotation, so it stays fixed while the spots turn.
        canvas.drawBitmap(mMask, 0.0f, 0.0f, mPaint);

        // rotate all POI
        final BasePOI[] dataList = mPOIsContainer.getPOIs();
        // canvas.rotate takes this value as degrees, and the focus lookup also uses it.
        float curAngle = sensor.getCurrentDirection();
        // save canvas before rotation of spot
        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        // rotate
        canvas.rotate(-curAngle, cx, cy);
        // With no POI list, only the mask is drawn, but save and restore still pair up.
        if (dataList != null)
        {
            final BasePOI focusData = mPOIsContainer.getFocus(curAngle);
            final boolean focusLock = mPOIsContainer.isFocusLock();
            final int scope = mPOIsContainer.getScope();

            for (BasePOI data : dataList)
            {
                // A negative display part marks a POI outside the current scope; it is skipped.
                final int part = data.getDisplayPart(scope);
                if (part < 0)
                {
                    continue;
                }
                float angle = data.bearing - curAngle;
                // Wraps the relative angle into (-180, 180]; bearing 10 with direction 350 gives
                // -340, which becomes 20.
                if (angle > 180.0)
                {
                    angle -= 360.0;
                }
                else if (angle <= -180.0)
                {
                    angle += 360.0;
                }
                // x and y are scaled so a POI at the scope distance lands on radius r, and y is
                // negated because screen y grows downward. With scope 1000, data.x 500, r 31 and
                // cx 36, x is 51.5.
                float x = cx + data.x * r / scope;
                float y = cy - data.y * r / scope;
                canvas.drawCircle(x, y, size, mPaint);
            }

            // if not in focus lock, don't draw the focus
            if (focusLock && focusData != null)
            {
                // The focus spot must pass the same scope test as the ordinary spots.
                final int part = focusData.getDisplayPart(scope);
                if (part >= 0)
                {
                    float x = cx + focusData.x * r / scope;
                    float y = cy - focusData.y * r / scope;
                    // The focus spot is drawn over its ordinary spot, and the paint is reset at
                    // once so the next frame starts with SPOT_COLOR.
                    mPaint.setColor(spotColor);
                    canvas.drawCircle(x, y, sizeFocus, mPaint);
                    mPaint.setColor(SPOT_COLOR);
                }
            }
        }

        // Undoes the rotation so later drawing on this canvas is unrotated.
        canvas.restore();
    }

}
