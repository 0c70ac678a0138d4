/*
 * Shows the featured layer list and, above it, a two-image banner for layer groups. _loadMore
 * starts ShowFeaturedTask, which fetches featured layers through mLayerManager and streams each
 * found layer via onLayerFound and publishProgress into the adapter. The same task also reads the
 * groups and their layers from the database. The showTask field acts as a generation marker:
 * reloadData and onPause clear it, and callbacks of a task that no longer matches it stop adding
 * rows. Banner taps open either a single layer's info screen or a group's layer list, depending on
 * how many layers the group has.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.GroupsManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.layer.LayersGroup;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

public class FeaturedListActivity extends LayerListActivity {

    public static final String TAG = Logger.generateTAG(FeaturedListActivity.class);

    private View viewBanner;
    private ImageView viewBannerImageLeft;
    private ImageView viewBannerImageRight;
    
    
    /**
     * Indices into mGroups for the two banner images; the banner is filled only when exactly two
     * groups exist.
     */
    private static int LEFT_BANNER = 0;
    private static int RIGHT_BANNER = 1;
    
	/**
	 * Task currently allowed to update the list; null when none was started or after the running
	 * one was superseded.
	 */
	private ShowFeaturedTask showTask = null ;
	
    /**
     * Groups loaded by the task, each with its layers from the database; read by the banner setup
     * and the banner click handler.
     */
    private ArrayList<LayersGroup> mGroups;

    public FeaturedListActivity() {
        // Sub-section passed to getFeaturedLayers; initSubsection leaves it unchanged.
        mSelectedSubSection = "all";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showNoLayersMessage(R.string.status_something_went_wrong);
        viewBanner = findViewById(R.id.featuredBanner);
        viewBannerImageLeft = (ImageView) findViewById(R.id.bannerImage1);
        viewBannerImageLeft.setOnClickListener(this);
        viewBannerImageRight = (ImageView) findViewById(R.id.bannerImage2);
        viewBannerImageRight.setOnClickListener(this);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.featured_layer_list;
    }

    @Override
    protected String getListType() {
        return "featured";
    }

    @Override
    protected String getSectionTitle() {
        return getString(R.string.gallery_featured);
    }

    @Override
    protected void initSubsection() {
        //no actions
    }

    @Override
    protected boolean doLaunchOnClick() {
        return false;
    }

    @Override
    protected void _loadMore() {
    	// A new task starts only while no task is recorded; since the field is cleared only by
    	// reloadData and onPause, repeated calls otherwise do nothing.
    	if(showTask == null){
    		showTask = new ShowFeaturedTask();
    		showTask.execute();
    		
    	}
    }

	@Override
    public void reloadData() {
		// Dropping the reference without cancelling makes the old task's callbacks see showTask !=
		// this, so its late layers are ignored after the adapter is cleared.
		if(showTask != null){
			showTask = null;
		}
        mAdapter.clear();
        _loadMore();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the reference stops the running task from adding rows, and a later _loadMore
        // starts a fresh one.
        if(showTask != null){
			showTask = null;
		}
    }

    private class ShowFeaturedTask extends AsyncTask<Void, Layer20, LayerManager.LayersResponse>
    		implements LayerManager.LayerFoundListener{

        @Override
		protected void onPreExecute() {
			super.onPreExecute();

            // A pending row sits at the end of the list while layers arrive.
            mAdapter.addPendingItem();
        }

		@Override
        protected LayerManager.LayersResponse doInBackground(Void... params) {
   
            // Layers found during the fetch arrive through onLayerFound while this call runs;
            // onPostExecute checks the response's responseCode.
            LayerManager.LayersResponse layersResponse = mLayerManager.getFeaturedLayers(mSelectedSubSection, this);
            
            mGroups = GroupsManager.getGroupsList(FeaturedListActivity.this);
        	if (mGroups != null && !mGroups.isEmpty()) {
					for (LayersGroup category : mGroups) {
						category.layers = mLayerManager.getGroupLayersFromDB(category.id);
					}
            }
    
            return layersResponse;
        }

        @Override
		public void onProgressUpdate(Layer20... item) {
	        for (Layer20 layer : item) {
	        	
	        	if (showTask == this) {
		        	// Each layer is inserted before the pending row by removing and re-adding it,
		        	// keeping the pending row last; with ADD_FAVORITE_MODE on, the first
		        	// bookmarked layer ends the batch, and a superseded task ends it at once.
		        	if(LayerManager.ADD_FAVORITE_MODE == false || !mLayerManager.isBookmarked(layer)){
		        		mAdapter.removePendingItem();
		                mAdapter.add(layer);
		                mAdapter.addPendingItem();
		        	}
		        	else {
		        		break;
		        	}
	        	}
	        	else {
	        		break;
	        	}
	        }
		}

		@Override
        protected void onPostExecute(LayerManager.LayersResponse layersResponse) {
			// The banner is set up before the cancellation check and only for exactly two groups.
			if(mGroups != null && mGroups.size() == 2){
	            initBannerView(mGroups.get(LEFT_BANNER), mGroups.get(RIGHT_BANNER));
			}
            if (!isCancelled() && !isFinishing()) {	

            	
    			if (showTask == this) {
    				// Response code 0 with no rows shows a no-results toast; any other code goes
    				// to the helper's error handling.
    				if (layersResponse.responseCode == 0) {
    					if (mAdapter.isEmpty()) {
    						Toast.makeText(getApplicationContext(),R.string.gallery_no_results,Toast.LENGTH_SHORT).show();
    					}
    				} else {
    					helper.downloadErrorHandling(layersResponse.responseCode, false, -1, false);
    				}
    			
    				mAdapter.removePendingItem();
    			}
             	
            }
        }

		/**
		 * Called by the layer manager with found layers; null layers are skipped, and it returns
		 * false once this task is superseded.
		 */
		public boolean onLayerFound(Layer20... layer) {
			for (Layer20 aLayer : layer) {
				if (aLayer != null && showTask == this) {
					publishProgress(aLayer);
					
				}
			}
			
			if (showTask == this) {
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
    }
    
    private void initBannerView(LayersGroup leftLayer,LayersGroup rightLayer) {
        viewBanner.setVisibility(View.VISIBLE);
        findViewById(R.id.divider).setVisibility(View.VISIBLE);
        ImageManager imageCache = App.getImageCache();
        if(leftLayer.imageUrl != null){
        	imageCache.setGroupImageBitmap(leftLayer.imageUrl, viewBannerImageLeft, null);
        }
        else{
        	viewBannerImageLeft.setBackgroundResource(R.drawable.icon_about);
        }
        
       
        if(rightLayer.imageUrl != null){
        	imageCache.setGroupImageBitmap(rightLayer.imageUrl, viewBannerImageRight, null);
        }
        else{
        	viewBannerImageRight.setBackgroundResource(R.drawable.icon_about);
        }
    }

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bannerImage1:
			 // The left image needs at least one group, the right one exactly two.
			 if(mGroups != null  && mGroups.size() > 0){
					performGroupClick(mGroups.get(LEFT_BANNER));
				
			 }
			 break;
		case R.id.bannerImage2:
			if(mGroups != null  && mGroups.size() == 2){
				performGroupClick(mGroups.get(RIGHT_BANNER));
			}
			break;
		}
		
	}
	
	private void performGroupClick(LayersGroup group){
		if(group != null){
			// One layer opens its info screen by name; more than one opens the group's layer list
			// by id and title; an empty group does nothing.
			int numberOfLayers = group.layers.size();
			if(numberOfLayers != 0){
				if(numberOfLayers == 1){
					// Start a single layer
					Intent intent = new Intent(FeaturedListActivity.this, LayerInfoActivity.class);
					intent.putExtra("info:layername", group.layers.get(0).name);
					intent.putExtra("EXTRAS_FROM_SCREEN", "Featured");
					helper.startActivity(intent);
				}
				else if(numberOfLayers > 1){
					// Start a group widget layer list
					Intent intent = new Intent(FeaturedListActivity.this, GroupLayersListActivity.class);
					intent.putExtra("group:id", group.id);
					intent.putExtra("group:name", group.title);
					helper.startActivity(intent);
				}
			}
		}
	}
}
