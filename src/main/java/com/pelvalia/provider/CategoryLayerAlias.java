/*
 * Maps the category_layers table's own columns and the joined layers table's columns to bare and
 * table-qualified names, for queries that link a layer to a subsection and a category. Writes go
 * through generateValues, which fills only the three link columns. Reads and alias lists are
 * handed to LayerAlias, so the rows a query returns are read as a Layer20. selection builds a
 * literal WHERE clause over the same three link columns.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;

public enum CategoryLayerAlias {

	//Implementation aid for having all the alias together with the column names and the methods associate to the queries
	
	_ID("_id", "category_layers._id"),
	NAME("name", "category_layers.name"),
	SUBSECTION("subsection", "category_layers.subsection"),
	CATEGORY("category", "category_layers.category"),
	
	/**
	 * Shares the bare name "name" with NAME, so only fullColumn tells the two apart in joined
	 * queries.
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
	PREMIUM_PURCHASED("premium_purchased", "layers.premium_purchased");
	
	private static final String TAG = Logger.generateTAG(CategoryLayerAlias.class);
	
	public static final String TABLE = "category_layers";
	
	/**
	 * Bare column name, used as the ContentValues key and as the alias after "as".
	 */
	public String column;
	
	public String fullColumn; 
	
	CategoryLayerAlias(String pColumn, String pFullColumn) {
		this.column = pColumn;
		this.fullColumn = pFullColumn;
	}
		
	/**
	 * For TITLE this gives "layers.title as title".
	 */
	public String alias() {
		return fullColumn + " as " + column;
	}
	
	/**
	 * Matches the constant name, not the column string, and is case-sensitive: "TITLE" is found,
	 * "title" is not.
	 */
	public static boolean hasValue(String pValue){
		boolean hasValue = false;
		CategoryLayerAlias[] valuesList = CategoryLayerAlias.values();
		for (CategoryLayerAlias column : valuesList) {
			if(column.name().equals(pValue)) {
				hasValue = true;
				break;
			}
		}
		return hasValue;
	}

	/**
	 * Only the link columns are written, and the Layer20's other fields are not stored here. A
	 * null layer gives null.
	 */
	public static ContentValues generateValues(Layer20 pLayer, String pSubsection, String pCategory) {
		ContentValues values = null;
		if(pLayer != null) {
			values = new ContentValues();
			values.put(NAME.column, pLayer.name);
			values.put(SUBSECTION.column, pSubsection);
			values.put(CATEGORY.column, pCategory);
		}
		return values;
	}
	
	public static String[] aliases() {
		return LayerAlias.aliases();
	}

	public static String selection(String pLayerName, String pSubSection, String pCategory) {
		// Values are quoted inline after escape(), so for layer Bob's it produces
		// category_layers.name='Bob''s' AND category_layers.subsection='...' AND
		// category_layers.category='...'.
		return NAME.fullColumn + "='" + escape(pLayerName) +"'" + " AND " + SUBSECTION.fullColumn + "='" 
				+ escape(pSubSection) + "'" + " AND " + CATEGORY.fullColumn + "='" + escape(pCategory) + "'"; 
	}

	// Doubles single quotes so a value stays inside its SQL string literal
	private static String escape(String pValue) {
		return pValue == null ? null : pValue.replace("'", "''");
	}
	
	public static Layer20 createObject(Cursor c) {
		return LayerAlias.createObject(c);
	}
}
