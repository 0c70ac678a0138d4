/*
 * Describes the columns of the popular_layers table and the layers-table columns read along with
 * it. Each constant pairs a bare result column name with its table-qualified SQL name. Static
 * helpers build the ContentValues for a popular row, which holds only a layer name and a
 * subsection. They also build the WHERE clauses that find such rows. The projection and the
 * cursor-to-Layer20 conversion are handed to LayerAlias, so a popular list is read exactly like a
 * plain layer list.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;

public enum PopularLayerAlias {
	// value, table.value
	_ID("_id", PopularLayerAlias.TABLE + "._id"),

	/**
	 * NAME and LAYER_NAME share the bare column "name", so a cursor column called "name" cannot
	 * tell them apart; only fullColumn differs.
	 */
	NAME("name", PopularLayerAlias.TABLE + ".name"),
	SUBSECTION("subsection", PopularLayerAlias.TABLE + ".subsection"),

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

	public static final String TABLE = "popular_layers";
	private static final String TAG = Logger.generateTAG(PopularLayerAlias.class);

	/**
	 * column is the bare name used as the ContentValues key and cursor column; fullColumn is the
	 * qualified form used in WHERE clauses and alias().
	 */
	public String column;
	public String fullColumn;

	private PopularLayerAlias(String column, String fulColumn) {
		this.column = column;
		this.fullColumn = fulColumn;
	}

	/**
	 * Builds a projection entry that renames the qualified column back to its bare name, e.g.
	 * TITLE gives "layers.title as title".
	 */
	public String alias() {
		return fullColumn + " as " + column;
	}

	/**
	 * Compares against constant names such as "SUBSECTION", not column strings, so "subsection"
	 * returns false; null also returns false.
	 */
	public static boolean hasValue(String myValue) {
		for (PopularLayerAlias value : PopularLayerAlias.values()) {
			if (value.name().equals(myValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for a null layer; otherwise only the name and subsection are set.
	 */
	public static ContentValues generateValues(Layer20 layer, String subsection) {
		ContentValues values = null;
		if (layer == null) {
			return null;
		}

		values = new ContentValues();
		values.put(NAME.column, layer.name);
		values.put(SUBSECTION.column, subsection);
		return values;
	}

	public static String[] aliases() {
		return LayerAlias.aliases();
	}

	public static String selection(Layer20 layer) {
		// Single quotes are doubled to keep the value inside the SQL literal, e.g. O'Neil gives
		// popular_layers.name='O''Neil'. A null name becomes the text null, while a null layer
		// throws NullPointerException.
		return NAME.fullColumn + "='" + String.valueOf(layer.name).replace("'", "''") + "'"; 
	}

	public static String selection(String layerName, String subsection) {
		// Both values get the same quoting, so only rows with this name in this subsection match.
		return NAME.fullColumn + "='" + String.valueOf(layerName).replace("'", "''") + "' AND " + SUBSECTION.fullColumn + "='" + String.valueOf(subsection).replace("'", "''") + "'"; 
	}

	public static Layer20 createObject(Cursor cursor) {
		return LayerAlias.createObject(cursor);
	}

}
