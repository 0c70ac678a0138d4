package com.pelvalia.player.rendering;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.pelvalia.camera.CameraRenderManager;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.core.scenegraph.Node;
import com.pelvalia.core.scenegraph.SceneGraph;
import com.pelvalia.tracking.CameraTracker;
import com.pelvalia.util.DeviceQuirks;
import com.pelvalia.util.ScreenCapture;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * An implementation of the Android {@link android.opengl.GLSurfaceView.Renderer} interface which
 * draws the augmented-reality scene through a native renderer. It can be fed by an optional
 * {@link com.pelvalia.camera.CameraRenderManager} and an optional tracker.
 * <p>This renderer also exposes the underlying scene graph nodes so that additional 3D elements
 * can be added to the player space.
 */
public class ARRenderer implements GLSurfaceView.Renderer {
	static private final String TAG = ARRenderer.class.getSimpleName();

	/**
	 * Target frame period in whole milliseconds; integer division makes it 33 ms, so the cap is
	 * about 30.3 frames per second rather than exactly 30.
	 */
	private int frameIntervalMs = 1000 / 30;
	private int width;
	private int height;
	private long lastFrameTime;
	private long currentFrameTime;
	private long frameDelta;
	private final Context context;
	/**
	 * Set to true once the native renderer is allocated, so finalize calls delete exactly once.
	 */
	private boolean alive;
	private CameraRenderManager cameraManager;
	private CameraTracker tracker;
	private FrameListener frameListener;
	private FocusListener focusListener;
	private ScreenshotCallback screenshotCallback;
	/**
	 * Handle to the native renderer returned by alloc; every native call below takes it, and it
	 * stays fixed for the object's lifetime.
	 */
	private final long ptr;
	private boolean surfaceReady = false;
	private boolean processingCamera = true;
	private long startTime;

	/**
	 * Constructs a new renderer with the given context and optional camera manager and tracker.
	 * 
	 * @param context the context passed to this renderer
	 * @param manager an optional camera manager which feeds image data to this renderer
	 * @param tracker an optional tracker which provides adjusted timestamps to this renderer
	 */
	public ARRenderer(Context context, CameraRenderManager manager, CameraTracker tracker) {
		// The native renderer is allocated before the fields are assigned and receives the camera
		// manager directly, so it may hold its own reference to it.
		ptr = alloc(manager);
		alive = true;
		startTime = System.currentTimeMillis();
		this.context = context;
		cameraManager = manager;
		this.tracker = tracker;
	}

	private native static long alloc(CameraRenderManager manager);

	private native static void delete(long ptr);

	private native static void onDrawFrame(long ptr, long timestamp);

	private native static void onSurfaceChanged(long ptr, int width, int height);

	private native static void onSurfaceCreated(long ptr);

	private native static void onSurfaceDestroyed(long ptr);

	private native static void setCameraBrightness(long ptr, float brightness, int minColorTemp, int maxColorTemp);

	private native static void setProcessingCamera(long ptr, boolean enabled, boolean performQRNonce);

	private native static long selectCameraFrame(long ptr, long timestamp);

	private native static GenericShaderManager getGenericShaderManager(long ptr);

	private native static Node getUINode(long ptr);

	private native static Node getCameraNode(long ptr);

	private native static Node getWorldNode(long ptr);

	private native static Node getDetachNode(long ptr);

	private native static SceneGraph getSceneGraph(long ptr);

	private native static PickResult pick(long ptr, float x, float y, float clippingDepth);

	private native static PickResult pickFocused(long ptr);

	private native static void setNearAndFarPlaneRange(long ptr, float focal, float far);

	@Override
	protected void finalize() {
		// The flag guards against freeing the native renderer twice; it is cleared right after
		// delete so a second finalize does nothing.
		if(alive) {
			delete(ptr);
			alive = false;
		}
	}

	/**
	 * Pick an element within the scene graph matching the positional constraints supplied as arguments.
	 */
	public PickResult pick2(float x, float y, float clippingDepth) {
		return pick(ptr, x, y, clippingDepth);
	}

	/**
	 * Retrieves the shader manager being used for rendering scene contents.
	 */
	public GenericShaderManager getShaderManager() {
		return getGenericShaderManager(ptr);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// See if we need to sleep to meet the frame rate.
		currentFrameTime = System.currentTimeMillis();
		// On the first frame lastFrameTime is 0, so the delta is huge and no sleep happens.
		frameDelta = currentFrameTime - lastFrameTime;
		// Only sleeps when the previous frame finished early; for example, a 20 ms gap with a 33
		// ms interval sleeps 13 ms. A slow frame is never compensated by a shorter next sleep.
		if(frameDelta < frameIntervalMs) {
			try {
				Thread.sleep(frameIntervalMs - frameDelta);
			} catch(InterruptedException ie) {
			}
		}
		// Taken after the sleep so the next delta measures from the end of this wait, not from the
		// start of the frame.
		lastFrameTime = System.currentTimeMillis();

		long timestamp = 0;
		if(processingCamera && cameraManager != null) {
			timestamp = cameraManager.getCurrentTimestamp();
		}
		// The tracker adjusts whatever timestamp exists, including 0 when there is no camera
		// manager, so a tracker alone can still produce a non-zero camera timestamp.
		if(processingCamera && tracker != null) {
			timestamp = tracker.adjustTimestamp(timestamp);
		}
		// As soon as we have a valid timestamp which is camera-related use that instead.
		// Otherwise use the system time.
		if(timestamp != 0) {
			timestamp = selectCameraFrame(ptr, timestamp);
		} else {
			// Fallback clock is milliseconds since construction multiplied by 1000, which is
			// microseconds; e.g. 2.5 s after start gives 2,500,000.
			timestamp = (lastFrameTime - startTime) * 1000;
		}
		if(frameListener != null && tracker != null) {
			// The frame listener is only notified when a tracker was supplied.
			frameListener.onFrame(tracker, tracker.getFrame(timestamp));
		}
		onDrawFrame(ptr, timestamp);

		if(focusListener != null && focusListener.isFocusPickEnabled()) {
			// Picking runs after the frame is drawn, so it reflects the scene of this frame.
			focusListener.onFocusPicked(pickFocused(ptr));
		}

		if(screenshotCallback != null) {
			// Grabbed right after drawing and before the buffer swap, while this frame's pixels
			// are still in the framebuffer.
			screenshotCallback.onScreenshot(ScreenCapture.grab(0, 0, width, height));
			// The callback is cleared after one use, so each setScreenshotCallback yields exactly
			// one capture.
			screenshotCallback = null;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width  = width;
		this.height = height;

		if(tracker != null) {
			// Orientation is inferred from the surface shape; a square surface counts as
			// landscape.
			tracker.setPortrait(width < height);
		}

		onSurfaceChanged(ptr, width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		onSurfaceCreated(ptr);

		// The camera is started only once the GL surface exists, presumably because its frames are
		// drawn through GL.
		if(processingCamera && cameraManager != null) {
			cameraManager.start2();
		}

		// release only tears down when this is true, so calling release before the surface is
		// created or calling it twice does nothing.
		surfaceReady = true;
	}

	public SceneGraph getSceneGraph2() {
		return getSceneGraph(ptr);
	}

	public Node getUINode2() {
		return getUINode(ptr);
	}

	public Node getCameraNode2() {
		return getCameraNode(ptr);
	}

	public Node getWorldNode2() {
		return getWorldNode(ptr);
	}

	public Node getDetachNode2() {
		return getDetachNode(ptr);
	}

	/**
	* Passes the camera processing state on to the native renderer.
	*/
	public void setCameraProcessing(boolean enabled) {
		// Only the native side learns the new state; the Java processingCamera field stays true,
		// so onDrawFrame keeps querying the camera and tracker.
		setProcessingCamera(ptr, enabled, DeviceQuirks.cameraProcessingFlag);
	}

	/**
	* Stops the camera manager and releases the native surface.
	*/
	public void release() {
		if(surfaceReady) {
			if(cameraManager != null) {
				cameraManager.stop2();
			}
			// The camera is stopped before the native surface is destroyed, the reverse of the
			// start order in onSurfaceCreated.
			onSurfaceDestroyed(ptr);
			surfaceReady = false;
		}
	}
/**
	* Method that sets the new clipping planes
	*/
	public void setPlaneRange(float nearPlane, float farPlane) {
		setNearAndFarPlaneRange(ptr, nearPlane, farPlane);
	}
/**
	* Method that sets the new camera brightness
	*/
	public void setBrightness(float brightnessAdjust, int minColorTemperature, int maxColorTemperature) {
		// The native side takes both values scaled by 1000.
		setCameraBrightness(ptr, brightnessAdjust, minColorTemperature * 1000, maxColorTemperature * 1000);
	}
	/**
	* Method that sets the callback to get the screenshot
	*/
	public void setScreenshotCallback(ScreenshotCallback screenshotCallback) {
		this.screenshotCallback = screenshotCallback;
	}
/**
	* Method that sets the focus listener
	*/
	public void setFocusListener(FocusListener focusListener) {
		this.focusListener = focusListener;
	}

	public void setFrameListener(FrameListener frameListener) {
		this.frameListener = frameListener;
	}
}
