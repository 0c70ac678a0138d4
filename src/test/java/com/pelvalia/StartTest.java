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

/** J1: the start. */
public class StartTest extends AppTest {

    private boolean accepted;

    @Override
    protected boolean acceptedTerms() {
        return accepted;
    }

    @Test
    public void firstStartShowsTheTermsAndAcceptingReachesTheScanScreen() throws Exception {
        Main main = start(Main.class, new Intent(Intent.ACTION_MAIN));
        Activity terms = follow(main);
        assertEquals(TermsActivity.class, terms.getClass());

        terms.findViewById(R.id.acceptButton).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREFS_TERMS_31_ACCEPTED", false));
        Activity restarted = follow(terms);
        assertEquals(Main.class, restarted.getClass());
        // The server's message of the day shows once; the start goes on when it is read.
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) message.findViewById(R.id.message)).getText().toString().contains("Dam square"));
        message.findViewById(R.id.negativeButton).performClick();
        settle();
        assertEquals(ScanActivity.class, follow(restarted).getClass());
    }
}
