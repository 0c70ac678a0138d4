/*
 * A list of recently used layers with no subsections and no section title; it reloads on every
 * resume, and tapping an item launches the layer. The options menu offers Clear, which stops any
 * load in progress, resets the layer manager's "recent" cache and empties the adapter.
 */
package com.pelvalia;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelvalia.adapters.BaseLayersAdapter;
import com.pelvalia.util.Logger;

public class RecentActivity extends LayerListActivity implements View.OnClickListener, View.OnLongClickListener {

	private static final String TAG = Logger.generateTAG(RecentActivity.class);

	private static final int MENU_CLEAR = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showNoLayersMessage(R.string.no_result_recent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, and Clear is disabled while the adapter is
		// empty.
		menu.clear();

		menu.add(Menu.NONE, MENU_CLEAR, 0, R.string.menu_clear_recent)
				.setIcon(android.R.drawable.ic_menu_delete)
				.setEnabled(!mAdapter.isEmpty());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {

		case MENU_CLEAR:
			// Loading is stopped before the cache and the adapter are emptied.
			cancelLoading();
			mLayerManager.resetCache(getListType());
			mAdapter.clear();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadData();
	}
	
	@Override
	protected void initSubsection() {
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getListType() {
		return "recent";
	}

	@Override
	protected String getSectionTitle() {
		// Recent has no section title.
		return null;
	}

	/**
	 * Returning true makes a tap on a row launch the layer.
	 */
	@Override
	protected boolean doLaunchOnClick() {
		return true;
	}

	@Override
	protected BaseLayersAdapter getAdapter() {
		return new BaseLayersAdapter(this);
	}

}
