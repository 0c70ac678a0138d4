/*
 * Activity group counterpart of OurActivity: with useNavigationBar true, helper.onInit runs before
 * super.onCreate and layouts are set through the helper. Creation, resume and activity results are
 * also passed on to the helper, and the login callbacks do nothing.
 */
package com.pelvalia;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

public class OurActivityGroup extends ActivityGroup implements ActivityHelper.LayarActivityEvents,OurInterface  {

	protected ActivityHelper helper = new ActivityHelper(this);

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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass sees the result first, then the helper.
		super.onActivityResult(requestCode, resultCode, data);
		helper.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	public void onLoggedIn() {
	}

	@Override
	public void onCancelLogin() {
	}

	public boolean useNavigationBar() {
	    return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		helper.onResumeCheck();
	}
	
}
