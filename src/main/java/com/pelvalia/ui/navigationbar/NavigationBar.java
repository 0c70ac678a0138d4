package com.pelvalia.ui.navigationbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.ui.popupmenu.PopupButton;
import com.pelvalia.ui.popupmenu.PopupMenu;
import com.pelvalia.util.Logger;

import java.util.HashMap;

/**
 * Navigation bar placed on catalog, recent, favorites and settings screens.
 * 
 */
public class NavigationBar extends LinearLayout implements 
														PopupButton.PopupMenuHandler {

	public static class ToolbarButton {
		public int iconRes;
		public View.OnClickListener clickListener;
	}
	
	// --- NavigationBarHandler interface ---------------------------------
	
	public static interface NavigationBarHandler {
		
		boolean onPrepareNavigationBar(NavigationBar bar);

		boolean onPrepareNavigationBarPopupMenu(NavigationBar bar, PopupMenu.Menu menu);

		boolean onNavigationBarButtonClick(NavigationBar bar,
				int itemId);
		
		boolean onNavigationBarPopupMenuClick(NavigationBar bar,
				int itemId);
	}
	
	// --- Members --------------------------------------------------------
	
	private static final String TAG = Logger.generateTAG(NavigationBar.class);
	
	/**
	 * Marks that no button is selected; ids given to addButton must not be -1.
	 */
	private static final int UNSELECTED = -1;
	
	// flag that adds a title view to the bar
	private boolean hasTitle = false;
		
	// views
	private TextView viewTitle;
	
	// navigation
	private NavigationBarHandler mHandler;
	private int currentlySelected = UNSELECTED;
	private int selectedBeforePopupClicked = UNSELECTED;
	private HashMap<Integer, ViewGroup> buttons = new HashMap<Integer, ViewGroup>();
	
	// --- Constructors ---------------------------------------------------
	
	public NavigationBar(Context context) {
		this(context, null);
	}
	
	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
				
	    this.setBackgroundColor(Color.parseColor("#8A8A8A"));
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		// bundle attributes
		hasTitle = attrs != null && attrs.getAttributeBooleanValue(null, "hasTitle", false);
				
		_initBar();
	}
	
	// --- Getters and setters --------------------------------------------
	
	public NavigationBarHandler getNavigationBarHandler() {
		return mHandler;
	}
	
	public void setNavigationBarHandler(NavigationBarHandler handler) {
		this.mHandler = handler;
		if (this.mHandler != null) {
			// Rebuilding the bar removes every child view when a title is present, so buttons
			// added before a handler is set would be lost.
			this._initBar();
			
			// preparing navigation bar
			this.mHandler.onPrepareNavigationBar(this);
		}
	}

	/**
	 * Keeps the current title text across rebuilds, falling back to the app name on the first run;
	 * without a title the bar's views stay untouched.
	 */
	private void _initBar() {
		
		if (this.hasTitle) {
			CharSequence oldTitle = null;
			
			Context cx = this.getContext();
			if (this.viewTitle != null) oldTitle = this.viewTitle.getText();
			else oldTitle = cx.getText(R.string.app_name);

			this.removeAllViews();

			this.viewTitle = new TextView(this.getContext());
			this.viewTitle.setId(android.R.id.title);
			this.viewTitle.setText(oldTitle);
			this.viewTitle.setTextSize(18);
			this.viewTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			this.viewTitle.setTextColor(this.getResources().getColor(R.color.default_text_color_light));
			// Zero width with weight 1 lets the title take all space left beside the buttons.
			LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			this.viewTitle.setLayoutParams(lp);

			this.addView(this.viewTitle);
		}
	}
	
	/**
	 * These setters are ignored without a title; viewTitle is only created when hasTitle is true.
	 */
	public void setTitle(int title_res) {
		if (this.hasTitle)
			this.viewTitle.setText(title_res);
	}

	public void setTitle(String title) {
		if (this.hasTitle)
			this.viewTitle.setText(title);
	}
	
	public void setTitle(CharSequence title) {
		if (this.hasTitle)
			this.viewTitle.setText(title);
	}

	// --- NavigationBar specials -----------------------------------------

	/**
	 * Get the currently selected button's id.
	 * @return id of the selected button, or -1 if none is selected
	 */
	public int getSelectedId() {
		return currentlySelected;
	}
	
	public void addButton(final int id, int iconRes, int textRes, int bg) {
		this.addButton(id, iconRes, textRes, false, bg);
	}
	
	/**
	 * Add navigation button to the navigation bar.
	 * <p />
	 * 
	 * @param id
	 * @param iconRes
	 * @param textRes
	 * @param selected
	 * @param bg
	 */
	public void addButton(final int id, int iconRes, int textRes, boolean selected, int bg) {
		// Sanity check
		if (mHandler == null) {
			// Buttons report clicks to the handler, so one must exist first.
			throw new IllegalStateException("Can't add button to navigation bar without NavigationBarHandler setted!");
		}

		NavigationBarButton btnNavigation = new NavigationBarButton(this.getContext(), iconRes, textRes, bg);
		// A button added as selected becomes the selected id once it is registered below.
		LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1); 
		btnNavigation.setLayoutParams(lp);
		
		btnNavigation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	    		mHandler.onNavigationBarButtonClick(NavigationBar.this, id);
			}
		});
		
		addView(btnNavigation);
		// A duplicate id replaces the map entry while the earlier view stays in the bar.
		buttons.put(id, btnNavigation);
		if (selected)
			setCurrentlySelected(id);
	}	
	
	/**
	 * Only ids registered through addButton can be selected; any other id makes setSelected fail
	 * on a missing map entry.
	 */
	public void setCurrentlySelected(int id) {
		// deselect previous currently selected
		if (currentlySelected != UNSELECTED)
			setSelected(currentlySelected, false);
		currentlySelected = id;
		// select the new currently selected
		if (id != UNSELECTED)
			setSelected(currentlySelected, true);
	}
	
	private void setSelected(final int id, boolean selected) {
		ViewGroup vg = buttons.get(id);
		vg.setSelected(selected);
	}
	
	/**
	 * Add more button into Navigation bar and Popup Menu.<br />
	 * 
	 * @param iconRes
	 */
	public void addMoreButton(int iconRes) {
		// Sanity check
		if (this.mHandler == null) {
			throw new IllegalStateException("Can't add button to navigation bar without NavigationBarHandler setted!");
		}
		
		// Add new popup button
		PopupButton btnPopup = new PopupButton(getContext(), iconRes, R.string.more, UNSELECTED);
		// Equal weight 1 gives the more button the same width as the navigation buttons.
		btnPopup.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		btnPopup.setPopupMenuHandler(this);
		this.addView(btnPopup);
	}	
	
	// --- Callback from PopupButton --------------------------------------
	
	public void onPopupMenuClick(PopupButton btnPopup, int itemId) {
		this.mHandler.onNavigationBarPopupMenuClick(this, itemId);
	}

	public void preparePopupMenu(PopupButton btnPopup, PopupMenu.Menu menu) {
		// backup is necessary since the selection is cleared while
		// the popup menu is shown and restored when it is hidden
		selectedBeforePopupClicked = currentlySelected;
		
		// preparing popup menu
		this.mHandler.onPrepareNavigationBarPopupMenu(this, menu);

		this.setCurrentlySelected(UNSELECTED);
	}
	
	public void onHidePopupMenu(PopupButton btnPopup) {
		// With nothing selected before the menu opened, the bar stays unselected when it closes.
		if (selectedBeforePopupClicked != UNSELECTED)
			this.setCurrentlySelected(selectedBeforePopupClicked);
	}
}
