/*
 * Image button that shows one of two icons, taken from its portrait and landscape attributes, and
 * switches between them as the screen rotation changes. When both ids are equal, the single image
 * is set once and rotation has no effect.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.ImageButton;

import com.pelvalia.R;
import com.pelvalia.util.ScreenRotationState;

public class RotateImageButton extends ImageButton implements RotationListener, ScreenRotationState {

    private int mPortraitIcon;

    private int mLandscapeIcon;

    /**
     * -1 matches neither ROTATION_0 nor ROTATION_180, so a button with two different icons shows
     * the landscape one until a real rotation arrives.
     */
    private int mLastRotation = -1;
    
    public RotateImageButton(Context context) {
        this(context, null, android.R.attr.imageButtonStyle);
    }

    public RotateImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RotateImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotateImageButton, defStyle, 0);

        // attribute indices: 0 = portrait icon, 1 = landscape icon
        mPortraitIcon = a.getResourceId(0, 0);
        mLandscapeIcon = a.getResourceId(1, 0);

        a.recycle();
        setImageResource(mPortraitIcon, mLandscapeIcon);
    }

    public void setImageResource(int resIdPortrait, int resIdLandscape) {
        mPortraitIcon = resIdPortrait;
        mLandscapeIcon = resIdLandscape;
        if (mPortraitIcon == mLandscapeIcon)
            setImageResource(mLandscapeIcon);
        // Reapplies the last known rotation so new icons take effect at once.
        rotationChanged(mLastRotation);
    }

    @Override
    public void rotationChanged(int newRotation) {
        mLastRotation = newRotation;
        if (mPortraitIcon != mLandscapeIcon) {
            // Upright and upside-down count as portrait; rotations of 90 and 270 degrees pick the
            // landscape icon.
            if (newRotation == Surface.ROTATION_0 || newRotation == Surface.ROTATION_180) {
                setImageResource(mPortraitIcon);
            } else {
                setImageResource(mLandscapeIcon);
            }
        }
    }

}
