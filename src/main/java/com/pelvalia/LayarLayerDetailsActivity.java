/*
 * Hosts a single LayerDetailsFragment in an empty layout and passes the launching intent's extras
 * to it as arguments. Its menu offers the about, options and account items.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelvalia.fragments.LayerDetailsFragment;

public class LayarLayerDetailsActivity extends BaseActivity {

	private LayerDetailsFragment detailsFragment;

	@Override
	public boolean isHomeEnabled() {
		return false;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_empty);
		// Runs only on first creation. After recreation the fragment manager restores the fragment
		// itself, and adding it again would stack a second copy; detailsFragment then stays null.
		if (bundle == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			detailsFragment = new LayerDetailsFragment();

			Bundle args = getIntent().getExtras();
			detailsFragment.setArguments(args);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.content, detailsFragment);
			transaction.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.default_menu_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_about:
			startActivity(new Intent(this, WebActivity.class));
			break;
		case R.id.menu_options:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.menu_account:
			startActivity(new Intent(this, UserAccountActivity.class));
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The non-short-circuit | runs both calls every time, so MenuHelper updates the menu even
		// when the base returns true; the menu shows if either call returns true.
		return super.onPrepareOptionsMenu(menu) | MenuHelper.updateOptionsMenu(menu);
	}

}
