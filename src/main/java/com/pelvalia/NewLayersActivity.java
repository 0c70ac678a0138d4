/*
 * Shows the "new" list type under the gallery's new title with the "all" subsection, passes the
 * something-went-wrong string to showNoLayersMessage right after creation, and requests no update
 * on resume.
 */
package com.pelvalia;

import android.os.Bundle;

import com.pelvalia.util.Logger;

public class NewLayersActivity extends LayerListActivity {
	/**
	 * The logging tag used by this class
	 */
	private static final String TAG = Logger.generateTAG(NewLayersActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSelectedSubSection = "all";
		showNoLayersMessage(R.string.status_something_went_wrong);
	}
	@Override
	protected void initSubsection() {
		
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getListType() {
		return "new";
	}

	@Override
	protected String getSectionTitle() {
		return getString(R.string.gallery_new);
	}

	@Override
	protected boolean needUpdateOnResume() {
		return false;
	}
}
