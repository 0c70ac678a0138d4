/*
 * Asks an unverified user to verify and offers three buttons: send a verification link, log in as
 * another user, or cancel. The screen finishes at once with RESULT_OK if UserManager already
 * reports the account as verified. Sending the link shows a dialog whose OK finishes with
 * RESULT_CANCELED. Logging in as another user issues a logout and opens UserLoginActivity. A
 * successful login ends the prompt with RESULT_OK only if the new account is verified.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelvalia.data.user.LogoutResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.data.user.VerifyAccountResponse;
import com.pelvalia.ui.SmartToast;

public class UserVerificationPromptActivity extends DestroyInformerHelper {

	public static final String TAG = "layar." + UserVerificationPromptActivity.class.getSimpleName();
	
	private static final int SUBACTIVITY_LOGIN = 1; 

	private UserManager userManager;

	private ActivityHelper helper = new ActivityHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_verification_prompt);
		
		// Checked before any buttons are wired. The return keeps the rest of onCreate from running
		// once finish has been called.
		if(getUserManager().isAccountVerified()) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		
		Button b = (Button) findViewById(R.id.sendVerificationButton);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each callback is guarded with isFinishing, because it may arrive after the user
				// has left.
				getUserManager().verifyAccount(new UserManager.VerifyAccountHandler() {
					
					@Override
					public void handleResponse(VerifyAccountResponse response) {
						//prevent execution when activity is already destroyed
						if(isFinishing()) {
							return;
						}

						int code = response.getResponseCode();
						
						if (code == 0) {
							showDialogVerificationLinkSent();
					
						} else {
							// check if general error is processed
							if (!helper.downloadErrorHandling(code, false, -1, false)) {
								// if not let user know
								Toast.makeText(UserVerificationPromptActivity.this, R.string.error_sending_verification_link, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
		
		b = (Button) findViewById(R.id.loginAnotherButton);
		b.setOnClickListener(loginListener());
		
		b = (Button) findViewById(R.id.cancelButton);
		b.setOnClickListener(finishListener());		
	}

	
	private View.OnClickListener loginListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The login screen is started right after the logout request is issued, not from
				// its handler. It therefore opens whatever the logout outcome turns out to be.
				getUserManager().logout(new UserManager.LogoutHandler() {

					@Override
					public void handleResponse(LogoutResponse response) {
						//prevent execution when activity is already destroyed
						if(isFinishing()) {
							return;
						}

						int code = response.getResponseCode();
						if (code == 0) {
							// show information
							SmartToast.makeText(getApplicationContext(), R.string.user_logged_out, Toast.LENGTH_LONG).show();
						} else if (code == 43) {
							// Do nothing
						} else {
							// check if handled application wide
							if (!helper.downloadErrorHandling(code, false, -1, false)) {
								// if not let user know
								SmartToast.makeText(getApplicationContext(), R.string.error_logging_out, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				Intent i = new Intent(UserVerificationPromptActivity.this, UserLoginActivity.class);
				startActivityForResult(i, SUBACTIVITY_LOGIN);
			}
		};
	}
	
	private View.OnClickListener finishListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		};
	}

	/**
	 * Creates the UserManager on first use. Later verification checks reuse this instance.
	 */
	private UserManager getUserManager() {
		if(userManager == null) {
			userManager = new UserManager(this);
		}
		return userManager;

	}
	
	private void showDialogVerificationLinkSent() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.account_verification_link_sent)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// The prompt ends as RESULT_CANCELED after a link is sent. The caller gets
					// RESULT_OK only when the account is already verified, here or after logging
					// in.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();

	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// check requestCode
		if (requestCode == SUBACTIVITY_LOGIN && resultCode == RESULT_OK) {
			// check if we are verified now
			if (getUserManager().isAccountVerified()) {
				// action done, check ok

				setResult(RESULT_OK);
				finish();
			} else {
				// still not verified, let user know
				SmartToast.makeText(getApplicationContext(), R.string.user_verification_prompt_login_incorrect, Toast.LENGTH_LONG).show();
			}
		}
	}
}
