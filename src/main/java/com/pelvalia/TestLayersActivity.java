/*
 * Lists the signed-in developer's layers in the "dev" subsection under the gallery_dev title, and
 * a click opens a layer straight away instead of its details.
 */
package com.pelvalia;

import android.os.Bundle;

import com.pelvalia.util.Logger;

/**
 * The test layers of a developer's account, opened straight from the list.
 */
public class TestLayersActivity extends LayerListActivity {

    public static final String TAG = Logger.generateTAG(TestLayersActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the base onCreate, so every load, the first included, asks for "dev" instead
        // of the default "all".
        mSelectedSubSection = "dev";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getListType() {
        return "my";
    }

    @Override
    protected String getSectionTitle() {
        return getString(R.string.gallery_dev);
    }

    @Override
    protected boolean doLaunchOnClick() {
        return true;
    }
}
