/*
 * Checks that each catalogue screen lists the layers the replacement server returns for its
 * section. shownLayers reads a screen's list adapter and turns it into layer names in display
 * order. Each test compares those names with an expected list. One test also reads the gallery's
 * group sizes, which depend on the Dutch SIM that AppTest sets.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvalia.adapters.BaseLayersAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The catalogue and its lists show the server's layers for each section. */
public class CatalogTest extends AppTest {

    /**
     * Keeps the names of ResultLayer items in adapter order and skips any other item, or one
     * without a layer or name. Headers therefore do not appear, so an adapter holding a header and
     * two layers yields a two-name list.
     */
    static List<String> shownLayers(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof com.pelvalia.data.layer.ResultLayer && ((com.pelvalia.data.layer.ResultLayer) item).layer != null
                    && ((com.pelvalia.data.layer.ResultLayer) item).layer.name != null) {
                names.add(((com.pelvalia.data.layer.ResultLayer) item).layer.name);
            }
        }
        return names;
    }

    @Test
    public void eachListShowsItsSection() throws Exception {
        appStarted();
        GalleryActivity gallery = start(GalleryActivity.class, new Intent());
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) gallery.findViewById(android.R.id.list);
        // The second group holds three categories; the first holds four tabs, because the "nl" SIM
        // adds a country variant.
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("the country's variant is a tab", 4, list.getExpandableListAdapter().getChildrenCount(0));
        // Clicks the fourth child of the first group, the variant tab, and the screen it starts is
        // then read.
        gallery.onChildClick(list, null, 0, 3, 0);
        assertEquals("[citytour, artwalk]", shownLayers(follow(gallery)).toString());
        // A second gallery shows the same three categories, taken from the store this time.
        GalleryActivity again = start(GalleryActivity.class, new Intent());
        assertEquals("unchanged categories come from the store", 3, ((android.widget.ExpandableListView) again
                .findViewById(android.R.id.list)).getExpandableListAdapter().getChildrenCount(1));
        assertEquals("[citytour, premiumguide]", shownLayers(start(FeaturedListActivity.class, new Intent())).toString());
        assertEquals("[harbour, artwalk, citytour]", shownLayers(start(NewLayersActivity.class, new Intent())).toString());
    }

    @Test
    public void popularListsFollowTheirSubsection() {
        appStarted();
        PopularListActivity popular = start(PopularListActivity.class, new Intent());
        assertEquals("nearby", "[citytour, scanposter, treasure]", shownLayers(popular).toString());
        // Switching to the international subsection reloads the list, so settle runs before the
        // names are read again.
        popular.viewSubsection.check(R.string.gallery_intl);
        settle();
        assertEquals("international", "[citytour, artwalk, scanposter, treasure]", shownLayers(popular).toString());
    }

    @Test
    public void categoriesGroupsVariantsAndTestLayersListTheirOwn() throws Exception {
        appStarted();
        // The category screen is chosen only by the id and name passed as extras.
        assertEquals("[citytour, premiumguide, harbour]", shownLayers(start(CategoryLayersListActivity.class,
                new Intent().putExtra("categoryId", 1).putExtra("categoryName", "Tourism"))).toString());
        assertEquals("[artwalk, scanposter]", shownLayers(start(GroupLayersListActivity.class,
                new Intent().putExtra(GroupLayersListActivity.GROUP_ID, 2))).toString());
        assertEquals("[citytour, artwalk]", shownLayers(start(VariantDetailsActivity.class,
                new Intent().putExtra(VariantDetailsActivity.EXTRAS_VARIANT_ID, "nl"))).toString());
        // Without a variant id the screen finishes instead of loading.
        assertTrue("without a variant id the screen closes", start(VariantDetailsActivity.class, new Intent()).isFinishing());
        // Test layers belong to a user, so alice signs in first.
        LoginTest.logIn(this, "alice", "secret1");
        assertEquals("[alicetest]", shownLayers(start(TestLayersActivity.class, new Intent())).toString());
    }
}
