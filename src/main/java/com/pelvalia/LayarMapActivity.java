/*
 * Shows the current layer's POIs on a Google map around the user's location, and serves as the
 * map-side listener for layer data, location updates, auto-triggered audio, downloads, POI clicks
 * and screenshots. onCreate wires the layout views and a map overlay to the shared LayerHandler
 * taken from LayerManager. onResume registers this activity as location, layer, auto-trigger,
 * download and status listener, and onPause removes those registrations. dataChanged recenters on
 * the user and zooms so that every geo POI fits on screen. A screenshot is drawn from a view into
 * a PNG file, passed to the media scanner, and its scan completion opens ScreenshotActivity.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.pelvalia.adapters.LayerActionsAdapter;
import com.pelvalia.core.LayerRenderer;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.AudioPlayer;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.localytics.BaseLocalitycsMapActivity;
import com.pelvalia.ui.ActionsMenu;
import com.pelvalia.ui.AddFavoritesDialog;
import com.pelvalia.ui.AudioView;
import com.pelvalia.ui.BriefInfoViewWrapper;
import com.pelvalia.ui.LayerMapOverlay;
import com.pelvalia.ui.MapOverlay;
import com.pelvalia.ui.OnDestroyInformer;
import com.pelvalia.ui.OnDestroyListener;
import com.pelvalia.ui.ResolverDialog;
import com.pelvalia.ui.SmartDialog;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.ui.StatusView;
import com.pelvalia.util.IOUtilities;
import com.pelvalia.util.SensorHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The MapView component of Layar.
 */
public final class LayarMapActivity extends BaseLocalitycsMapActivity implements SensorHelper.LocationChangeListener, LayerHandler.AutoTriggerListener, AudioPlayer, OnDestroyInformer, DownloadListener<POI>,
                                                                                 ActionsMenu.ActionsMenuListener, LayerActionsAdapter.ScreenshotHandler, LayerHandler.LayerHandlerListener, LayerRenderer.POIClickListener

{
  private static final String TAG = LayarMapActivity.class.getSimpleName();

  /**
   * Request code for the layer info screen; onActivityResult finishes this activity when that
   * request comes back with RESULT_CANCELED.
   */
  protected static final int   SUBACTIVITY_LAYER_INFO = 1;

  /** * Main part: getting rid of magic numbers **************************************************************************/
  protected static final int   MENU_AR                = Menu.FIRST + 9; // NOTE: in order to have

  /**
   * Each ID is also used as the menu order value, so steps of ten keep the items sorted as AR,
   * list, actions, refresh, filter, info, with gaps left between them.
   */
  protected static final int   MENU_LIST              = Menu.FIRST + 19;                         // correct sorting
  // in menu
  protected static final int   MENU_ACTIONS           = Menu.FIRST + 29;
  protected static final int   MENU_REFRESH           = Menu.FIRST + 39;
  protected static final int   MENU_FILTER            = Menu.FIRST + 49;
  protected static final int   MENU_INFO              = Menu.FIRST + 59;

  public static final long     VIEW_REFRESH_INTERVAL  = 500;

  /**
   * Used by onDownloadingError to report failed downloads.
   */
  protected ActivityHelper     helper                 = new ActivityHelper(this);
  protected MapView            mMapView;
  protected View               zoomControls;
  protected MapController      mMapController;
  /**
   * User position in integer microdegrees (E6); it starts at a fixed point until a fix arrives,
   * and dataChanged uses it as both the map centre and the anchor of the zoom span.
   */
  protected GeoPoint           mLocation;
  protected Drawable           mManIcon;
  protected boolean            mapCentered;
  protected AudioView          audioPlayer;

  protected BriefInfoViewWrapper mBiw;
  protected StatusView         mStatus;
  protected MapOverlay         mapOverlay;
  protected AddFavoritesDialog mAddFavDialog;
  protected ResolverDialog     mResolverDialog;

  /**
   * The same handler object as mLayerManager.layerHandler, which some methods use directly instead
   * of this field.
   */
  private LayerHandler         mLayerHandler;
  protected LayerManager       mLayerManager;

  /**
   * Listeners notified from onDestroy; they are added and removed through the OnDestroyInformer
   * methods.
   */
  protected ArrayList<OnDestroyListener> destroyListeners = new ArrayList<OnDestroyListener>();

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    mLayerManager = LayerManager.getLayerManager();
    // Must run before the overlay is initialised, because mapOverlay.init below receives
    // mLayerHandler, which would still be null otherwise.
    initPOIsContainer();
    setContentView(R.layout.layar_map);

    mMapView = (MapView) findViewById(R.id.layar_map_mapview);
    mBiw = (BriefInfoViewWrapper) findViewById(R.id.biw);
    mStatus = (StatusView) findViewById(R.id.status_text);
    audioPlayer = (AudioView) findViewById(R.id.layar_map_audio);
    audioPlayer.setVisibility(View.GONE);

    mMapView.setBuiltInZoomControls(false);
    View zoomView = mMapView.getZoomControls();
    // Negative bottom padding of six density-independent pixels, scaled to physical pixels by
    // App.DENSITY.
    zoomView.setPadding(0, 0, 0, (int) (-6.0f * App.DENSITY));
    ((RelativeLayout) findViewById(R.id.map_zoom_holder)).addView(zoomView);

    mMapView.setEnabled(true);
    mMapController = mMapView.getController();
    // Starting zoom only; dataChanged replaces it with zoomToSpan once there are POIs.
    mMapController.setZoom(15);
    DisplayMetrics metrics = new DisplayMetrics();
    getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    List<Overlay> overlays = mMapView.getOverlays();

    // Overridable hook; the default overlay is a LayerMapOverlay that reports POI taps back to
    // onPOIClick.
    mapOverlay = getMapOverlay(getApplicationContext(), metrics.density);
    mapOverlay.init(mLayerHandler, mLayerManager.mSensorHelper, mBiw);
    overlays.add(mapOverlay);

    // Fallback centre in E6 units, used by onResume whenever the sensor helper has no current
    // location.
    mLocation = new GeoPoint(52377544, 14887339);
    mManIcon = getResources().getDrawable(R.drawable.man_arrow);
    onAfterCreate();
  }

  protected MapOverlay getMapOverlay(Context context, float density) {
    LayerMapOverlay overlay = new LayerMapOverlay(context, density);
    overlay.setPoiListener(this);
    return overlay;
  }

  /**
   * Overridable hook that binds the shared handler and makes this activity its download listener
   * before any views exist.
   */
  protected void initPOIsContainer() {
    mLayerHandler = mLayerManager.layerHandler;
    mLayerHandler.setDownloadListener(this);
  }

  protected void onAfterCreate() {
    mStatus.setStatusHelper(mLayerHandler.mStatus);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is rebuilt each time it opens, so the actions and filter items follow the layer
    // that is current at that moment.
    menu.clear();

    boolean currentLayerSelected = mLayerHandler.getCurrentLayer() != null;

    // Set order in menu by giving order number and add icons
    MenuItem item = menu.add(Menu.NONE, MENU_AR, MENU_AR, R.string.menu_goto_ar_2);
    item.setIcon(R.drawable.menu_camera);

    item = menu.add(Menu.NONE, MENU_LIST, MENU_LIST, R.string.view_list);
    item.setIcon(R.drawable.menu_list);

    if (currentLayerSelected) {
      item = menu.add(Menu.NONE, MENU_ACTIONS, MENU_ACTIONS, R.string.layer_actions);
      item.setIcon(R.drawable.menu_actions);
    }
    item = menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, R.string.menu_refresh);
    item.setIcon(R.drawable.menu_refresh);

    // Filter appears only for a selected layer that reports settings; the null check comes first,
    // so hasSettings is never called on null.
    if (currentLayerSelected && mLayerHandler.getCurrentLayer().hasSettings()) {
      item = menu.add(Menu.NONE, MENU_FILTER, MENU_FILTER, R.string.menu_filter);
      item.setIcon(R.drawable.menu_settings);
    }

    item = menu.add(Menu.NONE, MENU_INFO, MENU_INFO, R.string.menu_layer_info);
    item.setIcon(R.drawable.menu_info_details);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
    case MENU_AR:
      LayerHelper.openCurrentLayer(this);
      break;
    case MENU_LIST:
      LayerHelper.gotoList(this);
      break;
    case MENU_INFO:
      LayerHelper.showInfo(this);
      break;
    case MENU_REFRESH:
      // Forces a fresh POI request from the shared handler; the resulting data arrives through
      // dataChanged.
      mLayerManager.layerHandler.forcePOIUpdate(true, null);
      break;
    case MENU_FILTER:
      onSettingsButtonClicked();
      break;
    case MENU_ACTIONS:
      LayerHelper.showLayerActionList(this);
      break;
    default:
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void locationChanged(Location loc) {
    if (loc != null) {
      int latE6, lonE6;
      // Degrees are scaled to microdegrees and the cast truncates, so 52.3775449 becomes 52377544.
      latE6 = (int) (loc.getLatitude() * 1e6);
      lonE6 = (int) (loc.getLongitude() * 1e6);

      mLocation = new GeoPoint(latE6, lonE6);
      // Every fix animates the map to the new position, so the view follows the user.
      mMapController.animateTo(mLocation);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    // While the audio player is visible, Back stops and releases it and consumes the key instead
    // of leaving the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && audioPlayer.isShown()) {
      audioPlayer.stopAndRelease();
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  protected void onStart() {
    super.onStart();
    initView();
    // Registers for layer callbacks as soon as the activity starts; onResume registers again.
    mLayerHandler.registerListener(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Finishes the activity on cancel, but the result is still passed on to LayerHelper
    // afterwards.
    if (requestCode == SUBACTIVITY_LAYER_INFO && resultCode == RESULT_CANCELED) {
      // if return is a result of finishing this activity, just finish this activity
      finish();
    }
    // Let LayerHelper do the rest
    LayerHelper.onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onResume() {

    super.onResume();
    // Tells the manager that the map view is active; onPause unregisters it.
    mLayerManager.registerView(LayerManager.LayarView.MAP);
    mStatus.start();
    mapCentered = false;
    Location loc = mLayerManager.mSensorHelper.getCurrentLocation();
    if (loc != null) {
      int latE6, lonE6;
      latE6 = (int) (loc.getLatitude() * 1e6);
      lonE6 = (int) (loc.getLongitude() * 1e6);

      mLocation = new GeoPoint(latE6, lonE6);
    }

    // Centres on the latest fix if one exists, otherwise on the last or default mLocation.
    mMapController.setCenter(mLocation);
    mLayerManager.mSensorHelper.registerLocationListener(this);
    mLayerHandler.registerListener(this);
    mLayerHandler.setAutoTriggerListener(this);
    mLayerHandler.setDownloadListener(this);
    mLayerHandler.updateStatus();
    mLayerHandler.mStatus.setListener(mStatus);
    // A full refresh at once refits the map to POIs the handler already holds, without waiting for
    // a download.
    dataChanged(true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Undoes the onResume registrations so that no data, status or auto-trigger callbacks reach
    // this activity while it is paused.
    mLayerManager.unregisterView(LayerManager.LayarView.MAP);
    mLayerManager.mSensorHelper.unRegisterLocationListener(this);
    mStatus.stop();
    mLayerManager.layerHandler.unregisterListener(this); // should not get data while paused
    mLayerManager.mSensorHelper.unRegisterLocationListener(this);
    mLayerManager.layerHandler.setAutoTriggerListener(null);
    mLayerHandler.mStatus.setListener(null);
    mLayerHandler.setDownloadListener(null);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Audio is stopped whenever the activity leaves the screen.
    audioPlayer.stopAndRelease();
  }

  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }

  protected void initView() {
    mBiw.setActionListener(this);

    Layer20 layer = mLayerManager.layerHandler.getCurrentLayer();
    View title = findViewById(R.id.titleBar);
    // The banner is shown only when a layer is current, using that layer's colours, title and
    // logo.
    title.setVisibility(layer != null ? View.VISIBLE : View.GONE);
    if (layer != null) {
      title.setBackgroundColor(layer.bannerBgColor);
      TextView layerTitle = (TextView) findViewById(R.id.layerTitle);
      layerTitle.setTextColor(layer.bannerTxtColor);
      layerTitle.setText(layer.title);
      ImageView layerLogo = (ImageView) findViewById(R.id.layerLogo);
      // Loads the layer's banner logo image into the logo view by layer name.
      ImageManager.getInstance().setLayerImageBitmap(layer.name, "banner_icon", layerLogo, null);
      mapOverlay.layerChanged();
    }
  }

  @Override
  public void layerChanged() {
    // re-init view of whole activity to show/hide banner
    initView();
  }

  @Override
  public void dataUpdateStarted() {
    // Lets LayerHelper show its response dialog while an update runs.
    LayerHelper.showResponseDialog(this, this);
  }

  protected void onSettingsButtonClicked() {
    LayerHelper.onSettingsButtonClicked(this, mLayerManager.layerHandler.getCurrentLayer());
  }

  @Override
  public void createScreenshot() {
    SmartDialog dlg = new SmartDialog.Builder(this, R.string.screenshot_processsing, true).build();
    dlg.show();

    View v = findViewById(R.id.layar_ar_main);

    // The bitmap matches the view size; ARGB_8888 uses 4 bytes per pixel, so a 480x800 view takes
    // 1,536,000 bytes.
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

    Canvas c = new Canvas(b);
    v.draw(c);

    // The timestamp gives each screenshot its own file name in the layar folder.
    String n = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString() + ".png";

    File f = new File("/sdcard/layar/" + n);
    Log.d(TAG, "file.getName = " + f.getName());

    // Make sure screenshot folder exists
    if (!f.getParentFile().exists()) {
      try {
        f.getParentFile().mkdirs();
      } catch (Exception e) {
        Log.e(TAG, "Could not create image directory", e);
        SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
        dlg.dismiss();
        return;
      }
    }

    // Save file to sdcard
    OutputStream os = null;
    try {
      os = new FileOutputStream(f);
      // PNG is lossless, so the quality value of 90 has no effect; a false return is handled like
      // a write error.
      if (!b.compress(Bitmap.CompressFormat.PNG, 90, os)) {
        Log.d(TAG, "Failed to write screenshot");
        SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
        dlg.dismiss();
        return;
      }
    } catch (IOException e) {
      Log.e(TAG, "Could not write screenshot to file", e);
      SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
      dlg.dismiss();
      return;
    } finally {
      // Runs on every path, including the early returns, so the stream is always closed.
      IOUtilities.closeStream(os);
    }

    // Let the media scanner pick up the new file
    new MediaScannerNotifier(dlg, "/sdcard/layar/" + n, "image/png");
  }

  /**
   * Connects to the media scanner, scans a single file, and then opens the screenshot screen with
   * the content Uri that the scan returned.
   */
  protected class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConnection;
    private String                 mPath;
    private String                 mMimeType;
    private SmartDialog            mDlg;

    public MediaScannerNotifier(SmartDialog dlg, String filepath, String mime) {
      mDlg = dlg;
      mPath = filepath;
      mMimeType = mime;
      // connect is asynchronous; scanning starts only in onMediaScannerConnected.
      mConnection = new MediaScannerConnection(LayarMapActivity.this, this);
      mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
      mConnection.scanFile(mPath, mMimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
      Log.d(TAG, String.format("onScanCompleted(%s,%s)", path, uri));
      mDlg.dismiss();
      try {
        // Goto Screenshot display activity
        Intent i = new Intent(LayarMapActivity.this, ScreenshotActivity.class);
        i.setData(uri);
        // The current layer supplies the name, title and optional hosted-share extras for the
        // screenshot screen.
        Layer20 layer = mLayerManager.layerHandler.getCurrentLayer();
        i.putExtra("layer", layer.name);
        i.putExtra("title", layer.title);
        i.putExtra("layer", layer.name);
        // The hosted share text is sent only together with a hosted share URL.
        if (layer.hostedShareUrl != null) {
          i.putExtra("hosted:url", layer.hostedShareUrl);
          i.putExtra("hosted:text", layer.hostedShareText);
        }
        // Add path for copying file to gallery
        i.putExtra("path", path);
        startActivity(i);

      } finally {
        // Disconnects and drops references even if startActivity throws.
        mConnection.disconnect();
        mConnection = null;
        mDlg = null;
      }

    }
  }

  @Override
  public void playAudio(Intent i) {
    // Plays through the on-screen AudioView, with this activity as its owner.
    audioPlayer.play(i, this);
  }

  @Override
  protected void onDestroy() {
    // Listeners are told before the superclass tears the activity down.
    informDestroyListeners();
    super.onDestroy();
  }

  private void informDestroyListeners() {
    for (OnDestroyListener listener : destroyListeners) {
      listener.destroyingEvent();
    }
  }

  @Override
  public void registerOnDestroyListener(OnDestroyListener listener) {
    destroyListeners.add(listener);
  }

  @Override
  public void unregisterOnDestroyListener(OnDestroyListener listener) {
    destroyListeners.remove(listener);
  }

  @Override
  public void dataChanged(boolean fullRefresh) {
    // With no POIs the map keeps its current centre and zoom, and the overlay is not refreshed.
    POI[] dataList = mLayerHandler.getPOIs();
    if (dataList == null || dataList.length == 0)
      return;

    int lat_max, lat_min, lon_max, lon_min;

    // The bounds start at the user position, so the fitted area always contains the user.
    lat_min = mLocation.getLatitudeE6();
    lat_max = mLocation.getLatitudeE6();
    lon_max = mLocation.getLongitudeE6();
    lon_min = mLocation.getLongitudeE6();

    for (int i = 0; i < dataList.length; i++) {
      // type 3 marks a geo POI
      if (dataList[i].poiType == 3) {
        // Only geo POIs have coordinates; their translated position is scaled to microdegrees like
        // the user location.
        GeoPOI poi = (GeoPOI) dataList[i];
        double latE6 = poi.getTranslatedLatitude() * 1e6;
        double lonE6 = poi.getTranslatedLongitude() * 1e6;

        // Each bound widens only when a POI lies outside it, so the box is the smallest one
        // holding the user and all geo POIs.
        if (latE6 < lat_min) {
          lat_min = (int) latE6;
        }
        if (latE6 > lat_max) {
          lat_max = (int) latE6;
        }
        if (lonE6 < lon_min) {
          lon_min = (int) lonE6;
        }
        if (lonE6 > lon_max) {
          lon_max = (int) lonE6;
        }
      }
    }

    mMapController.setCenter(mLocation);
    // Each span is twice the larger distance from the user, so the user stays centred; for
    // example, POIs 2456 and 7544 microdegrees away give a span of 15088.
    mMapController.zoomToSpan(
        Math.max(lat_max - mLocation.getLatitudeE6(), mLocation.getLatitudeE6() - lat_min) * 2,
        Math.max(lon_max - mLocation.getLongitudeE6(), mLocation.getLongitudeE6() - lon_min) * 2);
    mapOverlay.dataChanged(fullRefresh);

    // A locked focus keeps its brief info view open after the data refresh.
    if (mLayerHandler.getFocus() != null && mLayerHandler.isFocusLock()) {
      mBiw.setPOI(mLayerHandler.getFocus(), true);
      mBiw.setVisibility(View.VISIBLE);
    }

    // Check for no POIs from source provided.
    LayerHelper.showResponseDialog(this, this);
  }

  @Override
  public AudioPlayer getAudioPlayer() {
    return this;
  }

  @Override
  public Activity getOwner() {
    return this;
  }

  /**
   * No action needed; data arrives through dataChanged.
   */
  @Override
  public void onDownloaded(int poiCount) {
  }

  @Override
  public void onDownloadingStarted() {
    // Automatically handled, this is just to satisfy interface
  }

  @Override
  public void onDownloadingEnded() {
  }

  @Override
  public void onDownloadingCanceled() {
    // AutoHandled
  }

  @Override
  public void onItemDownloaded(POI... items) {
    // Currently, not need to do something here. Non-list view can deal with the
    // state of arrays immediately.
  }

  @Override
  public void onDownloadingError(int responseCode) {
    // Delegates error reporting for the response code to the activity helper.
    helper.downloadErrorHandling(responseCode, true, -1, false);
  }

  @Override
  public void onAction(POI poi, PoiAction action, Layer20 layer2) {
    // Runs the chosen action with this activity as context, audio player and owner.
    ActionHelper.executeAction(action, layer2, poi, this, mLayerHandler, this, this);
  }

  @Override
  public void onPOIClick(final POI poi) {
    // Posts the work to the UI thread, so view updates and actions run there whatever thread
    // reports the tap.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // POIs that show the info view on click are left to the overlay; the others run their
        // first action directly.
        if (!poi.showBiwOnClick) {
          // Take the first action, if any
          PoiAction action = poi.actions != null && poi.actions.length > 0 ? poi.actions[0] : null;
          // The focus lock is cleared even when the POI has no actions.
          mLayerHandler.clearFocusLock();

          // Execute first action directly
          if (action != null) {
            ActionHelper.executeFirstAction(LayarMapActivity.this, mLayerManager.layerHandler.getCurrentLayer(), poi, mLayerHandler, LayarMapActivity.this,
                LayarMapActivity.this);
          }
        }
      }
    });

  }

}
