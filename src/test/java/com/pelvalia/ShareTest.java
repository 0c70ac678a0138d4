package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvalia.data.layer.LayerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** J16: sharing a layer to a linked network, and by e-mail. */
public class ShareTest extends AppTest {

    @Test
    public void aLayerIsSharedToANetworkOnceItIsLinked() throws Exception {
        LoginTest.logIn(this, "alice", "secret1");
        LayerManager.getLayerManager().layerHandler.setCurrentLayer(LayerManager.getLayerManager().getLayer("citytour").layer, true);
        ShareSocialActivity share = start(ShareSocialActivity.class,
                new Intent().putExtra("layer:name", "citytour").putExtra("layer:title", "City tour").putExtra("share:type", "layer"));
        LinearLayout networks = (LinearLayout) share.findViewById(android.R.id.list);
        networks.getChildAt(1).performClick();

        // Twitter is not linked yet: its page opens, and ends on the app's callback.
        ShadowActivity.IntentForResult link = shadowOf(share).getNextStartedActivityForResult();
        SocialActionActivity page = start(SocialActionActivity.class, link.intent);
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/social/twitter/connect"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "layarinternal://twitter_callback/success");
        assertEquals(SocialActionActivity.RESULT_LINKED, shadowOf(page).getResultCode());
        shadowOf(share).receiveResult(link.intent, shadowOf(page).getResultCode(), null);

        ((EditText) share.findViewById(R.id.messageText)).setText("Worth a walk");
        share.findViewById(R.id.shareButton).performClick();
        settle();
        JSONObject shared = server.shares().get(0);
        assertEquals("citytour", shared.getString("layer"));
        assertEquals("twitter", shared.getString("services"));
        assertEquals("Worth a walk", shared.getString("message"));
    }

    @Test
    public void theAddressesChosenForMailGoToTheMailApp() throws Exception {
        appStarted();
        EmailContactChooserActivity chooser = start(EmailContactChooserActivity.class, new Intent());
        ListsTest.layOut(chooser);
        ((EditText) chooser.findViewById(R.id.addEmailText)).setText("carol@example.org");
        chooser.findViewById(R.id.addEmailButton).performClick();
        chooser.findViewById(R.id.doneButton).performClick();
        Intent mail = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[carol@example.org]", java.util.Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }
}
