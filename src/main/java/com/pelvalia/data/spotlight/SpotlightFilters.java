/*
 * Preference keys and default values for the Spotlight filters and the last query location;
 * SpotlightFilterManager implements this interface to use them unqualified.
 */
package com.pelvalia.data.spotlight;

public interface SpotlightFilters {
	public static final String PREF_FILTER_FILTERS = "spotlight.filters.filters";
	public static final String PREF_FILTER_CATEGORIES = "spotlight.filters.categories";
	public static final String PREF_FILTER_TAGS = "spotlight.filters.tags";
	public static final String PREF_FILTER_RANGE = "spotlight.filters.range";
	public static final String PREF_FILTER_PAID = "spotlight.filters.paid";
	public static final String PREF_FILTER_EXCLUDE_LAYERS = "spotlight.filters.excludelayers";
	public static final String PREF_FILTER_MAX_RESULTS = "spotlight.filters.maxresults";

	public static final String PREF_LONGITUDE = "spotlight.location.longitude";
	public static final String PREF_LATITUDE = "spotlight.location.latitude";

	public static final String PREF_DEFAULT_CATEGORIES = "";
	/**
	 * A null default means no tag query parameter is added.
	 */
	public static final String PREF_DEFAULT_TAGS = null;
	public static final String PREF_DEFAULT_EXCLUDE_LAYERS = "";
	/**
	 * Read into the range field, so range is -1 only when -1 is stored.
	 */
	public static final int PREF_DEFAULT_RANGE = 1000;
	public static final int PREF_DEFAULT_MAX_RESULTS = 10;
	public static final boolean PREF_DEFAULT_PAID = true;
}
