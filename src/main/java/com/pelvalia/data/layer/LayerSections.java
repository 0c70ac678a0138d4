/*
 * Names the string keys for layer sections: one group of local, nearby, all, favorites and
 * purchased, and a second group of free, paid, intl and dev.
 */
package com.pelvalia.data.layer;

/**
 * Defines the Layer Section
 */
public interface LayerSections {

	public static final String SECTION_LOCAL 		= "local";
	public static final String SECTION_NEARBY		= "nearby";
	public static final String SECTION_ALL			= "all";
	public static final String SECTION_FAVORITES	= "favorites";
	public static final String SECTION_PURCHASED	= "purchased";
	
	public static final String SECTION_FREE			= "free";
	public static final String SECTION_PAID			= "paid";
	public static final String SECTION_INTL			= "intl";
	public static final String SECTION_DEV			= "dev";
	
}
