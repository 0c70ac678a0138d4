package com.pelvalia.data.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * This class stores/deletes/selects metadata about cached files.
 * 
 */
class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();
    private static final String FIELD_CREATION_DATE = "date_create";
    private static final String FIELD_EXPIRATION_DATE = "date_expire";
    private static final String FIELD_ETAG = "etag";
    private static final String FIELD_HASH = "file_hash";
    private static final String DB_NAME = "LAYAR_CACHE_DB";
    private static final int DB_VERSION = 1;
    private static final String DB_ID = "_id";
    private static final String TABLE_FILES = "files";
    /**
     * Suffix of the simple select statement.
     */
    private static final String STMT_SUFFIX = " FROM " + TABLE_FILES + " WHERE " + FIELD_HASH + "=?";
    /**
     * Dates are stored in seconds; generateFileContentValues divides the millisecond values by
     * 1000 before storing them.
     */
    private static final String STMT_FILE_MODIFICATION_DATE = "SELECT " + FIELD_CREATION_DATE + " FROM "
            + TABLE_FILES + " WHERE " + FIELD_HASH + "=?";
    private static final String STMT_FILE_COUNT = "SELECT COUNT(" + DB_ID + ") " + STMT_SUFFIX;
    private static final String STMT_FILE_ETAG = "SELECT " + FIELD_ETAG + STMT_SUFFIX;
    /**
     * The second parameter is the current time in seconds, matching the stored unit. A row whose
     * expiry is 0 or -1 never passes this test.
     */
    private static final String STMT_FILE_NOT_EXPIRED = "SELECT COUNT(" + DB_ID + ") FROM " + TABLE_FILES + " WHERE "
            + FIELD_HASH + "=? and " + FIELD_EXPIRATION_DATE + ">?";

    private static final String CREATE_FILE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_FILES + " ("
            + DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + FIELD_HASH + "  TEXT UNIQUE NOT NULL," + FIELD_ETAG
            + " TEXT," + FIELD_CREATION_DATE + " NUMERIC," + FIELD_EXPIRATION_DATE + " NUMERIC)";

    /**
     * The index is named after the column itself. The UNIQUE constraint on the column already
     * gives a lookup index, so this one only adds a second index.
     */
    private static final String CREATE_FILE_TABLE_INDEX = "CREATE INDEX IF NOT EXISTS " + FIELD_HASH + " ON "
            + TABLE_FILES + "(" + FIELD_HASH + ")";

    /** Cache Database Helper */
    private CacheSQLHelper cacheSQLHelper;

    /**
     * Constructor.
     * 
     * @param context
     */
    public CacheManager(Context context) {
        this.cacheSQLHelper = new CacheSQLHelper(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Saves file meta data in SQLite.
     * 
     * @param localURL
     *            The url of the file.
     * @param headers
     */
    public void saveMetadata(final String localURL, final DownloadManager.Headers headers) {
        // Rows are keyed by the generated key of the URL, not the URL itself; every lookup in this
        // class must use the same key.
        LayarFile file = new LayarFile(ResourceManager.generateKey(localURL));
        // Non-positive header values are left as the defaults of LayarFile instead of being
        // copied.
        if (headers.modificationDate > 0) {
            file.modificationDate = headers.modificationDate;
        }

        if (headers.expirationDate > 0) {
            file.expirationDate = headers.expirationDate;
        }

        if (headers.eTag != null) {
            file.eTAG = headers.eTag;
        }

        insertOrUpdateFile(file);
    }

    /**
     * @param localURL
     * @return <code>true</code> if the entry is either expired or not existing.
     */
    public boolean isExpired(final String localURL) {
        // Seconds, because expiration dates are stored divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        SQLiteDatabase db = this.cacheSQLHelper.getReadableDatabase();
        SQLiteStatement statement = db.compileStatement(STMT_FILE_NOT_EXPIRED);
        statement.bindString(1, ResourceManager.generateKey(localURL));
        statement.bindLong(2, now);
        boolean result = true;
        // If the query throws SQLiteDoneException, result keeps its initial true, so errors count
        // as expired.
        try {
            result = statement.simpleQueryForLong() == 0;
        } catch (SQLiteDoneException e) {
        } finally {
            statement.close();
        }
        return result;
    }

    /**
     * @param file
     *            Filename to check.
     * @return Seconds, when the given file was last upated. -1 when no information available
     */
    public long getModificationTime(final String file) {
        SQLiteDatabase db = this.cacheSQLHelper.getReadableDatabase();
        SQLiteStatement statement = db.compileStatement(STMT_FILE_MODIFICATION_DATE);
        statement.bindString(1, ResourceManager.generateKey(file));
        long result;
        try {
            // This returns the raw stored value in seconds, unlike getFileMetadata, which converts
            // it to milliseconds.
            result = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            result = -1;
        } finally {
            statement.close();
        }
        return result;
    }

    /**
     * @param file
     * @return Etag for the file or NULL if no info available.
     */
    public String getEtag(final String file) {
        SQLiteDatabase db = this.cacheSQLHelper.getReadableDatabase();
        SQLiteStatement statement = db.compileStatement(STMT_FILE_ETAG);
        statement.bindString(1, ResourceManager.generateKey(file));
        String result;
        try {
            result = statement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            result = null;
        } finally {
            statement.close();
        }
        return result;
    }

    /**
     * Returns meta information of a given file
     * 
     * @param localURL
     *            path of a file
     * @return meta info
     */
    public LayarFile getFileMetadata(final String localURL) {
        LayarFile file = null;
        SQLiteDatabase db = this.cacheSQLHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FILES, null, FIELD_HASH + "=?",
                new String[] { ResourceManager.generateKey(localURL) }, null, null, null);
        // The hash column is UNIQUE, so at most one row matches; if there is none, null is
        // returned.
        while (cursor.moveToNext()) {
            file = this.fillFileWithValues(cursor);
        }
        cursor.close();
        return file;
    }

    /**
     * Inserts the given {@link LayarFile} or updates the existing one.
     * 
     * @param file
     *            the object to be inserted in cache
     */
    private void insertOrUpdateFile(final LayarFile file) {
        if (file != null) {
            // Count-then-write is not atomic; two concurrent saves of a new key can both try to
            // insert, and the UNIQUE constraint rejects the second.
            if (this.getCount(file.hash) > 0) {
                this.updateFile(file);
            } else {
                this.insertFile(file);
            }
        }
    }

    /**
     * Updates the given {@link LayarFile} in the cache.
     * 
     * @param file
     *            the object to be updated
     * @return the number of updated rows or <code>0</code> if the file is null
     */
    private long updateFile(final LayarFile file) {
        long result = 0;
        if (file != null) {
            ContentValues contentValues = this.generateFileContentValues(file);
            SQLiteDatabase db = this.cacheSQLHelper.getWritableDatabase();
            result = db.update(TABLE_FILES, contentValues, FIELD_HASH + "=?", new String[] { file.hash });
        }
        return result;
    }

    /**
     * Inserts the given {@link LayarFile} in the cache.
     * 
     * @param file
     *            the object to be inserted
     * @return the row id of the inserted row or <code>0</code> if the file is null
     */
    private long insertFile(final LayarFile file) {
        long result = 0;
        if (file != null) {
            ContentValues contentValues = this.generateFileContentValues(file);
            SQLiteDatabase db = this.cacheSQLHelper.getWritableDatabase();
            result = db.insert(TABLE_FILES, null, contentValues);
        }
        return result;
    }

    /**
     * @param hash
     *            hash name of the file (unique identifier similar to URLs)
     * @return number of entries in the local storage than have the given hash (expected number is either
     *         <code>0</code> or <code>1</code>
     */
    private long getCount(final String hash) {
        SQLiteDatabase db = this.cacheSQLHelper.getReadableDatabase();
        SQLiteStatement statement = db.compileStatement(STMT_FILE_COUNT);
        statement.bindString(1, hash);
        long result;
        try {
            result = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            result = 0;
        } finally {
            statement.close();
        }
        return result;
    }

    /**
     * Creates the {@link ContentValues} for the given {@link LayarFile}.
     * 
     * @param file
     * @return fields to be stored/updated in/with a SQL database
     */
    private ContentValues generateFileContentValues(final LayarFile file) {
        ContentValues contentValues = new ContentValues();
        if (file != null) {
            long value;
            contentValues.put(FIELD_HASH, file.hash);

            // Milliseconds are converted to seconds; 0 and -1 are stored unchanged as markers. For
            // example, 1500000000123 ms is stored as 1500000000.
            if (file.modificationDate > 0) {
                value = file.modificationDate / 1000;
            } else {
                value = file.modificationDate;

            }
            contentValues.put(FIELD_CREATION_DATE, value);

            if (file.expirationDate > 0) {
                value = file.expirationDate / 1000;
            } else {
                value = file.expirationDate;
            }
            contentValues.put(FIELD_EXPIRATION_DATE, value);

            contentValues.put(FIELD_ETAG, file.eTAG);
        }
        return contentValues;
    }

    /**
     * Generates a {@link LayarFile} object for the current row in the cursor.
     * 
     * @param cursor
     *            current cursor position. Cursor is not moved by this method
     * @return a {@link LayarFile} with values from the provided {@link Cursor}
     */
    private LayarFile fillFileWithValues(final Cursor cursor) {
        LayarFile file = new LayarFile(this.getColumnString(cursor, FIELD_HASH));
        file.modificationDate = this.getColumnLong(cursor, FIELD_CREATION_DATE);
        // This reverses the division on save. A stored -1 stays -1, and 0 multiplied stays 0.
        if (file.modificationDate != -1) {
            file.modificationDate *= 1000;
        }

        file.expirationDate = this.getColumnLong(cursor, FIELD_EXPIRATION_DATE);
        if (file.expirationDate != -1) {
            file.expirationDate *= 1000;
        }

        file.eTAG = this.getColumnString(cursor, FIELD_ETAG);
        return file;
    }

    /**
     * @param cursor
     *            current cursor position. Cursor is not moved by this method
     * @param columnName
     *            name of the column
     * @return value of the column or <code>null</code> in case of errors
     */
    private String getColumnString(final Cursor cursor, final String columnName) {
        int index = cursor.getColumnIndex(columnName);
        String value = null;
        if (index != -1) {
            value = cursor.getString(index);
        }
        return value;
    }

    /**
     * @param cursor
     *            current cursor position. Cursor is not moved by this method
     * @param columnName
     *            name of the column
     * @return value of the column or <code>0</code> in case of errors
     */
    private long getColumnLong(final Cursor cursor, final String columnName) {
        int index = cursor.getColumnIndex(columnName);
        long value = 0;
        if (index != -1) {
            value = cursor.getLong(index);
        }
        return value;
    }

    /**
     * @param cursor
     *            current cursor position. Cursor is not moved by this method
     * @param columnName
     *            name of the column
     * @return value of the column or <code>0</code> in case of errors
     */
    private int getColumnInteger(final Cursor cursor, final String columnName) {
        int index = cursor.getColumnIndex(columnName);
        int value = 0;
        if (index != -1) {
            value = cursor.getInt(index);
        }
        return value;
    }

    /**
     * The implementation of SQLiteOpenHelper. This class handles storage and selects.
     * 
     * 
     */
    private static class CacheSQLHelper extends SQLiteOpenHelper {

        public CacheSQLHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
                final int version) {
            super(context, name, factory, version);
        }

        /**
         * The schema version is fixed at 1 and onUpgrade does nothing, so any schema change needs
         * both a version bump and real upgrade code.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(CREATE_FILE_TABLE_STATEMENT);
            db.execSQL(CREATE_FILE_TABLE_INDEX);
        }

        /** {@inheritDoc} */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // nop
        }
    }

    /**
     * Deletes all entries from the cache
     */
    void hardClearCache() {
        SQLiteDatabase db = this.cacheSQLHelper.getWritableDatabase();
        // Only metadata rows are removed; the cached files themselves are deleted by FileManager.
        db.delete(TABLE_FILES, null, null);
    }

    /**
     * Deletes the cache entry of the given url
     */
    void clearCacheEntry(final String url) {
        SQLiteDatabase db = this.cacheSQLHelper.getWritableDatabase();
        db.delete(TABLE_FILES, FIELD_HASH + "=?", new String[] { ResourceManager.generateKey(url) });
    }

}
