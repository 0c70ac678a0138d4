/*
 * Wraps a bitmap as a Drawable that stretches the whole image over its bounds; its intrinsic size
 * is the bitmap's pixel size, and alpha and colour filters have no effect.
 */
package com.pelvalia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap at the drawable's bounds with no filtering, tiling or density scaling.
 */
public class FastBitmapDrawable extends Drawable {

    private final Bitmap mBitmap;

    public FastBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rectangle takes the whole bitmap, and a null paint draws with no
        // filtering.
        canvas.drawBitmap(mBitmap, null, getBounds(), null);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
