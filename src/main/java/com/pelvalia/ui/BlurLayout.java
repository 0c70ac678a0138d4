/*
 * Draws its children blurred: they are rendered into an offscreen ARGB bitmap, which is
 * box-blurred and then copied to the real canvas. The bitmap and its canvas are kept between
 * frames and rebuilt only when the view's size changes. The blur is a sliding-window average of
 * every channel, run along rows and then along columns.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class BlurLayout extends FrameLayout {

	private Canvas canvas;

	private Paint paint = new Paint();
	private Bitmap bitmap;

	public BlurLayout(Context context) {
		super(context);
	}

	public BlurLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlurLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas outCanvas) {
		Log.w("TAG", "paint");

		// Bitmap.createBitmap throws for a zero width or height, so this relies on being drawn
		// only after layout gives a non-zero size.
		if (bitmap == null || bitmap.getWidth() != getWidth()
				|| bitmap.getHeight() != getHeight()) {
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}

		paint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.INNER));

		// Children go to the offscreen canvas instead of outCanvas, so nothing reaches the screen
		// unblurred.
		super.dispatchDraw(canvas);

		// Radius 5 averages up to 11 pixels per pass, away from the edges.
		Blur.blur(bitmap, 5);

		outCanvas.drawBitmap(bitmap, 0, 0, null);
	}

	private static class Blur {
		public static void blur(Bitmap src, int radius) {
			int w = src.getWidth();
			int h = src.getHeight();
			int[] source = new int[w * h];
			int[] dest = new int[w * h];
			src.getPixels(source, 0, w, 0, 0, w, h);
			// Two passes of the same row box blur. Each writes its rows transposed, so the second
			// pass, with w and h swapped, blurs the columns and turns the image back.
			blurHorizontal(source, dest, w, h, radius);
			blurHorizontal(dest, source, h, w, radius);
			// After the second pass the result lies in source in the original orientation, which
			// is why source is written back.
			src.setPixels(source, 0, w, 0, 0, w, h);
		}

		private static void blurHorizontal(int[] source, int[] dest, int w,
				int h, int radius) {
			int totA = 0, totR = 0, totG = 0, totB = 0;
			int count = 0;
			int startOffset = 0;
			int endOffset = 0;
			// Clamping keeps the priming window inside a short row: for w = 3 and radius 5 it
			// becomes 2.
			radius = Math.min(radius, w - 1);

			for (int y = 0; y < h; y++) {
				count = 0;
				totA = totR = totG = totB = 0;
				startOffset = y * w;
				endOffset = y * w;
				// Primes the window with pixels 0..radius; at the left edge the count is only
				// radius + 1, and dividing by count keeps edge averages from darkening.
				for (int x = 0; x <= radius; x++) {
					int pixel = source[x + startOffset];
					// Unsigned shift so an opaque alpha stays 255 instead of turning negative.
					int a = (pixel & 0xff000000) >>> 24;
					int r = (pixel & 0x00ff0000) >> 16;
					int g = (pixel & 0x0000ff00) >> 8;
					int b = pixel & 0x000000ff;
					totA += a;
					totR += r;
					totG += g;
					totB += b;
					count++;
				}
				dest[y] = ((totA / count << 24) + (totR / count << 16)
						+ (totG / count << 8) + (totB / count));
				for (int x = 1; x < w; x++) {
					// Removes the pixel that left the window on the left; for w = 10 and radius 5
					// this starts at x = 6.
					if (x - radius - 1 >= 0) {
						int pixel = source[x - radius - 1 + startOffset];
						int a = (pixel & 0xff000000) >>> 24;
						int r = (pixel & 0x00ff0000) >> 16;
						int g = (pixel & 0x0000ff00) >> 8;
						int b = pixel & 0x000000ff;
						totA -= a;
						totR -= r;
						totG -= g;
						totB -= b;
						count--;
					}
					// Adds the pixel entering on the right; near the right edge none is added, so
					// count shrinks again.
					if (x + radius < w) {
						int pixel = source[x + radius + endOffset];
						int a = (pixel & 0xff000000) >>> 24;
						int r = (pixel & 0x00ff0000) >> 16;
						int g = (pixel & 0x0000ff00) >> 8;
						int b = pixel & 0x000000ff;
						totA += a;
						totR += r;
						totG += g;
						totB += b;
						count++;
					}
					// Each channel average is below 256, so the shifted fields never overlap;
					// index x * h + y stores the row as a column.
					dest[x * h + y] = ((totA / count << 24)
							+ (totR / count << 16) + (totG / count << 8) + (totB / count));
				}
			}
		}

	}

}
