/*
 * Runs the camera-backed augmented view of the current layer: a GLSurfaceView drawn by
 * LayerRenderer sits under an inflated overlay holding the brief info view, status text, custom
 * menu, clue gallery, audio player and location panel. onCreate works out which layer to show and
 * builds the views. onStart and onResume register listeners, set up the camera and start a 500 ms
 * loop that keeps the brief info view in step with the focused POI; onPause, onStop and onDestroy
 * undo this in turn. Key events drive the menu, the closing of overlays and the volume. A
 * screenshot pipeline merges a renderer capture with the overlay on a worker looper thread, turns
 * it to the layout orientation, writes a geotagged JPEG and hands it to the media scanner and a
 * follow-up activity.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.adapters.LayerActionsAdapter.ScreenshotHandler;
import com.pelvalia.adapters.RefImagesAdapter;
import com.pelvalia.camera.CameraManager;
import com.pelvalia.core.Core;
import com.pelvalia.core.LayerRenderer;
import com.pelvalia.core.LayerRenderer.POIClickListener;
import com.pelvalia.core.LayerRenderer.ScreenshotListener;
import com.pelvalia.core.content.CoreVideoRenderable;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.AudioPlayer;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerDB20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHandler.AutoTriggerListener;
import com.pelvalia.data.layer.LayerHandler.ClueGalleryListener;
import com.pelvalia.data.layer.LayerHandler.LayerHandlerListener;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.layer.LayerManager.LayarView;
import com.pelvalia.localytics.LocalyticsHelper;
import com.pelvalia.reflect.ExifWrapper;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.ui.ActionsMenu.ActionsMenuListener;
import com.pelvalia.ui.AudioView;
import com.pelvalia.ui.BriefInfoViewWrapper;
import com.pelvalia.ui.CustomMenu;
import com.pelvalia.ui.CustomMenu.CustomMenuItem;
import com.pelvalia.ui.CustomMenu.CustomMenuListener;
import com.pelvalia.ui.LocationInfoView;
import com.pelvalia.ui.OnDestroyListener;
import com.pelvalia.ui.RotateLayout;
import com.pelvalia.ui.RotationChangeInformer;
import com.pelvalia.ui.RotationListener;
import com.pelvalia.ui.SmartDialog;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.ui.StatusView;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.IOUtilities;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.NativeUtil;
import com.pelvalia.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 3D activity, handles sensor inputs and camera preview and creates opengl layer for rendering
 *  
 */
public final class Layar3DActivity extends DestroyInformerHelper implements CustomMenuListener, RotationChangeInformer, RotationListener, ScreenshotHandler, POIClickListener, DownloadListener<POI> {

	/**
	 * Intent extra keys. EXTRAS_LAYER is also the SharedPreferences key for the saved layer name.
	 * EXTRAS_DATA_ID names a POI that gets focus once the data holding it arrives.
	 */
	public static final String EXTRAS_SHOWN_ON_STARTUP = "shownOnStartup";
	public static final String EXTRAS_LAYER = "layer";
	public static final String EXTRAS_DATA_ID = "AR:dataId";
	public static final String EXTRAS_DONT_OPEN_FILTERS = "dontOpenFilters";
	public static final String EXTRAS_RESUMING = "AR:resume";

	public static final int MAX_INITIALIZE_CAMERA_RETRY = 10;
	public static final int REINITIALIZE_CAMERA_INTERVAL_MILISECONDS = 3000;
	/**
	 * Period in milliseconds of the invalidator loop that calls refreshBiws while running.
	 */
	public static final long VIEW_REFRESH_INTERVAL = 500L;

	/**
	 * Ids of the custom menu items. createMenu adds them and onMenuItemClick switches on them, so
	 * each must stay distinct.
	 */
	protected static final int MENU_LIST = 10;
	protected static final int MENU_MAP = 20;
	protected static final int MENU_ACTIONS = 30;
	protected static final int MENU_REFRESH = 40;
	protected static final int MENU_FILTER = 50;
	protected static final int MENU_INFO = 60;
	
	private static final String TAG = "layar.Layar3DActivity";
	
	private static int borderWidthOffset;
	private static int borderHeightOffset;
	
	/**
	 * Pieces used by convertCoordinates. The seconds separator is an escaped dot because
	 * String.split takes a regular expression, and a bare dot would match every character.
	 */
	public static final String SCREENSHOT_EXIF_DENOM_SEPARATOR = "/1,";
	public static final String SCREENSHOT_EXIF_SECONDS_SEPARATOR = "\\.";
	public static final String SCREENSHOT_EXIF_MINUTES_SEPARATOR = ":";
	public static final String SCREENSHOT_EXIF_DENOM = "/1";
	/**
	 * Read by onResume to show or hide the take-screenshot bar; pressing back while the bar is
	 * visible resets it to false.
	 */
	public static boolean SCREENSHOT_MODE = false;
	
	static {
		// The native libraries load when the class is first initialised, before any instance or
		// renderer exists.
		NativeUtil.loadLibrary("ExtLibs");
		NativeUtil.loadLibrary("Helios");
	}

	protected BriefInfoViewWrapper mBiw;
	protected StatusView viewStatus;
	protected RotateLayout mLayout;
	private CustomMenu mMenu;
	private View viewScreenshotBar;

	protected LayerManager mLayerManager;
	protected LayerHandler mLayerHandler;

	protected GLSurfaceView mARView;
	protected LayerRenderer mRenderer;

	/**
	 * True between onResume and onPause. Once it is false, the invalidator stops rescheduling
	 * itself and onScanCompleted skips opening the screenshot activity.
	 */
	protected boolean running = false;
	private Runnable invalidator;
	
	private Handler mHandler;
	protected String dataId;
	private CameraManager cameraManager;
	/**
	 * Values last pushed to the UI by refreshBiws. They are compared on each call so the UI thread
	 * is touched only when focus, visibility or distance changed.
	 */
	private POI lastFocus;
	private boolean lastHideBiw, lastHideArrow;
	private int lastGeodistance;
	/**
	 * Keeps the last doNotShowMenu flag so the clue listener can replay its state on resume.
	 */
	private boolean doNotShowClueMenu = false;
	private ArrayList<RotationListener> rotationListeners = new ArrayList<RotationListener>();
	/**
	 * Non-null once a screenshot has been started; onPause calls finish on it to stop the capture
	 * and dismiss its dialog.
	 */
	private ScreenshotHandler3D mSceenshotHandler = null;

	private TrackingManager trackingManger;

	private SmartToast notificationToast;

	private RelativeLayout rootLayout;
	private LinearLayout informationLayout;
	private RelativeLayout clueGalleryLayout;
	private Gallery clueGallery;
	private RelativeLayout clueButtonLayout;
	private ImageView clueButton;
	private AudioView audioPlayerView;
	private LocationInfoView locationInfoView;
	private ImageButton radarButton;
	private TextView clueCount;
	

	// When set, the focused POI is shown with a detailed BIW on the next resume
	public static boolean showDetailBIW = false;
	/**
	 * Interrupted and cleared in onStop when set.
	 */
	Thread debug;
	POI prevFocusedPoi;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Setup activity layout
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Ensure that the hardware orientation is always correct
		UiUtils.setDefaultOrientation(this);
		
		// Initialize camera manager
		cameraManager = new CameraManager(App.getTrackingManager());
		
		// Set the current layer to the layer stored as extra in the intent (if it's set)
		Layer20 layer = LayerManager.getLayerManager().layerHandler.getCurrentLayer();
		// The layer is resolved in this order: the one the shared layer handler already holds,
		// then a Layer20 parcelled in the intent under EXTRAS_LAYER, then the name saved in
		// preferences looked up in LayerDB20. The first one found becomes the handler's current
		// layer.
		if (layer == null) {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				layer = b.getParcelable(EXTRAS_LAYER);
				if (layer != null) {
					LayerManager.getLayerManager().layerHandler.setCurrentLayer(layer, true);
				}
			}
			if (layer == null) {
				String layerName = getSavedLayerName();
				if (layerName != null) {
					layer = LayerDB20.getInstance(this).getLayer(layerName);
					if (layer != null) {
						LayerManager.getLayerManager().layerHandler.setCurrentLayer(layer, true);					
					}
				}
			}
		}
		// The resolved name is stored so that a recreated activity without intent extras can
		// reopen the same layer; onDestroy clears it again.
		if (layer != null) {
			saveCurrentLayerName(layer.name);
		}
		
		trackingManger = cameraManager.trackingManager;

		// Initialize layer manager
		mLayerManager = LayerManager.getLayerManager();
		// Must run before the renderer receives mLayerHandler, because this call is what assigns
		// that field.
		initPOIsContainer();
		
		// Initialize renderer
		mRenderer = new LayerRenderer(this, cameraManager);
		mRenderer.setPoiClickListener(this);
		
		// Pass the layer handler to the renderer
		mRenderer.setLayerHandler(mLayerHandler);
		
		// View setup is skipped when the activity is already finishing, which leaves the view
		// fields null.
		if (!isFinishing()) {
			// Build a new GLSurfaceView
			mARView = new GLSurfaceView(this);
			// Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; with the
			// translucent holder format, the surface keeps an alpha channel.
			mARView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			mARView.getHolder().setFormat(PixelFormat.TRANSPARENT);
			mARView.setRenderer(mRenderer);
			setContentView(mARView);
			
			// Add the root layout
			LayoutInflater inflator = LayoutInflater.from(this);
			rootLayout = (RelativeLayout) inflator.inflate(R.layout.layar_3d, (ViewGroup)findViewById(R.id.rotate3d));
			informationLayout = (LinearLayout)rootLayout.findViewById(R.id.information_view);
			// The inflated overlay is stacked on top of the GL view and fills the window.
			addContentView(rootLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mLayout = (RotateLayout) rootLayout.findViewById(R.id.rotate3d);
			viewStatus = (StatusView)findViewById(R.id.status_text);
			mBiw = (BriefInfoViewWrapper) findViewById(R.id.biw);
			mMenu = (CustomMenu) findViewById(R.id.menu_3d);
			clueGalleryLayout = (RelativeLayout)mLayout.findViewById(R.id.clue_gallery_layout);
			clueGallery = (Gallery)mLayout.findViewById(R.id.clue_gallery);
			clueButtonLayout = (RelativeLayout)mLayout.findViewById(R.id.clue_button_layout);
			clueButtonLayout.setVisibility(View.GONE);
			clueButton = (ImageView)mLayout.findViewById(R.id.clue_button);
			clueCount = (TextView)mLayout.findViewById(R.id.clue_count_text);
			// Tapping the clue button toggles the gallery. It closes the location panel before
			// opening the gallery, so these buttons never leave both panels open together.
			clueButtonLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (clueGalleryLayout.getVisibility() != View.VISIBLE) {
						if (locationInfoView.getVisibility() == View.VISIBLE) {
							locationInfoView.setVisibility(View.GONE);
						}
						clueGalleryLayout.setVisibility(View.VISIBLE);
					} else {
						clueGalleryLayout.setVisibility(View.GONE);
					}
				}
			});
			
			audioPlayerView = (AudioView)findViewById(R.id.layar_3d_audio);
			audioPlayerView.setVisibility(View.GONE);
			
			radarButton = (ImageButton)findViewById(R.id.location_info_button);
			// The radar button mirrors the clue toggle; before the location panel is shown, it is
			// updated with the sensor helper's current location.
			radarButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (locationInfoView.getVisibility() != View.VISIBLE) {
						if (clueGalleryLayout.getVisibility() == View.VISIBLE) {
							clueGalleryLayout.setVisibility(View.GONE);
						}
						locationInfoView.locationChanged(mLayerManager.mSensorHelper.getCurrentLocation());
						locationInfoView.setVisibility(View.VISIBLE);
					} else {
						locationInfoView.setVisibility(View.GONE);
					}
				}
			});
			// Assigned after the click listeners are installed; they read it only when clicked,
			// and it is set by then.
			locationInfoView = (LocationInfoView)findViewById(R.id.location_info);
			
			createMenu(mMenu);
			
			// Take screenshot bar
			viewScreenshotBar = findViewById(R.id.screenshot_take_bar);
			// The take button hides the bar and then creates ScreenshotHandler3D, whose
			// constructor starts the capture.
			findViewById(R.id.screenshot_button_take).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					viewScreenshotBar.setVisibility(View.GONE);
					mSceenshotHandler = new ScreenshotHandler3D();
				}
			});			
			// End take screenshot bar
						
			rotationChanged(mLayerManager.mSensorHelper.getLayoutRotation());
			viewStatus.setStatusHelper(mLayerHandler.mStatus);
			
			mHandler = new Handler();
			
			final Layer20 openedLayer = layer;
			// On destroy, the close event is tagged for the layer opened here, or for the
			// handler's current layer when none was resolved.
			registerOnDestroyListener(new OnDestroyListener() {
				@Override
				public void destroyingEvent() {
					Layer20 layerToUse = openedLayer;
					
					if (layerToUse == null) {
						layerToUse = LayerManager.getLayerManager().layerHandler.getCurrentLayer();
					}
					
					LocalyticsHelper.tagCloseLayerLayerEvent(layerToUse);
				}
			});
		}
	}
	
	/**
	 * Returns the name stored by saveCurrentLayerName, or null when none is stored.
	 */
	private String getSavedLayerName() {
		return getSharedPreferences("Layar3DActivity", Context.MODE_PRIVATE).getString(EXTRAS_LAYER, null);
	}
	
	/**
	 * Stores the name, or removes the entry when it is null; commit writes synchronously.
	 */
	private void saveCurrentLayerName(String layerName) {
		SharedPreferences prefs = getSharedPreferences("Layar3DActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (layerName == null) {
			editor.remove(EXTRAS_LAYER);
		} else {
			editor.putString(EXTRAS_LAYER, layerName);
		}
		editor.commit();
	}
	
	/**
	 * Binds to the shared layer handler and makes this activity its download listener; subclasses
	 * may override it.
	 */
	protected void initPOIsContainer() {
		mLayerHandler = mLayerManager.layerHandler;
		mLayerHandler.setDownloadListener(this);
	}

	/**
	 * Rebuilds the items from scratch. The actions entry needs a current layer, and the settings
	 * entry needs a layer that reports settings; list, map, refresh and info are always added. The
	 * listener is attached only when the menu reports itself created, and that result is returned.
	 */
	protected boolean createMenu(CustomMenu menu) {
		menu.clearMenu();
		
        boolean layerInitialized = (mLayerHandler.getCurrentLayer() != null);
        
		menu.addItem(new CustomMenuItem(MENU_LIST, R.drawable.menu_list, getText(R.string.view_list)));
		menu.addItem(new CustomMenuItem(MENU_MAP, R.drawable.menu_view_on_map, getText(R.string.view_map)));
		if (layerInitialized) {
			menu.addItem(new CustomMenuItem(MENU_ACTIONS, R.drawable.menu_actions, getText(R.string.layer_actions)));
		}
		menu.addItem(new CustomMenuItem(MENU_REFRESH, R.drawable.menu_refresh, getText(R.string.menu_refresh)));
		if (layerInitialized && mLayerHandler.getCurrentLayer().hasSettings()) {
			menu.addItem(new CustomMenuItem(MENU_FILTER, R.drawable.menu_settings, getText(R.string.menu_settings)));
		}
		menu.addItem(new CustomMenuItem(MENU_INFO, R.drawable.menu_info_details, getText(R.string.menu_layer_info)));
        
		boolean menuCreated = menu.isCreated();
		if (menuCreated) {
			menu.setListener(this);
		}
		
		return menuCreated;
	}
	
	/**
	 * Re-attaches this activity as listener to an already created menu and returns whether it is
	 * created.
	 */
	protected boolean prepareMenu(CustomMenu menu) {
		boolean menuCreated = menu.isCreated();
		if (menuCreated) {
			menu.setListener(this);
		}
		return menuCreated;
	}

	/**
	 * Hides the menu first, then dispatches on the item id; unknown ids do nothing. Refresh forces
	 * a POI update through the layer handler.
	 */
	public void onMenuItemClick(int id) {
		// hide menu when some item has been clicked
		mMenu.hideMenu();
		
		switch (id) {
			case MENU_LIST:
				LayerHelper.gotoList(this);
				break;
			case MENU_MAP:
				LayerHelper.gotoMap(this);
				break;
            case MENU_REFRESH:
                mLayerHandler.forcePOIUpdate(true, null);
                break;
            case MENU_FILTER:
            	onSettingsButtonClicked();
                break;
            case MENU_INFO:
            	LayerHelper.showInfo(this);
            	break;
            case MENU_ACTIONS:
            	LayerHelper.showLayerActionList(this);
            	break;
		}
		return ;
	}

	/**
	 * Work is split between the down and up events. The down event closes the screenshot bar or
	 * one open overlay. Menu toggling, menu closing, volume and search wait for the up event, so
	 * those keys are consumed here by returning true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// keep the layout updated
		mLayout.invalidate();

		// Handle screenshot bar
		boolean returnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && viewScreenshotBar.getVisibility() == View.VISIBLE) {
			viewScreenshotBar.setVisibility(View.GONE);
			SCREENSHOT_MODE = false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// menu key is handled in onKeyUp
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Each back press closes one thing, in this order: audio player, clue gallery,
			// location panel. Only when none of them is open does the default handling run.
			if (mMenu.isShown()) {
				// the menu is closed in onKeyUp
			} else if (audioPlayerView.getVisibility() == View.VISIBLE || audioPlayerView.isShown()) {
				// Stop audio from playing
				audioPlayerView.stopAndRelease();
			} else if (clueGalleryLayout.getVisibility() == View.VISIBLE) {
				// Close clue gallery
				clueGalleryLayout.setVisibility(View.GONE);
			} else if (locationInfoView.getVisibility() == View.VISIBLE) {
				// Close location info view
				locationInfoView.setVisibility(View.GONE);
			} else {
				returnValue = super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
					keyCode == KeyEvent.KEYCODE_SEARCH) {
			// keys events will be handled in onKeyUp
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
	
	/**
	 * Toggles the menu. A menu not yet created is built by createMenu; prepareMenu then runs for
	 * an existing menu or when creation failed. The menu is shown only if it ends up created.
	 */
	private void showMenu() {
		if (mMenu.isShown()) {
			mMenu.hideMenu();
		} else {
			if (mMenu.isCreated() || !createMenu(mMenu)) {
				prepareMenu(mMenu);
			}
			if (mMenu.isCreated()) {
				mMenu.showMenu();
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// menu toggling, menu closing and volume control
		boolean returnValue = true;
		// The menu key toggles on release. A volume key adjusts the volume one step with sound and
		// vibration feedback. Search and any other key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && mMenu.isShown()) {
			mMenu.hideMenu();
			returnValue = super.onKeyUp(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
					keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
		    // set the volume of played media
			AudioManager am =(AudioManager) getSystemService(Context.AUDIO_SERVICE); 
			am.adjustVolume((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE), AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);
		} else {
			returnValue = super.onKeyUp(keyCode, event);
		}
		return returnValue;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLayerManager.mSensorHelper.registerRotationListener(this);
		mMenu.hideMenu();
		
		// Refreshes the brief info view every VIEW_REFRESH_INTERVAL ms while running. A refresh
		// happens when focus is not locked, when the focused POI differs from the one the view
		// shows, or when the view itself is not locked, so a locked view on the same POI is left
		// alone. It reposts only while running, so the chain ends on the first tick after onPause.
		invalidator = new Runnable() {
			@Override
			public void run() {
				if (running) {
					POI focusedPOI = mLayerHandler.getFocus();
					if (mLayerHandler != null && (!mLayerHandler.isFocusLock() || (focusedPOI != null && !focusedPOI.equals(mBiw.mPOI)) || mBiw.isBIWLocked() == false)) {
						refreshBiws(true);
					}
					if (mHandler != null) {
						mHandler.postDelayed(Layar3DActivity.this.invalidator, VIEW_REFRESH_INTERVAL);
					}
				}
			}
		};
		
		initView();
		
		// notify user that tracking is available for this layer
		if (!trackingManger.isTracking() && mLayerHandler.getCurrentLayer() != null && mLayerHandler.getCurrentLayer().featureTrackingEnabled) {
			shownotificationToast();
		}
		if (!mLayerManager.mSensorHelper.isGPSEnabled()) {
			SmartToast.makeText(getApplicationContext(), R.string.toast_gps_disabled, Toast.LENGTH_SHORT).show();
		}
		mLayerHandler.registerListener(layerHandlerListener);
		mLayerHandler.setClueMenuListener(clueGalleryListener);
		mRenderer.dataChanged(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The screenshot bar's visibility follows the static SCREENSHOT_MODE flag on every resume.
		if (SCREENSHOT_MODE) {
			viewScreenshotBar.setVisibility(View.VISIBLE);
		} else {
			viewScreenshotBar.setVisibility(View.GONE);
		}
		
		// The HTTP referer is set to a URL built from the current layer name while the activity is
		// resumed, and cleared in onPause.
		Layer20 layer = mLayerHandler.getCurrentLayer();
		if (layer != null) {
			HttpManager.setReferer("http://m.arbrowser.example/open/" + layer.name);
		}

		App.refreshArSettings();
		// set the camera manually
		cameraManager.setupCamera(this);
		
		RotateLayout.setLockRotation(false);

		mLayerManager.mSensorHelper.registerRotationListener(this);
		mLayerManager.mSensorHelper.registerLocationListener(locationInfoView);

		// running is set before the invalidator is posted so that its first tick keeps the loop
		// going.
		running = true;
		mLayerManager.registerView(LayarView.AR);
		
		if (useStatusHelper()) {
			viewStatus.start();
		}
		mHandler.postDelayed(invalidator, VIEW_REFRESH_INTERVAL);

		// Prepare the POIs again when the activity is resumed
		if (getIntent().getBooleanExtra(EXTRAS_RESUMING, false)) {
			mRenderer.preparePOIs();
		}
		
		// on resume textures should be build
		mRenderer.resetTextures();
		mARView.onResume();
		
		// showDetailBIW is used once: when it is set and a locked focus exists, the brief info
		// view is forced onto that POI. The flag is reset either way.
		if (showDetailBIW && mLayerHandler.getFocus() != null && mLayerHandler.isFocusLock()) {
			mBiw.setPOI(mLayerHandler.getFocus(), true);
		}
		showDetailBIW = false; 
		if (mLayerHandler != null) {
			// Passes hideArrow as false, so a missing focus hides the view but leaves the
			// renderer's arrow as it was.
			refreshBiws(false);
		}
		// These handler hooks are set on every resume and cleared again in onPause.
		mLayerHandler.setAutoTriggerListener(layar3dAutoTriggerListener);
		mLayerHandler.setDownloadListener(this);
		mLayerHandler.updateStatus();
		mLayerHandler.mStatus.setListener(viewStatus);
		
		// A stored rotation of -1 is not applied.
		int rot = mLayerManager.mSensorHelper.getLayoutRotation();
		if (rot != -1) {
			rotationChanged(rot);
		}
		clueGalleryListener.onResume();
		
		// Core hears of foreground and background changes only where video renderables are
		// supported and the platform is older than Ice Cream Sandwich.
		if (CoreVideoRenderable.isSupported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Core.onEnterForeground();
		}
	}

	@Override
	protected void onPause() {
		// cancel the tracking notification toast
		if (notificationToast != null) {
			notificationToast.cancel();
		}

		// Any running screenshot is finished before the pause, which sets its isFinishing flag so
		// its pending worker steps return early.
		if (mSceenshotHandler != null) {
			mSceenshotHandler.finish();
		}
		super.onPause();
		cameraManager.releaseCamera(this);
		
		RotateLayout.setLockRotation(true);
	    
		mLayerManager.mSensorHelper.unregisterRotationListener(this);
		mLayerManager.mSensorHelper.unRegisterLocationListener(locationInfoView);

		// Clearing running stops the invalidator on its next tick.
		running = false;
		mLayerManager.unregisterView(LayarView.AR);
		viewStatus.stop();
		mARView.onPause();
		mRenderer.resetTextures();
		
		if (CoreVideoRenderable.isSupported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Core.onEnterBackgroud();
		}
		
		mLayerHandler.setAutoTriggerListener(null);
		mLayerHandler.mStatus.setListener(null);
		//prevent activity leak
		mLayerHandler.setDownloadListener(null);
		HttpManager.setReferer(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (debug != null) {
			debug.interrupt();
			debug = null;
		}
		
		// Audio is stopped and released on every stop, not only on back.
		audioPlayerView.stopAndRelease();
		mLayerManager.mSensorHelper.unregisterRotationListener(this);
		mLayerHandler.unregisterListener(layerHandlerListener);
	}
	
	/**
	 * Works out whether the brief info view is hidden. A non-null POI of type 4 is never hidden
	 * here; any other POI is shown only when showSmallBiw or inFocus is set; no focus hides it.
	 * For example, with focus null and hideArrow true, both the arrow and the view are hidden;
	 * with hideArrow false, the arrow stays as it was.
	 */
	private void refreshBiws(boolean hideArrow) {
		POI poi = mLayerHandler.getFocus();
		boolean hideBiw = (poi != null && poi.poiType == 4) ? false : !(poi != null && (poi.showSmallBiw || poi.inFocus));
		
		
		// forceFocus is set only on the step from no recorded focus to an in-focus POI, so the
		// view is forced open at that moment.
		boolean forceFocus = false;
		if (lastFocus == null && poi != null && poi.inFocus) {
			forceFocus = true;
		}
		
		// The UI update runs only when something differs from the last call, and always while no
		// focus has been recorded. lastGeodistance keeps its old value when the focus is null.
		if (lastFocus == null || lastHideArrow != hideArrow || lastHideBiw != hideBiw || lastFocus != poi
				|| lastGeodistance != poi.translatedGeodistance) {
			lastHideArrow = hideArrow;
			lastHideBiw = hideBiw;
			lastFocus = poi;
			if (poi != null) {
				lastGeodistance = poi.translatedGeodistance;
			}
			
			final POI focus = poi;
			final boolean hideArrowFinal = hideArrow;
			final boolean finalHideBiw = hideBiw;
			final boolean finalForceFocus = forceFocus;
			
			// runOnUiThread runs the change at once when already on the UI thread and posts it
			// otherwise; the values are copied into finals for the runnable.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBiw.setPOI(focus, finalForceFocus);
					if (finalHideBiw) {
						if (hideArrowFinal) {
							mRenderer.setArrowVisible(false);
						}
						mBiw.setVisibility(View.GONE);
					} else {
						mRenderer.setArrowVisible(true);
						mBiw.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Applies the rotation to the overlay and menu, forwards it to listeners registered on this
	 * activity, and then to the renderer. Border offsets are applied only for a rotation other
	 * than -1.
	 */
	@Override
	public void rotationChanged(int newRotation) {
		mLayout.setRotation(newRotation);
		mMenu.setRotation(newRotation);
		informRotationChanged(newRotation);
		
		// Notify opengl and align border to correct position
		mRenderer.setRotation(newRotation);
		
		if (newRotation != -1) {
			applyBorderOffsetsToViews(newRotation);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LayerHelper.onActivityResult(this, requestCode, resultCode, data);
	}
	
	protected void initView() {
		mBiw.setVisibility(View.GONE);
		mBiw.setActionListener(actionsMenuListener);
		
		//pass the layer change info to the renderer
		if (mRenderer != null) {
			mRenderer.layerChanged();
		}
	}
	
	protected void onSettingsButtonClicked() {
		LayerHelper.onSettingsButtonClicked(this, mLayerManager.layerHandler.getCurrentLayer());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The renderer sees only touches that the activity's default handling did not consume.
		return super.onTouchEvent(event)  ? true : mRenderer.onTouchEvent(event);
	}
	
	@Override
	public void onPOIClick(POI poi) {
		// A POI flagged showBiwOnClick opens its brief info view with focus forced and the arrow
		// shown. Otherwise its first action, if any, is executed, and for a type 4 POI the click
		// is also tagged with that action's content type.
		if (poi.showBiwOnClick) {
			mRenderer.setArrowVisible(true);
			mBiw.setPOI(poi, true);
			mBiw.setVisibility(View.VISIBLE);
		} else {
			PoiAction action = null;
			if (poi.actions != null && poi.actions.length > 0) {
				action = poi.actions[0];
			}
			if (action != null) {
				if (poi.poiType == 4) {
					LocalyticsHelper.tagClickAugmentEvent(poi.id, action.contentTypeName);
				}
				ActionHelper.executeFirstAction(this, mLayerManager.layerHandler.getCurrentLayer(), poi, mLayerHandler, audioPlayer, actionsMenuListener);
			}
		}
	}
	
	/**
	 * Subclasses may return false to keep the status view from starting on resume.
	 */
	protected boolean useStatusHelper() {
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the saved name means a later fresh start does not reopen this layer from
		// preferences.
		saveCurrentLayerName(null);
		// clean the renderer memory
		mRenderer.cleanData();
		
		// Delete the database resources
		SQLiteDatabase.releaseMemory();
		
		// Release the renderer for garbage collection
		mRenderer = null;
	}
	
	@Override
	public int getLayoutRotation() {
		return mLayout.getLayoutRotation();
	}
	
	@Override
	public void registerRotationListener(RotationListener rotationListener) {
		// Listeners are kept in a list. Adding the same one twice makes it receive each change
		// twice, and remove drops only its first occurrence.
		rotationListeners.add(rotationListener);
	}
	
	@Override
	public void unregisterRotationListener(RotationListener rotationListener) {
		rotationListeners.remove(rotationListener);
	}
	
	/**
	 * Inform all rotation listeners that the rotation has changed
	 * 
	 * @param orientation
	 */
	private void informRotationChanged(int orientation) {
		for (RotationListener listener : rotationListeners) {
			listener.rotationChanged(orientation);
		}
	}
	
	/**
	 * Builds one screenshot per instance. The constructor shows a hold-steady dialog, allocates a
	 * display-sized ARGB bitmap and starts a looper thread that asks the renderer for a capture.
	 * screenshotReady then merges, rotates and saves on that thread, while the overlay is drawn on
	 * the UI thread. isFinishing, set by finish, makes pending steps return early.
	 */
	private class ScreenshotHandler3D implements ScreenshotListener {
		Bitmap openGLScreenshot;
		Bitmap screenshot;
		
		Canvas canvas;
		
		private Thread thread;
		private Handler handler;
		
		private boolean isFinishing = false;
		/**
		 * Built as a field initializer, so the dialog exists before the constructor body shows it.
		 */
		SmartDialog dlg = new SmartDialog.Builder(Layar3DActivity.this, R.string.screenshot_hold_steady, true).build();
		
		int orientation;

		boolean layoutReady;

		public ScreenshotHandler3D() {
			dlg.show();
			
			// The rotation captured at the start decides how the image is turned before saving.
			orientation = mLayout.getLayoutRotation();
			
			try {
				// ARGB_8888 takes four bytes per pixel, so 480×800 needs about 1.5 MB. On
				// OutOfMemoryError the user is told, the handler finishes, and no thread is
				// started.
				screenshot = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(screenshot);
			} catch (OutOfMemoryError e) {
				SmartToast.makeText(getApplicationContext(), R.string.error_out_of_memory, Toast.LENGTH_LONG).show();
				screenshot = null;
				canvas = null;
				finish();
				return;
			}
			
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The thread gets its own Looper so the handler created next posts to it. The
					// capture is requested only after handler is assigned, because the callback
					// posts through it.
					Looper.prepare();
					
					handler = new Handler();
					
					// Ask the renderer to create a screenshot
					if (!isFinishing) {
						mRenderer.requestScreenshot(ScreenshotHandler3D.this);
					}
					
					// The loop runs until quit is called on this looper after a successful save.
					Looper.loop();
				}
			});
			
			thread.start();
		}

		/**
		 * Called by the renderer with its capture; the work moves onto the worker thread through
		 * constructScreenshot.
		 */
		@Override
		public void screenshotReady(Bitmap openGLScreenshot) {
			this.openGLScreenshot = openGLScreenshot;
			constructScreenshot();
		}

		/**
		 * Sets the flag that the worker steps check, interrupts the worker thread and dismisses
		 * the dialog. The thread field is cleared first, so repeated calls skip the interrupt.
		 */
		public void finish() {
			isFinishing = true;
			if (thread != null) {
				Thread inherited = thread;
				thread = null;
				inherited.interrupt();
			}
			if (dlg != null) {
				dlg.dismiss();
			}
		}
		
		private void constructScreenshot() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (isFinishing) {
						return;
					}
					
					// First draw the opengl image
					Paint paint = new Paint();																						
					// The GL capture is drawn at the origin as the bottom layer and then recycled,
					// so it must not be touched afterwards.
					canvas.drawBitmap(openGLScreenshot, 0, 0, paint);
					
					// Clean up memory
					openGLScreenshot.recycle();

					// Add the overlays
					if (!isFinishing) {
						// The overlay has to be drawn on the UI thread. The status and clue views
						// are hidden only for the draw; the status view is restored afterwards,
						// and the clue button only if it was visible before.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Draw the layout without the status and clue views
								
								boolean enabled = clueButtonLayout.getVisibility() == View.VISIBLE;
								
								viewStatus.setVisibility(View.INVISIBLE);
								clueButtonLayout.setVisibility(View.GONE);
								clueGalleryLayout.setVisibility(View.GONE);
								mLayout.draw(canvas);
								// The worker polls layoutReady to learn that the overlay is in the
								// canvas.
								layoutReady = true;
								viewStatus.setVisibility(View.VISIBLE);
								if (enabled) {
									clueButtonLayout.setVisibility(View.VISIBLE);
								}
							}
						});
						
						if (!isFinishing) {
							dlg.setMessage(getText(R.string.screenshot_processsing).toString());
							// Polls once a second until layoutReady is set, then rotates and
							// saves; the first check comes one second after the message changes.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Rotate the image
									if (!isFinishing) {
										// Check if the layout was ready to be drawn when the screenshot was made
										if (!layoutReady) {
											handler.postDelayed(this, 1000);
										} else {
											Bitmap corrected = screenshot;
											try {
												// Orientations 0 and 2 swap width and height and
												// turn the image by 90 or -90 degrees about the
												// source centre; 3 turns it 180 degrees at the same
												// size; any other value saves the bitmap as drawn.
												// For 0 with a 480×800 source, corrected is 800×480
												// and offset is (480-800)/2 = -160. Drawing at
												// (-160,-160) and rotating about (240,400) puts the
												// image centre at (400,240), the centre of the new
												// canvas.
												switch (orientation) {
												case 0:
													corrected = Bitmap.createBitmap(screenshot.getHeight(), screenshot.getWidth(), Bitmap.Config.ARGB_8888);
													Canvas correctedCanvas = new Canvas(corrected);
													int offset = (screenshot.getWidth() - screenshot.getHeight()) / 2;
													
													correctedCanvas.rotate(90, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
													correctedCanvas.drawBitmap(screenshot, offset, offset, new Paint());
													
													// Clean up memory
													screenshot.recycle();
													
												break;
												case 2:
													corrected = Bitmap.createBitmap(screenshot.getHeight(), screenshot.getWidth(), Bitmap.Config.ARGB_8888);
													correctedCanvas = new Canvas(corrected);
													offset = (screenshot.getWidth() - screenshot.getHeight()) / 2;
													
													correctedCanvas.rotate(-90, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
													// Case 2 draws at the negated offset because it
													// turns the other way, which again lands the centre
													// at (400,240) for 480×800.
													correctedCanvas.drawBitmap(screenshot, -offset, -offset, new Paint());
													
													// Clean up memory
													screenshot.recycle();
												break;
												case 3:	
													corrected = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
													correctedCanvas = new Canvas(corrected);
													
													correctedCanvas.rotate(180, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
													correctedCanvas.drawBitmap(screenshot, 0, 0, new Paint());
													
													// Clean up memory
													screenshot.recycle();
												break;
												};
											} catch (OutOfMemoryError e) {
												// On OutOfMemoryError the user is warned on the UI
												// thread, both bitmaps are recycled, the dialog is
												// dismissed and the step returns without saving.
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														SmartToast.makeText(getApplicationContext(), R.string.screenshot_out_of_memory, Toast.LENGTH_LONG).show();
													}
												});
												// Clean up memory
												screenshot.recycle();
												corrected.recycle();
												dlg.dismiss();
												return;
											}
											
											// Save the screenshot, create a filename using the current date and time
											String filename  = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()) + ".jpeg";
											String imagePath = new String(Environment.getExternalStorageDirectory() + "/layar/" + filename);
											File file = new File(imagePath);

											// The folder is created on first use; an exception
											// from mkdirs shows the no-storage toast and abandons
											// the save.
											if (file.getParentFile().exists() == false) {
												try {
													file.getParentFile().mkdirs();
												} catch (Exception e) {
													Log.e(TAG, "Could not create image directory", e);
													runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
															dlg.dismiss();
														}
													});
													return;
												}
											}

											OutputStream os = null;
											try {
												os = new FileOutputStream(file);
												
												// Uses JPEG quality 90. On success the stream is
												// closed and the bitmap recycled, EXIF geotags are
												// written into the file, the media scanner is
												// started with the dialog, and this looper quits,
												// ending the worker thread. A false return shows the
												// no-storage toast instead.
												if (corrected.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
													// Clean up memory
													IOUtilities.closeStream(os);
													corrected.recycle();	
													
													geotagImageToExif(imagePath);
													new MediaScannerNotifier(dlg, imagePath, "image/jpeg");
													Looper.myLooper().quit();
												} else {
													Log.e(TAG, "Failed to write screenshot");
													
													runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
															dlg.dismiss();
														}
													});
												}
												os = null;
											} catch (IOException e) {
												Log.e(TAG, "Could not write screenshot to file", e);
												
												runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														SmartToast.makeText(getApplicationContext(), R.string.screenshot_no_sdcard, Toast.LENGTH_LONG).show();
														dlg.dismiss();
													}
												});
											} finally {
												// Runs on every path, so the stream is closed and
												// the bitmap recycled on the failure branches too.
												IOUtilities.closeStream(os);
												corrected.recycle();
												os = null;
											}
										}
									}
								}
							}, 1000);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Connects to the media scanner on construction and scans the saved file once connected. On
	 * completion it dismisses the dialog and, if the activity is still running, opens
	 * ScreenshotActivity with the scanned uri, the file path and the layer's name, title and
	 * hosted share details. The connection is disconnected in every case.
	 */
	private class MediaScannerNotifier implements	MediaScannerConnectionClient {
		private String mPath;
		private String mMimeType;

		private MediaScannerConnection mConnection;
		private SmartDialog mDlg;

		public MediaScannerNotifier(SmartDialog dlg, String path, String mimeType) {
			mDlg = dlg;
			mPath = path;
			mMimeType = mimeType;

			mConnection = new MediaScannerConnection(Layar3DActivity.this, this);
			mConnection.connect();
		}

		public void onMediaScannerConnected() {
			this.mConnection.scanFile(mPath, mMimeType);
		}

		public void onScanCompleted(String path, Uri uri) {
			Log.d(TAG, String.format("onScanCompleted(%s,%s)", path, uri.toString()));
			
			mDlg.dismiss();
			try {
				// If the activity paused during the scan, nothing is opened, but the finally block
				// still disconnects.
				if (!running) {
					return;
				}
				
				Intent intent = new Intent(Layar3DActivity.this, ScreenshotActivity.class);
				intent.setData(uri);
				
				Layer20 layer = mLayerHandler.getCurrentLayer();
				intent.putExtra(EXTRAS_LAYER, layer.name);
				intent.putExtra("title", layer.title);
				intent.putExtra(EXTRAS_LAYER, layer.name);

				if (layer.hostedShareUrl != null) {
					intent.putExtra("hosted:url", layer.hostedShareUrl);
					intent.putExtra("hosted:text", layer.hostedShareText);
				}
				intent.putExtra("path", path);
				
				Layar3DActivity.this.startActivity(intent);
			} finally {
				// Clean up
				mConnection.disconnect();
				mConnection = null;
				mDlg = null;
			}
		}
	}
	
	private void geotagImageToExif(String imagePath) {
		// Geotags only when MyConfig.USE_EXIF is on and a current location exists. Latitude and
		// longitude are written as absolute values, with N/S and E/W references taken from their
		// sign; zero maps to S and W.
		if (MyConfig.USE_EXIF) {
			Location loc = App.getSensorHelper().getCurrentLocation();
			if (imagePath != null && loc != null) {
				ExifWrapper exif = new ExifWrapper(imagePath);
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, convertCoordinates(loc.getLatitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, convertCoordinates(loc.getLongitude()));

				// set latitude and longitude direction flags E, W, N, S
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, loc.getLatitude() > 0 ? "N"
						: "S");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, loc.getLongitude() > 0 ? "E"
						: "W");

				// save exif attributes
				exif.saveAttributes();
			}
		}
	}
	
	/**
	 * Preformat coordinates to be saved as TAGS in EXIF.
	 * Format is: dgree/1,minutes/1,seconds/somePow of ten or error/1
	 * 
	 * @param coord - latitude or longitude
	 * @return result - coordinates formated for EXIF
	 */
	private String convertCoordinates(double coord) {
		// Location.convert with FORMAT_SECONDS gives degrees:minutes:seconds with a decimal
		// fraction, so 52.370216 gives 52:22:12.7776. Splitting on the colons and then the dot
		// builds 52/1,22/1, then the whole and fractional seconds digits 127776. A denominator of
		// ten to the fraction's length follows, here /10000, giving 52/1,22/1,127776/10000. The
		// sign is dropped by Math.abs and carried by the reference tags.
		String result = "";
		String[] res = Location.convert(Math.abs(coord), Location.FORMAT_SECONDS).split(SCREENSHOT_EXIF_MINUTES_SEPARATOR);
		String[] secs = res[2].split(SCREENSHOT_EXIF_SECONDS_SEPARATOR);
		StringBuilder preformated = new StringBuilder(res[0]);
		preformated.append(SCREENSHOT_EXIF_DENOM_SEPARATOR);
		preformated.append(res[1]);
		preformated.append(SCREENSHOT_EXIF_DENOM_SEPARATOR);
		if (secs != null && secs.length > 0) {
			if (secs[0] != "0") {
				preformated.append(secs[0]);
			}
			if (secs.length > 1) {
				// append decimal places from error value
				preformated.append(secs[1]);
				// save the position of floating point
				if (secs[1].length() <= 1) {
					preformated.append(SCREENSHOT_EXIF_DENOM);
				} else {
					// here is the position saved via power of ten
					preformated.append("/" + String.valueOf((int)Math.pow(10, secs[1].length())));
				}
			}
		}
		result = preformated.toString();	
		return result;
	}
	
	public ActionsMenuListener getActionsMenuListener() {
		return actionsMenuListener;
	}
	
	/**
	 * Returns the player that routes audio actions into the overlay's AudioView.
	 */
	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}
	
	/**
	 * Builds a centred long toast from the scan layout with the tap-to-continue text hidden; the
	 * reference is kept so onPause can cancel it.
	 */
	private void shownotificationToast() {
		if (!isFinishing()) {
			RotateLayout layout = (RotateLayout) getLayoutInflater().inflate(R.layout.scan_toast_layout, null);
			layout.findViewById(R.id.text_tap_continue).setVisibility(View.GONE);
			((ImageView) layout.findViewById(R.id.text_tip_icon)).setImageResource(R.drawable.vs_instructions_scan_icon);
			((TextView) layout.findViewById(R.id.text_tip_scan)).setText(R.string.tracking_notification);

			notificationToast = new SmartToast(getApplicationContext());
			notificationToast.setView(layout);
			notificationToast.setDuration(Toast.LENGTH_LONG);
			notificationToast.setGravity(Gravity.CENTER, 0, 0);
			notificationToast.show();
		}
	}
	
	private void applyBorderOffsetsToViews(int rotation) {
	}
	
	/**
	 * When images are found and the menu is allowed, shows the clue button with the image count
	 * and fills the gallery; otherwise it hides both views, as onPreExecute does. The last list
	 * and flag are kept so onResume can replay them when the activity comes back.
	 */
	private ClueGalleryListener clueGalleryListener = new ClueGalleryListener() {
		List<ReferenceImage> images;
		
		@Override
		public void onPreExecute() {
			clueButtonLayout.setVisibility(View.GONE);
			clueGalleryLayout.setVisibility(View.GONE);
		}
		
		@Override
		public void onReferenceImagesFound(List<ReferenceImage> referenceImages, boolean doNotShowMenu) {
			doNotShowClueMenu = doNotShowMenu;
			this.images = referenceImages;
			if (referenceImages != null && referenceImages.size() > 0 && !doNotShowMenu) {
				clueButtonLayout.setVisibility(View.VISIBLE);
				RefImagesAdapter adapter = new RefImagesAdapter(Layar3DActivity.this, referenceImages);
				clueGallery.setAdapter(adapter);
				clueCount.setText(String.valueOf(referenceImages.size()));
			} else {
				clueButtonLayout.setVisibility(View.GONE);
				clueGalleryLayout.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onResume() {
			onReferenceImagesFound(images, doNotShowClueMenu);
		}
	};
	
	/**
	 * Audio actions play in the overlay's AudioView, which the back key and onStop stop and
	 * release.
	 */
	private AudioPlayer audioPlayer = new AudioPlayer() {
		
		@Override
		public void playAudio(Intent audioAction) {
			audioPlayerView.play(audioAction, Layar3DActivity.this);
		}
	};
	
	/**
	 * Passes itself as the listener, so follow-up actions go through the same path.
	 */
	private ActionsMenuListener actionsMenuListener = new ActionsMenuListener() {
		
		@Override
		public void onAction(POI poi, PoiAction action, Layer20 layer) {
			ActionHelper.executeAction(action, layer, poi, Layar3DActivity.this, mLayerHandler, audioPlayer, this);
		}
	};
	
	private LayerHandlerListener layerHandlerListener = new LayerHandlerListener() {
		
		// After forwarding to the renderer, an intent data id focuses its POI once the data
		// contains it and nothing else has focus. The extra is removed only on success, so later
		// updates retry until the POI appears. LayerHelper.showResponseDialog is called on each
		// data change and whenever an update starts.
		@Override
		public void dataChanged(boolean animate) {
			//pass the information to the renderer
			mRenderer.dataChanged(animate);
			
			Bundle b = getIntent().getExtras();

			if (b != null) {
				String dataId = b.getString(EXTRAS_DATA_ID);
				
				if (mLayerHandler.getFocus() == null && dataId != null) {
					POI poi = mLayerHandler.getPOI(dataId);
					if (poi != null) {
						mLayerHandler.setFocus(poi, true);
						getIntent().removeExtra(EXTRAS_DATA_ID);
					}
				}
			}
			
			LayerHelper.showResponseDialog(Layar3DActivity.this, actionsMenuListener);
		}
		
		@Override
		public void dataUpdateStarted() {
			LayerHelper.showResponseDialog(Layar3DActivity.this, actionsMenuListener);
		}
		
		@Override
		public void layerChanged() {
			//notify the renderer of the change
			if (mRenderer != null) {
				mRenderer.layerChanged();
			}
		}
	};
	
	/**
	 * Gives auto-triggered actions this activity and its audio player; set on resume and cleared
	 * on pause.
	 */
	private AutoTriggerListener layar3dAutoTriggerListener = new AutoTriggerListener() {
		
		@Override
		public AudioPlayer getAudioPlayer() {
			return audioPlayer;
		}
		
		@Override
		public Activity getOwner() {
			return Layar3DActivity.this;
		}
	};
	
	/**
	 * Only shows the bar; the capture starts when its take button is pressed.
	 */
	@Override
	public void createScreenshot() {
		viewScreenshotBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDownloadingStarted() {}
	
	@Override
	public void onDownloaded(int itemCount) {}
	
	/**
	 * Download errors go to ActivityHelper; the other download callbacks do nothing here.
	 */
	@Override
	public void onDownloadingError(int errorCode) {
		new ActivityHelper(this).downloadErrorHandling(errorCode, true, -1, false);
	}
	@Override
	public void onDownloadingEnded() {}

	@Override
	public void onDownloadingCanceled() {}

	@Override
	public void onItemDownloaded(POI... items) {}
	
}
