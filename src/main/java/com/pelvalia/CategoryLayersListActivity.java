/*
 * Lists the layers of one category: the id and name from the launching intent become the load
 * query and the section title used by LayerListActivity.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;

import com.pelvalia.util.Logger;

/**
 * Lists the layers of one category, taking the category id and name from the launching intent.
 */
public class CategoryLayersListActivity extends LayerListActivity {

    public static final String TAG = Logger.generateTAG(CategoryLayersListActivity.class);

    private int mCategoryId;
    private String mCategoryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate because the base onCreate calls
        // getSectionTitle and may load with getLoadQuery; read afterwards, the title would be null
        // and the query "0".
        Intent intent = getIntent();
        // A missing extra gives -1, which is then sent as the query "-1".
        mCategoryId = intent.getIntExtra("categoryId", -1);
        mCategoryName = intent.getStringExtra("categoryName");
        super.onCreate(savedInstanceState);
        showNoLayersMessage(R.string.category_no_results);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getListType() {
        return "category";
    }

    @Override
    protected String getSectionTitle() {
        return mCategoryName;
    }

    @Override
    protected String getLoadQuery() {
        return Integer.toString(mCategoryId);
    }
}
