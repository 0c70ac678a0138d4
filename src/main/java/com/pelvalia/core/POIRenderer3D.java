/*
 * Draws a POI's 3D model with OpenGL. It picks between a full model and an optional reduced model
 * by the on-screen size that getViewSize gives for the object. Model renderers come from the
 * ModelProvider by URL: resetObject requests them, and drawObject checks again on every frame. The
 * first time a model becomes available, drawObject sets up its textures on the GL context and
 * starts the state-0 animations. The model drawn last is kept in rendered, which intersect uses to
 * hit-test a ray against its transformed bounding box.
 */
package com.pelvalia.core;

import android.content.Context;
import android.text.TextUtils;

import com.pelvalia.data.FTPoi;
import com.pelvalia.data.POI;
import com.pelvalia.util.MathUtil;
import com.pelvalia.util.OrientedBoundingBox;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders 3D models into OpenGL view
 */
public class POIRenderer3D extends POIRenderer {
	private final static String TAG = "layar.POIRenderer3D";
	private final static boolean DEBUG = false;

	private String mReducedUrl;
	private String mFullUrl;

	/**
	 * Size threshold in view units. Without a reduced model, the full model is drawn only above
	 * it. With a reduced model, the reduced model is drawn only above it. getIconScale also scales
	 * small objects up to it.
	 */
	protected static final float REDUCED_MIN_VIEWSIZE_3D = 20.0f;

	/**
	 * Set by hasReduceModel. It is true only when the reduced URL is non-empty and differs from
	 * the full URL.
	 */
	private boolean hasReduced;

	private final ModelProvider mModelProvider;

	private ModelRenderer fullModel;
	private ModelRenderer reducedModel;
	/**
	 * The model drawn by the last successful drawObject call. intersect returns -1 while it is
	 * null.
	 */
	private ModelRenderer rendered;

	/**
	 * Set only for FTPoi. It makes drawObject enable GL_NORMALIZE instead of GL_RESCALE_NORMAL.
	 */
	private boolean forceNormalize = false;

	public POIRenderer3D(Context context, POI poi, ModelProvider modelProvider) {
		super(context, poi);

		this.mModelProvider = modelProvider;
		this.mModelProvider.setStatusHelper(mStatus);

		if (poi instanceof FTPoi) {
			forceNormalize = true;
		}

		// drawObject turns the throbber on while a needed model is still being fetched, and off
		// when the provider reports the model as missed.
		showThrobber = false;

		// Called for its side effect: it fills mReducedUrl, mFullUrl and hasReduced before the
		// first draw.
		hasReduceModel();
	}

	@Override
	public void resetTextures() {
		super.resetTextures();

		if (fullModel != null) {
			fullModel.reloadTextures();
		}

		if (reducedModel != null) {
			reducedModel.reloadTextures();
		}
	}

	/**
	 * Recomputed on each call. If mPoi.object is null, the URL fields keep their earlier values
	 * and the result is false. For example, a reduced URL of "" or one equal to the full URL also
	 * gives false.
	 */
	public boolean hasReduceModel() {
		hasReduced = false;
		if (mPoi.object != null) {
			mReducedUrl = mPoi.object.reducedURL;
			mFullUrl = mPoi.object.url;
			if (!TextUtils.isEmpty(mReducedUrl) && !mReducedUrl.equals(mFullUrl)) hasReduced = true;
		}

		return hasReduced;
	}

	@Override
	protected void resetObject() {
		super.resetObject();

		if (hasReduceModel()) {
			reducedModel = mModelProvider.getModelRenderer(mReducedUrl);
		}

		fullModel = mModelProvider.getModelRenderer(mFullUrl);
	}

	@Override
	protected boolean needUpdate(POI poi) {
		boolean res = super.needUpdate(poi);

		// check if object should be fetched
		if (!res) {
			if (poi.object != null && mPoi.object != null) {
				// The 2D/3D object comparison runs only when the base check found nothing and both
				// the old and the new POI carry an object.
				res = _needUpdate2D3D(poi);
			}
		}

		return res;
	}

	@Override
	protected boolean drawObject(GL10 gl, boolean focus, float opacity) {
		if (mPoi.object == null || mPoi.object.url == null) {
			return false;
		}

		// Full-model threshold. With a reduced model: a view size of 150 draws the full model, and
		// 50 falls through to the reduced branch (50 > 20). Without one: 25 draws the full model,
		// and 15 draws nothing.
		float fullSize = hasReduced ? 100.0f : REDUCED_MIN_VIEWSIZE_3D;

		final float fixedScale = getViewSize(mPoi.object.size);
		// Replaced by GL_NORMALIZE below when forceNormalize is set or the transformation reports
		// a uniform scale.
		int GL_NORMALIZE = GL10.GL_RESCALE_NORMAL;

		synchronized (this) {
			if (fixedScale > fullSize) {
				// view size above the full threshold -> display full model
				if (fullModel == null && mModelProvider.hasModelRenderer(mFullUrl)) {
					fullModel = mModelProvider.getModelRenderer(mFullUrl);
					if (fullModel != null) {
						fullModel.initTextures(gl);
						mPoi.animations.startAnimations(0);
					}
				}
				if (fullModel != null) {
					gl.glPushMatrix();

					applyTransform();
					applyAnimations();

					// Returning here pops the matrix pushed above before leaving.
					if (deleted) {
						gl.glPopMatrix();
						return true;
					}

					transformationState.apply(gl);
					if (forceNormalize || transformationState.hasUniformScale()) {
						GL_NORMALIZE = GL10.GL_NORMALIZE;
					}

					gl.glEnable(GL_NORMALIZE);
					fullModel.draw(gl, opacity);
					gl.glDisable(GL_NORMALIZE);
					// Remembered so that intersect tests against the model that is actually on
					// screen.
					rendered = fullModel;

					gl.glPopMatrix();

					return true;
				} else if (mModelProvider.isMissed(mFullUrl)) {
					showThrobber = false;
				}
				else if (!mModelProvider.isFetched(mFullUrl)) {
					showThrobber = true;
					if (hasReduced && reducedModel == null && !mModelProvider.isFetched(mReducedUrl)) {
						reducedModel = mModelProvider.getModelRenderer(mReducedUrl);
					}

					fullModel = mModelProvider.getModelRenderer(mFullUrl);


				}
			}

			// Also reached when the full branch drew nothing, for example because the full model
			// is missed or still loading.
			if (hasReduced && fixedScale > REDUCED_MIN_VIEWSIZE_3D) {
				if (reducedModel == null && mModelProvider.hasModelRenderer(mReducedUrl)) {
					reducedModel = mModelProvider.getModelRenderer(mReducedUrl);
					if (reducedModel != null) {
						reducedModel.initTextures(gl);
						mPoi.animations.startAnimations(0);
					}
				}

				if (reducedModel != null) {
					gl.glPushMatrix();

					applyAnimations();
					applyTransform();
					transformationState.apply(gl);

					if (forceNormalize || transformationState.hasUniformScale()) {
						GL_NORMALIZE = GL10.GL_NORMALIZE;
					}

					gl.glEnable(GL_NORMALIZE);
					reducedModel.draw(gl, opacity);
					gl.glDisable(GL_NORMALIZE);
					rendered = reducedModel;
					gl.glPopMatrix();

					return true;
				} else if (mModelProvider.isMissed(mReducedUrl)) {
					showThrobber = false;
				}
				else if (!mModelProvider.isFetched(mReducedUrl)) {
					showThrobber = true;
					reducedModel = mModelProvider.getModelRenderer(mReducedUrl);
				}
			}


			// Nothing was drawn this frame, for example because the view size is at or below 20.
			return false;
		}
	}

	/**
	 * The order is: uniform scale, then a rotation about z by the negated bearing when rel is set,
	 * then the axis rotation when its angle is non-zero.
	 */
	private void applyTransform() {
		if (mPoi.transform != null) {
			transformationState.scale(mPoi.transform.scale, mPoi.transform.scale, mPoi.transform.scale);
			if(mPoi.transform.rel)
				transformationState.rotate(-mPoi.bearing, 0, 0, 1);
			if(mPoi.transform.rotateAngle != 0){
				transformationState.rotate(mPoi.transform.rotateAngle, mPoi.transform.rotateAxis[0], mPoi.transform.rotateAxis[1], mPoi.transform.rotateAxis[2]);
			}
		}
	}

	@Override
	protected float intersect(float[] cameraPos, float[] rayEnd) {
		// Builds the matrix from transformationState, maps the eight bounding-box corners through
		// it, and takes their per-axis min and max as the box. It then casts a normalized ray from
		// cameraPos toward rayEnd.
		if (rendered != null) {
			float[] matrix = new float[16];
			MathUtil.matrixIdentity(matrix);
			transformationState.apply(matrix);

			float[][] corners = new float[8][4];
			// Corner index bits choose the max side: bit 2 for x, bit 1 for y, bit 0 for z. For
			// example, corner 5 is (maxX, minY, maxZ).
			corners[0][0] = corners[1][0] = corners[2][0] = corners[3][0] = rendered.boundingBoxMin[0];
			corners[4][0] = corners[5][0] = corners[6][0] = corners[7][0] = rendered.boundingBoxMax[0];
			corners[0][1] = corners[1][1] = corners[4][1] = corners[5][1] = rendered.boundingBoxMin[1];
			corners[2][1] = corners[3][1] = corners[6][1] = corners[7][1] = rendered.boundingBoxMax[1];
			corners[0][2] = corners[2][2] = corners[4][2] = corners[6][2] = rendered.boundingBoxMin[2];
			corners[1][2] = corners[3][2] = corners[5][2] = corners[7][2] = rendered.boundingBoxMax[2];
			// w = 1 so that the translation in the matrix applies to the corners.
			corners[0][3] = corners[1][3] = corners[2][3] = corners[3][3] = 1;
			corners[4][3] = corners[5][3] = corners[6][3] = corners[7][3] = 1;

			float[] min = new float[3];
			float[] max = new float[3];
			float[][] outputCorners = new float[8][4];

			for (int i = 0; i < 8; i++) {
				MathUtil.matrixVectorMultiply(matrix, corners[i], outputCorners[i]);
				for (int j = 0; j < 3; j++) {
					// i == 0 seeds min and max with the first corner, because the arrays start at
					// zero.
					if (i == 0 || outputCorners[i][j] < min[j]) min[j] = outputCorners[i][j];
					if (i == 0 || outputCorners[i][j] > max[j]) max[j] = outputCorners[i][j];
				}
			}

			OrientedBoundingBox obb = new OrientedBoundingBox(min, max);

			float[] rayDir = new float[3];

			MathUtil.vectorSubstract(rayEnd, cameraPos, rayDir);
			MathUtil.vectorNormalize(rayDir);

			return obb.nearestRayIntersection(cameraPos, rayDir);

		}
		return -1;
	}

	@Override
	public float getIconScale() {
		float res = 1f;
		if (mPoi.transform != null) {
			res = mPoi.transform.scale;
		}

		// True once the full renderer is available and, when a reduced model exists, the reduced
		// renderer too. Size clamping applies only while that is not the case.
		boolean noModel = mModelProvider.hasModelRenderer(mFullUrl) &&
				((hasReduced && mModelProvider.hasModelRenderer(mReducedUrl)) || !hasReduced);

		if (!noModel) {
			final float sz = mPoi.object.size;
			// small objects look huge. so scale them to look right
			final float ovs = getViewSize(sz);
			// The result replaces the transform scale. For example, a view size of 10 gives 20 /
			// 10 = 2. Above the layer maximum, the result is the maximum divided by the view size.
			if (ovs < REDUCED_MIN_VIEWSIZE_3D) {
				res = REDUCED_MIN_VIEWSIZE_3D / getViewSize(sz);
			} else if (ovs > LayerRenderer.getMaxPoiSize()) {
				res = LayerRenderer.getMaxPoiSize() / getViewSize(sz);
			}
		}

		return res;
	}

	public void setLightingEnabled(boolean value) {
		mModelProvider.setLightingEnabled(true);
		
		// Each model that is currently held receives the value.
		if (fullModel != null) {
			fullModel.setLightingEnabled(value);
		}

		if (reducedModel != null) {
			reducedModel.setLightingEnabled(value);
		}
	}

	@Override
	public void startAnimation(int state) {
		// state 0 animations are started once the model has been loaded
		if (state != 0) {
			super.startAnimation(state);
		}
	}

	/**
	 * Releases the provider's data for this POI and clears all three references. intersect returns
	 * -1 until a model is drawn again.
	 */
	public void cleanModels() {
		mModelProvider.cleanData(mPoi);
		fullModel = null;
		reducedModel = null;
		rendered = null;
		System.gc();
	}
}
