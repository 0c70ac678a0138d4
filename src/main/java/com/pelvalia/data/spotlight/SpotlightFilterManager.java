/*
 * Holds the Spotlight filter settings, copied from the default shared preferences into public
 * fields, and turns them into SQL selection strings for the local item table. initialize must run
 * with the application context before getInstance, which otherwise throws. Because the instance
 * listens to preference changes, editing a filter key reloads the fields, rebuilds databaseFilter,
 * raises the reload flag and notifies the single listener. Excluded layers live in one preference
 * as comma-joined JSON objects and are parsed again on every read. Builder chains clauses with
 * AND, starting from databaseFilter or an empty string.
 */
package com.pelvalia.data.spotlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.App;
import com.pelvalia.provider.SpotlightItemAlias;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotlightFilterManager implements SharedPreferences.OnSharedPreferenceChangeListener, SpotlightFilters {

	/**
	 * Created once by initialize and kept for the life of the process.
	 */
	private static SpotlightFilterManager sInstance = null;
	private static final String TAG = Logger.generateTAG(SpotlightFilterManager.class);

	public static final String FILTER_SEARCH_OFF = SpotlightItemAlias.SEARCH.fullColumn + "=0";
	/**
	 * Search rows match only when the search column is nonzero and INIT is at least 1000000.
	 */
	public static final String FILTER_SEARCH_ON = SpotlightItemAlias.SEARCH.fullColumn + "<>0 AND " + SpotlightItemAlias.INIT.fullColumn + ">=" + 1000000L;
	public static final String FILTER_FAVORITE_ON = SpotlightItemAlias.FAVORITE.fullColumn + "=1";
	public static final String FILTER_ONLY_POIS = SpotlightItemAlias.ITEM_TYPE.fullColumn + "='" + SpotlightItem.TYPE_POI + "'";
	/**
	 * Keeps every row whose INIT is not Long.MIN_VALUE.
	 */
	public static final String FILTER_OLD_OFF = SpotlightItemAlias.INIT.fullColumn + "!=" + Long.MIN_VALUE;

	public interface SpotlightFilterChangeListener {
		public void onSpotlightFilterUpdated();
	}

	private SharedPreferences mPreferences;
	private SpotlightFilterChangeListener mListener;

	/**
	 * Rebuilt from paid, categories and the excluded layers; it stays empty when none of them
	 * restricts anything.
	 */
	public String databaseFilter = "";
	public String categories = "";
	public String tags = SpotlightFilters.PREF_DEFAULT_TAGS;
	/**
	 * -1 means the default range, so getRangeLimit falls back to serverRange; _initValues
	 * overwrites it with the stored preference, which defaults to 1000.
	 */
	public int range = -1;
	/**
	 * Public and written from outside; used only when range is -1.
	 */
	public int serverRange = 1000;
	public boolean paid = true;
	public String excludeLayers = "";
	public int maxResults = 10;

	/**
	 * Starts true, so the first isReloadNeeded call reports a reload.
	 */
	private Boolean mNeedReload = new Boolean(true);

	private SpotlightFilterManager(final Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mPreferences.registerOnSharedPreferenceChangeListener(this);

		// Fields must be loaded first, since the filter is built from paid, categories and
		// excludeLayers.
		_initValues();
		_generateDatabaseFilter();
	}

	public static SpotlightFilterManager getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("Please call " + SpotlightFilterManager.class + ".initialize(context) before using getInstance()");
		}
		return sInstance;
	}

	public static SpotlightFilterManager initialize(Context context) {
		// Any context other than the application context is rejected, because the instance is kept
		// in a static field.
		if (context.getApplicationContext() != context) {
			throw new IllegalArgumentException("Please use Application Context to initialize");
		}

		// Later calls return the existing instance and ignore the context passed in.
		if (sInstance == null) {
			sInstance = new SpotlightFilterManager(context);
		}

		return sInstance;
	}

	public Builder getEmptyBuilder() {
		return new Builder("");
	}

	public Builder getBuilder() {
		return new Builder(databaseFilter);
	}

	public SpotlightFilterChangeListener getListener() {
		return mListener;
	}

	public void setListener(SpotlightFilterChangeListener listener) {
		mListener = listener;
	}

	public void setLastQueryLocation(final double latitude, final double longitude) {
		SharedPreferences.Editor editor = mPreferences.edit();
		// Stored as whole microdegrees; 52.3731 becomes 52373100, and the cast drops any further
		// fraction toward zero.
		editor.putLong(PREF_LATITUDE, (long) (latitude * 1000000.0));
		editor.putLong(PREF_LONGITUDE, (long) (longitude * 1000000.0));
		editor.commit();
	}

	public Location getLastQueryLocation() {
		final double latitude = mPreferences.getLong(PREF_LATITUDE, 0) / 1000000.0;
		final double longitude = mPreferences.getLong(PREF_LONGITUDE, 0) / 1000000.0;

		Location location = null;
		// (0, 0) means no location has been stored yet
		if (Math.abs(latitude) >= 0.000001 || Math.abs(longitude) >= 0.000001) {
			location = new Location("LastQueryLocation");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
		}

		return location;
	}

	public String getCategories() {
		return mPreferences.getString(PREF_FILTER_CATEGORIES, "");
	}

	public String getTags() {
		return mPreferences.getString(PREF_FILTER_TAGS, PREF_DEFAULT_TAGS);
	}

	public int getRangeLimit() {
		// Adds 20 percent to the active range: with range -1 and serverRange 1000 it returns 1200,
		// and with range 500 it returns 600.
		return Math.round((isRangeLimitDefault() ? serverRange : range) * 1.2f);
	}

	public int getPrefRangeLimit() {
		return mPreferences.getInt(PREF_FILTER_RANGE, PREF_DEFAULT_RANGE);
	}

	public boolean isRangeLimitDefault() {
		return (range == -1);
	}

	public boolean usePaid() {
		return mPreferences.getBoolean(PREF_FILTER_PAID, PREF_DEFAULT_PAID);
	}

	public String getExcludeLayers() {
		return mPreferences.getString(PREF_FILTER_EXCLUDE_LAYERS, PREF_DEFAULT_EXCLUDE_LAYERS);
	}

	public static class ExcludedLayer {
		public String name;
		public String title;
		public int categoryId;

		public ExcludedLayer(String name, String title, int categoryId) {
			this.name = name;
			this.title = title;
			this.categoryId = categoryId;
		}

		public JSONObject toJSON() {
			JSONObject json = new JSONObject();

			try {
				// Any JSONException is swallowed, so a partly filled object can be returned.
				json.put("name", name);
				json.put("title", title);
				json.put("categoryId", categoryId);
			}
			catch (JSONException e) {}

			return json;
		}

		/**
		 * Returns null when name, title or categoryId is missing or has the wrong type.
		 */
		public static ExcludedLayer fromJSON(JSONObject json) {
			try {
				return new ExcludedLayer(json.getString("name"), json.getString("title"), json.getInt("categoryId"));
			}
			catch (JSONException e) {
				Log.e(TAG, "json exception when parsing excluded layers", e);
				return null;
			}
		}
	}

	public ArrayList<ExcludedLayer> getExcludedLayersInfo() {
		return getExcludedLayersInfo(getExcludeLayers());
	}

	public ArrayList<ExcludedLayer> getExcludedLayersInfo(final String excluded) {
		ArrayList<ExcludedLayer> list = new ArrayList<ExcludedLayer>();
		try {
			// An empty string parses as an empty array. A malformed string logs the error and
			// returns the entries parsed so far.
			JSONArray array = new JSONArray("[" + excluded + "]");
			for (int i = 0; i < array.length(); i++) {
				// An entry that lacks a field is skipped.
				ExcludedLayer layer = ExcludedLayer.fromJSON((JSONObject) array.get(i));
				if (layer != null) {
					list.add(layer);
				}
			}

			return list;
		}
		catch (JSONException e) {
			Log.e(TAG, "unexpected error when parsing hidden layers preferences", e);
			return list;
		}
	}

	/**
	 * Plain names joined by commas, used as a URL query value.
	 */
	public String getExcludedLayersAsList() {
		StringBuilder builder = new StringBuilder();
		ArrayList<ExcludedLayer> list = getExcludedLayersInfo();

		for (ExcludedLayer el : list) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(el.name);
		}

		return builder.toString();
	}

	/**
	 * Reparses the preference string on every call; the name comparison also matches when both
	 * names are null.
	 */
	public boolean isExluded(final String layerName) {
		ArrayList<ExcludedLayer> list = getExcludedLayersInfo();

		for (ExcludedLayer el : list) {
			if (TextUtils.equals(el.name, layerName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each name is quoted and escaped with sqlEscapeString, so the result fits inside an SQL IN
	 * list.
	 */
	public String getExcludedLayersAsFilterList() {
		StringBuilder builder = new StringBuilder();
		ArrayList<ExcludedLayer> list = getExcludedLayersInfo();

		for (ExcludedLayer el : list) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(DatabaseUtils.sqlEscapeString(el.name));
		}

		return builder.toString();
	}

	/**
	 * Appends without checking for the name, so the same layer can be stored more than once.
	 */
	public void excludeLayer(final String layerName, final String title, final int categoryId) {
		String layers = getExcludeLayers();

		if (!TextUtils.isEmpty(layers)) {
			layers += ',';
		}

		layers += new ExcludedLayer(layerName, title, categoryId).toJSON();

		mPreferences.edit().putString(PREF_FILTER_EXCLUDE_LAYERS, layers).commit();
	}

	/**
	 * Drops every entry with that name and rewrites the rest; entries that could not be parsed are
	 * dropped too.
	 */
	public void removeFromExluded(final String layerName) {
		String newList = "";
		ArrayList<ExcludedLayer> layers = getExcludedLayersInfo();
		for (ExcludedLayer el : layers) {
			if (!TextUtils.equals(el.name, layerName)) {
				if (!TextUtils.isEmpty(newList)) {
					newList += ',';
				}
				newList += el.toJSON();
			}
		}

		mPreferences.edit().putString(PREF_FILTER_EXCLUDE_LAYERS, newList).commit();
	}

	/**
	 * Empty or a first entry of "0" means all categories; "0,3" gives true and "3,5" gives false.
	 */
	public boolean isAllCategories() {
		if (TextUtils.isEmpty(categories)) {
			return true;
		}

		String[] cats = categories.split(",");
		return "0".equals(cats[0]);
	}

	/**
	 * Joins up to three clauses with AND; with paid true, no categories and no excluded layers the
	 * filter is the empty string.
	 */
	private void _generateDatabaseFilter() {
		StringBuilder builder = new StringBuilder();

		if (!paid) {
			builder.append(SpotlightItemAlias.PRICED.column);
			builder.append("=0");
		}

		if (!isAllCategories()) {
			if (builder.length() != 0) {
				builder.append(" AND ");
			}
			builder.append(SpotlightItemAlias.CATEGORY_ID.column);
			builder.append(" IN (");
			builder.append(getCategories());
			builder.append(")");
		}

		if (!TextUtils.isEmpty(excludeLayers)) {
			if (builder.length() != 0) {
				builder.append(" AND ");
			}
			builder.append(SpotlightItemAlias.LAYER_NAME.fullColumn);
			builder.append(" NOT IN (");
			builder.append(getExcludedLayersAsFilterList());
			builder.append(")");
		}

		databaseFilter = builder.toString();
	}

	private void _initValues() {
		categories = getCategories();
		tags = getTags();
		range = getPrefRangeLimit();
		paid = usePaid();
		excludeLayers = getExcludeLayers();
	}

	/**
	 * The order matters: fields are reloaded, then the filter is rebuilt, so the listener already
	 * sees the new databaseFilter.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (_isFilterKey(key)) {
			synchronized (mNeedReload) {
				mNeedReload = true;
				_initValues();

				_generateDatabaseFilter();

				if (mListener != null) {
					mListener.onSpotlightFilterUpdated();
				}
			}
		}
	}

	public boolean isReloadNeeded() {
		synchronized (mNeedReload) {
			return mNeedReload;
		}
	}

	public void resetReloadNeeded() {
		synchronized (mNeedReload) {
			mNeedReload = false;
		}
	}

	/**
	 * Only these five keys count as filter keys; changes to any other key leave the fields and the
	 * flag unchanged.
	 */
	private boolean _isFilterKey(String key) {
		return (PREF_FILTER_CATEGORIES.equals(key) || PREF_FILTER_EXCLUDE_LAYERS.equals(key) || PREF_FILTER_RANGE.equals(key) || PREF_FILTER_PAID.equals(key) || PREF_FILTER_MAX_RESULTS.equals(key));
	}

	/**
	 * Instances come from getBuilder, getEmptyBuilder or extend, since the constructor is private.
	 */
	public static class Builder {
		private StringBuilder mFilterBuilder;

		private Builder(String filter) {
			mFilterBuilder = new StringBuilder(filter);
		}

		public String build() {
			// Adds the non-fake selection, then restricts the result to unowned rows or rows owned
			// by the current user.
			fixLinks().append(SpotlightItemAlias.fakeSelection(false, false));
			owner();

			return mFilterBuilder.toString();
		}

		/**
		 * Wraps everything so far in parentheses and ORs the fake selection, giving for example
		 * "(A AND INIT!=MIN AND (owner...)) OR fake".
		 */
		public String buildWithFake(final boolean distNeedFix) {
			fixLinks().append(FILTER_OLD_OFF);
			owner();

			mFilterBuilder.insert(0, "(");
			mFilterBuilder.append(") OR ");
			mFilterBuilder.append(SpotlightItemAlias.fakeSelection(true, distNeedFix));

			return mFilterBuilder.toString();
		}

		public String buildFavorite() {
			favorite();

			return mFilterBuilder.toString();
		}

		public String buildPOIsOnly() {
			poisOnly();
			return mFilterBuilder.toString();
		}

		public static Builder extend(String filter) {
			return new Builder(filter);
		}

		public Builder append(String filter) {
			fixLinks().append(filter);
			return this;
		}

		public Builder poisOnly() {
			fixLinks().append(FILTER_ONLY_POIS);
			return this;
		}

		public Builder favorite() {
			fixLinks().append(FILTER_FAVORITE_ON);
			return this;
		}

		public Builder owner() {
			// With no logged-in user only unowned rows match; otherwise the username is escaped
			// before it goes into the SQL.
			StringBuilder owner = new StringBuilder(SpotlightItemAlias.OWNER.fullColumn + " IS NULL");

			final String username = App.getUserManager().getUsername();
			if (username != null) {
				owner.append(" OR " + SpotlightItemAlias.OWNER.fullColumn + "=" + DatabaseUtils.sqlEscapeString(username));
			}

			fixLinks().append("(" + owner.toString() + ")");

			return this;
		}

		public Builder search(boolean on) {
			fixLinks().append(on ? FILTER_SEARCH_ON : FILTER_SEARCH_OFF);

			return this;
		}

		/**
		 * Puts " AND " before a new clause only when text is already present, so the first clause
		 * has no leading AND.
		 */
		private StringBuilder fixLinks() {
			if (mFilterBuilder.length() == 0) {
				return mFilterBuilder;
			}
			else {
				return mFilterBuilder.append(" AND ");
			}
		}
	}
}
