package com.pelvalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelvalia.data.LayarPreferences;
import com.pelvalia.data.user.LayarState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.ReplacementServer;

/**
 * Runs the app against the replacement server: the server on a free port, the app's test-server
 * preference pointing at it, the user standing at the Dam square in Amsterdam with a Dutch SIM. The app's
 * singletons are dropped before each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The Dam square in Amsterdam, where every test stands.
     */
    public static final double LAT = 52.3731;
    public static final double LON = 4.8926;

    protected ReplacementServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Each test gets a server on a new port. A singleton left over from the previous test
        // could still point at the old address.
        resetSingletons();
        server = new ReplacementServer();
        // Port 0 lets the system pick a free port. address() then reports the one taken.
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        // commit() writes at once, so the server address and terms flag are stored before any
        // screen reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LayarPreferences.PREFS_DEVL_TESTSERVER_KEY, server.address())
                .putBoolean(LayarPreferences.PREFS_TERMS_31_ACCEPTED, acceptedTerms()).commit();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setAccuracy(10);
        // Time is set to now so the fix is not older than the test.
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What Main does first on every start, for tests that open a screen without it. */
    protected void appStarted() {
        App.initPreferences(app, true);
        com.pelvalia.util.CookieStore.initialize(app);
    }

    /** Whether the terms count as accepted before the test (a first start when not). */
    protected boolean acceptedTerms() {
        return true;
    }

    /** Starts a screen as the system would, and lets its first work finish. */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, as a system launch would.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller.get();
    }

    /** Starts the screen that the activity asked the system for. */
    protected Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with the screen's name instead of a NullPointerException on the next line.
        assertTrue("nothing started from " + from, next != null);
        // asSubclass throws if the named class is not an Activity.
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Runs posted work and waits for background tasks until the app is quiet. */
    protected static void settle() {
        // Returns once the app has been quiet for more than 300 ms: the main looper idle and no
        // AsyncTask thread running. Any busy pass restarts that wait. After 15 s it gives up
        // silently rather than failing, so a test that never settles fails on its own assertions
        // instead.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // busy is read before idle(), so work run in this pass still counts as activity and
            // resets the quiet timer.
            boolean busy = !looper.isIdle() || backgroundBusy();
            looper.idle();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                return;
            }
            sleep(20);
        }
    }

    /**
     * Only threads named AsyncTask are checked. A pool thread that is WAITING is idle and does not
     * count.
     */
    private static boolean backgroundBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask") && (thread.getState() == Thread.State.RUNNABLE
                    || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the condition holds, running posted work meanwhile. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" after 8 s. Posted work keeps running meanwhile, so callbacks that
        // set the condition still arrive.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** A field the screen keeps to itself, as the class that declares it holds it. */
    protected static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the given type, so for an inherited field the declaring
        // superclass must be passed.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Drops the app's singletons, as a new process starts without them. */
    protected static void resetSingletons() throws Exception {
        // Every listed static field is set to null. A renamed or removed field throws
        // NoSuchFieldException here and fails every test.
        String[][] fields = {
            {"com.pelvalia.util.SensorHelper", "instance"}, {"com.pelvalia.util.UriHelper", "sInstance"},
            {"com.pelvalia.localytics.LocalyticsHelper", "session"}, {"com.pelvalia.localytics.LocalyticsHelper", "deviceId"},
            {"com.pelvalia.localytics.LocalyticsHelper", "alarmManager"}, {"com.pelvalia.data.cache.ImageManager", "instance"},
            {"com.pelvalia.data.ImageCache", "instance"},
            {"com.pelvalia.data.message.MessageManager", "instance"}, {"com.pelvalia.data.layer.LayerDB20", "db"},
            {"com.pelvalia.data.layer.LayerManager", "sInstance"}, {"com.pelvalia.App", "sUserManager"},
            {"com.pelvalia.App", "sSocialManager"}, {"com.pelvalia.App", "sCategoryManager"},
            {"com.pelvalia.App", "sPaymentsManager"}, {"com.pelvalia.App", "sVariantsManager"},
            {"com.pelvalia.util.HttpManager", "sReferer"}, {"com.pelvalia.ActivityHelper", "transferIntent"}};
        for (String[] field : fields) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field lastUpdate = Class.forName("com.pelvalia.data.message.MessageManager").getDeclaredField("lastUpdateTime");
        lastUpdate.setAccessible(true);
        // A primitive long cannot be null. -1 is written instead.
        lastUpdate.setLong(null, -1);
        // LayarState is not in the list above, so its user is cleared through its own setter.
        LayarState.getInstance().setUser(null);
        com.pelvalia.data.layer.LayerManager.ADD_FAVORITE_MODE = false;
    }
}
