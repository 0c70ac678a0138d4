/*
 * Maps the categories table's columns to bare and table-qualified names and converts between
 * Category objects and database rows. generateValues turns a Category into insert values, and
 * createObject reads one back from the current cursor row. selection() and selectionArgs()
 * together form a parameterized match on id.
 */
package com.pelvalia.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvalia.data.category.Category;
import com.pelvalia.util.Logger;

import java.util.Locale;

public enum CategoriesAlias {

	//Implementation aid for having all the alias together with the column names and the methods associate to the queries
	
	ID("id", "categories.id"),
	NAME("name", "categories.name"),
	CNT("cnt", "categories.cnt");
	
	private static final String TAG = Logger.generateTAG(CategoriesAlias.class);
	
	public static final String TABLE = "categories";
	/**
	 * Built from ID once the constants exist, giving "categories.id = ?", whose placeholder is
	 * filled by selectionArgs.
	 */
	private static final String SELECTION = ID.fullColumn + " = ?";
	
	public String column;
	
	public String fullColumn; 
	
	CategoriesAlias(String pColumn, String pFullColumn) {
		this.column = pColumn;
		this.fullColumn = pFullColumn;
	}
	
	public String alias() {
		return fullColumn + " as " + column;
	}
	
	/**
	 * Any argument that is not a Category, null included, yields null instead of values.
	 */
	public static ContentValues generateValues(Object pCategory) {
		ContentValues values = null;
		if(pCategory != null && pCategory instanceof Category) {
			Category category = (Category)pCategory;
			values = new ContentValues();
			values.put(ID.column, category.id);
			values.put(NAME.column, category.name);
			values.put(CNT.column, category.count);
		}
		return values;
	}
	
	public static Category createObject(Cursor pCursor) {
		Category category = new Category(ResolverHelper.getColumnInteger(pCursor, ID.column), 
				ResolverHelper.getColumnString(pCursor, NAME.column),
				ResolverHelper.getColumnInteger(pCursor, CNT.column));
		return category;
	}
	
	public static String selection() {
		return SELECTION; 
	}
	
	public static String[] selectionArgs(Object pCategory) {
		String[] args = null;
		if(pCategory != null && pCategory instanceof Category) {
			Category category = (Category) pCategory;
			// A Category with id 7 yields {"7"}.
			args = new String[] {Integer.toString(category.id)};
		}
		return args;
		
	}
	
	/**
	 * Lower-casing the constant names gives id, name and cnt, the same strings as each constant's
	 * column field.
	 */
	public static String[] projection() {
		return new String[] {ID.name().toLowerCase(Locale.ENGLISH), 
				NAME.name().toLowerCase(Locale.ENGLISH), 
				CNT.name().toLowerCase(Locale.ENGLISH)};
	}
}
