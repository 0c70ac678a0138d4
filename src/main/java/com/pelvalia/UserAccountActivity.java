/*
 * Lets the user sign in with a username and password, sign in through Facebook, create an account,
 * recover a password or sign out. The screen switches between a login section and a signed-in
 * section. Login and logout disable their buttons, show a non-cancelable progress dialog and call
 * AccountManager with this activity as the callback. onLogin and onLogout re-enable those buttons,
 * and they and onPasswordRecovery dismiss the dialog and show the outcome. onResume picks the
 * section from the login state, which also covers returning from other screens.
 */
package com.pelvalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalia.data.account.AccountManager;
import com.pelvalia.data.account.LoginCallback;
import com.pelvalia.data.account.LoginResult;
import com.pelvalia.data.account.LogoutCallback;
import com.pelvalia.data.account.LogoutResult;
import com.pelvalia.data.account.PasswordRecoveryCallback;
import com.pelvalia.data.account.PasswordRecoveryResult;
import com.pelvalia.data.account.User;
import com.pelvalia.util.Toaster;

public class UserAccountActivity extends BaseActivity implements LoginCallback, LogoutCallback, PasswordRecoveryCallback {

	// Login form views.
	private View loginSection;
	private EditText usernameField;
	private EditText passwordField;
	private Button loginButton;

	private Button createAccountButton;

	// Account buttons section.
	private View accountButtonsSection;
	private Button facebookLoginButton;

	// Logout views.
	private View userInfoSection;
	private TextView loggedInText;
	private Button logoutButton;

	/**
	 * The shared account manager: the source of login state and of stored credentials.
	 */
	AccountManager accountManager;

	/**
	 * Set only while a request runs. Each result callback dismisses it and resets it to null, so a
	 * dialog must have been shown before the callback arrives.
	 */
	ProgressDialog progressDialog = null;

	private void showLoggedInState() {
		User user = accountManager.getUser();
		if (user == null) {
			showLoginForm();
		} else {
			// Prefers the name used to log in and falls back to the user's name when none is
			// stored.
			String loginUsername = accountManager.getLoginName();
			if (loginUsername == null) {
				loginUsername = user.getName();
			}
			// The logged_in_as string carries a %name% placeholder, which is replaced here.
			loggedInText.setText(getString(R.string.logged_in_as).replace("%name%", loginUsername));
			userInfoSection.setVisibility(View.VISIBLE);
			loginSection.setVisibility(View.GONE);
			accountButtonsSection.setVisibility(View.GONE);
		}
	}

	private void showLoginForm() {
		// Prefills whatever credentials the manager has stored; a null value leaves its field
		// unchanged.
		String username = accountManager.getUsername();
		if (username != null) {
			usernameField.setText(username);
		}
		String password = accountManager.getPassword();
		if (password != null) {
			passwordField.setText(password);
		}
		userInfoSection.setVisibility(View.GONE);
		loginSection.setVisibility(View.VISIBLE);
		accountButtonsSection.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLogin(LoginResult result) {
		// The buttons are re-enabled before any branch, so every outcome leaves the form usable.
		loginButton.setEnabled(true);
		createAccountButton.setEnabled(true);
		facebookLoginButton.setEnabled(true);
		progressDialog.dismiss();
		progressDialog = null;
		// Code 0 shows the signed-in section, and 41 and 44 show the wrong-credentials and
		// suspended messages. Any other code goes to ResultErrorHandler; only if it does not
		// handle the code does a generic error toast appear and focus return to the username.
		switch (result.getCode()) {
		case 0:
			showLoggedInState();
			break;
		case 41:
			Toaster.show(R.string.wrong_username_password, this);
			return;
		case 44:
			Toaster.show(R.string.account_suspended, this);
			return;
		default:
			if (!ResultErrorHandler.handle(this, result, false, -1, false)) {
				Toaster.show(R.string.error_logging_in, this);
				usernameField.requestFocus();
			}
		}
	}

	@Override
	public void onLogout(LogoutResult result) {
		logoutButton.setEnabled(true);
		progressDialog.dismiss();
		progressDialog = null;
		// After a failed logout the signed-in section stays visible.
		if (result.isSuccessful()) {
			showLoginForm();
		}
	}

	@Override
	public void onPasswordRecovery(PasswordRecoveryResult result) {
		progressDialog.dismiss();
		progressDialog = null;

		AlertDialog.Builder builder;

		// Code 0 confirms in a dialog that the recovery message was sent, and 41 reports the
		// address as unknown. Other codes go to ResultErrorHandler, with a generic toast as the
		// fallback.
		switch (result.getCode()) {
		case 0:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.user_forgot_password_sent_confirmation_text)).setPositiveButton(R.string.ok, null).show();
			break;
		case 41:
			Toaster.show(R.string.user_error_nonexistant_email, this);
			return;
		default:
			if (!ResultErrorHandler.handle(this, result, false, -1, false)) {
				Toaster.show(R.string.user_error_recovery_password, this);
			}
		}
	}


	/**
	 * Handles a click on the Facebook login button.
	 */
	public void loginFacebook(View view) {
		Intent intent = new Intent(this, SocialActionActivity.class);
		intent.putExtra("ActionType", "facebook");
		intent.putExtra("IsLogin", true);
		// onActivityResult does not handle request code 1. onResume runs after the return and
		// shows the new state.
		startActivityForResult(intent, 1);
	}

	/**
	 * Handles a click on the Create Account button.
	 */
	public void createAccount(View view) {
		// onActivityResult checks request code 2 to sign in with the new account; the transition
		// is turned off here.
		startActivityForResult(new Intent(this, UserCreateActivity.class), 2);
		overridePendingTransition(0, 0);
	}

	/**
	 * Handles a click on the Forgot Password button.
	 */
	public void forgotPassword(View view) {
		final EditText emailField = new EditText(this);
		emailField.setHint(R.string.email);
		emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		// ForgotPasswordSendListener receives the email field when the dialog is built.
		new AlertDialog.Builder(this).setTitle(R.string.user_account_forgot_password).setMessage(R.string.user_forgot_password_header_text)
		.setView(emailField).setPositiveButton(R.string.ok, new ForgotPasswordSendListener(this, emailField))
		.setNegativeButton("Cancel", new ForgotPasswordCancelListener(this)).show();
	}

	/** Handles a click on the Sign In button. */
	public void login(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focused = getCurrentFocus();
		// getCurrentFocus can return null, and the null token is then passed on as is.
		imm.hideSoftInputFromWindow(focused == null ? null : focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		loginButton.setEnabled(false);
		createAccountButton.setEnabled(false);
		facebookLoginButton.setEnabled(false);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.user_account_logging_in));
		progressDialog.setCancelable(false);
		progressDialog.show();

		accountManager.login(usernameField.getText().toString(), passwordField.getText().toString(), this, true);

	}

	/**
	 * Handles a click on the Sign Out button.
	 */
	public void logout(View view) {
		logoutButton.setEnabled(false);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.user_account_logging_out));
		progressDialog.setCancelable(false);
		progressDialog.show();

		accountManager.logout(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resltCode, Intent data) {
		// After a successful account creation, the stored credentials are copied into the fields
		// and a login starts at once. login ignores its view, so null is passed.
		if (requestCode == 2 && resltCode == Activity.RESULT_OK) {
			usernameField.setText(accountManager.getUsername());
			passwordField.setText(accountManager.getPassword());
			login(null);
		}
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		setContentView(R.layout.user_account);

		accountManager = App.getAccountManager();

		loginSection = findViewById(R.id.login_section);
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.login);
		accountButtonsSection = findViewById(R.id.account_buttons_section);
		createAccountButton = (Button) findViewById(R.id.create_account);
		facebookLoginButton = (Button) findViewById(R.id.login_facebook);
		userInfoSection = findViewById(R.id.user_info_section);
		loggedInText = (TextView) findViewById(R.id.logged_in_as);
		logoutButton = (Button) findViewById(R.id.logout);

		passwordField.setOnEditorActionListener(new PasswordEditorActionListener(this));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the typed credentials that onSaveInstanceState stored under the same keys.
		usernameField.setText(savedInstanceState.getCharSequence("username"));
		passwordField.setText(savedInstanceState.getCharSequence("password"));
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On a return from another activity this runs after onActivityResult, so a login done
		// elsewhere is shown here.
		if (accountManager.isLoggedIn()) {
			showLoggedInState();
		} else {
			showLoginForm();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putCharSequence("username", usernameField.getText());
		outState.putCharSequence("password", passwordField.getText());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean isHomeEnabled() {
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		// Turns off the closing animation, just as createAccount turns off the opening one.
		overridePendingTransition(0, 0);
	}

}
