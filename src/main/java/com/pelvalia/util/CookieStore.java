package com.pelvalia.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * This class gives access to the cookies managed by the WebView.
 */
public class CookieStore {
    /**
     * Singleton wrapper over the WebView cookie manager; initialize must run before the cookie
     * manager is used.
     */
    private static final String TAG = "Layar.CookieStore";
    
    private static final CookieStore sCookieStore = new CookieStore();
    
    private CookieStore() {
        // Do nothing here, we put the initialization code in the {@link #initialize()} because it
        // needs {@link Context}.
    }
    
    /**
     * Initialize the cookie manager.
     * 
     * @param context
     *            Context access needed by the {@link CookieSyncManager}
     */
    public static void initialize(Context context) {
        // The sync manager must be created with a context before the cookie manager is used.
        CookieSyncManager.createInstance(context);
        
        // Session cookies from an earlier process are dropped at startup, as are expired ones,
        // before cookies are accepted again.
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().setAcceptCookie(true);
    }
    
    public static CookieStore get() {
        return sCookieStore;
    }
    
    /**
     * Get the cookie that applies to the provided URL. The cookie has the same format as an outgoing
     * HTTP header.
     * 
     * @param url
     *            The URL of interest.
     * @return The cookie in the default format {@link android.webkit.CookieManager} uses.
     **/
    public String getCookie(String url) {
        // Remove expired cookies first so that only non-expired cookies are returned.
        CookieManager.getInstance().removeExpiredCookie();
        
        CookieManager manager = CookieManager.getInstance();
        // Returns null when no cookie applies to the URL.
        return manager.getCookie(url);
    }
}
