/*
 * Base for flat textured quads. A unit square centred at the origin, shared by all instances, is
 * drawn with each instance's texture coordinates and texture id after a TransformationState
 * stretched by the aspect ratio is applied. render calls the subclass's initTexture once, until
 * resetTextures clears the flag, and brackets the draw with updateTexture and resetTexture, which
 * subclasses may override. intersect maps the same square through the transformation for ray
 * picking, while touch, billboarding and resource clearing default to off or no-op.
 */
package com.pelvalia.core.content;

import android.view.MotionEvent;

import com.pelvalia.core.animation.TransformationState;
import com.pelvalia.util.MathUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class Abstract2DRenderable implements ContentRenderable {
    private static final String TAG = Abstract2DRenderable.class.getSimpleName();
    public static boolean LOW_TEXTURE_SIZE = false;

    protected boolean visible;
    /**
     * Built once in the static block and read by every instance's glVertexPointer call.
     */
    protected static FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected int textureId;
    protected boolean textureInitialized;

    private float aspect = 1;

    static {
        // Corners run bottom-left, bottom-right, top-left, top-right, so 4 vertices form two
        // triangles as a GL_TRIANGLE_STRIP; setTextureCrop lists its coordinates in the same
        // order.
        float[] squareCoords = { -0.5f, -0.5f, 0.0f, // bottom left
                0.5f, -0.5f, 0.0f, // bottom right
                -0.5f, 0.5f, 0.0f, // top left
                0.5f, 0.5f, 0.0f, // top right
        };
        // initialize vertex byte buffer for shape coordinates
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(squareCoords.length * 4);
        // GL pointer calls read direct buffers in native byte order, and position 0 makes the draw
        // start at the first vertex.
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        vertexBuffer.position(0);
    }
    
    public Abstract2DRenderable(float aspect) {
        this.aspect = aspect;
        // The default crop is the whole texture, with u and v both running 0 to 1.
        setTextureCrop(1, 1);
    }
    
    @Override
    public void render(GL10 gl, TransformationState transformationState,
            float opacity, float brightness, boolean focused, int variant) {
        // If the texture hasn't been prepared, it will be now
        if (!textureInitialized) {
            // Texture creation waits for the first render, where a GL object is at hand;
            // resetTextures sets the flag back so the next render builds it again.
            initTexture(gl);
            textureInitialized = true;
        }
        
        // The push here and the pop after drawing keep this quad's translation, rotation and scale
        // out of later draws.
        gl.glPushMatrix();
        
        // Apply the aspect ratio
        transformationState.scale(aspect, 1, 1);
        
        // Apply the transformation
        transformationState.apply(gl);
        
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        // Bind the texture
        updateTexture(gl);
        
        // Set brightness
        gl.glColor4f(brightness, brightness, brightness, 1f);
        
        // Load the vertices to the buffer
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        // Load the texture coordinates to the buffer
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        
        // Actually paint
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        
        // Reset brightness to default
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glPopMatrix();

        // Runs after the pop so a subclass can undo texture state it set in updateTexture.
        resetTexture(gl);
    }
    
    protected abstract void initTexture(GL10 gl);
    
    /**
     * Bottom vertices take yMax and top vertices take yMin, so v is flipped against the vertex y
     * and the texture's first row lands at the top of the quad.
     */
    protected void setTextureCrop(float xMin, float xMax, float yMin, float yMax) {
        //The objects texture coordinates
        float texCoords[] = {
                // Mapping coordinates for the vertices
                xMin, yMax,
                xMax, yMax,
                xMin, yMin,
                xMax, yMin
        };
        
        // initialize byte buffer for the draw list
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuf.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
    }
    
    /**
     * Crops from 0 in both directions, so setTextureCrop(0.5f, 1) shows only the left half in u.
     */
    protected void setTextureCrop(float xCrop, float yCrop) {
        setTextureCrop(0, xCrop, 0, yCrop);
    }

    protected void setTextureAspectRatio(float aspect) {
        this.aspect = aspect;
    }
    
    @Override
    public float intersect(float[] near, float[] far, TransformationState transformationState) {
        // The transformation is replayed onto an identity matrix, and the four square corners (w =
        // 1) are mapped through it. rayIntersectsPlane then tests the ray against the transformed
        // quad, and its result is returned as is.
        float[] transform = new float[16];
        MathUtil.matrixIdentity(transform);
        transformationState.apply(transform);
        float[][] c = new float[4][4];
        c[0][0] = -0.5f;
        c[0][1] = -0.5f;
        c[0][2] = 0.f;
        c[0][3] = 1.f;
        c[1][0] = 0.5f;
        c[1][1] = -0.5f;
        c[1][2] = 0.f;
        c[1][3] = 1.f;
        c[2][0] = -0.5f;
        c[2][1] = 0.5f;
        c[2][2] = 0.f;
        c[2][3] = 1.f;
        c[3][0] = 0.5f;
        c[3][1] = 0.5f;
        c[3][2] = 0.f;
        c[3][3] = 1.f;
        
        float[][] cW = new float[4][4];
        for (int i = 0; i < 4; i++) {
            MathUtil.matrixVectorMultiply(transform, c[i], cW[i]);
        }
        return MathUtil.rayIntersectsPlane(near, far, cW);
    }

    @Override
    public float getContentSize() {
        return 1;
    }
    
    @Override
    public int getScaleMode() {
        return SCALE_MODE_SIZE;
    }
    
    protected void updateTexture(GL10 gl) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    }
    
    protected void resetTexture(GL10 gl) {}
    
    @Override
    public boolean isBillboard() {
        return false;
    }

    @Override
    public boolean isUprightInGeo() {
        return true;
    }
    
    @Override
    public boolean isTouchEnabled() {
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
    
    @Override
    public void clearResources() {
        // Default impl does nothing
    }

    @Override
    public void resetTextures() {
        // Only the flag is cleared; initTexture runs again on the next render.
        textureInitialized = false;
    }
    
    /**
     * Only 4 through 512 count, so 2, 1 and 1024 return false.
     */
    protected static boolean isPower2(int x) {
        return (x == 512 || x == 256 || x == 128 || x == 64 || x == 32 || x == 16 || x == 8 || x == 4);
    }

    /**
     * Round a number to a nearby power of 2, between 2 and 512
     * 
     * @param v Number to round
     * @return a power of 2 close to {@code v}
     */
    protected int roundToPower2(int v) {
        // Each threshold is 1.5 times the smaller power, so 200 gives 256, 100 gives 128 and 400
        // gives 512. Anything at most 3, including zero and negatives, gives 2, and no result
        // exceeds 512.
        return (v > 384 ? 512 : (v > 192 ? 256 : (v > 96 ? 128 : (v > 48 ? 64 : (v > 24 ? 32 : (v > 12 ? 16 : (v > 6 ? 8 : (v > 3 ? 4 : 2))))))));
    }

    @Override
    public void setVisibile(boolean visibile) {
        this.visible = visibile;
    }

}
