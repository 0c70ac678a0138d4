/*
 * Full-screen OpenGL surface for the scene: it asks for an RGBA config with a depth buffer, makes
 * the window surface translucent, and wraps each GL interface in MatrixTrackingGL before handing
 * it to the supplied renderer. On resume it requests a frame when rendering is on demand, and it
 * takes focus.
 */
package com.pelvalia.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL;

/**
 * GL surface view that draws the scene through the given
 * <code>Renderer</code>.
 */


public class ARView extends GLSurfaceView
{
    @SuppressWarnings("unused")
	private static final String TAG = "ARView";

	public ARView(Context context, Renderer renderer) 
    {
        super(context);
        
        // 8 bits each for red, green, blue and alpha, 16-bit depth, no stencil; the alpha bits let
        // the translucent surface show what lies behind it.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0); 
        
        GLWrapper glWrapper = new GLWrapper() { 
        	public GL wrap(GL gl) { 
        	return new MatrixTrackingGL(gl); 
        	} 
        };
        setGLWrapper(glWrapper);
        
        // setup alpha channel for transparency
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        
        setRenderer(renderer);
    }

    
	@Override
	public void onResume()
	{
		super.onResume();
		// In on-demand mode nothing would be drawn after resuming until something asked for a
		// frame, so one is requested here.
		if (getRenderMode() == RENDERMODE_WHEN_DIRTY)
		{
			requestRender();
		}
		requestFocus();
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}

}
