/*
 * Keeps a local catalogue of layers and the lists that point at them, such as featured, local,
 * popular, vision, new, category, group, recent and favorites. Nearly all reads and writes go
 * through the app's ContentResolver. One content URI serves the shared layer table, and one URI
 * per list type serves the list tables. Each public operation turns a LayersSelector into a list
 * URI, a selection with its arguments, and an order or values through private helpers that branch
 * on the selector's type. The constructor opens the SQLite file directly only once, to carry
 * favorites from deprecated tables into the new ones, and then closes it.
 */
package com.pelvalia.data.layer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.App;
import com.pelvalia.provider.CategoryLayerAlias;
import com.pelvalia.provider.FavoriteLayerAlias;
import com.pelvalia.provider.FeaturedLayerAlias;
import com.pelvalia.provider.GroupLayerAlias;
import com.pelvalia.provider.LayarProvider;
import com.pelvalia.provider.LayerAlias;
import com.pelvalia.provider.LocalLayerAlias;
import com.pelvalia.provider.NewLayerAlias;
import com.pelvalia.provider.PopularLayerAlias;
import com.pelvalia.provider.RecentLayerAlias;
import com.pelvalia.provider.ResolverHelper;
import com.pelvalia.provider.VisionLayerAlias;
import com.pelvalia.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LayerDB20 
implements LayerSections, LayersType
{
	private static final String TAG = Logger.generateTAG(LayerDB20.class);
	private static LayerDB20 db = null;
	
	private static final String DATABASE_NAME = "layar.db";
	private static final int DATABASE_VERSION = 7;
	private static final String LAYERS_TABLE_NAME = "layers";						//Deprecated
	private static final String FEATURED_TABLE_NAME = "featured";					//Deprecated
	private static final String FAVORITES_TABLE_NAME = "favorites";					//Deprecated
	
	/**
	 * Lazily creates the single shared instance under a class lock, checking twice. The Context of
	 * the first caller is kept for the life of the process.
	 */
	public static LayerDB20 getInstance(Context context){
		if( db == null ){
			synchronized (LayerDB20.class) {
				if( db == null ){
					db = new LayerDB20(context);
				}
			}
		}
		return db;
	}
	
	private SQLiteDatabase mDatabase;
	@Deprecated
	private final DatabaseHelper mOpenHelper;
	private Context mContext;
	
	/**
	 * Opening a writable database makes SQLiteOpenHelper run onUpgrade when the stored version is
	 * older than DATABASE_VERSION, and that sets needMigrate. The handle is closed and cleared
	 * afterwards, so all later access goes through the ContentResolver.
	 */
	private LayerDB20( Context context )
	{
		mContext = context;
		mOpenHelper = new DatabaseHelper( context );
		mDatabase = mOpenHelper.getWritableDatabase();
		if( mOpenHelper.needMigrate ){
			migrateDatabase();
		}
		mDatabase.close();
		mDatabase = null;
	}
	
	/**
	 * Reads the old favorites by their seq order and walks them from last to first. With the
	 * ordered "my" selector, each addLayer pushes the new row to order 1, so walking backwards
	 * keeps the old order: for [A, B, C], C, then B, then A are inserted, ending as A=1, B=2, C=3.
	 */
	public synchronized void migrateDatabase(){
    	ArrayList<String> names = getFavoriteLayerNames();
    	LayerManager manager = App.getLayerManager();
    	LayersSelector selector = LayersSelector.getSelector("my", "favorites", true);
    	int count = names.size();
    	for( int i = count - 1; i >= 0; --i ){
    		String name = names.get(i);
    		Log.w( TAG, "Restoring layer to new database: " + name);
    		// Names the LayerManager cannot resolve, or that resolve to a null layer, are skipped
    		// and lost when the old tables are dropped.
    		LayerManager.LayerResponse response = manager.getLayer(name);
    		if( response.isSuccessful() ){
        		Layer20 layer = manager.getLayer(name).layer;
        		if( layer != null ){
        			addLayer( selector, layer );
        		}
    		}
    	}
    	
		// The old tables are dropped only after their names have been read, because
		// getFavoriteLayerNames queries FAVORITES_TABLE_NAME through mDatabase.
		mDatabase.execSQL("DROP TABLE IF EXISTS " + LAYERS_TABLE_NAME);
		mDatabase.execSQL("DROP TABLE IF EXISTS " + FEATURED_TABLE_NAME);
        mDatabase.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE_NAME);
	}
	
	/**
	 * Queries the deprecated favorites table directly through mDatabase, sorted by seq ascending,
	 * and skips rows whose name is null. mDatabase is only open inside the constructor.
	 */
	public synchronized ArrayList<String> getFavoriteLayerNames() throws SQLException {
    	SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    	String tables = FAVORITES_TABLE_NAME;
    	qb.setTables(tables);

    	Cursor c = mDatabase.query(tables, 
    			new String[]{tables + "." + Favorites.NAME},
    			null,
    			null,
    			null,
    			null,
    			Favorites.ORDER,
    			null);
    	
    	ArrayList<String> names = new ArrayList<String>();
    	
    	while (c.moveToNext()) {
    		String name = ResolverHelper.getColumnString(c, Favorites.NAME);
    		if (name != null) {
	    		names.add(name);
    		}
    	}
    	c.close();
    	
    	return names;
    }
	
	/**
	 * Sets the purchased and modified flags to 0 on every layer row whose premium price is not
	 * null, and leaves free layers untouched.
	 */
	public void clearPurchased(){
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(LayerAlias.PREMIUM_PURCHASED.column, 0);
		values.put(LayerAlias.MODIFIED.column, 0);
		resolver.update(LayarProvider.LAYER_CONTENT_URI, values, LayerAlias.PREMIUM_PRICE.fullColumn + " IS NOT NULL", null );
	}

	/**
	 * Builds the URI, projection, selection, arguments and sort order from the selector, then
	 * turns each cursor row into a layer. The listener is called once with the whole batch, and
	 * only when at least one layer was found. The cursor is closed after that callback.
	 */
	public synchronized ArrayList<Layer20> getLayers( LayersSelector selector, LayerManager.LayerFoundListener listener )
	{
		ContentResolver resolver = mContext.getContentResolver();
		Uri contentUri = getUriByType(selector.type);
		String[] projection = getProjection(selector);
		String where = getSelectionBySubsection(selector);
		String[] whereArgs = getSelectionArgsBySubsection(selector);
		String order = getOrder(selector);
		Cursor c = resolver.query( contentUri, projection, where, whereArgs, order );
		ArrayList<Layer20> layers = new ArrayList<Layer20>();
		while (c.moveToNext()) {
			Layer20 layer = generateLayer(selector,c);
			if( layer != null ){
				layers.add(layer);
			}
		}
		if( listener != null && !layers.isEmpty() ){
			Layer20[] items = new Layer20[layers.size()];
			listener.onLayerFound( layers.toArray( items ));
		}
		c.close();
		return layers;
	}
	
	/**
	 * Moves name to the slot just before beforeName in an ordered list. A null beforeName resolves
	 * to the maximum order plus one, which moves the layer to the end. Moving a layer before
	 * itself does nothing.
	 */
	public void reorderBefore( LayersSelector selector, String name, String beforeName ){
    	if( !name.equals(beforeName) ){
	    	int order = getOrder( selector, name );
	    	int beforeOrder = getOrder( selector, beforeName );
	    	setOrder( selector, name, order, beforeOrder );
    	}
	}
	
    /**
     * Only "my" lists store an order. For other types a non-null name yields 0. If the name has no
     * row, the result is also 0.
     */
    private int getOrder( LayersSelector selector, String name ){
    	int result = 0;
    	if( name == null ){
    		result = getMaxOrder( selector ) + 1;
    	}
    	else if( selector.type == "my" ){
			ContentResolver resolver = mContext.getContentResolver();
			Uri uri = getUriByType(selector.type);
			Cursor c = resolver.query( uri, new String[]{FavoriteLayerAlias.ORDER.alias()}, getSelectionByName( selector, name ), null, null );
			if( c.moveToFirst() ){
				result = ResolverHelper.getColumnInteger( c, FavoriteLayerAlias.ORDER.column );
			}
			c.close();
    	}
    	return result;
    }

    /**
     * With favorites A=1, B=2, C=3, D=4, moving A before D gives order 1 and toOrder 4, so the
     * order is growing. B and C drop to 1 and 2, and A gets 3. Moving D before B gives 4 and 2: B
     * and C rise to 3 and 4, and D gets 2.
     */
    private void setOrder( LayersSelector selector, String name, int order, int toOrder ){
    	if( name == null ){
    		return;
    	}
    	else if( selector.type == "my" ){
			ContentResolver resolver = mContext.getContentResolver();
			Uri uri = getUriByType(selector.type);
			boolean orderIsGrowing = (toOrder > order);
			String sqlOrder = FavoriteLayerAlias.ORDER.column;
			// shift the layers between the old and the new position by one
			resolver.query( LayarProvider.addUpdateToUri(uri), 
					new String[]{sqlOrder + "=" + sqlOrder + (orderIsGrowing ? "-1" : "+1")}, 
					orderIsGrowing?sqlOrder+">"+order+" AND "+sqlOrder+"<"+toOrder:sqlOrder+">="+toOrder+" AND "+sqlOrder+"<"+order, 
							null, null );
			// The moved row is written last, after the others have shifted. Otherwise it would
			// fall inside the shifted range and be moved a second time.
			ContentValues values = new ContentValues();
			values.put( sqlOrder, orderIsGrowing?toOrder - 1:toOrder );
			resolver.update( uri, values, getSelectionByName( selector, name ), null );
    	}
    }
    
	/**
	 * Deletes every row of one list type, across all of its subsections, and leaves the shared
	 * layer rows in place.
	 */
	public void clear(String type){
		ContentResolver resolver = mContext.getContentResolver();
		Uri contentUri = getUriByType(type);
		resolver.delete( contentUri, null, null );
	}
	
	/**
	 * Deletes only the rows of the selector's subsection, or its category for category and group
	 * lists. "recent" has an empty selection and null arguments.
	 */
	public void clear(LayersSelector selector){
		ContentResolver resolver = mContext.getContentResolver();
		Uri contentUri = getUriByType(selector.type);
		String select = getSelectionBySubsection(selector);
		resolver.delete( contentUri, select, getSelectionArgsBySubsection(selector) );
	}
	
	/**
	 * When the subsection selection is empty or null, as for "recent", only the name condition is
	 * used. Otherwise the two are joined with AND, and the subsection arguments fill the
	 * placeholders.
	 */
	public boolean isExists(LayersSelector selector, String layername){
		ContentResolver resolver = mContext.getContentResolver();
		Uri contentUri = getUriByType(selector.type);
		String select = getSelectionBySubsection(selector);
		return ResolverHelper.hasRecord(resolver, contentUri, TextUtils.isEmpty(select) ? LayerAlias.selection(layername) : select + " AND " + LayerAlias.selection(layername), getSelectionArgsBySubsection(selector));
	}
	
	public void removeLayer(LayersSelector selector, Layer20 layer)
	{
		removeLayer(selector, layer.name);
	}
	
	/**
	 * Removes the list entry, then clears orphaned shared layer rows once the name is no longer in
	 * this subsection.
	 */
	public void removeLayer(LayersSelector selector, String layerName)
	{
		ContentResolver resolver = mContext.getContentResolver();
		Uri contentUri = getUriByType(selector.type);
		String select = getSelectionByName(selector, layerName);
		resolver.delete( contentUri, select, null );
		if( !isExists(selector, layerName) ){
			cleanDatabase();
		}
	}
	
	/**
	 * Upserts the layer into the shared table first, so the list row refers to an existing layer.
	 * For ordered favorites, every stored seq is raised by one and the new row is given order 1,
	 * which puts it at the top.
	 */
	public void addLayer(LayersSelector selector, Layer20 layer)
	{
		addLayer(layer);
		ContentResolver resolver = mContext.getContentResolver();
		Uri contentUri = getUriByType(selector.type);
		if( selector.useOrder && selector.type == "my" ){
			selector.order = 1;
			String sqlOrder = FavoriteLayerAlias.ORDER.column;
			// The projection carries the expression seq=seq+1 to the URI built by addUpdateToUri.
			// It has no selection, so it reaches every favorites row.
			resolver.query( LayarProvider.addUpdateToUri(contentUri), 
					new String[]{sqlOrder + "=" + sqlOrder + "+1"}, 
					null, null, null );
		}
		String select = getSelectionByName(selector, layer.name);
		ContentValues values = generateValues(selector, layer);
		ResolverHelper.insertOrThrow(resolver, contentUri, values, select, null );
	}
	
	/**
	 * Ordered favorites are inserted from last to first because each insert goes to the top. Any
	 * other list is inserted front to back. The loop test covers both directions, and an empty
	 * list runs no iterations.
	 */
	public void addLayers( LayersSelector selector, List<Layer20> layers ){
		int count = layers.size();
		int begin = 0;
		int step = 1;
		if( selector.useOrder && selector.type == "my" ){
			begin = count - 1;
			step = -1;
		}
		for( int i = begin; i < count && i >= 0; i += step ){
			Layer20 layer = layers.get(i);
			addLayer( selector, layer );
		}
	}
	
	/**
	 * Clears the selector's entries, re-adds the given layers, then drops shared layer rows that
	 * no list references any more.
	 */
	public void replaceLayers( LayersSelector selector, List<Layer20> layers ){
		clear( selector );
		addLayers(selector, layers);
		cleanDatabase();
	}
	
	/**
	 * Writes the layer's values to the shared table, inserting or updating by the layer's
	 * selection.
	 */
	public void addLayer( Layer20 layer )
	{
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = LayerAlias.generateValues(layer);
		ResolverHelper.insertOrUpdate(resolver, LayarProvider.LAYER_CONTENT_URI, values, LayerAlias.selection(layer), null );
	}
	
	/**
	 * Deletes only from the shared table and leaves any list rows that name this layer.
	 */
	public void removeLayer( String name )
	{
		ContentResolver resolver = mContext.getContentResolver();
		resolver.delete( LayarProvider.LAYER_CONTENT_URI, LayerAlias.selection(name), null );
	}
	
	/**
	 * Returns null when no shared row matches the name.
	 */
	public Layer20 getLayer( String name )
	{
		ContentResolver resolver = mContext.getContentResolver();
		Cursor c = resolver.query( 
				LayarProvider.LAYER_CONTENT_URI, 
				LayerAlias.aliases(), 
				LayerAlias.selection(name),
				null,
				null);
		Layer20 layer = null;
		if (c.moveToFirst()) {
			layer = LayerAlias.createObject(c);
		}
		c.close();
		return layer;
	}
	
	/**
	 * A shared layer row survives only if its name appears in at least one of the nine list
	 * tables.
	 */
	public void cleanDatabase(){
		ContentResolver resolver = mContext.getContentResolver();
		// remove layers that are no longer referenced by any list
		resolver.delete(
				LayarProvider.LAYER_CONTENT_URI, 
				LayerAlias.NAME.fullColumn + " NOT IN " + 
				"(SELECT " + FeaturedLayerAlias.NAME.fullColumn + " FROM " + "featured_layers" + 
				" UNION " + 
				" SELECT " + FavoriteLayerAlias.NAME.fullColumn + " FROM " + "favorite_layers" + 
				" UNION " + 
				" SELECT " + LocalLayerAlias.NAME.fullColumn + " FROM " + "local_layers" + 
				" UNION " + 
				" SELECT " + PopularLayerAlias.NAME.fullColumn + " FROM " + "popular_layers" + 
				" UNION " + 
				" SELECT " + VisionLayerAlias.NAME.fullColumn + " FROM " + "vision_layers" + " "+ 
				" UNION " + 
				" SELECT " + NewLayerAlias.NAME.fullColumn + " FROM " + "new_layers" + 
				" UNION " + 
				" SELECT " + CategoryLayerAlias.NAME.fullColumn + " FROM " + "category_layers" + 
				" UNION " + 
				" SELECT " + GroupLayerAlias.NAME.fullColumn + " FROM " + "group_layers" + 
				" UNION " + 
				" SELECT " + RecentLayerAlias.NAME.fullColumn + " FROM " + "recent_layers" +
				")",
				null);
	}
	
	/**
	 * Maps a list type to its content URI. A null or unrecognised type yields null.
	 */
	private Uri getUriByType(String type){
		Uri result = null;
		if( type != null ){
			if( type == "featured" ){
				result = LayarProvider.FEATURED_LAYER_CONTENT_URI;
			}
			else if( type == "local" ){
				result = LayarProvider.LOCAL_LAYER_CONTENT_URI;
			}
			else if( type == "popular" ){
				result = LayarProvider.POPULAR_LAYER_CONTENT_URI;
			}
			else if( type == "new" ){
				result = LayarProvider.NEW_LAYER_CONTENT_URI;
			}
			else if( type == "category" ){
				result = LayarProvider.CATEGORY_LAYER_CONTENT_URI;
			}
			else if( type == "group" ){
				result = LayarProvider.GROUP_LAYER_CONTENT_URI;
			}
			else if( type == "my" ){
				result = LayarProvider.FAVORITE_LAYER_CONTENT_URI;
			}
			else if( type == "recent" ){
				result = LayarProvider.RECENT_LAYER_CONTENT_URI;
			}
			else if( type == "vision" ){
				result = LayarProvider.VISION_LAYER_CONTENT_URI;
			}
		}
		return result;
	}
	
	/**
	 * The selection for each type has placeholders that getSelectionArgsBySubsection fills.
	 * Category filters by both subsection and category, group only by the selector's category, and
	 * recent by nothing.
	 */
	private String getSelectionBySubsection( LayersSelector selector ){
		String result = null;
		if( selector.type != null ){
			if( selector.type == "featured" ){
				result = FeaturedLayerAlias.SUBSECTION.fullColumn + "=?";
			}
			else if( selector.type == "local" ){
				result = LocalLayerAlias.SUBSECTION.fullColumn + "=?";
			}
			else if( selector.type == "popular" ){
				result = PopularLayerAlias.SUBSECTION.fullColumn + "=?";
			}
			else if( selector.type == "vision" ){
				result = VisionLayerAlias.SUBSECTION.fullColumn + "=?";
			}
			else if( selector.type == "new" ){
				result = NewLayerAlias.SUBSECTION.fullColumn + "=?";
			}
			else if( selector.type == "category" ){
				result = CategoryLayerAlias.SUBSECTION.fullColumn + "=?" + 
						" AND " + CategoryLayerAlias.CATEGORY.fullColumn + "=?";
			}
			else if( selector.type == "group" ){
				result = GroupLayerAlias.GROUP.fullColumn + "=?";
			}
			else if( selector.type == "recent" ){
				result = "";
			}
			else if( selector.type == "my" ){
				result = FavoriteLayerAlias.SUBSECTION.fullColumn + "=?";
			}
		}
		return result;
	}
	
	/**
	 * Builds arguments in the same order as the placeholders above: two for category, the category
	 * alone for group, and the subsection for the rest. "recent" and unknown types get null.
	 */
	private String[] getSelectionArgsBySubsection( LayersSelector selector ){
		String[] result = null;
		if( selector.type != null ){
			if( selector.type == "category" ){
				result = new String[]{ String.valueOf(selector.subsection), String.valueOf(selector.category) };
			}
			else if( selector.type == "group" ){
				result = new String[]{ String.valueOf(selector.category) };
			}
			else if( selector.type == "featured" || selector.type == "local" || selector.type == "popular"
					|| selector.type == "vision" || selector.type == "new" || selector.type == "my" ){
				result = new String[]{ String.valueOf(selector.subsection) };
			}
		}
		return result;
	}
	
	/**
	 * Builds a selection for one named layer within the selector's scope. Each list alias puts its
	 * own scope columns next to the name.
	 */
	private String getSelectionByName( LayersSelector selector, String name ){
		String result = null;
		if( selector.type != null ){
			if( selector.type == "featured" ){
				result = FeaturedLayerAlias.selection( name, selector.subsection );
			}
			else if( selector.type == "local" ){
				result = LocalLayerAlias.selection( name, selector.subsection );
			}
			else if( selector.type == "popular" ){
				result = PopularLayerAlias.selection( name, selector.subsection );
			}
			else if( selector.type == "vision" ){
				result = VisionLayerAlias.selection( name, selector.subsection );
			}
			else if( selector.type == "new" ){
				result = NewLayerAlias.selection( name, selector.subsection );
			}
			else if( selector.type == "category" ){
				result = CategoryLayerAlias.selection( name, selector.subsection, selector.category );
			}
			else if( selector.type == "group" ){
				result = GroupLayerAlias.selection( name, selector.category );
			}
			else if( selector.type == "recent" ){
				result = RecentLayerAlias.selection( name );
			}
			else if( selector.type == "my" ){
				result = FavoriteLayerAlias.selection( name, selector.subsection );
			}
		}
		return result;
	}
	
	/**
	 * Builds the list-row values. Only favorites include selector.order, which addLayer sets to 1
	 * for ordered inserts.
	 */
	private ContentValues generateValues( LayersSelector selector, Layer20 layer ){
		ContentValues values = null;
		if( selector.type != null )
		{
			if( selector.type == "featured" ){
				values = FeaturedLayerAlias.generateValues( layer, selector.subsection );
			}
			else if( selector.type == "local" ){
				values = LocalLayerAlias.generateValues( layer, selector.subsection );
			}
			else if( selector.type == "popular" ){
				values = PopularLayerAlias.generateValues( layer, selector.subsection );
			}
			else if( selector.type == "vision" ){
				values = VisionLayerAlias.generateValues( layer, selector.subsection );
			}
			else if( selector.type == "new" ){
				values = NewLayerAlias.generateValues( layer, selector.subsection );
			}
			else if( selector.type == "category" ){
				values = CategoryLayerAlias.generateValues( layer, selector.subsection, selector.category );
			}
			else if( selector.type == "group" ){
				values = GroupLayerAlias.generateValues( layer, selector.category );
			}
			else if( selector.type == "recent" ){
				values = RecentLayerAlias.generateValues( layer );
			}
			else if( selector.type == "my" ){
				values = FavoriteLayerAlias.generateValues( layer, selector.subsection, selector.order );
			}
		}
		return values;
	}
	
	/**
	 * Favorites sort by seq ascending. Recent sorts newest date first, with ties broken by
	 * descending _id. Any other case returns null and keeps the provider's default order.
	 */
	private String getOrder( LayersSelector selector ){
		String result = null;
		if( selector.type != null ){
			if( selector.subsection == "favorites" ){
				result = FavoriteLayerAlias.ORDER.fullColumn + " ASC";
			}
			else if( selector.type == "recent" ){
				result = RecentLayerAlias.RECENT_DATE.fullColumn + " DESC, " + RecentLayerAlias._ID.fullColumn + " DESC";
			}
		}
		return result;
	}
	
	/**
	 * Recent rows use their own column set, which includes the recent date. Every other type reads
	 * the shared layer columns.
	 */
	private String[] getProjection( LayersSelector selector ){
		return selector.type == null ? null : (selector.type == "recent" ? RecentLayerAlias.aliases() : LayerAlias.aliases());
	}
	
	/**
	 * Must match getProjection, because each alias reads the columns its own projection asked for.
	 */
	private Layer20 generateLayer( LayersSelector selector, Cursor c ){
		return selector.type == null ? null : (selector.type == "recent" ? RecentLayerAlias.createObject(c) : LayerAlias.createObject(c));
	}

	/**
	 * Reads MAX(seq) over the favorites through the provider's max URI. It returns 0 when the
	 * table is empty or the type is not "my", so an empty list gives a new tail order of 1.
	 */
	private int getMaxOrder( LayersSelector selector ){
		int result = 0;
		if( selector.type == "my" ){
			ContentResolver resolver = mContext.getContentResolver();
			Uri uri = getUriByType(selector.type);
			Cursor c = resolver.query( LayarProvider.getMaxUri(uri), new String[]{
					LayarProvider.getMaxProjection(FavoriteLayerAlias.ORDER.fullColumn, FavoriteLayerAlias.ORDER.column)
			}, null, null, null );
			if( c.moveToFirst() ){
				result = ResolverHelper.getColumnInteger(c, FavoriteLayerAlias.ORDER.column);
			}
			c.close();
		}
		return result;
	}

    @Deprecated
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	public boolean needMigrate;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            needMigrate = (oldVersion < 6);
        }
    }
    
    @Deprecated
    public static final class Favorites implements BaseColumns {
        public static final String NAME = "name";
        public static final String ORDER = "seq";
    }
}
