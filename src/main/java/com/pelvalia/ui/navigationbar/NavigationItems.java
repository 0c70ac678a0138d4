package com.pelvalia.ui.navigationbar;

/**
 * Interface defining the navigation bar navigation items
 * and their associated Id.   
 *
 */
public interface NavigationItems {

	/**
	 * These ids are spaced by ten and none of them is -1, which the navigation bar treats as no
	 * selection.
	 */
	public static final int NI_FAVORITE = 10;
	public static final int NI_RECENT = 20;
	public static final int NI_CATALOG = 30;
	public static final int NI_SETTINGS = 40;
	public static final int NI_SCAN = 50;
					  
}
