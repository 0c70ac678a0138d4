/*
 * Tests the account screens against the test server: login with right, wrong and empty
 * credentials, logging out, and the forgotten-password request. logIn starts the app, fills in the
 * login form and presses the button only when it is enabled. It then settles, so the server's
 * answer has been handled before the test reads the screen, the user manager or the server's
 * record of requests.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, forgotten password, log out. */
public class LoginTest extends AppTest {

    /** Logs in through the login screen, as the user does. */
    static UserLoginActivity logIn(AppTest test, String username, String password) {
        test.appStarted();
        UserLoginActivity login = test.start(UserLoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // A disabled button cannot be pressed.
        if (login.findViewById(R.id.loginButton).isEnabled()) {
            login.findViewById(R.id.loginButton).performClick();
            // settle lets the login request finish and its answer reach the screen.
            settle();
        }
        return login;
    }

    @Test
    public void theRightPasswordLogsInAndAWrongOneIsRefused() {
        UserLoginActivity refused = logIn(this, "alice", "nope");
        // A refused login leaves the screen open, with the wrong-credentials dialog and no user
        // logged in. The right password then finishes the screen and logs alice in.
        assertFalse(refused.isFinishing());
        assertEquals(app.getString(R.string.wrong_username_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(App.getUserManager().isLoggedIn());

        UserLoginActivity accepted = logIn(this, "alice", "secret1");
        assertTrue(accepted.isFinishing());
        assertTrue(App.getUserManager().isLoggedIn());
        assertEquals("alice", App.getUserManager().getLoggedInUser().getUsername());
    }

    @Test
    public void anEmptyNameSendsNothing() {
        UserLoginActivity login = logIn(this, "", "secret1");
        // With an empty username the button is disabled, so logIn skipped the click and no request
        // reached the login path.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
        assertFalse(server.requests().toString().contains("/user/api/login/"));
    }

    @Test
    public void loggingOutForgetsTheUser() throws Exception {
        logIn(this, "alice", "secret1");
        com.pelvalia.data.layer.LayerManager layers = com.pelvalia.data.layer.LayerManager.getLayerManager();
        // Opening citytour puts it among the recent layers, which the logout below fetches again.
        com.pelvalia.data.layer.LayerHelper.forceOpenLayer(start(Activity.class, new Intent()), null, null, layers.getLayer("citytour").layer);
        UserSettingsActivity settings = start(UserSettingsActivity.class, new Intent());
        // Earlier requests are cleared, so the check below sees only what the logout sent.
        server.requests().clear();
        settings.findViewById(R.id.logoutButton).performClick();
        settle();
        assertTrue("the recent layers are fetched again", server.requests().toString().contains("/layer/api/layer/citytour/"));
        assertFalse(App.getUserManager().isLoggedIn());
        assertNull(App.getUserManager().getLoggedInUser());
        // After logout, the welcome screen is the next screen started.
        assertEquals(UserWelcomeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPasswordResetForAKnownAddressIsSent() {
        appStarted();
        UserForgotPasswordActivity forgot = start(UserForgotPasswordActivity.class, new Intent());
        ((EditText) forgot.findViewById(R.id.email)).setText("alice@example.org");
        forgot.findViewById(R.id.submitButton).performClick();
        settle();
        // The server records a known address as "reset_password:" followed by the address. An
        // unknown address gets the nonexistent-email error dialog instead.
        assertTrue(server.resetRequests().contains("reset_password:alice@example.org"));
        ((EditText) forgot.findViewById(R.id.email)).setText("nobody@example.org");
        forgot.findViewById(R.id.submitButton).performClick();
        settle();
        assertEquals(app.getString(R.string.user_error_nonexistant_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
