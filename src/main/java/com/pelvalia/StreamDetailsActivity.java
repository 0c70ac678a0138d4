/*
 * Shows the full details of one spotlight item, chosen by the id passed in the intent. onCreate
 * opens a cursor on that item, taken from either the favorites or the filtered list, and builds a
 * SpotlightPOI from it. populatePOIData then fills the layout and loads the item's layer from the
 * local layer database, or from GetLayerTask in the background, and both routes end in
 * updateLayerInfo. The cursor lives only between onResume and onPause: onPause closes it and
 * onResume reopens it by the shown item's id. The options menu toggles the favorite state, hides
 * or unhides the item's layer, or opens a map, and rotation callbacks resize the lines area.
 */
package com.pelvalia;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.ImageCache;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerDB20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.spotlight.SpotlightFilterManager;
import com.pelvalia.data.spotlight.SpotlightItem;
import com.pelvalia.data.spotlight.SpotlightManager;
import com.pelvalia.data.spotlight.SpotlightPOI;
import com.pelvalia.data.user.LoginResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.provider.SpotlightItemAlias;
import com.pelvalia.ui.RotationListener;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.CurrencyUtil;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

/**
 * Activity which displays all information about one POI
 */
public class StreamDetailsActivity extends OurActivity implements View.OnClickListener,
        RotationListener, DownloadListener<Object>  {
    
    private static final String TAG = Logger.generateTAG(StreamDetailsActivity.class);

    /**
     * Intent extra holding the id of the item to show; without it onCreate finishes at once.
     */
    public static final String EXTRAS_UID = "itemId";
    /**
     * Intent extra that makes both onCreate and onResume open the favorites cursor instead of the
     * filtered one.
     */
    public static final String EXTRAS_SHOW_FAVORITE_ONLY = "favoriteOnly";
    public static final int MAJOR_MOVE = 20;
    
    /**
     * Size passed to the image cache for the category icon: 90 on high-density screens, otherwise
     * 60, set before populatePOIData uses it.
     */
    private int mIconSize;
    private SpotlightManager mSpotlight;
    private SpotlightPOI mSpotlightItem;
    /**
     * Read once in onCreate and reused in onResume, so the reopened cursor is filtered in the same
     * mode as the first one.
     */
    private boolean isSearchMode;
    /**
     * Whether the item's layer is excluded by the filter manager; it picks the hide or unhide menu
     * entry and is flipped by those menu actions.
     */
    private boolean hidden;

    /**
     * Set during feature parsing when at least one recognized tag (video, audio, 3d) was found; it
     * decides whether the features section is shown.
     */
    private boolean mFeaturesVisible;

    private TextView viewMoreItemsAround    = null;
    
    private TextView viewLayerTitle         = null;
    private TextView viewLayerPublisher     = null;
    private TextView viewLayerDescription   = null;
    private TextView viewLayerPrice         = null;
    private ImageView viewLayerImage        = null;
    private ImageView viewLayerActionIcon   = null;
    private ProgressBar viewLayerProgress   = null;
    /**
     * Progress placeholder and layer details layout are always toggled opposite to each other:
     * progress while the layer loads, the layout once updateLayerInfo has data.
     */
    private View viewLayerDetailsProgress   = null;
    private View viewLayerLayout 			= null;

    private ViewGroup viewLinesArea = null;
    
    // Layer info
    private Layer20 mCurrentLayer   = null;
    /**
     * Filled lazily by getImageCache; use that method rather than this field directly.
     */
    private ImageCache mImageCache  = null;

    /**
     * Open only from onCreate or onResume until onPause, which closes it and sets it to null so
     * onResume knows to reopen it.
     */
    private Cursor mCursor = null;
    private String mSelectedUid = null;
    private boolean mShowFavoriteOnly = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before populatePOIData, which passes it to the category image loader.
        mIconSize = App.IS_HIGH_DENSITY ? 90 : 60;
        setContentView(R.layout.poi_details);
        
        mSelectedUid = getIntent().getStringExtra(EXTRAS_UID);
        // finish() does not stop onCreate from running on, so the else branch is what keeps the
        // null id from being used.
        if(mSelectedUid == null) {
            finish();
        } else {
            mShowFavoriteOnly = getIntent().getBooleanExtra(EXTRAS_SHOW_FAVORITE_ONLY, false);        
            mSpotlight = SpotlightManager.getInstance();
            isSearchMode = mSpotlight.isSearchMode();
            // The favorite-only flag picks which list the cursor comes from; a null cursor means
            // the item could not be found and the activity closes with a toast.
            mCursor = mShowFavoriteOnly ?
                      mSpotlight.getFavoriteCursorWithPosition(mSelectedUid) :
                      mSpotlight.getFilteredCursorWithPosition(mSelectedUid, isSearchMode);
            if(mCursor == null) {
                SmartToast.makeText(getApplicationContext(), R.string.status_something_went_wrong, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Builds the item from the cursor's current row; a cluster row cannot be shown
                // here, so it is rejected below.
                SpotlightItem spItem = SpotlightItemAlias.createObject(mCursor);
                if (SpotlightItem.TYPE_CLUSTER.equals(spItem.getType())) {
                    mSpotlightItem = null;
                    // The cursor is closed and nulled before returning so that onPause does not
                    // try to close it a second time.
                    mCursor.close();
                    mCursor = null;
                    SmartToast.makeText(getApplicationContext(), R.string.status_something_went_wrong, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else {
                    mSpotlightItem = (SpotlightPOI)spItem;
                }
                
                // Initial hidden state; it is later kept in step with the menu actions rather than
                // re-read from the filter manager.
                hidden = SpotlightFilterManager.getInstance().isExluded(mSpotlightItem.layerName);
                
                populatePOIData();
            }
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// True on every resume after onPause, and also after onCreate bailed out; the item's id is
    	// used to open the same item again.
    	if(mCursor == null || mCursor.isClosed()) {
            // reopen the cursor for the item shown
    	    mSelectedUid = mSpotlightItem.id;
            mCursor = mShowFavoriteOnly ?
                      mSpotlight.getFavoriteCursorWithPosition(mSelectedUid) :
                      mSpotlight.getFilteredCursorWithPosition(mSelectedUid, isSearchMode);
            if(mCursor == null) {
                SmartToast.makeText(getApplicationContext(), R.string.status_something_went_wrong, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
    	}
        // Registered here and unregistered in onPause, so rotation callbacks arrive only while the
        // activity is in the foreground.
        App.getLayerManager().registerView(LayerManager.LayarView.STREAM_DETAILS);
        App.getSensorHelper().registerRotationListener(this);
    }

    @Override
    protected void onPause() {
    	// Closing here keeps the cursor from staying open while the activity is paused; onResume
    	// depends on the null to reopen it.
    	if(mCursor != null) {
            mCursor.close();
            mCursor = null;
    	}
        App.getSensorHelper().unregisterRotationListener(this);
        App.getLayerManager().unregisterView(LayerManager.LayarView.STREAM_DETAILS);
        super.onPause();
    }

    /**
     * Menu ids shared by onPrepareOptionsMenu, which adds them, and onOptionsItemSelected, which
     * handles them.
     */
    private static final int MENU_FAVORITE = 1;
    private static final int MENU_UNFAVORITE = 2;
    private static final int MENU_VIEW_ON_MAP = 3;
    private static final int MENU_HIDE_LAYER = 6;
    private static final int MENU_UNHIDE_LAYER = 7;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case MENU_FAVORITE:
            case MENU_UNFAVORITE:{
            	// Favorite and unfavorite share one branch: the flag is true only for
            	// MENU_FAVORITE, so MENU_UNFAVORITE clears the favorite.
            	mSpotlight.setSpotlightFavorite(mSpotlightItem.id, MENU_FAVORITE == item.getItemId());
            	handled = true;
                break;
            }
            case MENU_VIEW_ON_MAP:
            	// The map activity gets the item id under "itemId", the same key as EXTRAS_UID.
            	startActivity(new Intent(this, OnePoiMapActivity.class)
            	                  .putExtra("itemId", mSpotlightItem.id));
            	handled = true;
                break;
            case MENU_HIDE_LAYER: {
                SpotlightFilterManager manager = SpotlightFilterManager.getInstance();
                // Excludes the layer using its name, title and category; setting hidden makes the
                // next menu preparation offer unhide instead.
                manager.excludeLayer(mSpotlightItem.layerName, mSpotlightItem.layerTitle, mSpotlightItem.categoryId);
                hidden = true;
                handled = true;
                break;
            }
            case MENU_UNHIDE_LAYER: {
                SpotlightFilterManager manager = SpotlightFilterManager.getInstance();
                // Only the layer name is needed to undo the exclusion.
                manager.removeFromExluded(mSpotlightItem.layerName);
                hidden = false;
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt from scratch each time, so exactly one entry from each pair
    	// (favorite/unfavorite, hide/unhide) is present, matching the current state.
    	menu.clear();

    	boolean favorite = mSpotlight.isSpotlightFavorite(mSpotlightItem.id);
    	if(favorite) {
    	    menu.add(Menu.NONE, MENU_UNFAVORITE, Menu.NONE, R.string.unfavorite_spot)
    	        .setIcon(R.drawable.menu_save_spot);
    	} else {
    	    menu.add(Menu.NONE, MENU_FAVORITE, Menu.NONE, R.string.favorite_spot)
    	        .setIcon(R.drawable.menu_save_spot);
    	}
    	
        if (hidden) {
            menu.add(Menu.NONE, MENU_UNHIDE_LAYER, Menu.NONE, R.string.unhide_this_layer)
            .setIcon(R.drawable.menu_unhide_spot);
        } else {
            menu.add(Menu.NONE, MENU_HIDE_LAYER, Menu.NONE, R.string.hide_this_layer)
            .setIcon(R.drawable.menu_hide_spot);
        }
    	
        menu.add(Menu.NONE, MENU_VIEW_ON_MAP, Menu.NONE, R.string.view_map)
        .setIcon(R.drawable.menu_view_on_map);

    	return super.onPrepareOptionsMenu(menu);
    }
    
    private void populatePOIData() {
        // Rotation is read once here to size the lines area; later changes arrive through
        // rotationChanged.
        int rotation = App.getSensorHelper().getRotation();
    	// get views we going to use 
    	viewLayerDetailsProgress = findViewById(R.id.layerDetailsProgress);
        // The layer section starts as a progress indicator; updateLayerInfo or GetLayerTask swaps
        // it for the details layout.
        viewLayerDetailsProgress.setVisibility(View.VISIBLE);
        viewLayerLayout = findViewById(R.id.layerDetails);
        viewLayerLayout.setVisibility(View.GONE);
        
        ImageView imageView = (ImageView) findViewById(R.id.categoryImage);
        ProgressBar loading = (ProgressBar) findViewById(R.id.categoryImageThrobber);
        ImageView lineImageView = (ImageView) findViewById(R.id.poiLinesImage);
        ProgressBar lineLoading = (ProgressBar) findViewById(R.id.poiLinesImageThrobber);

        // The distance is shown on its own and also passed to Util.formatText for the title,
        // attribution and detail lines.
        int distance = mSpotlight.getDistance(mSpotlightItem);
        ((TextView)findViewById(R.id.poiDistance)).setText(Util.getDistanceTextLong(distance));
        
        viewLinesArea = (ViewGroup)findViewById(R.id.spotlight_lines);
        // ROTATION_90 gets the landscape height; every other rotation value, 270 included, gets
        // the portrait height.
        viewLinesArea.getLayoutParams().height = 
            (int)getResources().getDimension(rotation == Surface.ROTATION_90 ? 
                                                 R.dimen.spotlight_details_lines_landscape : 
                                                     R.dimen.spotlight_details_lines_portrait);

        ((TextView)findViewById(R.id.poiTitle)).setText(Util.formatText(mSpotlightItem.title, distance));
        ((TextView)findViewById(R.id.poiAttribution)).setText(Util.formatText(mSpotlightItem.attribution, distance));
        
        View infoArea = findViewById(R.id.info_area);
        View actionArea = findViewById(R.id.launchArea);
        // Both areas route to onClick, which ignores taps until mCurrentLayer has been set.
        infoArea.setOnClickListener(this);
        actionArea.setOnClickListener(this);
        
        viewMoreItemsAround     = (TextView) findViewById(R.id.moreItemsAround);
        viewLayerTitle          = (TextView) findViewById(R.id.layer_list_title);
        viewLayerPublisher      = (TextView) findViewById(R.id.layer_list_publisher);
        viewLayerDescription    = (TextView) findViewById(R.id.layer_list_desc);
        viewLayerPrice          = (TextView) findViewById(R.id.launchPrice);
        viewLayerActionIcon     = (ImageView) findViewById(R.id.launchAction);
        viewLayerImage          = (ImageView) findViewById(R.id.layer_list_icon);
        viewLayerProgress       = (ProgressBar) findViewById(android.R.id.progress);
        
        getImageCache().setCategoryImageBitmap(mSpotlightItem.categoryId, mIconSize, imageView, loading);
        
        // Detail lines are shown only when the item asks for full display and has details;
        // otherwise the whole lines screen is removed.
        if(mSpotlightItem.displayFull && mSpotlightItem.hasDetails()) {
            // text details
            if(mSpotlightItem.hasTextDetails()) {
                ((TextView)findViewById(R.id.poiLine2)).setText(Util.formatText(mSpotlightItem.line2, distance));
                ((TextView)findViewById(R.id.poiLine3)).setText(Util.formatText(mSpotlightItem.line3, distance));
                ((TextView)findViewById(R.id.poiLine4)).setText(Util.formatText(mSpotlightItem.line4, distance));
            } else {
                ((TextView)findViewById(R.id.poiLine2)).setText(getString(R.string.no_description));
                ((TextView)findViewById(R.id.poiLine3)).setText(null);
                ((TextView)findViewById(R.id.poiLine4)).setText(null);
            }
            // image details
            if(mSpotlightItem.hasImage()) {
                findViewById(R.id.poiLinesImageBox).setVisibility(View.VISIBLE);
                getImageCache().setPoiImageBitmap(mSpotlightItem.imageURL, lineImageView, lineLoading);
            } else {
                findViewById(R.id.poiLinesImageBox).setVisibility(View.GONE);
                lineImageView.setVisibility(View.GONE);
                lineLoading.setVisibility(View.GONE);
            }
            
            mFeaturesVisible = false;
            // Features are comma-separated tags, trimmed and matched case-sensitively; for example
            // "video, 3d" shows the video and 3D icons and the section, while "text" alone hides
            // the section. An empty string leaves the section's visibility untouched.
            if(mSpotlightItem.features.length() != 0) {
                String[] tags = mSpotlightItem.features.split(",");
                for(String tag : tags) {
                    tag = tag.trim();
                    if("video".equals(tag)) {
                        findViewById(R.id.poiFeatureVideo).setVisibility(View.VISIBLE);
                        mFeaturesVisible = true;
                    } else if("audio".equals(tag)) {
                        findViewById(R.id.poiFeatureSound).setVisibility(View.VISIBLE);
                        mFeaturesVisible = true;
                    } else if("3d".equals(tag)) {
                        findViewById(R.id.poiFeature3D).setVisibility(View.VISIBLE);
                        mFeaturesVisible = true;
                    }
                }
                findViewById(R.id.spotlight_features).setVisibility(mFeaturesVisible ? View.VISIBLE : View.GONE);
            }
        } else {
            // just remove lines screen.
            findViewById(R.id.lines_screen).setVisibility(View.GONE);
        }
        
        // The local layer database is tried first; only a miss starts the network task. With no
        // layer name the progress placeholder set above stays visible.
        if(mSpotlightItem.layerName != null) {
            Layer20 layer = LayerDB20.getInstance(getApplicationContext()).getLayer(mSpotlightItem.layerName);
            if(layer == null) {
                (new GetLayerTask()).execute(mSpotlightItem.layerName);
            } else {
                updateLayerInfo(layer);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // Without a loaded layer there is nothing to launch or describe, so every click is
        // dropped.
        if(mCurrentLayer != null) {
            switch (v.getId()) {
                case R.id.launchArea: {
                    // Launches the layer focused on this item, passing its poi id and coordinates.
                    mSpotlight.openLayer(this, mCurrentLayer.name, mSpotlightItem.poiId, mSpotlightItem.latitude, mSpotlightItem.longitude);
                    break;
                }

                case R.id.info_area: {
                    Intent intent = new Intent(StreamDetailsActivity.this, LayerInfoActivity.class);
                    intent.putExtra("info:layername", mCurrentLayer.name);
                    helper.startActivity(intent);
                    break;
                }
                default: break;
            }
        }
    }

    private void updateLayerInfo(final Layer20 layer) {
        // A null layer puts the section back into its loading state.
        if(layer == null) {
        	viewLayerLayout.setVisibility(View.GONE);
            viewLayerDetailsProgress.setVisibility(View.VISIBLE);
        } else {
            mCurrentLayer = layer;
            viewLayerTitle.setText(layer.title);
            viewLayerPublisher.setText(layer.publisher);
            viewLayerDescription.setText(layer.shortDescription);
            // Price label: no premium data gives the plain launch label, a purchased premium layer
            // shows it as owned, and an unpaid one shows its price with an icon chosen by
            // currency.
            if (layer.premium != null) {
                if(layer.premium.purchased) {
                    viewLayerPrice.setText(R.string.gallery_yours);
                    viewLayerActionIcon.setImageResource(R.drawable.action_launch);
                } else {
                    viewLayerPrice.setText(CurrencyUtil.getCurrencyString(layer.premium));
                    viewLayerActionIcon.setImageResource(CurrencyUtil.getCurrencyActionResource(layer.premium.currency));
                }
            } else {
                viewLayerPrice.setText(R.string.gallery_launch);
                viewLayerActionIcon.setImageResource(R.drawable.action_launch);
            }
 
            // The layer name forms the icon lookup; with no name the icon's progress bar is hidden
            // so it does not spin forever.
            if(!TextUtils.isEmpty(layer.name)) {
                getImageCache().setLayerImageBitmap(layer.name, "icon.png",
                                                    viewLayerImage, viewLayerProgress);
            } else {
                // no layer name, no icon to load
                viewLayerProgress.setVisibility(View.GONE);
            }
            
            // Count items nearby
            int itemsMoreCount = mSpotlight.getAmountItemsNearBy(mCurrentLayer.name, this);
            // The count decides the wording: 0 hides the line, 1 uses the singular string, and for
            // example 5 turns the template's %num% into "5".
            viewMoreItemsAround.setVisibility(View.GONE);
            if (itemsMoreCount == 0) {
                viewMoreItemsAround.setVisibility(View.GONE);
            } else {
                viewMoreItemsAround.setVisibility(View.VISIBLE);
                if (itemsMoreCount == 1) {
                    viewMoreItemsAround.setText(R.string.poidetails_one_more_item_message);
                } else {
                    String moreItemsTemplate = getString(R.string.poidetails_more_items_message);
                    viewMoreItemsAround.setText(moreItemsTemplate.replace("%num%", ""+itemsMoreCount));
                }
            }
            
            // The details layout is revealed only after every field above has been set.
            viewLayerDetailsProgress.setVisibility(View.GONE);
            viewLayerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches a layer by name off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread and toggle the same views as updateLayerInfo.
     */
    private class GetLayerTask extends AsyncTask<String, Void, LayerManager.LayerResponse> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            viewLayerDetailsProgress.setVisibility(View.VISIBLE);
            viewLayerLayout.setVisibility(View.GONE);
       }

        @Override
        public LayerManager.LayerResponse doInBackground(String... params) {
            // Exactly one argument is read: the layer name passed to execute.
            String layername = params[0];
            return LayerManager.getLayerManager(getApplicationContext()).getLayer(layername);
        }

        @Override
        protected void onPostExecute(LayerManager.LayerResponse response) {
            super.onPostExecute(response);
            // A cancelled task leaves the views as they are.
            if(!isCancelled()) {
                if(response == null) {
                    viewLayerDetailsProgress.setVisibility(View.GONE);
                    viewLayerLayout.setVisibility(View.GONE);
                } else {
                    // A non-zero response code is reported through the shared error handling, but
                    // a layer that came back with it is still shown below.
                    if (response.responseCode != 0) {
                        helper.downloadErrorHandling(response.responseCode, false,
                        		-1, false);
                    }
                    
                    // A response without a layer hides both the progress and the layout, so the
                    // layer section disappears entirely.
                    if(response.layer != null) {
                        viewLayerDetailsProgress.setVisibility(View.GONE);
                        viewLayerLayout.setVisibility(View.VISIBLE);
                        updateLayerInfo(response.layer);
                    } else {
                    	viewLayerDetailsProgress.setVisibility(View.GONE);
                        viewLayerLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    
    /**
     * Fetches the shared image cache on first use and keeps it for later calls.
     */
    private ImageCache getImageCache() {
        if (mImageCache == null) {
            mImageCache = ImageCache.getInstance();
        }
        return mImageCache;
    }

    /**
     * After a login attempt, code 0 retries the layer fetch and code 42 opens the login screen;
     * other codes are ignored, as is any response arriving while the activity is finishing.
     */
    protected UserManager.LoginHandler loginHandler() {
        return new UserManager.LoginHandler() {
            @Override
            public void handleResponse(LoginResponse response) {
                if (!isFinishing()) {
                    switch (response.getResponseCode()) {
                        case 0:
                            (new GetLayerTask()).execute(mSpotlightItem.layerName);
                            break;
                        case 42:
                            // login required
                            startActivity(new Intent(StreamDetailsActivity.this, UserLoginActivity.class));
                            break;
                        default:
                            break;
                    }
                }

            }
        };
    }

    @Override
    public void rotationChanged(int newRotation) {
        // Only ROTATION_0 and ROTATION_90 change the height; other rotations keep whatever height
        // was last set.
        switch (newRotation) {
        case Surface.ROTATION_0:
            viewLinesArea.getLayoutParams().height = 
                (int)getResources().getDimension(R.dimen.spotlight_details_lines_portrait);
            break;
        case Surface.ROTATION_90:
            viewLinesArea.getLayoutParams().height = 
                (int)getResources().getDimension(R.dimen.spotlight_details_lines_landscape);
            break;
        default:
            break;
        }
    }

    
    /**
     * The download callbacks do nothing apart from the error callback; this activity is passed as
     * the listener when counting nearby items.
     */
    @Override
    public void onDownloadingStarted() {
        // stub
    }

    @Override
    public void onDownloaded(int count) {
        // stub
    }

    @Override
    public void onItemDownloaded(Object item) {
        // stub
    }

    @Override
    public void onDownloadingEnded() {
        // stub
    }

    @Override
    public void onDownloadingCanceled() {
        // stub
    }

    @Override
    public void onDownloadingError(int responseCode) {
        // Download errors go through the same handler as a failed layer fetch.
        helper.downloadErrorHandling(responseCode, false, -1, false);
    }
}
