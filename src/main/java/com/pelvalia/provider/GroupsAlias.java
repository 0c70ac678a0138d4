/*
 * Maps the three columns of the groups table to enum constants and converts between LayersGroup
 * objects, insert ContentValues and cursor rows. It also supplies a one-row selection keyed on the
 * group id, with its matching argument array.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.layer.LayersGroup;
import com.pelvalia.util.Logger;

import java.util.Locale;

public enum GroupsAlias {

    /**
     * Each constant holds the bare column name used in ContentValues and cursor lookups, and the
     * groups-qualified name used in SQL clauses.
     */
    ID ("id", "groups.id"),
    TITLE ("title", "groups.title"),
    IMAGE_URL ("image_url", "groups.image_url");
    
    public static final String TABLE = "groups";

    private static final String TAG = Logger.generateTAG(GroupsAlias.class);
    
    public String column;
    public String fullColumn;
    
    GroupsAlias(String column, String fullColumn) {
        this.column = column;
        this.fullColumn = fullColumn;
    }
    
    /**
     * Gives, for example, "groups.image_url as image_url".
     */
    public String alias() {
        return new StringBuilder(fullColumn).append(" as ").append(column).toString();
    }
    
    /**
     * Returns null for null or for any object that is not a LayersGroup.
     */
    public static ContentValues generateValues(Object object) {
        ContentValues cv = null;
        if (object != null && object instanceof LayersGroup) {
            LayersGroup group = (LayersGroup)object;
            cv = new ContentValues();
            cv.put(ID.column, group.id);
            cv.put(TITLE.column, group.title);
            cv.put(IMAGE_URL.column, group.imageUrl);
        }
        return cv;
    }
    
    /**
     * Columns are looked up by their bare names, so the cursor must expose id, title and image_url
     * unqualified, either directly or through alias().
     */
    public static LayersGroup createObject(Cursor cursor) {
        LayersGroup layersGroup = new LayersGroup();
        layersGroup.id = ResolverHelper.getColumnInteger(cursor, ID.column);
        layersGroup.title = ResolverHelper.getColumnString(cursor, TITLE.column);
        layersGroup.imageUrl = ResolverHelper.getColumnString(cursor, IMAGE_URL.column);
        return layersGroup;
    }

    /**
     * Built once as "groups.id = ?". Pair it with selectionArgs so the single placeholder gets the
     * group id.
     */
    private static final String SELECTION = 
            new StringBuilder(ID.fullColumn).append(" = ").append("?").toString();
    
    public static String selection() {
        return SELECTION;
    }

    /**
     * Returns null unless given a LayersGroup. Otherwise it returns a one-element array with the
     * id in decimal, for example {"12"}.
     */
    public static String[] selectionArgs(Object object) {
        String[] selectionArgs = null;
        if (object != null && object instanceof LayersGroup) {
            LayersGroup group = (LayersGroup)object;
            selectionArgs = new String[]{Integer.toString(group.id)};
        }
        return selectionArgs;
    }

    /**
     * Lowercasing the constant names in the ENGLISH locale yields "id", "title" and "image_url",
     * which are the same as the bare column names.
     */
    public static String[] projection() {
        return new String[]{
                ID.name().toLowerCase(Locale.ENGLISH),
                TITLE.name().toLowerCase(Locale.ENGLISH),
                IMAGE_URL.name().toLowerCase(Locale.ENGLISH)
        };
    }
}
