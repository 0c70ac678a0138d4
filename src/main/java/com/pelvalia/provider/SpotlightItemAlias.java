/*
 * Maps spotlight item fields onto columns of the "items" table, and the POI-only fields onto
 * SpotlightPoiAlias's table, so a query joining both can select them under short names.
 * generateValues turns an item into ContentValues and uses init_date to encode the row's state.
 * fakeSelection and selection build SQL WHERE clauses. aliases lists the "table.column as column"
 * projection, and createObject rebuilds an item from a cursor row, passing POI rows to
 * SpotlightPoiAlias first.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.App;
import com.pelvalia.data.spotlight.SpotlightItem;
import com.pelvalia.util.Logger;

/**
 * Extracts all variables from {@link SpotlightItem} to create {@link Cursor} over response from {@link LayarContentProvider}
 */
public enum SpotlightItemAlias {

    _ID("_id", SpotlightItemAlias.TABLE + "._id"),
    ID("id", SpotlightItemAlias.TABLE + ".id"),
    ITEM_TYPE("item_type", SpotlightItemAlias.TABLE + ".item_type"),
    TITLE("title", SpotlightItemAlias.TABLE + ".title"),
    LATITUDE("latitude", SpotlightItemAlias.TABLE + ".latitude"),
    LONGITUDE("longitude", SpotlightItemAlias.TABLE + ".longitude"),
    ALT("alt", SpotlightItemAlias.TABLE + ".alt"),
    RELATIVE_ALT("relative_alt", SpotlightItemAlias.TABLE + ".relative_alt"),
    OWNER("owner", SpotlightItemAlias.TABLE + ".owner"),
    FAVORITE("favorite", SpotlightItemAlias.TABLE + ".favorite"),
    SEARCH("search", SpotlightItemAlias.TABLE + ".search"),
    TEMP("temp", SpotlightItemAlias.TABLE + ".temp"),
    INIT("init_date", SpotlightItemAlias.TABLE + ".init_date"),

    /**
     * These constants point at the stream_poi table, so they only resolve in a query that joins
     * it.
     */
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

    private static final String TAG = Logger.generateTAG(SpotlightItemAlias.class);

    public static final String TABLE = "items";

    /**
     * init_date sentinels. The loading placeholder gets the largest long, the auto-refresh
     * placeholder gets one above the smallest, and every other row gets at least FIRST_REAL_INIT.
     */
    public static final long LOADING_INIT = Long.MAX_VALUE;
    public static final long OLD_INIT = Long.MIN_VALUE;
    public static final long FIRST_REAL_INIT = 1000000;

    /**
     * Ids reserved for placeholder rows. isFakeUid also counts a null uid as fake.
     */
    public static final String FAKE_LOADING_ID = "-1";
    public static final String FAKE_AUTO_REFRESH = "-2";

    public String column;
    public String fullColumn;

    SpotlightItemAlias(String c, String fc) {
        column = c;
        fullColumn = fc;
    }

    /**
     * For example, TITLE.alias() gives "items.title as title".
     */
    public String alias() {
        return "" + fullColumn + " as " + column;
    }

    /**
     * Builds a placeholder item with an empty title in which only the id is set.
     */
    public static SpotlightItem createFakeItem(String uid) {
        SpotlightItem item = new SpotlightItem();
        item.title = "";
        item.id = uid;
        return item;
    }

    public static boolean isFakeUid(String uid) {
        return uid == null || FAKE_LOADING_ID.equals(uid) || FAKE_AUTO_REFRESH.equals(uid);
    }

    /**
     * fakeSelection(true, true) gives items.id in ('-1','-2'), and allowRefresh is ignored when
     * isFake is false. The false branch keeps init_date >= FIRST_REAL_INIT and != LOADING_INIT.
     * That excludes both placeholders, because OLD_INIT + 1 is far below FIRST_REAL_INIT.
     */
    public static String fakeSelection(boolean isFake, boolean allowRefresh) {
        StringBuilder sb = new StringBuilder();
        if (isFake) {
            sb.append(SpotlightItemAlias.ID.fullColumn);
            sb.append(" in ('");
            sb.append(FAKE_LOADING_ID);
            if (allowRefresh) {
                sb.append("','");
                sb.append(FAKE_AUTO_REFRESH);
            }
            sb.append("')");
        }
        else {
            sb.append(SpotlightItemAlias.INIT.fullColumn);
            sb.append(">=");
            sb.append(FIRST_REAL_INIT);
            sb.append(" AND ");
            sb.append(SpotlightItemAlias.INIT.fullColumn);
            sb.append("!=");
            sb.append(LOADING_INIT);
        }
        return sb.toString();
    }

    public static String selection(SpotlightItem item) {
        return selection(item.id);
    }

    /**
     * Quotes are escaped by doubling, so uid a'b gives items.id='a''b'. String.valueOf turns a
     * null uid into the text "null".
     */
    public static String selection(String uid) {
        // quotes are doubled so the id stays inside the SQL string literal
        return ID.fullColumn + "='" + String.valueOf(uid).replace("'", "''") + "'";
    }

    /**
     * Compares enum constant names such as "TITLE", not column strings such as "title".
     */
    public static boolean hasValue(String name) {
        for (SpotlightItemAlias fa : values()) {
            if (fa.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static ContentValues generateValues(SpotlightItem item) {
        if (item == null) {
            return null;
        }

        // The type is stored in item_type and also picks the init_date branch below.
        String type = item.getType();

        ContentValues values = new ContentValues();
        // Only the shared item columns are written here. Favorite and the stream_poi columns are
        // not, and owner is set only for notifications.
        values.put(SpotlightItemAlias.ID.column, item.id);
        values.put(SpotlightItemAlias.ITEM_TYPE.column, type);
        values.put(SpotlightItemAlias.TITLE.column, item.title);
        values.put(SpotlightItemAlias.LATITUDE.column, item.latitude);
        values.put(SpotlightItemAlias.LONGITUDE.column, item.longitude);
        values.put(SpotlightItemAlias.ALT.column, item.alt);
        values.put(SpotlightItemAlias.RELATIVE_ALT.column, item.relativeAlt);
        values.put(SpotlightItemAlias.SEARCH.column, (item.search ? 1 : 0));
        values.put(SpotlightItemAlias.TEMP.column, (item.temp ? 1 : 0));


        // Branch order matters: a temp item gets FIRST_REAL_INIT whatever its id, which is the
        // lowest value the non-fake selection accepts. For any other item the id must be non-null,
        // or equals throws.
        if (item.temp) {
            values.put(SpotlightItemAlias.INIT.column, FIRST_REAL_INIT);
        }
        else if (item.id.equals(FAKE_LOADING_ID)) {
            values.put(INIT.column, LOADING_INIT);
        }
        else if (item.id.equals(FAKE_AUTO_REFRESH)) {
            values.put(INIT.column, OLD_INIT + 1);
        }
        else if (type.equals(SpotlightItem.TYPE_NOTIFICATION)) {
            values.put(SpotlightItemAlias.INIT.column, Long.parseLong(item.id));
            values.put(SpotlightItemAlias.OWNER.column, App.getUserManager().getUsername());
        }
        else {
            values.put(SpotlightItemAlias.INIT.column, System.currentTimeMillis());
        }

        return values;

    }


    /**
     * _ID and INIT are left out of the projection, so createObject never sees them.
     */
    public static String[] aliases() {
        return new String[]{
                ID.alias(),

                ITEM_TYPE.alias(),
                TITLE.alias(),
                LATITUDE.alias(),
                LONGITUDE.alias(),
                ALT.alias(),
                RELATIVE_ALT.alias(),

                OWNER.alias(),
                FAVORITE.alias(),
                SEARCH.alias(),
                TEMP.alias(),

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

    /**
     * POI rows start from SpotlightPoiAlias.createObject so the POI-only columns are filled, and
     * the shared columns below then overwrite the common fields. Any other type becomes a plain
     * SpotlightItem.
     */
    public static SpotlightItem createObject(Cursor cursor) {
        String type = ResolverHelper.getColumnString(cursor, ITEM_TYPE.column);

        SpotlightItem item;

        if (type.equals(SpotlightItem.TYPE_POI)) {
            item = SpotlightPoiAlias.createObject(cursor);
        }
        else {
            item = new SpotlightItem();
        }

        item.id = ResolverHelper.getColumnString(cursor, ID.column);

        item.title = ResolverHelper.getColumnString(cursor, TITLE.column);
        item.latitude = ResolverHelper.getColumnDouble(cursor, LATITUDE.column);
        item.longitude = ResolverHelper.getColumnDouble(cursor, LONGITUDE.column);
        item.alt = ResolverHelper.getColumnInteger(cursor, ALT.column);
        item.relativeAlt = ResolverHelper.getColumnInteger(cursor, RELATIVE_ALT.column);

        item.favorite = ResolverHelper.getColumnBoolean(cursor, FAVORITE.column);
        item.search = ResolverHelper.getColumnBoolean(cursor, SEARCH.column);
        item.temp = ResolverHelper.getColumnBoolean(cursor, TEMP.column);

        return item;
    }

}
