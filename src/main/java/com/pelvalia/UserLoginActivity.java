/*
 * Collects a username and password, prefilled from the launching intent or from what UserManager
 * has stored, and logs in through UserManager. It finishes with RESULT_OK when the response code
 * is 0. The login button is enabled only while both fields are non-empty; text watchers on both
 * fields keep this up to date, and one explicit check runs after the prefill. When UserManager
 * reports another phone, the screen shows a warning, a mail link and a message, then clears that
 * flag. Codes 41 and 44 get their own alerts, and other codes go first to ActivityHelper's shared
 * error handling.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalia.data.user.LoginResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.util.Util;

public class UserLoginActivity extends DestroyInformerHelper {

	/** If set, will be used to set the username field */
	public static final String EXTRAS_LOGIN_NAME = "extras:login";
	
	public static final String EXTRAS_EXTERNAL_LOGIN = "extras:external_login";
	
	private static final int SUBACTIVITY_FORGOT_PASSWORD = 1;
	
	private TextView errorTextView;
	
	private EditText username;
	private EditText password;
	private Button loginButton;
	private TextView forgotPassword;
	
	/**
	 * Created lazily by getUserManager. The direct setOtherPhone call in onCreate relies on
	 * earlier getUserManager calls there having created it.
	 */
	private UserManager userManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_login);

		errorTextView = (TextView) findViewById(R.id.error);
		// Hides the error view until a message is set.
		setErrorMessage(null);
		
		loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(loginListener());
		// Starts disabled. The enableLoginButton call at the end of onCreate sets the real state
		// once the fields are prefilled.
		loginButton.setEnabled(false); //disabled by default
		
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		
		//try to fill in the username and password fields
		String onLaunchUserName = getIntent().getStringExtra(EXTRAS_LOGIN_NAME);
		
		String userNameForSettingField;
		// A username from the intent takes precedence over the stored one. The password always
		// comes from UserManager.
		if(onLaunchUserName != null) {
			userNameForSettingField = onLaunchUserName;
		}else {
			userNameForSettingField = getUserManager().getUsername();
		}
		
		String passwordForSettingField = getUserManager().getPassword();
		// Null values become "" so the fields start empty rather than receiving null.
		username.setText(userNameForSettingField == null ? "" : userNameForSettingField);
		password.setText(passwordForSettingField == null ? "" : passwordForSettingField);
		
		
		//enable disable login button - username and password are set prior to this line
		username.addTextChangedListener(enableDisableLoginButton(loginButton));
		password.addTextChangedListener(enableDisableLoginButton(loginButton));
		
		forgotPassword = (TextView) findViewById(R.id.forgotPasswordLink);
		forgotPassword.setOnClickListener(forgotLinkListener());
		
		if(getUserManager().isOtherPhone()) {
			findViewById(R.id.otherPhoneWarning).setVisibility(View.VISIBLE);
			View otherPhoneLinkBtn = findViewById(R.id.otherPhoneLink);
			otherPhoneLinkBtn.setVisibility(View.VISIBLE);
			otherPhoneLinkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//send a mail
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.multiple_login_email_address)});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.multiple_login_email_subject));
					startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.action_chooser_title)));					
				}
			});
			setTitle(R.string.multiple_login_title);
			// Shows the multiple-login message in the error view, which setErrorMessage(null) hid
			// earlier.
			setErrorMessage(R.string.multiple_login_message);
		}
		// Cleared on every creation, so the other-phone warning shows only on the first launch
		// after the flag was set.
		userManager.setOtherPhone(false);

		//enable disable the login button for the prefilled fields
		enableLoginButton();
	}

	private void enableLoginButton() {
		// TextUtils.isEmpty treats null and zero length as empty. A field holding only spaces
		// still counts as filled.
		if(!TextUtils.isEmpty(username.getText()) && !TextUtils.isEmpty(password.getText())){
			loginButton.setEnabled(true);
		}else {
			loginButton.setEnabled(false);
		}
	}

	/**
	 * Only onTextChanged reacts. Each keystroke in either field re-checks both fields through
	 * enableLoginButton.
	 */
	private TextWatcher enableDisableLoginButton(final Button loginButton) {
		return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableLoginButton();				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		};
	}
	
	private View.OnClickListener loginListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//disable button so that user doesn't tap it multiple times
				loginButton.setEnabled(false);
				getUserManager().login(username.getText().toString(), password.getText().toString(), 
						new UserManager.LoginHandler() {
							
							@Override
							public void handleResponse(LoginResponse loginResponse) {
								//prevent execution when activity is already destroyed
								if(isFinishing()) {
									return;
								}
								loginButton.setEnabled(true);
								// Code 0 ends the screen with RESULT_OK. Codes 41 and 44 show the
								// wrong-credentials and suspended-account alerts and return focus
								// to the username field.
								switch(loginResponse.getResponseCode()) {
									case 0:
										setResult(RESULT_OK);
										finish();
									break;
									case 41:
										Util.showAlert(R.string.wrong_username_password, UserLoginActivity.this);
										username.requestFocus();
										break;
									case 44:
										Util.showAlert(R.string.account_suspended, UserLoginActivity.this);
										username.requestFocus();
										break;
									default:
									// check if this error is handled by general code
										ActivityHelper helper = new ActivityHelper(UserLoginActivity.this);
										// downloadErrorHandling returns false when it did not
										// handle the code, and only then is the generic login
										// alert shown.
										if (!helper.downloadErrorHandling(loginResponse.getResponseCode(), false, -1, false)) {
											// if not we treat it as a generic error
											Util.showAlert(R.string.error_logging_in, UserLoginActivity.this);
											username.requestFocus();
										}
								}
							}
				}, true);
			}
		};
	}
	
	private View.OnClickListener forgotLinkListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserLoginActivity.this, UserForgotPasswordActivity.class);
				startActivityForResult(i, SUBACTIVITY_FORGOT_PASSWORD);
			}
		};
	}
	
	/**
	 * Will show/hide the error text view and set its text.
	 * @param message When null or empty, the view is hidden, else it is shown and its text set.
	 */
	private void setErrorMessage(String message) {
		// With an empty or null message the view is set to GONE, so it takes no layout space.
		if (TextUtils.isEmpty(message)) {
			errorTextView.setVisibility(View.GONE);
		} else {
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(message);
		}
	}
	
	private void setErrorMessage(int resId) {
		setErrorMessage(getString(resId));
	}

	/**
	 * Creates the UserManager on first use and reuses the same instance afterwards.
	 */
	private UserManager getUserManager() {
		if(userManager == null) {
			userManager = new UserManager(this);
		}
		return userManager;
		
	}	
}
