package com.pelvalia;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pelvalia.adapters.StreamCursorAdapter;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.event.EventsManager;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.spotlight.SpotlightItem;
import com.pelvalia.data.spotlight.SpotlightManager;
import com.pelvalia.data.user.LoginResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.provider.SpotlightItemAlias;
import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.SensorHelper;

public abstract class SpotlightListActivity extends OurActivity implements
		DownloadListener<SpotlightItem>, SensorHelper.LocationChangeListener {

	private static final int CONTEXT_MENU_OPEN_LAYER = 40;
	private static final int CONTEXT_MENU_VIEW_ON_MAP = 20;
	private static final int CONTEXT_MENU_SHOUT = 30;
	private static final int CONTEXT_MENU_FAVORITE = 10;
	private static final int CONTEXT_MENU_UNFAVORITE = 15;
	private static final String TAG = Logger.generateTAG(SpotlightListActivity.class);
	protected SpotlightManager mSpotlightManager;
	protected ListView viewListView;
	
	protected StreamCursorAdapter mAdapter;
	protected StreamCursorAdapter.ItemHolder mSelectedPoi = null;
	
	/** Set to true if our location is invalid and the current layer requires location */
	protected boolean mWaitingLocation = false;
	/** Set to true if we encountered a connection error */
	protected boolean mConnectionError = false;

	protected LayerManager layerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentView());

		// Pull all of the members of this class that we care about all together
		mSpotlightManager = SpotlightManager.getInstance();
		viewListView = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(viewListView);
	}

	protected void onRestoreState() {
		// To be overridden
	}

	protected void onSaveState() {
		// To be overridden
	}

	protected void onDataChange() {
		mAdapter.getCursor().requery();
	}
	
	protected abstract int getContentView();
	protected abstract Cursor getCursor();
	protected abstract void retryDownloading();
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Registration is paired with registerView() in onResume(), so the spotlight view counts
		// as active only while this screen is in the foreground.
		LayerManager.getLayerManager(getApplicationContext()).unregisterView(LayerManager.LayarView.SPOTLIGHT);
		
		SensorHelper.getInstance(getApplicationContext()).unRegisterLocationListener(this);
		
		// The cursor is closed here and a fresh one is bound in onResume(), so no cursor stays
		// open while paused.
		mAdapter.getCursor().close();
		mAdapter.onPause();
		onSaveState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		LayerManager.getLayerManager(getApplicationContext()).registerView(LayerManager.LayarView.SPOTLIGHT);
		Cursor cursor = getCursor();
		// The adapter and its listeners are built only on the first resume; later resumes just
		// swap in a new cursor.
		if (mAdapter == null) {
			mAdapter = new StreamCursorAdapter(this, cursor);
			mAdapter.setClickListener(_showPOIDetails());
			mAdapter.setLongClickListener(_onItemLongClick());
			viewListView.setAdapter(mAdapter);
		} else {
			mAdapter.changeCursor(cursor);
		}

		SensorHelper.getInstance(getApplicationContext()).registerLocationListener(this);
		
		onRestoreState();
	}

	/**
	 * Forward arrow/enter keys to the ListView while it has focus, so that
	 * the list can be navigated.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		// A finishing activity drops every key event without passing it on.
		if (isFinishing()) {
			ret = false;
		} else if (!viewListView.hasFocus()) {
			ret = super.dispatchKeyEvent(event);
		} else {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// The event is handed to the list, and whether the list consumed it is
				// reported to the caller.
				ret = viewListView.dispatchKeyEvent(event);
				break;
			default:
				ret = super.dispatchKeyEvent(event);
			}
		}

		return ret;
	}

	protected void rebindCursor() {
		mAdapter.changeCursor(getCursor());
		onDataChange();
	}
	
	private View.OnClickListener _showPOIDetails() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StreamCursorAdapter.ItemHolder tag = (StreamCursorAdapter.ItemHolder) v.getTag();
				// The "-2" uid marks the refresh row; it reloads everything instead of opening an
				// item.
				if ("-2".equals(tag.uid)) {
					// Refresh
					mSpotlightManager.refreshAll(SpotlightListActivity.this);
				} else if (SpotlightItemAlias.isFakeUid(tag.uid)) {
					// Do nothing
				} else {
					onItemClick(v.getId(), tag);
				}
			}
		};
	}

	/**
	 * Launch the layer, log the event, or go to the item page.
	 * 
	 * @param id - The id of the view that was pressed.
	 * @param tag - StreamCursorAdapter.ItemHolder of the list item clicked
	 */
	protected void onItemClick(int id, StreamCursorAdapter.ItemHolder tag) {
		// Launch the click
		if (SpotlightItemAlias.isFakeUid(tag.uid)) {
			// Do nothing (these are just placeholder items)
		} else {
			mSelectedPoi = tag;
			// Only a press on the launch area opens the layer; any other view in the row opens the
			// details page and logs the event.
			if (id == R.id.launchArea) {
				mSpotlightManager.openLayer(this, mSelectedPoi.layerName, mSelectedPoi.poiId,
						mSelectedPoi.latitude, mSelectedPoi.longitude);
			} else {
				// Open the item details page
				EventsManager.getInstance().add((short) 46, 
						tag.layerName, tag.poiId, 
						mSpotlightManager.getDistance(tag.latitude, tag.longitude));
				
				Intent intent = new Intent(this, StreamDetailsActivity.class);
				intent.putExtra("itemId", tag.uid);
				helper.startActivity(intent);
			}
		}
	}

	/**
	 * Handle the back button on older platforms.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back is routed by hand only before SDK 5; on newer platforms the framework calls
		// onBackPressed() itself.
		if (!MyConfig.SDK5Plus) { 
			// On an older API level, simulate a callback 
			if (event.getRepeatCount() == 0) { 
				if (keyCode == KeyEvent.KEYCODE_BACK) { 
					onBackPressed();
					ret = true;
				} else { 
					ret = super.onKeyDown(keyCode, event); 
				}
			} else { 
				ret = super.onKeyDown(keyCode, event); 
			} 
		} else {
			ret = super.onKeyDown(keyCode, event); 
		}
		
		return ret;
	}

	/**
	 * Close the activity on back press; also called from onKeyDown() on older platforms.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	private View.OnLongClickListener _onItemLongClick() {
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				StreamCursorAdapter.ItemHolder tag = (StreamCursorAdapter.ItemHolder) v.getTag();
				if (SpotlightItemAlias.isFakeUid(tag.uid)) {
					// click is disabled
				} else {
					// The holder is stored before the menu opens, because onCreateContextMenu()
					// and onContextItemSelected() both read mSelectedPoi.
					mSelectedPoi = tag;
					openContextMenu(viewListView);
				}
				return true;
			}
		};
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Without a stored item the menu stays empty, since every entry acts on mSelectedPoi.
		if (mSelectedPoi != null) {
			MenuItem mapView, addFavorite, removeFavorite, openLayer;
			// Each item id is also used as its order, so entries sort by the constant values:
			// favorite 10 or 15, map 20, open layer 40.
			mapView = menu.add(0, CONTEXT_MENU_VIEW_ON_MAP, CONTEXT_MENU_VIEW_ON_MAP,
					R.string.view_map);
			mapView.setIcon(R.drawable.menu_view_on_map);

			// Add appropriate favorites item: Add or Remove (but not both)
			boolean isFavorite = mSpotlightManager.isSpotlightFavorite(mSelectedPoi.uid);
			if (isFavorite) {
				removeFavorite = menu.add(0, CONTEXT_MENU_UNFAVORITE, CONTEXT_MENU_UNFAVORITE,
						R.string.unfavorite_spot);
				removeFavorite.setIcon(R.drawable.menu_unfavorite);
			} else {
				addFavorite = menu.add(0, CONTEXT_MENU_FAVORITE, CONTEXT_MENU_FAVORITE,
						R.string.favorite_spot);
				addFavorite.setIcon(R.drawable.menu_save_spot);
			}

			openLayer = menu.add(0, CONTEXT_MENU_OPEN_LAYER, CONTEXT_MENU_OPEN_LAYER,
					R.string.open_layer);
			openLayer.setIcon(R.drawable.menu_launch);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The shout case has no menu entry built above, so it runs only if another source adds an
		// item with id 30.
		switch (item.getItemId()) {
		case CONTEXT_MENU_VIEW_ON_MAP:
			Intent intent = new Intent(this, OnePoiMapActivity.class);
			intent.putExtra("itemId", mSelectedPoi.uid);
			startActivity(intent);
			break;
		case CONTEXT_MENU_FAVORITE:
		case CONTEXT_MENU_UNFAVORITE:
			mSpotlightManager.setSpotlightFavorite(mSelectedPoi.uid,
					(CONTEXT_MENU_FAVORITE == item.getItemId()));
			// Only removal notifies subclasses, so a list of favorites can drop the row.
			if (CONTEXT_MENU_UNFAVORITE == item.getItemId()) {
				unfavoriteItem(mSelectedPoi.uid);
			}
			break;
		case CONTEXT_MENU_SHOUT:
			mSpotlightManager.shoutSpotlight(mSelectedPoi.layerName, mSelectedPoi.poiId,
					mSelectedPoi.latitude, mSelectedPoi.longitude);
			break;
		case CONTEXT_MENU_OPEN_LAYER:
			mSpotlightManager.openLayer(this, mSelectedPoi.layerName, mSelectedPoi.poiId,
					mSelectedPoi.latitude, mSelectedPoi.longitude);
			break;
		}
		return super.onContextItemSelected(item);
	}

	protected void unfavoriteItem(String uid) {
		// Defaults to doing nothing, optionally used by children
	}

	@Override
	public void locationChanged(Location location) {
		// A pending retry fires on the first non-null fix after a download failed with code -4.
		if (location != null && mWaitingLocation) {
			mWaitingLocation = false;
			retryDownloading();
		}
		
		// Invalidating the adapter redraws distances for the new location; the first visible row
		// is restored so the list does not jump.
		int firstVisiblePosition = viewListView.getFirstVisiblePosition();
		mAdapter.notifyDataSetInvalidated();
		viewListView.setSelection(firstVisiblePosition);
	}
	
	@Override
	public void onDownloaded(int count) {
		// No code for when downloading activity is finished
	}

	@Override
	public void onDownloadingStarted() {
		// A new download clears the earlier error flag before the list is requeried.
		mConnectionError = false;
		onDataChange();
	}

	@Override
	public void onDownloadingEnded() {
		onDataChange();
	}

	@Override
	public void onDownloadingCanceled() {
		// Nothing to do
	}

	@Override
	public void onItemDownloaded(SpotlightItem item) {
		// No code to use the current spotlight item
	}

	@Override
	public void onDownloadingError(int responseCode) {
		mConnectionError = true;
		
		helper.downloadErrorHandling(responseCode, false, R.string.account_needed_view_content,
				false);

		// Waiting for a valid location fix
		if (!mWaitingLocation && responseCode == -4) {
			mWaitingLocation = true;
		}
	}
	
	protected UserManager.LoginHandler loginHandler() {
		return new UserManager.LoginHandler() {
			@Override
			public void handleResponse(LoginResponse response) {
				// Responses that arrive after the activity began finishing are ignored.
				if (!isFinishing()) {
					switch (response.getResponseCode()) {
					case 0:
						retryDownloading();
						break;

					// Code 42 sends the user to the login screen; all other codes are ignored.
					case 42:
						// Try logging in again...
						startActivity(new Intent(SpotlightListActivity.this, UserLoginActivity.class));
						break;

					default:
						break;
					}
				}
			}
		};
	}
}
