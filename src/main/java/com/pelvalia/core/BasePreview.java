package com.pelvalia.core;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.pelvalia.R;
import com.pelvalia.reflect.CameraParametersWrapper;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.Logger;

import java.io.IOException;

/**
 * BasePreview is a SurfaceView that displays live camera data.
 */
public class BasePreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Log print tag.
	 */
	private static final String TAG = Logger.generateTAG(BasePreview.class);

	/**
	 * The camera.
	 */
	public Camera mCamera;

	/**
	 * The embedded surface holder.
	 */
	SurfaceHolder mHolder;
	
	int previewWidth = 0;
	int previewHeight = 0;
	int surfaceWidth = 0;
	int surfaceHeight = 0;
	/**
	 * The first surfaceChanged fixes surfaceWidth and surfaceHeight for the life of the view.
	 * Later calls only update w and h.
	 */
	boolean surfaceSizeSet = false;

	public int format;

	public int w;
	public int h;

	/**
	 * Flag that indicates the parameters have been set.
	 */
	public boolean parametersSet;
	
	public interface OnPreviewFailListener {
		public void onPreviewFail();
	}
	
	private OnPreviewFailListener mListener;
	
	private int reinitializeCounter = 0;

	/**
	 * Constructor that is called when inflating a view from XML.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public BasePreview(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor used when creating the view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public BasePreview(Context context) {
		this(context, null);
	}

	/**
	 * Constructor that is called when inflating a view from XML with a
	 * default style.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public BasePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Install a SurfaceHolder.Callback so we get notified when the surface
		// is created and/or destroyed
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Camera preview surfaces must use push buffers on older Android versions.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		onSurfaceCreated();
		
		if (mCamera == null) {
			initializeCamera();
		}
	}
	
	public void setOnPreviewFailListener(OnPreviewFailListener listener) {
		mListener = listener;
	}
	
	protected void onSurfaceCreated() {
	}
	
	protected void initializeCamera() {
		try {
			mCamera = Camera.open();
			mCamera.setErrorCallback(new Camera.ErrorCallback() {
				
				public void onError(int error, Camera cam) {
					// Any camera error releases the camera
					if (error != 0) {
						forceStop();
					}
				}
			});
		} catch (RuntimeException re) {
			mCamera = null;
			// The counter is never reset. Failures 1 to 11 each schedule a retry 3 s later, and
			// the 12th calls the listener. Only the first failure shows the blocking toast.
			if (reinitializeCounter <= MAX_INITIALIZE_CAMERA_RETRY) {
				reinitializeCounter++;
				if (reinitializeCounter < 2)
					SmartToast.makeText(getContext().getApplicationContext(), R.string.camera_blocking_message, Toast.LENGTH_SHORT).show();
				reinitializeHandler.sendEmptyMessageDelayed(REINITIALIZE_HANDLER_MESSAGE, REINITIALIZE_CAMERA_INTERVAL_MILISECONDS);
			}
			else {
				if (mListener != null) {
					mListener.onPreviewFail();
				}
			}
		}		
	}

	/**
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		onSurfaceDestroyed();
		
		// Pending retries are dropped so the camera is not reopened after the surface is gone.
		reinitializeHandler.removeMessages(REINITIALIZE_HANDLER_MESSAGE);
		
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	protected void onSurfaceDestroyed() {
	}

	/**
	 * This Handler has no Looper argument, so it runs on the thread that built the view. Retries
	 * go through surfaceChanged() with the cached format, w and h.
	 */
	protected Handler reinitializeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			surfaceChanged();
		}
	};
	
	public static final int REINITIALIZE_HANDLER_MESSAGE = 0;
	
	public static final int REINITIALIZE_CAMERA_INTERVAL_MILISECONDS = 3000;
	
	public static final int MAX_INITIALIZE_CAMERA_RETRY = 10;
	
	
	public void surfaceChanged() {
		android.util.Log.d(TAG, "calling surfaceChanged()");
		surfaceChanged(getHolder(), this.format, this.w, this.h);
	};

	/**
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder,
	 *      int, int, int)
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Zero sizes keep the previous values, so the no-argument surfaceChanged() retry can pass
		// the cached ones.
		if (w > 0)
			this.w = w;
		if (h > 0)
			this.h = h;
		if (!this.surfaceSizeSet) {
			this.surfaceWidth = w;
			this.surfaceHeight = h;
			this.surfaceSizeSet = true;
		}
		
		if (mCamera == null) {
			initializeCamera();
		}
		
		if (mCamera == null) {
			// A failed open in initializeCamera has already scheduled a retry, so this toast can
			// repeat on each retry.
			SmartToast.makeText(getContext().getApplicationContext(), R.string.camera_impossible_to_initialize, Toast.LENGTH_SHORT).show();
			return;
		}

		// TODO: We should probably take the display orientation into account
		// here, since w and h are affected by the orientation.
		float targetRatio = (float) w / (float) h;

		try {
			Camera.Parameters parameters = mCamera.getParameters();

			// Longer and shorter side of the surface.
			int maxPreviewWidth = Math.max(this.surfaceWidth, this.surfaceHeight);
			int maxPreviewHeight = Math.min(this.surfaceWidth, this.surfaceHeight);
			
			Point previewSize = getPreviewSize(parameters, maxPreviewWidth, maxPreviewHeight, targetRatio);
			
			parameters.setPreviewSize(previewSize.x, previewSize.y);
			previewWidth = previewSize.x;
			previewHeight = previewSize.y;

			Point preferedSize = getPreferedImageSize();
			Point optimalPreviewPicSize = CameraParametersWrapper.getPictureSize(parameters, preferedSize.x, preferedSize.y, targetRatio);
			parameters.setPictureSize(optimalPreviewPicSize.x, optimalPreviewPicSize.y);
			
			CameraParametersWrapper.anjustExposure(parameters);
			
			// Parameters must be applied before the display is attached and the preview started.
			mCamera.setParameters(parameters);

			setupPreviewBeforeStarting();

			try {
				mCamera.setPreviewDisplay(getHolder());
			} catch (IOException exception) {
				Log.e(TAG, "Failed to set preview display", exception);
				mCamera.release();
				mCamera = null;
			}

			// Restart the preview with the new configuration.
			if (mCamera != null) {
				// The preview is stopped so onCameraConfigurationChanged runs between
				// configuration and restart.
				mCamera.stopPreview();
				onCameraConfigurationChanged();
				mCamera.startPreview();
			}
			// This flag is set even when attaching the display failed and the camera was released.
			parametersSet = true;

		} catch (Exception e) {
			e.printStackTrace();
			SmartToast.makeText(getContext().getApplicationContext(), R.string.camera_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Hook that runs after setParameters and before the display is attached.
	 */
	protected void setupPreviewBeforeStarting() {
		
	}

	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
	
	public void startPreview() {
		// Reopen the camera if needed and restart the preview.
		if (mCamera == null) {
			initializeCamera();
		}
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(getHolder());
			} catch (IOException exception) {
				Log.e(TAG, "Failed to set preview display", exception);
				mCamera.release();
				mCamera = null;
			}
		}
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}


	protected Point getPreviewSize(Camera.Parameters parameters, int maxPreviewWidth, int maxPreviewHeight, float targetRatio) {
			Point optimalPreviewSize = CameraParametersWrapper.getPreviewSize(parameters, maxPreviewWidth, maxPreviewHeight, targetRatio);
			return optimalPreviewSize;
	}

	/**
	 * Called after the new camera settings were applied (camera.setParameters).
	 * Override to do additional stuff like setting filters
	 * 
	 */
	protected void onCameraConfigurationChanged() {

	}
	
	/**
	 * @return the previewWidth
	 */
	public int getPreviewWidth() {
		return previewWidth;
	}

	/**
	 * @return the previewHeight
	 */
	public int getPreviewHeight() {
		return previewHeight;
	}

	/**
	 * @return the surfaceWidth
	 */
	public int getSurfaceWidth() {
		return surfaceWidth;
	}

	/**
	 * @return the surfaceHeight
	 */
	public int getSurfaceHeight() {
		return surfaceHeight;
	}

	protected boolean isUseInfinityFocusMode() {
		return true;
	}

	
	/**
	 * Each step swallows exceptions because this also runs from the error callback, when the
	 * camera may already be unusable.
	 */
	public void forceStop() {
		if (mCamera != null) {
			try { mCamera.stopPreview(); } catch (Exception e) {}
			try { mCamera.release(); } catch (Exception e) {}
			mCamera = null;
		}
	}
	
	/**
	 * Preferred picture size passed to getPictureSize. Subclasses override it.
	 */
	protected Point getPreferedImageSize() {
		return new Point(1024, 768);
	}

}
