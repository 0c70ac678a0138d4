/*
 * Deprecated 3D AR activity for the spotlight stream that builds its own POI container from
 * SpotlightManager's filtered cursor. It rebuilds the renderer's POIs whenever that data changes.
 * During creation the cursor is wrapped in SpotlightItems, the renderer is built around those
 * items, and the status view is bound to their status helper. On resume the activity registers
 * itself as listener again and may refresh the cursor; on pause it unregisters. Its menu, back
 * button and radar lead to the spotlight list, filter and map screens and finish this activity,
 * and as an ARView it reports type stream with no data id.
 */
package com.pelvalia;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;

import com.pelvalia.core.SpotlightItems;
import com.pelvalia.core.SpotlightRenderer;
import com.pelvalia.data.BasePOI;
import com.pelvalia.data.spotlight.SpotlightManager;
import com.pelvalia.ui.CustomMenu;

/**
 * Layar 3D Live activity.
 * 
 * Layar Spotlight instance retrieves and manages its own data so there's a
 * couple more functions here than in other similar *3DActivity instances.
 * 
 * The base class for Layar Spotlight is now {@link Layar3DActivity}.
 * 
 * @deprecated
 * 
 */
@Deprecated
public class Spotlight3DActivity extends Layar3DActivity implements ActivityHelper.LayarActivityEvents,
        SpotlightItems.DataChangeListener {

    /**
     * These ids are matched in onMenuItemClick after super.onMenuItemClick has already received
     * the same id, so an id the base class also handles would trigger both.
     */
    protected static final int MENU_FILTERS = 41;

    protected static final int MENU_MAP = 42;

    protected static final int MENU_SCREENSHOT = 40;
    
    protected static final int MENU_REFRESH = 43;
    
    protected static final int MENU_SHOW_MESSAGES = 80;
    protected static final int MENU_HIDE_MESSAGES = 90;

    protected ActivityHelper helper = new ActivityHelper(this);
    
    private SpotlightItems mItems;
    
    @Override
    protected void initLayerRenderer(){
        // Reads mItems, so this must run after initPOIsContainer; otherwise the renderer receives
        // null items.
        mRenderer = new SpotlightRenderer(this, mItems);
    }

    /**
     * Spotlight specific setup before the base creation.
     */
    @Override
    protected void onBeforeCreate() {
    }
    
    @Override
    protected void initPOIsContainer(){
        // wrap the filtered spotlight cursor
        Cursor c = SpotlightManager.getInstance().getFilteredCursor();
        mItems = SpotlightItems.createFromCursor(this, c);

        // mItems and mPOIsContainer point to the same SpotlightItems, so base code and this class
        // work on one data set.
        mPOIsContainer = mItems;
    }
    /**
     * Spotlight specific setup after the base creation.
     */
    @Override
    protected void onAfterCreate() {
        mStatus.setStatusHelper(mItems.statusHelper);
    }

    @Override
    protected void onDestroy() {
        mItems.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mItems.onPause();

    	// Unregistering stops dataChanged from rebuilding POIs while paused; onResume registers
    	// again.
    	mItems.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        // Registering before the base resume means data changes made during that resume already
        // reach dataChanged.
        mItems.registerListener(this);
        mItems.onResume();

        super.onResume();

        mItems.updateStatus();
        mItems.statusHelper.setListener(mStatus);
        
        // When the manager flags pending changes, the POIs are updated and a fresh filtered cursor
        // replaces the old one.
        if (SpotlightManager.getInstance().doNeedRefresh()){
            forceRefresh(true);
        }
    }
    
    /**
     * With force true the container is first told to update its POIs; in both cases mItems
     * switches to a newly fetched filtered cursor.
     */
    protected void forceRefresh(boolean force){
        if (force) {
            mPOIsContainer.forcePOIUpdate(true,null);
        }
        
        Cursor c = SpotlightManager.getInstance().getFilteredCursor();
        mItems.changeCursor(c);
    }
    

    //========================================
    // UI Setup & Actions
    //========================================
    private Button viewBackButton;
    @Override
    protected void initView() {
        super.initView();

        viewBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spotlight list is brought forward instead of recreated, and this activity is
                // finished so that going back does not return to it.
                startActivity(new Intent(Spotlight3DActivity.this,
                        SpotlightActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
            }
        });
        viewBackButton.setVisibility(View.VISIBLE);

        // Tapping the radar opens the filter screen, the same as the settings button.
        mRadar.setClickable(true);
        mRadar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingsButtonClicked();
            }
        });
    }

    //========================================
    // Menu
    //========================================
    @Override
    protected boolean prepareMenu(CustomMenu menu) {

        // The menu is rebuilt from scratch each time before it is passed to the base createMenu.
        menu.clearMenu();

        menu.addItem(new CustomMenu.CustomMenuItem(MENU_SCREENSHOT, R.drawable.ic_menu_camera, getText(R.string.menu_screenshot)));
        menu.addItem(new CustomMenu.CustomMenuItem(MENU_FILTERS, R.drawable.menu_filters, getText(R.string.menu_filter)));
        menu.addItem(new CustomMenu.CustomMenuItem(MENU_MAP, R.drawable.menu_view_on_map, getText(R.string.view_map)));
        menu.addItem(new CustomMenu.CustomMenuItem(MENU_REFRESH, R.drawable.menu_refresh, getText(R.string.menu_refresh)));

        return super.createMenu(menu);
    }

    @Override
    public void onMenuItemClick(int checkItemId) {
    	super.onMenuItemClick(checkItemId);
        // The super class handles the basic options; the spotlight specific ones are handled here.
        switch (checkItemId) {
            case MENU_SCREENSHOT:
                createScreenshot();
                break;
            case MENU_FILTERS:
                // ARHelper.startActivity gives the filter screen type stream, so that screen can
                // relaunch the AR view; this activity then finishes.
                ARHelper.startActivity(this, SpotlightFiltersActivity.class);
                finish();
                break;
            case MENU_MAP:
                startActivity(new Intent(this, SpotlightMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                this.finish();
                break;
            case MENU_REFRESH:
                forceRefresh(true);
                break;
        }
    }
    
    @Override
    protected boolean handlePOIClick(BasePOI p) {
        mBiw.setPOI(p);
        
        // we handled the technicalities of the click, skip calling super method
        return true;
    }

    @Override
    protected void onSettingsButtonClicked() {
        ARHelper.startActivity(this, SpotlightFiltersActivity.class);
        finish();
    }

    @Override
    public void onCancelLogin() {
    }
    
    @Override
    public void onLoggedIn() {
    }

	@Override
	public String getDataId() {
		// A null id means ARHelper adds no data id extra to intents started from here.
		return null;
	}

	@Override
	public String getType() {
		return ARHelper.TYPE_STREAM;
	}

	@Override
	public void dataChanged() {
		// Called by mItems when its data changes, so the renderer rebuilds its POI list.
		mRenderer.preparePOIs();
	}
}
