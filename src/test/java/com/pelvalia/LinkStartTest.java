package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelvalia.data.layer.LayerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A link opens its layer: its view, or its details when it is paid. */
public class LinkStartTest extends AppTest {

    /**
     * The layer's name is the host in a layar: link and the last path part in an http one; both
     * open that layer.
     */
    private Intent openedBy(String link) {
        Main main = start(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // A start from a link checks for a newer app first; "not now" goes on with the layer.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        settle();
        // The screen the link led to, after the update check has been declined.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aFreeLayerOpensInItsView() {
        Intent opened = openedBy("layar://citytour");
        assertEquals(Layar3DActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("citytour", LayerManager.getLayerManager().layerHandler.getCurrentLayer().name);
    }

    @Test
    public void aPaidLayerShowsItsDetails() {
        Intent opened = openedBy("http://m.arview.example/open/premiumguide");
        assertEquals(LayerInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("premiumguide", LayerManager.getLayerManager().layerHandler.getCurrentLayer().name);
    }
}
