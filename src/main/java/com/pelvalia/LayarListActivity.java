/*
 * Shows the current layer's POIs as a list sorted by translated distance, keeping only those whose
 * display part for the handler's scope is zero or more. On resume it registers with the
 * LayerManager and its LayerHandler for view, download, layer, auto-trigger and location events,
 * and on pause it unregisters them. Layer and location changes are posted through a Handler that
 * exists only between onStart and onStop, so events after stop are dropped; data changes rebuild
 * the list directly. Downloaded POIs are also added one by one, and clicks set the handler's focus
 * before opening the layer or POI details.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.adapters.PoiListAdapter;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.AudioPlayer;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.PoiLocker;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.localytics.BaseLocalyticsListactivity;
import com.pelvalia.ui.ActionsMenu;
import com.pelvalia.util.Logger;
import com.pelvalia.util.SensorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class LayarListActivity extends BaseLocalyticsListactivity implements
        View.OnClickListener, View.OnLongClickListener, LayerHandler.LayerHandlerListener,
        SensorHelper.LocationChangeListener, LayerHandler.AutoTriggerListener, PoiLocker,
        DownloadListener<POI>, ActionsMenu.ActionsMenuListener {

    public static final String TAG = Logger.generateTAG(LayarListActivity.class);

    private static final boolean DEBUG = true;
    
    private static final int MENU_AR = 10;
    private static final int MENU_MAP = 20;
    private static final int MENU_ACTIONS = 30;
    
    private static final int MENU_REFRESH = 40;
    private static final int MENU_FILTER = 50;
    private static final int MENU_INFO = 60;

    protected ActivityHelper helper = new ActivityHelper(this);
    
    private PoiListAdapter mPoiAdapter;
    /**
     * Mirrors the adapter's items so addItem can test membership; it is cleared together with the
     * adapter in clearAdapter.
     */
    private final ArrayList<POI> mValues = new ArrayList<POI>();
    private LayerManager mLayerManager;
    private LayerHandler mLayerHandler;
    /**
     * Orders POIs by ascending translatedGeodistance: distances 120 and 45 give 75, so the POI at
     * 45 sorts first. If either is null the pair counts as equal.
     */
    protected final Comparator<POI> poiComparator = new Comparator<POI>() {
        @Override
        public int compare(POI object1, POI object2)
        {
            if (object1 != null && object2 != null)
            {
                return object1.translatedGeodistance - object2.translatedGeodistance;
            }
            else
            {
                return 0; 
            }
        }
    };
    /**
     * Created in onStart and set to null in onStop; the listener callbacks post work only while it
     * is non-null.
     */
    private Handler handler;

    private POI selectedPOI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayerManager = LayerManager.getLayerManager();
        mLayerHandler = mLayerManager.layerHandler;
        mLayerHandler.setDownloadListener(this);
        
        setContentView(R.layout.layar_list);
        mPoiAdapter = new PoiListAdapter(this, this, this);
        ListView listView = getListView();
        listView.setFocusable(true);
        listView.setAdapter(mPoiAdapter);
        registerForContextMenu(listView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler = new Handler();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLayerManager.registerView(LayerManager.LayarView.LIST);
        // Set again here because onPause clears the download listener, while onCreate runs only
        // once per instance.
        mLayerHandler.setDownloadListener(this);
        mLayerManager.layerHandler.registerListener(this);
        mLayerManager.layerHandler.setAutoTriggerListener(this);
        mLayerHandler.updateStatus();
        mLayerManager.mSensorHelper.registerLocationListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLayerManager.unregisterView(LayerManager.LayarView.LIST);
        mLayerManager.mSensorHelper.unRegisterLocationListener(this);
        mLayerManager.layerHandler.unregisterListener(this);
        mLayerManager.layerHandler.setAutoTriggerListener(null);

        mLayerHandler.mStatus.setListener(null);
        
        mLayerHandler.setDownloadListener(null);        
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler = null;
    };

    private void initView() {
        Layer20 layar = mLayerHandler.getCurrentLayer();
        View titleBar = findViewById(R.id.titleBar);
        // With no current layer the title bar is hidden and the list is left as it was; it is
        // refilled only when a layer exists.
        titleBar.setVisibility(layar != null ? View.VISIBLE : View.GONE);
        if (layar != null) {
            titleBar.setBackgroundColor(layar.bannerBgColor);
            TextView title = (TextView) findViewById(R.id.layerTitle);
            title.setTextColor(layar.bannerTxtColor);
            title.setText(layar.title);
            ImageView logo = (ImageView) findViewById(R.id.layerLogo);
            ImageManager.getInstance().setLayerImageBitmap(layar.name,
                    "banner_icon", logo, null);
            updateList();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(requestCode, resultCode, data);
    }
    
    protected void onSettingsButtonClicked()
    {
        LayerHelper.onSettingsButtonClicked(this, mLayerManager.layerHandler.getCurrentLayer());
    }

    private void updateList() {
        clearAdapter();
        refillList();
    }

    private void refillList() {
        POI[] pois = mLayerHandler.getPOIs();
        if (pois != null) {
            // Sorting a copy leaves the handler's own array in its original order.
            final POI[] poisCopy = new POI[pois.length];
            System.arraycopy(pois, 0, poisCopy, 0, pois.length);
            Arrays.sort(poisCopy, poiComparator);
            // Scope is read once, so every POI is filtered against the same value.
            int scope = mLayerHandler.getScope();
            if (poisCopy != null) {
                for (int i = 0; i < poisCopy.length; i++) {
                    POI poi = poisCopy[i];
                    final int displayPart = poi.getDisplayPart(scope);
                    // A negative display part means the POI is not shown at this scope: a POI
                    // returning -1 is skipped, one returning 0 is added.
                    if (displayPart >= 0) {
                        addItem(poisCopy[i]);
                    }
                }
            }
        }
    }

    private void addItem(POI poi) {
        // On a repeat the POI is removed and re-inserted at the index it had, so its row keeps its
        // place; mValues is left alone because it already holds the POI.
        if (!mValues.contains(poi)) {
            mPoiAdapter.add(poi);
            mValues.add(poi);
        } else {
            int index = mPoiAdapter.getPosition(poi);
            mPoiAdapter.remove(poi);
            mPoiAdapter.insert(poi, index);
        }
    }

    private void clearAdapter() {
        mValues.clear();
        mPoiAdapter.clear();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so the filter entry follows whichever layer is
        // current at that moment.
        menu.clear();

        menu.add(0, MENU_AR, 10, R.string.menu_goto_ar_2).setIcon(
                R.drawable.menu_camera);
        menu.add(0, MENU_MAP, 20, R.string.view_map).setIcon(
                R.drawable.menu_view_on_map);

        menu.add(0, MENU_ACTIONS, 30, R.string.layer_actions).setIcon(
 R.drawable.menu_actions);
        
        menu.add(0, MENU_REFRESH, 40, R.string.menu_refresh).setIcon(
                R.drawable.menu_refresh);

        // The filter entry is shown only when a current layer exists and has settings.
        if (mLayerHandler.getCurrentLayer() != null && mLayerHandler.getCurrentLayer().hasSettings()) {
            menu.add(0, MENU_FILTER, 50, R.string.menu_filter).setIcon(R.drawable.menu_settings);
        }

        menu.add(0, MENU_INFO, 60, R.string.menu_layer_info).setIcon(R.drawable.menu_info_details);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_AR:
            LayerHelper.openCurrentLayer(this);
            return true;
        case MENU_MAP:
            LayerHelper.gotoMap(this);
            return true;
        case MENU_ACTIONS:
            LayerHelper.showLayerActionList(this);
            return true;
        case MENU_REFRESH:
            mLayerManager.layerHandler.forcePOIUpdate(true, null);
            return true;
        case MENU_FILTER:
            LayerHelper.onSettingsButtonClicked(this, mLayerManager.layerHandler.getCurrentLayer());
            return true;
        case MENU_INFO:
            LayerHelper.showInfo(this);
            return true;

        }
        // Ids not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void layerChanged() {
        // The rebuild is posted to the Handler created in onStart, so it runs on that handler's
        // thread; after onStop the event is ignored.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    initView();
                }
            });
        }
        
    }

    private void log(String s) {
        Log.e(TAG, s);
    }

    @Override
    public void dataChanged(boolean fullRefresh) {
        // The list is cleared and rebuilt so removed POIs drop out and all rows stay in sorted
        // order.
        updateList();
        // The response dialog is offered both when an update starts and when data arrives.
        LayerHelper.showResponseDialog(this, this);
    }

    @Override
    public void dataUpdateStarted() {
        LayerHelper.showResponseDialog(this, this);
    }

    @Override
    public void locationChanged(Location location) {
        if (handler != null) {
            // Each location update rebuilds and re-sorts the whole list through the posted
            // runnable.
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    updateList();
                }
            });
        }
    }
    
    @Override
    public boolean onLongClick(View v) {
        // Only long clicks on a poiInfo view act, showing the actions for the POI in its tag;
        // every long click is reported as handled.
        switch (v.getId()) {
        case R.id.poiInfo:
            final POI poi = (POI) v.getTag();
            selectedPOI = poi;
            ActionHelper.showPoiActionsList(this, selectedPOI, mLayerHandler.getCurrentLayer(), mLayerHandler);
            break;
        }
        return true;
    }
    
    @Override
    public void onClick(View v) {
        final POI poi = (POI) v.getTag();
        // Every click, on any view, first focuses the tagged POI with true as the second argument,
        // the same call lock uses.
        mLayerHandler.setFocus(poi, true);
        Intent intent = null;
        switch (v.getId()) {
        case R.id.launchArea:
            LayerHelper.openCurrentLayer(this);
            break;
        case R.id.poiInfo:
            intent = new Intent(this, PoiDetailsActivity.class);
            // No extras are passed; the only POI-specific step before the details screen is the
            // setFocus call above.
            startActivity(intent);
            break;
        }
    }
    
    @Override
    public boolean isLocked(POI poi) {
        // A POI counts as locked only when the handler holds a focus lock and that exact instance,
        // compared by reference, is focused.
        return mLayerHandler.isFocusLock() && (mLayerHandler.getFocus() == poi);
    }

    @Override
    public void lock(POI poi) {
        // Toggles the lock: calling it on the locked POI clears the lock, and any other POI
        // becomes the focused one.
        if (mLayerHandler.isFocusLock() && (mLayerHandler.getFocus() == poi)) {
            mLayerHandler.clearFocusLock();
        } else {
            mLayerHandler.setFocus(poi, true);
        }
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return null;
    }

    @Override
    public Activity getOwner() {
        return this;
    }

    @Override
    public void onDownloadingStarted() {}

    @Override
    public void onDownloaded(int count) {}

    @Override
    public void onItemDownloaded(POI... items) {
        final int scope = mLayerHandler.getScope();
        for (POI item : items) {
            // Downloaded items are appended without sorting, and skipped if already listed or
            // hidden at the current scope; the next full rebuild puts them in distance order.
            if (!mValues.contains(item) && item.getDisplayPart(scope) >= 0) {
                addItem(item);
            }
        }
    }

    @Override
    public void onDownloadingEnded() {}

    @Override
    public void onDownloadingCanceled() {}

    @Override
    public void onDownloadingError(int responseCode) {
        // The error code goes to the shared helper and its boolean result is ignored.
        helper.downloadErrorHandling(responseCode, false, -1, false);
    }

    @Override
    public void onAction(POI poi, PoiAction action, Layer20 layer) {
        ActionHelper.executeAction(action, layer, poi, this, mLayerHandler, null, this);
    }
}
