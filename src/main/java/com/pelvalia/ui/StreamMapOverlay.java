/*
 * Supplies map icons for POIs of type 1 by their category. Each icon is looked up first in an
 * in-memory map, then read through ImageCache, and if still missing is downloaded by a background
 * task. Only one download runs at a time. A category whose download returns nothing is recorded
 * and never requested again. Until a real icon exists, the inherited default icon is returned.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.BasePOI;
import com.pelvalia.data.ImageCache;
import com.pelvalia.data.spotlight.StreamPOI;

import java.util.HashMap;
import java.util.HashSet;

public class StreamMapOverlay extends MapOverlay {
    /**
     * The single in-flight download; while it is non-null, no other category download starts.
     */
    private DownloadCategoryTask downloadCategoryTask;
    /**
     * Categories whose download returned null; getCategoryIcon never starts another download for
     * them.
     */
    private HashSet<Integer> mNoIcons = new HashSet<Integer>();
    /**
     * In-memory icons keyed by category id, filled by reads from ImageCache and by finished
     * downloads.
     */
    private HashMap<Integer, Bitmap> categoryIcons = new HashMap<Integer, Bitmap>();
    /**
     * Icon size in pixels is 36 on high density and 24 otherwise; the resize flag is passed only
     * on lower densities.
     */
    private int catIconSize = App.IS_HIGH_DENSITY ? 36 : 24;
    private boolean catIconResize = !App.IS_HIGH_DENSITY;
    private Bitmap categoryHighlight; 
    
    public StreamMapOverlay(Context context, float scale) {
        super(context, scale);
        // The focus highlight is decoded once and returned by every getFocusHighlight call.
        categoryHighlight = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.compass_highlight);
    }

    @Override
    protected Bitmap getIcon(BasePOI poi, boolean focus, int focusLock) {
        // Only poiType 1 gets an icon here; every other type gets null.
        switch (poi.poiType) {
            case 1:
                // Relies on type 1 POIs being StreamPOI instances; any other class would make this
                // cast throw.
                StreamPOI spoi = (StreamPOI)poi;
                return getCategoryIcon(spoi.category);
        }
        return null;
    }
    
    @Override
    protected Bitmap getFocusHighlight() {
        return categoryHighlight;
    }
    
    private Bitmap getCategoryIcon(int categoryId) {
        Bitmap image = categoryIcons.get(categoryId);
        if (image == null) {
            image = ImageCache.readCategoryIcon(categoryId, catIconSize, catIconResize);
            if (image != null) {
                categoryIcons.put(categoryId, image);
            }
            else {
                if (!mNoIcons.contains(categoryId)) {
                    // A request that arrives while another category is downloading is dropped, not
                    // queued; a later call tries again because the icon is still absent and not
                    // marked as failed.
                    if (downloadCategoryTask == null) {
                        downloadCategoryTask = new DownloadCategoryTask(categoryId);
                        downloadCategoryTask.execute();
                    }
                }
            }
        }
        if (image == null) {
            // The default icon is returned while the real one is missing, but it is never cached
            // under the category.
            image = defaultIcon;
        }
        return image;
    }
    
    private class DownloadCategoryTask extends AsyncTask<Void, Void, Bitmap> {
        private int mCategory;
        
        public DownloadCategoryTask(int category) {
            mCategory = category;
        }
        
        @Override
        protected Bitmap doInBackground(final Void... params) {
            // Runs off the main thread.
            String baseUrl = App.getCategoryManager().getCategoryBaseURL();
            return ImageCache.downloadCategoryIcon(baseUrl, mCategory, catIconSize, catIconResize);
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, so the map and set are updated there.
            if (result != null) {
                categoryIcons.put(mCategory, result);
            }
            else {
                mNoIcons.add(mCategory);
            }
            // Clearing the reference lets the next missing category start its download.
            downloadCategoryTask = null;
        }
    }
}
