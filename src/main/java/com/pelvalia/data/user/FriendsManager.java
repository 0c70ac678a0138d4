/*
 * Declares only a logging tag for this class and holds no other state.
 */
package com.pelvalia.data.user;

import com.pelvalia.util.Logger;

public class FriendsManager
{

    private static final String TAG = Logger.generateTAG(FriendsManager.class);
}
