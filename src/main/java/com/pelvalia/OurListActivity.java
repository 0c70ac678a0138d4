/*
 * List-activity counterpart of OurActivity, with the same hooks into ActivityHelper: helper.onInit
 * before super.onCreate when the navigation bar is used, setContentView through the helper, and
 * create, resume and result checks passed on. isActive is true only between onResume and onPause,
 * and the search key opens the helper's search.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvalia.localytics.BaseLocalyticsListactivity;

public class OurListActivity extends BaseLocalyticsListactivity implements ActivityHelper.LayarActivityEvents,
        OurInterface {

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
		// Set after super.onResume and cleared before super.onPause, so it is false during both
		// superclass calls.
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

		// Consumed here, so the superclass never receives the search key.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			helper.search(false);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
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
