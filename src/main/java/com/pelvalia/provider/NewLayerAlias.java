/*
 * Describes the new_layers table, pairing a layer name with a subsection, and otherwise defers to
 * LayerAlias. The name and subsection constants are qualified with new_layers and every other one
 * with layers. generateValues fills only the pairing, while aliases and createObject reuse the
 * layers projection and row reader, so a query through them needs the layers table. selection
 * filters by name alone or by name and subsection.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;

public enum NewLayerAlias {

    // new_layers columns
    //@formatter:off
    _ID                   ("_id",                   NewLayerAlias.TABLE+"._id"),
    NAME                  ("name",                  NewLayerAlias.TABLE+".name"),
    SUBSECTION            ("subsection",            NewLayerAlias.TABLE+".subsection"),

    // layer columns
    LAYER_NAME            ("name",                  LayerAlias.TABLE+".name"),
    TYPE                  ("layerType",             LayerAlias.TABLE+".layerType"),
    TITLE                 ("title",                 LayerAlias.TABLE+".title"),
    PUBLISHER             ("publisher",             LayerAlias.TABLE+".publisher"),
    SHORT_DESCRIPTION     ("shortDescription",      LayerAlias.TABLE+".shortDescription"),
    DETAIL_DESCRIPTION    ("detailDescription",     LayerAlias.TABLE+".detailDescription"),
    BANNER_BG_COLOR       ("bannerBgColor",         LayerAlias.TABLE+".bannerBgColor"),
    BANNER_TXT_COLOR      ("bannerTxtColor",        LayerAlias.TABLE+".bannerTxtColor"),
    HAS_BANNER_ICON       ("hasBannerIcon",         LayerAlias.TABLE+".hasBannerIcon"),
    INNER_COLOR           ("innerColor",            LayerAlias.TABLE+".innerColor"),
    MIDDLE_COLOR          ("middleColor",           LayerAlias.TABLE+".middleColor"),
    OUTER_COLOR           ("outerColor",            LayerAlias.TABLE+".outerColor"),
    SPOT_COLOR            ("spotColor",             LayerAlias.TABLE+".spotColor"),
    TITLE_COLOR           ("titleColor",            LayerAlias.TABLE+".titleColor"),
    TEXT_COLOR            ("textColor",             LayerAlias.TABLE+".textColor"),
    BIW_BG_COLOR          ("biwBgColor",            LayerAlias.TABLE+".biwBgColor"),
    HAS_BIW_BG            ("hasBiwBG",              LayerAlias.TABLE+".hasBiwBG"),
    STATUS                ("status",                LayerAlias.TABLE+".status"),
    MODIFIED              ("modified",              LayerAlias.TABLE+".modified"),
    SHOW_FILTER_ON_LAUNCH ("showFilterOnLaunch",    LayerAlias.TABLE+".showFilterOnLaunch"),
    COUNTRY_CODE          ("countryCode",           LayerAlias.TABLE+".countryCode"),
    FILTERS               ("filters",               LayerAlias.TABLE+".filters"),
    CUSTOM_CIWS           ("customCiws",            LayerAlias.TABLE+".customCiws"),
    AUTH_REQUIRED         ("authRequired",          LayerAlias.TABLE+".authRequired"),
    AUTH_LABEL            ("authLabel",             LayerAlias.TABLE+".authLabel"),
    AUTH_URL              ("authURL",               LayerAlias.TABLE+".authURL"),
    POI_DOMAIN_URL        ("poiDomainURL",          LayerAlias.TABLE+".poiDomainURL"),
    PREMIUM_PRICE         ("premium_price",         LayerAlias.TABLE+".premium_price"),
    PREMIUM_CCY           ("premium_ccy",           LayerAlias.TABLE+".premium_ccy"),
    PREMIUM_PURCHASED     ("premium_purchased",     LayerAlias.TABLE+".premium_purchased"),
    LINK_URL              ("link_url",              LayerAlias.TABLE+".link_url"),
    ;

    /**
     * Qualifies only _ID, NAME and SUBSECTION.
     */
    final public static String TABLE = "new_layers";
    private static final String TAG = Logger.generateTAG(NewLayerAlias.class);
    //@formatter:on

    public String column;
    public String fullColumn;

    NewLayerAlias(String column, String fullColumn) {
        this.column = column;
        this.fullColumn = fullColumn;
    }

    public String alias() {
        return this.fullColumn + " as " + this.column;
    }

    /**
     * Looks up constant names such as LAYER_NAME, not column strings. Names that exist only in
     * LayerAlias, such as REPLACE_FILTERS, give false.
     */
    public static boolean hasValue(String column) {
        boolean match = false;
        for (NewLayerAlias e : NewLayerAlias.values()) {
            if (e.name().equals(column)) {
                match = true;
                break;
            }
        }
        return match;
    }

    /**
     * Only the pairing columns are set and no layer content is copied; a null layer gives null.
     */
    public static ContentValues generateValues(Layer20 layer, String subSection) {
        ContentValues values = null;

        if (layer != null) {
            values = new ContentValues();
            values.put(NAME.column, layer.name);
            values.put(SUBSECTION.column, subSection);
        }

        return values;
    }

    /**
     * Returns the layers projection unchanged, which does not include new_layers.subsection.
     */
    public static String[] aliases() {
        return LayerAlias.aliases();
    }

    /**
     * Selects every new_layers row with that name, whatever its subsection; layer must be
     * non-null.
     */
    public static String selection(Layer20 layer) {
        return NAME.fullColumn + "='" + String.valueOf(layer.name).replace("'", "''") + "'";
    }

    /**
     * Example: ("x", null) yields new_layers.name='x' AND new_layers.subsection='null', because
     * String.valueOf maps null to that text.
     */
    public static String selection(String layer, String subsection) {
        return NAME.fullColumn + "='" + String.valueOf(layer).replace("'", "''") + "' AND " + SUBSECTION.fullColumn
                + "='" + String.valueOf(subsection).replace("'", "''") + "'";
    }
    
    /**
     * Reads only layer columns, so the row's subsection is not carried into the Layer20.
     */
    public static Layer20 createObject(Cursor cursor) {
        return LayerAlias.createObject(cursor);
    }
}
