package com.pelvalia.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.pelvalia.App;
import com.pelvalia.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	private static final String TAG = "ImageUtils";

	/**
	 * All four corners should be rounded.
	 */
	public static final int CORNER_ALL = 15;
	public static final int CORNER_TOP_LEFT = 1;
	public static final int CORNER_TOP_RIGHT = 2;
	public static final int CORNER_BOTTOM_LEFT = 4;
	public static final int CORNER_BOTTOM_RIGHT = 8;

	private ImageUtils() {
		/* Disallow the creation of this class */
	}

	/**
	 * Recycles source after drawing, so callers must not use it afterwards; the result takes the
	 * mask's size.
	 */
	public static Bitmap prepareLayerIcon(final Bitmap source, final Resources resources) {

		/* Load the mask */
		final Bitmap mask = BitmapFactory.decodeResource(resources, R.drawable.icon_overlay_alpha);
		final float d = App.DENSITY;

		/* Create canvas */
		final Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Paint paint = new Paint();

		canvas.drawBitmap(mask, 0, 0, paint);
		mask.recycle();
		// From here on pixels land only where the mask already painted alpha, which clips the icon
		// to the mask shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		// apply filtering for non-1:1 scaling
		paint.setFilterBitmap(true);

		if (source != null && !source.isRecycled()) {
			final int w = source.getWidth();
			final int h = source.getHeight();
			final Rect base = new Rect(0, 0, w, h);
			// A 64x64 dp box with a 1 dp inset, scaled by screen density.
			final RectF icon = new RectF(1 * d, 1 * d, 65 * d, 65 * d);

			// keep the aspect ratio by centering the icon along its shorter side
			if (w < h) {
				// Example: a 32x64 source gives r = 32, so the box spans 17..49 dp horizontally
				// and stays centered.
				float r = 64f - (64f * w / h);
				icon.left = (1f + r / 2f) * d;
				icon.right = (65f - r / 2f) * d;
			} else if (w > h) {
				float r = 64f - (64f * h / w);
				icon.top = (1f + r / 2f) * d;
				icon.bottom = (65f - r / 2f) * d;
			}

			canvas.drawBitmap(source, base, icon, paint);
			source.recycle();
		}

		/* Get the overlay */
		final Bitmap overlay = BitmapFactory.decodeResource(resources, R.drawable.icon_overlay);
		final Paint overlayPaint = new Paint();

		/* Draw the overlay on the canvas */
		canvas.drawBitmap(overlay, 0, 0, overlayPaint);
		overlay.recycle();

		return result;
	}

	/**
	 * Same steps as prepareLayerIcon, but the source is stretched into a fixed 146x70 dp box
	 * without keeping its aspect ratio.
	 */
	public static Bitmap prepareGroupIcon(final Bitmap source, final Resources resources) {

		/* Load the mask */
		final Bitmap mask = BitmapFactory.decodeResource(resources, R.drawable.group_mask);
		final float d = App.DENSITY;

		/* Create canvas */
		final Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Paint paint = new Paint();

		canvas.drawBitmap(mask, 0, 0, paint);
		mask.recycle();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		// apply filtering for non-1:1 scaling
		paint.setFilterBitmap(true);

		if (source != null && !source.isRecycled()) {
			final int w = source.getWidth();
			final int h = source.getHeight();
			final Rect base = new Rect(0, 0, w, h);
			final RectF icon = new RectF(2 * d, 2 * d, 148 * d, 72 * d);

			canvas.drawBitmap(source, base, icon, paint);
			source.recycle();
		}

		/* Get the overlay */
		final Bitmap overlay = BitmapFactory.decodeResource(resources, R.drawable.group_border);
		final Paint overlayPaint = new Paint();

		/* Draw the overlay on the canvas */
		canvas.drawBitmap(overlay, 0, 0, overlayPaint);
		overlay.recycle();

		return result;
	}

	/**
	 * Create a bitmap with rounded corners
	 * 
	 * @param source
	 *            image to draw into the rounded shape, may be null
	 * @param cornerFlags
	 *            flags marking which corners are to be rounded
	 * @param width
	 *            width of the result
	 * @param height
	 *            height of the result
	 * @param cornerSize
	 *            radius of the rounded corners
	 * @return the new Bitmap
	 */
	public static Bitmap getRoundedCornerBitmap(final Bitmap source, int cornerFlags, final int width, final int height, final int cornerSize) {
		// Uses a white background shape.
		return getRoundedCornerBitmap(source, cornerFlags, width, height, cornerSize, Color.WHITE);
	}

	/**
	 * The background shape is painted first so the later SRC_ATOP draw keeps only its pixels;
	 * source is not recycled here.
	 */
	public static Bitmap getRoundedCornerBitmap(final Bitmap source, int cornerFlags, final int width, final int height, final int cornerSize, final int backgroundColor) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		paint.setColor(backgroundColor);

		// prepare canvas for transfer
		final RectF rect = new RectF(0, 0, width, height);
		// Equal to CORNER_ALL: one rounded rect covers the whole bitmap.
		if (cornerFlags == 15) {
			canvas.drawRoundRect(rect, (float) cornerSize, (float) cornerSize, paint);
		} else {
			if ((cornerFlags & CORNER_TOP_LEFT) == CORNER_TOP_LEFT) {
				// Each quadrant is drawn on its own; a rounded quadrant also rounds its inner
				// corners, which the neighbouring quadrants cover by reaching cornerSize
				// past the midline.
				rect.set(0, 0, width / 2 + cornerSize, height / 2);
				canvas.drawRoundRect(rect, (float) cornerSize, (float) cornerSize, paint);
			} else {
				rect.set(0, 0, width / 2 + cornerSize, height / 2 + cornerSize);
				canvas.drawRect(rect, paint);
			}

			if ((cornerFlags & CORNER_TOP_RIGHT) == CORNER_TOP_RIGHT) {
				rect.set(width / 2 - cornerSize, 0, width, height / 2);
				canvas.drawRoundRect(rect, (float) cornerSize, (float) cornerSize, paint);
			} else {
				rect.set(width / 2 - cornerSize, 0, width, height / 2 + cornerSize);
				canvas.drawRect(rect, paint);
			}

			if ((cornerFlags & CORNER_BOTTOM_LEFT) == CORNER_BOTTOM_LEFT) {
				rect.set(0, height / 2, width / 2, height);
				canvas.drawRoundRect(rect, (float) cornerSize, (float) cornerSize, paint);
			} else {
				rect.set(0, height / 2 - cornerSize, width / 2 + cornerSize, height);
				canvas.drawRect(rect, paint);
			}
			if ((cornerFlags & CORNER_BOTTOM_RIGHT) == CORNER_BOTTOM_RIGHT) {
				rect.set(width / 2, height / 2, width, height);
				canvas.drawRoundRect(rect, (float) cornerSize, (float) cornerSize, paint);
			} else {
				rect.set(width / 2 - cornerSize, height / 2 - cornerSize, width, height);
				canvas.drawRect(rect, paint);
			}
		}

		// With no source the result is just the background shape.
		if (source == null) {
			return result;
		}

		/* Set the correct width and height */
		final int sw = source.getWidth();
		final int sh = source.getHeight();
		final Rect base = new Rect(0, 0, sw, sh);
		final Rect icon = new Rect(0, 0, width, height);

		// A source smaller in both sides is centered at its own size, not scaled up.
		if (sw < width && sh < height) {
			final float halfSourceWidth = (float)(sw / 2);
			final float halfSourceHeight = (float)(sh / 2);
			final float halfWidth = (float)(width / 2);
			final float halfHeight = (float)(height / 2);

			icon.left = (int)(halfWidth - halfSourceWidth);
			icon.right = (int)(halfWidth + halfSourceWidth);
			icon.top = (int)(halfHeight - halfSourceHeight);
			icon.bottom = (int)(halfHeight + halfSourceHeight);
		} else if (sw <= sh) {
			// Integer math before the float: width 100, height 100, source 50x80 gives 100*50/80 =
			// 62, r = 38, so the image spans 20..81.
			float r = width - ((height * sw / sh));
			icon.left = (int) (1f + r / 2f);
			icon.right = (int) (width + 1 - r / 2f);
		} else if (sw > sh) {
			// Example: width 100, height 100, source 80x50 gives r = 38 and rows 20..81; a zero
			// source side would throw here.
			float r = height - ((width * sh / sw));
			icon.top = (int) (1f + r / 2f);
			icon.bottom = (int) (height + 1 - r / 2f);
		}

		// draw the source only where the background shape was painted
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(source, base, icon, paint);

		return result;
	}
	/**
	 * Create a bitmap from a byte array containing a previously taken camera
	 * picture.
	 * 
	 * @param data
	 *            to be converted to a Bitmap
	 * @param orientation
	 *            to be used to properly set the bitmap orientation
	 * @param preScale
	 *            set to true to scale down large images (saves on memory)
	 * @return the Bitmap as it will be shown/used
	 */
	public static Bitmap createBitmap(final byte[] data, final int orientation, boolean preScale) {

		// Returns null for a null or empty array.
		Bitmap result = null;

		if (data != null) {
			if (data.length != 0) {
				final BitmapFactory.Options opts = new BitmapFactory.Options();

				if (preScale) {
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, opts);

					// Set a new scale
					// The reference size of the biggest side is hardcoded to 480 pixels
					int scale = 1;
					final int biggestSize = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
					final int maxSize = 480;

					// Calculate the scale
					scale = biggestSize / maxSize;
					if (scale > 1) {
						// Lowered by one so the decoded side stays at or above 480 instead of
						// dropping below it.
						scale--;
					} else if (scale == 0) {
						scale = 1;
					}

					opts.inSampleSize = scale;
					opts.inJustDecodeBounds = false;
				}

				// Decode the bitmap
				final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

				// A null decode result makes applyRotation throw NullPointerException.
				result = applyRotation(bm, orientation);

			}
		}

		return result;
	}
	
	/**
	 * Rotates a bitmap depending on the orientation parameter
	 * 
	 * @param bm
	 *            the image to rotate.
	 * @param orientation
	 *            the orientation of the rotation.
	 * @return the rotated image
	 * @throws IllegalArgumentException
	 *             if the bounds of the new bitmap are invalid.
	 * @throws NullPointerException
	 *             if the specified bitmap is null.
	 */
	public static Bitmap applyRotation(final Bitmap bm, final int orientation) {
		final Matrix matrix = new Matrix();

		// Any value other than 0 to 3 leaves the identity matrix, giving an unrotated copy.
		switch (orientation) {
		case 0:
			matrix.postRotate(180);
			break;

		case 1:
			matrix.postRotate(90);
			break;

		case 2:
			matrix.postRotate(0);
			break;

		case 3:
			matrix.postRotate(270);
			break;
		}

		// Always returns a new bitmap; bm is left for the caller to release.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
	}

	/**
	 * Convenience method to add a shadow on the borders of a Bitmap image.
	 * 
	 * @param sourceImage
	 *            Image to add a shadow to.
	 * @param reflectionHeight
	 *            size of shadow.
	 * @param resources
	 *            to get hold of the shadow drawable.
	 * @return Bitmap result image including the shadow.
	 */
	public static Bitmap createShadowedImage(final Bitmap sourceImage, final int reflectionHeight, final Resources resources) {
		Bitmap result = null;

		/* Check for null */
		if (sourceImage != null) {
			final Drawable shadowDrawable = resources.getDrawable(R.drawable.shadow_clue_gallery);

			/* Build the bitmap shadow */
			final int w = sourceImage.getWidth();
			final int h = sourceImage.getHeight();
			// The canvas grows by reflectionHeight in width and half of it in height; the image
			// sits centered horizontally and the shadow fills the lower band behind its bottom
			// edge.
			result = Bitmap.createBitmap(w + reflectionHeight, reflectionHeight / 2 + h, Bitmap.Config.ARGB_8888);
			final Paint paint = new Paint();

			final Canvas canvas = new Canvas(result);
			shadowDrawable.setBounds(new Rect(0, h - reflectionHeight / 2, w + reflectionHeight, reflectionHeight / 2 + h));
			shadowDrawable.draw(canvas);

			final Rect base = new Rect(reflectionHeight / 2, 0, reflectionHeight / 2 + w, h);

			canvas.drawBitmap(sourceImage, null, base, paint);

			/* Release resources */
			sourceImage.recycle();
		}

		return result;
	}

	/**
	 * Scales the image down so its biggest side fits maxSize and writes it to pathResult.
	 * 
	 * @param source
	 *            Bitmap
	 * @param pathResult
	 *            String
	 * @param maxSize
	 *            int
	 * @param isPng
	 *            boolean
	 * @return boolean
	 */
	public static boolean scaleImageExactly(final Bitmap source, final String pathResult, final int maxSize, final boolean isPng) {
		boolean result = false;
		FileOutputStream outputStream = null;
		Bitmap bm = null;
		try {
			final int w = source.getWidth();
			final int h = source.getHeight();
			// Images already within maxSize on both sides are written unscaled.
			if (w < maxSize && h < maxSize) {
				bm = source;
			} else {
				float r = 1;
				if (w > h) {
					r = w / (float) maxSize;
				} else {
					r = h / (float) maxSize;
				}
				// Example: 1000x500 with maxSize 250 gives r = 4 and a 250x125 result.
				bm = Bitmap.createScaledBitmap(source, (int) (w / r), (int) (h / r), false);
			}
			final File file = new File(pathResult);
			outputStream = new FileOutputStream(file);
			if (!isPng) {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
			} else {
				// The quality value is ignored for PNG.
				bm.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
			}
			try {
				outputStream.flush();
			} catch (IOException e) {
				// ignore
			}
			result = true;
		} catch (final FileNotFoundException e) {
			/* The result file could not be created */
		} catch (OutOfMemoryError e) {
			/* Not enough memory to scale the image */
		} finally {
			if (bm != null && !bm.isRecycled()) {
				// Also recycles source when it was used directly, so the caller's bitmap is gone
				// after this call in both paths.
				bm.recycle();
			}
			IOUtilities.closeStream(outputStream);
		}
		return result;
	}
}
