/*
 * Tests the layer lists a user reaches: recently opened layers, favourites edited by drag and
 * delete, keyword search with paging, and the list of layers found by photo. Screens are started
 * through AppTest and read through CatalogTest.shownLayers. layOut gives a screen a fixed 480 by
 * 1600 size so that list rows exist as children with real positions, which the row clicks and
 * synthetic touches depend on.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Recent layers, favourites, keyword search. */
public class ListsTest extends AppTest {

    /** Lays the screen out at a phone's size, as the window would. */
    static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Both measure specs are EXACTLY, so the decor view takes 480 by 1600 whatever its content
        // asks for. The layout call then places it at that size, which creates the ListView rows
        // that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    @Test
    public void recentListsWhatWasOpenedUntilCleared() {
        appStarted();
        LayerManager manager = LayerManager.getLayerManager();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        LayerHelper.forceOpenLayer(from, null, null, manager.getLayer("citytour").layer);
        LayerHelper.forceOpenLayer(from, null, null, manager.getLayer("treasure").layer);
        RecentActivity recent = start(RecentActivity.class, new Intent());
        // citytour was opened before treasure, and the list shows the latest first.
        assertEquals("[treasure, citytour]", CatalogTest.shownLayers(recent).toString());
        // Util.getTime() must carry the device's default zone, so that days are counted in local
        // time.
        assertEquals("days in the local zone", java.util.TimeZone.getDefault().getID(), com.pelvalia.util.Util.getTime().timezone);
        // Menu item 100 clears the history. A fresh RecentActivity then shows nothing, so the
        // clearing was stored and not only shown on screen.
        shadowOf(recent).clickMenuItem(100);
        settle();
        assertEquals("[]", CatalogTest.shownLayers(start(RecentActivity.class, new Intent())).toString());
    }

    @Test
    public void favouritesStayReorderedAndRemovedAfterARestart() throws Exception {
        appStarted();
        LayerManager manager = LayerManager.getLayerManager();
        manager.addBookmark(manager.getLayer("citytour").layer);
        manager.addBookmark(manager.getLayer("artwalk").layer);
        manager.addBookmark(manager.getLayer("treasure").layer);
        MyLayersActivity favourites = start(MyLayersActivity.class, new Intent());
        // The layers were bookmarked as citytour, artwalk, treasure, and the favourites show the
        // newest first.
        assertEquals("[treasure, artwalk, citytour]", CatalogTest.shownLayers(favourites).toString());

        // Edit mode is entered before the drag and the delete below.
        shadowOf(favourites).clickMenuItem(MyLayersActivity.MENU_EDIT);
        settle();
        layOut(favourites);
        ListView list = favourites.getListView();
        // Drag the last row to the top, then delete the middle one.
        int x = 100;
        // Touch points sit 10 px below each row's top, inside the row, at x 100. Dragging row 2
        // (citytour) to row 0 gives [citytour, treasure, artwalk]. Deleting the new row 1
        // (treasure) then leaves [citytour, artwalk], which the restarted screen must show.
        float lastRow = list.getChildAt(2).getTop() + 10;
        float firstRow = list.getChildAt(0).getTop() + 10;
        touch(list, MotionEvent.ACTION_DOWN, x, lastRow);
        touch(list, MotionEvent.ACTION_MOVE, x, firstRow);
        touch(list, MotionEvent.ACTION_UP, x, firstRow);
        // The drag reorders the rows, so the list is laid out again and child 1 is the row now in
        // second place.
        layOut(favourites);
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        // Done ends the edit. The restart below reads the result back, showing that the edit was
        // stored.
        favourites.findViewById(R.id.done_button_favourite).performClick();
        settle();

        MyLayersActivity restarted = start(MyLayersActivity.class, new Intent());
        assertEquals("[citytour, artwalk]", CatalogTest.shownLayers(restarted).toString());

        // Adding: from the catalogue's Popular list, a row's "+" bookmarks its layer.
        shadowOf(restarted).clickMenuItem(MyLayersActivity.MENU_ADD);
        // follow returns the screen that the add menu item started, here the catalogue gallery.
        GalleryActivity gallery = (GalleryActivity) follow(restarted);
        // Child 1 of group 0 in the gallery's expandable list opens the Popular list.
        gallery.onChildClick(null, null, 0, 1, 0);
        Activity popular = follow(gallery);
        layOut(popular);
        View add = ((ListView) popular.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.addToFavoritesArea);
        // The add icon on row 1 is visible before the click, and the click bookmarks scanposter,
        // as the manager then reports.
        assertEquals(View.VISIBLE, add.findViewById(R.id.addIcon).getVisibility());
        add.performClick();
        assertTrue(manager.isBookmarked(manager.getLayer("scanposter").layer));
    }

    private static void touch(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // onInterceptTouchEvent runs for every event. onTouchEvent gets every move and up, but
        // gets the down only when the list does not intercept it.
        if (!list.onInterceptTouchEvent(event) || action != MotionEvent.ACTION_DOWN) {
            list.onTouchEvent(event);
        }
        // recycle returns the event to MotionEvent's pool once both handlers have seen it.
        event.recycle();
    }

    @Test
    public void aSearchLoadsItsNextPageAndAnEmptyOneSaysSo() {
        appStarted();
        // The query "a" arrives in the "search:query" extra. The window-focus call starts the
        // first fetch, which gives 3 layers.
        SearchLayersActivity search = start(SearchLayersActivity.class, new Intent().putExtra("search:query", "a"));
        search.onWindowFocusChanged(true);
        settle();
        assertEquals(3, CatalogTest.shownLayers(search).size());
        layOut(search);
        // With the list laid out, a second focus brings in the next page, so 3 layers become 6.
        search.onWindowFocusChanged(true);
        settle();
        assertEquals(6, CatalogTest.shownLayers(search).size());

        SearchLayersActivity none = start(SearchLayersActivity.class, new Intent().putExtra("search:query", "zebra"));
        none.onWindowFocusChanged(true);
        settle();
        // "zebra" matches nothing. The list stays empty and its empty view is shown.
        assertEquals(0, CatalogTest.shownLayers(none).size());
        assertEquals(View.VISIBLE, none.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void theVisionListShowsTheLayersFoundByPhoto() {
        appStarted();
        VisionListActivity vision = start(VisionListActivity.class, new Intent());
        // The vision list shows scanposter with no scan made in this test.
        assertEquals("[scanposter]", CatalogTest.shownLayers(vision).toString());
    }
}
