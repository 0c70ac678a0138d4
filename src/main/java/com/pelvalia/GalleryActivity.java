/*
 * Shows a catalog screen with a search widget and a two-group expandable list. Group 0 holds
 * navigation tabs: fixed featured, popular and new entries, one entry per variant, and a developer
 * entry for developer users. Group 1 holds categories. Each resume rebuilds the tabs and starts a
 * RefreshTask, which loads variants and downloads categories in the background, then rebuilds the
 * tabs again and fills the category group. The mRefreshTask field, guarded by synchronizing on the
 * activity, lets only one refresh run at a time, and onPause cancels it.
 */
package com.pelvalia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.pelvalia.adapters.GalleryExpandableAdapter;
import com.pelvalia.data.category.CategoriesResponse;
import com.pelvalia.data.category.Category;
import com.pelvalia.data.category.CategoryManager;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.layer.LayersType;
import com.pelvalia.data.layer.OpenLayerTask;
import com.pelvalia.data.variants.Variant;
import com.pelvalia.data.variants.VariantsManager;
import com.pelvalia.provider.CategoriesAlias;
import com.pelvalia.provider.LayarProvider;
import com.pelvalia.ui.SearchWidget;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

public class GalleryActivity extends OurActivity implements LayersType, ExpandableListView.OnChildClickListener
{
    public static final String EXTRA_MOVE_TO_SCAN = "move:scan";
    private static final String TAG = Logger.generateTAG(GalleryActivity.class);
    
    private static final int DIALOG_INTRO = 1000;

    /**
     * Holds the running refresh, or null when none runs; it is read and written only inside blocks
     * synchronized on this activity, so refresh, onPause and onPostExecute all see one value.
     */
    private RefreshTask mRefreshTask;

    private SearchWidget viewSearch;
    private ExpandableListView viewList;

    private GalleryExpandableAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.catalog);
        
        PreferenceManager.getDefaultSharedPreferences(this);
        
        viewSearch = (SearchWidget) findViewById(R.id.searchWidget);
        viewSearch.setSearchListener(new SearchWidget.SearchListener() {
            
            @Override
            public void onSearch(View view, String query)
            {
                // TextUtils.isEmpty rejects both null and empty queries, so only real text starts
                // SearchLayersActivity, under the "search:query" extra.
                if (!TextUtils.isEmpty(query))
                {
                    final Intent search = new Intent(GalleryActivity.this, SearchLayersActivity.class);
                    search.putExtra("search:query", query);
                    helper.startActivity(search);
                }
            }
            
            @Override
            public void onScan(View view)
            {
                // The task gets the activity as its Context and starts ScanActivity from its
                // onPostExecute.
                new OpenScanTask(GalleryActivity.this).execute();
            }
            
            @Override
            public void onCancel(View view)
            {
            }
        });
        
        viewList = (ExpandableListView) findViewById(android.R.id.list);
        mAdapter = new GalleryExpandableAdapter(this);
        viewList.setAdapter(mAdapter);
        // Only the tab group is expanded here; the category group is expanded once a refresh
        // delivers categories.
        viewList.expandGroup(0);
        viewList.setOnChildClickListener(this); 
    }

    @Override
    public boolean useNavigationBar()
    {
        // The navigation bar is hidden while LayerManager is in its add-favorite mode.
        return !LayerManager.ADD_FAVORITE_MODE;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Tabs are rebuilt on each resume, so a change in login or developer status since the last
        // visit shows before the refresh finishes.
        onPrepareTabList();
        viewSearch.reset();
        refresh();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Cancelling and clearing under the same lock as refresh lets the next onResume start a
        // fresh task; a cancelled AsyncTask skips onPostExecute, so it will not touch the list
        // after pause.
        synchronized (this)
        {
            if(mRefreshTask != null)
            {
                mRefreshTask.cancel(true);
                mRefreshTask = null;
            }
        }
    }

    protected void onPrepareTabList()
    {
        // The list is cleared first because this runs on every resume and again after each
        // refresh; without it the tabs would pile up.
        mAdapter.clearTabs();
        mAdapter.addTab("featured", R.drawable.icon_favorites, R.string.gallery_featured, FeaturedListActivity.class);
        mAdapter.addTab("popular", R.drawable.icon_popular, R.string.gallery_polular, PopularListActivity.class);
        mAdapter.addTab("new", R.drawable.icon_new, R.string.gallery_new, NewLayersActivity.class);
        
        setFeaturedIcon();
        VariantsManager variantsManager = App.getVariantsManager();
        ArrayList<Variant> variants = variantsManager.getVariants();
        final int size = variants.size();
        // Each variant becomes a tab keyed "variant" plus its name, carrying the name and heading
        // as variantId and variantName extras for VariantDetailsActivity.
        for (int i = 0; i < size; i++)
        {
            Variant variant = variants.get(i);
            Bundle bundle = new Bundle();
            bundle.putString("variantId", variant.name);
            bundle.putString("variantName", variant.heading);
            mAdapter.addTab(new GalleryExpandableAdapter.TabListItem("variant" + variant.name, variant.image,
                            variant.heading , VariantDetailsActivity.class, bundle));
        }
        
        
        // The developer tab needs both a logged-in user and the developer flag, and is always
        // added last.
        if (helper.isLoggedIn() && helper.getUserManager().isDeveloper())
        {
            mAdapter.addTab("test", R.drawable.icon_developer, R.string.gallery_dev, TestLayersActivity.class);
        }
        
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        // Group 0 is the tab list and group 1 the categories; children of any other group do
        // nothing, yet the click is still reported as handled by returning true.
        if (groupPosition == 0)
        {
            // childPosition indexes the tabs in the order onPrepareTabList added them.
            final GalleryExpandableAdapter.TabListItem tab = mAdapter.getTab(childPosition);
            final Intent intent = new Intent(this, tab.intentClass);
            if (tab.extrasBundle != null)
            {
                intent.putExtras(tab.extrasBundle);
            }
            helper.startActivity(intent); 
        }
        else if (groupPosition == 1)
        {
            final Category category = mAdapter.getItem(childPosition);
            final Intent intent = new Intent(this, CategoryLayersListActivity.class);
            intent.putExtra("categoryId", category.id);
            intent.putExtra("categoryName", category.name);
            helper.startActivity(intent);
        }
        
        return true;
    }
    
    public void refresh()
    {
        synchronized (this)
        {
            // A call while a task is running is ignored, so repeated resumes do not stack
            // downloads; the field is cleared again in onPostExecute or onPause.
            if (mRefreshTask == null)
            {
                mRefreshTask = new RefreshTask();
                mRefreshTask.execute();
            }
        }
        
    }
    
    private void setFeaturedIcon()
    {
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return super.onCreateDialog(id);
    }
    
    /**
     * Loads the variants and downloads categories, then reads them back from the provider sorted by name. A null result
     * means "leave the list as it is".
     */
    private class RefreshTask extends AsyncTask<Void, Void, ArrayList<Category>> {


        @Override
        protected ArrayList<Category> doInBackground(Void... params)
        {
            // Variants are loaded here so the onPrepareTabList call in onPostExecute can add tabs
            // for them.
            App.getVariantsManager().loadVariants();
            final CategoryManager categoryManager = App.getCategoryManager();
            final CategoriesResponse response = categoryManager.downloadAndSaveCategories();
            
            // response code 52: categories unchanged, keep the current list if there is one
            if (helper.downloadErrorHandling(response.getResponseCode(), false, -1, false) ||
                    (response.getResponseCode() == 52 && !mAdapter.isEmpty()))
            {
                // Null tells onPostExecute to keep the current category items; for code 52 with an
                // empty adapter the code falls through and reads the saved categories instead.
                return null;
            }
            
            final ArrayList<Category> result = new ArrayList<Category>();
            ContentResolver resolver = getContentResolver();
            // Categories are read back from the content provider rather than from the response,
            // sorted by name ascending.
            final Cursor cursor = resolver.query(LayarProvider.CATEGORIES_CONTENT_URI, CategoriesAlias.projection(), null, null, CategoriesAlias.NAME.fullColumn + " ASC");
            // The loop also stops when the task is cancelled; that partial list is never shown,
            // because a cancelled task does not reach onPostExecute.
            while (cursor.moveToNext() && !isCancelled())
            {
                final Category category = CategoriesAlias.createObject(cursor);
                result.add(category);
            }
            cursor.close();
            
            return result;
        }
        
        @Override
        protected void onPostExecute(ArrayList<Category> result)
        {
            super.onPostExecute(result);
            
            if (!isCancelled())
            {
                // Tabs are rebuilt even when result is null, so variants loaded in the background
                // appear in either case.
                onPrepareTabList();
                if (result != null)
                {
                    mAdapter.setItems(result);
                    viewList.expandGroup(1);
                    mAdapter.notifyDataSetChanged();
                }
                
                synchronized (GalleryActivity.this)
                {
                    // Clearing the field lets the next refresh call start a new task.
                    mRefreshTask = null;
                }
            }
        }
    };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Shows an indeterminate progress dialog, runs its background step, then opens ScanActivity;
     * cancelling the dialog cancels the task, and a cancelled AsyncTask gets no onPostExecute, so
     * the scan screen is then not opened.
     */
    private static class OpenScanTask extends AsyncTask<String, Void, LayerManager.LayerResponse> implements DialogInterface.OnCancelListener
    {
        private static final String TAG = Logger.generateTAG(OpenLayerTask.class);
        
        final Context context;
        final ProgressDialog dialog;

        public OpenScanTask(Context context)
        {
            this.context = context;
            
            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getResources().getText(R.string.progress_loading));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(this);
        }
        
        @Override
        protected void onPreExecute()
        {
            dialog.show();
        }
        
        @Override
        protected void onPostExecute(LayerManager.LayerResponse result)
        {
            dialog.dismiss();
            Intent intent = new Intent();
            intent.setClass(context, ScanActivity.class);
            // The result is not inspected; doInBackground always returns null.
            context.startActivity(intent);
        }
        
        @Override
        protected LayerManager.LayerResponse doInBackground(String... params)
        {
            // The return value is discarded; only the call itself runs off the main thread.
            LayerManager.getLayerManager();
            return null;
        }
        @Override
        public void onCancel(DialogInterface dialog)
        {
            cancel(true);
        }
    
    }
    
}
