/*
 * Configures LayerListActivity to show a "variant" list loaded with the id from EXTRAS_VARIANT_ID
 * and titled with EXTRAS_VARIANT_NAME. Clicks do not launch items, and refresh reloads the data.
 */
package com.pelvalia;

import android.os.Bundle;
import android.view.MenuItem;

import com.pelvalia.util.Logger;

public class VariantDetailsActivity extends LayerListActivity {

    public static final String EXTRAS_VARIANT_ID = "variantId";
    public static final String EXTRAS_VARIANT_NAME = "variantName";

    private static final String TAG = Logger.generateTAG(VariantDetailsActivity.class);

    private String mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String s = getIntent().getStringExtra(EXTRAS_VARIANT_ID);
        // Without an id there is nothing to load, so the activity closes right after
        // super.onCreate.
        if (s == null) {
            super.onCreate(savedInstanceState);
            finish();
        } else {
            // mId is assigned before super.onCreate, so getLoadQuery already returns it during the
            // base class's creation.
            mId = s;

            super.onCreate(savedInstanceState);

            showNoLayersMessage(R.string.status_something_went_wrong);
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getListType() {
        return "variant";
    }

    @Override
    protected String getLoadQuery() {
        return mId;
    }

    @Override
    protected void initSubsection() {
    }

    @Override
    protected boolean doLaunchOnClick() {
        return false;
    }

    @Override
    protected String getSectionTitle() {
        // Returns null when the launching intent has no name extra.
        return getIntent().getStringExtra(EXTRAS_VARIANT_NAME);
    }

    @Override
    protected void doUpdateIfNeeded() {
        // Empties the list and leaves a single pending item in its place.
        mAdapter.clear();
        mAdapter.addPendingItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            // refresh menu item
            case 20:
                reloadData();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

}
