/*
 * Base cursor adapter that maps the column names from the subclass's _initProjection to column
 * indexes in mFrom. This happens at construction and on each changeCursor, so mFrom[i] is the
 * index of projection[i].
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.CursorAdapter;

import com.pelvalia.util.Logger;

public abstract class LayarCursorAdapter extends CursorAdapter {
	private static final String TAG = Logger.generateTAG(LayarCursorAdapter.class);
	
	protected final LayoutInflater mInflater;
	private String [] mProjection;
	protected int [] mFrom;
	
	public LayarCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mInflater = LayoutInflater.from(context);

		// This runs before any subclass field initialisers.
		mProjection = _initProjection();
		findColumns(mProjection);
	}
	
	@Override
	public void changeCursor(Cursor c) {
		super.changeCursor(c);
		
		findColumns(mProjection);
	}
	
	/**
	 * A null cursor, or a name missing from the cursor, yields -1. mFrom is allocated once, sized
	 * by the first projection.
	 */
	private void findColumns(String [] from) {
		if (from == null) {
			throw new IllegalStateException("Projection was not specified!");
		}
		Cursor c = getCursor();
		
		int cnt = from.length;
		
		if (mFrom == null) {
			mFrom = new int[cnt];
		}
		if (c != null) {
			for (int i = 0; i < cnt; i++) {
				mFrom[i] = c.getColumnIndex(from[i]);
			}
		} else {
			for (int i = 0; i < cnt; i++) {
				mFrom[i] = -1;
			}
		}
	}
	
	protected abstract String [] _initProjection();
}
