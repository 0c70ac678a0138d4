/*
 * Holds the process-wide application object and gives out shared managers, most made on first use
 * under the class lock and given the application as their Context. onCreate must run before any
 * static getter that reads sInstance: it records the instance, reads the display density and makes
 * the main-thread Handler that runOnUiThread posts to. initPreferences copies stored settings into
 * SensorHelper, Util.distanceUnit and the LayerManager's default view. The remaining helpers read
 * or write the default SharedPreferences, or return system services and values.
 */
package com.pelvalia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.pelvalia.data.LayarPreferences;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.cache.ResourceManager;
import com.pelvalia.data.category.CategoryManager;
import com.pelvalia.data.event.EventsManager;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.social.SocialManager;
import com.pelvalia.data.user.PaymentsManager;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.data.variants.VariantsManager;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.util.HttpRequestsCounter;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.Profiler;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.Util;

/**
 * The application: holds the app-wide managers, each made on first use with the application as
 * its Context, and the display density that images are scaled by.
 */
public class App extends Application {

    /**
     * Scale factor from the display metrics, which is dots per inch divided by 160 (2.0 on a 320
     * dpi screen); it stays 1 until onCreate runs.
     */
    public static float DENSITY = 1;
    /**
     * Strictly above 1.0, so a density of exactly 1.0 counts as not high.
     */
    public static boolean IS_HIGH_DENSITY = false;
    /** Set once the scan screen's hint has been shown in this process. */
    public static boolean DO_NOT_SHOW_SCAN_TOAST = false;

    /**
     * Set in onCreate; every static getter that builds a manager or reaches a system service goes
     * through it, so a call made before onCreate passes or dereferences null.
     */
    private static App sInstance;
    /**
     * Each of these stays null until its getter first runs; the getters are static synchronized,
     * so they share the class lock and two threads cannot both make one.
     */
    private static UserManager sUserManager;
    private static SocialManager sSocialManager;
    private static CategoryManager sCategoryManager;
    private static PaymentsManager sPaymentsManager;
    private static TrackingManager sTrackingManager;
    private static VariantsManager sVariantsManager;
    private static Profiler sProfiler;
    private static HttpRequestsCounter sRequestsCounter;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread whichever thread
     * posts.
     */
    public Handler uiThreadHandler;
    private ResourceManager mResourceManager;

    @Override
    public void onCreate() {
        sInstance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DENSITY = metrics.density;
        IS_HIGH_DENSITY = metrics.density > 1.0f;
        uiThreadHandler = new Handler(Looper.getMainLooper());
        EventsManager.getInstance().setActive(true);
        super.onCreate();
    }

    public static App getInstance() {
        return sInstance;
    }

    /**
     * Synchronized on the instance, which is a different lock from the class lock the static
     * getters use.
     */
    public synchronized ResourceManager getResourceManager() {
        if (mResourceManager == null) {
            mResourceManager = new ResourceManager(this);
        }
        return mResourceManager;
    }

    public static LayerManager getLayerManager() {
        return LayerManager.getLayerManager();
    }

    public static synchronized UserManager getUserManager() {
        if (sUserManager == null) {
            sUserManager = new UserManager(sInstance);
        }
        return sUserManager;
    }

    public static SensorHelper getSensorHelper() {
        return SensorHelper.getInstance(sInstance);
    }

    public static synchronized SocialManager getSocialManager() {
        if (sSocialManager == null) {
            sSocialManager = new SocialManager(sInstance);
        }
        return sSocialManager;
    }

    public static synchronized CategoryManager getCategoryManager() {
        if (sCategoryManager == null) {
            sCategoryManager = new CategoryManager(sInstance);
        }
        return sCategoryManager;
    }

    public static synchronized PaymentsManager getPaymentManager() {
        if (sPaymentsManager == null) {
            sPaymentsManager = new PaymentsManager(sInstance);
        }
        return sPaymentsManager;
    }

    public static ImageManager getImageCache() {
        return ImageManager.getInstance();
    }

    public static synchronized TrackingManager getTrackingManager() {
        if (sTrackingManager == null) {
            sTrackingManager = new TrackingManager();
        }
        return sTrackingManager;
    }

    public static synchronized VariantsManager getVariantsManager() {
        if (sVariantsManager == null) {
            sVariantsManager = new VariantsManager();
        }
        return sVariantsManager;
    }

    /** Null unless MyConfig.PROFILING is on. */
    public static synchronized Profiler getProfiler() {
        // The flag is checked on every call; while it is off nothing is made and null is returned.
        if (MyConfig.PROFILING && sProfiler == null) {
            sProfiler = new Profiler();
        }
        return sProfiler;
    }

    public static synchronized HttpRequestsCounter getRequestsCounter() {
        if (sRequestsCounter == null) {
            sRequestsCounter = new HttpRequestsCounter();
        }
        return sRequestsCounter;
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isOnline() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected yet.
        return info != null && info.isConnected();
    }

    public static void runOnUiThread(Runnable runnable) {
        // The runnable is queued, so even a call made on the UI thread returns before it runs.
        sInstance.uiThreadHandler.post(runnable);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        sInstance.uiThreadHandler.postDelayed(runnable, delayMillis);
    }

    public static void initPreferences(Context context) {
        // Behaves the same as a settings change, since the flag does not alter what is applied.
        initPreferences(context, false);
    }

    /**
     * Applies the stored preferences: the developer's fixed location and the request parameters
     * (SensorHelper.loadPreferences initialises UriHelper), the distance unit, and the default view
     * for opening a layer. Must run on the UI thread. Main passes startup true, a change of settings false: both
     * apply the same preferences.
     */
    public static void initPreferences(Context context, boolean startup) {
        getSensorHelper().loadPreferences();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the exact stored value "US" selects US units; a missing key (null) or any other
        // value gives METRIC, and the constant-first equals keeps null from throwing.
        Util.distanceUnit = "US".equals(prefs.getString(LayarPreferences.PREFS_DISTANCE_UNIT_KEY, null)) ? Util.Units.US : Util.Units.METRIC;
        try {
            // A missing key falls back to AR through the default argument; a stored name that is
            // not a LayarView constant makes valueOf throw, which the catch turns into AR.
            getLayerManager().defaultView = LayerManager.LayarView.valueOf(
                    prefs.getString(LayarPreferences.PREFS_VIEW_DEFAULT, LayerManager.LayarView.AR.name()));
        } catch (IllegalArgumentException e) {
            getLayerManager().defaultView = LayerManager.LayarView.AR;
        }
    }

    /** Re-reads the settings the camera view depends on. */
    public static void refreshArSettings() {
        getSensorHelper().loadPreferences();
    }

    /**
     * Stores the language requests are now made in, so it counts as changed only once.
     */
    public static void onLanguageChanged(String language) {
        // commit writes to storage synchronously on the calling thread; its success result is not
        // checked.
        PreferenceManager.getDefaultSharedPreferences(sInstance).edit()
                .putString(LayarPreferences.PREFS_LANGUAGE_KEY, language).commit();
    }

    public static void clearRestorePoints(Context context) {
        // Removes only the stored restore-point layer name; other preferences are kept.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(LayarPreferences.RESTORE_POINT_LAYAR_NAME).commit();
    }

    public static int getNumberOfCores() {
        // The count the runtime reports at the moment of the call, which can change while the app
        // runs.
        return Runtime.getRuntime().availableProcessors();
    }

    public static Resources getAppResources() {
        return sInstance.getResources();
    }
}
