/*
 * Drives the account screens through Robolectric against the replacement server that AppTest sets
 * up. The create helper walks the user from the welcome screen to the sign-up form, fills it in,
 * submits it and waits for the app to go quiet. Each test then reads the outcome from the newest
 * alert dialog, the next started activity, the server's recorded requests and events, or the
 * stored preferences. The welcome test steps through the page sequence and checks what is
 * remembered once it has been seen.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating an account, inviting friends, the welcome pages. */
public class AccountTest extends AppTest {

    /**
     * Returns the submitted form rather than a result, so callers choose what to inspect: the
     * newest alert dialog for a refusal, or the form's next started activity for success.
     */
    private UserCreateActivity create(String username, String email, String password) throws Exception {
        // Sets up preferences and the cookie store as Main would, since the welcome screen is
        // started here without Main.
        appStarted();
        UserWelcomeActivity welcome = start(UserWelcomeActivity.class, new Intent());
        welcome.findViewById(R.id.createButton).performClick();
        // follow asserts that the click started something and casts it, so a click that opens any
        // other screen fails here.
        UserCreateActivity form = (UserCreateActivity) follow(welcome);
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.createButton).performClick();
        // Without settling, the request made by the create button may not have answered yet, and
        // neither the dialog nor the next activity would exist.
        settle();
        return form;
    }

    @Test
    public void aNewNameGetsAnAccountAndATakenOneIsRefused() throws Exception {
        // The name is taken even though the email is new, so the name check must be the one that
        // refuses.
        UserCreateActivity taken = create("alice", "alice2@example.org", "secret9");
        assertEquals(app.getString(R.string.user_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A refusal leaves the user on the form: no screen is started.
        assertTrue(shadowOf(taken).getNextStartedActivity() == null);
        // Now the name is new but the email is the one already in use, so the email message is
        // expected. Each call builds fresh screens, and the newest dialog is read.
        create("frank", "alice@example.org", "secret9");
        assertEquals(app.getString(R.string.user_email_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        UserCreateActivity created = create("frank", "frank@example.org", "secret9");
        assertEquals(UserCreateConfirmationActivity.class.getName(),
                shadowOf(created).getNextStartedActivity().getComponent().getClassName());
        // The user manager holding the new name shows that the account was also signed in locally.
        assertEquals("frank", App.getUserManager().getUsername());
    }

    @Test
    public void theFormChecksItsFieldsBeforeAnyRequest() throws Exception {
        // A two-letter name fails the length check, and so does the five-letter password below.
        create("fr", "frank@example.org", "secret9");
        assertEquals(app.getString(R.string.user_username_length), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        create("frank", "frank@example.org", "short");
        assertEquals(app.getString(R.string.user_password_length), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No new-user request reached the server, which proves both refusals were made on the
        // device.
        assertFalse(server.requests().toString().contains("/user/api/new"));
    }

    @Test
    public void theFriendsChosenAreInvited() throws Exception {
        // Inviting friends needs a signed-in user.
        LoginTest.logIn(this, "alice", "secret1");
        UserInviteSourcesActivity sources = start(UserInviteSourcesActivity.class, new Intent());
        ListsTest.layOut(sources);
        ListView list = (ListView) sources.findViewById(android.R.id.list);
        // Clicking the first source starts a screen for a result, and that request is captured so
        // it can be answered later.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(sources).getNextStartedActivityForResult();
        // Robolectric does not run the started activity, so the friends screen is started by hand
        // with the same intent.
        UserInviteFriendsActivity friends = start(UserInviteFriendsActivity.class, pick.intent);
        ListsTest.layOut(friends);
        ExpandableListView groups = (ExpandableListView) friends.findViewById(android.R.id.list);
        // Scans the laid-out rows for the friend's name; if no row matches, dave stays -1.
        int dave = -1;
        for (int i = 0; i < groups.getChildCount(); i++) {
            View row = groups.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals("Dave Brown")) {
                dave = i;
            }
        }
        groups.getChildAt(dave).performClick();
        friends.findViewById(R.id.continueButton).performClick();
        settle();
        // Exactly one event is expected, listing only the chosen friend.
        assertEquals("[[\"f2\"]]", server.events().toString());

        // Hands the friends screen's result code and intent back to the sources screen, as the
        // system would when that screen finishes.
        shadowOf(sources).receiveResult(pick.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        ListsTest.layOut(sources);
        // With one friend invited, the first row shows the pending template with %num% replaced by
        // 1.
        assertEquals(app.getString(R.string.user_invite_pending_template).replace("%num%", "1"),
                ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void theWelcomePagesStepThrough() throws Exception {
        appStarted();
        WelcomeSequenceActivity welcome = start(WelcomeSequenceActivity.class, new Intent());
        ViewGroup messages = (ViewGroup) welcome.findViewById(R.id.container);
        // Each inner array lists the texts one page must show, in order; the last page shows two.
        int[][] pages = {{R.string.welcome_intro}, {R.string.welcome_tip1}, {R.string.welcome_tip2},
                {R.string.welcome_tip3, R.string.welcome_tip4}};
        for (int page = 0; page < pages.length; page++) {
            // The first page is shown on start, so next is clicked only from the second page on.
            if (page > 0) {
                welcome.findViewById(R.id.next).performClick();
            }
            // Both sides are joined with a trailing '|', so a missing or extra message changes the
            // string; page 4 expects the text of tip3, then tip4.
            StringBuilder own = new StringBuilder(), shown = new StringBuilder();
            for (int text : pages[page]) {
                own.append(app.getString(text)).append('|');
            }
            for (int i = 0; i < messages.getChildCount(); i++) {
                shown.append(((TextView) messages.getChildAt(i).findViewById(R.id.text)).getText()).append('|');
            }
            assertEquals("page " + (page + 1) + " shows its own texts only", own.toString(), shown.toString());
        }
        // On the last page, next turns into a back-to-app button and skip is hidden.
        assertEquals(app.getString(R.string.welcome_back_app), ((TextView) welcome.findViewById(R.id.next)).getText().toString());
        assertEquals(View.GONE, welcome.findViewById(R.id.skip).getVisibility());
        welcome.findViewById(R.id.next).performClick();
        assertTrue(welcome.isFinishing());
        // The stored value equals the number of pages stepped through.
        assertEquals(4, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("welcome.sequence.last", 0));
        // Once the sequence has been seen, starting with the on-start extra finishes the screen at
        // once.
        assertTrue("seen: on start it closes at once", start(WelcomeSequenceActivity.class,
                new Intent().putExtra(WelcomeSequenceActivity.EXTRAS_ON_START, true)).isFinishing());
    }
}
