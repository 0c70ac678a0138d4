/*
 * Adds app chrome to the geo AR view: a custom home button in the top bar, a menu button on
 * devices without a hardware menu key, a popup menu built from the options menu, and a favorite
 * toggle for the shown layer backed by FavoritesStore. customMenuToggle drives the same
 * onCreateOptionsMenu and onPrepareOptionsMenu callbacks the system menu uses, so both paths offer
 * the same items.
 */
package com.pelvalia;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvalia.data.layer.FavoritesStore;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.fragments.TipFlags;
import com.pelvalia.player.geo.GeoARActivity;
import com.pelvalia.player.popup.MenuPopup;
import com.pelvalia.ui.actionbar.ActionBarMenu;

public class LayarGeoActivity extends GeoARActivity {

	private Menu optionsMenu;
	private FavoritesStore favorites;

	public void customMenuToggle(View button) {
		// The popup's menu is built once and kept; later taps only prepare it again.
		if (optionsMenu == null) {
			// Create the action bar menu to be used in popup views.
			optionsMenu = new ActionBarMenu(getBaseContext());
			if (!onCreateOptionsMenu(optionsMenu)) {
				return;
			}
		}

		// A false from onPrepareOptionsMenu means no menu should show, so no popup is opened.
		if (onPrepareOptionsMenu(optionsMenu)) {
			MenuPopup menuPopup = new MenuPopup(this, optionsMenu);
			menuPopup.setOnDismissListener(new MenuDismissListener(this, menuPopup));
			menuPopup.show();
		}
	}

	@Override
	protected int getBottomBarHeight() {
		return getResources().getDimensionPixelSize(R.dimen.vision_bottom_bar_height);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		favorites = new FavoritesStore(this);
		FrameLayout topBar = (FrameLayout) findViewById(R.id.top_bar);
		// The top bar is given the height of the bottom bar dimension.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.vision_bottom_bar_height));
		topBar.setLayoutParams(params);

		LayoutInflater inflater = getLayoutInflater();
		View customHome = inflater.inflate(R.layout.layar_view_custom_home_button, topBar);
		ImageView customHomeIcon = (ImageView) customHome.findViewById(R.id.custom_home_icon);
		customHomeIcon.setImageResource(R.drawable.ic_action_catalog);
		View customHomeButton = customHome.findViewById(R.id.custom_home_button);
		customHomeButton.setOnClickListener(new HomeButtonClickListener(this));
		customHomeButton.setBackgroundColor(getResources().getColor(R.color.vision_ar_overlay_bar));

		if (Build.VERSION.SDK_INT >= 14) {
			// On API 14 and later the menu button is added only when the device lacks a hardware
			// menu key; below API 14 it is never added here.
			if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
				inflater.inflate(R.layout.layar_view_custom_menu_button, topBar);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The base activity gets the item first; only items it declines are handled here.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.menu_layer_favorite:
				Layer20 layer = getLayerController().getLayer();
				// Toggles the state: adds the shown layer if it is not a favorite, otherwise
				// removes it.
				if (!favorites.isFavorite(layer)) {
					favorites.addFavorite(layer);
				} else {
					favorites.removeFavorite(layer);
				}

				// Rebuilds the menu on API 11 and later so it shows the new favorite state.
				if (Build.VERSION.SDK_INT >= 11) {
					invalidateOptionsMenu();
				}

				break;
			default:
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Uses the same geo:vision tip key as the catalog, so both screens check one shared flag.
		if (!TipFlags.isShown(getBaseContext(), "geo:vision")) {
			TipFlags.show("geo:vision", getSupportFragmentManager());
		}
	}

}
