/*
 * Runs a camera-based scan screen that captures a frame, sends it for recognition and then opens
 * the first layer returned as a live AR scanner drawn by a GL renderer. scan() clears any open
 * scanner and starts a capture through trackingHelper, and the result arrives in onContentResult,
 * which either reports failure or passes the first layer to setScanner by way of scanFirstLayer.
 * After that, onPoisUpdated and the onScanStarted/onScanFinished pair drive the UI through
 * uiState, hasResults, pendingRequests, pointTipPending and pendingTag, together with runnables
 * posted with delays on bracketsView and scanTipView. onCreate must run first because it builds
 * the renderer and looks up the views that every later method uses. onResume and onPause attach
 * and detach the tracking listeners and start and stop the scanner, and onStart and onStop
 * register and unregister the optional redraw receiver.
 */
package com.pelvalia.player.vision;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.ArActivity;
import com.pelvalia.ArListener;
import com.pelvalia.ErrorReporter;
import com.pelvalia.analytics.Analytics;
import com.pelvalia.data.DataCallback;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.layers.LayerController;
import com.pelvalia.layers.LayerListener;
import com.pelvalia.layers.LayerStateListener;
import com.pelvalia.layers.PoiUpdateListener;
import com.pelvalia.player.R;
import com.pelvalia.player.menu.MenuDialog;
import com.pelvalia.player.vision.render.VisionRenderer;
import com.pelvalia.player.vision.scanner.ScannerOptions;
import com.pelvalia.player.vision.scanner.VisionScanner;
import com.pelvalia.player.vision.state.ScanState;
import com.pelvalia.player.vision.state.ScanStateView;
import com.pelvalia.scan.ScanResponse;
import com.pelvalia.scan.ScanResultListener;
import com.pelvalia.scan.ScanTask;
import com.pelvalia.screenshot.ScreenshotTask;
import com.pelvalia.tracker.TrackingHelper;
import com.pelvalia.tracking.TrackingListener;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.ui.AudioView;
import com.pelvalia.ui.actionbar.ActionBarMenu;
import com.pelvalia.util.AppServices;
import com.pelvalia.util.DeviceInfo;
import com.pelvalia.util.TypefaceUtils;
import com.pelvalia.util.UriUtils;
import com.pelvalia.util.camera.CameraHelper;

import java.util.Collections;
import java.util.List;

/**
 * One object serves as the click handler, the scan result listener, the layer and POI listener,
 * and the tracking listener, so all callbacks share the fields below without any locking.
 */
public class VisionARActivity extends ArActivity implements View.OnClickListener, ScanResultListener<ScanResponse>, LayerListener, ArListener, TrackingListener {
   static final String TAG = VisionARActivity.class.getSimpleName();
   private GLSurfaceView glSurfaceView;
   private Menu optionsMenu;
   VisionRenderer renderer;
   private ScreenshotTask screenshotTask = null;
   VisionScanner scanner;
   UiState uiState;
   private CameraHelper cameraHelper;
   TrackingManager trackingManager;
   TrackingHelper trackingHelper;
   AudioView audioView;
   View watermarkView;
   View overlayView;
   View bracketsView;
   View scanProgressView;
   View scanTipView;
   View noResultsView;
   TextView scanStatusText;
   ScanTask scanTask;
   protected ScanStateView stateView;
   private View screenshotBar;
   /**
    * Set to true by the first POI update for the current scanner's layer, and cleared by scan()
    * and by setScanner(null); isScanning() reports this flag.
    */
   private boolean hasResults = false;
   private BroadcastReceiver redrawReceiver;
   private DataCallback dataListener = new VisionDataCallback(this);
   /**
    * Counts scans started minus scans finished, is clamped at zero in onScanFinished and is zeroed
    * by onScanReset; zero means no recognition is in flight.
    */
   int pendingRequests = 0;
   private Runnable showAudioRunnable = new ShowAudioRunnable(this);
   private Runnable hideAudioRunnable = new HideAudioRunnable(this);
   /**
    * Set when every pending scan has finished, or when a layer arrives through the intent. It
    * makes onPoisUpdated and onTipCloseClicked replay onScanFinished, and makes updateUiForState
    * return to TAP_TO_SCAN.
    */
   protected boolean pointTipPending = false;
   private Runnable scanRetryRunnable = new ScanRetryRunnable(this);
   /**
    * The last tag reported by onScanStarted; onPoisUpdated posts pendingTagRunnable only while
    * this is non-empty.
    */
   String pendingTag = null;
   private Runnable pendingTagRunnable = new PendingTagRunnable(this);
   boolean tipActive = false;
   private Runnable hideScanTipRunnable = new HideScanTipRunnable(this);
   private Runnable scanTipRunnable = new ScanTipRunnable(this);
   Runnable noDetectionRunnable = new NoDetectionRunnable(this);
   Camera.PreviewCallback previewCallback = new VisionPreviewCallback(this);

   /**
    * The scanner is built but not started; setScanner starts it and attaches the state and POI
    * listeners.
    */
   protected final VisionScanner createScanner(Layer20 layer20) {
      VisionScanner visionScanner = new VisionScanner(layer20, this.trackingManager, this.cameraHelper);
      visionScanner.setOptions(new ScannerOptions());
      visionScanner.setLayerListener(this);
      return visionScanner;
   }

   /**
    * inflate with a root attaches the layout to topBar and returns topBar itself, so the two
    * lookups below search the whole bar.
    */
   protected void addHomeButton(int iconResId, View.OnClickListener clickListener) {
      int y = this.getResources().getDimensionPixelSize(R.dimen.vision_bottom_bar_height);
      this.setBottomBarHeight(y);
      FrameLayout topBar = (FrameLayout)this.findViewById(R.id.top_bar);
      View homeButton = this.getLayoutInflater().inflate(R.layout.layar_view_custom_home_button, topBar);
      ImageView homeButtonIcon = (ImageView)homeButton.findViewById(R.id.custom_home_icon);
      homeButtonIcon.setImageResource(iconResId);
      View homeButtonContainer = homeButton.findViewById(R.id.custom_home_button);
      homeButtonContainer.setOnClickListener(clickListener);
   }

   @Override
   public void onContentResult(ScanResponse response) {
      this.scanTask = null;
      this.trackingHelper.resetCapture();
      this.trackingHelper.setEnabled(true);
      if(!response.isSuccess()) {
         this.renderer.setScanAnimation(false);
         if(this.uiState == UiState.SCANNING) {
            this.setUiState(UiState.TAP_TO_SCAN);
         }

         // Responses with status -1 are left out of analytics, but the error is still shown and
         // the state is still set to FAILED.
         if(response.getStatusCode() != -1) {
            Analytics.trackScanResult(response.getStatusCode(), false, 0);
         }

         ErrorReporter.showError(this, response, false, -1, false);
         this.stateView.setState(ScanState.FAILED);
      } else {
         boolean emptyResult = response.layers.isEmpty();
         Analytics.trackScanResult(response.getStatusCode(), !emptyResult, response.layers.size());
         if(emptyResult) {
            this.renderer.setScanAnimation(false);
            this.showNothingFound();
         } else {
            this.scanStatusText.setText(R.string.progress_getting_content);
            this.stateView.setState(ScanState.LOADING_CONTENT);
            this.scanFirstLayer(response.layers);
         }
      }

   }

   @Override
   public void onLayerProgress(Layer20 layer20, int progress) {
   }

   @Override
   public void onPoisUpdated(Layer20 layer20, List<POI> added, List<POI> updated, List<POI> removed) {
      // Comparing by id ignores late updates that belong to a layer this activity has already
      // replaced.
      if(this.scanner != null && this.scanner.getLayer().getId() == layer20.getId()) {
         this.hasResults = true;
         // 8 is View.GONE, so this one-time teardown of the progress UI runs only while the
         // progress view is showing; the tip hides 500 ms later.
         if(this.scanProgressView.getVisibility() != 8) {
            this.scanTipView.removeCallbacks(this.hideScanTipRunnable);
            this.scanTipView.postDelayed(this.hideScanTipRunnable, 500L);
            this.renderer.setScanAnimation(false);
            this.setUiState(UiState.NONE);
            this.stateView.setVisibility(View.GONE);
         }
         if(!TextUtils.isEmpty(this.pendingTag)) {
            this.bracketsView.post(this.pendingTagRunnable);
         }
         // Replaying onScanFinished lowers pendingRequests (clamped at 0) and may queue the retry
         // runnable now that hasResults is true.
         if(this.pointTipPending) {
            this.onScanFinished((String)null);
         }
         this.updateUiForState();
      }

   }

   /**
    * The old scanner is stopped and unhooked before the new one is stored, so no callbacks from it
    * reach this activity afterwards. Passing null clears the renderer and hasResults. In every
    * case any active audio is released and the UI is recomputed.
    */
   public void setScanner(VisionScanner scanner) {
      if(this.scanner != null) {
         this.scanner.stop();
         this.scanner.setStateListener((LayerStateListener)null);
         this.scanner.setPoiUpdateListener((PoiUpdateListener)null);
         Analytics.trackLayerClosed(this.scanner.getLayer());
      }
      this.scanner = scanner;
      if(this.scanner != null) {
         this.scanner.setEnvironment(this.getCurrentLayer2());
         this.scanner.start();
         this.scanner.setStateListener(this);
         this.scanner.setPoiUpdateListener(this);
         this.renderer.setScanner(this.scanner);
         Analytics.trackLayerOpened(this.scanner.getLayer(), "Scan", (String)null);
      } else {
         this.renderer.clear();
         this.hasResults = false;
      }
      if (audioView.isActive()) {
         audioView.release();
      }
      this.updateUiForState();
   }

   /**
    * runOnUiThread runs the updater at once when called on the UI thread, which is before uiState
    * is assigned here; from other threads it is queued, and the field is set first.
    */
   public void setUiState(UiState state){
      Log.d(TAG, (new StringBuilder()).append("setUiState(").append(state).append(") (").append(Thread.currentThread().getName()).append(")").toString());
      this.runOnUiThread(new UiStateUpdater(this, state));
      this.uiState = state;
   }

   @Override
   public void showScreenshotBar(String layerName) {
      this.screenshotBar.setTag(layerName);
      this.screenshotBar.setVisibility(View.VISIBLE);
   }

   /**
    * An empty list leaves the current scanner as it is.
    */
   protected void scanFirstLayer(List<Layer20> layers) {
      if(layers.size() > 0) {
         this.setScanner(createScanner(layers.get(0)));
      }
   }

   @Override
   public void onScanReset() {
      this.pendingTag = null;
      this.pendingRequests = 0;
   }

   @Override
   public void onScanStarted(String tag) {
      ++this.pendingRequests;
      this.renderer.setScanAnimation(false);
      this.pointTipPending = false;
      this.tipActive = false;
      this.pendingTag = tag;
      if(this.audioView.isActive()) {
         this.audioView.post(this.hideAudioRunnable);
      }
      this.scanTipView.removeCallbacks(this.hideScanTipRunnable);
      this.bracketsView.removeCallbacks(this.scanRetryRunnable);
      this.bracketsView.removeCallbacks(this.noDetectionRunnable);
      this.setUiState(UiState.NONE);
   }

   /**
    * -1 is MATCH_PARENT for the width. The same height is passed to the renderer's padding so that
    * drawing stays clear of the bar.
    */
   protected void setBottomBarHeight(int height) {
      View topBar = this.findViewById(R.id.top_bar);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
      topBar.setLayoutParams(params);
      this.getResources().getDimensionPixelSize(R.dimen.vision_bottom_bar_height);
      this.renderer.setPadding(0, 0, height, 0);
   }

   @Override
   public void onScanFinished(String tag) {
      --this.pendingRequests;
      if(this.pendingRequests < 0) {
         this.pendingRequests = 0;
      }
      if(this.pendingRequests == 0) {
         this.pointTipPending = true;
         if(this.audioView.isActive()) {
            this.audioView.post(this.showAudioRunnable);
         }
         if(this.scanner == null || !this.scanner.isTracking()) {
            if(this.uiState != UiState.POINT_TIP) {
               if(this.scanner == null) {
                  // With no scanner open, noDetectionRunnable fires 4.2 s later unless
                  // onScanStarted removes it first.
                  this.bracketsView.postDelayed(this.noDetectionRunnable, 4200L);
               }
               // The earlier retry is removed before a new one is posted, so at most one retry is
               // queued; it is posted only once results exist or the tag is a QR code.
               if(this.hasResults || this.trackingManager.isQRCode(tag)) {
                  this.bracketsView.removeCallbacks(this.scanRetryRunnable);
                  this.bracketsView.postDelayed(this.scanRetryRunnable, 3000L);
               }
            }
         }
      }
   }

   @Override
   public void onTagLost(String tag) {
   }

   @Override
   public void onTagRejected(String tag) {
   }

   /**
    * The View argument is not read, so callers pass null or any view. The UI goes back to
    * TAP_TO_SCAN only when no recognition is pending; otherwise onScanFinished settles the state
    * later.
    */
   public void cancel(View view) {
      if(this.scanTask != null) {
         this.scanTask.cancel(true);
         this.scanTask = null;
      }
      this.scanTipView.removeCallbacks(this.hideScanTipRunnable);
      this.scanTipView.removeCallbacks(this.scanTipRunnable);
      this.bracketsView.removeCallbacks(this.scanRetryRunnable);
      this.bracketsView.removeCallbacks(this.pendingTagRunnable);
      if(this.pendingRequests == 0) {
         this.setUiState(UiState.TAP_TO_SCAN);
      }
      this.stateView.setState(ScanState.NONE);
      this.stateView.setVisibility(View.VISIBLE);
      this.renderer.setScanAnimation(false);
      this.trackingHelper.cancelCapture();
      this.trackingHelper.resetCapture();
      this.trackingHelper.setEnabled(true);
   }

   @Override
   protected LayerController getActiveScanner() {
      return this.scanner;
   }

   @Override
   protected ArListener getArListener() {
      return this;
   }

   @Override
   public DataCallback getDataCallback() {
      return this.dataListener;
   }

   /**
    * Three cases: with no scanner, the screen resets to tap-to-scan; with a scanner but no POIs
    * yet, the state view stays visible and SCANNING moves to GETTING_CONTENT; once POIs exist, the
    * state view hides and TAP_TO_SCAN follows only if a point tip is pending.
    */
   protected void updateUiForState() {
      if(this.scanner == null) {
         this.stateView.setVisibility(View.VISIBLE);
         this.stateView.setState(ScanState.NONE);
         this.setUiState(UiState.TAP_TO_SCAN);
         this.renderer.clear();
      } else if(!this.hasResults) {
         this.stateView.setVisibility(View.VISIBLE);
         if(this.uiState == UiState.SCANNING) {
            this.setUiState(UiState.GETTING_CONTENT);
         }
      } else {
         this.renderer.setScanAnimation(false);
         this.stateView.setVisibility(View.GONE);
         this.stateView.setState(ScanState.NONE);
         if(this.pointTipPending) {
            this.setUiState(UiState.TAP_TO_SCAN);
         }
      }

   }

   protected void keepScreenOn() {
      Window window = this.getWindow();
      window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }

   /**
    * The check on SCANNING keeps a cancel that has already left that state from being overridden.
    */
   protected void showNothingFound() {
      if(this.uiState == UiState.SCANNING) {
         this.setUiState(UiState.NOTHING_FOUND);
      }

      this.stateView.setState(ScanState.FAILED);
   }

   protected Layer20 getCurrentLayer() {
      return this.scanner == null?null:this.scanner.getLayer();
   }

   /**
    * The branches are tried in order, so each press undoes only the most recent layer of UI: the
    * screenshot bar, then a running scan, the tip, the nothing-found state, an open layer, pending
    * requests, and finally leaving the activity.
    */
   @Override
   public void onBackPressed() {
      if(this.screenshotBar.getVisibility() == View.VISIBLE) {
         this.screenshotBar.setVisibility(View.GONE);
      } else if(this.scanTask != null && this.scanTask.getStatus() != AsyncTask.Status.FINISHED || this.uiState == UiState.SCANNING && this.scanner == null) {
         this.cancel(null);
      } else if(this.uiState == UiState.POINT_TIP) {
         this.onTipCloseClicked((View)null);
      } else if(this.uiState == UiState.NOTHING_FOUND) {
         this.cancel(this.noResultsView);
      } else if(this.scanner != null) {
         this.trackingManager.setQRCodeTrackingActive(false);
         this.trackingManager.clearQRCodes();
         this.trackingManager.removeAllTargets();
         this.setScanner((VisionScanner)null);
         this.renderer.clear();
         this.renderer.setScanAnimation(false);
         this.scanProgressView.setVisibility(View.GONE);
         this.getIntent().removeExtra(EXTRA_LAYER);
      } else if(this.pendingRequests > 0) {
         this.trackingManager.setQRCodeTrackingActive(false);
         this.trackingManager.removeAllTargets();
         this.setUiState(UiState.TAP_TO_SCAN);
      } else {
         this.trackingManager.setQRCodeTrackingActive(false);
         super.onBackPressed();
      }
   }

   @Override
   public void onClick(View view) {
      if(view.getId() == R.id.screenshot_button_take) {
         String layerName = (String)this.screenshotBar.getTag();
         this.screenshotBar.setVisibility(View.GONE);
         this.screenshotTask = new VisionScreenshotTask(this, this, CameraHelper.getInstance(), layerName);
         this.screenshotTask.setRenderer(this.renderer);
         this.screenshotTask.start();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.keepScreenOn();
      this.cameraHelper = AppServices.getInstance().getCameraHelper();
      this.trackingManager = TrackingManager.getInstance();
      this.trackingManager.removeAllTargets();
      this.trackingHelper = new TrackingHelper(this.trackingManager);
      this.trackingHelper.setEnabled(true);
      this.renderer = new VisionRenderer(this, this.trackingHelper);
      this.setContentView(R.layout.layar_activity_vision);
      this.glSurfaceView = (GLSurfaceView)this.findViewById(R.id.glsurfaceview);
      // Asks for 8-bit RGBA, a 16-bit depth buffer and no stencil; the alpha channel and the
      // format -2 (PixelFormat.TRANSPARENT) let the views behind the GL surface show through.
      this.glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
      this.glSurfaceView.getHolder().setFormat(-2);
      this.glSurfaceView.setRenderer(this.renderer);
      this.glSurfaceView.setOnTouchListener(new SurfaceTouchListener(this));
      this.bracketsView = this.findViewById(R.id.brackets);
      this.scanTipView = this.findViewById(R.id.scan_tip);
      this.scanProgressView = this.findViewById(R.id.scan_in_progress);
      this.scanStatusText = (TextView)this.findViewById(R.id.scan_status);
      this.noResultsView = this.findViewById(R.id.scan_no_results);
      this.watermarkView = this.findViewById(R.id.watermark);
      TypefaceUtils.apply((TextView)this.findViewById(R.id.scan_button));
      TypefaceUtils.apply((TextView)this.findViewById(R.id.scan_title));
      TypefaceUtils.apply((TextView)this.findViewById(R.id.scan_point_title));
      TypefaceUtils.apply((TextView)this.findViewById(R.id.scan_status));
      TypefaceUtils.apply((TextView)this.findViewById(R.id.vision_nothing_found));
      TypefaceUtils.apply((TextView)this.findViewById(R.id.vision_nothing_found_continue));
      this.stateView = new ScanStateView(this);
      this.audioView = (AudioView)this.findViewById(R.id.audioLayout);
      this.screenshotBar = this.findViewById(R.id.screenshot_take_bar);
      this.findViewById(R.id.screenshot_button_take).setOnClickListener(this);
      this.setBottomBarHeight(0);
      this.getWindow().setBackgroundDrawable(null);

      // Transparent overlay and receiver used to force UI redraws on affected devices
      if(DeviceInfo.needsRedrawWorkaround()) {
         this.overlayView = new View(this);
         this.overlayView.setBackgroundResource(android.R.color.transparent);
         this.overlayView.setVisibility(View.GONE);
         ViewGroup viewGroup = (ViewGroup)this.findViewById(R.id.content_area);
         viewGroup.addView(this.overlayView);
         this.redrawReceiver = new RedrawReceiver(this);
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      this.audioView.release();
   }

   @Override
   protected void onPause() {
      super.onPause();
      this.audioView.pause();

      if(this.screenshotTask != null) {
         this.screenshotTask.cancel();
         this.screenshotTask = null;
      }

      this.trackingManager.removeListener(this);
      this.glSurfaceView.onPause();
      this.renderer.pause();
      this.trackingHelper.removeListener(this);
      this.cameraHelper.release();
      if(this.scanner != null) {
         this.scanner.stop();
         this.scanner.setPoiUpdateListener((PoiUpdateListener)null);
      }

      if(this.scanTask != null) {
         this.scanTask.cancel(true);
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      this.trackingManager.addListener(this);
      this.glSurfaceView.onResume();
      this.renderer.resume();
      this.trackingHelper.addListener(this);
      if(this.uiState == UiState.SCANNING || this.uiState == UiState.NOTHING_FOUND) {
         this.cancel(this.noResultsView);
      }

      if(this.scanner != null) {
         this.scanner.setPoiUpdateListener(this);
         this.scanner.setEnvironment(this.getCurrentLayer2());
         this.scanner.start();
         Intent intent = this.getIntent();
         Uri data = intent.getData();
         this.scanner.setLaunchParameters(UriUtils.parse(data));
         intent.setData((Uri)null);
      }

   }

   @Override
   protected void onStart() {
      super.onStart();
      if(this.getIntent().hasExtra(EXTRA_LAYER)) {
         Layer20 layer = (Layer20)this.getIntent().getParcelableExtra(EXTRA_LAYER);
         this.scanFirstLayer(Collections.singletonList(layer));
         this.tipActive = true;
         this.setUiState(UiState.POINT_TIP);
         this.stateView.setState(ScanState.LOADING_CONTENT);
         this.pointTipPending = true;
         this.getIntent().removeExtra(EXTRA_LAYER);
         this.updateUiForState();
      } else {
         this.setUiState(UiState.TAP_TO_SCAN);
      }

      if(this.redrawReceiver != null) {
         this.registerReceiver(this.redrawReceiver, new IntentFilter("com.pelvalia.redraw_ui"));
      }

   }

   @Override
   protected void onStop() {
      // Only unregisters when onStart could have registered, since the receiver is non-null only
      // under the workaround.
      if(this.redrawReceiver != null) {
         this.unregisterReceiver(this.redrawReceiver);
      }

      super.onStop();
   }

   /**
    * With a tip pending, closing it replays onScanFinished so that the retry and no-detection
    * timers are set as if the scan had just ended.
    */
   public void onTipCloseClicked(View view) {
      this.tipActive = false;
      this.scanTipView.removeCallbacks(this.hideScanTipRunnable);
      this.scanTipView.removeCallbacks(this.scanTipRunnable);
      if(this.pointTipPending) {
         this.onScanFinished((String)null);
      } else {
         this.setUiState(UiState.NONE);
      }
   }

   /**
    * Raises the top bar to the bottom bar dimension before inflating the menu button into it, as
    * addHomeButton does.
    */
   protected void setupCustomMenuButton() {
      int y = this.getResources().getDimensionPixelSize(R.dimen.vision_bottom_bar_height);
      this.setBottomBarHeight(y);
      FrameLayout topBar = (FrameLayout)this.findViewById(R.id.top_bar);
      this.getLayoutInflater().inflate(R.layout.layar_view_custom_menu_button, topBar);
   }

   protected boolean isScanning() {
      return this.hasResults;
   }

   /**
    * setScanner(null) first closes any open layer and briefly sets TAP_TO_SCAN, which the SCANNING
    * state set below replaces. QR code tracking is switched on before the capture starts.
    */
   public void scan(View view) {
      Analytics.trackScanStarted();
      this.trackingHelper.trackingManager.setQRCodeTrackingActive(true);
      this.setScanner((VisionScanner)null);
      this.pendingTag = null;
      this.hasResults = false;
      this.renderer.clear();
      this.scanTipView.removeCallbacks(this.hideScanTipRunnable);
      this.scanTipView.removeCallbacks(this.scanTipRunnable);
      this.bracketsView.removeCallbacks(this.scanRetryRunnable);
      this.bracketsView.removeCallbacks(this.pendingTagRunnable);
      this.tipActive = true;
      this.pointTipPending = false;
      this.scanStatusText.setText(R.string.progress_analyzing);
      this.stateView.setState(ScanState.ANALYZING);
      this.setUiState(UiState.SCANNING);
      this.scanStatusText.setVisibility(View.VISIBLE);
      this.stateView.setVisibility(View.VISIBLE);
      this.renderer.setScanAnimation(true);
      this.trackingHelper.capture(new ScanCaptureCallback(this));
   }

   /**
    * The menu is built once and then re-prepared on every toggle, so items reflect the current
    * state each time the dialog opens.
    */
   public void customMenuToggle(View view) {
      if(this.optionsMenu == null) {
         this.optionsMenu = new ActionBarMenu(this.getBaseContext());
         this.onCreateOptionsMenu(this.optionsMenu);
      }

      this.onPrepareOptionsMenu(this.optionsMenu);
      final MenuDialog planeDialog = new MenuDialog(this, this.optionsMenu);
      planeDialog.setOnDismissListener(new MenuDismissListener(this, planeDialog));
      planeDialog.show();
   }
}
