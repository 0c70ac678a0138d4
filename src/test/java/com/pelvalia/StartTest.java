/*
 * Tests the app's start against the test server: terms on a first start, the server's message
 * shown once, a message carried in an answer, a refused stored login, and a start with the server
 * down. acceptedTerms returns false, so each test begins with the terms not yet accepted. Tests
 * that skip the terms set PREFS_TERMS_31_ACCEPTED themselves, and follow moves on to whatever
 * screen the current one started.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The start. */
public class StartTest extends AppTest {

    @Override
    protected boolean acceptedTerms() {
        return false;
    }

    @Test
    public void firstStartShowsTheTermsAndAcceptingReachesTheScanScreen() throws Exception {
        Main main = start(Main.class, new Intent(Intent.ACTION_MAIN));
        Activity terms = follow(main);
        assertEquals(TermsActivity.class, terms.getClass());

        terms.findViewById(R.id.acceptButton).performClick();
        // Accepting stores the flag at once, before the restarted Main is followed.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREFS_TERMS_31_ACCEPTED", false));
        Activity restarted = follow(terms);
        assertEquals(Main.class, restarted.getClass());
        // The server's message of the day shows once; the start goes on when it is read.
        Dialog message = ShadowDialog.getLatestDialog();
        // "Dam square" in the dialog's text identifies it as the server's message.
        assertTrue(((TextView) message.findViewById(R.id.message)).getText().toString().contains("Dam square"));
        message.findViewById(R.id.negativeButton).performClick();
        settle();
        assertEquals(ScanActivity.class, follow(restarted).getClass());
    }

    @Test
    public void theServersMessageShowsOnce() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREFS_TERMS_31_ACCEPTED", true).commit();
        Main first = start(Main.class, new Intent(Intent.ACTION_MAIN));
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        settle();
        assertEquals(ScanActivity.class, follow(first).getClass());
        // reset forgets earlier dialogs, so a null latest dialog means the second start showed
        // none.
        ShadowDialog.reset();
        Main second = start(Main.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(ScanActivity.class, follow(second).getClass());
    }

    @Test
    public void aMessageInAnAnswerShowsOnTheScreenThatAsked() throws Exception {
        appStarted();
        // The announced message must open on the screen whose request got the answer, with a
        // single button.
        server.announce(new org.json.JSONObject().put("id", 8).put("title", "Maintenance").put("text", "Back at noon."));
        Activity featured = start(FeaturedListActivity.class, new Intent());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The dialog's context wraps the activity, so the wrapped base context is compared.
        assertEquals(featured, ((android.content.ContextWrapper) shown.getContext()).getBaseContext());
        assertEquals("Back at noon.", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        assertEquals("one button, no blank one", android.view.View.GONE, shown.findViewById(R.id.positiveButton).getVisibility());
    }

    @Test
    public void aStoredLoginTheServerRefusesOpensTheLoginScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREFS_TERMS_31_ACCEPTED", true).commit();
        // A stored username with a password the server refuses sends the start to the login
        // screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings.user.username", "alice")
                .putString("settings.user.password", "wrong").commit();
        Main main = start(Main.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(UserLoginActivity.class, follow(main).getClass());
    }

    @Test
    public void withoutTheTermsTheStartEnds() {
        // With the server stopped, the start shows unable_to_connect, and closing that dialog
        // finishes Main.
        server.stop();
        Main main = start(Main.class, new Intent(Intent.ACTION_MAIN));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unable_to_connect), ((TextView) error.findViewById(R.id.message)).getText().toString());
        error.findViewById(R.id.negativeButton).performClick();
        settle();
        assertTrue(main.isFinishing());
    }
}
