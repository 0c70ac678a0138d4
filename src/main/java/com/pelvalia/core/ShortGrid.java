/*
 * Builds a square ground grid clipped to a circle of radius 40 units, stored once as 16.16
 * fixed-point line vertices, and draws it as translucent grey lines. The constructor emits four
 * chords for each of 20 offsets, then the two axes through the origin. draw() disables texturing
 * and depth writes before drawLines().
 */
package com.pelvalia.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ShortGrid
{
	/**
	 * 20 steps × 4 chords + 2 axis lines = 82.
	 */
	private static final int LINE_COUNT=82;
	private static final int LINE_INTERVAL=2;
	private static final int LINE_STEPS=20;
	/**
	 * 20 × 2 units = 40 units, scaled to 16.16 fixed point.
	 */
	private static final int LINE_RANGE = LINE_STEPS * LINE_INTERVAL * (1<<16);
	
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
    
	private int cuttOff(int line, int range)
	{
		// Both arguments are converted from fixed point to plain units before the circle maths.
		double dLine = line / (float)(1<<16);
		double dRange = range / (float)(1<<16);
		// Half chord length, truncated to whole units before scaling
		int k = (int)Math.sqrt(dRange * dRange - dLine * dLine) * (1<<16);
		return (int)k;
	}

	public ShortGrid() {
		int[] lineInts = new int[3 * 2 * LINE_COUNT];
        // Square grid lines clipped to the circular range
        int pos = 0;
        // The offset starts at the full range for i = 0 and shrinks by 2 units per step, down to 2
        // units at i = 19; offset 0 is covered by the axes added after the loop.
        for (int i = 0, interval = LINE_RANGE;i < LINE_STEPS;i++, interval = LINE_RANGE - i * LINE_INTERVAL * (1<<16)) {
            int cut = cuttOff(interval, LINE_RANGE);

        	// line no. 1 (horizontal, at -interval)
            lineInts[pos++] = -cut;
            lineInts[pos++] = -interval;
            lineInts[pos++] = 0;
            
            lineInts[pos++] = cut;
            lineInts[pos++] = -interval;
            lineInts[pos++] = 0;

            // line no. 2 (horizontal, at +interval)
            lineInts[pos++] = -cut;
            lineInts[pos++] = interval;
            lineInts[pos++] = 0;
            
            lineInts[pos++] = cut;
            lineInts[pos++] = interval;
            lineInts[pos++] = 0;
            
            // line no. 3 (vertical, at -interval)
            lineInts[pos++] = -interval;
            lineInts[pos++] = -cut;
            lineInts[pos++] = 0;
            
            lineInts[pos++] = -interval;
            lineInts[pos++] = cut;
            lineInts[pos++] = 0;

            // line no. 4 (vertical, at +interval)
            lineInts[pos++] = interval;
            lineInts[pos++] = -cut;
            lineInts[pos++] = 0;
            
            lineInts[pos++] = interval;
            lineInts[pos++] = cut;
            lineInts[pos++] = 0;
		}
        // The two axes run the full diameter, from −40 to +40 units along x and along y.
        lineInts[pos++] = -LINE_RANGE;
        lineInts[pos++] = 0;
        lineInts[pos++] = 0;
        
        lineInts[pos++] = LINE_RANGE;
        lineInts[pos++] = 0;
        lineInts[pos++] = 0;

        lineInts[pos++] = 0;
        lineInts[pos++] = -LINE_RANGE;
        lineInts[pos++] = 0;
        
        lineInts[pos++] = 0;
        lineInts[pos++] = LINE_RANGE;
        lineInts[pos++] = 0;
        
        lineBuffer = makeIntBuffer(lineInts);
	}
	
	
	public void draw(GL10 gl, float alpha)
    {
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDepthMask(false);
        gl.glLineWidthx(1<<16);
        // Same colour as CircularGrid: mid grey with alpha 0x3333 × alpha.
        gl.glColor4x(1<<15, 1<<15, 1<<15, (int)(0x3333 * alpha));
        drawLines(gl);
		// Only the depth mask is restored; texturing and the texture-coordinate array stay
		// disabled when this returns.
		gl.glDepthMask(true);
    }
	
	
	//Draws the distance lines included in every layar grid
		public void drawLines(GL10 gl)
		{
			// Draw Lines
	        gl.glVertexPointer( 3, GL10.GL_FIXED, 0, lineBuffer);
	        // Two vertices per line, 164 vertices in total.
	        gl.glDrawArrays(GL10.GL_LINES, 0, 2 * LINE_COUNT);
			
		}

}
