/*
 * Account activation state of a user, parsed from the server's lowercase strings.
 */
package com.pelvalia.data.user;

import android.util.Log;

public enum UserState 
{
	NOT_ACTIVATED,
	ACTIVATED;
	
    public static final String TAG = "UserState";
    
    /**
     * Null or any unrecognised name logs a warning and maps to ACTIVATED.
     */
    public static UserState parse(String name) {
    	if ("not_activated".equals(name)) {
    		return NOT_ACTIVATED;
    	} else if ("activated".equals(name)) {
    		return ACTIVATED;
    	} else {
    		Log.w(TAG, "Unrecognized user state");
    		return ACTIVATED;
    	}
    }
}
