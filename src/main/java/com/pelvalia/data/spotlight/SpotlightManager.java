/*
 * Keeps the spotlight stream table in the content provider in step with the server through one
 * shared instance made by initialize. Cursors are built from the filter manager's selection
 * builders. At most one GetContentTask runs at a time, fetching nearby items in mode 0 or search
 * results in mode 1, and each task writes its items back through saveStreamItem inside a
 * transaction. A placeholder row with uid "-1" is inserted or removed to show whether another page
 * can be loaded. mSearching is set by getMainCursor and getSearchCursor and decides which mode
 * loadMore and the filtered cursors use.
 */
package com.pelvalia.data.spotlight;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelvalia.ActivityHelper;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.event.Event;
import com.pelvalia.data.event.EventsManager;
import com.pelvalia.data.layer.OpenLayerTask;
import com.pelvalia.provider.LayarProvider;
import com.pelvalia.provider.ResolverHelper;
import com.pelvalia.provider.SpotlightItemAlias;
import com.pelvalia.provider.SpotlightPoiAlias;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Profiler;
import com.pelvalia.util.SensorHelper;

import java.util.ArrayList;

/*
 * This is a collection of methods that manage POIs shown on the spotlight
 * Here you will find code for cursors, 
 * downloading, search, 
 */
public class SpotlightManager implements SpotlightFilterManager.SpotlightFilterChangeListener {
	
	private static final String TAG = Logger.generateTAG(SpotlightManager.class);
	
	/**
	 * Set only by initialize; getInstance throws until then.
	 */
	private static SpotlightManager sInstance = null;

	/*
	 * false refers to Spotlight mode and true refers to Search mode
	 */
	private boolean mSearching = false;
	/**
	 * Last query that actually started a search task; loadMore reuses it to fetch the next page of
	 * results.
	 */
	private String mSearchQuery = null;
	
	private final Context mContext;
	private final SensorHelper mSensorHelper;
	
	/**
	 * Running task or null; a new one replaces it only when it is null, cancelled or finished, and
	 * onPostExecute or cancel clears it.
	 */
	private GetContentTask mDownloadTask;
	/**
	 * Lock for reading and replacing mDownloadTask, shared by downloadContent, search, cancel and
	 * onPostExecute.
	 */
	private final Object mDownloadTaskSync = new Object();
	private final SpotlightCommunicator mSpotlightCommunicator;
	/**
	 * Built once and re-inserted each time _updateLoadingStatus(true) runs.
	 */
	private final ContentValues mTapLoadingValues;
	
	/**
	 * Used only by getFilteredMinimalCursor; the other cursors pass a null projection and get
	 * every column.
	 */
	private String[] mMinimalProjection;
	
	private SpotlightFilterManager mFilterManager;
	
	private SpotlightManager(Context context) {
		mContext = context;
		mSensorHelper = SensorHelper.getInstance(context);
		
		mSpotlightCommunicator = new SpotlightCommunicator();
		mFilterManager = SpotlightFilterManager.initialize(mContext); 
		// As listener, this instance gets onSpotlightFilterUpdated on filter changes, which resets
		// the communicator.
		mFilterManager.setListener(this);
		
		// Drops non-favorite temp rows from the table before any cursor is served.
		_removeTemp();

		// "-1" is the uid of the tap-to-load item
		SpotlightItem tapPoi = SpotlightItemAlias.createFakeItem("-1");
		mTapLoadingValues = SpotlightItemAlias.generateValues(tapPoi);


		// TODO see if this projection can be determined at launch time and cached somehow
		mMinimalProjection = new String[] {
				SpotlightItemAlias.ID.name(),
				SpotlightItemAlias.ITEM_TYPE.name(),
				SpotlightItemAlias.LATITUDE.name(),
				SpotlightItemAlias.LONGITUDE.name(),
				SpotlightItemAlias.CATEGORY_ID.name()
			};
		
		// Starts with the placeholder row present, before any download has run.
		_updateLoadingStatus(true);
	}
	
	public static SpotlightManager getInstance() {
		if (sInstance == null) {
			// Thrown until initialize has been called once.
			throw new IllegalStateException("Please call " + SpotlightManager.class + ".init(context) before using getInstance()");
		}
		return sInstance;
	}

	public static SpotlightManager initialize(Context context) {
		// Only the first call creates the instance; later calls ignore their context and return
		// the existing one.
		if (sInstance == null) {
			sInstance = new SpotlightManager(context);
		}
		return sInstance;
	}
		
	/**
	 * Adds an item to the streams table with the ITEM_TYPE of SpotlightItem.TYPE_NOTIFICATION
	 * This allows messages to appear in the stream ListView and doesn't get removed when all items are refreshed
	 * 
	 * @see #refreshAll(DownloadListener)
	 * @see #loadMore(DownloadListener)
	 * 
	 * @param stringId resource id of the message
	 */
	public void addAutoRefreshItem(final int stringId) {
		final String message = mContext.getString(stringId);
		addAutoRefreshItem(message);
	}
	
	/**
	 * Inserts the auto refresh notification item, or updates it if it already exists
	 *  
	 * @param message text shown by the item
	 */
	public void addAutoRefreshItem(final String message) {
		// "-2" is the uid of the auto refresh item
		final SpotlightItem autoRefreshItem = SpotlightItemAlias.createFakeItem("-2");
		autoRefreshItem.title = message;


		final ContentValues autoRefreshValues = SpotlightItemAlias.generateValues(autoRefreshItem);
		final ContentResolver resolver = mContext.getContentResolver();

		// Selecting by uid "-2" makes repeated calls update the one row rather than add
		// duplicates.
		ResolverHelper.insertOrUpdate(resolver, LayarProvider.STREAM_CONTENT_URI, autoRefreshValues, SpotlightItemAlias.selection("-2"), null);
	}
	
	public Cursor getFilteredCursorWithPosition(String uid, boolean searching){
		// Current filters, narrowed to POIs; the result is left on the row of uid, or is null when
		// that row is absent.
		String selection = mFilterManager.getBuilder().search(searching).poisOnly().build();
		return _getCursorWithPosition(uid, selection);
	}
	
	public Cursor getSpotlightPOIsCursorWithPosition(String uid){
		String selection = mFilterManager.getEmptyBuilder().buildPOIsOnly();
		return _getCursorWithPosition(uid, selection);
	}
	
	public Cursor getFavoriteCursorWithPosition(String uid){
		String selection = mFilterManager.getEmptyBuilder().poisOnly().buildFavorite();
		return _getCursorWithPosition(uid, selection);
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getSpotlightItemCursor(final String uid){
		final ContentResolver resolver = mContext.getContentResolver();
		return resolver.query(LayarProvider.STREAM_CONTENT_URI, null, SpotlightItemAlias.selection(uid), null, null);
	}
	
	public SpotlightItem getSpotlightItem(final String uid) {
		// Stays null when no row matches uid; only the first matching row is read.
		SpotlightItem r = null;
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(LayarProvider.STREAM_CONTENT_URI, null, SpotlightItemAlias.selection(uid), null, null);
		if (cursor.moveToFirst()) {
			r = SpotlightItemAlias.createObject(cursor);
		}
		cursor.close();
		return r;
	}

	public SpotlightItem getSpotlightItemByPosition(final int position) {
		SpotlightItem r = null;
		// position counts rows in getFilteredCursor order, so with three rows position 5 returns
		// null.
		Cursor cursor = getFilteredCursor();
		if(cursor.moveToPosition(position)) {
			r = SpotlightItemAlias.createObject(cursor);
		}
		cursor.close();
		return r;
	}
	
	
	
	/**********************************************
	 * 		Database query methods
	 **********************************************/
	
	public Cursor getFilteredCursor() {
		// Uses mSearching as last set by getMainCursor or getSearchCursor.
		String selection = mFilterManager.getBuilder().search(mSearching).build();
		return _getCursor(null, selection);
	}
	
	public Cursor getFilteredMinimalCursor() {
		String selection = mFilterManager.getBuilder().search(mSearching).build();
		return _getCursor(mMinimalProjection, selection);
	}
	
	public Cursor getMainCursor() {
		// Switching to spotlight mode here also changes what loadMore and the filtered cursors
		// fetch.
		mSearching = false;
		String selection = mFilterManager.getBuilder().search(mSearching).buildWithFake(true);
		return _getCursor(null, selection);
	}
	
	public Cursor getSearchCursor() {
		// Switching to search mode here makes loadMore continue the search with mSearchQuery.
		mSearching = true;
		String selection = mFilterManager.getEmptyBuilder().search(mSearching).buildWithFake(false);
		return _getCursor(null, selection);
	}
	
	public Cursor getSpotlightFavorites(){
		String selection = mFilterManager.getEmptyBuilder().buildFavorite();
		return _getCursor(null, selection);
	}
	
	public boolean isSpotlightFavorite(String uid) {
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(LayarProvider.STREAM_CONTENT_URI, new String[] { SpotlightItemAlias.FAVORITE.name() }, SpotlightItemAlias.selection(uid), null, null);
		// Stays false both for a non-favorite and for a uid with no row.
		boolean r = false;
		if(cursor.moveToFirst()) {
			r = ResolverHelper.getColumnBoolean(cursor, SpotlightItemAlias.FAVORITE.column);
		}
		cursor.close();
		return r;
	}	

	public void setSpotlightFavorite(final String uid, final boolean favorite) {
		// A null uid makes the call do nothing.
		if(uid != null) {
			ContentResolver resolver = mContext.getContentResolver();

			final ContentValues update = new ContentValues();
			update.put(SpotlightItemAlias.FAVORITE.column, favorite ? 1 : 0);
			
			// The flag is written first; the row is then read back to log an event with its layer,
			// POI id and current distance.
			resolver.update(LayarProvider.STREAM_CONTENT_URI, update, SpotlightItemAlias.selection(uid), null);
			
			String[] projection = {SpotlightItemAlias.LATITUDE.name(), SpotlightItemAlias.LONGITUDE.name(),
					SpotlightItemAlias.LAYER_NAME.name(), SpotlightItemAlias.POI_ID.name()};
			Cursor cursor = resolver.query(LayarProvider.STREAM_CONTENT_URI, projection, SpotlightItemAlias.selection(uid), null, null);
			// No event is logged when no row matches uid, though the update above ran.
			if(cursor.moveToFirst()) {
				double latitude = ResolverHelper.getColumnDouble(cursor, SpotlightItemAlias.LATITUDE.column);
				double longitude = ResolverHelper.getColumnDouble(cursor, SpotlightItemAlias.LONGITUDE.column);
				EventsManager eventsManager = EventsManager.getInstance(); 
				// 48 = favorite event, 50 = unfavorite event
				eventsManager.add(favorite ? (short) 48 : (short) 50, 
						ResolverHelper.getColumnString(cursor, SpotlightItemAlias.LAYER_NAME.column), 
						ResolverHelper.getColumnString(cursor, SpotlightItemAlias.POI_ID.column), 
						getDistance(latitude, longitude));
			}
			cursor.close();
		}
	}

	public void shoutSpotlight(String layer, String POIid, double latitude, double longitude){
		int distance = getDistance(latitude, longitude);
		Event e = new Event((short) 47, layer, POIid , distance);
		EventsManager.getInstance().add(e);		
	}
	
	public void openLayer(Context context, String layerName, String POIid, double latitude, double longitude){
		// The event carries the distance from the current location; the task then gets layer name
		// and POI id as parameters.
		EventsManager.getInstance().add((short) 46, layerName, POIid , getDistance(latitude, longitude));
		Bundle extras = new Bundle();
		extras.putBoolean("dontOpenFilters", true);
		new OpenLayerTask(context, 2, extras).execute(layerName, POIid);
	}
	
	public int getDistance(SpotlightItem item){
		SensorHelper sensorHelper = SensorHelper.getInstance(mContext);
		return sensorHelper.getDistance(item.latitude, item.longitude);
	}
	
	public int getDistance(double latitude, double longitude){
		SensorHelper sensorHelper = SensorHelper.getInstance(mContext);
		return sensorHelper.getDistance(latitude, longitude);
	}
	
	private Cursor _getCursor(final String[] projection, final String selection) {
		ContentResolver resolver = mContext.getContentResolver();
		// Every list query orders by INIT, so _removeAll setting favorites to Long.MIN_VALUE
		// changes where they appear.
		return resolver.query(LayarProvider.STREAM_CONTENT_URI, projection, selection, null, SpotlightItemAlias.INIT.fullColumn);
	}
	
	
	/**********************************************
	 * 		Download methods
	 **********************************************/

	
	/**
	 * check if download task is currently being executed
	 */	
	public boolean inProgress(){
		// Same test downloadContent and search use before starting a task, but read without taking
		// mDownloadTaskSync.
		return (mDownloadTask != null && !mDownloadTask.isCancelled() && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED);
	}

	/*
	 * Check if the mFilterManager needs to refresh the spotlights
	 */
	public boolean doNeedRefresh() {
		// Reading clears the flag, so a second call right after returns false until the filter
		// manager marks a reload again.
		boolean needRefresh = mFilterManager.isReloadNeeded();		
		mFilterManager.resetReloadNeeded();
		return needRefresh;
	}

	
	public boolean refreshRecomended(){		
		Location location = mFilterManager.getLastQueryLocation();
		// False when no query has been made yet; false also when the current location is unknown.
		if(location == null){
			return false;			
		}
		//check if a location Recommended refresh is needed
		SensorHelper sensorHelper = SensorHelper.getInstance(mContext);
		Location curLocation = sensorHelper.getCurrentLocation();
		if(curLocation == null){
			return false;
		}
		// Location.distanceTo gives meters, truncated here, so 1000.9 m becomes 1000 and returns
		// false while 1001.2 m returns true.
		int distance = (int)curLocation.distanceTo(location);
		return (distance > 1000);		
	}
	
	
	/**
	 * Walks the cursor for uid and returns it positioned on that row, owned by the caller. When
	 * uid is absent or the result is empty the cursor is closed and null returned; a missing ID
	 * column closes it and throws. uid must be non-null, since equals is called on it.
	 */
	public Cursor _getCursorWithPosition(String uid, String selection) {
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(LayarProvider.STREAM_CONTENT_URI, null, selection, null, null);
		int uidIndex = cursor.getColumnIndex(SpotlightItemAlias.ID.column);
		if (uidIndex == -1) {
			cursor.close();
			throw new IllegalArgumentException("There is no UID field in DB");
		}
		if (cursor.moveToFirst()) {
			do {
				String uidAt = cursor.getString(uidIndex);
				if (uid.equals(uidAt)) {
					return cursor;
				}
			} while (cursor.moveToNext());
			cursor.close();
			return null;
		} else {
			cursor.close();
			return null;
		}
	}
	
	public boolean isSearchMode() {
		return mSearching;
	}
	
	public void resetLoading() {
		_updateLoadingStatus(true);
	}
	
	public void downloadContent(DownloadListener<SpotlightItem> listener) {
		synchronized (mDownloadTaskSync) {
			// A call while a task is active is dropped and its listener gets no callback.
			if (mDownloadTask == null || mDownloadTask.isCancelled() || mDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
				mDownloadTask = new GetContentTask(0, listener);
				mDownloadTask.execute();
			}
		}		
	}
	
	/*
	 * Loads the next page of search results or nearby items, if there is one
	 */
	public void loadMore(DownloadListener<SpotlightItem> listener) {
		// hasMore is asked about mode 1 when searching and mode 0 otherwise; with no further page
		// only the placeholder row is removed.
		if (!mSpotlightCommunicator.hasMore(mSearching ? 1 : 0)) {
			_updateLoadingStatus(false);
		} else {
			if (mSearching) {
				// init false keeps the earlier results, so the next page is added to them.
				search(mSearchQuery, listener, false);
			} else {
				downloadContent(listener);
			}
		}
	}
	
	public void search(String query, DownloadListener<SpotlightItem> listener, final boolean init) {
		synchronized (mDownloadTaskSync) {
			// Non-favorite search rows go even if the running task then keeps a new one from
			// starting.
			if (init) {
				_removeSearchResults();
			}
			if (mDownloadTask == null || mDownloadTask.isCancelled() || mDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
				mDownloadTask = new GetContentTask(1, listener);
				mDownloadTask.execute(query);
				// Updated only when a task actually starts.
				mSearchQuery = query;
			}
		}
	}
	
	public void cancel() {
		synchronized (mDownloadTaskSync) {
			// Search results are removed whether or not a task was running.
			_removeSearchResults();
			if (mDownloadTask != null && !mDownloadTask.isCancelled() && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
				mDownloadTask.cancel(true);
				// Clearing the reference at once lets a new task start before the old one's
				// onCancelled runs.
				mDownloadTask = null;
			}
		}
	}
	
	public synchronized void refreshAll(DownloadListener<SpotlightItem> listener) {
		// Cancel first so loadMore can start a new task, and reset the communicator before
		// loadMore asks hasMore.
		cancel();
		mSpotlightCommunicator.reset();
		// In search mode the stream rows are kept; cancel has already removed non-favorite search
		// results.
		if(!mSearching) {
			_removeAll();
		}
		loadMore(listener);
	}
	
	private void _removeAll() {
		final ContentResolver resolver = mContext.getContentResolver();
		// Favorites and notification rows survive; every other row is deleted.
		resolver.delete(LayarProvider.STREAM_CONTENT_URI, SpotlightItemAlias.FAVORITE.column + "=0 AND " + SpotlightItemAlias.ITEM_TYPE.column + "!='" + SpotlightItem.TYPE_NOTIFICATION + "'", null);
		// Favorites are kept, with their init order reset
		ContentValues update = new ContentValues();
		// Kept favorites get the lowest possible value in the column _getCursor orders by.
		update.put(SpotlightItemAlias.INIT.column, Long.MIN_VALUE);
		resolver.update(LayarProvider.STREAM_CONTENT_URI, update, SpotlightItemAlias.FAVORITE.column + "=1", null);
	}
	
	public void removeFavorites(){
		final ContentResolver resolver = mContext.getContentResolver();
		final ContentValues update = new ContentValues();
		update.put(SpotlightItemAlias.FAVORITE.column, 0);
		// Only the flag is cleared; the rows stay in the table.
		resolver.update(LayarProvider.STREAM_CONTENT_URI, update, SpotlightItemAlias.FAVORITE.fullColumn + "=1", null);
	}
	
	public void cleanUpSearch() {
		final ContentResolver resolver = mContext.getContentResolver();
		resolver.delete(LayarProvider.STREAM_CONTENT_URI, SpotlightItemAlias.SEARCH.fullColumn + "=1", null);
	}
	
	public void cleanUp() {
		final ContentResolver resolver = mContext.getContentResolver();

		// Subquery of the first 30 row ids from items in INIT order.
		final String joinTable = "( SELECT " + SpotlightItemAlias._ID.fullColumn + " FROM items ORDER BY " + SpotlightItemAlias.INIT.fullColumn + " LIMIT " + 30 + " )";
		// Non-favorite rows outside those 30 are deleted, so at most 30 non-favorite rows remain
		// besides all favorites.
		resolver.delete(LayarProvider.STREAM_CONTENT_URI, SpotlightItemAlias._ID.fullColumn + " NOT IN " + joinTable + " AND " + SpotlightItemAlias.FAVORITE.fullColumn + "=0", null);
	}
	
	private void _removeSearchResults() {
		final ContentResolver resolver = mContext.getContentResolver();
		// Unlike cleanUpSearch, tests <>0 and spares favorites.
		resolver.delete(LayarProvider.STREAM_CONTENT_URI, SpotlightItemAlias.SEARCH.column + "<>0 AND " + SpotlightItemAlias.FAVORITE.column + "=0", null);
	}
	
	private void _removeTemp() {
		final ContentResolver resolver = mContext.getContentResolver();
		resolver.delete(LayarProvider.STREAM_CONTENT_URI, SpotlightItemAlias.TEMP.column + "=1 AND " + SpotlightItemAlias.FAVORITE.column + "=0", null);
	}
	
	private void _updateLoadingStatus(final boolean status) {
		final ContentResolver resolver = mContext.getContentResolver();
		// Deleting first keeps at most one placeholder row; true then inserts it again.
		resolver.delete(LayarProvider.STREAM_CONTENT_URI, SpotlightItemAlias.selection("-1"), null);
		if (status) {		
			resolver.insert(LayarProvider.STREAM_CONTENT_URI, mTapLoadingValues);
		}
	}
	
	public void saveStreamItem(SpotlightItem item) {
		ContentResolver resolver = mContext.getContentResolver();

		ContentValues values = SpotlightItemAlias.generateValues(item);
		// Search results are plain inserts, so a POI can have both a search row and a nearby row;
		// other items are upserted by their own selection.
		if(item.search) {
			resolver.insert(LayarProvider.STREAM_CONTENT_URI, values);
		} else {
			String selection = SpotlightItemAlias.selection(item);
			ResolverHelper.insertOrUpdate(resolver, LayarProvider.STREAM_CONTENT_URI, values, selection, null);
		}
		
		String type = item.getType();
		// SpotlightPOI.getType returns TYPE_POI, which makes the cast hold; its details go to the
		// second table, upserted by the POI selection arguments.
		if(type.equals(SpotlightItem.TYPE_POI)) {
			SpotlightPOI poiItem = (SpotlightPOI) item;
			ContentValues poiContentValues = SpotlightPoiAlias.generateValues(poiItem);
			String poiSelection = SpotlightPoiAlias.selection();
			String[] poiSelectionArgs = SpotlightPoiAlias.selectionArgs(poiItem); 
			ResolverHelper.insertOrUpdate(resolver, LayarProvider.STREAM_POI_CONTENT_URI, poiContentValues, poiSelection, poiSelectionArgs);
		}
	}

	
	
	public int getAmountItemsNearBy(String layerName, DownloadListener<Object> dListner){
		Location location = mSensorHelper.getCurrentLocation();
		LayerStreamsCountResponse response = mSpotlightCommunicator.getLayerStreamCount(layerName, location.getLatitude(), location.getLongitude());
		// On failure the listener gets the response code and 0 is returned, which looks the same
		// as a real zero count.
		if(response.isSuccessful()){
			return response.count;
		}
		dListner.onDownloadingError(response.getResponseCode());
		return 0;
	}
	
	/**********************************************
	 * 		Feature filter methods
	 **********************************************/
	

	@Override
	public void onSpotlightFilterUpdated() {
		// Same reset refreshAll does before loading.
		mSpotlightCommunicator.reset();
	}
	
	/**********************************************
	 * 		Asynch Task
	 **********************************************/
		
	private class GetContentTask extends AsyncTask<String, Void, Void> implements SpotlightCommunicator.SpotlightPOIsResponseHandler {
		/**
		 * 0 fetches nearby items and 1 runs a search; the same value is passed to hasMore.
		 */
		private final int mMode;
		private final DownloadListener<SpotlightItem> mListener;
		/**
		 * Nonzero start, so when handleResponse never sets it, as with no location or a null
		 * response, onPostExecute reports an error.
		 */
		private int mResponseCode = -4;
		public GetContentTask(int mode, DownloadListener<SpotlightItem> listener) {
			mMode = mode;
			mListener = listener;
		}
		
		@Override
		protected Void doInBackground(String... param) {
			Location location = mSensorHelper.getCurrentLocation();
			
			// Without a location no request is made and mResponseCode keeps its start value.
			if(location != null) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				// Stored so refreshRecomended can measure how far the user has since moved.
				mFilterManager.setLastQueryLocation(latitude, longitude);
				if (mMode == 0) {					
					mSpotlightCommunicator.getNearbyItems(latitude, longitude, this);
				} else {					
					// Search tasks get the query as their only parameter.
					String query = param[0];
					mSpotlightCommunicator.getSearchItems(query, latitude, longitude, this);
				}
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_updateLoadingStatus(true);
			if (mListener != null) {
				mListener.onDownloadingStarted();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			synchronized (mDownloadTaskSync) {
				// Frees the slot so downloadContent or search can start the next task.
				mDownloadTask = null;
				// Any code but 0 is an error: the listener gets it, or with no listener
				// ActivityHelper handles it, and the placeholder is removed.
				if (mResponseCode != 0) {
					if (mListener != null) {
						mListener.onDownloadingError(mResponseCode);
					} else {
						ActivityHelper.downloadErrorHandling(mContext, mResponseCode, true);
					}
					_updateLoadingStatus(false);
				} else {
					// On success the placeholder stays only when the communicator reports another
					// page.
					_updateLoadingStatus(mSpotlightCommunicator.hasMore(mMode));
				}
				if (mListener != null) {
					mListener.onDownloadingEnded();
				}
			}
		}
		
		/**
		 * Doesn't do any locking as this method should only be called after onPreExecute has finished
		 */
		@Override
		protected void onCancelled() {
			// Sends onDownloadingEnded but never onDownloadingError, and keeps the placeholder
			// when more pages remain.
			_updateLoadingStatus(mSpotlightCommunicator.hasMore(mMode));
			if (mListener != null) {
				mListener.onDownloadingEnded();
			}
			super.onCancelled();
		}
		
		@Override
		public void handleResponse(SpotlightPOIsResponse response) {
			ArrayList<SpotlightItem> items = null;
			// A null response leaves both items and the code untouched, so nothing is saved.
			if (response != null) {
				items = response.items;
				mResponseCode = response.getResponseCode();
			}
			
			if (items != null) {
				ContentResolver resolver = mContext.getContentResolver();
				// All items are written in one transaction, closed by stopTransaction after the
				// loop.
				Profiler.TimeProfile profile = ResolverHelper.startTransaction(resolver, TAG + " handleResponse");
				
				for (SpotlightItem item : items) {
					// Find the ones that are search results
					if (1 == mMode) {
						// The search flag makes saveStreamItem insert rather than upsert, and lets
						// _removeSearchResults find these rows later.
						item.search = true;
					}
					
					// Insert the item into the database
					saveStreamItem(item);
				}
				ResolverHelper.stopTransaction(resolver, profile);
				// onDownloaded runs only for code 0; items saved under another code still stay in
				// the table.
				if (mListener != null && mResponseCode == 0) {
					mListener.onDownloaded(items.size());
				}
			}
		}
	}
}
