/*
 * Keeps a local copy of the category list in a content provider and syncs it from the server.
 * downloadCategories sends a GET request carrying a stored modification timestamp.
 * downloadAndSaveCategories then replaces every stored row with the reply inside a provider
 * transaction and records the reply's timestamp and icon base URL in shared preferences. The query
 * methods read the rows back sorted by name. refresh resets the timestamps to 0 and starts at most
 * one background RefreshTask at a time, guarded by mRefreshTaskSync.
 */
package com.pelvalia.data.category;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvalia.App;
import com.pelvalia.data.Response;
import com.pelvalia.provider.CategoriesAlias;
import com.pelvalia.provider.LayarProvider;
import com.pelvalia.provider.ResolverHelper;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Profiler;
import com.pelvalia.util.UriHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryManager
{
    public static final String TAG = "layar." + CategoryManager.class.getSimpleName();
    /**
     * The <lang> segment is passed through UriHelper.fixLanguage before the request is built.
     */
    public static final String CATEGORIES_URL = "/category/api/all/<lang>/";
    /**
     * Returned by getCategoryBaseURL until a successful download stores the server's base URL.
     */
    public static final String DEFAULT_ICONS_BASE_URL = "http://content.arbrowser.example/static/category_icons/";

    private Context mContext;
    private SharedPreferences mPreferences;
    private RefreshTask mRefreshTask;
    /**
     * Lock for reading and replacing mRefreshTask; both refresh and RefreshTask.onPostExecute take
     * it.
     */
    private final Object mRefreshTaskSync = new Object();

    public CategoryManager(Context context)
    {
        mContext = context;
    }

    /**
     * @return the file path of the cached icon for the specified category 
     */
    public static String getCategoryFilePath(int categoryID, int size)
    {
        // Uses the same name pattern iconURLFor appends to the base URL; category 7 at size 32
        // gives icon_7_32.png.
        return "icon_"+categoryID+"_"+size+".png";
    }

    public void setCategoryBaseURL(String categoryBaseURL)
    {
        // commit writes synchronously, so iconURLFor sees the new base immediately after this
        // returns.
        getPreferences().edit().putString("categories.base.url", categoryBaseURL).commit();
    }

    public String getCategoryBaseURL()
    {
        return getPreferences().getString("categories.base.url", DEFAULT_ICONS_BASE_URL);       
    }

    public String iconURLFor(int categoryID, int size)
    {
        // Plain concatenation, so the stored base URL must end with a slash to form a valid path.
        return getCategoryBaseURL()+"icon_"+categoryID+"_"+size+".png";
    }

    private SharedPreferences getPreferences()
    {
        if (mPreferences == null)
            mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        return mPreferences;
    }    

    public ArrayList<Category> categoryList()
    {
        ArrayList<Category> retval = new ArrayList<Category>();

        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(LayarProvider.CATEGORIES_CONTENT_URI, CategoriesAlias.projection(), null, null, CategoriesAlias.NAME.fullColumn + " ASC");

        // Rows arrive sorted by name ascending, and each one becomes a Category object in that
        // order.
        while (c.moveToNext())
        {
            Category entry = CategoriesAlias.createObject(c);
            retval.add(entry);
        }
        c.close();

        return retval;
    }

    public String getCategoryName(int id)
    {
        ContentResolver resolver = mContext.getContentResolver();
        String selection = CategoriesAlias.ID.fullColumn + " == " + id;
        Cursor c = resolver.query(LayarProvider.CATEGORIES_CONTENT_URI, new String[] {CategoriesAlias.NAME.name()}, selection, null, null);

        // The empty string, not null, is returned when no row has the given id.
        String retval = "";
        if (c.moveToNext())
            retval = ResolverHelper.getColumnString(c, CategoriesAlias.NAME.column);

        c.close();

        return retval;        
    }

    /**
     * Returns the number of locally stored categories.
     */
    public int categoryCount()
    {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(LayarProvider.CATEGORIES_CONTENT_URI, CategoriesAlias.projection(), null, null, CategoriesAlias.NAME.fullColumn + " ASC");
        int count = c.getCount();
        c.close();

        return count;
    }

    /**
     * The caller owns the returned cursor and must close it, unlike the other query methods, which
     * close theirs.
     */
    public Cursor categoryCursor()
    {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor retval = resolver.query(LayarProvider.CATEGORIES_CONTENT_URI, CategoriesAlias.projection(), null, null, CategoriesAlias.NAME.fullColumn + " ASC");

        return retval;
    }

    /**
     * Updates the local list of categories with the last version fetched from the server 
     */
    public CategoriesResponse downloadAndSaveCategories()
    {
        // Passing false sends the full-update timestamp.
        CategoriesResponse response = downloadCategories(false);

        if (response.isSuccessful())
        {
            setCategoryBaseURL(response.baseURL);

            ContentResolver resolver = mContext.getContentResolver();
            Profiler.TimeProfile profile = ResolverHelper.startTransaction(resolver, TAG+" downloadAndSaveCategories");

            // Deleting every row before inserting makes the table an exact copy of the reply, so a
            // reply with zero categories leaves it empty.
            resolver.delete(LayarProvider.CATEGORIES_CONTENT_URI, null, null);

            for (Category category : response.categories)
            {
                ContentValues values = CategoriesAlias.generateValues(category);
                resolver.insert(LayarProvider.CATEGORIES_CONTENT_URI, values);
            }

            ResolverHelper.stopTransaction(resolver, profile);

            SharedPreferences.Editor editor = getPreferences().edit();

            // Both keys get the same value, so the next request sends the same modified_at
            // whichever ignoreCount is used.
            editor.putLong("prefs.last.categories.text.update", response.modifiedAt);
            editor.putLong("prefs.last.categories.full.update", response.modifiedAt);

            editor.commit();
        }

        return response;
    }

    /**
     * Resets the last update time so the list of categories is always fetched from the server
     */
    public void refreshLastUpdatePreference()
    {
        SharedPreferences.Editor editor = getPreferences().edit();

        // A zero timestamp sends modified_at=0 on the next download and makes needUpdate return
        // true.
        editor.putLong("prefs.last.categories.text.update", 0);
        editor.putLong("prefs.last.categories.full.update", 0);

        editor.commit();
    }

    /**
     * Gets the category list from the server
     */
    public CategoriesResponse downloadCategories(boolean ignoreCount)
    {
        try
        {
            // When offline, no request is made and control falls through to the -10 result.
            if (App.isOnline())
            {
                UriHelper	uriHelper = UriHelper.getInstance();
                Uri.Builder builder = new Uri.Builder();
                builder.path(uriHelper.fixLanguage(CATEGORIES_URL));
                builder.appendQueryParameter("ignore_count", Boolean.toString(ignoreCount));

                // ignoreCount selects which stored timestamp is sent: true reads the text key,
                // false the full key, and both default to 0.
                long timestamp = getPreferences().getLong(ignoreCount ? "prefs.last.categories.text.update" : "prefs.last.categories.full.update", 0);

                builder.appendQueryParameter("modified_at", Long.toString(timestamp));
                uriHelper.appendBasicParams(builder);

                String url = builder.build().toString();
                HttpGet method = new HttpGet(url);
                // The built URL holds only path and query, so HttpManager is given the host
                // separately.
                HttpHost host = new HttpHost("content.arbrowser.example");

                HttpResponse response = HttpManager.execute(host, method);

                // Any non-200 status maps to code -1 without the body being read.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                    String sResponse = HttpManager.responseAsString(url, response);

                    JSONObject jObject = new JSONObject(sResponse);

                    return CategoriesResponse.parseCategories(jObject);
                }
                else
                {    
                    return new CategoriesResponse(-1);
                }
            }
        }
        catch (JSONException e) 
        {
            // -3 covers malformed JSON and missing required keys in parseCategories.
            return new CategoriesResponse(-3);
        }
        catch (IOException e)
        {   
            Log.e(TAG, "Error in communication with server when getting Spotlight POIs", e);
            // -2 covers network failures while executing or reading the request.
            return new CategoriesResponse(-2);
        }

        // not online
        return new CategoriesResponse(-10);
    }

    public boolean needUpdate()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Reads only the text-update key. A stored 0 (never saved, or reset) means the epoch,
        // which is before today's midnight, so the result is true.
        long nextUpdate = pref.getLong("prefs.last.categories.text.update", 0);

        Date lastUpdate = new Date(nextUpdate);
        Date today = new Date();
        // Truncates the current local time to midnight. A last update at 23:00 yesterday is before
        // that midnight, so this returns true; one made earlier today returns false.
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);

        return today.after(lastUpdate);
    }

    public void refresh()
    {
        // Remove the stored last-update date to force a full refresh of the categories.
        this.refreshLastUpdatePreference();

        // A new task starts only when none exists or the previous one has finished, so repeated
        // calls during a download start no second download. The preference reset above still runs
        // on every call.
        synchronized (mRefreshTaskSync)
        {
            if (mRefreshTask == null || mRefreshTask.getStatus() == AsyncTask.Status.FINISHED)
            {
                mRefreshTask = new RefreshTask();
                mRefreshTask.execute();
            }
        }
    }

    public class RefreshTask extends AsyncTask<Void, Void, Response>
    {
        @Override
        protected Response doInBackground(Void... params)
        {
            // Runs on a background thread, so the provider writes and preference commits happen
            // off the UI thread.
            return downloadAndSaveCategories();
        }

        @Override
        protected void onPostExecute(Response result)
        {
            super.onPostExecute(result);

            synchronized (mRefreshTaskSync) 
            {
                // Cleared under the same lock that refresh uses, so the next refresh creates a
                // fresh task.
                mRefreshTask = null;
            }
        }
    }



}
