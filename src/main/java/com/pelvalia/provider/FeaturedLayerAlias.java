/*
 * Maps the featured_layers table's columns and the joined layers table's columns to bare and
 * table-qualified names. generateValues fills only the featured row's name and subsection.
 * selection builds literal WHERE clauses from a layer's name or from a name and a subsection.
 * Aliases and row reading are handed to LayerAlias, so query results come back as Layer20 objects.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;

public enum FeaturedLayerAlias {

	//Implementation aid for having all the alias together with the column names and the methods associate to the queries
	
	_ID("_id", "featured_layers._id"),
	NAME("name", "featured_layers.name"),
	SUBSECTION("subsection", "featured_layers.subsection"),
	
	/**
	 * Shares the bare name "name" with NAME, so only fullColumn separates the two tables in a
	 * join.
	 */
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
	LINK_URL("link_url", "layers.link_url");//TODO Check if this is really needed (review all the others!)
	
	private static final String TAG = Logger.generateTAG(FeaturedLayerAlias.class);
	
	public static final String TABLE = "featured_layers";
	
	public String column;
	
	public String fullColumn; 
	
	FeaturedLayerAlias(String pColumn, String pFullColumn) {
		this.column = pColumn;
		this.fullColumn = pFullColumn;
	}
	
	/**
	 * For SUBSECTION this gives "featured_layers.subsection as subsection".
	 */
	public String alias() {
		return fullColumn + " as " + column;
	}
	
	/**
	 * Checks constant names with exact, case-sensitive equality: "SUBSECTION" matches,
	 * "subsection" does not.
	 */
	public static boolean hasValue(String pValue){
		boolean hasValue = false;
		FeaturedLayerAlias[] valuesList = FeaturedLayerAlias.values();
		for (FeaturedLayerAlias column : valuesList) {
			if(column.name().equals(pValue)) {
				hasValue = true;
				break;
			}
		}
		return hasValue;
	}

	/**
	 * A null layer gives null. Otherwise only its name and the given subsection are written, and a
	 * null subsection is stored as a null value.
	 */
	public static ContentValues generateValues(Layer20 pLayer, String pSubsection) {
		ContentValues values = null;
		if(pLayer != null) {
			values = new ContentValues();
			values.put(NAME.column, pLayer.name);
			values.put(SUBSECTION.column, pSubsection);
		}
		return values;
	}
	
	public static String[] aliases() {
		return LayerAlias.aliases();
	}

	/**
	 * The layer must be non-null and only its name is used, so a layer named Bob's gives
	 * featured_layers.name='Bob''s'.
	 */
	public static String selection(Layer20 pLayer) {
		return NAME.fullColumn + "='" + escape(pLayer.name) +"'";
	}
	
	/**
	 * Adds AND featured_layers.subsection='...' to narrow the match, escaping both values the same
	 * way.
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
	 * Featured rows are read the same way as the other layer tables, through LayerAlias.
	 */
	public static Layer20 createObject(Cursor c) {
		return LayerAlias.createObject(c);
	}
}
