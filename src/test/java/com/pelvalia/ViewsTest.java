/*
 * Tests the views on a layer's POIs, with citytour opened by openCityTour: the map's markers and
 * tap focus, the list ordered by distance and its refresh, and a POI's details and the activities
 * its actions start. Screens are laid out with ListsTest.layOut so that drawing, hit tests and
 * list children work. settle follows each step that fetches or dispatches.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerManager;

import org.junit.Test;

/** The map and the list of a layer's POIs, a POI's details and its actions. */
public class ViewsTest extends AppTest {

    private LayerHandler openCityTour() {
        appStarted();
        LayerHandler handler = LayerManager.getLayerManager().layerHandler;
        // Setting the layer starts the POI fetch that the screens below show once it has settled.
        handler.setCurrentLayer(LayerManager.getLayerManager().getLayer("citytour").layer, true);
        return handler;
    }

    @Test
    public void theMapDrawsAMarkerAtEachPoiAndATapFocusesIt() throws Exception {
        LayerHandler handler = openCityTour();
        // The controller is kept, not only the activity, so the map can later be paused and
        // resumed.
        org.robolectric.android.controller.ActivityController<LayarMapActivity> shown =
                org.robolectric.Robolectric.buildActivity(LayarMapActivity.class, new Intent()).setup();
        settle();
        Activity map = shown.get();
        ListsTest.layOut(map);
        MapView view = (MapView) map.findViewById(R.id.layar_map_mapview);
        // The palace's position in microdegrees, as GeoPoint takes it, turned into the map's pixel
        // coordinates.
        Point palace = view.getProjection().toPixels(new GeoPoint(52373300, 4891300), null);
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // The background alone is drawn for comparison. A different pixel at the palace's point
        // shows a marker was drawn there.
        Bitmap empty = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.getBackground().draw(new Canvas(empty));
        assertNotEquals(empty.getPixel(palace.x, palace.y), drawn.getPixel(palace.x, palace.y));

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap. The tap focuses the palace
        // and fills the brief info window with its title.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, palace.x, palace.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, palace.x, palace.y, 0));
        settle();
        assertEquals("palace", handler.getFocus().id);
        assertEquals("Royal palace", ((TextView) map.findViewById(R.id.biw).findViewById(R.id.briefTitle)).getText().toString());

        // Once left and resumed, a failed fetch still reaches the map: offline, it says so and closes.
        shown.pause().resume();
        shadowOf(App.getConnectivityManager()).setActiveNetworkInfo(null);
        handler.forcePOIUpdate(true, null);
        settle();
        assertTrue(map.isFinishing());
    }

    @Test
    public void theListIsByDistanceAndOpensThePoisDetailsWithItsActions() throws Exception {
        LayerHandler handler = openCityTour();
        Activity list = start(LayarListActivity.class, new Intent());
        ListsTest.layOut(list);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Titles are read from the laid-out rows, in list order, nearest first.
        String[] titles = new String[rows.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.poiTitle)).getText().toString();
        }
        assertEquals("[Dam square, Royal palace, New church]", java.util.Arrays.toString(titles));
        // A refresh that leaves POIs out drops their rows.
        handler.forcePOIUpdate(true, "SEARCHBOX1=dam");
        settle();
        ListsTest.layOut(list);
        assertEquals(1, rows.getChildCount());

        rows.getChildAt(0).findViewById(R.id.poiInfo).performClick();
        // Tapping the row's info area starts the details screen, which follow opens.
        Activity details = follow(list);
        assertEquals("Dam square", ((TextView) details.findViewById(R.id.poiTitle)).getText().toString());
        ListsTest.layOut(details);
        ListView actions = (ListView) details.findViewById(R.id.list);
        // Dam square's first action starts DetailsViewActivity with the page's URL in the
        // "UrlToOpen" extra.
        actions.getChildAt(0).performClick();
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(DetailsViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://services.example/pages/dam", web.getStringExtra("UrlToOpen"));
    }

    @Test
    public void videoAndAudioActionsOpenTheirPlayers() throws Exception {
        LayerHandler handler = openCityTour();
        Activity list = start(LayarListActivity.class, new Intent());
        // Actions are run directly with the list screen as context. The palace's first action
        // starts the video player, and the church's first action starts the audio player.
        com.pelvalia.data.ActionHelper.executeAction(handler.getPOI("palace").actions[0], handler.getCurrentLayer(),
                handler.getPOI("palace"), list, handler, null, null);
        assertEquals(VideoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        com.pelvalia.data.ActionHelper.executeAction(handler.getPOI("church").actions[0], handler.getCurrentLayer(),
                handler.getPOI("church"), list, handler, null, null);
        assertEquals(AudioActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
