/*
 * Column mapping for the POI-specific fields kept in the "stream_poi" table. generateValues writes
 * a SpotlightPOI's extra fields, and selection with selectionArgs gives a parameterised filter on
 * id. createObject reads those columns back into a SpotlightPOI. createPOI builds a displayable
 * StreamPOI from a row that carries both the items columns and this table's columns.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.BasePOI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.spotlight.SpotlightPOI;
import com.pelvalia.data.spotlight.StreamPOI;
import com.pelvalia.util.Logger;

/**
 * Extracts all variables from {@link SpotlightPOI} to create {@link Cursor} over response from {@link LayarContentProvider}
 */
public enum SpotlightPoiAlias {

    _ID("_id", SpotlightPoiAlias.TABLE + "._id"),
    ID("id", SpotlightPoiAlias.TABLE + ".id"),
    IMAGE_URL("image_url", SpotlightPoiAlias.TABLE + ".image_url"),
    CATEGORY_ID("category_id", SpotlightPoiAlias.TABLE + ".category_id"),
    LAYER_NAME("layer_name", SpotlightPoiAlias.TABLE + ".layer_name"),
    LAYER_TITLE("layer_title", SpotlightPoiAlias.TABLE + ".layer_title"),
    PRICED("priced", SpotlightPoiAlias.TABLE + ".priced"),
    POI_ID("poi_id", SpotlightPoiAlias.TABLE + ".poi_id"),
    DISPLAY_FULL("display_full", SpotlightPoiAlias.TABLE + ".display_full"),
    LINE2("line2", SpotlightPoiAlias.TABLE + ".line2"),
    LINE3("line3", SpotlightPoiAlias.TABLE + ".line3"),
    LINE4("line4", SpotlightPoiAlias.TABLE + ".line4"),
    ATTRIBUTION("attribution", SpotlightPoiAlias.TABLE + ".attribution"),
    TAGS("tags", SpotlightPoiAlias.TABLE + ".tags"),
    FEATURES("features", SpotlightPoiAlias.TABLE + ".features"),
    ;

    private static final String TAG = Logger.generateTAG(SpotlightPoiAlias.class);

    public static final String TABLE = "stream_poi";
    /**
     * The ? placeholder binds the id through selectionArgs instead of splicing it into the SQL,
     * unlike SpotlightItemAlias.selection.
     */
    private static final String SELECTION = ID.fullColumn + "=?";

    public String column;
    public String fullColumn;

    SpotlightPoiAlias(String c, String fc) {
        column = c;
        fullColumn = fc;
    }

    public String alias() {
        return "" + fullColumn + " as " + column;
    }

    /**
     * Matches enum constant names such as "LINE2", not column strings.
     */
    public static boolean hasValue(String name) {
        for (SpotlightPoiAlias fa : values()) {
            if (fa.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static ContentValues generateValues(SpotlightPOI poi) {
        if (poi == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(SpotlightPoiAlias.ID.column, poi.id);
        values.put(SpotlightPoiAlias.IMAGE_URL.column, poi.imageURL);
        values.put(SpotlightPoiAlias.CATEGORY_ID.column, poi.categoryId);
        values.put(SpotlightPoiAlias.LAYER_NAME.column, poi.layerName);
        values.put(SpotlightPoiAlias.LAYER_TITLE.column, poi.layerTitle);

        // priced is stored as given while displayFull becomes 1 or 0. createObject reads both back
        // with getColumnBoolean.
        values.put(SpotlightPoiAlias.PRICED.column, poi.priced);
        values.put(SpotlightPoiAlias.POI_ID.column, poi.poiId);
        values.put(SpotlightPoiAlias.DISPLAY_FULL.column, poi.displayFull ? 1 : 0);
        values.put(SpotlightPoiAlias.LINE2.column, poi.line2);
        values.put(SpotlightPoiAlias.LINE3.column, poi.line3);
        values.put(SpotlightPoiAlias.LINE4.column, poi.line4);
        values.put(SpotlightPoiAlias.ATTRIBUTION.column, poi.attribution);
        values.put(SpotlightPoiAlias.TAGS.column, poi.tags);
        values.put(SpotlightPoiAlias.FEATURES.column, poi.features);
        return values;
    }

    /**
     * _ID is left out of the projection.
     */
    public static String[] aliases() {
        return new String[]{
                ID.alias(),
                IMAGE_URL.alias(),
                CATEGORY_ID.alias(),
                LAYER_NAME.alias(),
                LAYER_TITLE.alias(),
                PRICED.alias(),
                POI_ID.alias(),
                DISPLAY_FULL.alias(),
                LINE2.alias(),
                LINE3.alias(),
                LINE4.alias(),
                ATTRIBUTION.alias(),
                TAGS.alias(),
                FEATURES.alias(),
        };
    }

    public static String selection() {
        return SELECTION;
    }

    /**
     * Supplies the single argument for the one ? in SELECTION.
     */
    public static String[] selectionArgs(SpotlightPOI poi) {
        return new String[] {poi.id};
    }

    /**
     * Reads only this table's columns. SpotlightItemAlias.createObject calls this for POI rows,
     * then fills title, location and flags itself and overwrites id.
     */
    public static SpotlightPOI createObject(Cursor cursor) {
        SpotlightPOI poi = new SpotlightPOI();
        poi.id = ResolverHelper.getColumnString(cursor, ID.column);
        poi.imageURL = ResolverHelper.getColumnString(cursor, IMAGE_URL.column);
        poi.categoryId = ResolverHelper.getColumnInteger(cursor, CATEGORY_ID.column);
        poi.layerName = ResolverHelper.getColumnString(cursor, LAYER_NAME.column);
        poi.layerTitle = ResolverHelper.getColumnString(cursor, LAYER_TITLE.column);

        poi.priced = ResolverHelper.getColumnBoolean(cursor, PRICED.column);
        poi.poiId = ResolverHelper.getColumnString(cursor, POI_ID.column);
        poi.displayFull = ResolverHelper.getColumnBoolean(cursor, DISPLAY_FULL.column);
        poi.line2 = ResolverHelper.getColumnString(cursor, LINE2.column);
        poi.line3 = ResolverHelper.getColumnString(cursor, LINE3.column);
        poi.line4 = ResolverHelper.getColumnString(cursor, LINE4.column);
        poi.attribution = ResolverHelper.getColumnString(cursor, ATTRIBUTION.column);
        poi.tags = ResolverHelper.getColumnString(cursor, TAGS.column);
        poi.features = ResolverHelper.getColumnString(cursor, FEATURES.column);

        return poi;
    }

    /**
     * Builds a display POI from a joined row. The actions array is empty rather than null. The id
     * comes from poi_id, not from the row id. Title, location and altitudes come from the items
     * columns, so the cursor must project both tables' aliases.
     */
    public static BasePOI createPOI(Cursor cursor) {
        StreamPOI poi = new StreamPOI();
        poi.actions = new PoiAction[0];
        poi.title = ResolverHelper.getColumnString(cursor, SpotlightItemAlias.TITLE.column);
        poi.latitude = ResolverHelper.getColumnDouble(cursor, SpotlightItemAlias.LATITUDE.column);
        poi.longitude = ResolverHelper.getColumnDouble(cursor, SpotlightItemAlias.LONGITUDE.column);

        poi.imageURL = ResolverHelper.getColumnString(cursor, SpotlightPoiAlias.IMAGE_URL.column);
        poi.layerName = ResolverHelper.getColumnString(cursor, SpotlightPoiAlias.LAYER_NAME.column);
        poi.id = ResolverHelper.getColumnString(cursor, SpotlightPoiAlias.POI_ID.column);

        poi.line2 = ResolverHelper.getColumnString(cursor, SpotlightPoiAlias.LINE2.column);
        poi.line3 = ResolverHelper.getColumnString(cursor, SpotlightPoiAlias.LINE3.column);
        poi.line4 = ResolverHelper.getColumnString(cursor, SpotlightPoiAlias.LINE4.column);
        poi.attribution = ResolverHelper.getColumnString(cursor, SpotlightPoiAlias.ATTRIBUTION.column);

        // The items alt column fills the POI's altitude field, and category_id below fills
        // category.
        poi.altitude = ResolverHelper.getColumnInteger(cursor, SpotlightItemAlias.ALT.column);
        poi.relativeAlt = ResolverHelper.getColumnInteger(cursor, SpotlightItemAlias.RELATIVE_ALT.column);
        poi.category = ResolverHelper.getColumnInteger(cursor, SpotlightPoiAlias.CATEGORY_ID.column);
        return poi;
    }
}
