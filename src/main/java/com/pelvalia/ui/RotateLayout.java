/*
 * Lays out and draws its children in a coordinate space rotated to match a Surface rotation value,
 * so content can follow device orientation while the window itself stays fixed. On attach each
 * instance joins a shared static list and registers with the sensor helper, whose callbacks change
 * the rotation unless the shared lock is on. Each measure pass builds rotMat, which maps this
 * view's points into the children's space, and its inverse invMat, which drawing and invalidation
 * use to map child content back. ROTATION_90 leaves both matrices as identity.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.SensorHelper;

import java.util.ArrayList;

public class RotateLayout extends LinearLayout implements RotationListener {

    private static final String TAG = Logger.generateTAG(RotateLayout.class);
    private static final boolean DEBUG = true;

    /**
     * Shared by every instance; while true, sensor callbacks are ignored and lockRotation pins the
     * layout to ROTATION_90.
     */
    static boolean sLockRotation = true;
    /**
     * Instances currently attached to a window, guarded by synchronizing on the list itself so
     * setLockRotation can iterate while views attach or detach.
     */
    static ArrayList<RotateLayout> sInstances = new ArrayList<RotateLayout>();

    /**
     * Only checked on attach: when false, no sensor listener is registered and the view keeps its
     * current rotation.
     */
    boolean mUseNewImplementation;
    private boolean mListenerRegistered;

    Matrix rotMat = new Matrix(), invMat = new Matrix();
    RectF newDirtyF = new RectF();
    /**
     * A Surface.ROTATION_* value; 0 and 2 make the children see width and height swapped.
     */
    private int rotation;

    public RotateLayout(Context context) {
        this(context, null);
    }

    public RotateLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        rotation = 0;
        // With forced landscape the rotation starts at ROTATION_90 and setRotation never changes
        // it.
        if(MyConfig.FORCE_LANDSCAPE) {
            rotation = Surface.ROTATION_90;
        }

        mUseNewImplementation = true;
    }

    @Override
    protected void onAttachedToWindow() {

        synchronized (sInstances) {
            sInstances.add(this);
        }
        if (mUseNewImplementation) {
            RotationChangeInformer rotationObserver = SensorHelper.getInstance(getContext().getApplicationContext());
            rotationObserver.registerRotationListener(this);
            mListenerRegistered = true;

            // When unlocked, the sensor's current rotation is adopted at once instead of waiting
            // for the next change callback.
            if (!sLockRotation) {
                setRotation(rotationObserver.getLayoutRotation());
            }
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (sInstances) {
            sInstances.remove(this);
        }
        if (mListenerRegistered) {
            RotationChangeInformer rotationObserver = SensorHelper.getInstance(getContext().getApplicationContext());
            rotationObserver.unregisterRotationListener(this);
            mListenerRegistered = false;
        }

        super.onDetachedFromWindow();
    }

    /**
     * An unchanged value does nothing; otherwise requestLayout makes onMeasure rebuild the
     * matrices, and a redraw is posted.
     */
    public void setRotation(int newRotation) {
        if(MyConfig.FORCE_LANDSCAPE) {
           return;
        }
        if (rotation != newRotation) {
            if (DEBUG) Log.d(TAG, "setRotation " + newRotation);
            rotation = newRotation;
            requestLayout();
            postInvalidate();
        }
    }

    /**
     * Pushes the flag to every attached instance; detached ones read the static field when they
     * next attach.
     */
    public static void setLockRotation(boolean doLockRotation) {
        sLockRotation = doLockRotation;

        synchronized (sInstances) {
            for (RotateLayout view : sInstances) {
                view.lockRotation(sLockRotation);
            }
        }
    }

    /**
     * Locking moves to ROTATION_90 before storing the flag; unlocking reads the sensor's current
     * rotation. The flag is static, so this affects all instances.
     */
    public void lockRotation(boolean doLockRotation) {
        if (doLockRotation) {
            setRotation(Surface.ROTATION_90);
        }
        sLockRotation = doLockRotation;
        if (!sLockRotation) {
            RotationChangeInformer rotationObserver = SensorHelper.getInstance(getContext().getApplicationContext());
            setRotation(rotationObserver.getLayoutRotation());
        }
    }

    public static boolean getLockRotation() {
        return sLockRotation;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Concatenating invMat maps the children's rotated drawing onto this view's canvas; save
        // and restore keep the transform from reaching later drawing.
        canvas.save();
        canvas.concat(invMat);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if ((rotation == 0) || (rotation == 2)) {
            super.onLayout(changed, t, l, b, r);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For 0 and 2 the children are measured with the specs exchanged; rotateMeasureMent swaps
        // the measured size back so the parent sees the unrotated footprint.
        if ((rotation == 0) || (rotation == 2)) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        rotateMeasureMent();
    }

    public int getLayoutRotation() {
        return rotation;
    }

    /**
     * Example for rotation 0 with a 480 by 800 area: super measures 800 wide and 480 tall, the
     * swap restores 480 by 800, and rotMat turns 90 degrees then shifts right by 800, so a touch
     * at (0,0) maps to child point (800,0).
     */
    protected void rotateMeasureMent() {
        if (rotation == 0 || rotation == 2) {
            setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
        }
        rotMat.reset();
        switch (rotation) {
            case 0: {
                rotMat.setRotate(90);
                rotMat.postTranslate(this.getMeasuredHeight(), 0);
                break;
            }
            case 2: {
                rotMat.setRotate(270);
                rotMat.postTranslate(0, this.getMeasuredWidth());
                break;
            }
            case 3: {
                rotMat.setRotate(180);
                rotMat.postTranslate(this.getMeasuredWidth(), this.getMeasuredHeight());
                break;
            }
        }

        // invMat is rebuilt after rotMat so drawing and invalidation stay the exact reverse of
        // touch mapping.
        rotMat.invert(invMat);

    }

    // dispatch touch events rotated for childs
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A copy is moved so the caller's event keeps its coordinates; rotMat carries the touch
        // point into the children's space.
        MotionEvent newEv = MotionEvent.obtain(ev),
                    refEv = ev;
        float xy[] = new float[] { refEv.getX(), refEv.getY() };

        rotMat.mapPoints(xy);
        newEv.setLocation(xy [0], xy[1]);
        return super.dispatchTouchEvent(newEv);
    }

    // handle trackball events rotated
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // Turns the trackball motion a quarter turn in place, whatever the current rotation.
        event.setLocation(-event.getY(), event.getX());
        return super.dispatchTrackballEvent(event);
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {

        // The dirty rect arrives in child coordinates; offsetting it and mapping through invMat
        // gives this view's coordinates, roundOut grows it to whole pixels, and the invalidate
        // call starts its own pass, so null ends the walk here.
        dirty.offset(location[0], location[1]);
        newDirtyF.set(dirty);
        invMat.mapRect(newDirtyF);
        newDirtyF.roundOut(dirty);
        this.invalidate(dirty);
        return null;
    }

    @Override
    public void rotationChanged(int rotation) {
        // Changes are dropped while locked; lockRotation(false) catches up by reading the current
        // rotation.
        if (!sLockRotation) {
            setRotation(rotation);
        }
    }

    /**
     * Locked and enabling moves the view to ROTATION_90 at once; the flag itself only matters at
     * the next attach.
     */
    public void useNewImplementation(boolean useNewImplementation) {
        if (sLockRotation && useNewImplementation) {
            setRotation(Surface.ROTATION_90);
        }
        mUseNewImplementation = useNewImplementation;
    }
}
