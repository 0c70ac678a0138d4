/*
 * Maps each column of the layers table to its bare name and its table-qualified name, and converts
 * a Layer20 to and from that table. generateValues flattens a layer into ContentValues keyed by
 * bare names, with booleans stored as 1 or 0 and filters and custom CIWs stored as JSON text.
 * aliases builds a projection that renames each qualified column back to its bare name, and
 * createObject reads a cursor row by those same bare names. The written keys, the projected names
 * and the names read must therefore stay identical, and the shared column field keeps them in
 * step. selection builds WHERE clauses on the qualified name column.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.Filter;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum LayerAlias {

    // table columns
    //@formatter:off
	_ID                   ("_id",                   LayerAlias.TABLE+"._id"),
	NAME                  ("name",                  LayerAlias.TABLE+".name"),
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
	SHOW_TAKE_ME_THERE    ("showTakeMeThere",       LayerAlias.TABLE+".showTakeMeThere"),
	REPLACE_FILTERS       ("replaceFilters",        LayerAlias.TABLE+".replaceFilters"),
	AUTH_REQUIRED         ("authRequired",          LayerAlias.TABLE+".authRequired"),
	AUTH_DESCRIPTION      ("authDescription",       LayerAlias.TABLE+".authDescription"),
	AUTH_LABEL            ("authLabel",             LayerAlias.TABLE+".authLabel"),
	AUTH_URL              ("authURL",               LayerAlias.TABLE+".authURL"),
	AUTH_PARAMS           ("authParams",            LayerAlias.TABLE+".authParams"),
	POI_DOMAIN_URL        ("poiDomainURL",          LayerAlias.TABLE+".poiDomainURL"),
	PREMIUM_PRICE         ("premium_price",         LayerAlias.TABLE+".premium_price"),
	PREMIUM_CCY           ("premium_ccy",           LayerAlias.TABLE+".premium_ccy"),
	PREMIUM_PURCHASED     ("premium_purchased",     LayerAlias.TABLE+".premium_purchased"),
	LINK_URL              ("link_url",              LayerAlias.TABLE+".link_url"),
	;
	//@formatter:on

    final public static String TABLE = "layers";
    private static final String TAG = Logger.generateTAG(LayerAlias.class);

    /**
     * Bare column name: the ContentValues key, the result name in each alias, and the name
     * createObject looks up in the cursor.
     */
    public String column;
    /**
     * Column prefixed with the table, as in layers.name, so it stays unambiguous when another
     * table in the query has a column of the same name, such as name in local_layers.
     */
    public String fullColumn;

    LayerAlias(String column, String fullColumn) {
        this.column = column;
        this.fullColumn = fullColumn;
    }

    /**
     * Selects the qualified column under its bare name, e.g. TITLE gives "layers.title as title",
     * so the cursor column names match the keys createObject reads.
     */
    public String alias() {
        return this.fullColumn + " as " + this.column;
    }

    /**
     * Compares against constant names, not column strings: hasValue("NAME") is true and
     * hasValue("name") is false. A null argument returns false because equals(null) is false.
     */
    public static boolean hasValue(String column) {
        boolean match = false;
        for (LayerAlias e : LayerAlias.values()) {
            if (e.name().equals(column)) {
                match = true;
                break;
            }
        }
        return match;
    }

    /**
     * Returns null for a null layer; otherwise it writes an entry for every constant except _ID.
     */
    public static ContentValues generateValues(Layer20 layer) {
        ContentValues values = null;

        if (layer != null) {
            values = new ContentValues();
            values.put(NAME.column, layer.name);
            values.put(TYPE.column, layer.layerType);
            values.put(TITLE.column, layer.title);
            values.put(PUBLISHER.column, layer.publisher);
            values.put(SHORT_DESCRIPTION.column, layer.shortDescription);
            values.put(DETAIL_DESCRIPTION.column, layer.detailDescription);
            values.put(BANNER_BG_COLOR.column, layer.bannerBgColor);
            values.put(BANNER_TXT_COLOR.column, layer.bannerTxtColor);
            // Booleans go in as 1 or 0, and createObject reads them back with getColumnBoolean.
            values.put(HAS_BANNER_ICON.column, layer.hasBannerIcon ? 1 : 0);
            values.put(INNER_COLOR.column, layer.innerColor);
            values.put(MIDDLE_COLOR.column, layer.middleColor);
            values.put(OUTER_COLOR.column, layer.outerColor);
            values.put(SPOT_COLOR.column, layer.spotColor);
            values.put(TITLE_COLOR.column, layer.titleColor);
            values.put(TEXT_COLOR.column, layer.textColor);
            values.put(BIW_BG_COLOR.column, layer.biwBgColor);
            values.put(HAS_BIW_BG.column, layer.hasBiwBg ? 1 : 0);
            values.put(STATUS.column, layer.status);
            values.put(MODIFIED.column, layer.modified);
            values.put(SHOW_FILTER_ON_LAUNCH.column, layer.showFilterOnLaunch ? 1 : 0);
            values.put(COUNTRY_CODE.column, layer.countryCode);
            // Both JSON columns share one try. If the filters text throws, the custom CIWs put is
            // skipped as well, so neither key is present and those columns are left out of the
            // write.
            try {
                values.put(FILTERS.column, layer.getFiltersJsonText());
                values.put(CUSTOM_CIWS.column, layer.getCustomCIWsJsonText());
            } catch (JSONException e) {
            }
            // Without premium, the three columns are written as explicit nulls, so a stored price
            // is cleared; createObject then treats the null price as no premium.
            if (layer.premium != null) {
                values.put(PREMIUM_PRICE.column, layer.premium.price);
                values.put(PREMIUM_CCY.column, layer.premium.currency);
                values.put(PREMIUM_PURCHASED.column, (layer.premium.purchased ? 1 : 0));
            } else {
                values.putNull(PREMIUM_PRICE.column);
                values.putNull(PREMIUM_CCY.column);
                values.putNull(PREMIUM_PURCHASED.column);
            }
            values.put(SHOW_TAKE_ME_THERE.column, layer.showTakeMeThere ? 1 : 0);
            values.put(REPLACE_FILTERS.column, layer.replaceFilters ? 1 : 0);
            values.put(AUTH_REQUIRED.column, layer.authRequired ? 1 : 0);
            values.put(AUTH_LABEL.column, layer.authLabel);
            values.put(AUTH_DESCRIPTION.column, layer.authDescription);
            values.put(AUTH_URL.column, layer.authURL);
            values.put(AUTH_PARAMS.column, layer.authParams);
            values.put(POI_DOMAIN_URL.column, layer.poiDomainURL);
            values.put(LINK_URL.column, layer.linkUrl);
        }

        return values;
    }

    /**
     * Projects every constant except _ID, each qualified with layers, so the query must include
     * the layers table. The order differs from the declaration, but createObject looks columns up
     * by name, so the order does not matter to it.
     */
    public static String[] aliases() {
        return new String[]{NAME.alias(), TYPE.alias(), TITLE.alias(), PUBLISHER.alias(),
                SHORT_DESCRIPTION.alias(), DETAIL_DESCRIPTION.alias(), BANNER_BG_COLOR.alias(),
                BANNER_TXT_COLOR.alias(), HAS_BANNER_ICON.alias(), INNER_COLOR.alias(),
                MIDDLE_COLOR.alias(), OUTER_COLOR.alias(), SPOT_COLOR.alias(), TITLE_COLOR.alias(),
                TEXT_COLOR.alias(), BIW_BG_COLOR.alias(), HAS_BIW_BG.alias(), STATUS.alias(),
                MODIFIED.alias(), SHOW_FILTER_ON_LAUNCH.alias(), COUNTRY_CODE.alias(),
                FILTERS.alias(), CUSTOM_CIWS.alias(), SHOW_TAKE_ME_THERE.alias(),
                REPLACE_FILTERS.alias(), AUTH_REQUIRED.alias(), AUTH_LABEL.alias(),
                AUTH_DESCRIPTION.alias(), AUTH_URL.alias(), AUTH_PARAMS.alias(),
                POI_DOMAIN_URL.alias(), PREMIUM_PRICE.alias(), PREMIUM_CCY.alias(),
                PREMIUM_PURCHASED.alias(), LINK_URL.alias()};
    }

    /**
     * Throws NullPointerException for a null layer, because layer.name is read before delegating.
     */
    public static String selection(Layer20 layer) {
        return selection(layer.name);
    }

    /**
     * String.valueOf turns a null name into the text null, giving layers.name='null'; a name a'b
     * becomes layers.name='a''b'.
     */
    public static String selection(String name) {
        // single quotes are doubled so the name stays a SQL literal
        return NAME.fullColumn + "='" + String.valueOf(name).replace("'", "''") + "'";
    }

    /**
     * Builds a Layer20 from the cursor's current row, reading each value by its bare column name,
     * so the cursor must come from a projection such as aliases().
     */
    public static Layer20 createObject(Cursor cursor) {
        Layer20 layer = new Layer20();
        layer.name = ResolverHelper.getColumnString(cursor, NAME.column);
        layer.layerType = ResolverHelper.getColumnInteger(cursor, TYPE.column);
        layer.title = ResolverHelper.getColumnString(cursor, TITLE.column);
        layer.publisher = ResolverHelper.getColumnString(cursor, PUBLISHER.column);
        layer.shortDescription = ResolverHelper.getColumnString(cursor, SHORT_DESCRIPTION.column);
        layer.detailDescription = ResolverHelper
                .getColumnString(cursor, DETAIL_DESCRIPTION.column);
        layer.linkUrl = ResolverHelper.getColumnString(cursor, LINK_URL.column);
        layer.bannerBgColor = ResolverHelper.getColumnInteger(cursor, BANNER_BG_COLOR.column);
        layer.bannerTxtColor = ResolverHelper.getColumnInteger(cursor, BANNER_TXT_COLOR.column);
        layer.hasBannerIcon = ResolverHelper.getColumnBoolean(cursor, HAS_BANNER_ICON.column);
        layer.innerColor = ResolverHelper.getColumnInteger(cursor, INNER_COLOR.column);
        layer.middleColor = ResolverHelper.getColumnInteger(cursor, MIDDLE_COLOR.column);
        layer.outerColor = ResolverHelper.getColumnInteger(cursor, OUTER_COLOR.column);
        layer.spotColor = ResolverHelper.getColumnInteger(cursor, SPOT_COLOR.column);
        layer.titleColor = ResolverHelper.getColumnInteger(cursor, TITLE_COLOR.column);
        layer.textColor = ResolverHelper.getColumnInteger(cursor, TEXT_COLOR.column);
        layer.biwBgColor = ResolverHelper.getColumnInteger(cursor, BIW_BG_COLOR.column);
        layer.hasBiwBg = ResolverHelper.getColumnBoolean(cursor, HAS_BIW_BG.column);
        layer.status = ResolverHelper.getColumnInteger(cursor, STATUS.column);
        layer.modified = ResolverHelper.getColumnLong(cursor, MODIFIED.column);
        layer.showFilterOnLaunch = ResolverHelper.getColumnBoolean(cursor,
                SHOW_FILTER_ON_LAUNCH.column);
        layer.countryCode = ResolverHelper.getColumnString(cursor, COUNTRY_CODE.column);

        // Custom CIWs are parsed before filters, so a failure there also skips the filters and the
        // radius settings below.
        try {
            JSONArray ciws = new JSONArray(ResolverHelper.getColumnString(cursor,
                    CUSTOM_CIWS.column));
            layer.custom_ciws = Layer20.parseCustomCIWs(ciws);

            JSONArray filters = new JSONArray(ResolverHelper.getColumnString(cursor,
                    FILTERS.column));
            layer.filters = Layer20.parseFilters(filters);

            boolean hasRangeSlider = false;

            // For a RANGE_SLIDER filter, a non-empty value fixes scope; otherwise minvalue is used
            // and flexible radius is enabled. When there are several sliders, the last one
            // processed sets scope. Example: value "500" gives scope 500, while value "" with
            // minvalue 100 gives scope 100 and flexibleRadius true.
            for (Filter filter : layer.filters) {
                JSONObject info = filter.info;

                if (info == null) {
                    continue;
                }

                // getString throws JSONException when type is absent. That ends the loop, leaves
                // later filters unread, and skips the no-slider check below.
                if (info.getString("type").equals("RANGE_SLIDER")) {
                    hasRangeSlider = true;

                    if ((!info.isNull("value") && !"".equals(info.getString("value")))) {
                        layer.scope = info.getInt("value");
                    } else {
                        // a missing or empty value switches to flexible radius mode
                        layer.supportsFlexibleRadius = true;
                        layer.flexibleRadius = true;
                        layer.scope = info.getInt("minvalue");
                    }
                }
            }

            // With no slider at all, both flexible radius flags are set and scope is left
            // unchanged.
            if (!hasRangeSlider) {
                layer.supportsFlexibleRadius = true;
                layer.flexibleRadius = true;
            }
        } catch (JSONException e) {
            // malformed JSON leaves the remaining fields at their defaults
        } catch (Exception e) {
            // any other failure is ignored as well
        }

        // These reads sit outside the try, so they run even when the JSON columns fail to parse.
        layer.showTakeMeThere = ResolverHelper.getColumnBoolean(cursor, SHOW_TAKE_ME_THERE.column);
        layer.replaceFilters = ResolverHelper.getColumnBoolean(cursor, REPLACE_FILTERS.column);
        layer.authRequired = ResolverHelper.getColumnBoolean(cursor, AUTH_REQUIRED.column);
        layer.authLabel = ResolverHelper.getColumnString(cursor, AUTH_LABEL.column);
        layer.authDescription = ResolverHelper.getColumnString(cursor, AUTH_DESCRIPTION.column);
        layer.authURL = ResolverHelper.getColumnString(cursor, AUTH_URL.column);
        layer.authParams = ResolverHelper.getColumnString(cursor, AUTH_PARAMS.column);
        layer.poiDomainURL = ResolverHelper.getColumnString(cursor, POI_DOMAIN_URL.column);

        // A null price marks a layer without premium, matching the nulls generateValues writes;
        // currency and purchased are read only when a price exists.
        String premium_price = ResolverHelper.getColumnString(cursor, PREMIUM_PRICE.column);
        if (premium_price != null) {
            layer.premium = new Layer20.Premium();
            layer.premium.price = premium_price;
            layer.premium.currency = ResolverHelper.getColumnString(cursor, PREMIUM_CCY.column);
            layer.premium.purchased = ResolverHelper.getColumnBoolean(cursor,
                    PREMIUM_PURCHASED.column);
        }

        return layer;
    }
}
