/*
 * Robolectric tests that share a layer through the social and e-mail screens. In the first test,
 * picking a network that is not yet linked opens the link page for a result. A failed result shows
 * a toast, and a successful one lets the message post, which the test server records in
 * server.shares(). In the second test, a stub contacts provider feeds the e-mail chooser, and the
 * chosen and typed addresses come out in the mail intent.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvalia.data.layer.LayerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Sharing a layer to a linked network, and by e-mail. */
public class ShareTest extends AppTest {

    @Test
    public void aLayerIsSharedToANetworkOnceItIsLinked() throws Exception {
        LoginTest.logIn(this, "alice", "secret1");
        LayerManager.getLayerManager().layerHandler.setCurrentLayer(LayerManager.getLayerManager().getLayer("citytour").layer, true);
        ShareSocialActivity share = start(ShareSocialActivity.class,
                new Intent().putExtra("layer:name", "citytour").putExtra("layer:title", "City tour").putExtra("share:type", "layer"));
        LinearLayout networks = (LinearLayout) share.findViewById(android.R.id.list);
        // Child 1, the second network shown, is the one not yet linked.
        networks.getChildAt(1).performClick();

        // Twitter is not linked yet: its page opens, and ends on the app's callback.
        ShadowActivity.IntentForResult link = shadowOf(share).getNextStartedActivityForResult();
        // Dialogs are cleared here so the null check below sees only what the failed result
        // raises.
        org.robolectric.shadows.ShadowDialog.reset();
        // Code 12 stands for any result other than the 11 the link page returns on success further
        // down.
        shadowOf(share).receiveResult(link.intent, 12, new Intent());
        assertEquals(app.getString(R.string.social_associating_error) + "\n" + app.getString(R.string.social_associating_dialog),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("a failed link asks no log-in", null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        // The link page is started from the same intent the share screen sent, as the system would
        // start it.
        SocialActionActivity page = start(SocialActionActivity.class, link.intent);
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://services.example/social/twitter/connect"));
        // Redirecting to the internal callback URL is what makes the page finish with result 11.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "layarinternal://twitter_callback/success");
        assertEquals(11, shadowOf(page).getResultCode());
        // This time the result carries the success code, so the network counts as linked and the
        // share can go out.
        shadowOf(share).receiveResult(link.intent, shadowOf(page).getResultCode(), null);

        ((EditText) share.findViewById(R.id.messageText)).setText("Worth a walk");
        share.findViewById(R.id.shareButton).performClick();
        // The share is read only after settle(), so that the request from the click has reached
        // the test server.
        settle();
        JSONObject shared = server.shares().get(0);
        assertEquals("citytour", shared.getString("layer"));
        assertEquals("twitter", shared.getString("services"));
        assertEquals("Worth a walk", shared.getString("message"));
    }

    /** The device's contacts, as far as the chooser reads them: names with their addresses. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and each row gives two values, name then
            // address; MatrixCursor rejects rows whose length differs from the column count. The
            // URI, selection and order are ignored, so every query gets the same two rows.
            MatrixCursor rows = new MatrixCursor(columns);
            rows.addRow(new Object[] {"Ann", "ann@example.org"});
            rows.addRow(new Object[] {"Bob", "bob@example.org"});
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider was created.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The write-side methods store nothing and report no type, no new URI and zero rows
            // changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theAddressesChosenForMailGoToTheMailApp() throws Exception {
        // The stub is registered under the contacts authority so that the chooser's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        appStarted();
        EmailContactChooserActivity chooser = start(EmailContactChooserActivity.class, new Intent());
        // Layout creates the child views; before it, getChildAt returns null.
        ListsTest.layOut(chooser);
        ListView list = chooser.getListView();
        // Positions 1 and 2 are the two stub contacts, as the expected addresses show.
        for (int row : new int[] {1, 2}) {
            list.performItemClick(list.getChildAt(row), row, row);
        }
        ((EditText) chooser.findViewById(R.id.addEmailText)).setText("carol@example.org");
        chooser.findViewById(R.id.addEmailButton).performClick();
        // A second layout is needed so the list shows the typed address before finishing.
        ListsTest.layOut(chooser);
        chooser.findViewById(R.id.doneButton).performClick();
        // The started activity is a chooser, and the mail intent it wraps is in EXTRA_INTENT.
        Intent mail = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The contacts come first, in the order they were picked, and the typed address is last.
        assertEquals("[ann@example.org, bob@example.org, carol@example.org]", java.util.Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }
}
