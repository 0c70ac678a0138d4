package com.pelvalia.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelvalia.util.Logger;
import com.pelvalia.util.Profiler;

/**
 * Provides some useful ContentResolver functionality and hides SQLite implementation details.
 */
public class ResolverHelper {

	private static final String TAG = Logger.generateTAG(ResolverHelper.class);

    /**
     * Returns true when at least one row matches; the cursor is always closed before returning.
     */
    public static boolean hasRecord(ContentResolver resolver, Uri uri, String where, String[] params) {
        Cursor cursor = resolver.query(uri, null, where, params, null);
        boolean res = cursor.moveToFirst();
        cursor.close();
        return res;
    }

    /**
     * Inserts values into the DB using the given content URI. If the DB already
     * contains a row for a given content URI that row will be updated. 
     */
    public static void insertOrUpdate(ContentResolver resolver, Uri uri,
    		ContentValues values, String where, String[] whereArgs) {
        // The update targets the id of the first matching row only; any further matches are left
        // untouched.
        Cursor cursor = resolver.query(uri, null, where, whereArgs, null);
        if (cursor.moveToFirst()) {
            String id = getColumnString(cursor, BaseColumns._ID);
            // The id is appended as a path segment, so the provider must accept uri/id for
            // single-row updates.
            Uri insertUri = Uri.withAppendedPath(uri, id);
            resolver.update(insertUri, values, null, null);
        } else {
            resolver.insert(uri, values);
        }
        cursor.close();
    }

    /**
     * Inserts values into the DB using the given content URI. If the DB already
     * contains a row for a given content URI that row will NOT be updated. 
     */
    public static void insertOrThrow(ContentResolver resolver, Uri uri,
    		ContentValues values, String where, String[] whereArgs) {
        // Despite the name, nothing is thrown when a match exists; the insert is just skipped.
        Cursor cursor = resolver.query(uri, null, where, whereArgs, null);
        if (!cursor.moveToFirst()) {
        	resolver.insert(uri, values);
        }
        cursor.close();
    }

    /**
     * Get a String column from a Cursor.
     */
    public static String getColumnString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column yields null rather than an exception; the numeric getters below yield 0
        // and the boolean getter false.
        return index != -1 ? cursor.getString(index) : null;
    }

    /**
     * Get an Integer column from a Cursor.
     */
    public static int getColumnInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 ? cursor.getInt(index) : 0;
    }

    /**
     * Get a Long column from a Cursor.
     */
    public static long getColumnLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 ? cursor.getLong(index) : 0L;
    }

    /**
     * Get a Boolean column from a Cursor.
     */
    public static boolean getColumnBoolean(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Any non-zero integer counts as true.
        return index != -1 && cursor.getInt(index) != 0;
    }

    public static float getColumnFloat(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 ? cursor.getFloat(index) : 0;
    }

    public static double getColumnDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index != -1 ? cursor.getDouble(index) : 0;
    }

	/**
	 * Opening happens through a query on a special URI; the returned profile is always null here.
	 */
	public static Profiler.TimeProfile startTransaction(ContentResolver resolver, String tag) {
		Profiler.TimeProfile profile = null;
		resolver.query(LayarProvider.TRANSACTION_OPEN_CONTENT_URI, null, null, null, null);
		return profile;
	}

	/**
	 * Must be paired with startTransaction, since closing is signalled by a query on the close
	 * URI.
	 */
	public static void stopTransaction(ContentResolver resolver, Profiler.TimeProfile profile) {
		if (profile != null) {
			profile.stop();
		}
		resolver.query(LayarProvider.TRANSACTION_CLOSE_CONTENT_URI, null, null, null, null);
	}

}
