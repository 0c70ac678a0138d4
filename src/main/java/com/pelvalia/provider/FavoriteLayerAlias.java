/*
 * Maps the favorite_layers table's columns and the joined layers table's columns to bare and
 * table-qualified names. generateValues fills the favorite row's name, subsection and optional
 * order number. selection builds literal WHERE clauses on the name alone or on the name with a
 * subsection. Reading rows and listing aliases are handed to LayerAlias, so a query result becomes
 * a Layer20.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;

public enum FavoriteLayerAlias {

	//Implementation aid for having all the alias together with the column names and the methods associate to the queries
	//Table is favorite layers
	
	_ID("_id", "favorite_layers._id"),
	NAME("name", "favorite_layers.name"),
	ORDER("orderNo", "favorite_layers.orderNo"),
	SUBSECTION("subsection", "favorite_layers.subsection"),
	//layers DB columns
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

	private static final String TAG = Logger.generateTAG(FavoriteLayerAlias.class);

	public static final String TABLE = "favorite_layers";

	public String column;

	public String fullColumn; 

	FavoriteLayerAlias(String pColumn, String pFullColumn) {
		this.column = pColumn;
		this.fullColumn = pFullColumn;
	}

	/**
	 * For ORDER this gives "favorite_layers.orderNo as orderNo".
	 */
	public String alias() {
		return fullColumn + " as " + column;
	}

	/**
	 * Compares constant names case-sensitively, so "ORDER" is found but "orderNo" is not.
	 */
	public static boolean hasValue(String pValue){
		boolean hasValue = false;
		FavoriteLayerAlias[] valuesList = FavoriteLayerAlias.values();
		for (FavoriteLayerAlias column : valuesList) {
			if(column.name().equals(pValue)) {
				hasValue = true;
				break;
			}
		}
		return hasValue;
	}

	public static ContentValues generateValues(Layer20 pLayer, String pSubsection, int pOrderNo) {
		ContentValues values = null;
		if(pLayer != null) {
			values = new ContentValues();
			values.put(NAME.column, pLayer.name);
			values.put(SUBSECTION.column, pSubsection);
			//Don't enforce order no
			if (pOrderNo != 0) {
			    values.put(ORDER.column, pOrderNo);
			}
		}
		return values;
	}

	public static String[] aliases() {
		return LayerAlias.aliases();
	}

	/**
	 * The layer must not be null, since its name is read directly.
	 */
	public static String selection(Layer20 pLayer) {
		return selection(pLayer.name);
	}

	public static String selection(String layerName) {
		// The value is quoted inline after escape(), so the name Bob's gives
		// favorite_layers.name='Bob''s'.
		return NAME.fullColumn + "='" + escape(layerName) +"'";
	}
	
	/**
	 * Narrows the match to one subsection by adding AND favorite_layers.subsection='...', with the
	 * same escaping.
	 */
	public static String selection(String pLayerName, String pSubSection) {
		return NAME.fullColumn + "='" + escape(pLayerName) +"'" + " AND " + SUBSECTION.fullColumn + "='" 
				+ escape(pSubSection) + "'";
	}

	// Doubles single quotes so a value stays inside its SQL string literal
	private static String escape(String pValue) {
		return pValue == null ? null : pValue.replace("'", "''");
	}

	/**
	 * Rows are read the same way as the other layer tables, by passing the cursor as it is to
	 * LayerAlias.
	 */
	public static Layer20 createObject(Cursor c) {
		return LayerAlias.createObject(c);
	}
}
