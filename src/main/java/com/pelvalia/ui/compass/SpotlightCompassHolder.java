/*
 * Shows a horizontally scrolling compass strip. A background task renders a bitmap twice the view
 * width, holding a N/E/S/W tick ruler and the POI spots, icons and highlight, each drawn twice one
 * width apart. dispatchDraw shifts this bitmap by the azimuth so that the azimuth's bearing sits
 * at the horizontal centre, and the doubled copy covers the wrap-around. At most one render task
 * runs at a time. The rendered bitmap is swapped under mPrerenderTaskSync and recycled when
 * replaced or when the view detaches.
 */
package com.pelvalia.ui.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.ImageCache;
import com.pelvalia.ui.compass.SpotlightCompassWidget.CompassPOI;
import com.pelvalia.util.Logger;

public class SpotlightCompassHolder extends View {
    private static final String TAG = Logger.generateTAG(SpotlightCompassHolder.class);
    /**
     * The current rendered strip, 2 × width wide; it is replaced and recycled under
     * mPrerenderTaskSync.
     */
    Bitmap prerendered;
    float azimuth = 0.0f;

    private final Object mPrerenderTaskSync = new Object();
    private PrerenderTask mPrerenderTask;
    private final Paint paint = new Paint();

    public SpotlightCompassHolder(final Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Requests a ruler-only strip; if the view has no size yet, the task yields nothing and
        // the old strip stays.
        prerender(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Takes the render lock so the strip is not recycled while onPostExecute swaps it.
        synchronized (mPrerenderTaskSync) {
            if (prerendered != null) {
                Bitmap inhereted = prerendered;
                prerendered = null;
                inhereted.recycle();
            }
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        if (prerendered != null) {
            final int width = getWidth();
			// Centres the azimuth's bearing. With width 360 and azimuth 90, x is 90 and becomes
			// -270, so screen x 180 shows strip x 450, which is bearing 90 in the second copy. The
			// loop only steps left, so the left edge is always covered.
			float x = (180.0f - azimuth) * width / 360.0f;
            while (x > 0)
            	x -= width;

            canvas.drawBitmap(prerendered, x, 0, paint);
        }
    }

    public void setAzimuth(final float azimuth) {
        this.azimuth = azimuth;
        // Only the offset changes here; the strip is not re-rendered.
        invalidate();
    }

    void prerender(final CompassPOI poiData[]) {
        synchronized (mPrerenderTaskSync) {
            // A request made while a task is running is dropped, so its data shows only at the
            // next request after that task ends.
            if (mPrerenderTask == null) {
                mPrerenderTask = new PrerenderTask();
                mPrerenderTask.execute(poiData);
            }
        }
    }

    private Bitmap createRuler() {
        String[] letters = {
            "N", "E", "S", "W"
        };
        float letterWidth = 16.0f * App.DENSITY;
        float textY = 12.0f * App.DENSITY;
        int width = getWidth();
        float topLine = 7.0f * App.DENSITY;
        float bottomLine = 12.0f * App.DENSITY;
        // Each quarter holds one letter cell and 13 gaps, so it spans width / 4 (integer
        // division); at density 1 and width 320 the gap is (80 - 16) / 13 ≈ 4.92 px.
        float gaps = (width / 4 - letterWidth) / 13.0f;
        int height = (int)(16.0f * App.DENSITY);

        // One letter cell wider than the view, to fit a trailing N after the four quarters.
        Bitmap bitmap = Bitmap.createBitmap((int)(width + letterWidth), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTextSize(12.0f * App.SCALED_DENSITY);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        float x = 0;
        String letter;
        for (int i = 0; i < 4; ++i) {
            letter = letters[i];
            canvas.drawText(letter, x + letterWidth / 2.0f, textY, paint);
            x += letterWidth;

            // Draws 14 ticks per quarter, with the first right after the letter and the last 13
            // gaps later, where the next letter begins.
            for (int j = 0; j < 14; ++j) {
                canvas.drawLine(x, topLine, x, bottomLine, paint);
                if (j == 13)
                    continue;
                x += gaps;
            }
        }

        letter = letters[0];
        // Trailing N at x ≈ width, so the strip ends on north as it began.
        canvas.drawText(letter, x + letterWidth / 2.0f, textY, paint);

        // Crops half a letter cell from the left, so each letter's centre lands at 0, width/4,
        // width/2 and 3·width/4, matching bearings 0, 90, 180 and 270. The half-cut N at each edge
        // joins up when two rulers are placed side by side.
        return Bitmap.createBitmap(bitmap, (int)(letterWidth / 2.0f), 0, width, height);
    }

    private class PrerenderTask extends AsyncTask<CompassPOI, Void, Bitmap>  {
        @Override
        protected Bitmap doInBackground(final CompassPOI... data) {
            final float width = getWidth();
            final float height = getHeight();
            // Before layout the size is zero; returning null leaves the current strip in place.
            if (width <= 0.0f || height <= 0.0f) {
                return null;
            }

            final Paint paint = new Paint();
            final Bitmap bitmap = Bitmap.createBitmap((int)width * 2, (int)height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            Bitmap ruler = createRuler();
            float y = height - ruler.getHeight();
            canvas.drawBitmap(ruler, 0.0f, y, paint);
            // The second ruler copy one width to the right is what dispatchDraw scrolls into view
            // past 360°.
            canvas.drawBitmap(ruler, width, y, paint);
            ruler.recycle();

            if (data != null) {
                final Bitmap spot = BitmapFactory.decodeResource(getResources(), R.drawable.compass_spot);
                float size = spot.getWidth();

                CompassPOI highlighted = null;
                int i;

                // check if any items are highlighted
                for (i = 0; i < data.length; ++i) {
                    // The last highlighted entry in the array wins.
                    if (data[i].highlighted)
                        highlighted = data[i];
                }

                // to make highlighted item more visible, draw normal items at 25% alpha
                if (highlighted != null)
                    paint.setAlpha(64);

                float x;
                float iconSize;

                // draw notinviewport pois
                for (i = 0; i < data.length; ++i) {
                    // Skips the highlighted POI and in-viewport POIs that have an icon; everything
                    // else, including in-viewport POIs without an icon yet, is drawn as a dimmable
                    // spot.
                    if (data[i].highlighted || (data[i].inviewport && data[i].icon != null))
                        continue;
                    // Maps the bearing into [0, width); bearing -90 at width 360 gives -90, which
                    // becomes 270.
                    x = (data[i].bearing * width / 360.0f) % width;
                    if (x < 0.0f)
                        x += width;

                    canvas.drawBitmap(spot, x - size / 2.0f, (height - size) / 2.0f, paint);
                    canvas.drawBitmap(spot, x + width - size / 2.0f, (height - size) / 2.0f, paint);
                }

                // draw icons
                for (i = 0; i < data.length; ++i) {
                    if (!data[i].inviewport)
                        continue;
                    if (data[i].highlighted) {
                        highlighted = data[i];
                        continue;
                    }
                    x = (data[i].bearing * width / 360.0f) % width;
                    if (x < 0.0f)
                        x += width;
                    // Reads the icon under the same locks the widget takes when clearing icons,
                    // taking CompassPOI.class first and then ImageCache.lock, so a bitmap is not
                    // recycled mid-draw.
                    synchronized (CompassPOI.class) {
                        synchronized (ImageCache.lock) {
                            Bitmap icon = data[i].icon;
                            if (icon != null && !icon.isRecycled()) {
                                iconSize = icon.getWidth();
                                canvas.drawBitmap(icon, x - iconSize / 2.0f, (height - iconSize) / 2.0f, paint);
                                canvas.drawBitmap(icon, x + width - iconSize / 2.0f, (height - iconSize) / 2.0f, paint);
                            }
                        }
                    }
                }

                // draw highlighted on top
                paint.reset();
                if (highlighted != null) {
                    x = (highlighted.bearing * width / 360.0f) % width;
                    if (x < 0.0f)
                        x += width;

                    final Bitmap highlightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_highlight);
                    float highlightSize = highlightBitmap.getWidth();
                    canvas.drawBitmap(highlightBitmap, x - highlightSize / 2.0f, (height - highlightSize) / 2.0f, paint);
                    canvas.drawBitmap(highlightBitmap, x + width - highlightSize / 2.0f, (height - highlightSize) / 2.0f, paint);
                    highlightBitmap.recycle();

                    synchronized (CompassPOI.class) {
                        synchronized (ImageCache.lock) {
                            // A highlighted POI without a usable icon falls back to the plain spot
                            // on top of its highlight.
                            if (highlighted.icon == null || highlighted.icon.isRecycled()) {
                                canvas.drawBitmap(spot, x - size / 2.0f, (height - size) / 2.0f, paint);
                                canvas.drawBitmap(spot, x + width - size / 2.0f, (height - size) / 2.0f, paint);
                            }
                            else {
                                iconSize = highlighted.icon.getWidth();
                                canvas.drawBitmap(highlighted.icon, x - iconSize / 2.0f, (height - iconSize) / 2.0f, paint);
                                canvas.drawBitmap(highlighted.icon, x + width - iconSize / 2.0f, (height - iconSize) / 2.0f, paint);
                            }
                        }
                    }
                }

                spot.recycle();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            super.onPostExecute(result);

            synchronized (mPrerenderTaskSync) {
                // Cleared even on a null result, so the next prerender call can start a task.
                mPrerenderTask = null;
                if (result == null)
                    return;

                final Bitmap tmp = prerendered;
                prerendered = result;

                // The old strip is recycled only after the new one is installed, under the lock
                // that detach also takes.
                if (tmp != null)
                    tmp.recycle();
            }

            invalidate();
        }
    }
}
