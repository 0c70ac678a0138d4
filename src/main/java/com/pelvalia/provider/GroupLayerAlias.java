/*
 * Maps the columns read from the group_layers table joined with the layers table to enum
 * constants, each holding a bare column name and a table-qualified name. The enum builds insert
 * values, a quoted WHERE clause for one layer in one group, and "qualified as bare" aliases for
 * SELECT lists. Reading rows back and the alias list both go to LayerAlias, so a joined group row
 * becomes the same Layer20 object as a plain layer row.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;

public enum GroupLayerAlias {

    /**
     * The first four constants are on group_layers and the rest on the joined layers table. NAME
     * and LAYER_NAME share the bare name "name", so only their qualified forms tell them apart.
     */
    _ID("_id", "group_layers._id"), 
    NAME("name", "group_layers.name"), 
    SUBSECTION("subsection", "group_layers.subsection"), 
    GROUP("groupid", "group_layers.groupid"), 
    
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
    
    public static final String TABLE = "group_layers";
    
    private static final String TAG = Logger.generateTAG(GroupLayerAlias.class);
    
    public String column;
    public String fullColumn;
    
    GroupLayerAlias(String column, String fullColumn) {
        this.column = column;
        this.fullColumn = fullColumn;
    }
    
    /**
     * Gives "<fullColumn> as <column>", for example "layers.title as title", so a joined cursor
     * exposes the bare name that readers look up.
     */
    public String alias() {
        return new StringBuilder(fullColumn).append(" as ").append(column).toString();
    }
    
    /**
     * Compares against the constant's Java name, such as "TITLE", not against the column string
     * "title". It is a linear scan over every constant.
     */
    public static boolean hasValue(String name) {
        boolean hasValue = false;
        GroupLayerAlias[] values = GroupLayerAlias.values();
        for (GroupLayerAlias groupLayerAlias : values) {
            if (groupLayerAlias.name().equals(name)) {
                hasValue = true;
                break;
            }
        }
        return hasValue;
    }
    
    /**
     * Returns null for a null layer. Only the layer name and the group id are written, because the
     * rest of a layer's data is read from the joined layers table.
     */
    public static ContentValues generateValues(Layer20 layer, String groupId) {
        ContentValues cv = null;
        if (layer != null) {
            cv = new ContentValues();
            cv.put(NAME.column, layer.name);
            cv.put(GROUP.column, groupId);
            
        }
        return cv;
    }

    public static String[] aliases() {
        return LayerAlias.aliases();
    }

    /**
     * Each value is wrapped in single quotes with embedded quotes doubled. For example, layer
     * "Bob's" in group "7" gives group_layers.name='Bob''s' AND group_layers.groupid='7'. A null
     * argument becomes the text 'null' through String.valueOf.
     */
    public static String selection(String layerName, String groupId) {
        return new StringBuilder(NAME.fullColumn).append("='").append(String.valueOf(layerName).replace("'", "''")).append("'").append(" AND ").
                            append(GROUP.fullColumn).append("='").append(String.valueOf(groupId).replace("'", "''")).append("'").toString();
    }
    
    public static Layer20 createObject(Cursor cursor) {
        return LayerAlias.createObject(cursor);
    }

}
