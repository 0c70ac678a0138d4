package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;

import com.pelvalia.data.AudioPlayer;
import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.ui.AutoTriggerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The layer catalogue and the current layer's POIs, against the replacement server. */
public class LayerManagerTest extends AppTest {

    private LayerManager layers() {
        appStarted();
        return LayerManager.getLayerManager();
    }

    private static List<String> names(List<Layer20> layers) {
        List<String> names = new ArrayList<String>();
        for (Layer20 layer : layers) {
            names.add(layer.name);
        }
        return names;
    }

    @Test
    public void aLayerIsFetchedByNameAndAnUnknownOneIsMissing() {
        LayerManager.LayerResponse found = layers().getLayer("citytour");
        assertTrue(found.isSuccessful());
        assertEquals("City tour", found.layer.title);
        assertEquals(10, layers().getLayer("nosuchlayer").responseCode);
        shadowOf(App.getConnectivityManager()).setActiveNetworkInfo(null);
        assertEquals(-10, layers().getLayer("citytour").responseCode);
    }

    @Test
    public void aListIsServedFromTheStoreUntilItIsStale() {
        LayerManager manager = layers();
        assertEquals("newest first", "[harbour, artwalk, citytour]", names(manager.getNewLayers(null).layers).toString());
        int asked = server.requests().size();
        assertEquals("[harbour, artwalk, citytour]", names(manager.getNewLayers(null).layers).toString());
        assertEquals("served from the store", asked, server.requests().size());
        manager.resetCache("new");
        manager.getNewLayers(null);
        assertEquals("fetched again once stale", asked + 1, server.requests().size());
    }

    @Test
    public void searchResultsComeAPageAtATime() {
        LayerManager manager = layers();
        List<String> found = names(manager.getSearchLayers("a", null).layers);
        assertEquals(3, found.size());
        assertTrue(manager.getPageParams().hasMorePages);
        found.addAll(names(manager.getSearchLayers("a", null).layers));
        assertFalse(manager.getPageParams().hasMorePages);
        assertEquals(6, found.size());
        assertEquals("the first page again for a new query", "[citytour]", names(manager.getSearchLayers("city", null).layers).toString());
    }

    @Test
    public void favouritesKeepTheirOrder() {
        LayerManager manager = layers();
        Layer20 city = manager.getLayer("citytour").layer;
        Layer20 art = manager.getLayer("artwalk").layer;
        Layer20 treasure = manager.getLayer("treasure").layer;
        manager.addBookmark(city);
        manager.addBookmark(art);
        manager.addBookmark(treasure);
        assertEquals("newest on top", "[treasure, artwalk, citytour]", names(manager.getYoursLayers("favorites", null).layers).toString());
        manager.moveBookmarkBefore("citytour", "treasure");
        assertEquals("[citytour, treasure, artwalk]", names(manager.getYoursLayers("favorites", null).layers).toString());
        manager.removeBookmark(treasure);
        assertFalse(manager.isBookmarked(treasure));
        assertEquals("[citytour, artwalk]", names(manager.getYoursLayers("favorites", null).layers).toString());
    }

    @Test
    public void thePoisAroundTheUserComeAndGoWithTheRange() throws Exception {
        LayerHandler handler = layers().layerHandler;
        handler.setCurrentLayer(layers().getLayer("citytour").layer, true);
        handler.registerListener(new Listener());
        settle();
        assertEquals(3, handler.getPOIs().length);
        assertEquals("nearest first", "dam", handler.getPOIs()[0].id);

        handler.setFocus(handler.getPOI("palace"), true);
        handler.getCurrentLayer().scope = 60;
        handler.forcePOIUpdate(true, null);
        settle();
        assertEquals(1, handler.getPOIs().length);
        assertEquals(2, handler.getPOIsToDelete().length);
        assertNull("the focus goes with its POI", handler.getFocus());
        assertFalse(handler.isFocusLock());
    }

    @Test
    public void anActionInRangeTriggersOnlyOnce() throws Exception {
        final Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        LayerHandler handler = layers().layerHandler;
        handler.setAutoTriggerListener(new LayerHandler.AutoTriggerListener() {
            public AudioPlayer getAudioPlayer() {
                return null;
            }

            public Activity getOwner() {
                return owner;
            }
        });
        handler.setCurrentLayer(layers().getLayer("treasure").layer, true);
        handler.registerListener(new Listener());
        settle();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof AutoTriggerDialog);
        asked.dismiss();
        handler.setShowingAutoTrigger(false);
        ShadowDialog.reset();
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(LAT + 0.0001);
        moved.setLongitude(LON);
        handler.locationChanged(moved);
        assertNull("not asked again", ShadowDialog.getLatestDialog());
    }

    private static class Listener implements LayerHandler.LayerHandlerListener {
        public void dataChanged(boolean fullRefresh) {
        }

        public void layerChanged() {
        }

        public void dataUpdateStarted() {
        }
    }
}
