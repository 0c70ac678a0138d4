/*
 * Lists the user's favorite layers and lets them be deleted and reordered in an edit mode, holding
 * every change back until Done. While editing, delete clicks and drag-drops only change the
 * adapter and append records to mEditList. commit then replays those records against mLayerManager
 * in order and reloads. setEditMode switches the edit panel, dragging, the context menu and the
 * list type, and each exit from edit mode clears the pending records. Back, the navigation bar and
 * a confirmation dialog stand between the user and leaving with uncommitted edits, and Add opens
 * the gallery with LayerManager.ADD_FAVORITE_MODE set.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvalia.adapters.BaseLayersAdapter;
import com.pelvalia.adapters.FavoriteLayersAdapter;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.ui.drag.DragListView;
import com.pelvalia.ui.drag.FavoriteDragListView;
import com.pelvalia.ui.navigationbar.NavigationBar;
import com.pelvalia.ui.popupmenu.PopupMenu;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

public class MyLayersActivity extends LayerListActivity implements DragListView.DragListener, DragListView.DropListener,
		NavigationBar.NavigationBarHandler {

	public static final String TAG = Logger.generateTAG(MyLayersActivity.class);

	/*
	 * Options menu item ids
	 */
	protected static final int MENU_ADD = 110;
	protected static final int MENU_EDIT = 120;

	protected static final int LAUNCH_TEST = 130;

	/*
	 * mEditList stores all action related to favorite list, including delete and
	 * change order.
	 */
	private final ArrayList<DeleteEditLayer> mEditList = new ArrayList<DeleteEditLayer>();

	/**
	 * True between setEditMode(true) and setEditMode(false); it selects the click, key, resume and
	 * list-type behaviour throughout the activity.
	 */
	private boolean isEditing = false;

	private FavoriteDragListView viewList;

	private LinearLayout viewEditPanel;

	private FavoriteLayersAdapter mFavoriteAdapter;

	/**
	 * Set when a clicked layer is premium and not yet purchased, so the next onResume reloads the
	 * list once and resets the flag.
	 */
	private boolean needReload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewList = (FavoriteDragListView) getListView();
		viewEditPanel = (LinearLayout) findViewById(R.id.edit_panel);

		// Done commits only when edits are pending, then leaves edit mode, which clears the list
		// and reloads again.
		findViewById(R.id.done_button_favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mEditList.isEmpty())
					commit();
				setEditMode(false);
			}
		});

		// Cancel leaves edit mode without commit, so clearing mEditList discards every pending
		// delete and reorder.
		findViewById(R.id.cancel_button_favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});

		// The same list view, taken as a DragListView, reports drags and drops to drag and drop
		// below.
		DragListView viewList = (DragListView) getListView();
		viewList.setDragListener(this);
		viewList.setDropListener(this);

		mSelectedSubSection = "favorites";

		// Runs last because setEditMode dereferences mFavoriteAdapter, viewList and viewEditPanel;
		// starting outside edit mode registers the context menu, hides the panel and loads the
		// "my+purchased" list.
		setEditMode(false);
	}

	@Override
	protected void onResume() {
		// Cleared before resuming, so the flag set by addFavoriteLayer lasts only until this
		// screen is resumed again.
		LayerManager.ADD_FAVORITE_MODE = false;
		super.onResume();

		if (needReload) {
			needReload = false;
			reloadData();
		}
	}

	@Override
	public boolean useNavigationBar() {
		return true;
	}

	@Override
	public void onItemDownloaded(Layer20... items) {
		// Ignore results that arrive once the activity is finishing
		if (!isFinishing()) {
			// The pending item is taken out before the downloaded layers are added and put back
			// after them.
			mAdapter.removePendingItem();
			for (Layer20 item : items) {
				mAdapter.add(item);
			}
			mAdapter.addPendingItem();
		}
	}

	@Override
	protected BaseLayersAdapter getAdapter() {
		mFavoriteAdapter = new FavoriteLayersAdapter(this);
		return mFavoriteAdapter;
	}

	/**
	 * Entering removes the add item and the context menu and shows the Done/Cancel panel; leaving
	 * drops every unsaved edit. Both paths end in reloadData, which fetches the list type
	 * getListType picks from the isEditing value just set.
	 */
	private void setEditMode(boolean editMode) {
		isEditing = editMode;
		mFavoriteAdapter.showEditBar(editMode);
		viewList.setDragEnabled(editMode);

		if (editMode) {
			mFavoriteAdapter.removeAddItem();
			unregisterForContextMenu(getListView());
			viewEditPanel.setVisibility(View.VISIBLE);
		} else {
			viewEditPanel.setVisibility(View.GONE);
			mEditList.clear();
			registerForContextMenu(getListView());
		}

		reloadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, R.string.menu_add).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_EDIT, 0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case MENU_ADD:
			addFavoriteLayer();
			break;

		case MENU_EDIT:
			setEditMode(true);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	public void addFavoriteLayer() {
		LayerManager.ADD_FAVORITE_MODE = true;
		startActivity(new Intent(this, GalleryActivity.class));
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (isEditing) {
			// Deletion only updates the adapter and queues a record; mLayerManager removes nothing
			// until commit.
			if (viewId == R.id.delete) {
				Layer20 layer = (Layer20) v.getTag();
				mAdapter.remove(layer);
				mEditList.add(new DeleteEditLayer(layer.name));
			}
		} else {
			if (viewId == android.R.id.button1) {
				addFavoriteLayer();
			} else {
				// Clicking an unpurchased premium layer marks the list for reload on the next
				// resume; the click itself still goes to the superclass.
				if ((v.getTag() != null) && (v.getTag() instanceof Layer20)) {
					Layer20 layer = (Layer20) v.getTag();
					if (layer.premium != null && !layer.premium.purchased) {
						needReload = true;
					}
				}
				super.onClick(v);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isEditing) {
				handled = super.onKeyDown(keyCode, event);
			} else {
				// With no pending edits, back leaves edit mode and then acts normally; with
				// pending edits it only shows the confirmation dialog and the key counts as
				// handled.
				if (mEditList.isEmpty()) {
					setEditMode(false);
					handled = super.onKeyDown(keyCode, event);
				} else {
					showEditAlert();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU && isEditing) {
				// skip
		} else {
			// Other keys reach the superclass, except the menu key while editing, which the empty
			// branch above consumes.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void initSubsection() {
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	/**
	 * @return the type of list that is used to be shown in the LayerList view.
	 */
	@Override
	protected String getListType() {
		// Because setEditMode ends with reloadData, this flips the loaded list between "my" and
		// "my+purchased" whenever edit mode changes.
		return isEditing ? "my" : "my+purchased";
	}

	@Override
	protected String getSectionTitle() {
		return null;
	}

	@Override
	protected boolean doLaunchOnClick() {
		return true;
	}

	@Override
	protected boolean needUpdateOnResume() {
		// A resume while editing requests no update.
		return !isEditing;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.favourite_list;
	}

	/**
	 * The anchor is read at to + 1 before the adapter moves anything, e.g. to = 2 reads index 3,
	 * and a missing anchor is recorded as null. A record is queued only when the adapter's drop
	 * returns true.
	 */
	public void drop(int from, int to) {
		Layer20 movableName = mFavoriteAdapter.getDragable();
		Layer20 anchorName = mFavoriteAdapter.get(to + 1);
		if (mFavoriteAdapter.drop(from, to)) {
			mEditList.add(new OrderEditLayer(movableName.name, anchorName != null ? anchorName.name : null));
		}
	}

	public void drag(int from, int to) {
		mFavoriteAdapter.drag(from, to);
	}

	private void showEditAlert() {
		showEditAlert(null, -1);
	}

	/**
	 * Yes leaves edit mode, dropping pending edits without committing, then replays an intercepted
	 * navigation bar click through helper; the no-argument form passes null and -1, so nothing is
	 * replayed.
	 */
	private void showEditAlert(final NavigationBar bar, final int id) {
		new AlertDialog.Builder(this).setTitle(R.string.favorites_edit_alert_title)
				.setMessage(R.string.favorites_edit_alert_message).setCancelable(true)
				.setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MyLayersActivity.this.setEditMode(false);
						if (bar != null) {
							helper.onNavigationBarButtonClick(bar, id);
						}
					}
				}).show();
	}

	/**
	 * Edits are applied in the order they were made, so a reorder recorded after a delete runs
	 * after it; entries are told apart by state, and ORDER entries are cast to reach the anchor.
	 */
	private void commit() {
		for (DeleteEditLayer editLayer : mEditList) {
			if (editLayer.state == DeleteEditLayer.DELETE) {
				mLayerManager.removeBookmark(editLayer.layerName);
			} else if (editLayer.state == DeleteEditLayer.ORDER) {
				OrderEditLayer orderLayer = (OrderEditLayer) editLayer;
				mLayerManager.moveBookmarkBefore(orderLayer.layerName, orderLayer.anchorName);
			}
		}
		mEditList.clear();
		reloadData();
	}

	/**
	 * Base pending-edit record: a plain instance means delete, and OrderEditLayer reuses it with
	 * state ORDER and an anchor name.
	 */
	private class DeleteEditLayer {
		public static final int DELETE = 0;
		public static final int ORDER = 1;

		public final String layerName;
		public int state;

		public DeleteEditLayer(String name) {
			layerName = name;
			state = DELETE;
		}

		@Override
		public String toString() {
			return "Delete layer " + layerName;
		}
	}

	private class OrderEditLayer extends DeleteEditLayer {
		public final String anchorName;

		OrderEditLayer(String movableName, String anchorName) {
			super(movableName);
			this.anchorName = anchorName;
			state = ORDER;
		}

		@Override
		public String toString() {
			return "Order layer " + layerName + " before " + anchorName;
		}
	}

	@Override
	public boolean onPrepareNavigationBar(NavigationBar navigationBar) {
		return false;
	}

	@Override
	public boolean onPrepareNavigationBarPopupMenu(NavigationBar navigationBar, PopupMenu.Menu menu) {
		return false;
	}

	@Override
	public boolean onNavigationBarPopupMenuClick(NavigationBar navigationBar, int itemId) {
		return false;
	}

	@Override
	public boolean onNavigationBarButtonClick(NavigationBar navigationBar, int buttonId) {
		boolean handled;
		// Returning true after showing the dialog stops the bar's own handling; the dialog's Yes
		// replays the click later.
		if (isEditing && !mEditList.isEmpty()) {
			showEditAlert(navigationBar, buttonId);
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

}
