/*
 * Shows layer search results in a list, fed either by a typed query from the search widget or by
 * scan results passed in an intent. A typed query starts a GetLayersTask under the "search" paging
 * key. Its listener appends each batch to the adapter and keeps a pending item as the last row
 * while more pages may exist. It also rewrites the results header. When the list stops scrolling
 * with that pending row visible, or when the window regains focus during an active search, the
 * next page is requested, but only while no task is held in mLayerTask. The shared "search" page
 * params are reset on recreation, cancel, scan, back in scan mode and destroy, so the next search
 * starts from its first page.
 */
package com.pelvalia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.adapters.StandardLayersAdapter;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.PaginationParams;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.GetLayersTask;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.ui.RotateLayout;
import com.pelvalia.ui.SearchWidget;
import com.pelvalia.util.Logger;

/**
 * Search layers
 */
public class SearchLayersActivity extends OurListActivity implements SearchWidget.SearchListener {
	@SuppressWarnings("unused")
	private static final String TAG = Logger.generateTAG(SearchLayersActivity.class);
	
	/**
	 * Intent extra keys; the query and scan flag are also written back into this activity's own
	 * intent so a recreated instance can read them in onCreate.
	 */
	public static final String EXTRAS_SEARCH_QUERY = "search:query";
	public static final String EXTRAS_SCAN_SEARCH = "search:scanMode";
	public static final String EXTRAS_RESULTS = "search:results";
	public static final String EXTRAS_SCAN_FOR_RESULT = "search:scanForResult";
	public static final String EXTRAS_STARTED_FROM_SCAN = "started:fromScan";
	
	/**
	 * Request code for the scan screen; onActivityResult acts on it only together with RESULT_OK.
	 */
	public static final int REQUEST_SCAN_FOR_RESULT = 123;
	
	private TextView viewResultsHeader;
	private Button viewEmptyResultsLayersButton;
	private TextView viewEmptyResultsTextBold;
	private TextView viewEmptyResultsText;
	
	/**
	 * Empty-list message containing a %query% placeholder, filled in by onSearch.
	 */
	private String mEmptyMessageTemplate;
    
    /**
     * The page load in progress; null means none, which is the condition both _loadMore and
     * onSearch require before starting a task, and each listener callback that ends a load sets it
     * back to null.
     */
    private GetLayersTask mLayerTask = null;
    
    private SearchWidget viewSearchWidget;
    
    /**
     * Set by a long-press just before openContextMenu; onCreateContextMenu builds no menu while it
     * is null.
     */
    private Layer20 mSelectedLayer;
    
    private LinearLayout scanPreviewLayout;
    private ImageView scanPreviewImageView;
    
    /**
     * True when results come from a scan: the header uses the image template, the search widget is
     * hidden, and onItemDownloaded accepts batches without an active search.
     */
    private boolean isScanSearch;
    
    private StandardLayersAdapter mAdapter;
    
    /**
     * When true, results for request code 1001 that are not scan results are passed to
     * helper.saveIntentToTransfer.
     */
    private boolean needToOverrideOnactivity;
    
    protected boolean hasConnectionError = false;
    
    @Override
	public boolean useNavigationBar() {
    	return false;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// A recreated activity starts paging the shared "search" state from scratch.
    	if (savedInstanceState != null) {
    		App.getLayerManager().resetPageParams("search", null, null);
    	}
    	
        setContentView(R.layout.search_layers);
        
        needToOverrideOnactivity = getIntent().getBooleanExtra(EXTRAS_STARTED_FROM_SCAN, false);
        
        mEmptyMessageTemplate = getString(R.string.no_result_search);
        
        ListView viewList = getListView();
        // Reaching the idle state runs _checkMore, which pages in more results when the pending
        // last row is on screen.
        viewList.setOnScrollListener(_scrollListener());

        View emptyView = findViewById(android.R.id.empty);
        viewEmptyResultsTextBold = (TextView)emptyView.findViewById(android.R.id.text1);
        viewEmptyResultsTextBold.setVisibility(View.VISIBLE);
        viewEmptyResultsText = (TextView)emptyView.findViewById(android.R.id.text2);
        viewEmptyResultsText.setText("");
        viewEmptyResultsText.setVisibility(View.VISIBLE);
        viewEmptyResultsLayersButton = (Button)emptyView.findViewById(android.R.id.button1);
        viewEmptyResultsLayersButton.setText(R.string.layers);
        viewEmptyResultsLayersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With another activity below in the task, finishing returns to it; otherwise the
				// gallery is brought up, reusing an existing instance via REORDER_TO_FRONT, before
				// this one finishes.
				if(!isTaskRoot())
					SearchLayersActivity.this.finish();
				else {
					RotateLayout.setLockRotation(true);
					Intent i = new Intent();
					i.setClass(SearchLayersActivity.this, GalleryActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
	    			SearchLayersActivity.this.finish();
				}
			}
		});
        viewList.setEmptyView(emptyView);
        
        viewResultsHeader = (TextView)findViewById(android.R.id.text1);
        
        viewSearchWidget = (SearchWidget)findViewById(R.id.searchWidget);
        viewSearchWidget.setSearchListener(this);
        
        mAdapter = new StandardLayersAdapter(this);
    	mAdapter.setClickListener(_onLayerClick());
    	mAdapter.setLongClickListener(_onLayerLongClick());
        setListAdapter(mAdapter);
        
        registerForContextMenu(getListView());
        
        scanPreviewLayout = (LinearLayout)findViewById(R.id.scan_preview_layout);
        scanPreviewImageView = (ImageView)findViewById(R.id.scan_preview);
        
        Intent intent = getIntent();
        isScanSearch = intent.getBooleanExtra(EXTRAS_SCAN_SEARCH, false);
        // Scan mode takes results from the intent's parcelable, disables and hides the widget, and
        // loads the scanned image into the preview.
        if (isScanSearch) {
        	updateScanSearchResults(intent);
        	
        	viewSearchWidget.activate(false);
        	viewSearchWidget.setVisibility(View.GONE);
        	
        	viewList.requestFocus();
        	
        	scanPreviewImageView.setImageBitmap(ImageManager.readScanedImage());
        } else {
            // Text mode only restores the query here; the search itself starts in
            // onWindowFocusChanged.
            String query = getIntent().getStringExtra(EXTRAS_SEARCH_QUERY);
            if (query != null) {
            	viewSearchWidget.setQuery(query);
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

        // Query and mode are kept in the intent so onCreate can restore them.
        getIntent().putExtra(EXTRAS_SEARCH_QUERY, viewSearchWidget.getQuery());
        getIntent().putExtra(EXTRAS_SCAN_SEARCH, isScanSearch);
    }
    
    /**
     * Replaces the list with the layers in EXTRAS_RESULTS and removes the pending row, so the
     * header shows an exact count. A null response leaves the list cleared with no message change.
     */
    private void updateScanSearchResults(Intent intent) {
    	scanPreviewLayout.setVisibility(View.VISIBLE);
    	
    	LayerManager.LayersResponse response = (LayerManager.LayersResponse)intent.getExtras().getParcelable(EXTRAS_RESULTS);
    	
    	mAdapter.clear();
    	mAdapter.removePendingItem();
    	
    	if (response != null) {
    		// Response code 0 is the success path; any other code goes to the shared error
    		// handling and the generic failure text.
    		if (response.responseCode == 0) {
    			if (response.layers != null) {
    				for (Layer20 layer : response.layers) {
    					mAdapter.add(layer);
    				}
    			}
    			if (response.layers == null || response.layers.size() == 0) {
    				viewEmptyResultsTextBold.setText(R.string.scaning_not_found);
    			}
    			viewEmptyResultsText.setText(R.string.scaning_not_found2);
    			viewEmptyResultsLayersButton.setVisibility(View.VISIBLE);
    			
    			_updateResults();
    		} else {
    			helper.downloadErrorHandling(response.responseCode, false, -1, false);
    			viewEmptyResultsText.setText(R.string.status_something_went_wrong);
    		}
    	}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// On focus in text mode with a query, an active search only checks for another page, while
    	// an inactive one is started, e.g. right after onCreate restored the query from the
    	// intent.
    	if (hasFocus && !isScanSearch) {
    		String query = viewSearchWidget.getQuery();
    		if (!TextUtils.isEmpty(query)) {
    			if (viewSearchWidget.isSearchingActive()) {
    		        _checkMore();
    			} else {
    				viewSearchWidget.search();
    			}
    		}
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	viewSearchWidget.showKeyboard(false);
    	
    	mAdapter.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if (mLayerTask != null) {
    		mLayerTask.cancel(true);
    		mLayerTask = null;
    	}
    	
    	// The cast relies on the preview having been filled with setImageBitmap, which wraps the
    	// bitmap in a BitmapDrawable.
    	BitmapDrawable drawable = (BitmapDrawable)scanPreviewImageView.getDrawable();
    	if (drawable != null) {
    		Bitmap bitmap = drawable.getBitmap();
    		if (bitmap != null) {
    			if (!bitmap.isRecycled()) {
    				bitmap.recycle();
    			}
    		}
    	}
    	
    	App.getLayerManager().resetPageParams("search", null, null);
    }
    
    /**
     * Requests the next page only if the pending row exists and is the last visible position; e.g.
     * with 20 layers plus the pending row, count is 21 and lastVisible must be 20.
     */
    private void _checkMore() {
    	if (!isActive) {
    		return;
    	}
    	
    	int count = mAdapter.getCount();
    	if (mAdapter.hasPendingItem()) {
    		int lastVisible = getListView().getLastVisiblePosition();
    		if (lastVisible == count - 1) {
    	        _loadMore();
    		}
    	}
    }
    
    /**
     * Load more search results
     */
    private void _loadMore() {
    	String query = viewSearchWidget.getQuery();
    	// One load at a time; a call made while a page is loading does nothing, and the listener
    	// calls _checkMore again when that load ends.
    	if (!TextUtils.isEmpty(query) && mLayerTask == null) {
    		mLayerTask = new GetLayersTask(this, "search", getLayersListener());
    		mLayerTask.execute(query);
    	}
    }
    
    /**
     * The pending row is left out of the count and marked with "+": 20 rows including it give
     * "19+". An empty list without it gets the plain results title, and %query% is filled only in
     * text mode.
     */
    private void _updateResults() {
    	int count;
    	boolean hasPendingItem = mAdapter.hasPendingItem();
    	if (hasPendingItem) {
    		count = mAdapter.getCount() - 1;
    	} else {
    		count = mAdapter.getCount();
    	}
    	if (count == 0 && !hasPendingItem) {
    		viewResultsHeader.setVisibility(View.VISIBLE);
    		viewResultsHeader.setText(getString(R.string.results));
    	} else {
    		String template = getString(isScanSearch ? R.string.search_result_for_image : R.string.search_result);
    		template = template.replace("%num%", hasPendingItem ? Integer.toString(count) + "+" : Integer.toString(count));
    		if (!isScanSearch) {
    			template = template.replace("%query%", viewSearchWidget.getQuery());
    		}
    		
    		viewResultsHeader.setText(template);
    		viewResultsHeader.setVisibility(View.VISIBLE);
    	}
    }
    
    private DownloadListener<Layer20> getLayersListener() {
    	return new DownloadListener<Layer20>() {
			@Override
			public void onDownloaded(int downloadedCount) {
			}
			@Override
			public void onDownloadingCanceled() {
				if (!isFinishing()) {
					mLayerTask = null;
					_checkMore();
					_updateResults();
				}
			}
			@Override
			public void onDownloadingEnded() {
				if (!isFinishing()) {
					mLayerTask = null;
					PaginationParams pagination = App.getLayerManager().getPageParams();
					// If the manager reports more pages, the next one may be fetched at once;
					// otherwise the pending row is dropped so the list ends at the last result.
					if (pagination != null && pagination.hasMorePages) {
						_checkMore();
					} else {
						mAdapter.removePendingItem();
					}
					_updateResults();
				}
			}
			@Override
			public void onDownloadingError(int errorCode) {
				if (!isFinishing()) {
					mLayerTask = null;
					// After an error the pending row is removed, the empty message shows the
					// failure, and the layers button is hidden.
					helper.downloadErrorHandling(errorCode, false, -1, false);
					mAdapter.removePendingItem();
					if (!isFinishing()) {
						viewEmptyResultsTextBold.setText(R.string.status_something_went_wrong);
					}
					viewEmptyResultsLayersButton.setVisibility(View.GONE);
				}
			}
			@Override
			public void onDownloadingStarted() {
				if (!isFinishing()) {
					mAdapter.addPendingItem();
				}
			}
			@Override
			public void onItemDownloaded(Layer20... layers) {
				if (isFinishing()) {
					return;
				}
				// In text mode, batches that arrive once the search widget is no longer searching
				// are discarded.
				if (!viewSearchWidget.isSearchingActive() && !isScanSearch) {
					return;
				}
				// The pending row is taken off and re-added after the batch so it stays the last
				// row that _checkMore looks for.
				mAdapter.removePendingItem();
				for (Layer20 layer: layers) {
					mAdapter.add(layer);
				}
				mAdapter.addPendingItem();
				_updateResults();
			}
		};
    }
    
    /* SearchListener */
    
	public void onCancel(View view) {
		App.getLayerManager().resetPageParams("search", null, null);
	}
	
	public void onSearch(View view, String query) {
		
		// Empty queries and searches started while a task runs are ignored; otherwise the list is
		// cleared and paging starts from the first page.
		if (!TextUtils.isEmpty(query) && mLayerTask == null) {
			viewEmptyResultsTextBold.setText(mEmptyMessageTemplate.replace("%query%", query));
			viewEmptyResultsLayersButton.setVisibility(View.GONE);
			mAdapter.clear();
	    	mLayerTask = new GetLayersTask(this, "search", getLayersListener());
			mLayerTask.execute(query);
		}
	}

	public void onScan(View view) {
		// Paging is reset before the scanner opens, so a later text search starts fresh.
		App.getLayerManager().resetPageParams("search", null, null);
		
		Intent i = new Intent();
		i.setClass(this, ScanActivity.class);
		i.putExtra(EXTRAS_SCAN_FOR_RESULT, true);
		startActivityForResult(i, REQUEST_SCAN_FOR_RESULT);
	}
    
    private AbsListView.OnScrollListener _scrollListener() {
    	return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					_checkMore();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    	};
    }
    
    /* Context menu */
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if (mSelectedLayer != null) {
        	LayerHelper.onCreateContextMenu(menu, mSelectedLayer);
        	super.onCreateContextMenu(menu, v, menuInfo);
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Acts on the layer stored by the most recent long-press.
    	LayerHelper.onContextItemSelected(this, item, mSelectedLayer);
    	
    	return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// The flag is re-read from every new intent; when it is false the current list is left as
    	// it was.
    	isScanSearch = intent.getBooleanExtra(EXTRAS_SCAN_SEARCH, false);
    	
    	if (isScanSearch) {
    		updateScanSearchResults(intent);
    	}
    }
    
    private View.OnLongClickListener _onLayerLongClick() {
    	return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Each row view carries its Layer20 as its tag.
				mSelectedLayer = (Layer20)v.getTag();
				openContextMenu(getListView());
		    	return true;
			}
		};
    }
    
    private View.OnClickListener _onLayerClick() {
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label passed along differs by mode: "Scan" for scan results, "Search"
				// otherwise.
				LayerHelper.onClick(v, true, SearchLayersActivity.this.helper, isScanSearch ? "Scan" : "Search"
                        , null);
			}
		};
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A successful scan shows its results in place and copies them into this activity's
    	// intent, so onCreate can rebuild the scan list after recreation.
    	if (requestCode == REQUEST_SCAN_FOR_RESULT && resultCode == RESULT_OK) {
    		isScanSearch = data.getBooleanExtra(EXTRAS_SCAN_SEARCH, false);
    		if (isScanSearch) {
    			updateScanSearchResults(data);
    			viewSearchWidget.activate(false);
    			viewSearchWidget.setVisibility(View.GONE);
    			
    			scanPreviewImageView.setImageBitmap(ImageManager.readScanedImage());
    			
    			getIntent().putExtra(EXTRAS_RESULTS, (Parcelable)data.getExtras().getParcelable(EXTRAS_RESULTS));
    		}
    	}
		else {
    		if (needToOverrideOnactivity && requestCode == 1001) {
        		helper.saveIntentToTransfer(data);
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
  		// In scan mode, going back also resets paging and reopens the scanner.
  		if (isScanSearch) {
    		App.getLayerManager().resetPageParams("search", null, null);
    		
    		Intent i = new Intent();
    		i.setClass(this, ScanActivity.class);
    		startActivity(i);
    	}
    }
}
