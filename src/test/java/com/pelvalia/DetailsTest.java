/*
 * Exercises the layer details screen and the flows it starts, all against the replacement server.
 * The details helper prepares the app and opens the screen for one layer name. The tests cover
 * launching a free layer, favourites and the copied link, sharing and reporting, and an unknown
 * layer. They also follow a premium layer into payment, including a retry with an expired token.
 * The last test checks that a layer's filter setting is sent with its POI request.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Layer details, buying a premium layer, a layer's filters. */
public class DetailsTest extends AppTest {

    /**
     * Prepares the app the way Main would, then opens the details for the layer named in the
     * intent extra.
     */
    private LayerInfoActivity details(String layer) {
        appStarted();
        return start(LayerInfoActivity.class, new Intent().putExtra("info:layername", layer));
    }

    @Test
    public void theDetailsOfAFreeLayerLaunchIt() throws Exception {
        LayerInfoActivity info = details("citytour");
        assertEquals("City tour", ((TextView) info.findViewById(R.id.layer_list_title)).getText().toString());
        assertEquals("Tour Office", ((TextView) info.findViewById(R.id.layer_list_publisher)).getText().toString());
        // For a free layer, the action button launches the 3D view and makes the layer current.
        info.findViewById(R.id.action_button).performClick();
        settle();
        assertEquals(Layar3DActivity.class, follow(info).getClass());
        assertEquals("citytour", LayerManager.getLayerManager().layerHandler.getCurrentLayer().name);
    }

    @Test
    public void theDetailsToggleTheFavouriteAndCopyTheLink() {
        LayerInfoActivity info = details("citytour");
        // Two clicks toggle the bookmark on and then off again.
        info.findViewById(R.id.addToFavoritesButton).performClick();
        assertTrue(LayerManager.getLayerManager().isBookmarked(LayerManager.getLayerManager().getLayer("citytour").layer));
        info.findViewById(R.id.addToFavoritesButton).performClick();
        assertFalse(LayerManager.getLayerManager().isBookmarked(LayerManager.getLayerManager().getLayer("citytour").layer));

        info.findViewById(R.id.copy_link_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the layer's open URL.
        assertEquals("http://m.arview.example/open/citytour", clipboard.getText().toString());
    }

    @Test
    public void sharingAndReportingGoToTheirScreens() {
        LayerInfoActivity info = details("citytour");
        info.findViewById(R.id.shareButton).performClick();
        // The second share choice starts the social share screen for this layer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        Intent shared = shadowOf(info).getNextStartedActivity();
        assertEquals(ShareSocialActivity.class.getName(), shared.getComponent().getClassName());
        assertEquals("citytour", shared.getStringExtra("layer:name"));
        info.findViewById(R.id.shareButton).performClick();
        // The first share choice starts a mail whose text holds the title, the publisher and the
        // open link.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String body = shadowOf(info).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue("the mail tells of the layer: " + body, body.contains("City tour") && body.contains("Tour Office") && body.contains("/open/citytour"));

        // Menu item 4 starts a wrapping intent that carries the report mail as EXTRA_INTENT.
        shadowOf(info).clickMenuItem(4);
        Intent report = shadowOf(info).getNextStartedActivity();
        Intent mail = report.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("City tour"));
    }

    @Test
    public void anUnknownLayerSaysItIsGone() {
        // An unknown name shows the deleted-layer toast and closes the screen.
        LayerInfoActivity info = details("nosuchlayer");
        assertEquals(app.getString(R.string.error_layer_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
    }

    @Test
    public void aPremiumLayerGoesToPaymentAndStaysUnbought() throws Exception {
        // Buying needs a signed-in user.
        LoginTest.logIn(this, "alice", "secret1");
        LayerInfoActivity info = details("premiumguide");
        // For a premium layer, the action button shows the price instead of launching.
        assertEquals("EUR 1.99", ((TextView) info.findViewById(R.id.action_button)).getText().toString());
        info.findViewById(R.id.action_button).performClick();
        settle();
        Activity chooser = follow(info);
        assertEquals(PaymentProviderChooserActivity.class, chooser.getClass());
        ViewGroup providers = (ViewGroup) chooser.findViewById(R.id.provider_buttons);
        // Two payment providers are offered; the first is used below.
        assertEquals(2, providers.getChildCount());
        providers.getChildAt(0).performClick();
        settle();
        // The payment page opens in a web view with its URL in the UrlToOpen extra.
        Intent payment = shadowOf(chooser).getNextStartedActivity();
        assertEquals(DetailsViewActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.getStringExtra("UrlToOpen").contains("/payments/page/premiumguide"));
        // Opening the payment page does not mark the layer as bought.
        assertFalse(LayerManager.getLayerManager().getLayer("premiumguide").layer.premium.purchased);

        // With an expired token, the same click must sign the user in again before the payment
        // page opens.
        App.getUserManager().setToken("expired");
        providers.getChildAt(0).performClick();
        settle();
        Intent retried = shadowOf(chooser).getNextStartedActivity();
        // This time the page URL is read from the intent's data rather than from the extra.
        assertTrue("logged in again, the payment goes on", retried.getDataString().contains("/payments/page/premiumguide"));
    }

    @Test
    public void aLayersRangeFilterIsSentWithItsPois() throws Exception {
        appStarted();
        LayerManager manager = LayerManager.getLayerManager();
        // Makes artwalk current, then opens it the way the app opens a current layer.
        manager.layerHandler.setCurrentLayer(manager.getLayer("artwalk").layer, true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        LayerHelper.openCurrentLayer(from);
        Activity filters = follow(from);
        // Artwalk first asks for its filter settings rather than going straight to the 3D view.
        assertEquals("the layer asks for its filters first", FilterSettingsActivity.class, filters.getClass());
        SeekBar range = (SeekBar) filters.findViewById(R.id.filterControl);
        // Moves the range slider to its maximum before saving.
        range.setProgress(range.getMax());
        filters.findViewById(R.id.buttonSave).performClick();
        settle();
        assertEquals(Layar3DActivity.class, follow(filters).getClass());
        String pois = server.requests().toString();
        // The POI request for artwalk must carry radius=3000, the value chosen with the slider.
        assertTrue(pois, pois.contains("/layer/api/pois/artwalk/") && pois.contains("radius=3000"));
    }
}
