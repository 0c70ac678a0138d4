/*
 * Camera preview that, when the current layer enables feature tracking, feeds preview frames to a
 * background looper thread. Each frame goes to the TrackingManager when it is enabled. Otherwise,
 * when vision stabilization is configured and no gyroscope is available, the frame goes to the
 * native rotation estimation, which reports quaternions to SensorInterpreter.
 * onCameraConfigurationChanged queues a single frame buffer, and each frame's buffer is returned
 * to the camera after processing. The tracking thread starts and stops with the surface, and
 * reinitializeVisionMode reruns the setup when the layer's tracking flag changes.
 */
package com.pelvalia.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.pelvalia.App;
import com.pelvalia.Layar3DActivity;
import com.pelvalia.core.util.DeviceInfo;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.reflect.CameraParametersWrapper;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.SensorInterpreter;

public class Preview extends BasePreview{

	private static final String TAG = Logger.generateTAG(Preview.class);

	private TrackingThread trackingThread;
	/*
	 * Vision rotation estimation variables
	 */
	boolean dontUpdateFeatures = false;
	/**
	 * Consecutive failed estimates. It is reset on each success.
	 */
	int nrFramesNotUpdated = 0;
	int nrFramesRecognized = 0;
	/**
	 * Last successful quaternion, starting as the identity.
	 */
	double q_prev[] = {1.0, 0.0, 0.0, 0.0};
	
	boolean isFeatureTrackingEnabled = true;


	private TrackingManager trackingManager;

	public Preview(Context context) {
		super(context, null, 0);
		this.trackingManager = App.getTrackingManager();

	    Layer20 layer = LayerManager.getLayerManager().layerHandler.getCurrentLayer();
	    // False when no layer is current.
	    isFeatureTrackingEnabled = layer != null && layer.featureTrackingEnabled;
	}

	@Override
	protected void onSurfaceCreated() {
		// A new tracking thread is started on each surface creation while tracking is enabled.
		if(isFeatureTrackingEnabled){
			trackingThread = new TrackingThread();
			trackingThread.start();
		} else {
			if(trackingThread != null){
				trackingThread.stopThread();
			}
		}
	}

	@Override
	protected void onSurfaceDestroyed() {
		if(trackingThread != null){
			trackingThread.stopThread();
			trackingThread = null;
		}
	}

	@Override
	protected void onCameraConfigurationChanged() {
		if(isFeatureTrackingEnabled){
			//--------------------------------
			// Set camera matrix for the homography estimation
			float fX_cam = 0.96f*previewWidth;
			float fY_cam = 0.96f*previewWidth;

			trackingManager.setCameraMatrix(fX_cam, fY_cam, previewWidth/2.0f, previewHeight/2.0f);
			Layar3DActivity.setIntrinsicCameraMatrixForVisionRotationEstimation(fX_cam, fY_cam, previewWidth/2.0f, previewHeight/2.0f);
			if(mCamera != null){
				PixelFormat p = new PixelFormat();
				Camera.Parameters parameters = mCamera.getParameters();
				PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), p);
				// For example, a 640×480 preview in a 12-bit-per-pixel format gives 640 × 480 × 12
				// / 8 = 460800 bytes.
				int bufLen = previewWidth * previewHeight * p.bitsPerPixel/8;
				byte[] callbackBuffer = new byte[bufLen];
				CameraParametersWrapper.addCallbackBuffer(mCamera, callbackBuffer);
				// Frames are delivered only while a queued buffer is free, so with this one buffer
				// only one frame is in flight.
				CameraParametersWrapper.setPreviewCallbackWithBuffer(mCamera, trackingThread);
			}
			//--------------------------------
		}
	}

	@Override
	protected Point getPreviewSize(Camera.Parameters parameters, int maxWidth, int maxHeight, float maxAspect) {
		Point p = null;
		if (!isFeatureTrackingEnabled) {
			p = CameraParametersWrapper.getPreviewSize(parameters, maxWidth, maxHeight, maxAspect);
		} else {
			// Multi-core or faster devices get the full limits. Others get halved limits, for
			// example 400×240 instead of 800×480.
			if (DeviceInfo.getNrOfCores() > 1 ||
					DeviceInfo.getSpeedRatingBogoMIPS() > 850.0f) {
				// process the camera frames at native resolution
				p = CameraParametersWrapper.getPreviewSize(parameters, maxWidth, maxHeight, maxAspect);
			} else {
				p = CameraParametersWrapper.getPreviewSize(parameters, maxWidth/2, maxHeight/2, maxAspect);
			}
		}
		return p;
	}

	static {
		System.loadLibrary("ExtLibs");
		System.loadLibrary("Helios"); // Loading the Helios library
		System.loadLibrary("VisionRotationEstimation");
		System.loadLibrary("MiscUtil");
	}

	class TrackingThread extends Thread implements Camera.PreviewCallback {

		private Handler handler;
		public TrackingThread() {
			super("TrackingThread");
		}
		@Override
		public void run() {
			// The Handler is created on this thread's looper, under the lock. notifyAll wakes any
			// caller blocked in getHandler.
			Looper.prepare();
			synchronized (this) {
				handler = new Handler();
				notifyAll();
			}
			Looper.loop();
		}
		// Waits until run() has made the handler, as HandlerThread.getLooper does.
		private synchronized Handler getHandler() {
			// The loop guards against spurious wakeups. An interrupt is ignored and the wait is
			// retried.
			while (handler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			return handler;
		}
		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {
			// Frames are processed on the tracking thread's looper, not on the camera callback
			// thread.
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					processFrame(data);
					// Returning the buffer lets the camera fill it with the next frame.
					if(mCamera != null)
						CameraParametersWrapper.addCallbackBuffer(mCamera, data);
				}
			});
		}
		public void stopThread() {
			// Blocks until run has created the handler. Quitting the looper ends run.
			getHandler().getLooper().quit();
		}
		private void processFrame(byte[] data){
			if(trackingManager.isEnabled()){
				trackingManager.processCameraFrameSync(data, previewWidth, previewHeight);
			} else {
				// Frames arriving before the base preview's parameters are set are dropped.
				if (!parametersSet) {
					// Skip Frame
					return;
				}

				// Processing camera frame
				// Allocating space for orientation and quaternion
				if (MyConfig.VISION_STABILIZATION_ENABLED && !MyConfig.IS_GYROSCOPE_AVAIBLE) {
					int res;
					double R[] = new double[9], q[] = new double[4];
					long time;
					// R and q start as identity before the native call fills them.
					R[0] = 1.0; R[1] = 0.0; R[2] = 0.0;	R[3] = 0.0; R[4] = 1.0; R[5] = 0.0; R[6] = 0.0; R[7] = 0.0; R[8] = 1.0;
					q[0] = 1.0; q[1] = 0.0; q[2] = 0.0; q[3] = 0.0;
					time = System.nanoTime();
					res = Layar3DActivity.visionRotationEstimation(data, previewWidth, previewHeight, R, q,dontUpdateFeatures);
					// 0 means success: the failure count is cleared and q is stored for reuse.
					if (res == 0) {
						dontUpdateFeatures = false;
						nrFramesNotUpdated = 0;
						q_prev = q;
						SensorInterpreter.visionEvent(q,time,true);
						nrFramesRecognized++;
					} else {
						nrFramesNotUpdated++;
						// Failures 1 to 3 repeat the previous quaternion as valid. From the fourth
						// consecutive failure on, this call's q is reported as invalid.
						if (nrFramesNotUpdated > 3) {
							SensorInterpreter.visionEvent(q, time, false);
						} else {
							SensorInterpreter.visionEvent(q_prev, time, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the layer's flag changed. It then reruns thread setup, the surface
	 * change and the camera configuration, in that order.
	 */
	public boolean reinitializeVisionMode(){
		Layer20 layer = LayerManager.getLayerManager().layerHandler.getCurrentLayer();
		boolean featureTrackingEnabled = layer != null && layer.featureTrackingEnabled;
		if(featureTrackingEnabled != isFeatureTrackingEnabled){
			isFeatureTrackingEnabled = featureTrackingEnabled;
			onSurfaceCreated();
			surfaceChanged();
			onCameraConfigurationChanged();
			return true;
		}
		return false;
	}
}
