/*
 * Hosts a layer player inside a support Fragment by swapping child fragments in two containers: a
 * content fragment (an AR view or a map) and a controller fragment (an AR controller or a list
 * controller). A screenshot overlay goes in a third container and sits on the back stack under the
 * name "screenshot". Layers are requested by name or URI, loaded through LayerLoader, and
 * displayed by showLayer, which picks the controller kind from layer.isArLayer(). Display flags
 * and screenBounds are kept here and copied into fragments when they are created or when a setter
 * runs. An SdkDelegate receives action, screenshot and back-press callbacks and can veto actions.
 */
package com.pelvalia.sdk;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvalia.ScreenshotCapable;
import com.pelvalia.loader.LayerLoader;
import com.pelvalia.controller.PlayerController;
import com.pelvalia.data.Action;
import com.pelvalia.data.AnchorReferenceImage;
import com.pelvalia.data.AnchorType;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiPayload;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.localytics.SessionManager;
import com.pelvalia.player.ActionPresenter;
import com.pelvalia.player.EventBus;
import com.pelvalia.player.LayerCallbacks;
import com.pelvalia.player.LayoutIds;
import com.pelvalia.player.ProviderType;
import com.pelvalia.player.Settings;
import com.pelvalia.player.StringIds;
import com.pelvalia.player.ViewIds;
import com.pelvalia.player.events.ScreenChangeEvent;
import com.pelvalia.player.fragments.ArControllerFragment;
import com.pelvalia.player.fragments.ArFragment;
import com.pelvalia.player.fragments.ControllerFragment;
import com.pelvalia.player.fragments.ListControllerFragment;
import com.pelvalia.player.fragments.MapFragment;
import com.pelvalia.player.fragments.ScreenshotFragment;
import com.pelvalia.sdk.model.ActionInfo;
import com.pelvalia.sdk.model.LayerInfo;
import com.pelvalia.sdk.model.PoiInfo;
import com.pelvalia.ui.BackPressHandler;
import com.pelvalia.util.PoiConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements LayerCallbacks so child fragments route POI actions back through onAction, and
 * BackPressHandler so the host can forward back presses.
 */
public final class LayarSDKFragment extends Fragment implements LayerCallbacks, BackPressHandler {
    private static final String TAG = LayarSDKFragment.class.getSimpleName();

    /**
     * Registered with the EventBus in onResume and unregistered in onPause, so it only receives
     * events while this fragment is resumed.
     */
    private Object eventListener = new EventListener(this);

    /**
     * Keyed by layer name; loadLayer checks it so a layer already held under that name can be
     * shown at once.
     */
    Map<String, Layer20> layerCache = new HashMap<String, Layer20>();
    /**
     * Starts as a default SdkDelegate, and setDelegate substitutes a new default for null, so
     * calls on delegate never meet null.
     */
    SdkDelegate delegate = new SdkDelegate();

    /**
     * Null until showLayer or showAr runs, then an ArControllerFragment or ListControllerFragment;
     * getController returns null while it is unset.
     */
    private ControllerFragment controller;
    /**
     * Set to an AR fragment in onCreateView; setViewMode can switch it to a MapFragment, and
     * getViewMode is derived from its type.
     */
    Fragment contentFragment;

    /**
     * These flags are read when fragments are created, so later changes reach existing fragments
     * only through a setter (setShowPoiList). showCompass feeds the controller's setShowRadar,
     * while showRadar feeds the AR fragment.
     */
    private boolean showCompass = true;
    private boolean showPoiList = true;
    private boolean showPoiLabels = true;
    private boolean showIcons = true;
    private boolean showRadar = false;
    private boolean showDistance = true;
    private boolean collapsed = true;
    private boolean applyCollapsed = false;
    private boolean useAlpha = true;

    /**
     * Starts empty; setScreenBounds mutates this same Rect in place rather than replacing it.
     */
    private Rect screenBounds = new Rect(0, 0, 0, 0);
    /**
     * True from onCreate until onDestroy; dismissScreenshot touches the fragment manager only
     * while it is true.
     */
    private boolean active = false;
    private Handler handler;
    private Runnable hideRunnable = null;

    /**
     * Yields the reference image name only for reference-image anchors, and null for every other
     * anchor type; the cast assumes that anchor type always comes with an AnchorReferenceImage
     * payload.
     */
    private String getReferenceImageName(POI poi) {
        if (poi.payload.getAnchorType() == AnchorType.REFERENCE_IMAGE) {
            return ((AnchorReferenceImage) poi.payload).getReferenceImage();
        }
        return null;
    }

    /**
     * A cached layer is shown immediately, and a LayerLoader load is then started in either case;
     * the callback carries this fragment and the uri.
     */
    private void loadLayer(String layerName, final Uri uri) {
        if (layerCache.containsKey(layerName)) {
            showLayer(layerCache.get(layerName));
        }
        new LayerLoader(layerName).load(new LayerLoadCallback(this, uri));
    }

    /**
     * Builds a fresh ArFragment from the current flags and bounds. Alpha is 0.7 when useAlpha is
     * set, otherwise 0, and the collapsed state is pushed only when applyCollapsed is true.
     */
    private ArFragment createArFragment() {
        ArFragment fragment = new ArFragment();
        fragment.setLayerCallbacks(this);
        fragment.setBounds(screenBounds);
        fragment.setShowPoiLabels(showPoiLabels);
        fragment.setShowIcons(showIcons);
        fragment.setShowRadar(showRadar);
        fragment.setShowDistance(showDistance);
        fragment.setAlpha(useAlpha ? 0.7f : 0);
        if (applyCollapsed) {
            fragment.setShowCollapsed(collapsed);
        }
        return fragment;
    }

    /**
     * Dismiss the screenshot overlay, if it is currently shown.
     *
     * @return true if the overlay was dismissed, false if it wasn't shown.
     */
    private boolean dismissScreenshot() {
        // AR screenshot mode is switched off even when no overlay is on the back stack.
        if (contentFragment instanceof ArFragment) {
            ((ArFragment) contentFragment).setScreenshotMode(false);
        }
        // Pops the "screenshot" entry added by showScreenshot, together with anything above it;
        // with no such entry the pop returns false, and so does this method.
        if (active && getChildFragmentManager().popBackStackImmediate("screenshot", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            // Logs the current layer to the session unless ScreenshotFragment.skipLayerLogging is
            // set; getCurrentLayerInfo is null when no controller exists.
            if (!ScreenshotFragment.skipLayerLogging && getCurrentLayerInfo() != null) {
                SessionManager.logLayer(getCurrentLayerInfo().getId());
            }
            delegate.onScreenshotDismissed();
            return true;
        }
        return false;
    }

    private PlayerController getController() {
        return controller != null ? controller.getPlayerController() : null;
    }

    /**
     * Returns Layer20.empty() instead of null, so callers can use the result without checking.
     */
    final Layer20 getCurrentLayer() {
        PlayerController controllerRef = getController();
        return controllerRef == null ? Layer20.empty() : controllerRef.getLayer();
    }

    /**
     * Probes for the maps library by loading a class by name; any exception, such as
     * ClassNotFoundException, means unavailable. The probe is repeated on each call.
     */
    private static boolean isMapsAvailable() {
        try {
            Class.forName("com.google.android.gms.maps.c");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // PUBLIC API -

    /**
     * Set the screen dimensions for the Layar AR view.
     *
     * @param screenBounds the new screen bounds.
     */
    public void setScreenBounds(Rect screenBounds) {
        // set copies the coordinates into the held Rect, so the object already handed to fragments
        // stays the same one.
        this.screenBounds.set(screenBounds);
        if (controller != null) {
            controller.setBounds(this.screenBounds);
        }
        if (contentFragment instanceof ArFragment) {
            ((ArFragment) contentFragment).setBounds(this.screenBounds);
        }
    }

    public void openUri(Uri uri) {
        String layerName = null;
        if ("http".equals(uri.getScheme())) {
            layerName = uri.getLastPathSegment();
        } else if ("layar".equals(uri.getScheme())) {
            layerName = uri.getAuthority();
        } else if ("ar".equals(uri.getScheme())) {
            layerName = Uri.encode("ar://" + uri.getAuthority() + uri.getPath());
        }
        loadLayer(layerName, uri);
    }

    void showLayer(Layer20 layer) {
        showLayer(layer, null);
    }

    void showLayer(Layer20 layer, Uri uri) {
        // Closes any screenshot overlay first so the new layer is not left underneath it.
        dismissScreenshot();

        // The bundle is used only by the ListControllerFragment; the AR path hands layer and uri
        // straight to showLayer.
        Bundle args = new Bundle();
        args.putParcelable("layer", layer);
        args.putParcelable("uri", uri);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // For AR layers, existing AR content and controller fragments are reused and only missing
        // ones are created; non-AR layers always get a new ListControllerFragment.
        if (layer.isArLayer()) {
            // Add / replace the content fragment.
            if (!(contentFragment instanceof ArFragment)) {
                contentFragment = createArFragment();
                transaction.replace(ViewIds.layar_content_fragment, contentFragment, "AR_FRAGMENT");
            }

            // Add / replace the controller fragment.
            if (!(controller instanceof ArControllerFragment)) {
                ArControllerFragment f = new ArControllerFragment();
                // By this point contentFragment is always an ArFragment because of the block
                // above, so the cast holds.
                f.setArFragment((ArFragment) contentFragment);
                f.setShowPoiList(showPoiList);
                f.setShowRadar(showCompass);
                controller = f;
                controller.setBounds(screenBounds);
                transaction.replace(ViewIds.layar_controller_fragment, controller);
            }
            ((ArControllerFragment) controller).showLayer(layer, uri);
        } else {
            ListControllerFragment f = new ListControllerFragment();
            f.setArguments(args);
            controller = f;
            // When a map is showing, the controller's bottom is extended by 24 dp, with the float
            // sum truncated to int: at density 1.5 a bottom of 800 becomes 836.
            if (isMapsAvailable() && contentFragment instanceof MapFragment) {
                Rect bounds = new Rect(screenBounds);
                bounds.bottom += 24 * getResources().getDisplayMetrics().density;
                controller.setBounds(bounds);
            } else {
                controller.setBounds(screenBounds);
            }
            transaction.replace(ViewIds.layar_controller_fragment, controller);
        }
        // Applied to the current controller, whether new or reused, so every controller reports
        // back here and uses the current delegate.
        controller.setLayerCallbacks(this);
        controller.setDelegate(delegate);
        transaction.replace(ViewIds.layar_controller_fragment, controller);

        // The commit runs asynchronously, but the contentFragment and controller fields already
        // point at the new fragments.
        transaction.commit();
    }

    // Notify the delegate of the action. If the delegate returns true, continue by handling
    // the action ourself.
    @Override
    public void onAction(Layer20 layer, POI poi, Action action) {
        // A null layer gives a null LayerInfo; poi and action are converted without null checks.
        LayerInfo layerInfo = layer == null ? null : new LayerInfo(layer.getLayerId(), layer.getLayerName(), layer.getPublisher());
        PoiInfo poiInfo = PoiConverter.convert(poi);
        ActionInfo actionInfo = new ActionInfo(action.getUri(), action.getLabel(), action.getContentType(), action.getActivityType());

        // When the delegate returns false, nothing is presented and onActionPerformed is not
        // called.
        if (delegate.canPerformAction(layerInfo, poiInfo, actionInfo)) {
            ActionPresenter actionPresenter = new ActionPresenter(this);
            // The presenter receives the controller fragment and player controller only when the
            // controller implements PoiPayload.
            if (controller instanceof PoiPayload) {
                actionPresenter.setControllerFragment(controller);
                actionPresenter.setPlayerController(getController());
            }
            actionPresenter.present(layer, poi, action);

            delegate.onActionPerformed(layerInfo, poiInfo, actionInfo);
        }
    }

    /**
     * Add a delegate here to override some of the standard Layar SDK behavior.
     * Typically this is used to override things like handling when a particular
     * {@link com.pelvalia.data.Action} is performed.
     */
    public void setDelegate(SdkDelegate delegate) {
        // Detaches the old delegate before the swap so it no longer points at this fragment; a
        // null argument installs a fresh default.
        if (this.delegate != null) {
            this.delegate.attach(null);
        }
        this.delegate = delegate != null ? delegate : new SdkDelegate();
        this.delegate.attach(this);
        // Updates a live controller now; controllers created later get the delegate in showLayer
        // or showAr.
        if (controller != null) {
            controller.setDelegate(this.delegate);
        }
    }

    /**
     * Trigger a screenshot. If you want a callback when the screenshot is completed,
     * provide it here.
     *
     * @param callback optional callback
     */
    public void takeScreenshot(final ScreenshotCallback callback) {
        // When the content cannot take a screenshot, a toast is shown and the callback still
        // receives null, so callers always get a result.
        if (!(contentFragment instanceof ScreenshotCapable)) {
            Toast.makeText(getActivity(), StringIds.cant_take_screenshot, Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        ((ScreenshotCapable) contentFragment).takeScreenshot(new ScreenshotListener(this, callback));
    }

    /**
     * Swaps only the content container and keeps the current controller; asking for the mode
     * already shown does nothing beyond dismissing the screenshot.
     */
    public void setViewMode(ViewMode mode) {
        dismissScreenshot();
        // Spawn a new fragment if required.
        if (mode == ViewMode.MAP && !(contentFragment instanceof MapFragment)) {
            // Fails loudly when maps are unavailable, rather than staying in AR without notice.
            if (!isMapsAvailable()) {
                throw new RuntimeException("Map view not supported. Please make sure the Google Services library is added and a Google Map key is added to your AndroidManifest.xml");
            }
            // We must have a list fragment
            if (!(controller instanceof ListControllerFragment)) {
                // Map mode requires a list controller, so calling this while an AR layer is active
                // throws.
                throw new IllegalStateException("Expected " + ListControllerFragment.class.getSimpleName() + ", got " + controller.getClass().getSimpleName());
            }
            // Create a map fragment if we don't have one yet
            MapFragment mapFragment = new MapFragment();
            // The map gets the plain bounds; only the controller gets the 24 dp extension below.
            mapFragment.setBounds(screenBounds);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(ViewIds.layar_content_fragment, mapFragment, "MAP_FRAGMENT");
            contentFragment = mapFragment;
            transaction.commit();

            // Extend the controller bounds by 24dp at the bottom.
            Rect bounds = new Rect(screenBounds);
            bounds.bottom += 24 * getResources().getDisplayMetrics().density;
            controller.setBounds(bounds);
        }

        // Returning to AR restores the controller's unextended bounds and undoes the map-mode
        // extension.
        if (mode == ViewMode.AR && !(contentFragment instanceof ArFragment)) {
            contentFragment = createArFragment();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(ViewIds.layar_content_fragment, contentFragment, "AR_FRAGMENT");
            transaction.commit();

            controller.setBounds(screenBounds);
        }
    }

    public void loadLayer(String layerName) {
        loadLayer(layerName, null);
    }

    /**
     * Stored so AR controllers created later get it; only an existing AR controller receives it
     * now.
     */
    public void setShowPoiList(boolean showPoiList) {
        this.showPoiList = showPoiList;
        if (controller instanceof ArControllerFragment) {
            ((ArControllerFragment) controller).setShowPoiList(showPoiList);
        }
    }

    /**
     * Valid only while a list layer is shown; otherwise it throws IllegalStateException.
     */
    public void refreshList() {
        if (!(controller instanceof ListControllerFragment)) {
            throw new IllegalStateException("Expected " + ListControllerFragment.class.getSimpleName() + ", got " + controller.getClass().getSimpleName());
        }
        ((ListControllerFragment) controller).refreshList();
    }

    /**
     * Anything other than a MapFragment, including null before onCreateView, is reported as AR.
     */
    public ViewMode getViewMode() {
        return contentFragment instanceof MapFragment ? ViewMode.MAP : ViewMode.AR;
    }

    /**
     * Unlike showLayer, this switches to AR without a layer, starts the controller directly and
     * announces a screen change.
     */
    public void showAr() {
        dismissScreenshot();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Add / replace the content fragment.
        if (!(contentFragment instanceof ArFragment)) {
            contentFragment = createArFragment();
            transaction.replace(ViewIds.layar_content_fragment, contentFragment, "AR_FRAGMENT");
        }

        // Add / replace the controller fragment.
        if (!(controller instanceof ArControllerFragment)) {
            ArControllerFragment f = new ArControllerFragment();
            f.setArFragment((ArFragment) contentFragment);
            f.setDelegate(delegate);
            f.setShowPoiList(showPoiList);
            f.setShowRadar(showCompass);
            controller = f;
            controller.setBounds(screenBounds);
            transaction.replace(ViewIds.layar_controller_fragment, controller);
        }

        controller.setLayerCallbacks(this);
        controller.setDelegate(delegate);
        controller.start();

        transaction.commit();

        EventBus.getInstance().post(new ScreenChangeEvent(null));
    }

    /**
     * Take a screenshot and show it to the user.
     *
     * If you want a callback when the screenshot is taken, please use {@link #takeScreenshot(ScreenshotCallback)}.
     *
     * If you implement a particular SDK delegate, you can also respond to your screenshot actions.
     */
    public void showScreenshot() {
        // Unlike takeScreenshot, this returns without telling the delegate when capture is
        // impossible.
        if (!(contentFragment instanceof ScreenshotCapable)) {
            Toast.makeText(getActivity(), StringIds.cant_take_screenshot, Toast.LENGTH_SHORT).show();
            return;
        }
        ScreenshotFragment fragment = new ScreenshotFragment();
        fragment.setBounds(screenBounds);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(ViewIds.layar_screenshot_fragment, fragment);
        // dismissScreenshot pops by this back-stack name, so back presses and showLayer remove the
        // overlay.
        transaction.addToBackStack("screenshot");
        transaction.commit();

        // The AR fragment enters screenshot mode and is handed to the overlay; dismissScreenshot
        // resets the mode.
        if (contentFragment instanceof ArFragment) {
            ArFragment arFragment = (ArFragment) contentFragment;
            arFragment.setScreenshotMode(true);
            fragment.setArFragment(arFragment);
        }

        delegate.onScreenshotStarted();
    }

    /**
     * Does nothing before any controller exists.
     */
    public void stopPlayer() {
        PlayerController controllerRef = getController();
        if (controllerRef != null) {
            controllerRef.stop();
        }
    }

    /**
     * Only AR controllers are refreshed; a list controller is left alone.
     */
    public void refreshAr() {
        if (controller instanceof ArControllerFragment) {
            ((ArControllerFragment) controller).refresh();
        }
    }

    /**
     * @return the currently active layer, or null if no layer is shown currently.
     */
    public LayerInfo getCurrentLayerInfo() {
        // Returns null without a controller; otherwise each call builds a new LayerInfo from the
        // player's layer.
        PlayerController playerController = getController();
        if (playerController == null) {
            return null;
        }
        Layer20 layer = playerController.getLayer();
        return new LayerInfo(layer.getLayerId(), layer.getLayerName(), layer.getPublisher());
    }

    /**
     * @return true if the overlay is currently visible, false otherwise
     */
    public boolean isOverlayVisible() {
        // Map content or null content counts as not visible.
        if (contentFragment instanceof ArFragment) {
            return ((ArFragment) contentFragment).isOverlayVisible();
        }
        return false;
    }

    /*
     * Lifecycle callbacks -
     */
    @Override
    public boolean onBackPressed() {
        // A back press is offered in order to the screenshot overlay, then the controller, then
        // the delegate; the first one that consumes it stops the chain.
        if (dismissScreenshot()) {
            return true;
        }
        if (controller instanceof BackPressHandler &&
            ((BackPressHandler) controller).onBackPressed()) {
            return true;
        }
        return delegate.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards results so activities started from controller actions report back to it.
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        // Binds the current delegate, whether the default or one set before creation, to this
        // fragment.
        delegate.attach(this);
        handler = new Handler();
        // Without this, onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // List controllers get a refresh item, plus a view toggle offering whichever view is not
        // showing when maps are available.
        if (controller instanceof ListControllerFragment) {
            // Add a menu item to switch to either map view or ar view
            if (isMapsAvailable()) {
                if (contentFragment instanceof ArFragment) {
                    menu.add(Menu.NONE, MENU_ITEM_MAP_VIEW, Menu.NONE, StringIds.map_view);
                } else {
                    menu.add(Menu.NONE, MENU_ITEM_AR_VIEW, Menu.NONE, StringIds.ar_view);
                }
            }

            // Add a menu item to refresh POIs
            menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, StringIds.filters);
        }
        // The layer-actions item is added for any controller that reports layer actions.
        if (controller != null && controller.hasLayerActions()) {
            menu.add(Menu.NONE, MENU_ITEM_LAYER_ACTIONS, Menu.NONE, StringIds.layer_actions);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Initialize the fragment
        View view = inflater.inflate(LayoutIds.layar_sdk_fragment, container, false);

        // Show the AR content
        contentFragment = createArFragment();

        // Each new view starts with a fresh AR fragment in the content container; the controller
        // container stays empty until showLayer or showAr runs.
        getChildFragmentManager().beginTransaction()
            .replace(ViewIds.layar_content_fragment, contentFragment, "AR_FRAGMENT")
            .commit();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts the same null ScreenChangeEvent that showAr sends, before the fragment is marked
        // inactive.
        EventBus.getInstance().post(new ScreenChangeEvent(null));
        active = false;
    }

    /**
     * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected; they only need to be
     * distinct from each other.
     */
    private static final int MENU_ITEM_MAP_VIEW = 1424;
    private static final int MENU_ITEM_AR_VIEW = 1425;
    private static final int MENU_ITEM_REFRESH = 1426;
    private static final int MENU_ITEM_LAYER_ACTIONS = 1427;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true to consume the event; unknown ids return false so other handlers
        // can take them.
        switch (item.getItemId()) {
            case MENU_ITEM_AR_VIEW:
                setViewMode(ViewMode.AR);
                return true;
            case MENU_ITEM_MAP_VIEW:
                setViewMode(ViewMode.MAP);
                return true;
            case MENU_ITEM_REFRESH:
                refreshList();
                return true;
            case MENU_ITEM_LAYER_ACTIONS:
                // This item is added only when controller is non-null and has layer actions.
                controller.showLayerActions();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume.
        EventBus.getInstance().unregister(eventListener);
        SessionManager.pause(getActivity().getBaseContext());
        handler.removeCallbacks(hideRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(eventListener);
        // The provider check is sent to the session as the string "1" or "0".
        String isLayar = Settings.getInstance().getProvider() == ProviderType.LAYAR ? "1" : "0";
        SessionManager.resume(getActivity().getBaseContext(), isLayar, "1");
    }
}
