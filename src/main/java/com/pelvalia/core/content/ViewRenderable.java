package com.pelvalia.core.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.pelvalia.data.POI;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders an Android View as a GL texture. Subclasses supply the view through createView.
 */
public abstract class ViewRenderable extends Abstract2DRenderable
{
	private static final String TAG = ViewRenderable.class.getSimpleName();

	private View view;
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;
	private int pixelWidth;
	private int pixelHeight;

	/**
	 * Creates a Bitmap whose sides are the view's sizes rounded up to powers
	 * of two. The view is drawn on that bitmap, which is uploaded to openGL
	 * as the texture. The view itself is created, measured and laid out on
	 * the UI thread.
	 */
	public ViewRenderable(final Context context, Handler uiHandler, final POI poi, int pixelWidth, int pixelHeight)
	{
		super(1);

		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;

		// Example: 50x100 gives a 64x128 bitmap.
		bitmap = Bitmap.createBitmap(roundToPower2(pixelWidth), roundToPower2(pixelHeight), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();

		// These are float divisions. With a size that is already a power of two up to 1024, the
		// result is 1.
		float cropX = (float) pixelWidth / roundToPower2(pixelWidth);
		float cropY = (float) pixelHeight / roundToPower2(pixelHeight);
		setTextureCrop(cropX, cropY);

		// View creation and layout must run on the UI thread. Until the posted task runs, view is
		// null and updateTexture skips the frame.
		uiHandler.post(new Runnable() {
			@Override
			public void run()
			{
				view = createView(context, poi);
				view.setDrawingCacheEnabled(true);
				// EXACTLY forces the view to the requested pixel size, whatever its content wants.
				view.measure(View.MeasureSpec.makeMeasureSpec(ViewRenderable.this.pixelWidth, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(ViewRenderable.this.pixelHeight, View.MeasureSpec.EXACTLY));
				view.layout(0, 0, ViewRenderable.this.pixelWidth, ViewRenderable.this.pixelHeight);
			}
		});
	}
	
	@Override
	protected void initTexture(GL10 gl) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		textureId = textures[0];

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		// MIN and MAG filters
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// WRAP
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Draws the view's drawing cache onto the bitmap and uploads the bitmap
	 * as the texture.
	 */
	@Override
	protected void updateTexture(GL10 gl) {
		// The view may not be created yet because the UI-thread task has not run.
		if (view == null) {
			Log.d(TAG, "view == null");
			return;
		}

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glColor4f(1, 1, 1, 1);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		// Clear the background color of the bitmap
		canvas.drawColor(0x00000000, android.graphics.PorterDuff.Mode.CLEAR);

		Bitmap bitmap1 = view.getDrawingCache();
		// The drawing cache can be null, for example before the first layout. In that case a
		// cleared, transparent texture is uploaded.
		if(bitmap1 != null) {			
			canvas.drawBitmap(bitmap1, 0, 0, paint);
		}
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	@Override
	protected int roundToPower2(int n)
	{
		// Returns the smallest power of two >= n, between 2 and 1024. Example: 300 gives 512.
		// Inputs over 1024 still give 1024, and n <= 2 gives 2.
		int s = 2;
		if (n > 512)
		{
			s = 1024;
		} else if (n > 256) {
			s = 512;
		} else if (n > 128) {
			s = 256;
		} else if (n > 64) {
			s = 128;
		} else if (n > 32) {
			s = 64;
		} else if (n > 16) {
			s = 32;
		} else if (n > 8) {
			s = 16;
		} else if (n > 4) {
			s = 8;
		} else if (n > 2) {
			s = 4;
		}

		return s;
	}

	/**
	 * Create a View that will be drawn onto a canvas of pixelWidth x
	 * pixelHeight, each rounded up to the next power of two. A View of the
	 * size 50x100 will result in a bitmap of 64x128.
	 * 
	 * @param context
	 * @param poi
	 *            The POI (accessor to the POIObject) is passed through in order
	 *            to enable dynamic creation of View-Objects based on the
	 *            POI-Data.
	 * @return the view to render
	 */
	protected abstract View createView(Context context, POI poi);
}
