/*
 * Base activity that hands navigation bar layout, search, activity results and create and resume
 * checks to ActivityHelper. When useNavigationBar is true, helper.onInit runs before
 * super.onCreate and setContentView goes through the helper. isActive is true only between
 * onResume and onPause.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvalia.localytics.BaseLocalyticsActivity;

public class OurActivity extends BaseLocalyticsActivity implements ActivityHelper.LayarActivityEvents,OurInterface {

	protected ActivityHelper helper = new ActivityHelper(this);
	protected boolean isActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    if(useNavigationBar()) {
	        helper.onInit();
	    }
		super.onCreate(savedInstanceState);
		helper.onCreateCheck(getIntent());
	}

	@Override
	public void setContentView(int layoutResID) {
	    if(useNavigationBar()) {
	        helper.setContentView(layoutResID);
	    } else {
	        super.setContentView(layoutResID);
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;

		helper.onResumeCheck();
	}

	@Override
	protected void onPause() {
		isActive = false;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		helper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		// The search key is always consumed and opens search through the helper.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			helper.search(false);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * An override returning false skips helper.onInit and uses the plain setContentView.
	 */
	public boolean useNavigationBar() {
		return true;
	}

	@Override
	public void onLoggedIn() {
	}

	@Override
	public void onCancelLogin() {
	}
}
