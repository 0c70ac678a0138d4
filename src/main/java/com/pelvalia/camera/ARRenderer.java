package com.pelvalia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.pelvalia.core.LayerRenderer;
import com.pelvalia.util.MyConfig;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * ARRenderer as abstract base class used for rendering Augmented Reality. In
 * contrast to a normal Renderer the onDrawFrame method has been divided in two
 * stages: drawing AR Contents (meaning a 3D augmentation) and drawing UI (menu
 * or any other 2D overlay)
 */
public abstract class ARRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = ARRenderer.class.getSimpleName();
    protected CameraManager cameraManager;
    protected LayerRenderer.ScreenshotListener screenshotListener = null;

    protected int view[] = new int[4];

    public ARRenderer(Context context, CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /***
     * Called to draw the 3D Augmentation
     */
    public abstract void onDrawARContents(GL10 gl, String[] trackableIDs);

    /***
     * Called to draw the UI overlay
     */
    public abstract void onDrawUI(GL10 gl);

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        view[2] = width;
        view[3] = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    /**
     * Requests a screenshot; the listener receives the bitmap with the next
     * drawn frame and is then cleared.
     */
    public void requestScreenshot(LayerRenderer.ScreenshotListener screenshotListener) {
        this.screenshotListener = screenshotListener;
    }

    /**
     * Draws the AR contents and the UI, then the camera background through
     * the CameraRenderer. If a screenshot was requested, it is taken first.
     */
    @Override
    public final void onDrawFrame(GL10 gl) {
        // Setup frame and return the image IDs that were found
        String[] trackableIDs = cameraManager.trackingManager.setupDisplayFrame();

        // A pending screenshot is rendered into the same framebuffer before this frame's clear, so
        // the visible frame below overwrites it; the listener is dropped after one call, so each
        // request yields exactly one bitmap.
        if (screenshotListener != null) {
            screenshotListener.screenshotReady(drawScreenshot(gl, trackableIDs));
            // reset screenshotListener
            screenshotListener = null;
        }

        // Clear image
        gl.glDepthMask(true);
        gl.glClearColor(0f, 0f, 0f, 0f); // enables transparency!.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Enable Z-buffer test
        gl.glEnable(GL10.GL_DEPTH_TEST);

        // Enable alpha blending
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        onDrawARContents(gl, trackableIDs);
        onDrawUI(gl);

        // disable Z-buffer test
        gl.glDisable(GL10.GL_DEPTH_TEST);
        // The camera image is drawn after the AR contents; this blend lets it show only where the
        // destination alpha is still low, which is why the clear colour above uses alpha 0.
        gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_ALPHA, GL10.GL_ONE);

        // Reset OpenGL stuff relative to the camera view
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // The correction matrix rotates and scales the full-screen camera quad so the preview
        // fills the surface without distortion.
        gl.glLoadMatrixf(cameraManager.getCameraCorrectionMatrix(), 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Draw camera view
        CameraRenderer camera = cameraManager.getCameraRenderer();
        // The camera renderer exists only after a preview has started, so frames drawn before that
        // show no background.
        if (camera != null) {
            camera.draw(gl);
        }

    }

    /**
     * The same as onDrawFrame(GL10 gl) but without the UI overlay; the result
     * is read back into a bitmap.
     */
    private Bitmap drawScreenshot(GL10 gl, String[] trackableIDs) {
        // Clear image
        gl.glDepthMask(true);
        gl.glClearColor(0f, 0f, 0f, 0f); // enables transparency!.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Enable Z-buffer test
        gl.glEnable(GL10.GL_DEPTH_TEST);

        // Enable alpha blending
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        onDrawARContents(gl, trackableIDs);
        // the UI overlay is not part of a screenshot

        // disable Z-buffer test
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_ALPHA, GL10.GL_ONE);

        // Reset OpenGL stuff relative to the camera view
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadMatrixf(cameraManager.getCameraCorrectionMatrix(), 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Draw camera view
        CameraRenderer camera = cameraManager.getCameraRenderer();
        if (camera != null) {
            camera.draw(gl);
        }

        // view[0] and view[1] are never set here and stay 0, so the whole surface from the origin
        // is read back.
        Bitmap tempBitmap = savePixels(view[0], view[1], view[2], view[3], gl);

        return tempBitmap;

    }

    /**
     * Reads the GL pixels and flips them vertically into an Android bitmap.
     */
    public static Bitmap savePixels(int x, int y, int w, int h, GL10 gl) {
        Log.d(TAG, "saving pixeld to bitmap");
        // Sized for y + h rows because glReadPixels below reads from row 0 up to y + h; with y = 0
        // this is exactly w * h.
        int b[] = new int[(y + h) * w];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, 0, w, y + h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // GL rows start at the bottom, so row i is written to row h - 1 - i to flip the image
        // upright.
        for (int i = 0, k = 0; i < h; i++, k++) { // remember, that OpenGL bitmap is incompatible
                                                  // with Android bitmap
            for (int j = 0; j < w; j++) {         // and so we need to translate it.
                int pix = b[i * w + j];
                // Swaps the red and blue bytes while keeping alpha and green, turning GL RGBA byte
                // order into the packed ARGB ints Bitmap expects; e.g. 0xFF0000FF becomes
                // 0xFFFF0000.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // When this flag is set, the pixel is copied unchanged without the red/blue swap.
                if(MyConfig.OPENGL_SCREENSHOT_SWAPCOLORS){
                    bt[(h - k - 1) * w + j] = pix;
                }
                else bt[(h - k - 1) * w + j] = pix1;
            }
        }

        Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
        return sb;
    }

}
