/*
 * Builds a marker bitmap by stacking layers on a transparent canvas sized to the glow image: a
 * tinted border, a shadow, a coloured disc with a lighter centre, then the glow. Each source
 * bitmap is recycled once drawn.
 */
package com.pelvalia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;

import com.pelvalia.R;

public class POIIcon {
  
  public static Bitmap create(Context context, int ichoffset, int poiColor, int borderColor){

    Bitmap poiGlow = BitmapFactory.decodeResource(context.getResources(), R.drawable.poi128glow);
    Bitmap poiShadow = BitmapFactory.decodeResource(context.getResources(), R.drawable.poi128shadow);
    Bitmap poiBorder = BitmapFactory.decodeResource(context.getResources(), R.drawable.poi128border);

    int width = poiGlow.getWidth();
    int height =  poiGlow.getHeight();

    Bitmap poiIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(poiIcon);

    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    paint.setAlpha(178);
    // SRC_IN keeps the border's alpha shape but takes borderColor's colour, drawn at 178/255,
    // about 70% opacity.
    paint.setColorFilter(new PorterDuffColorFilter(borderColor, PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(poiBorder, 0, 0, paint);

    poiBorder.recycle();

    paint.setAlpha(255);
    paint.setColorFilter(null);
    canvas.drawBitmap(poiShadow, 0, 0, paint);
    poiShadow.recycle();

    paint.setColor(poiColor);
    // setColor also replaces the paint alpha with poiColor's own.
    canvas.drawCircle(width/2, height/2, 53, paint);

    paint.setAlpha(76);


    // XOR at alpha 76 over an opaque disc leaves about 70% alpha inside radius 30.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    canvas.drawCircle(width/2, height/2, 30, paint);
    paint.setAlpha(255);
    paint.setXfermode(null);

    // Glow is drawn 2 pixels lower.
    canvas.drawBitmap(poiGlow, 0, 2, paint);
    poiGlow.recycle();

    return poiIcon;
  }

}
