/*
 * Builds a menu of icon-and-label items in code, in one of two arrangements chosen from the screen
 * rotation and display size: a single row of all items, or rows of up to three. Adding, clearing
 * or re-iconing items drops the cached layouts. showMenu then rebuilds by forcing setRotation
 * through its layout path. Each item click reports the item id to the listener, which is read at
 * click time and so must be set by then.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.R;

import java.util.ArrayList;

public class CustomMenu extends LinearLayout {
	private static final String TAG = "Layar.CustomMenu";

	public interface CustomMenuListener {
		public void onMenuItemClick(int id);
	}

	private CustomMenuListener listener;
	private boolean needsRebuild = true;
	private LinearLayout[] mPortraitLayout = null;
	private LinearLayout mLandscapeLayout = null;
	private int rotation = Surface.ROTATION_0;
	private DisplayMetrics displayMetrics;

	private ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();

	public CustomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		displayMetrics = context.getResources().getDisplayMetrics();
	}

	public void setListener(CustomMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Rotates menu in case it is a two-row layout.
	 *
	 * @param screenRotation
	 *            Rotation parameter received from {@link android.view.Display} object.
	 */
	public void setRotation(final int screenRotation) {
		// Only a changed rotation rebuilds; constructMenu stores -1 first to force this path.
		if (rotation != screenRotation) {
			rotation = screenRotation;

			boolean separateRows;
			// Uses the metrics captured in the constructor. At rotation 0 or 180, rows are split
			// when the width exceeds the height; at 90 or 270, when the width is smaller. For
			// example, 480x800 at rotation 90 gives split rows.
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				separateRows = displayMetrics.widthPixels > displayMetrics.heightPixels;
			} else {
				separateRows = displayMetrics.widthPixels < displayMetrics.heightPixels;
			}

			removeAllViews();

			if (separateRows) {
				if (mPortraitLayout == null) {
					constructPortraitMenu();
				}

				final int rowsCount = mPortraitLayout.length;
				// mPortraitLayout[0] holds the last items, so rows are added in reverse to keep
				// item order top to bottom. With 7 items, item 0 sits alone in the top row and
				// items 4 to 6 form the bottom row.
				for (int i = rowsCount - 1; i >= 0; --i) {
					addView(mPortraitLayout[i]);
					if (i > 0) {
						addView(getHorizontalSeparator());
					}
				}
			} else {
				if (mLandscapeLayout == null) {
					constructLandscapeMenu();
				}

				addView(mLandscapeLayout);
			}
		}
	}

	public boolean isCreated() {
		return !items.isEmpty();
	}

	public void addItem(CustomMenuItem item) {
		needsRebuild();
		items.add(item);
	}

	public void clearMenu() {
		needsRebuild();
		items.clear();
	}

	/**
	 * Changes every item with a matching id; a rebuild is flagged only if at least one matched.
	 */
	public void replaceIcon(int id, int icon) {
		for (CustomMenuItem item : items) {
			if (item.id == id) {
				needsRebuild();
				item.icon = icon;
			}
		}
	}

	/**
	 * Dropping both cached layouts makes setRotation build them again from the current items.
	 */
	private void needsRebuild() {
		needsRebuild = true;
		mPortraitLayout = null;
		mLandscapeLayout = null;
	}

	public void showMenu() {
		if (needsRebuild) {
			constructMenu();
		}
		setVisibility(VISIBLE);
	}

	public void hideMenu() {
		setVisibility(GONE);
	}

	private void constructMenu() {
		// to trick setRotation into rebuilding the menu, without having to duplicate code
		final int fakeRotation = rotation;
		rotation = -1;
		setRotation(fakeRotation);
		needsRebuild = false;
	}

	private void constructLandscapeMenu() {
		final Context context = getContext();
		final LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1f));
		final int size = items.size();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				mainLayout.addView(getVerticalSeparator());
			}
			mainLayout.addView(getItem(i));
		}
		mLandscapeLayout = mainLayout;
	}

	private void constructPortraitMenu() {
		final Context context = getContext();
		// Row count is items rounded up to multiples of three (7 items give 6/3+1 = 3 rows); an
		// empty list still yields one empty row, because -1/3 truncates to 0.
		final LinearLayout[] mainLayout = new LinearLayout[(items.size() - 1) / 3 + 1];

		int to = items.size();

		for (int j = 0; j < mainLayout.length; ++j) {
			final LinearLayout childLayout = new LinearLayout(context);
			childLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, 1f));
			mainLayout[j] = childLayout;

			// Rows are filled from the end of the list, and the clamp at 0 lets the last row built
			// (holding the first items) have fewer than three.
			final int from = Math.max(to - 3, 0);
			for (int i = from; i < to; ++i) {
				if (i - from > 0) {
					childLayout.addView(getVerticalSeparator());
				}
				childLayout.addView(getItem(i));
			}
			to -= 3;
		}
		mPortraitLayout = mainLayout;
	}

	private View getVerticalSeparator() {
		View ret = new View(getContext());
		ret.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT));
		ret.setBackgroundColor(Color.GRAY);
		return ret;
	}

	private View getHorizontalSeparator() {
		View ret = new View(getContext());
		ret.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
		ret.setBackgroundResource(R.drawable.divider_horizontal_bright);
		return ret;
	}

	private View getItem(int i) {
		final CustomMenuItem customMenuItem = items.get(i);
		// We need the id variable to be final to be used in annonymous listener
		final int id = customMenuItem.id;
		final LinearLayout menuItem = new LinearLayout(getContext());
		menuItem.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1f));
		menuItem.setGravity(Gravity.CENTER_HORIZONTAL);
		menuItem.setOrientation(LinearLayout.VERTICAL);
		menuItem.setBackgroundResource(R.drawable.menu_selector);
		menuItem.setFocusable(true);
		menuItem.setClickable(true);
		menuItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				listener.onMenuItemClick(id);
			}
		});
		final float density = getContext().getResources().getDisplayMetrics().density;
		// The 48 dp icon box is converted to pixels, for example 96 px at density 2.
		final int size = (int) (48 * density);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		final ImageView icon = new ImageView(getContext());
		icon.setScaleType(ScaleType.CENTER);
		icon.setImageResource(customMenuItem.icon);
		icon.setLayoutParams(params);
		final TextView text = new TextView(getContext());
		text.setText(customMenuItem.label);
		text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.setTextColor(Color.BLACK);
		menuItem.addView(icon);
		menuItem.addView(text);
		return menuItem;
	}

	public static class CustomMenuItem {
		public CharSequence label;
		public int id;
		public int icon;

		public CustomMenuItem(int id, int icon, CharSequence label) {
			this.id = id;
			this.icon = icon;
			this.label = label;
		}
	}

}
