/*
 * Overrides getUndraggable so the parent DragListView receives a one-element id array holding only
 * R.id.delete.
 */
package com.pelvalia.ui.drag;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvalia.R;

/**
 * Drag list for Layar favorites.
 * 
 */
public class FavoriteDragListView extends DragListView {

	public FavoriteDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	protected int[] getUndraggable() {
		return UNDRAGGABLE;
	}
	
	private final int[] UNDRAGGABLE = { R.id.delete };
}
