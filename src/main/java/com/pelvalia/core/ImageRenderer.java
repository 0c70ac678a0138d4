package com.pelvalia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import com.pelvalia.util.MathUtil;
import com.pelvalia.util.OrientedBoundingBox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A renderableObject that simply shows an Image.
 *
 *
 */
public class ImageRenderer {

  private static final String TAG = ImageRenderer.class.getSimpleName();


  /** Quad vertices */
  private final FloatBuffer mVertexBuffer;
  private final FloatBuffer mTextureBuffer;

  private int resourceId = -1;

  private Bitmap bitmap;

  private int textureId;

  private boolean initialized;

  /** set when the image source changes, so the previous texture can be deleted on upload */
  private boolean textureReplaced;

  /** default attributes for rendering */
  private float scale = 1.0f;
  private float[] color = new float[]{1.0f, 1.0f, 1.0f};
  private float opacity = 1.0f;

  private float angle, rotX, rotY, rotZ;
  /**image dimensions*/
  private float height;
  private float width;
  /**position*/
  private float x,y,z;

  /**Path to an image file, which we can decode*/
  private String bitmapPath;

  /**current context*/
  protected Context context;


	public ImageRenderer(Context context, float width, float height){
		this.context = context;
		this.width = width;
		this.height = height;

    /** The initial vertex definition */

    float[] vertices = new float[] {
        -0.5f, -0.5f,  0.0f,
         0.5f, -0.5f,  0.0f,
        -0.5f,  0.5f,  0.0f,
         0.5f,  0.5f,  0.0f,
    };

float[] texture = {
        //Mapping coordinates for the vertices
        0.0f, 1.0f,
        1.0f, 1.0f,
				0.0f, 0.0f,
        1.0f, 0.0f
    };

ByteBuffer vbb;
ByteBuffer tbb;

  vbb = ByteBuffer.allocateDirect(vertices.length * 4);
    vbb.order(ByteOrder.nativeOrder());
    mVertexBuffer = vbb.asFloatBuffer();
    mVertexBuffer.put(vertices);
    mVertexBuffer.position(0);

    tbb = ByteBuffer.allocateDirect(texture.length * 4);
    tbb.order(ByteOrder.nativeOrder());
    mTextureBuffer = tbb.asFloatBuffer();
    mTextureBuffer.put(texture);
    mTextureBuffer.position(0);
  }


	public ImageRenderer(Context context, float width, float height, int resourceId ){
    this(context, width, height);
    this.resourceId = resourceId;
  }

  public ImageRenderer(Context context, float width, float height, String bitmapPath){
    this(context, width, height);
    this.bitmapPath = bitmapPath;
  }

  public ImageRenderer(Context context, float width, float height, Bitmap bitmap){
    this(context, width, height);
    this.bitmap = bitmap;
  }

  /**
   * Draws our ImageRenderer
   * @param gl
   */
  public void draw(GL10 gl){

		//don't draw if opacity is zero
		if (opacity == 0) return;

		// Texture upload is deferred to the first draw, because a GL context is needed;
		// resetTextures forces a re-upload, for example after the context is lost.
		if (initialized == false){
			initTexture(gl);
		}

		/** Enable the vertex and texture state */
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		//set render flags
		gl.glColor4f(color[0], color[1], color[2], opacity);

		/** Bind the texture according to the set texture ID */
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		gl.glPushMatrix();

		gl.glTranslatef(x,y,z);

		if(angle != 0)
			gl.glRotatef(angle, rotX, rotY, rotZ);

		gl.glScalef(width*scale, height*scale, 1);

		//Point to our buffers
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

		//Draw the vertices as triangle strip
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

    gl.glPopMatrix();

		//reset color
		gl.glColor4f(1, 1, 1, 1);
  }

	public void setResource(int resource) {
		this.resourceId  = resource;
		textureReplaced = true;
		resetTextures();
	}

  public void setBitmap(Bitmap bitmap){
    // The previous bitmap is recycled only when it is being replaced by a different object.
    if (this.bitmap != null && this.bitmap != bitmap)
      this.bitmap.recycle();
    this.bitmap = bitmap;
    textureReplaced = true;
    resetTextures();
  }

  public void setBitmapPath(String bitmapPath){
    this.bitmapPath = bitmapPath;
    textureReplaced = true;
    resetTextures();
  }

	public void resetTextures() {
    initialized = false;
	}

  /**
   * Rounds up to the power of two nearest on a roughly 1.5x midpoint, not a strict ceiling. For
   * example, 100 becomes 128, but 400 becomes 512 and anything above 384 is capped at 512.
   */
  private static int roundToPower2(int v){
    //ceiling
    return (v>384)? 512:
            (v>192)? 256:
            (v>96)?  128:
            (v>48)?  64:
            (v>24)?  32:
            (v>12)?  16:
            (v>6)?   8:
            (v>3)?   4: 2;
  }

  /**
   * A size of 2 or above 512 counts as not a power of two here, so it gets rescaled.
   */
  private static boolean isPower2(int v){
    return (v==512 ||
            v==256 ||
            v==128 ||
            v==64 ||
            v==32 ||
            v==16 ||
            v==8 ||
            v==4);
  }

/**
 * Initiates the ImageRenderers texture.
 * If a bitmap object is set, this is used as a texture.
 * Else, if a bitmapPath is set, then the texture is loaded from this string.
 * Else, if a resourceId is set (!=-1) then the texture is loaded from the
 * application's resource using the resourceId.
 * @param gl
 */
	private void initTexture(GL10 gl){

		//Load the texture for the square
    Bitmap mip = bitmap;
    // The source is chosen in this order: an explicit bitmap, then the file path, then the
    // resource id.
    if (mip == null)
    {
      if (bitmapPath != null)
        mip = BitmapFactory.decodeFile(bitmapPath);
      else if (resourceId != -1)
        mip = BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    
  // When no image can be obtained, initialized stays false and loading is retried on every draw.
  if (mip != null) {
      //generate texture id
      if (textureReplaced && textureId != 0)
        gl.glDeleteTextures(1, new int[]{textureId}, 0);
      textureReplaced = false;
      int[] textures = new int[1];
      gl.glGenTextures(1, textures, 0);

			textureId = textures[0];

      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

      gl.glEnable(GL10.GL_TEXTURE_2D);

      //add texture
      gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

      //texture filtering
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

      //texture wrapping
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			// The bitmap is rescaled to power-of-two sides before upload; a resized copy replaces
			// mip but the source bitmap is not recycled here.
			if (!isPower2(mip.getWidth()) || !isPower2(mip.getHeight())){
				mip = Bitmap.createScaledBitmap(mip, roundToPower2(mip.getWidth()), roundToPower2(mip.getHeight()), true);
			}

			//upload the texture image
			if (mip != null)
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mip, 0);
			else
    Log.e(TAG, "No texture: " + bitmapPath);

			int error = gl.glGetError();

			// GL errors are only logged, and the texture is still marked initialized.
			if (error > GL10.GL_NO_ERROR){
				Log.d(TAG, "GL error string: "+GLU.gluErrorString(error));
			}

      initialized = true;
    }
	}

  public void setOpacity(float opacity){
    this.opacity = opacity;
  }

  public void setScale(float scale){
    this.scale = scale;
  }

  public void setRotation(float angle, float x, float y, float z){
    this.angle = angle;
    rotX = x;
    rotY = y;
    rotZ = z;
  }

  public void setColor(float r, float g, float b){
    color[0] = r;
    color[1] = g;
    color[2] = b;
  }

  public void setPosition(float x, float y, float z){
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public float intersect(float[] near, float[] far){
		// The box spans the quad's width and height centred on its position, at unscaled size,
		// with a depth of 10 behind it.
		OrientedBoundingBox obB = new OrientedBoundingBox(
              new float[]{x-width/2,y-height/2,z,},
							new float[]{x+width/2,y+height/2,z+10,}	);

		float []dir = new float[3];
		MathUtil.vectorSubstract(far, near, dir);
		MathUtil.vectorNormalize(dir);

		return obB.nearestRayIntersection(near, dir);
	}

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }
}
