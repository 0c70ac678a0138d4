/*
 * Covers three app paths that end at the replacement server. An upgrade broadcast makes the stored
 * popular list stale, so the next process fetches it again. The analytics session is closed by a
 * scheduled alarm and then uploaded. An audio action on a POI sends an event that names its layer
 * and POI. Each test counts or waits for what the server has recorded.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.localytics.LocalyticsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The upgrade clears the caches; the analytics session closes and is sent; POI events reach the server. */
public class AnalyticsTest extends AppTest {

    @Test
    public void anUpgradeMakesTheStoredListsStale() throws Exception {
        appStarted();
        LayerManager manager = LayerManager.getLayerManager();
        manager.getPopularLayers("intl", null);
        // After the first fetch, a second fetch adds no request because the list comes from the
        // store.
        int asked = server.requests().size();
        manager.getPopularLayers("intl", null);
        assertEquals(asked, server.requests().size());
        // Sends the package-replaced broadcast to this app only, as the system does after an
        // upgrade.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        settle();
        // The upgraded app runs in a new process.
        resetSingletons();
        appStarted();
        LayerManager.getLayerManager().getPopularLayers("intl", null);
        // Exactly one extra request shows that the stored list was dropped.
        assertEquals(asked + 1, server.requests().size());
    }

    @Test
    public void theSessionClosesByItsAlarmAndIsSent() throws Exception {
        appStarted();
        LocalyticsHelper.openSession(app, "1", "Scan");
        LocalyticsHelper.tagCloseLayerLayerEvent(null);
        // Closing is deferred to an alarm rather than done at once.
        LocalyticsHelper.closeDelayed(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Robolectric does not fire alarms on its own, so the scheduled PendingIntent is sent by
        // hand.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        settle();
        // The upload happens in the background, so the test polls for up to eight seconds.
        waitFor(() -> !server.stats().isEmpty());
        String sent = server.stats().get(0);
        // The first upload must carry both marker strings and the tagged close_layer event.
        assertTrue(sent, sent.contains("- et: so") && sent.contains("close_layer") && sent.contains("- et: sc"));
    }

    @Test
    public void aPoiActionIsReportedToTheServer() throws Exception {
        appStarted();
        LayerHandler handler = LayerManager.getLayerManager().layerHandler;
        handler.setCurrentLayer(LayerManager.getLayerManager().getLayer("citytour").layer, true);
        handler.registerListener(new LayerHandler.LayerHandlerListener() {
            public void dataChanged(boolean fullRefresh) {
            }

            public void layerChanged() {
            }

            public void dataUpdateStarted() {
            }
        });
        settle();
        POI church = handler.getPOI("church");
        PoiAction bells = church.actions[0];
        // A bare activity serves only as the context the action needs.
        ActionHelper.actionAudio(bells, Robolectric.buildActivity(Activity.class).setup().get(), handler.getCurrentLayer(), church, null);
        // Moves the main looper's clock forward 31 seconds, so that work posted with a delay of up
        // to that length runs before the test waits for the event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        settle();
        waitFor(() -> !server.events().isEmpty());
        String events = server.events().get(0).toString();
        // The event must name both the layer and the POI.
        assertTrue(events, events.contains("citytour") && events.contains("church"));
    }
}
