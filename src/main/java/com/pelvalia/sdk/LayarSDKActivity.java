/*
 * Hosts the SDK fragment and routes back presses, options menu building and item selection to it,
 * with an OptionsMenuHelper adding extra items. onCreate requires an initialized player context
 * and opens either the layer named in the intent or the default view. It also registers an event
 * listener, which onDestroy unregisters. On devices without a hardware menu key, an on-screen
 * button shows the same menu in a dialog.
 */
package com.pelvalia.sdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.pelvalia.player.EventBus;
import com.pelvalia.player.LayoutIds;
import com.pelvalia.player.PlayerContext;
import com.pelvalia.player.ViewIds;

public class LayarSDKActivity extends FragmentActivity {
	
	private com.pelvalia.sdk.LayarSDKFragment fragment;
	private Menu menu;
	private OptionsMenuHelper optionsHelper = new OptionsMenuHelper();
	private Object eventListener = new SDKEventListener(this);

	/**
	 * Builds the menu lazily on first use, then refreshes it through onPrepareOptionsMenu before
	 * showing it in a dialog.
	 */
	public void customMenuToggle(View v) {
		if (menu == null) {
			menu = new com.pelvalia.ui.menu.SimpleMenu(getBaseContext());
			onCreateOptionsMenu(menu);
		}
		onPrepareOptionsMenu(menu);
		com.pelvalia.player.ui.MenuDialog ca = new com.pelvalia.player.ui.MenuDialog(this, menu);
		ca.setOnDismissListener(new MenuDismissListener(this, ca));
		ca.show();
	}

	@SuppressLint("NewApi")
	@Override
	public void invalidateOptionsMenu() {
		// The framework method exists only from API 11; older devices skip it and only refresh the
		// custom button below.
		if (Build.VERSION.SDK_INT >= 11) {
			super.invalidateOptionsMenu();
		}
		// The button exists only if onCreate inflated it, and it is hidden when the rebuilt menu
		// has no visible items.
		View v = findViewById(ViewIds.custom_menu_button);
		if (v != null) {
			if (menu == null) menu = new com.pelvalia.ui.menu.SimpleMenu(getBaseContext());
			if (onPrepareOptionsMenu(menu)) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (!fragment.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!PlayerContext.getInstance().isInitialized()) throw new RuntimeException("Layar SDK is not initialized yet. Make sure you call LayerSDK.initialize()");

		setContentView(LayoutIds.layar_sdk_activity);

		// Takes the helper handed over through the static launch state once and clears it, so a
		// later activity keeps its own default helper.
		if (SDKLaunchState.menuHelper != null) {
			optionsHelper = SDKLaunchState.menuHelper;
			SDKLaunchState.menuHelper = null;
		}

		// Add custom menu button, if necessary
		if (Build.VERSION.SDK_INT >= 14 && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
			FrameLayout layout = (FrameLayout) findViewById(ViewIds.layar_sdk_layout);
			getLayoutInflater().inflate(LayoutIds.layar_view_custom_menu_button, layout);
		}

		// The fragment must be set before the invalidateOptionsMenu call below, which reaches it
		// through onPrepareOptionsMenu.
		fragment = (com.pelvalia.sdk.LayarSDKFragment) getSupportFragmentManager().findFragmentById(ViewIds.layar_sdk_fragment);
		fragment.setMenuHelper(optionsHelper);

		if (getIntent().hasExtra("layer")) {
			fragment.openLayer(getIntent().getStringExtra("layer"));
		} else {
			fragment.showDefaultView();
		}

		invalidateOptionsMenu();
		EventBus.getInstance().register(eventListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		fragment.onCreateOptionsMenu(menu, getMenuInflater());
		optionsHelper.addItems(menu);
		return menu.hasVisibleItems();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(eventListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment gets the first chance, and the helper handles the item only if the fragment
		// did not.
		return fragment.onOptionsItemSelected(item) ? true : optionsHelper.onItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and refilled on every call so fragment and helper items are never added twice.
		menu.clear();
		fragment.onCreateOptionsMenu(menu, getMenuInflater());
		optionsHelper.addItems(menu);
		return menu.hasVisibleItems();
	}

}
