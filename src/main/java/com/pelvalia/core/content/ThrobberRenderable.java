/*
 * Draws a loading spinner as two textured quads that share one static texture and static vertex
 * buffers, turning in opposite directions at a rate taken from the wall clock. The static init
 * builds the buffers and uploads the circle bitmap. render calls init whenever throbberReady is
 * false, so clear and resetTextures only drop the flag, and the next render rebuilds everything on
 * the GL thread. intersect tests a ray against an axis-aligned box around the transformed quad
 * corners.
 */
package com.pelvalia.core.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import com.pelvalia.R;
import com.pelvalia.core.animation.TransformationState;
import com.pelvalia.util.MathUtil;
import com.pelvalia.util.OrientedBoundingBox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ThrobberRenderable implements ContentRenderable {
	
	/**
	 * Milliseconds for one full turn of the first ring.
	 */
	private final static int THROBBER_SPEED = 2000; 
	
	private static FloatBuffer vertexBuffer;
	private static FloatBuffer texCoordBuffer;
	/**
	 * Shared by every instance. It is only meaningful while throbberReady is true.
	 */
	private static int textureId = 0;
	private static boolean throbberReady = false;
	private Context context;
	
	public static void init(Context context, GL10 gl)
	{
		float[] vertices = {
		        -0.5f, -0.5f, 0.0f,  // 0. left-bottom
		        0.5f, -0.5f, 0.0f,   // 1. right-bottom
		        -0.5f,  0.5f, 0.0f,  // 2. left-top
		        0.5f,  0.5f, 0.0f   // 3. right-top
		};
		
		// Four bytes per float, in a direct buffer with native byte order, as the GL10 pointer
		// calls expect.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		// t is 1 at the bottom vertices and 0 at the top ones, so the bitmap's first row maps to
		// the top of the quad.
		float[] texCoords = {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f
		};
		
		ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = tbb.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);
		
		
		// generate texture
		int[] textures = new int[1];
		// Each call to init generates a new texture name and stores it in textureId.
		gl.glGenTextures(1, textures, 0);
		
		//bind texture
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		// MIN and MAG filters
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// WRAP
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		
		Bitmap textureImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_circle_opacity_80); 
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, textureImage, 0);

		textureId = textures[0];
		throbberReady = true;
	}
	
	public static void clear() {
		throbberReady = false;
	}
	
	public static boolean isThrobberReady() {
		return throbberReady;
	}
	
	public ThrobberRenderable(Context context) {
		this.context = context;
	}
	
	@Override
	public float getContentSize() {
		return 1;
	}

	@Override
	public int getScaleMode() {
		return 1;
	}

	@Override
	public boolean isLoadingRenderable() {
		return true;
	}

	@Override
	public void setVisibile(boolean visible) {
	}

	@Override
	public boolean isBillboard() {
		return true;
	}

	@Override
	public boolean isUprightInGeo() {
		return true;
	}

	@Override
	public void render(GL10 gl, TransformationState transformationState, float opacity, float radialFalloffFactor, boolean uprightInGeo, int viewport) {
		
		// Lazy set-up means the first render, and the first render after clear or resetTextures,
		// rebuilds the shared texture.
		if(!throbberReady) {
			init(context, gl);
		}
		
		// Enable vertex buffer and texture coordinate buffer
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		// Enable textures
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);		
		
		// set color
		gl.glColor4f(1f, 1f, 1f, opacity);
		
		// Set vertex and texture coordinate pointers
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);		
				
		
		// draw first ring, rotating forward
		gl.glPushMatrix();
		
		// The scale and rotate calls change the passed-in state directly, and the second ring
		// builds on these changes.
		transformationState.scale(0.8f, 0.8f, 1);
		
		// For example, a clock value ending in 1500 gives diff 1500 and angle 360 * 1500 / 2000 =
		// 270 degrees.
		float diff = (System.currentTimeMillis() % THROBBER_SPEED);
		float angle = 360f * diff / THROBBER_SPEED; 
		
		transformationState.rotate(angle, 0, 0, 1);
		transformationState.apply(gl);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();		
		
		// draw second ring, rotating backward; scale and rotation add to the first
		gl.glPushMatrix();
		
		transformationState.scale(1.2f, 1.2f, 1);
		
		// Applied on top of the first ring's transform, the second ring ends up at scale 0.8 * 1.2
		// = 0.96 and net rotation angle - 2 * angle = -angle. It therefore turns at the same speed
		// in the other direction.
		transformationState.rotate(-2 * angle, 0, 0, 1);
		transformationState.apply(gl);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Resets the colour so later drawing is not tinted by this draw's opacity.
		gl.glColor4f(1, 1, 1, 1);
		gl.glPopMatrix();
		
	}

	@Override
	public void resetTextures() {
		throbberReady = false;
	}

	@Override
	public float intersect(float[] rayStartPointW, float[] rayEndPointW, TransformationState transformationState) {
				
		float[] modelMatrix = new float[16];
		MathUtil.matrixIdentity(modelMatrix);
		transformationState.apply(modelMatrix);

		float[][] rectPointsM = new float[4][4];
		rectPointsM[0][0] = -0.5f;
		rectPointsM[0][1] = -0.5f;
		rectPointsM[0][2] = 0;
		rectPointsM[0][3] = 1;
		rectPointsM[1][0] = 0.5f;
		rectPointsM[1][1] = -0.5f;
		rectPointsM[1][2] = 0;
		rectPointsM[1][3] = 1;
		rectPointsM[2][0] = -0.5f;
		rectPointsM[2][1] = 0.5f;
		// The top corners get z 0.001 instead of 0, so the four corners do not all share one z
		// value.
		rectPointsM[2][2] = 0.001f;
		rectPointsM[2][3] = 1;
		rectPointsM[3][0] = 0.5f;
		rectPointsM[3][1] = 0.5f;
		rectPointsM[3][2] = 0.001f;
		rectPointsM[3][3] = 1;
		
		float aabbMin[] = new float[3];
		float aabbMax[] = new float[3];
		
		float[][] rectPointsW = new float[8][4];
		for(int i = 0; i < 4; i++) {
			MathUtil.matrixVectorMultiply(modelMatrix, rectPointsM[i], rectPointsW[i]);
			for(int j= 0; j < 3; j++) {
				// i == 0 seeds min and max with the first corner. The arrays start at zero, and
				// that would otherwise count as a real coordinate.
				if(i == 0 || rectPointsW[i][j] < aabbMin[j]) {
					aabbMin[j] = rectPointsW[i][j];
				}				
				if(i == 0 || rectPointsW[i][j] > aabbMax[j]) {
					aabbMax[j] = rectPointsW[i][j];
				}
			}
		}
		
		float[] min = aabbMin;
		float[] max = aabbMax;
		
		// The box is built from world-space axis-aligned extremes of the transformed corners, not
		// from the quad's own orientation.
		OrientedBoundingBox rectOOBox = new OrientedBoundingBox(min, max);
		
		float[] dir = new float[3];
		// The ray direction runs from start to end and is normalized before the box test.
		MathUtil.vectorSubstract(rayEndPointW, rayStartPointW, dir);
		MathUtil.vectorNormalize(dir);
		return rectOOBox.nearestRayIntersection(rayStartPointW, dir);
	}
	
	@Override
	public boolean isTouchEnabled() {
		// Touch is turned off, and onTouchEvent always returns false.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void clearResources() {
	}
	
	
}
