/*
 * Checks the layer manager and its layer handler against the test server: fetching a layer by
 * name, the POIs kept in range of the user, and which location fixes reach location listeners.
 * Each test gets the manager through layers(), which runs the app's start before returning the
 * shared instance. The tests then drive the handler and call settle() so that queued work finishes
 * before the asserts read the handler's state.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerManager;

import org.junit.Test;

/** The layer catalogue and the current layer's POIs, against the replacement server. */
public class LayerManagerTest extends AppTest {

    private LayerManager layers() {
        appStarted();
        return LayerManager.getLayerManager();
    }

    @Test
    public void aLayerIsFetchedByNameAndAnUnknownOneIsMissing() {
        LayerManager.LayerResponse found = layers().getLayer("citytour");
        assertTrue(found.isSuccessful());
        assertEquals("City tour", found.layer.title);
        // An unknown name gives response code 10. With no active network, set on the next line,
        // the same fetch of a known layer gives -10, so the two failures have different codes.
        assertEquals(10, layers().getLayer("nosuchlayer").responseCode);
        shadowOf(App.getConnectivityManager()).setActiveNetworkInfo(null);
        assertEquals(-10, layers().getLayer("citytour").responseCode);
    }

    @Test
    public void thePoisAroundTheUserComeAndGoWithTheRange() throws Exception {
        LayerHandler handler = layers().layerHandler;
        handler.setCurrentLayer(layers().getLayer("citytour").layer, true);
        handler.registerListener(new Listener());
        // settle lets the POI fetch started by setting the layer finish. The three POIs then come
        // back ordered by distance, dam first.
        settle();
        assertEquals(3, handler.getPOIs().length);
        assertEquals("nearest first", "dam", handler.getPOIs()[0].id);

        handler.setFocus(handler.getPOI("palace"), true);
        // Narrowing the layer's scope to 60 and forcing a refresh leaves one POI in range. The two
        // dropped POIs, palace among them, are reported by getPOIsToDelete, and the focus and
        // focus lock set on palace just before are cleared with it.
        handler.getCurrentLayer().scope = 60;
        handler.forcePOIUpdate(true, null);
        settle();
        assertEquals(1, handler.getPOIs().length);
        assertEquals(2, handler.getPOIsToDelete().length);
        assertNull("the focus goes with its POI", handler.getFocus());
        assertFalse(handler.isFocusLock());
    }

    @Test
    public void aNetworkFixIsPassedOnOnlyWhenMoreAccurate() {
        layers();
        java.util.List<Float> heard = new java.util.ArrayList<Float>();
        App.getSensorHelper().registerLocationListener(location -> heard.add(location.getAccuracy()));
        settle();
        // Drops any fixes the start delivered, so only the two fixes fed below are counted.
        heard.clear();
        for (float accuracy : new float[] {5, 50}) {
            android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
            fix.setAccuracy(accuracy);
            // The fixes are stamped 1005 and 1050 ms ahead of now, so the 50 m fix is the newer
            // one. It is still not passed on, because it is less accurate than the 5 m fix before
            // it.
            fix.setTime(System.currentTimeMillis() + 1000 + (long) accuracy);
            App.getSensorHelper().onLocationChanged(fix);
            settle();
        }
        assertEquals("[5.0]", heard.toString());
    }

    /**
     * A listener whose callbacks do nothing; the test reads its results from the handler itself.
     */
    private static class Listener implements LayerHandler.LayerHandlerListener {
        public void dataChanged(boolean fullRefresh) {
        }

        public void layerChanged() {
        }

        public void dataUpdateStarted() {
        }
    }
}
