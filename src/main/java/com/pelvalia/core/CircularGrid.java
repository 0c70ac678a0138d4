/*
 * Builds a flat polar grid once, as a direct buffer of 16.16 fixed-point line vertices, and draws
 * it as translucent grey lines. The constructor fills 24 radial spokes and 20 concentric rings of
 * 24 chords each. draw() turns off texturing and depth writes around drawLines() and then turns
 * them back on.
 */
package com.pelvalia.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CircularGrid
{
	private static final int RINGS=20;
	private static final int SEGMENTS=24;
	private static final int INTERVAL=2;
	/**
	 * 24 spokes plus 24 × 20 ring chords, 504 lines in all.
	 */
	private static final int LINE_COUNT= SEGMENTS + SEGMENTS * RINGS;
	
	private final IntBuffer lineBuffer;  // Buffer for ground level grid 

	public static IntBuffer makeIntBuffer(int[] arr)
    {
    	ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
            bb.order(ByteOrder.nativeOrder());
            IntBuffer ib = bb.asIntBuffer();
            ib.put(arr);
            ib.position(0);
            return ib;
    }
    
	private int calculateX(float angle, float interval)
	{
		// Sine gives x, so angle 0 points along +y. Worked value: angle 90 with interval 2 gives 2
		// × 65536 = 131072.
		return (int)(Math.sin(Math.toRadians(angle)) * interval * (1<<16));
	}
    
	private int calculateY(float angle, float interval)
	{
		return (int)(Math.cos(Math.toRadians(angle)) * interval * (1<<16));
	}

	public CircularGrid() {
		// Six ints per line: two vertices of x, y, z.
		int[] lineInts = new int[3 * 2 * LINE_COUNT];
        
        float degInterval = 360f/SEGMENTS;
        // Radial lines from the centre outwards
        int pos = 0;
		for (int i = 0; i < SEGMENTS; i++) {
			lineInts[pos++] = 0;
			lineInts[pos++] = 0;
			lineInts[pos++] = 0;
			// Spokes are 40 units long, which matches the outermost ring radius of 20 × 2.
			lineInts[pos++] = calculateX(i*degInterval, 40f);
			lineInts[pos++] = calculateY(i*degInterval, 40f);
			lineInts[pos++] = 0;
		}
        
        // Concentric rings, one line per segment
        for (int i = 1; i <= RINGS; i++) {
			for (int j = 0; j < SEGMENTS ; j++) {
				lineInts[pos++] = calculateX(j*degInterval, INTERVAL * i);
				lineInts[pos++] = calculateY(j*degInterval, INTERVAL * i);
				lineInts[pos++] = 0;
				// For the last segment (j = 23) the end angle is 360°, which closes the ring back
				// onto its start point.
				lineInts[pos++] = calculateX((j+1)*degInterval, INTERVAL * i);
				lineInts[pos++] = calculateY((j+1)*degInterval, INTERVAL * i);
				lineInts[pos++] = 0;
			}
		}
        
        lineBuffer = makeIntBuffer(lineInts);
	}
	
	
	public void draw(GL10 gl, float alpha)
    {
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            // The translucent lines do not write depth, so they never hide geometry drawn after
            // them.
            gl.glDepthMask(false);
        gl.glLineWidthx(1<<16);
        // 1<<15 is 0.5 in 16.16 fixed point, giving mid grey; alpha is 0x3333 × alpha, roughly 0.2
        // at full fade.
        gl.glColor4x(1<<15, 1<<15, 1<<15, (int)(0x3333 * alpha));
        drawLines(gl);
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
	
	
	//Draws the distance lines included in every layar grid
		public void drawLines(GL10 gl)
		{
			// Draw Lines
	        gl.glVertexPointer( 3, GL10.GL_FIXED, 0, lineBuffer);
	        // Two vertices per line, 1008 vertices in total.
	        gl.glDrawArrays(GL10.GL_LINES, 0, 2 * LINE_COUNT);
			
		}
}
