/*
 * Content provider over one SQLite database. For every operation, the first path segment of the
 * URI names the table. Reads are built as raw SQL strings: a select on the table, an optional left
 * join onto layers, a where clause with arguments inlined as quoted literals, then order and
 * limit. Two special URIs open and close a transaction through query(), and a trailing "max" or
 * "update" segment turns a query into a MAX select or an UPDATE statement. All calls share one
 * lazily opened database. Writes notify observers of the exact URI, and for layer-list tables also
 * of the table-level URI.
 */
package com.pelvalia.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LayarProvider extends ContentProvider {
    
    /**
     * Every select starts with "<table>._id as _id", and id-based updates, deletes and filters
     * match on this column.
     */
    public static final String ID_TABLE_NAME = "_id";
    
    /**
     * Read from the URI query string. The value is appended after " limit " without parsing.
     */
    private static final String QUERY_PARAM_LIMIT = "limit";
    
    /**
     * When either keyword is the last path segment, query() changes its action and getWhere()
     * skips the id filter.
     */
    public static final String MAX_SEGMENT_NAME = "max";
    public static final String UPDATE_SEGMENT_NAME = "update";
    
    static final private String vndPrefix = "vnd.android.cursor.dir/vnd.layar."; 
    /**
     * Placeholders are filled by string replace. For example, table "layers" and id 42 become
     * "content" + "://com.pelvalia.provider.layarprovider/layers/42".
     */
    static final private String uriSchemeBase = "://<authority>/<table>/";
    static final private String uriSchemeById = uriSchemeBase + "<id>";
    
    static final private String uriSchemeIdSufix = "<id>";
    static final private String uriSchemeIdAuthority = "<authority>";
    
    static final private String uriSchemeTableSufix = "<table>";
    
    private static final String TAG = Logger.generateTAG(LayarProvider.class);
    
    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/");
    public static final Uri LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/layers/");
    public static final Uri FAVORITE_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/favorite_layers/");
    public static final Uri FEATURED_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/featured_layers/");
    public static final Uri LOCAL_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/local_layers/");
    public static final Uri POPULAR_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/popular_layers/");
    public static final Uri NEW_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/new_layers/");
    public static final Uri CATEGORY_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/category_layers/");
    public static final Uri GROUP_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/group_layers/");
    public static final Uri RECENT_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/recent_layers/");
    /**
     * The table segment of this URI carries a trailing space, which the "vision_layers " literals
     * in insert, update, delete, getJoin and notifyChange are written to match.
     */
    public static final Uri VISION_LAYER_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/vision_layers /");
    
    public static final Uri CATEGORIES_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/categories/");
    public static final Uri GROUPS_CONTENT_URI = Uri.parse("content://com.pelvalia.provider.layarprovider/groups/");
    
    /**
     * query() matches these two URIs by equality. They must be used in open-then-close order on
     * this provider.
     */
    public static final String TRANSACTION_CONTENT_URI = "content://com.pelvalia.provider.layarprovider/transaction/";
    public static final Uri TRANSACTION_OPEN_CONTENT_URI = Uri.parse(TRANSACTION_CONTENT_URI + "open");    
    public static final Uri TRANSACTION_CLOSE_CONTENT_URI = Uri.parse(TRANSACTION_CONTENT_URI + "close");
    
    /**
     * Index of the table name in getPathSegments(). A URI with no path segment makes get() throw.
     */
    private static final int TABLE_SEGMENT = 0;
    
    private DatabaseHelper mDbHelper;
    
    /**
     * Opened on first use by getWritableDb(), shared by every later call and closed in finalize().
     */
    private SQLiteDatabase mDatabase;
    
    /**
     * For example, .../layers/ becomes .../layers/update, which query() runs as an UPDATE
     * statement.
     */
    public static Uri addUpdateToUri(Uri uri) {
        return uri.buildUpon().appendPath(UPDATE_SEGMENT_NAME).build();
    }
    
    public static Uri getMaxUri(Uri uri) {
        return uri.buildUpon().appendPath(MAX_SEGMENT_NAME).build();
    }
    
    /**
     * For example, ("modified", "maxModified") gives "MAX(modified) as maxModified", for use with
     * a getMaxUri() URI.
     */
    public static String getMaxProjection(String columnName, String prefixedName) {
        return new StringBuilder("MAX(").append(columnName).append(") as ").append(prefixedName).toString();
    }

    /**
     * Only the helper is created here. The database is opened on first use.
     */
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns null for the transaction URIs and the update URI, which run SQL but produce no
     * cursor. Arguments are inlined by getWhere(), so rawQuery gets no bind arguments.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        
        SQLiteDatabase db = getWritableDb();
        
        String lastPathSegment = uri.getLastPathSegment();
        
        if(uri.equals(TRANSACTION_OPEN_CONTENT_URI)) {
            // The transaction is on the shared connection, so later insert, update and delete
            // calls run inside it until the close URI is queried.
            db.beginTransaction();
            
        } else if(uri.equals(TRANSACTION_CLOSE_CONTENT_URI)) {
            // Close always marks the transaction successful before ending it, so everything done
            // since open is committed.
            db.setTransactionSuccessful();
            db.endTransaction();
            
        } else if(MAX_SEGMENT_NAME.equals(lastPathSegment)) {
            result = db.rawQuery(createMaxValueQuery(uri, projection, selection, selectionArgs, null, null, sortOrder), null);
            
        } else if(UPDATE_SEGMENT_NAME.equals(lastPathSegment)) {
            // Here the projection holds assignment text for the SET clause. execSQL returns
            // nothing, so result stays null.
            db.execSQL(createUpdateQuery(uri, projection, selection, selectionArgs, null, null, sortOrder));
            
        } else {
            result = db.rawQuery(createQuery(uri, projection, selection, selectionArgs, null, null, sortOrder), null);
        }
        return result;
    }

    /**
     * Only the listed tables are written. For any other table the result is null and nothing is
     * inserted.
     */
    public Uri insert(Uri uri, ContentValues values) {
        
        Uri result = null;
        String tableName = uri.getPathSegments().get(TABLE_SEGMENT);
        long resultId = -1L;
        
        SQLiteDatabase db = null;
        
        // The same table list appears in update() and delete(). A new table must be added to all
        // three, and to getJoin() and notifyChange() where it applies.
        if ("layers".equals(tableName)
                || "favorite_layers".equals(tableName)
                || "featured_layers".equals(tableName)
                || "local_layers".equals(tableName)
                || "popular_layers".equals(tableName)
                || "vision_layers ".equals(tableName)
                || "new_layers".equals(tableName)
                || "category_layers".equals(tableName)
                || GroupLayerAlias.TABLE.equals(tableName)
                || "categories".equals(tableName)
                || GroupsAlias.TABLE.equals(tableName)
                || "recent_layers".equals(tableName)) {
            
            db = getWritableDb();
            resultId = db.insert(tableName, null, values);
            
            // SQLiteDatabase.insert returns -1 on failure, which leaves the result null.
            if (resultId >= 0) {
                result = Uri.parse(uri.getScheme() + uriSchemeById
                                .replace(uriSchemeIdAuthority, uri.getAuthority())
                                .replace(uriSchemeTableSufix, tableName)
                                .replace(uriSchemeIdSufix, Long.toString(resultId)));
            }
        }
        // Observers are notified even when nothing was inserted.
        notifyChange(uri);
        return result;
    }

    /**
     * Returns -1 for a table outside the list. A numeric last segment selects that one _id row and
     * ignores the passed selection.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsAffected = -1;
        List<String> pathSegments = uri.getPathSegments();
        String tableName = pathSegments.get(TABLE_SEGMENT);
        
        if ("layers".equals(tableName)
                || "favorite_layers".equals(tableName)
                || "featured_layers".equals(tableName)
                || "local_layers".equals(tableName)
                || "popular_layers".equals(tableName)
                || "vision_layers ".equals(tableName)
                || "new_layers".equals(tableName)
                || "category_layers".equals(tableName)
                || GroupLayerAlias.TABLE.equals(tableName)
                || "categories".equals(tableName)
                || GroupsAlias.TABLE.equals(tableName)
                || "recent_layers".equals(tableName)) {
            try {
                
                // For a table-only URI such as .../layers, the last segment is "layers", so
                // parsing throws and the passed selection is used instead.
                int id = Integer.parseInt(uri.getLastPathSegment());
                rowsAffected = getWritableDb().update(tableName, values, 
                        ID_TABLE_NAME + "=?", new String[]{String.valueOf(id)});
                
            } catch (NumberFormatException nfe) {
                
                rowsAffected = getWritableDb().update(tableName, values, selection, selectionArgs);
                
            }
        }
        
        // Only the given URI is notified here, while insert() and delete() also notify the
        // table-level URI through notifyChange().
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }

    /**
     * Follows the same rules as update(): -1 for an unlisted table, a single-row delete for a
     * numeric last segment, and otherwise the selection.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsAffected = -1;
        
        List<String> pathSegments = uri.getPathSegments();
        String tableName = pathSegments.get(TABLE_SEGMENT);
        
        if ("layers".equals(tableName)
                || "favorite_layers".equals(tableName)
                || "featured_layers".equals(tableName)
                || "local_layers".equals(tableName)
                || "popular_layers".equals(tableName)
                || "vision_layers ".equals(tableName)
                || "new_layers".equals(tableName)
                || "category_layers".equals(tableName)
                || GroupLayerAlias.TABLE.equals(tableName)
                || "categories".equals(tableName)
                || GroupsAlias.TABLE.equals(tableName)
                || "recent_layers".equals(tableName)) {
            try {
                int id = Integer.parseInt(uri.getLastPathSegment());
                rowsAffected = getWritableDb().delete(tableName, ID_TABLE_NAME + "=?", new String[]{String.valueOf(id)});
            } catch (NumberFormatException nfe) {
                rowsAffected = getWritableDb().delete(tableName, selection, selectionArgs);
            }
        }
        
        notifyChange(uri);
        return rowsAffected;
    }

    /**
     * Always a directory type built from the table name, for example
     * "vnd.android.cursor.dir/vnd.layar.layers", even for a URI that names one id.
     */
    public String getType(Uri uri) {
        String type = null;
        type = uri.getPathSegments().get(TABLE_SEGMENT);
        type = vndPrefix + type;
        return type;
    }

    /**
     * Every operation goes through this single cached connection, which is what lets the
     * transaction URIs wrap other calls.
     */
    private SQLiteDatabase getWritableDb() {
        if(mDatabase == null) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
        return mDatabase;
    }
    
    /**
     * For example, table groups, projection {"groups.title as title"}, selection "groups.id = ?"
     * with {"3"}, and ?limit=5 give "select distinct groups._id as _id, groups.title as title from
     * groups where 1 and (groups.id = '3') limit 5".
     */
    private String createQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, 
            String groupBy, String having, String sortOrder) {
        String result = null;
        
        // The projection is passed through unchanged, so callers supply the final column text,
        // such as alias() strings.
        String[] query = transformProjection(uri, projection);
        
        String groupByQuery = getGroupBy(uri, groupBy);
        String havingQuery = getHaving(uri, having);
        
        String sortOrderQuery = transformSortOrder(uri, sortOrder);
        
        
        result = getSelect(uri, query)
                + getJoin(uri)
                + getWhere(uri, selection, selectionArgs)
                + groupByQuery
                + havingQuery
                + sortOrderQuery
                + getLimit(uri);
        return result;
    }
    
    /**
     * Unlike createQuery(), there is no _id column, no distinct and no join, so the projection may
     * only reference the URI's own table.
     */
    private String createMaxValueQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, 
            String groupBy, String having, String sortOrder) {
        String result = null;
        
        String groupByQuery = getGroupBy(uri, groupBy);
        String havingQuery = getHaving(uri, having);
        String sortOrderQuery = transformSortOrder(uri, sortOrder);

        result = getSelectMaxValue(uri, projection) 
                + getWhere(uri, selection, selectionArgs)
                + groupByQuery
                + havingQuery
                + sortOrderQuery
                + getLimit(uri);
        
        return result;
    }
    
    /**
     * Builds "update <table> set <projection>" followed by the where clause and the optional
     * limit.
     */
    private String createUpdateQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, 
            String groupBy, String having, String sortOrder) {
        String result = null;
        
        String groupByQuery = getGroupBy(uri, groupBy);
        String havingQuery = getHaving(uri, having);
        String sortOrderQuery = transformSortOrder(uri, sortOrder);

        result = getUpdate(uri, projection) 
                + getWhere(uri, selection, selectionArgs)
                + getLimit(uri);
        
        return result;
    }
    
    /**
     * For example, ?limit=10 gives " limit 10". Without the parameter the result is empty.
     */
    private String getLimit(Uri uri) {
        String result = "";
        String limitString = uri.getQueryParameter(QUERY_PARAM_LIMIT);
        if (limitString != null) {
            result = " limit " + limitString;
        }
        return result;
    }
    
    /**
     * The _id column always comes first, so a null projection yields a select of just the _id.
     * "distinct" removes duplicate rows that the join can produce.
     */
    private String getSelect(Uri uri, String[] projection) {
        String select = null;
        String tableName = uri.getPathSegments().get(TABLE_SEGMENT);
        String query = Util.arrayToString(projection);
        StringBuilder result = new StringBuilder("select distinct ");
        result.append(tableName).append(".").append(ID_TABLE_NAME)
                .append(" as ").append(ID_TABLE_NAME);
        if(projection != null) {
            result.append(", " + query);
        }
        result.append(" from ");
        result.append(tableName);
        
        select = result.toString();
        return select;
    }
    
    private String getSelectMaxValue(Uri uri, String[] projection) {
        String result = null;
        String tableName = uri.getPathSegments().get(TABLE_SEGMENT);
        String query = Util.arrayToString(projection);
        result = "select " + query + " from " + tableName;
        
        return result;
    }
    
    private String getUpdate(Uri uri, String[] projection) {
        String result = null;
        String tableName = uri.getPathSegments().get(TABLE_SEGMENT);
        String query = Util.arrayToString(projection);
        result = "update " + tableName + " set " + query;
        
        return result;
    }
    
    private String[] transformProjection(Uri uri, String[] projection) {
        String[] transform = projection;
        return transform;
    }
    
    /**
     * The local result is always null, so this returns the groupBy text unchanged, or "" for null.
     * Every caller in this class passes null.
     */
    private String getGroupBy(Uri uri, String groupBy) {
        String result = (String) null;
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(result)) {
            sb.append(result);
            if (!TextUtils.isEmpty(groupBy)) {
                sb.append(", ").append(groupBy);
            }
        } else if (groupBy != null) {
            sb.append(groupBy);
        }
        return sb.toString();
    }
    
    /**
     * Prepends a space to non-empty text. Every caller passes null, so the result here is "".
     */
    private String getHaving(Uri uri, String having) {
        String result = "";
        if (having != null && !TextUtils.isEmpty(having)) {
            result = " " + having;
        }
        return result;
    }
    
    /**
     * Because result is always null, a non-empty sortOrder such as "title ASC" becomes " order by
     * title ASC", and null or empty gives "".
     */
    private String transformSortOrder(Uri uri, String sortOrder) {
        String result = (String) null;
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(result)) {
            sb.append(result);
            if (!TextUtils.isEmpty(sortOrder)) {
                sb.append(", ").append(sortOrder);
            }
        } else if (sortOrder != null) {
            sb.append(sortOrder);
        }
        String order = sb.toString();
        if (order.length() > 0) {
            order = " order by " + order;
        }
        return order;
    }
    
    /**
     * Each layer-list table is joined to layers on the layer name, so list rows can expose layer
     * columns. Because the join is a left join, list rows without a matching layer are kept with
     * null layer columns. The layers, categories and groups tables get no join.
     */
    private String getJoin(Uri uri) {
        String result = "";
        List<String> pathSegments = uri.getPathSegments();
        String tableName = pathSegments.get(TABLE_SEGMENT);
        if ("favorite_layers".equals(tableName)) {
            result = " left join layers on " 
                    + LayerAlias.NAME.fullColumn + "=" + FavoriteLayerAlias.NAME.fullColumn;
        } else if ("local_layers".equals(tableName)) {
            result = " left join layers on " 
                    + LayerAlias.NAME.fullColumn + "=" + LocalLayerAlias.NAME.fullColumn;
        } else if ("popular_layers".equals(tableName)) {
            result = " left join layers on " 
                    + LayerAlias.NAME.fullColumn + "=" + PopularLayerAlias.NAME.fullColumn;
        } else if ("vision_layers ".equals(tableName)) {
            result = " left join layers on " 
            + LayerAlias.NAME.fullColumn + "=" + VisionLayerAlias.NAME.fullColumn;
        } else if ("new_layers".equals(tableName)) {
            result = " left join layers on " 
                    + LayerAlias.NAME.fullColumn + "=" + NewLayerAlias.NAME.fullColumn;
        } else if ("category_layers".equals(tableName)) {
            result = " left join layers on " 
            + LayerAlias.NAME.fullColumn + "=" + CategoryLayerAlias.NAME.fullColumn;
        } else if (GroupLayerAlias.TABLE.equals(tableName)) {
            result = " left join layers on " 
            + LayerAlias.NAME.fullColumn + "=" + GroupLayerAlias.NAME.fullColumn;
        } else if ("recent_layers".equals(tableName)) {
            result = " left join layers on " 
            + LayerAlias.NAME.fullColumn + "=" + RecentLayerAlias.NAME.fullColumn;
        } else if ("featured_layers".equals(tableName)) {
            result = " left join layers on " 
            + LayerAlias.NAME.fullColumn + "=" + FeaturedLayerAlias.NAME.fullColumn;
        }
        return result;
    }
    
    private String getWhere(Uri uri, String selection, String[] selectionArgs) {
        String result = "";
        List<String> pathSegments = uri.getPathSegments();
        String lastPathSegment = uri.getLastPathSegment();
        int idx = TABLE_SEGMENT;
        String tableName = pathSegments.get(idx);
        
        // The clause starts with " where 1", which is always true, so every later condition can be
        // appended as " and ...".
        result = " where 1";
        
        // A trailing segment other than the table name, "update" or "max" is taken as an id. For
        // example, .../layers/42 adds " and layers._id='42'".
        if (!UPDATE_SEGMENT_NAME.equals(lastPathSegment)
                && !MAX_SEGMENT_NAME.equals(lastPathSegment)
                && !tableName.equals(lastPathSegment)) {
            result += " and " + tableName + "." + ID_TABLE_NAME + "='"
                    + String.valueOf(lastPathSegment).replace("'", "''") + "'";
        }
        // Each '?' is replaced in turn by its argument as a quoted literal with quotes doubled.
        // For example, "name=? and groupid=?" with {"Bob's","7"} becomes "name='Bob''s' and
        // groupid='7'". pos moves past each inserted literal, so a '?' inside an argument is not
        // replaced. Extra arguments are ignored, and extra '?' are left as they are.
        if (!TextUtils.isEmpty(selection)) {
            if (selectionArgs != null) {
                int pos = 0;
                for (int i = 0; i < selectionArgs.length; i++) {
                    // quotes are doubled so an argument stays a single SQL literal
                    pos = selection.indexOf('?', pos);
                    if (pos < 0) {
                        break;
                    }
                    String literal = "'" + String.valueOf(selectionArgs[i]).replace("'", "''") + "'";
                    selection = selection.substring(0, pos) + literal + selection.substring(pos + 1);
                    pos += literal.length();
                }
            }
            // The parentheses keep an OR inside the selection grouped under the preceding "and".
            result += " and (" + selection + ")";
        }
        return result;
    }
    
    /**
     * A set holds the URIs so the same URI is not notified twice. For layer-list tables the
     * table-level URI is added as well, so observers of the whole list see a change to one row.
     * For example, .../layers/42 also notifies .../layers/. Categories and groups notify only the
     * exact URI.
     */
    private void notifyChange(Uri uri) {
        Set<Uri> notifyUris = new HashSet<Uri>();
        List<String> pathSegments = uri.getPathSegments();
        String tableName = pathSegments.get(TABLE_SEGMENT);
        
        notifyUris.add(uri);
        
        // Generate a more generic URI (by removing the ID) as notifyUris parameter in the notifyChange() method
        if ("layers".equals(tableName)
                || "favorite_layers".equals(tableName)
                || "featured_layers".equals(tableName)
                || "local_layers".equals(tableName)
                || "popular_layers".equals(tableName)
                || "vision_layers ".equals(tableName)
                || "new_layers".equals(tableName)
                || "category_layers".equals(tableName)
                || GroupLayerAlias.TABLE.equals(tableName)
                || "recent_layers".equals(tableName)) {
            String toNotify = uri.getScheme() + uriSchemeBase
                                .replace(uriSchemeIdAuthority, uri.getAuthority())
                                .replace(uriSchemeTableSufix, tableName);
            notifyUris.add(Uri.parse(toNotify));
        }
        ContentResolver contentResolver = getContext().getContentResolver();
        for (Uri notifyUri : notifyUris) {
            contentResolver.notifyChange(notifyUri, null);
        }
    }
    
    /**
     * Closes the shared connection when the provider object is finalized. It is not closed at any
     * other point.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mDatabase != null) mDatabase.close();
        super.finalize();
    }
}
