/*
 * Base screen for a list of layers: subclasses give the list type, title and optional query, and
 * the base loads them through GetLayersTask, which reports back through the DownloadListener
 * methods. Only one load runs at a time: _loadMore starts one only when no task is held,
 * cancelLoading drops it, and onDownloadingEnded releases it. The adapter's pending item is a
 * loading row that is kept last while items arrive. Data loads in onCreate unless
 * needUpdateOnResume is true, in which case every onResume clears the list and loads it again.
 * Context-menu entries go to LayerHelper for the long-clicked layer or the one at the menu's
 * position.
 */
package com.pelvalia;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelvalia.adapters.BaseLayersAdapter;
import com.pelvalia.adapters.StandardLayersAdapter;
import com.pelvalia.data.DownloadListener;
import com.pelvalia.data.layer.GetLayersTask;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.ui.SubsectionWidget;

/**
 * A list of layers of one kind (getListType), optionally split in subsections, loaded through
 * GetLayersTask. A click on a layer opens it or shows its details (doLaunchOnClick); a long click
 * offers the favourite and report entries.
 */
public abstract class LayerListActivity extends OurListActivity implements DownloadListener<Layer20>,
        View.OnClickListener, View.OnLongClickListener, SubsectionWidget.OnSubsectionChangeListener {

    protected BaseLayersAdapter mAdapter;
    protected LayerManager mLayerManager;
    /**
     * Starts as "all"; subclasses may set it before super.onCreate, and onSubsectionChanged
     * replaces it with the API key of the chosen subsection.
     */
    protected String mSelectedSubSection = "all";
    protected SubsectionWidget viewSubsection;

    /**
     * Non-null while a load runs; _loadMore checks it so that a second load never starts
     * alongside.
     */
    private GetLayersTask mLayerTask;
    /**
     * Set by onLongClick, read when the context menu is built, and cleared once an entry is
     * chosen.
     */
    private Layer20 mLongClickedLayer;
    /**
     * Shown in the empty view when a load ends.
     */
    private int mNoLayersMessage = R.string.gallery_no_results;

    protected abstract String getTag();

    protected abstract String getListType();

    protected abstract String getSectionTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.subsections, R.id.sectionTitle and android.R.id.empty,
        // because they are looked up without null checks.
        setContentView(getLayoutId());
        mLayerManager = App.getLayerManager();

        viewSubsection = (SubsectionWidget) findViewById(R.id.subsections);
        String title = getSectionTitle();
        TextView viewTitle = (TextView) findViewById(R.id.sectionTitle);
        viewTitle.setText(title);
        // A null title hides the title view.
        viewTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);

        mAdapter = getAdapter();
        mAdapter.setClickListener(this);
        mAdapter.setLongClickListener(this);
        setListAdapter(mAdapter);
        // Registering lets a long press on the list itself open the menu too; its layer is then
        // found by position in layerAt.
        registerForContextMenu(getListView());

        initSubsection();
        // When onResume reloads, loading here as well would load twice, because onResume always
        // follows onCreate.
        if (!needUpdateOnResume()) {
            reloadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needUpdateOnResume()) {
            // Any running load is dropped first, because _loadMore does nothing while a task is
            // held.
            cancelLoading();
            doUpdateIfNeeded();
            _loadMore();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdapter.onPause();
    }

    @Override
    protected void onDestroy() {
        // The running task is cancelled and released before the screen goes.
        cancelLoading();
        super.onDestroy();
    }

    protected int getLayoutId() {
        return R.layout.layer_list;
    }

    protected BaseLayersAdapter getAdapter() {
        return new StandardLayersAdapter(this);
    }

    /** What the list's request needs beside its type (a category's or group's id, say). */
    protected String getLoadQuery() {
        return null;
    }

    /** Whether a click opens the layer rather than its details. */
    protected boolean doLaunchOnClick() {
        return false;
    }

    protected boolean needUpdateOnResume() {
        return true;
    }

    protected boolean useSubsections() {
        return false;
    }

    /** The subsections, as string ids that are also the ids of their buttons. */
    public int[] getSubsetcionIds() {
        return null;
    }

    protected boolean needUpdateOnSubsectionChange(String newSubsection) {
        return true;
    }

    /** Sets up the subsection bar for the list: hidden unless the list uses subsections. */
    protected void initSubsection() {
        // Lists that do not use subsections hide the bar, and their load keeps whatever
        // mSelectedSubSection was set to.
        if (useSubsections()) {
            SubsectionWidget.Subsection subsection = new SubsectionWidget.Subsection();
            subsection.setSubsectionArray(getSubsetcionIds());
            viewSubsection.setSubSection(subsection);
            viewSubsection.setListener(this);
        } else {
            viewSubsection.setVisibility(View.GONE);
        }
    }

    public void onSubsectionChanged(SubsectionWidget view, int newSubsectionId) {
        // The button id is mapped to the key the request expects, then the list is reloaded from
        // the start.
        mSelectedSubSection = LayerManager.mapSusectionIdToApiKey(newSubsectionId);
        reloadData();
    }

    /** Readies the list before it is loaded again on resume. */
    protected void doUpdateIfNeeded() {
        mAdapter.clear();
    }

    /** The text shown when the list has no layers. */
    protected void showNoLayersMessage(int resId) {
        mNoLayersMessage = resId;
    }

    public void reloadData() {
        // Cancelling comes first because _loadMore will not start while a task is held.
        cancelLoading();
        mAdapter.clear();
        _loadMore();
    }

    protected void _loadMore() {
        if (mLayerTask == null) {
            mLayerTask = new GetLayersTask(this, getListType(), mSelectedSubSection, this);
            // getLoadQuery may be null for lists that need nothing beyond their type.
            mLayerTask.execute(getLoadQuery());
        }
    }

    protected void cancelLoading() {
        if (mLayerTask != null) {
            mLayerTask.cancel(true);
            mLayerTask = null;
            // The loading row is removed here because a cancelled task may never report its end.
            mAdapter.removePendingItem();
        }
    }

    public void onClick(View v) {
        // doLaunchOnClick decides whether the click opens the layer or its details.
        LayerHelper.onClick(v, doLaunchOnClick(), helper, getListType(), null);
    }

    /** A long click on a layer offers its menu. */
    public boolean onLongClick(View v) {
        // Only views tagged with a layer are handled; any other view returns false and keeps its
        // default long-click behaviour.
        if (v.getTag() instanceof Layer20) {
            mLongClickedLayer = (Layer20) v.getTag();
            openContextMenu(getListView());
            return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // When the menu was opened by a long press on the list rather than by onLongClick, the
        // layer is looked up from the menu's position.
        LayerHelper.onCreateContextMenu(menu, mLongClickedLayer != null ? mLongClickedLayer : layerAt(menuInfo));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Layer20 layer = mLongClickedLayer != null ? mLongClickedLayer : layerAt(item.getMenuInfo());
        // Cleared so that a later long press on the list falls back to the position lookup.
        mLongClickedLayer = null;
        boolean handled = layer != null && LayerHelper.onContextItemSelected(this, item, layer);
        // After a handled entry, the whole list is loaded again.
        if (handled) {
            reloadData();
        }
        return handled;
    }

    private Layer20 layerAt(ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            // Header rows come before adapter items, so they are subtracted: with one header, list
            // position 3 is adapter item 2, and the header itself gives -1 and so null.
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - getListView().getHeaderViewsCount();
            if (position >= 0 && position < mAdapter.getCount()) {
                return mAdapter.get(position);
            }
        }
        return null;
    }

    /*
     * DownloadListener
     */

    public void onDownloadingStarted() {
        // A loading row is added at the end while the task works.
        mAdapter.addPendingItem();
    }

    public void onItemDownloaded(Layer20... items) {
        // The loading row is taken off, the new layers appended and the row added back, so it
        // always stays last.
        mAdapter.removePendingItem();
        for (Layer20 item : items) {
            mAdapter.add(item);
        }
        mAdapter.addPendingItem();
    }

    public void onDownloaded(int count) {
    }

    public void onDownloadingError(int errorCode) {
        helper.downloadErrorHandling(errorCode, false, -1, false);
    }

    public void onDownloadingEnded() {
        // Releasing the task lets the next _loadMore or reloadData start a new one.
        mLayerTask = null;
        mAdapter.removePendingItem();
        ((TextView) findViewById(android.R.id.empty)).setText(mNoLayersMessage);
    }

    public void onDownloadingCanceled() {
        mAdapter.removePendingItem();
    }
}
