/*
 * Robolectric tests that change settings screens and check the effect elsewhere in the app: the
 * distance unit on the layer list, a fixed location on server requests, and the hub's third entry
 * on the about page. Each test starts its own activities through the AppTest helpers and sets
 * preferences before the screen or request that reads them.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.data.layer.LayerManager;

import org.junit.Test;

/** The settings hub, preferences that take effect, about. */
public class SettingsTest extends AppTest {

    @Test
    public void theDistanceUnitChangesTheDistancesShown() {
        appStarted();
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        ((ListPreference) settings.findPreference("prefs.distance.units")).setValue("US");
        // A current layer is set before the list opens so that the list has at least one row to
        // read.
        LayerManager.getLayerManager().layerHandler.setCurrentLayer(LayerManager.getLayerManager().getLayer("citytour").layer, true);
        LayarListActivity list = start(LayarListActivity.class, new Intent());
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Row 0 comes straight from the adapter, so the check needs no laid-out ListView.
        View row = rows.getAdapter().getView(0, null, rows);
        String distance = ((TextView) row.findViewById(R.id.distanceString)).getText().toString();
        // Only the suffix is checked, so the number before it is free to vary; the full text is
        // the failure message.
        assertTrue(distance, distance.endsWith("ft"));
    }

    @Test
    public void aDevelopersFixedLocationIsWhereRequestsAreMadeFrom() {
        LoginTest.logIn(this, "alice", "secret1");
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        ((CheckBoxPreference) settings.findPreference("prefs.location.fixed")).setChecked(true);
        ((EditTextPreference) settings.findPreference("prefs.location.lat")).setText("51.9225");
        ((EditTextPreference) settings.findPreference("prefs.location.lon")).setText("4.4792");
        // Making the request after the preferences are set is what lets the fixed location reach
        // it; the last recorded request is then the one this call made.
        LayerManager.getLayerManager().getPopularLayers("popular", "nearby", null);
        String request = server.requests().get(server.requests().size() - 1);
        // Only two decimals of the entered 51.9225 are matched, so rounding or formatting of the
        // latitude does not fail the test.
        assertTrue(request, request.contains("/layer/api/list/popular/") && request.contains("lat=51.92"));
    }

    @Test
    public void aboutOpensTheAboutPage() throws Exception {
        appStarted();
        MainSettingsActivity hub = start(MainSettingsActivity.class, new Intent());
        ListView entries = hub.getListView();
        // Position 2, the third hub entry, is the about entry.
        entries.performItemClick(entries.getChildAt(2), 2, 2);
        // The cast fails the test if the click led to any other kind of activity.
        DetailsViewActivity about = (DetailsViewActivity) follow(hub);
        String page = shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl();
        // Only the scheme and the path are fixed; the host is not.
        assertTrue(page, page.startsWith("https://") && page.contains("/resources/documents/about"));
    }
}
