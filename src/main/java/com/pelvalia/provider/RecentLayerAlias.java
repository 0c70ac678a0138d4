/*
 * Describes the columns of the recent_layers table, which stores layers by name with a recentDate
 * and a recentCount, plus the layers-table columns read along with it. generateValues builds a new
 * row dated with Util.getNowMidnight() and a count of 1. selection finds a name's row for that
 * same date value, while selectionOfInstance finds every row for the name whatever its date. The
 * projection is LayerAlias's plus recentDate, and createObject turns that extra column into the
 * Layer20's headerText.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

public enum RecentLayerAlias {
	// value, table.value
	_ID("_id", RecentLayerAlias.TABLE + "._id"),

	/**
	 * NAME and LAYER_NAME share the bare column "name"; only fullColumn tells them apart.
	 */
	NAME("name", RecentLayerAlias.TABLE + ".name"),

	RECENT_DATE("recentDate", RecentLayerAlias.TABLE + ".recentDate"),
	RECENT_COUNT("recentCount", RecentLayerAlias.TABLE + ".recentCount"),

	// Inherit values from Layar table
	LAYER_NAME("name", "layers.name"),
	TYPE("layerType", "layers.layerType"),
	TITLE("title", "layers.title"),
	PUBLISHER("publisher", "layers.publisher"),
	SHORT_DESCRIPTION("shortDescription", "layers.shortDescription"),
	DETAIL_DESCRIPTION("detailDescription", "layers.detailDescription"),
	BANNER_BG_COLOR("bannerBgColor", "layers.bannerBgColor"),
	BANNER_TXT_COLOR("bannerTxtColor", "layers.bannerTxtColor"),
	HAS_BANNER_ICON("hasBannerIcon", "layers.hasBannerIcon"),
	INNER_COLOR("innerColor", "layers.innerColor"),
	MIDDLE_COLOR("middleColor", "layers.middleColor"),
	OUTER_COLOR("outerColor", "layers.outerColor"),
	SPOT_COLOR("spotColor", "layers.spotColor"),
	TITLE_COLOR("titleColor", "layers.titleColor"),
	TEXT_COLOR("textColor", "layers.textColor"),
	BIW_BG_COLOR("biwBgColor", "layers.biwBgColor"),
	HAS_BIW_BG("hasBiwBG", "layers.hasBiwBG"),
	STATUS("status", "layers.status"),
	MODIFIED("modified", "layers.modified"),
	SHOW_FILTER_ON_LAUNCH("showFilterOnLaunch", "layers.showFilterOnLaunch"),
	COUNTRY_CODE("countryCode", "layers.countryCode"),
	FILTERS("filters", "layers.filters"),
	CUSTOM_CIWS("customCiws", "layers.customCiws"),
	AUTH_REQUIRED("authRequired", "layers.authRequired"),
	AUTH_LABEL("authLabel", "layers.authLabel"),
	AUTH_URL("authURL", "layers.authURL"),
	POI_DOMAIN_URL("poiDomainURL", "layers.poiDomainURL"),
	PREMIUM_PRICE("premium_price", "layers.premium_price"),
	PREMIUM_CCY("premium_ccy", "layers.premium_ccy"),
	PREMIUM_PURCHASED("premium_purchased", "layers.premium_purchased"),
	LINK_URL("link_url", "layers.link_url");

	public static final String TABLE = "recent_layers";
	private static final String TAG = Logger.generateTAG(RecentLayerAlias.class);

	/**
	 * column is the bare name used for ContentValues keys and cursor lookups; fullColumn is the
	 * qualified form used in WHERE clauses and alias().
	 */
	public String column;
	public String fullColumn;

	private RecentLayerAlias(String column, String fulColumn) {
		this.column = column;
		this.fullColumn = fulColumn;
	}

	public String alias() {
		return fullColumn + " as " + column;
	}

	/**
	 * Matches constant names such as "RECENT_DATE", not column strings like "recentDate"; null
	 * gives false.
	 */
	public static boolean hasValue(String myValue) {
		for (RecentLayerAlias value : RecentLayerAlias.values()) {
			if (value.name().equals(myValue)) {
				return true;
			}
		}
		return false;
	}

	public static ContentValues generateValues(Layer20 layer) {
		ContentValues values = null;
		if (layer == null) {
			return null;
		}

		values = new ContentValues();
		values.put(NAME.column, layer.name);
		// selection(String) compares recentDate with a fresh Util.getNowMidnight() call, so a row
		// written here is found again only while that call returns the same value.
		values.put(RECENT_DATE.column, Long.valueOf(Util.getNowMidnight()));
		// A new row starts its count at 1; nothing in this enum increments it.
		values.put(RECENT_COUNT.column, Integer.valueOf(1));
		return values;
	}

	public static String[] aliases() {
		// Copies LayerAlias's projection into an array one slot longer and puts
		// "recent_layers.recentDate as recentDate" last. Without that slot, createObject would
		// read recentDate as 0.
		String[] output = LayerAlias.aliases();
		final int length = output.length;
		String[] totalArray = new String[length + 1];
		for (int i = 0; i < length; ++i) {
			totalArray[i] = output[i];
		}
		totalArray[length] = RECENT_DATE.alias();
		return totalArray;
	}

	public static String selection(Layer20 layer) {
		return selection(layer.name);
	}
	
	public static String selection(String layerName) {
		// The date is compared as a bare number without quotes, e.g. name X with a midnight value
		// of 86400000 gives recent_layers.name='X' AND recent_layers.recentDate=86400000.
		return NAME.fullColumn + "='" + String.valueOf(layerName).replace("'", "''") + "'" + " AND " + RECENT_DATE.fullColumn + "=" + Util.getNowMidnight(); 
	}

	/**
	 * Matches on name alone, so it selects every row for that layer whatever its date.
	 */
	public static String selectionOfInstance(String layerName) {
		return NAME.fullColumn + "='" + String.valueOf(layerName).replace("'", "''") + "'";
	}

	public static String selectionOfInstance(Layer20 layer) {
		return selectionOfInstance(layer.name);
	}

	public static Layer20 createObject(Cursor cursor) {
		Layer20 output = LayerAlias.createObject(cursor);
		// getColumnLong returns 0 when recentDate is absent, so headerText becomes "0"; a value of
		// 86400000 becomes "86400000".
		final long recentDate = ResolverHelper.getColumnLong(cursor, RECENT_DATE.column);
		output.headerText = Long.toString(recentDate);
		return output;
	}

}
