/*
 * Shows the camera preview under a transparent GL surface, and when the scan button is pressed it
 * captures one autofocused preview frame and uses it to search layers. The frame arrives in
 * onPreviewFrame, which copies it, stops the preview and starts a SavePictureTask on the UI
 * thread. The task turns the frame into a rotated, scaled image file and sends it to
 * LayerManager's image search. It then opens the search results, shows an error message or starts
 * the single matching layer. The isRunning flag is shared between the task and the click and back
 * handlers, and blocks new scans and navigation while a search is under way. Camera setup and
 * release are paired in onResume and onPause, as are the view and rotation-listener registrations.
 */
package com.pelvalia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvalia.camera.ARRenderer;
import com.pelvalia.camera.CameraManager;
import com.pelvalia.data.CountingMultipartEntity;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.localytics.BaseLocalyticsActivity;
import com.pelvalia.localytics.LocalyticsHelper;
import com.pelvalia.ui.AnalyzingView;
import com.pelvalia.ui.RotateLayout;
import com.pelvalia.ui.RotationListener;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.ImageConversions;
import com.pelvalia.util.ImageUtils;
import com.pelvalia.util.Logger;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.UiUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * Camera activity. Displays an opengles surface over the camera preview.
 * Takes a picture and upload it to the server to search layers.
 * 
 */
public class ScanActivity extends BaseLocalyticsActivity implements Camera.PreviewCallback, RotationListener,
		Camera.ErrorCallback {

	private static final String TAG = Logger.generateTAG(ScanActivity.class);
	/**
	 * GL Surface
	 */
	private GLSurfaceView glSurfaceView;

	
	/**
	 * GUI views
	 */
	private View scanButton;
	private RotateLayout tipLayout;
	private RelativeLayout scanLabel;
	private RelativeLayout moveToLayersLayout;
	/**
	 * Rotates with the device: it is registered as a rotation listener with the sensor helper in
	 * onResume and removed in onPause.
	 */
	private RotateLayout rotLayotMoveToGallery;

	
	/**
	 * Utility objects
	 */
	private CameraManager cameraManager;
	private LayerManager layerManager;
	private ActivityHelper helper = new ActivityHelper(this);

	/**
	 * State controls, helpers
	 */
	boolean needLockRotation = false;
	/**
	 * Count of launches that have shown the scan tip, read from the "toast:number" preference; the
	 * tip shows only while it is below 3, e.g. a stored 2 shows it once more and becomes 3.
	 */
	int toastLaunchNumber;
	/**
	 * True from onPreExecute until the task posts its result or is cancelled; the click handlers
	 * and onBackPressed check it so a second scan or a navigation can't start mid-search.
	 */
	boolean isRunning;
	
	/**
	 * The search task in flight, if any; onPause, onDestroy and onBackPressed cancel it when it
	 * has neither finished nor been cancelled.
	 */
	SavePictureTask task;
	
	private static final boolean DEBUG = false;
	int retryNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scan_overlay);
		
		UiUtils.setDefaultOrientation(this);

		// Keeps the screen on while the user aims the camera.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		cameraManager = new CameraManager(App.getTrackingManager());

		layerManager = LayerManager.getLayerManager();

		// Find the button views
		scanButton = findViewById(R.id.scan_button);
		rotLayotMoveToGallery = (RotateLayout) findViewById(R.id.scan_move_to_layers_rot_layout);
		tipLayout = (RotateLayout) findViewById(R.id.tipLayout);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		toastLaunchNumber = preferences.getInt("toast:number", 0);

		tipLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tipLayout.setVisibility(View.GONE);
			}
		});

		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores taps while a search runs or the activity is closing; the requested frame
				// is delivered to onPreviewFrame, which starts the search.
				if (cameraManager != null && !isRunning && !isFinishing()) {

					/*
					 * Note: We don't have to stop preview here because it is already stopped in onPreviewFrame()
					 */
					
					cameraManager.getAutoFocusedPreviewFrame(ScanActivity.this);
					// Stays disabled until the task ends or is cancelled, a camera error arrives
					// or onResume runs, so one tap yields one frame.
					scanButton.setEnabled(false);
				}
			}
		});

		scanLabel = (RelativeLayout) findViewById(R.id.scan_label);

		/** GL Surface to draw the AR contents on */
		glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface);
		// Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; the alpha
		// channel together with the transparent format lets the camera preview show through the GL
		// layer.
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		glSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		// Both draw hooks are empty, so this renderer adds no drawing of its own for the scan
		// screen.
		glSurfaceView.setRenderer(new ARRenderer(getBaseContext(), cameraManager){

			@Override
			public void onDrawUI(GL10 gl) {
			}

			@Override
			public void onDrawARContents(GL10 gl, String[] targets) {
			}
		});

		moveToLayersLayout = (RelativeLayout) findViewById(R.id.scan_move_to_layers_layout);
		moveToLayersLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Navigation is ignored while a search runs. If another activity lies below in the
				// task, finishing returns to it; as task root, the gallery is started, reordered
				// to the front if already in the stack, before finishing.
				if (!isRunning) {
					// Go back to the gallery when pressing the icon
					if (!isTaskRoot()) {
						finish();
					} else {
						needLockRotation = true;
						Intent i = new Intent();
						i.setClass(ScanActivity.this, GalleryActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(i);
						ScanActivity.this.finish();
					}
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent for an activity that is already finishing relaunches it with its current
		// intent.
		if (isFinishing()) {
			startActivity(getIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Opens the camera each time the activity comes to the front; releaseCamera in onPause is
		// its counterpart.
		cameraManager.setupCamera(this);

		layerManager.registerView(LayerManager.LayarView.AR);

		// Undoes the rotation lock that onPause or onBackPressed may have set.
		RotateLayout.setLockRotation(false);
		layerManager.mSensorHelper.registerRotationListener(rotLayotMoveToGallery);

		// Show the hint toast at the first 3 launchs
		if (!App.DO_NOT_SHOW_SCAN_TOAST && toastLaunchNumber < 3) {
			// showTipToast sets App.DO_NOT_SHOW_SCAN_TOAST, so while that flag stays set the tip
			// is not shown again even if the count is still below 3.
			showTipToast();
		}

		// Restores the scan controls, which a scan or a finished task may have left hidden or
		// disabled.
		scanLabel.setVisibility(View.VISIBLE);
		scanButton.setEnabled(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees the camera while the activity is not in the foreground.
		cameraManager.releaseCamera(this);

		if (needLockRotation) {
			RotateLayout.setLockRotation(true);
			needLockRotation = false;
		}

		layerManager.unregisterView(LayerManager.LayarView.AR);
		layerManager.mSensorHelper.unregisterRotationListener(rotLayotMoveToGallery);
		
		// An unfinished search is cancelled so it doesn't post results to a paused screen; the
		// task's onCancelled then resets the controls.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same guard as in onPause, for a task that is still active when the activity is
		// destroyed.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	class SavePictureTask extends AsyncTask<byte[], Integer, LayerManager.LayersResponse> implements
			DialogInterface.OnCancelListener, CountingMultipartEntity.UploadingProgressListener,
			LayerManager.LayerFoundListener {

		/**
		 * Set in doInBackground only when the search returns exactly one named layer; null steers
		 * onPostExecute to the results list.
		 */
		LayerManager.LayerResponse singleLayer = null;
		/**
		 * Whether the frame was converted and saved as an image file.
		 */
		private boolean success;
		/**
		 * Layout rotation read when the task is built on the UI thread, so the saved image follows
		 * the orientation at tap time rather than when the background work runs.
		 */
		int rotation;
		/**
		 * Looked up in onPreExecute; onCancelled and onPostExecute rely on it having been set
		 * there.
		 */
		AnalyzingView progressView;

		SavePictureTask(Context context) {
			rotation = SensorHelper.getInstance(getApplicationContext()).getLayoutRotation();
		}

		@Override
		protected void onCancelled() {
			// Runs on the UI thread after cancellation: returns the screen to its idle state and
			// restarts the preview that onPreviewFrame stopped.
			super.onCancelled();
			isRunning = false;

			scanButton.setEnabled(true);
			scanLabel.setVisibility(View.VISIBLE);
			progressView.stopAnimation();
			progressView.setVisibility(View.GONE);
			scanButton.setEnabled(true);
			moveToLayersLayout.setEnabled(true);
			cameraManager.startPreview();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground: marks the search as running and swaps
			// the scan label for the animated progress box.
			isRunning = true;

			scanLabel.setVisibility(View.GONE);
			progressView = (AnalyzingView) findViewById(R.id.analyzeBox);
			progressView.setVisibility(View.VISIBLE);
			progressView.setText(getString(R.string.scaning_progress));
			progressView.startAnimation();
			scanButton.setEnabled(false);
			moveToLayersLayout.setEnabled(false);

		}

		@Override
		protected void onPostExecute(LayerManager.LayersResponse result) {
			// The running flag is cleared before any branch; nothing else is touched once the
			// activity is finishing.
			isRunning = false;

			if (!isFinishing()) {
				if (!success) {
				}

				progressView.stopAnimation();
				progressView.setVisibility(View.GONE);
				scanButton.setEnabled(true);
				moveToLayersLayout.setEnabled(true);

				// Zero results, several results, an unnamed single result or a failed lookup all
				// land here: the whole response goes to the search results screen in scan mode,
				// noting when this activity isn't the task root.
				if (singleLayer == null) {
					needLockRotation = true;
					Intent i = new Intent();
					i.setClass(ScanActivity.this, SearchLayersActivity.class);
					i.putExtra("search:scanMode", true);
					i.putExtra("search:results", result);
					if (isTaskRoot() == false) {
						i.putExtra("started:fromScan", true);
					}
					startActivity(i);
					ScanActivity.this.finish();
				} else if (!singleLayer.isSuccessful()) {
					// The single found layer could not be loaded
					scanLabel.setVisibility(View.VISIBLE);

					// LAYER_MISSING (10) means the layer is gone, so the toast says it was deleted
					// and the scan screen closes; other codes go to the shared download error
					// handler, with a generic toast when it returns false.
					if (singleLayer.responseCode == ResponseCode.LAYER_MISSING) {
						SmartToast.makeText(ScanActivity.this, R.string.error_layer_deleted, Toast.LENGTH_SHORT)
								.show();
						ScanActivity.this.finish();
					} else {
						if (!helper.downloadErrorHandling(singleLayer.responseCode, true, -1, false)) {
							SmartToast.makeText(ScanActivity.this, R.string.status_something_went_wrong,
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {// User scan single result. Start the AR activity.
					// The layer becomes the current layer before start(), since startAr and
					// startLayerDetails pass no layer to the screens they open.
					App.getLayerManager().layerHandler.setCurrentLayer(singleLayer.layer, true);
					start(singleLayer.layer);
				}
			}
		}

		/**
		 * Converts the preview frame to an image and searches layers with it.
		 */
		@Override
		protected LayerManager.LayersResponse doInBackground(byte[]... params) {
			SensorHelper sensorHelper = App.getSensorHelper();

			Bitmap bitmap;
			try {
				// Decodes the raw YUV preview bytes at the camera's preview size, rotates them by
				// the captured layout rotation and saves a copy scaled to 480 at
				// SCANED_IMAGE_PATH, which the search below reads.
				bitmap = ImageConversions.convertYUVtoBitmap(params[0], cameraManager.getPreviewWidth(),
						cameraManager.getPreviewHeight());
				bitmap = ImageUtils.applyRotation(bitmap, rotation);
				success = ImageUtils.scaleImageExactly(bitmap, ImageManager.SCANED_IMAGE_PATH,
						480, false);
			} catch (OutOfMemoryError e) {
				// Memory and conversion failures only clear success rather than ending the task.
				success = false;
			} catch (Exception e) {
				success = false;
			} 

			/*
			 *  PERFORM THE REQUEST
			 *  SINGLE PHOTO SEARCH
			 */
			Location location = sensorHelper.getCurrentLocation();
			LayerManager.LayersResponse result = LayerManager.getLayerManager().searchLayersByFtImage(
					ImageManager.SCANED_IMAGE_PATH, location, this, this);

			// Stays -1 when the response has no layer list, so analytics records "none found" with
			// a count of -1; with 3 layers it is 3 and counts as found.
			int resultLayersNb = -1;
			if (result.layers != null) {
				resultLayersNb = result.layers.size();
			}

			LocalyticsHelper.tagScanEvent(result.responseCode, resultLayersNb > 0, null, resultLayersNb);

			// If there is only one result, set singleLayer and search the
			// layer in the LayerManager
			if (result != null && result.layers != null && result.layers.size() == 1 && !TextUtils.isEmpty(result.layers.get(0).name)) {
				// Fetches the full layer by name; its recognizedReferenceImage is taken from the
				// search hit only when the fetched layer has none, so an existing value is kept.
				singleLayer = layerManager.getLayer(result.layers.get(0).name);
				if (singleLayer != null && singleLayer.layer != null
						&& TextUtils.isEmpty(singleLayer.layer.recognizedReferenceImage)) {
					singleLayer.layer.recognizedReferenceImage = result.layers.get(0).recognizedReferenceImage;
				}
			}

			// Rebuilds the response from the search's code and layers for onPostExecute.
			return new LayerManager.LayersResponse(result.responseCode, result.layers);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			isRunning = false;
			scanLabel.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean onLayerFound(Layer20... layers) {
			for (Layer20 layer : layers) {
				if (layer == null || isCancelled()) {
					break;
				}
			}
			return !isCancelled();
		}

		@Override
		public void onTransferred(long transferred, long size) {
		}

	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {

		/* We can stop the preview here */		
		final byte[] copy = new byte[data.length];
		// The bytes are copied so the task works on its own array, and the preview stops while the
		// search runs; onCancelled or onBackPressed restart it.
		System.arraycopy(data, 0, copy, 0, data.length);
		cameraManager.stopPreview();

		// AsyncTask must be created and executed on the UI thread, so the task is started through
		// runOnUiThread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				task = new SavePictureTask(ScanActivity.this);
				task.execute(copy);
			}

		});
	}

	@Override
	public void rotationChanged(int newRotation) {
	}

	@Override
	public void onError(int error, Camera camera) {
		// On a camera error, re-enables the scan controls so the user can try again, unless the
		// activity is closing or its views are not yet set up.
		if ((!isFinishing()) && scanButton != null) {
			scanButton.setEnabled(true);
			scanLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts the launch, stores the count and shows the hint.
	 */
	private void showTipToast() {
		// Show only for the first 3 launchs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Counts this showing and commits it at once, so the limit of 3 checked in onResume holds
		// across launches.
		toastLaunchNumber++;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("toast:number", toastLaunchNumber);
		edit.commit();

		App.DO_NOT_SHOW_SCAN_TOAST = true;

		tipLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks the status of the given layer and start it if it's "startable".
	 * 
	 * @param layer
	 */
	public void start(final Layer20 layer) {
		// checkStatus gets a listener that opens AR; only when it returns false does this method
		// pick the next step itself.
		if (!LayerHelper.checkStatus(this, layer, null, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				startAr(layer);
			}
		})) {
			// A layer that isn't free opens the details screen; otherwise a pending filter request
			// opens the layer settings once and clears the flag; only when neither applies does AR
			// open directly.
			if (!LayerHelper.isFree(layer)) {
				startLayerDetails();
			} else if (layerManager.layerHandler.mustShowFilters) {
				LocalyticsHelper.tagLaunchLayerEvent(layer, "Intent", null);
				LayerHelper.onSettingsButtonClicked(this, layer, true);
				layerManager.layerHandler.mustShowFilters = false;
			} else {
				startAr(layer);
			}
		}
	}

	private void startAr(Layer20 layer) {
		LocalyticsHelper.tagLaunchLayerEvent(layer, "Intent", null);
		// No layer is passed here; the layer argument is used only for the analytics tag.
		LayerHelper.forceOpenLayer(this, null, null, null);
	}

	private void startLayerDetails() {
		Intent intent = new Intent(this, LayerInfoActivity.class);
		// The intent names no layer; the flag points the details screen at the current layer set
		// in onPostExecute.
		intent.putExtra("useCurrentLayer", true);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back while a search runs cancels it and restarts the preview, keeping the user on the
		// scan screen; otherwise rotation is locked before the normal back handling.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled() && isRunning) {
			task.cancel(true);
			cameraManager.startPreview();
		} else {
			RotateLayout.setLockRotation(true);
			super.onBackPressed();
		}
	}
}
