package com.pelvalia.data.layer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.pelvalia.util.Logger;

import java.util.HashMap;

/**
 * The purpose of this class is for cache layers page
 * Contain only "get" "set" methods.
 *
 */

public class LayerCacheManager implements LayerSections, LayersType {
    
    private static final String TAG = Logger.generateTAG(LayerCacheManager.class);
    /**
     * Prefix of every cache key in SharedPreferences
     */
    private static final String PREF_KEY = "PREFS_LAYERS_CACHE";
    /**
     * Name of SharedPreferences file. Uses the simple name of this class
     */
    private static final String PREF_FILE_NAME = LayerCacheManager.class.getSimpleName();
    /**
     * Key that contains the name of the first featured layer
     */
    private static final String PREF_FIRST_FEATURED_LAYER = "PREFS_LAYERS_CACHE_first_featured_layer_name";
    
    
    /**
     * Whether the bookmarks are initialized
     */
    public boolean isBookmarksInitialized = false;

    /**
     * Interval for force refresh (milliseconds)
     */
    private static final long REFRESH_INTERVAL = 1000 * 60 * 60;
    /**
     * Distance for force refresh (meters)
     */
    private static final long REFRESH_DISTANCE = 1000;
    /**
     * Map of layers type to its SharedPreferences file
     */
    private final HashMap<String, SharedPreferences> mPrefs = new HashMap<String, SharedPreferences>();
    /**
     * Map of full preference key to last update time
     * 
     * Consist only last value of key in shared preference
     */
    private final HashMap<String, Long> mLastUpdateTime = new HashMap<String, Long>();
    /**
     * Map of full preference key to pair of latitude and longitude
     * 
     * Consist only last value of key in shared preference
     */
    private final HashMap<String, LocationPair> mLastLocation = new HashMap<String, LocationPair>();
    /**
     * Map of full preference key to the last page key token.
     * The map only contains the last page key. For reading a different page key the preference file
     * has to be loaded.
     */
    private final HashMap<String, String> mLastPageKey = new HashMap<String, String>();
    
    /**
     * The purpose of this attribute is for knowing was really update of cached layers or not
     */
    private boolean doNeedUpdateCache;
    /**
     * Store application's context
     */
    private final Context mContext;
    /**
     * Shared preferences for initializes and get preferences
     */
    private final SharedPreferences mGeneralPrefs;
    /**
     * Editor of the general shared preferences
     */
    private final SharedPreferences.Editor mGeneralEditor;
    
    /**
     * Reused location instance returned by getLastLocation
     */
    private Location mLocation = new Location(TAG);
    
    /**
     * Keeps a single editor on the general preferences file. Every general write goes through it
     * under the class lock, so two instances of this class never interleave their puts and
     * commits.
     */
    public LayerCacheManager(Context context) {
        doNeedUpdateCache = false;
        mContext = context;

        mGeneralPrefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        mGeneralEditor = mGeneralPrefs.edit();
        

        // Must run after mGeneralPrefs is assigned, because init reads the bookmarks flag from it.
        init();
    }

    private void init() {
        isBookmarksInitialized = mGeneralPrefs.getBoolean("PREFS_BOOKMARKS_INITIALIZED", false);
    }
    
    
    /**
     * Return SharedPreferences object.
     * Return the instance of SharedPrefernces. If one doesn't exist with 'type' name, a new one is created
     * 
     * SharedPreferences class can save key-value data.
     * 
     * @param type (String)
     * @return
     */
    private SharedPreferences getPrefs(String type) {
        SharedPreferences prefs;
        // Each selector type gets its own preferences file named "<PREF_FILE_NAME>.<type>". For
        // example, type "local" uses the file "LayerCacheManager.local". The handle is opened once
        // and then reused from the map.
        if (!mPrefs.containsKey(type)) {
            prefs = mContext.getSharedPreferences(PREF_FILE_NAME + "." + type, Context.MODE_PRIVATE);
            mPrefs.put(type, prefs);
        } else {
            prefs = mPrefs.get(type);
        }
        return prefs;
    }
    
    
    /**
     * Set the first featured layer
     * @param name    name of first featured layer 
     */
    public void setFirstFeaturedLayerName(String name) {
        // Locks the class, not the instance, because mGeneralEditor writes to a file that all
        // instances share.
        synchronized (LayerCacheManager.class) {
            mGeneralEditor.putString(PREF_FIRST_FEATURED_LAYER, name);
            mGeneralEditor.commit();
        }
    }
    
    /**
     * Get the first featured layer name
     * @return
     */
    public String getFirstFeaturedLayerName() {
        return mGeneralPrefs.getString(PREF_FIRST_FEATURED_LAYER, null);
    }
    
    /**
     * Set and store whether the bookmarks are initialized
     * @param isBookmarksInitialized
     */
    public void setBookmarksInitializes(boolean isBookmarksInitialized) {
        this.isBookmarksInitialized = isBookmarksInitialized;
        synchronized (LayerCacheManager.class) {
            mGeneralEditor.putBoolean("PREFS_BOOKMARKS_INITIALIZED", isBookmarksInitialized);
            mGeneralEditor.commit();
        }
    }
    
    /**
     * set the page token for a given layers selector category.
     * 
     * The page token is used for the next page retrieval.
     */
    public void setPageKey(LayersSelector selector, String pageKey) {
        
        String prefKey = getPagePrefKey(selector);
        
        // Set last value in map structure
        mLastPageKey.put(prefKey, pageKey);
        // Initialize shared preferences
        SharedPreferences.Editor editor = getPrefs(selector.type).edit();
 
        // Set preferences
        editor.putString(prefKey, pageKey);
        
        synchronized (this) {
            editor.commit();
        }
    }
    
    /**
     * get the page token for a given layers selector category.
     * 
     * The page token is used for the next page retrieval.
     */
    public String getPageKey(LayersSelector selector) {
        
        String prefKey = getPagePrefKey(selector);
        // A key missing from the map means the file has not been read yet. A stored null is still
        // a present key, so a null page key does not cause a second read on every call.
        if (!mLastPageKey.containsKey(prefKey)) {
            initPageKey(selector);
        }
        return mLastPageKey.get(prefKey);
    }
    /**
     * Location parameter to save
     * @param selector (LayersSelector)
     * @param location (android.location.Location). Location to save
     */
    public void setLastLocation(LayersSelector selector, Location location) {
        // A null location is ignored, so the previously stored location stays.
        if (location != null) {
            setLastLocation(selector, location.getLatitude(), location.getLongitude());
        }
    }
    
    /**
     * Location parameter to save (use directly latitude and longitude)
     * @param selector (LayersSelector)
     * @param lat (double). Latitude to save
     * @param lon (double). Longitude to save
     */
    public void setLastLocation(LayersSelector selector, double lat, double lon) {
        String prefKey = getLocationPrefKey(selector);
      
        // The map keeps the full double precision, but the file only stores floats. After a reload
        // the coordinates may differ by a few metres from what was set.
        mLastLocation.put(prefKey,new LocationPair(lat, lon));
        SharedPreferences.Editor editor = getPrefs(selector.type).edit();

        editor.putFloat(prefKey + "_LAT",  (float) lat);
        editor.putFloat(prefKey + "_LON",  (float) lon);
        
        synchronized (this) {
            editor.commit();
        }
    }
    

    /**
     * Getter from location
     * 
     * @param selector (LayerSelector)
     * @return (android.location.Location)
     */
    public Location getLastLocation(LayersSelector selector) {
        // mLocation is one shared instance returned to every caller. The lock only guards filling
        // it in. A caller that keeps the result will see it change on the next call.
        synchronized (mLocation) {
            String prefKey = getLocationPrefKey(selector);
                if (!mLastLocation.containsKey(prefKey)) {
                    initLocation(selector);
                }
                
                LocationPair location = mLastLocation.get(prefKey);
                // Never true after initLocation, which always stores a pair. An unsaved location
                // reads back as Float.MAX_VALUE coordinates, not null.
                if (location == null) {
                    return null;
                }
                
                mLocation.setLatitude(location.lat);
                mLocation.setLongitude(location.lon);
                
                return mLocation;
        }
    }
    
    /**
     * Set last update time of the given selector to now
     * 
     * @param selector (LayerSelector)
     */
    public void setLastUpdateTime(LayersSelector selector) {
        long time = System.currentTimeMillis();
        setLastUpdateTime(selector, time);
    }
    
    public void setLastUpdateTime(LayersSelector selector, long time) {
        
        String prefKey = getUpdatePrefKey(selector);
        SharedPreferences.Editor editor = getPrefs(selector.type).edit();
        
        mLastUpdateTime.put(prefKey, time);

        // Write updates to the preferences
        editor.putLong(prefKey, time);
        
        synchronized (this) {
            editor.commit();
        }
        
    }

    
    public void deleteLastUpdateTime(LayersSelector selector) {
        // Zero marks the entry as never updated, so needUpdate returns true until the entry is set
        // again.
        setLastUpdateTime(selector, 0);
    }
    
    /**
     * Get last update time of the give selector
     * 
     * @param selector (LayersSelector)
     * @return (long)
     */
    public long getLastUpdatetime(LayersSelector selector) {
        String prefKey = getUpdatePrefKey(selector);
        if (!mLastUpdateTime.containsKey(prefKey)) {
            initUpdate(selector);
        }
        // Unboxing is safe here because initUpdate always puts a value, defaulting to 0.
        return mLastUpdateTime.get(prefKey);
    }
    
    /**
     * Check reflash time for points
     * 
     * @param selector (LayersSelector) 
     * @return (boolean) 
     */
    public boolean needUpdate(LayersSelector selector) {
        long lastUpdate = getLastUpdatetime(selector);
        long now = System.currentTimeMillis();
        // A stored time of 0 makes the difference equal the current epoch time, which is always
        // above REFRESH_INTERVAL (3,600,000 ms, one hour).
        return (now - lastUpdate) > REFRESH_INTERVAL;
    }

    /**
     * Check refresh time and refresh distance for points
     * 
     * @param selector (LayersSelector) 
     * @return (boolean) 
     */
    public boolean needUpdate(LayersSelector selector, Location lastSendLocation) {
        // Check reflash time for point
        boolean needUpdate = needUpdate(selector);
        // If don't need to update
        if (!needUpdate) {
            // Last send location is null
            if (lastSendLocation == null) {
                // Without a sent location, only the time rule decides.
                needUpdate = false;
            } else {
                // Latest location is null
                Location latestLocation = getLastLocation(selector);
                if (latestLocation == null) {
                    return true;
                }
                // Check distance for refresh
                int difference = (int) (lastSendLocation.distanceTo(latestLocation));
                // Moving 1000 m or more from the cached location triggers a refresh. For example,
                // 999 m gives no refresh and 1000 m gives one.
                if (difference < REFRESH_DISTANCE) {
                    needUpdate = false;
                } else {
                    needUpdate = true;
                }
            }
        }
        return needUpdate;
    }

    /**
     * Getter. Get status is needed update cached layers or not
     * 
     * @return boolean
     */
    @Deprecated
    public boolean cachedLayersNeedUpdate() {
        return doNeedUpdateCache;
    }
    
    /**
     * Clear the cached state of layers of the given type
     * 
     */
    public void reset(String type) {
        if (type != null) {
            synchronized (this) {
                SharedPreferences.Editor editor = getPrefs(type).edit();
                // Only the file of the given type is cleared, but the next lines empty the maps
                // for every type. Other types will simply reload their values from their files.
                editor.clear().commit();
            }
            mLastUpdateTime.clear();
            mLastLocation.clear();
            mLastPageKey.clear();
        }
    }

    /**
     * Turn the reflash state of layers for all
     * 
     */
    public void reset() {
        
        // The general file is cleared here as well, so the first featured layer name and the
        // bookmarks flag are lost. isBookmarksInitialized keeps its in-memory value until
        // setBookmarksInitializes is called again.
        doNeedUpdateCache = true;
        
        synchronized (this) {
            SharedPreferences.Editor generalEditor = mGeneralPrefs.edit();
            // Remove all values from preferences
            generalEditor.clear().commit();
            
            // The type names are listed by hand. A type not listed here keeps its file after a
            // full reset.
            SharedPreferences.Editor featuredEditor = getPrefs("featured").edit();
            // Remove all values from preferences
            featuredEditor.clear().commit();

            SharedPreferences.Editor localEditor = getPrefs("local").edit();
            // Remove all values from preferences
            localEditor.clear().commit();

            SharedPreferences.Editor popularEditor = getPrefs("popular").edit();
            // Remove all values from preferences
            popularEditor.clear().commit();

            SharedPreferences.Editor categoryEditor = getPrefs("category").edit();
            // Remove all values from preferences
            categoryEditor.clear().commit();

            SharedPreferences.Editor myEditor = getPrefs("my").edit();
            // Remove all values from preferences
            myEditor.clear().commit();
        }
        
        // clear all arrays without checking if the preferences have attribute at all
        mLastUpdateTime.clear();
        mLastLocation.clear();
        mLastPageKey.clear();
        
    }

    
    /**
     * Internal method.
     * Initialize timeRefresh of selector's category by its SharedPreference
     * 
     * @param selector (LayersSelector)
     */
    private void initUpdate(LayersSelector selector) {
        String prefKey = getUpdatePrefKey(selector);
        mLastUpdateTime.put(prefKey, getPrefs(selector.type).getLong(prefKey, 0));
    }

    /**
     * Internal method.
     * Initialize location of selector's category by its SharedPreference
     * 
     * @param selector (LayersSelector)
     */
    private void initLocation(LayersSelector selector) {
        String prefKey = getLocationPrefKey(selector);
        
        // Float.MAX_VALUE is the value stored when no location was saved, since the cache has no
        // null location.
        double lat = getPrefs(selector.type).getFloat(prefKey + "_LAT", Float.MAX_VALUE);
        double lon = getPrefs(selector.type).getFloat(prefKey + "_LON", Float.MAX_VALUE);
        
        mLastLocation.put(prefKey, new LocationPair(lat, lon));
    }
    
    /**
     * Internal method.
     * Initialize page key for a specific category by its SharedPreference
     * 
     * @param selector (LayersSelector)
     */
    private void initPageKey(LayersSelector selector) {
        String prefKey = getPagePrefKey(selector);
        mLastPageKey.put(prefKey, getPrefs(selector.type).getString(prefKey, null));
    }
    
    /**
     * Static method.
     * Return key for category's time
     * 
     * @param selector (LayersSelector)
     * @return (String)
     */
    private static String getUpdatePrefKey(LayersSelector selector) {
        // The key is built from type, subsection, optional category and a suffix. For example,
        // type "local", subsection 2 and no category give "PREFS_LAYERS_CACHE_local_2_UPDATE". A
        // null category and a missing category produce the same key.
        return PREF_KEY + "_" + selector.type + "_" + selector.subsection + ((selector.category != null) ? "_" + selector.category : "") + "_UPDATE";
    }
    
    /**
     * Static method.
     * Return key for category's location
     * 
     * @param selector (LayersSelector)
     * @return (String)
     */
    private static String getLocationPrefKey(LayersSelector selector) {
        return PREF_KEY + "_" + selector.type + "_" + selector.subsection + ((selector.category != null) ? "_" + selector.category : "") + "_LOCATION";
    }
    
    /**
     * Static method.
     * Return key for category's page
     * 
     * @param selector (LayersSelector)
     * @return (String)
     */
    private static String getPagePrefKey(LayersSelector selector) {
        return PREF_KEY + "_" + selector.type + "_" + selector.subsection + ((selector.category != null) ? "_" + selector.category : "") + "_PAGE";
    }
    
    /**
     * Inner class. Use for save location
     *
     */
    private class LocationPair {
        public double lon;
        public double lat;

        public LocationPair(double lat, double lon) {
            this.lon = lon;
            this.lat = lat;
        }
    }
}
