/*
 * Reads and replaces the stored layer groups through the content provider. getGroupsList returns
 * at most two groups from the groups table. saveGroups deletes every group row, resets the cached
 * "group" list, and stores each group's layers through the given database helper. It then
 * bulk-inserts the new group rows.
 */
package com.pelvalia.data.layer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvalia.App;
import com.pelvalia.provider.GroupsAlias;
import com.pelvalia.provider.LayarProvider;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

public class GroupsManager {
	
	private static final String TAG = Logger.generateTAG(GroupsManager.class);
	
	public static ArrayList<LayersGroup> getGroupsList(Context context) {
		ArrayList<LayersGroup> result = new ArrayList<LayersGroup>();
		
		final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(LayarProvider.GROUPS_CONTENT_URI, 
                                                GroupsAlias.projection(), 
                                                null, 
                                                null, 
                                                null);
		
		while (cursor.moveToNext()) {
		    // At most two groups are returned, however many rows the query yields.
		    if (result.size() >= 2) {
				break;
		    }
		    
    		final LayersGroup object = GroupsAlias.createObject(cursor);
    		
    		result.add(object);
		}
		
		cursor.close();
		
		return result;
	}
	
	public static void saveGroups(Context context, ArrayList<LayersGroup> list, LayerDB20 dbHelper) {
		if (list == null) {
			return;
		}
		
		final ContentResolver resolver = context.getContentResolver();
		// The table is replaced rather than merged, so an empty list leaves it empty.
		resolver.delete(LayarProvider.GROUPS_CONTENT_URI, null, null);
		// Invalidate our cache,so we can force a reload from the DB.
		App.getLayerManager().resetCache("group");
		
		final int listSize = list.size();
		
		// One selector is reused, and its category is set to each group's id before addLayers.
		// Each group's layers are therefore stored under that id.
		final LayersSelector selector = LayersSelector.getSelector("group", null);
		final ContentValues[] values = new ContentValues[listSize];
		
		for (int index = 0; index < listSize; ++index) {
			final LayersGroup group = list.get(index);
			values[index] = GroupsAlias.generateValues(group);
			selector.category = Integer.toString(group.id);
			dbHelper.addLayers(selector, group.layers);
		}
		
		// Group rows are inserted in a single call only after every group's layers have been
		// written.
		resolver.bulkInsert(LayarProvider.GROUPS_CONTENT_URI, values);
	}
	
}
