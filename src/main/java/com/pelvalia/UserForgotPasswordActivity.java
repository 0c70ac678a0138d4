/*
 * Asks for an email address and submits it through UserManager.resetPassword. The submit button is
 * enabled only while the field has text. A click validates the email format, disables the button,
 * and re-enables it when the asynchronous reply arrives. Code 0 shows a dialog whose OK button
 * closes the screen with RESULT_CANCELED, code 41 shows a no-such-email alert, and other codes go
 * to the shared helper with a generic alert as fallback.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalia.data.user.ResetPasswordResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.util.Util;

/** Activity that asks for your email to send you your password
 */
public class UserForgotPasswordActivity extends DestroyInformerHelper
{
    private static final int SUBACTIVITY_FORGOT_PASSWORD_CONFIRMATION = 1;

    private Button submitRequestButton;
	private EditText email;
	private UserManager userManager;
	private TextWatcher inputTextListener;

	ActivityHelper helper = new ActivityHelper(this);

	private TextView errorTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.user_forgot_password);
		errorTextView = (TextView) findViewById(R.id.error);
		// Starts with the error line blank.
		setErrorMessage("");
		submitRequestButton = (Button) findViewById(R.id.submitButton);
		submitRequestButton.setOnClickListener(submitRequest());
		findViewById(R.id.cancelButton).setOnClickListener(cancel());
		email = (EditText) findViewById(R.id.email);
		// Called before the watcher is attached, to set the starting state from the empty field.
		enableDisableButtons();

		email.addTextChangedListener(inputTextListener());
	}

	private View.OnClickListener cancel()
    {
		return new View.OnClickListener(){
			public void onClick(View v) 
            {
				// Cancel closes the screen with RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
		};
	}

	private View.OnClickListener submitRequest()
    {
		return new View.OnClickListener(){
			public void onClick(View v) 
            {
				// Clears any earlier error text before a new attempt.
				setErrorMessage(null);
				if(!Util.validateEmail(email.getText().toString()))
                {
					Util.showAlert(R.string.user_email_invalid_title, R.string.user_email_invalid, UserForgotPasswordActivity.this);
					email.requestFocus();
				} else { 
					// Disabled during the request so repeated clicks do not send duplicate resets.
					submitRequestButton.setEnabled(false);
					getUserManager().resetPassword(email.getText().toString(), new UserManager.ResetPasswordHandler() {
						public void handleResponse(ResetPasswordResponse response) 
						{
		                	// Skips the reply if the screen is already closing, so no views or
		                	// dialogs are touched.
		                	if( isFinishing() )
		                	{
		                		return;
		                	}
		                    submitRequestButton.setEnabled(true);
							switch(response.getResponseCode()) {
								case 0:
		                            showDialogPasswordResetLinkSent();
									break;
								case 41:
									Util.showAlert(R.string.user_error_nonexistant_email, UserForgotPasswordActivity.this);
									break;
								default:
									// downloadErrorHandling returns false when it did not handle
									// the code, and only then does the generic recovery alert
									// appear.
									if( !helper.downloadErrorHandling(response.getResponseCode(), false, -1, false)){
										Util.showAlert(R.string.user_error_recovery_password, UserForgotPasswordActivity.this);
									}									
							}
						}
					});
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SUBACTIVITY_FORGOT_PASSWORD_CONFIRMATION)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	private void enableDisableButtons()
	{
		submitRequestButton.setEnabled( email.getText().length() > 0 );
	}


	private TextWatcher inputTextListener()
	{
		if( inputTextListener == null)
		{
			inputTextListener = new TextWatcher(){

				public void afterTextChanged(Editable s)
				{
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					enableDisableButtons();
				}
			};
		}
		return inputTextListener;
	}

	private void setErrorMessage(String errorMessage)
    {
		errorTextView.setText(errorMessage);
	}

	/**
	 * Created lazily on first use and kept for later requests.
	 */
	private UserManager getUserManager()
    {
		if (userManager == null)
			userManager = new UserManager(this);
		return userManager;
	}
	
	private void showDialogPasswordResetLinkSent()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(R.string.user_forgot_password_sent_confirmation_text)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Closes with RESULT_CANCELED even after a successful request, so the caller
					// gets the same result as from a plain cancel.
					dialog.cancel();
					setResult(RESULT_CANCELED);
					finish();					
				}
			});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
