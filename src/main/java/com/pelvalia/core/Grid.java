package com.pelvalia.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A Grid.
 *
 * 
 */
public class Grid {

	private final FloatBuffer lineBuffer;
	private final static int GRID_RADIUS = 8000;
	private final static int AXIS_LINE_COUNT = 225;

	/**
	 * Maps line 0..224 onto a sine arc, which spaces lines more tightly near the edges of the
	 * circle than at its centre.
	 */
	private float getPosForLineId(float lineid){
		return (float) Math.sin((lineid/(float)(AXIS_LINE_COUNT-1))*Math.PI) * GRID_RADIUS;
	}

  public Grid() {

		int currentLine = 0;

		// Only AXIS_LINE_COUNT*2 lines of 6 floats each are written, so just the first half of
		// this array is filled and drawn.
		float[] lines = new float[AXIS_LINE_COUNT*6*2*2]; //grid lines
		float posx = 0;
		float posy = 0;

		//foreach X position, lines go from top to bottom
		int count;
		for (count = 0; count < AXIS_LINE_COUNT; count++){
			posx = getPosForLineId(currentLine);
			posx = GRID_RADIUS - posx;

			//if we are below the midpoint (top-to-bottom), then we need to go from the opposite direction.
			if (currentLine < AXIS_LINE_COUNT/2) posx *= -1;

			//snap positions close to zero onto the axis
			if (Math.abs(posx) < 1) posx = 0;

			//x^2+y^2 = GRID_RADIUS^2
			//x = posx
			//y = +/- sqrt(GRID_RADIUS^2 - x^2)
			float correspondingY = (float)Math.sqrt(GRID_RADIUS*GRID_RADIUS - posx*posx);

			lines[(count*6)+0] = posx; //x
			lines[(count*6)+1] = -correspondingY; //y
			lines[(count*6)+2] = 0; //z
			lines[(count*6)+3] = posx; //x
			lines[(count*6)+4] = correspondingY; //y
			lines[(count*6)+5] = 0; //z

			currentLine++;
		}

		//reset the counter
		currentLine = 0;

		//foreach Y position, lines go from left to right
		for (; count < AXIS_LINE_COUNT*2; count++){
			posy = getPosForLineId(currentLine);
			posy = GRID_RADIUS - posy;

			//if we are below the midpoint (left-to-right), then we need to go from the opposite direction.
			if (currentLine < AXIS_LINE_COUNT/2) posy *= -1;

			//snap positions close to zero onto the axis
			if (Math.abs(posy) < 1) posy = 0;

			//x^2+y^2 = GRID_RADIUS^2
			//y = posy
			//x = +/- sqrt(GRID_RADIUS^2 - y^2)
			float correspondingX = (float)Math.sqrt(GRID_RADIUS*GRID_RADIUS - posy*posy);

			lines[(count*6)+0] = -correspondingX; //x
			lines[(count*6)+1] = posy; //y
			lines[(count*6)+2] = 0; //z
			lines[(count*6)+3] = correspondingX; //x
			lines[(count*6)+4] = posy; //y
			lines[(count*6)+5] = 0; //z

			currentLine++;
		}

		lineBuffer = makeFloatBuffer(lines);
	}

	/**
	 * Draws the Grid.
	 *
	 * @param gl
	 */
	public void draw(GL10 gl, float eyeHeight) {
		gl.glPushMatrix();

		// At an eye height of 1.75 the scale is 1, and every 6 units higher adds 1 to it, so 7.75
		// gives 2.
		float scale = ((eyeHeight-1.75f)/6.0f)+1; // 1.75 is avg humam eye height-- we assume steadily increasing order.
		gl.glScalef(scale, scale, 1.0f);

		//grid lines
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY); //Disable TextureCoords
    gl.glDisable(GL10.GL_TEXTURE_2D);

    // Depth writes are turned off so the translucent grid does not hide things drawn after it.
    gl.glDepthMask(false);

		gl.glLineWidth(1.0f);

		gl.glColor4f(0.5f, 0.5f, 0.5f, 0.2f);

		drawLines(gl);

		gl.glDepthMask(true);

		gl.glPopMatrix();

		// Texture state is restored here because other renderers rely on it being enabled.
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);//Re-enable TextureCoords
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Draws lines.
	 *
	 * @param gl
	 */
	public void drawLines(GL10 gl) {
		//Render the vertex array
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lineBuffer);
    // 225 lines per axis, times 2 axes, times 2 vertices per line, gives 900 vertices.
    gl.glDrawArrays(GL10.GL_LINES, 0, AXIS_LINE_COUNT * 2 * 2); //2 points per line, 2 dimensions.
	}

  /** The initialization function takes the input float array
  and copies it to a new FloatBuffer object.
  The function is only meant to return vertex buffers.
  */

  public static FloatBuffer makeFloatBuffer(float[] arr) {
    // Four bytes per float; native order is required for GL to read the buffer directly.
    ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer ib = bb.asFloatBuffer();  ib.put(arr);
    ((Buffer) ib).position(0);
    return ib;
  }

}
