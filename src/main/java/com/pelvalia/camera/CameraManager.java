/*
 * Opens the device camera, picks a preview size and focus mode, and passes each preview frame to
 * the tracking manager through background looper threads. setupCamera must run first. It starts
 * the threads, which open the camera, then applies parameters, fills the correction and projection
 * matrices, attaches a preview target and registers buffered preview callbacks. Each frame arrives
 * in onPreviewFrame; when the tracking manager accepts it, a message carrying its timestamp goes
 * to the tracking thread for processing. The renderer reads the correction matrix and the
 * CameraRenderer that startPreview creates. releaseCamera stops the preview, releases the camera
 * and quits the looper threads.
 */
package com.pelvalia.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.pelvalia.core.util.DeviceInfo;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.util.GLUtil;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.NativeUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the buffered preview callback registered in addVisionCallback. Its fields are written by
 * setupCamera and read by the preview callback and by the renderer.
 */
public class CameraManager implements Camera.PreviewCallback {
    private static final String TAG = CameraManager.class.getSimpleName();

    static {
        // Loaded once, when the class is first initialized, so they are in place before any
        // instance exists.
        NativeUtil.loadLibrary("ExtLibs");
        NativeUtil.loadLibrary("Helios");
        NativeUtil.loadLibrary("MiscUtil");
    }

    // Constants determining for the size of the image.
    // If either size is larger than the MAX_RESOLUTION, we downsize.
    private static final int MAX_RESOLUTION = 800;

    // Number of buffers to prevent GC
    private static final int NUM_BUFFERS = 2;

    /**
     * Each handler is created inside its own looper thread in startCameraThread and cleared by
     * stopCameraThread, so it stays null until that thread has run.
     */
    private TrackingHandler trackingHandler;
    private CameraHandler cameraHandler;
    private ConversionHandler conversionHandler;
    /**
     * Opened on the CameraThread, so the camera's callbacks, including onPreviewFrame, run on that
     * thread's looper. It is set to null after release or a failed setPreviewDisplay, and the null
     * checks below rely on that.
     */
    private Camera camera;

    public final TrackingManager trackingManager;
    //Camera buffers for callbackbuffered images.
    private byte[][] buffers;
    /**
     * previewWidth and previewHeight come from the size chosen in setupCamera and drive the buffer
     * size, the intrinsics and every tracking call.
     */
    int screenWidth, screenHeight, previewWidth, previewHeight;
    /**
     * Maps the camera background into the viewport: a rotation for portrait screens plus a scale
     * that fills the screen. It stays identity until setParams runs.
     */
    private float[] cameraCorrectionMatrix;
    /**
     * Correction matrix times the perspective matrix, so AR content gets the same rotation and
     * scale as the camera background.
     */
    private float[] cameraProjectionMatrix;
    /**
     * 0 until setParams sees a portrait screen, then -90. It is not set back if a later call sees
     * landscape.
     */
    private float cameraRotationAngle;
    private CameraRenderer cameraRenderer;

    //for fast texture uploads
    private CameraSurface cameraSurface;
    /**
     * Offscreen preview target used from Honeycomb on, in place of a visible SurfaceHolder.
     */
    private SurfaceTexture cameraTexture;

    //to take screenshots
    private Camera.PreviewCallback previewFrameCallback;

    /**
     * Both matrices start as identity, so a renderer that reads them before setParams gets an
     * untransformed view rather than an all-zero matrix.
     */
    public CameraManager(TrackingManager trackingManager) {
        this.trackingManager = trackingManager;
        cameraCorrectionMatrix = new float[16];
        Matrix.setIdentityM(cameraCorrectionMatrix, 0);
        cameraProjectionMatrix = new float[16];
        Matrix.setIdentityM(cameraProjectionMatrix, 0);
    }

    /**
     * Each camera call has its own try block, so a failing stopPreview still lets release run.
     * Clearing the field makes repeated calls do nothing.
     */
    public void stopAndRelease() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // no harm
            }

            try {
                camera.release();
            } catch (Exception e) {
                // no harm
            }
            camera = null;
        }
    }

    /**
     * Null until startPreview runs with an open camera; ARRenderer checks for null before drawing.
     */
    public CameraRenderer getCameraRenderer() {
        return cameraRenderer;
    }

    /**
     * Uploads the newest Camera frames as textures to the GPU.
     */
    public void uploadCameraTexture() {
        // Does nothing when the manager was built without a tracking manager.
        if (trackingManager != null) {
            trackingManager.updateCameraTexture(previewWidth, previewHeight);
        }
    }

    public float getCameraRotationAngle() {
        return cameraRotationAngle;
    }

    public float[] getCameraCorrectionMatrix() {
        return cameraCorrectionMatrix;
    }

    public float[] getCameraProjectionMatrix() {
        return cameraProjectionMatrix;
    }

    public float getCameraAspectRatio() {
        // Width over height as a float; for example, 800x450 gives about 1.78. Before setupCamera
        // both are 0, and 0/0 in float gives NaN.
        return (float) previewWidth / previewHeight;
    }

    /**
     * Runs once per buffered preview frame. A pending one-shot frame callback sees the raw bytes
     * first and is then cleared.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (previewFrameCallback != null) {
            previewFrameCallback.onPreviewFrame(data, camera);
            previewFrameCallback = null;
        }
        long timestamp = trackingManager.getTimestamp();
        boolean frameSetupSuccessful = trackingManager.setupNewFrame(timestamp, data, previewWidth, previewHeight);
        if (frameSetupSuccessful) {

            // Send a new image task to the tracking task
            trackingHandler.removeMessages(0);
            // removeMessages drops a frame still waiting in the tracking queue, so the tracking
            // thread picks up only the newest timestamp instead of building a backlog. Message
            // code 0 matches MSG_PROCESS.
            trackingHandler.obtainMessage(0, timestamp).sendToTarget();

            // Only frames the tracking manager accepted go into the delay buffer, keyed by the
            // same timestamp the tracking thread receives.
            if (MyConfig.USE_CAMERA_DELAY) {
                //the image was setup successfully, so save it in the camera delay buffer
                trackingManager.addImageToRGBBuffer(timestamp);
            }
        }
        // Hands the buffer back to the camera's queue. With setPreviewCallbackWithBuffer, frames
        // arrive only while a queued buffer is free, so without this line previews would stop
        // after NUM_BUFFERS frames.
        camera.addCallbackBuffer(data);
    }

    /**
     * Requires an open camera. Using the long and short screen sides keeps orientation from
     * changing the chosen size. For example, a 1080x1920 portrait screen gives surfaceAspect 1.78.
     * With an 800x600 preview, cameraAspect is 1.33, so the matrix is rotated by -90 and scaled by
     * 1.78/1.33 ≈ 1.33 on y.
     */
    public Camera.Size setParams(Activity activity, boolean ftEnabled) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // This is the size of the screen we want to see the camera in
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Camera.Parameters parameters = camera.getParameters();

        // Max size along the longest viewport dimension.
        int surfaceLong = Math.max(width, height);
        int surfaceShort = Math.min(width, height);
        // Surface aspect is long/short display-dims
        float surfaceAspect = (float) surfaceLong / surfaceShort;

        // get a preview size
        Camera.Size size = getPreviewSize(parameters, surfaceLong, surfaceShort, surfaceAspect, ftEnabled);

        // camera aspect is long/short dims (e.g. 4:3 = 1.33)
        float cameraAspect = (float) size.width / size.height;

        // screenSizeViewportMatrix
        Matrix.setIdentityM(cameraCorrectionMatrix, 0);
        if (width < height) {
            cameraRotationAngle = -90;
            Matrix.rotateM(cameraCorrectionMatrix, 0, -90, 0, 0, 1);
        }

        // Stretches the axis where the camera is relatively short, so the preview fills the
        // surface and overflows on the other axis instead of leaving bars.
        if (cameraAspect > surfaceAspect) {
            Matrix.scaleM(cameraCorrectionMatrix, 0, cameraAspect / surfaceAspect, 1, 1);
        } else {
            Matrix.scaleM(cameraCorrectionMatrix, 0, 1, surfaceAspect / cameraAspect, 1);
        }

        float[] projection0 = new float[16];
        // The perspective uses the long and short screen sides together with the camera aspect, so
        // it is the same in either orientation. The rotation enters only through the correction
        // matrix in the product below.
        GLUtil.setCameraPerspectiveMatrix(projection0, Math.max(width, height), Math.min(width, height), cameraAspect);

        Matrix.multiplyMM(cameraProjectionMatrix, 0, cameraCorrectionMatrix, 0, projection0, 0);

        // Set preview size and focus mode
        parameters.setPreviewSize(size.width, size.height);

        List<String> matchingFocusModes = parameters.getSupportedFocusModes();
        Log.d(TAG, "Focus modes: " + Arrays.toString(parameters.getSupportedFocusModes().toArray()));
        Log.d(TAG, "Current Focus: " + parameters.getFocusMode());

        // continuous-picture is preferred. If neither continuous mode is supported, the current
        // focus mode is kept.
        if (matchingFocusModes.contains("continuous-picture"))
            parameters.setFocusMode("continuous-picture");
        else if (matchingFocusModes.contains("continuous-video"))
            parameters.setFocusMode("continuous-video");

        camera.setParameters(parameters);

        return size;
    }

    /**
     * Shrinks the screen size so its long side is at most MAX_RESOLUTION, keeping the ratio, then
     * may halve it before selectSize picks a supported size. For example, 1920x1080 becomes 800 x
     * (int)(1080*800/1920f) = 800x450.
     */
    protected Camera.Size getPreviewSize(Camera.Parameters parameters, int surfaceLong, int surfaceShort, float surfaceAspect, boolean ftEnabled) {

        // Limit the long dimension to MAX_RESOLUTION, keeping the aspect ratio.
        if (surfaceLong > MAX_RESOLUTION) {
            surfaceShort = (int) (surfaceShort * MAX_RESOLUTION / (float) surfaceLong);
            surfaceLong = MAX_RESOLUTION;
        }

        // If FT methods are used on a low-power device, half the size is
        // requested to keep every frame smooth
        Camera.Size previewSize;
        // Halving applies only with ftEnabled on a single-core device rated at 850 BogoMIPS or
        // less, so 800x450 would request 400x225.
        if (ftEnabled && NativeUtil.getCpuCount() < 2 && DeviceInfo.getSpeedRatingBogoMIPS() <= 850) {
            previewSize = getPreviewSize(parameters, surfaceLong / 2, surfaceShort / 2, surfaceAspect);
        } else {
            previewSize = getPreviewSize(parameters, surfaceLong, surfaceShort, surfaceAspect);
        }
        return previewSize;
    }

    /**
     * On failure the camera is released and nulled, so later null checks skip it. The exception is
     * logged, not thrown.
     */
    public void setHolder(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to set preview display", ioe);
            // Clean up before we bail
            camera.release();
            camera = null;
        }
    }

    /**
     * Creates the CameraRenderer on the first start; later starts reuse it and only reset its
     * textures.
     */
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
            if (cameraRenderer == null) {
                cameraRenderer = new CameraRenderer(this);
            } else
                cameraRenderer.resetTextures();
        }
    }

    public void stopPreview() {
        if (camera != null)
            camera.stopPreview();
    }

    /**
     * Reads the size back from the camera, so it reflects what setParams applied. It returns null
     * when no camera is open.
     */
    public Camera.Size getPreviewSize() {
        return camera != null ? camera.getParameters().getPreviewSize() : null;
    }

    /**
     * Returns 0 when no camera is open.
     */
    public int getPreviewFormat() {
        return camera != null ? camera.getParameters().getPreviewFormat() : 0;
    }

    /**
     * Sets intrinsics with the principal point at the preview centre and equal focal lengths of
     * 0.96 times the width. For 800x450 that gives fx = fy = 768, cx = 400, cy = 225. With an open
     * camera, it then queues NUM_BUFFERS buffers and registers this object as the buffered
     * callback.
     */
    public void addVisionCallback(int previewWidth, int previewHeight) {
        // Pivot point for the camera intrinsics matrix.
        float halfX = previewWidth / 2f;
        float halfY = previewHeight / 2f;
        // Focal lengths estimated from the preview width
        final float fx = previewWidth * 0.96f;
        final float fy = previewWidth * 0.96f;
        trackingManager.setCameraMatrix(fx, fy, halfX, halfY);

        if (camera != null) {
            //Allocate buffers for the preview callbacks to reduce cost.
            //Required for CallbackBuffers
            buffers = new byte[NUM_BUFFERS][];
            PixelFormat pFormat = new PixelFormat();
            Camera.Parameters param = camera.getParameters();
            PixelFormat.getPixelFormatInfo(param.getPreviewFormat(), pFormat);
            // Bytes = pixels × bits per pixel / 8. For an 800x450 preview in a 12-bit format such
            // as NV21, that is 800*450*12/8 = 540000.
            int bufSize = previewWidth * previewHeight * pFormat.bitsPerPixel / Byte.SIZE;
            for (int i = 0; i < NUM_BUFFERS; i++) {
                buffers[i] = new byte[bufSize];
                camera.addCallbackBuffer(buffers[i]);
            }

            camera.setPreviewCallbackWithBuffer(this);
        }
    }

    /**
     * Set a callback that will receive a preview frame when the next one arrives
     */
    public void getPreviewFrame(Camera.PreviewCallback callback) {
        // Ignored without an open camera. A second call before the next frame replaces the first
        // callback, and each set callback receives exactly one frame.
        if (camera != null) {
            previewFrameCallback = callback;
        }
    }

    /**
     * Do an auto focus which calls a callback with as soon as a new preview frame is available
     * the taken preview frame is returned by the callback
     */
    public void getAutoFocusedPreviewFrame(final Camera.PreviewCallback callback) {
        // The frame is requested only after focusing ends, whether or not it succeeded, so the
        // delivered frame follows the focus attempt.
        if (camera != null) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera focusedCamera) {
                    getPreviewFrame(callback);
                }
            });
        }
    }

    /**
     * Order matters. The threads open the camera, setParams needs the camera to choose sizes and
     * fill the matrices, and the preview size must be known before addVisionCallback allocates
     * buffers. Any exception, including one from a camera that failed to open, is printed and
     * swallowed.
     */
    public void setupCamera(Activity activity) {
        startCameraThread();
        try {
            // Set the camera parameters
            Camera.Size size = setParams(activity, true);
            previewWidth = size.width;
            previewHeight = size.height;

            // Subsampling is switched on for previews at least 640 pixels wide.
            if (previewWidth >= 640)
                trackingManager.setSubsampling(true);
            else
                trackingManager.setSubsampling(false);

            // From Honeycomb on, the preview goes to an offscreen SurfaceTexture. Earlier versions
            // need a SurfaceView in the window, whose surfaceCreated callback sets the display and
            // starts the preview.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                //use new SurfaceTexture and avoid SurfaceHolders instead
                cameraTexture = new SurfaceTexture(-1);
                camera.setPreviewTexture(cameraTexture);
                startPreview();
                addVisionCallback(previewWidth, previewHeight);
            } else {

                // The surface view is added only once, so calling setupCamera again does not stack
                // views.
                if (cameraSurface == null) {

                    cameraSurface = new CameraSurface(activity.getBaseContext());
                    activity.getWindow().addContentView(cameraSurface,
                            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                }
            }

            if (camera != null) {
                stopPreview();
                startPreview();


            }
            addVisionCallback(previewWidth, previewHeight);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseCamera(Activity activity) {
        stopPreview();
        stopAndRelease();
        stopCameraThread();
    }

    /**
     * Starts three looper threads: tracking at urgent-display priority, camera at display
     * priority, and conversion at default priority. Each handler field is assigned from inside its
     * own thread, so it may still be null right after start returns.
     */
    private void startCameraThread() {
        // Create and start a background thread used for camera
        // preview frame processing and initialize the camera there
        Thread t = new Thread("TrackingThread") {
            public void run() {
                Looper.prepare();
                trackingHandler = new TrackingHandler();
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                Looper.loop();
            }
        };

        t.start();


        final Object lock = new Object();
        final boolean[] openDone = new boolean[1];
        final Thread t2 = new Thread("CameraThread") {
            public void run() {
                Looper.prepare();
                cameraHandler = new CameraHandler();
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

                // openDone is set in finally, so the waiting caller is woken even when open throws
                // and camera stays null.
                synchronized (lock) {
                    try {
                        camera = Camera.open();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Failed to open camera", e);
                    } finally {
                        openDone[0] = true;
                        lock.notify();
                    }
                }
                Looper.loop();
            }
        };

        t2.start();

        // Wait for the camera initialization
        synchronized (lock) {
            try {
                // Sits before the remaining setup, which needs camera non-null; a camera opened
                // before this point has already notified, so it is not waited for.
                if (camera == null && !openDone[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        // Started only after the camera open has finished or failed.
        final Thread t3 = new Thread("ConversionThread") {
            public void run() {
                Looper.prepare();
                conversionHandler = new ConversionHandler();
                Looper.loop();
            }
        };
        t3.start();
    }

    /**
     * Must follow startCameraThread, since every handler is dereferenced. quit ends each loop
     * without handling messages still queued, which then lets its thread finish.
     */
    private void stopCameraThread() {
        cameraHandler.getLooper().quit();
        cameraHandler = null;

        trackingHandler.getLooper().quit();
        trackingHandler = null;

        conversionHandler.getLooper().quit();
        conversionHandler = null;
    }


    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Sorts the given list in place by area, smallest first, then tries looser and looser passes.
     * The passes are: aspect within 0.02 and width ratio under 1.26; aspect within 0.34 with the
     * same width limit; aspect within 0.34 alone; width alone; and finally any size. Each pass
     * keeps the smallest (|dw|+1)*(|dh|+1). Ties use <=, so the larger area wins.
     */
    private static Camera.Size selectSize(List<Camera.Size> sizes, String mName, final int targetWidth, final int targetHeight, final float targetAspectRatio) {
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size a, Camera.Size b) {
                return (a.width * a.height - b.width * b.height);
            }
        });

        float min_diff;
        int min_res_diff;
        float diff, ratio;
        Camera.Size optimalSize = null;
        // Try to find an size match aspect ratio and size
        min_diff = 0.02f;
        min_res_diff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            diff = Math.abs(size.width / (float) size.height - targetAspectRatio);
            ratio = Math.max(size.width, targetWidth) / (float) Math.min(size.width, targetWidth);
            // For a target of 800x450 (aspect 1.78), 854x480 differs by about 0.001 in aspect with
            // a width ratio of 1.07, so it qualifies with score 55*31 = 1705. 800x480 (aspect
            // 1.67) misses the 0.02 limit.
            if (diff < min_diff && ratio < 1.26f)
            {
                int resdiff = (int) ((Math.abs(size.width - targetWidth) + 1) * (Math.abs(size.height - targetHeight) + 1));
                if (optimalSize == null || resdiff <= min_res_diff) {
                    optimalSize = size;
                    min_res_diff = resdiff;
                }
            }
        }
        if (optimalSize == null) {
            // Cannot find the one match the aspect ratio. This should not
            // happen. Relax the aspect ratio requirement and try again,
            // still close to the target width
            min_res_diff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                diff = Math.abs(size.width / (float) size.height - targetAspectRatio);
                ratio = Math.max(size.width, targetWidth) / (float) Math.min(size.width, targetWidth);
                if (diff < 0.34f && ratio < 1.26f) {
                    int resdiff = (int) ((Math.abs(size.width - targetWidth) + 1) * (Math.abs(size.height - targetHeight) + 1));
                    if (optimalSize == null || resdiff <= min_res_diff) {
                        optimalSize = size;
                        min_res_diff = resdiff;
                    }
                }
            }
        }

        if (optimalSize != null)
            return optimalSize;
        // Still cannot find the one. Give up the width limit and keep the aspect ratio
        min_res_diff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            diff = Math.abs(size.width / (float) size.height - targetAspectRatio);
            if (diff < 0.34f) {
                int resdiff = (int) ((Math.abs(size.width - targetWidth) + 1) * (Math.abs(size.height - targetHeight) + 1));
                if (optimalSize == null || resdiff <= min_res_diff) {
                    optimalSize = size;
                    min_res_diff = resdiff;
                }
            }
        }

        if (optimalSize != null)
            return optimalSize;
        // Give up the aspect ratio and keep the size
        min_res_diff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            ratio = Math.max(size.width, targetWidth) / (float) Math.min(size.width, targetWidth);
            if (ratio < 1.26f) {
                int resdiff = (int) ((Math.abs(size.width - targetWidth) + 1) * (Math.abs(size.height - targetHeight) + 1));
                if (optimalSize == null || resdiff <= min_res_diff) {
                    optimalSize = size;
                    min_res_diff = resdiff;
                }
            }
        }

        if (optimalSize != null)
            return optimalSize;

        // Take the closest size of all
        min_res_diff = Integer.MAX_VALUE;
        // With a non-empty list this pass always picks a size; an empty list reaches here and
        // returns null.
        for (Camera.Size size : sizes) {
            int resdiff = (int) ((Math.abs(size.width - targetWidth) + 1) * (Math.abs(size.height - targetHeight) + 1));
            if (optimalSize == null || resdiff <= min_res_diff) {
                optimalSize = size;
                min_res_diff = resdiff;
            }
        }

        return optimalSize;
    }

    /**
     * When nothing is found or the lookup throws, a size equal to the request is built directly
     * rather than taken from the supported list. Both fallbacks go through the camera instance, so
     * the camera must be open.
     */
    public Camera.Size getPreviewSize(Camera.Parameters params, int screenWidth, int screenHeight, float preferredRatio) {

        Camera.Size cameraSize;
        try {
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            String type = "preview";
            cameraSize = selectSize(sizes, type, screenWidth, screenHeight, preferredRatio);

            if (cameraSize == null) {
                // Force the size
                cameraSize = camera.new Size(screenWidth, screenHeight);
            }

        } catch (Exception e) {
            // Force the size
            cameraSize = camera.new Size(screenWidth, screenHeight);
        }

        return cameraSize;
    }

    /**
     * Runs on the conversion thread; msg.obj carries the boxed frame timestamp.
     */
    private class ConversionHandler extends Handler {
        private static final int MSG_CONVERT = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONVERT:
                    trackingManager.addImageToRGBBuffer((Long) msg.obj);
                    break;
            }
        }
    }

    /**
     * Code 0 matches the messages posted and removed in onPreviewFrame, so each message processes
     * one frame on the tracking thread.
     */
    private class TrackingHandler extends Handler {
        private static final int MSG_PROCESS = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROCESS:
                    trackingManager.processCameraFrameSync((Long) msg.obj);
                    break;
            }
        }
    }

    /**
     * Both codes are handled with no action. The handler's looper is what stopCameraThread quits
     * to end the camera thread.
     */
    private class CameraHandler extends Handler {
        private static final int MSG_INITIALIZE = 0;
        private static final int MSG_RELEASE = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INITIALIZE:
                    break;
                case MSG_RELEASE:
                    break;
            }
        }
    }

    /**
     * Serves as the preview display before Honeycomb. surfaceCreated hands its holder to the
     * camera, starts the preview and registers the buffered callbacks.
     */
    private class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {
        public CameraSurface(Context context) {
            super(context);

            getHolder().addCallback(this);
            // The push-buffer type is what camera previews need on a SurfaceView on older Android
            // versions.
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures as 2x2 pixels whatever the FILL_PARENT layout asks, so the preview surface
            // exists without covering the screen.
            this.setMeasuredDimension(2, 2);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                startPreview();
                addVisionCallback(previewWidth, previewHeight);
            } catch (IOException e) {
                Log.e(TAG, "Could not set preview display", e);
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        }

        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    }
}
