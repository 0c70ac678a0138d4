/*
 * Shows the catalog as a swipeable row of gallery pages: six fixed tabs, one tab per variant from
 * the variant manager, and a developer tab that exists only while developer mode is on. The page
 * indicator passes page changes to onPageSelected. That method stores the index in the adapter and
 * hands it to selectPage. The stored index is shared state that the refresh and edit menu items,
 * menu preparation and focus regain all read back. onResume re-checks developer mode, so the
 * developer tab can appear or vanish without recreating the activity.
 */
package com.pelvalia;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelvalia.analytics.Analytics;
import com.pelvalia.data.account.AccountManager;
import com.pelvalia.data.variant.Variant;
import com.pelvalia.fragments.CategoriesFragment;
import com.pelvalia.fragments.DevGalleryFragment;
import com.pelvalia.fragments.FavoritesFragment;
import com.pelvalia.fragments.FeaturedFragment;
import com.pelvalia.fragments.GalleryFragment;
import com.pelvalia.fragments.NewFragment;
import com.pelvalia.fragments.PopularFragment;
import com.pelvalia.fragments.RecentFragment;
import com.pelvalia.fragments.TipFlags;
import com.pelvalia.fragments.VariantFragment;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

public class HomeCatalogActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = HomeCatalogActivity.class.getSimpleName();

	/**
	 * Account settings, read here only for the developer mode flag.
	 */
	private AccountManager settings;

	private ViewPager pager;

	/**
	 * Owns the tab list, keyed by tag, and remembers the selected index between calls.
	 */
	private FragmentTabAdapter pagerAdapter;

	/**
	 * Marks the page at the given index as current and loads its fragment,
	 * or refreshes it when refresh is true or its content is stale.
	 *
	 * @return the fragment at the given index, or null if there is none
	 */
	private GalleryFragment selectPage(int index, boolean refresh) {
		GalleryFragment selected = null;
		int pagesToSelect = pagerAdapter.getTabCount();
		// Walks every tab, not just the target, so each other fragment is told it is no longer
		// current.
		for (int pageToSelect = 0; pageToSelect < pagesToSelect; ++pageToSelect) {
			GalleryFragment fragment = pagerAdapter.getFragment(pageToSelect);
			// The adapter may not hold a fragment for a tab yet; such a tab is skipped with a
			// warning, and if it is the target, null is returned.
			if (fragment == null) {
				Log.w(TAG, "fragment is null");
			} else if (pageToSelect == index) {
				fragment.setCurrent(true);
				fragment.onSelected();
				// A fragment with no view, or one not attached, gets a plain load. An attached one
				// is refreshed when forced or stale and is loaded otherwise. For example, the
				// refresh menu item passes true, so an attached page refreshes even when its
				// content is fresh.
				if (fragment.getView() == null || !fragment.isAdded()) {
					fragment.load();
					selected = fragment;
				} else if (refresh || fragment.isStale()) {
					fragment.refresh(true);
					selected = fragment;
				} else {
					fragment.load();
					selected = fragment;
				}
			} else {
				fragment.setCurrent(false);
			}
		}
		// Null when the index matches no tab or its fragment is missing; onPageSelected uses this
		// to decide whether the menu needs rebuilding.
		return selected;
	}

	private void syncDevGallery() {
		boolean galleryExists = pagerAdapter.hasTab("test");
		boolean devEnabled = settings.isDeveloperMode();

		// Adds the tab only when the mode goes from off to on, and removes it only when it goes
		// from on to off, so repeated resumes with an unchanged mode do nothing.
		if (devEnabled && !galleryExists) {
			pagerAdapter.addTab("test", getResources().getString(R.string.gallery_dev).toUpperCase(), DevGalleryFragment.class, null);
			pageIndicator.a();
		} else if (!devEnabled && galleryExists) {
			// The position is read before removal so it can be clamped. With eight tabs and the
			// developer tab (index 7) showing, removal leaves seven; 7 > 6, so the pager moves to
			// 6.
			int index = pager.getCurrentItem();
			pagerAdapter.removeTab("test");
			if (index > pagerAdapter.getTabCount() - 1) {
				pager.setCurrentItem(pagerAdapter.getTabCount() - 1);
			} else {
				pager.setCurrentItem(index);
			}
			pageIndicator.a();
		}
	}

	private GalleryFragment currentFragment() {
		// May return null when the adapter has no fragment at the selected index; every caller
		// checks for that.
		return pagerAdapter.getFragment(pagerAdapter.getSelectedIndex());
	}

	private TitlePageIndicator pageIndicator;

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		// Stored before selectPage runs, so currentFragment and onPrepareOptionsMenu see the new
		// page.
		pagerAdapter.setSelectedIndex(index);
		if (selectPage(index, false) != null) {
			// invalidateOptionsMenu exists from API 11 on; older versions call
			// onPrepareOptionsMenu each time the menu opens anyway.
			if (Build.VERSION.SDK_INT >= 11) {
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		setContentView(R.layout.activity_main_catalog);

		settings = App.getAccountManager();

		// Tabs keep their insertion order: favorites, recent, featured, popular, new, categories,
		// then the variants, then the developer tab last.
		pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), this);
		Resources r = getResources();
		pagerAdapter.addTab("my", r.getString(R.string.gallery_favorites).toUpperCase(), FavoritesFragment.class, null);
		pagerAdapter.addTab("recent", r.getString(R.string.gallery_recent).toUpperCase(), RecentFragment.class, null);
		pagerAdapter.addTab("featured", r.getString(R.string.gallery_featured).toUpperCase(), FeaturedFragment.class, null);
		pagerAdapter.addTab("popular", r.getString(R.string.gallery_polular).toUpperCase(), PopularFragment.class, null);
		pagerAdapter.addTab("new", r.getString(R.string.gallery_new).toUpperCase(), NewFragment.class, null);
		pagerAdapter.addTab("categories", r.getString(R.string.gallery_categories).toUpperCase(), CategoriesFragment.class, null);

		ArrayList<Variant> variants = App.getVariantManager().getVariants();
		for (int i = 0, l = variants.size(); i < l; ++i) {
			Variant variant = variants.get(i);
			Bundle args = new Bundle();
			args.putString("variantId", variant.id);
			args.putString("variantName", variant.name);
			// Each variant tab is tagged "variant" plus the variant id and gets the id and name as
			// fragment arguments, so a variant with id 7 gets the tag variant7.
			pagerAdapter.addTab("variant" + variant.id, variant.name.toUpperCase(), VariantFragment.class, args);
		}

		if (settings.isDeveloperMode()) {
			pagerAdapter.addTab("test", r.getString(R.string.gallery_dev).toUpperCase(), DevGalleryFragment.class, null);
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// Keeps up to six pages on each side of the current one alive, so fragments in that range
		// stay attached while swiping.
		pager.setOffscreenPageLimit(6);

		pageIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		// The listener is set on the indicator rather than the pager: once setViewPager is called,
		// the indicator takes the pager's page-change callbacks and forwards them here.
		pageIndicator.setOnPageChangeListener(this);
		pageIndicator.setViewPager(pager);

		// On a fresh start, open the featured page.
		if (b == null) {
			// The selected index is also stored in the adapter directly, so menu and focus
			// handling use the featured page before any page-change callback arrives.
			int defaultPage = pagerAdapter.getTabIndex("featured");
			pageIndicator.setCurrentItem(defaultPage);
			pagerAdapter.setSelectedIndex(defaultPage);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.refresh_menu_items, menu);
		menuInflater.inflate(R.menu.default_menu_items, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_options: {
			Analytics.trackEvent("options", "catalog");
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		}
		case R.id.menu_about: {
			startActivity(new Intent(this, WebActivity.class));
			Analytics.trackEvent("about", "catalog");
			break;
		}
		case R.id.menu_account: {
			Analytics.trackEvent("account", "catalog");
			startActivity(new Intent(this, UserAccountActivity.class));
			break;
		}
		case R.id.menu_refresh: {
			// Forces a reload of the selected page whether or not its content is stale.
			selectPage(pagerAdapter.getSelectedIndex(), true);
			break;
		}
		case R.id.menu_edit: {
			GalleryFragment fragment = currentFragment();
			if (fragment != null) {
				fragment.startEditing();
			}
			break;
		}
		default:
			// Unhandled items go to the current page's fragment first. They reach the base class
			// only if there is no fragment or the fragment declines the item.
			GalleryFragment fragment = currentFragment();
			if (fragment == null || !fragment.onOptionsItemSelected(item)) {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Shows the one-time tip keyed geo:vision, the same key that LayarGeoActivity checks.
		if (!TipFlags.isShown(getBaseContext(), "geo:vision")) {
			TipFlags.show("geo:vision", getSupportFragmentManager());
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every prepare, so items never pile up and the current
		// page's fragment adjusts a fresh menu each time.
		menu.clear();
		MenuHelper.prepareOptionsMenu(menu, true);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.refresh_menu_items, menu);
		menuInflater.inflate(R.menu.default_menu_items, menu);
		super.onPrepareOptionsMenu(menu);
		GalleryFragment fragment = currentFragment();
		if (fragment != null) {
			fragment.onPrepareOptionsMenu(menu);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		syncDevGallery();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// On regaining focus, for example after coming back from settings, the current page is
			// re-selected without forcing a refresh, so it refreshes only if stale and is loaded
			// otherwise.
			selectPage(pagerAdapter.getSelectedIndex(), false);
		}
	}

}
