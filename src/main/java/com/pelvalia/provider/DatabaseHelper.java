package com.pelvalia.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

import java.io.IOException;
import java.io.InputStream;

/****
 * Central database helper. creates database, upgrades between updates and wipes the database on purpose as well.
 *  
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = Logger.generateTAG(DatabaseHelper.class);

	/**
	 * The file on disk is "layar4.db"; wipeDatabase() must use the same name.
	 */
	private static final String DATABASE_NAME = "layar4";
	/**
	 * Raising this makes every existing install run onUpgrade once on its next open.
	 */
	public static final int DATABASE_VERSION = 7;

	private Context mContext;
	
	public DatabaseHelper(Context pContext) {
		super(pContext, DATABASE_NAME+".db", null, DATABASE_VERSION);

		mContext = pContext;
	}

	@Override
	public void onCreate(SQLiteDatabase pDesDatabase) {
		Log.w(TAG, "Creating database from version " + DATABASE_VERSION);

		runSQLScript(pDesDatabase, "layar_db.sql");	
		
		runSQLScript(pDesDatabase, "init_inserts_db.sql");

		// Only the application context is kept once the scripts have run, so later script runs
		// and wipeDatabase() on this instance still work.
		mContext = mContext.getApplicationContext();
	}

	/**
	 * Scripts are split naively on ';', so a semicolon inside a string literal or trigger body
	 * would cut a statement apart. Blank pieces are skipped. A failing statement is logged and
	 * thrown, so the open fails instead of leaving the database half-built; a script that cannot be
	 * read is logged and returns false.
	 */
	private boolean runSQLScript(SQLiteDatabase pDatabase, String pSqlFileName){
		boolean ok = false;
		try{
			InputStream is = mContext.getAssets().open(pSqlFileName);
			String script = Util.getInputString(is);
			String [] parts = script.split(";");
			for (String part : parts) {
				if(!part.trim().equals("")){
					pDatabase.execSQL(part);
				}
			}
			ok = true;
		}catch (SQLException e) {
			Log.e(TAG, "Failed to run " + pSqlFileName, e);
			throw e;
		}catch (IOException e) {
			Log.e(TAG, "Failed to read " + pSqlFileName, e);
		}
		return ok;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase pDesDatabase, int pOldVersion, int pNewVersion) {
		Log.w(TAG, "Upgrading database from version " + pOldVersion + " to "+ pNewVersion + ", which will destroy all old data");
		
		// The full schema and seed scripts run before the version-specific ones, so the upgrade
		// scripts see the current tables. Old versions other than 2, 3 and 5 get no extra step.
		runSQLScript(pDesDatabase, "layar_db.sql");
		runSQLScript(pDesDatabase, "init_inserts_db.sql");
		
		if(pOldVersion == 2) {
			runSQLScript(pDesDatabase, "upgrade_layar_db_02_to_04.sql");	
		} else if(pOldVersion == 3) {
			runSQLScript(pDesDatabase, "upgrade_layar_db_03_to_04.sql");
		} else if(pOldVersion == 5) {
			runSQLScript(pDesDatabase, "upgrade_layar_db_05_to_06_l.sql");
			runSQLScript(pDesDatabase, "upgrade_layar_db_05_to_06_f.sql");
		}
		
		mContext = mContext.getApplicationContext();
	}
	
	/**
	 * Valid at any time; mContext is kept as the application context after onCreate or onUpgrade.
	 */
	public void wipeDatabase() {
		mContext.deleteDatabase(DATABASE_NAME+".db");
	}
}
