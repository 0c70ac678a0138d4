/*
 * Shows a sign-up form for username, email and password plus an opt-in checkbox, and submits it
 * through UserManager.createUser. The create button stays disabled until all three fields hold
 * text, and one shared TextWatcher keeps that state current. A click checks email format, username
 * length and password length locally before any request is made. The asynchronous reply either
 * stores the credentials in UserManager and opens UserCreateConfirmationActivity, or shows an
 * alert and focuses the matching field. When the confirmation screen returns, this screen reports
 * RESULT_OK and closes, and the form contents survive recreation through the saved-instance
 * Bundle.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalia.data.user.UserCreateResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

/** Activity that allows the users to create an account
 */
public class UserCreateActivity extends DestroyInformerHelper 
{
	private static final String TAG = Logger.generateTAG(UserCreateActivity.class);
	/**
	 * Keys for the form state. onSaveInstanceState writes them and onRestoreInstanceState reads
	 * them back, so both sides must use the same keys.
	 */
	private static String BUNDLE_KEY_USERNAME = "bundle:username";
	private static String BUNDLE_KEY_EMAIL = "bundle:email";
	private static String BUNDLE_KEY_PASS = "bundle:password";
	private static String BUNDLE_KEY_INFORM = "bundle:inform";

	/**
	 * Used only for response codes that the switch in createUser does not handle itself.
	 */
	private ActivityHelper helper = new ActivityHelper(this);
	
	private Button viewCreateAccount;

    private EditText viewUsername;
	private EditText viewEmail;
	private EditText viewPassword;
	private CheckBox viewInformCheck;

	private UserManager userManager;

	private TextWatcher inputTextListener;

	/**
	 * Request code given to startActivityForResult; onActivityResult acts only on this value.
	 */
	private static int SUBACTIVITY_CREATE_CONFIRMATION = 1; 
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_create);

		viewCreateAccount = (Button) findViewById(R.id.createButton);
		// createUser() builds a new listener each time it is called, and it is called once here.
		viewCreateAccount.setOnClickListener(createUser());

		viewUsername = (EditText) findViewById(R.id.username);
		// The filters apply in array order: lowercasing first, then the 16-character cap.
		viewUsername.setFilters( _getUserNameFilter() );
		viewEmail = (EditText) findViewById(R.id.email);
		viewPassword = (EditText) findViewById(R.id.password); 

		// All three fields get the same cached watcher, so any edit re-runs enableDisableButtons.
		viewUsername.addTextChangedListener(inputTextListener());
		viewEmail.addTextChangedListener(inputTextListener());
		viewPassword.addTextChangedListener(inputTextListener());

		viewInformCheck = (CheckBox) findViewById(R.id.check);
		final TextView privacy = (TextView) findViewById(R.id.privacy);
		privacy.setMovementMethod(LinkMovementMethod.getInstance());

		// The whole row toggles the checkbox, by touch or by the Enter key, not just the box
		// itself.
		final View viewKeepInformed = findViewById(R.id.keepInformed);
		viewKeepInformed.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v) 
            {
				onInformViewClick();
			}
		});
		viewKeepInformed.setOnKeyListener(new View.OnKeyListener()
        {
			public boolean onKey(View v, int keyCode, KeyEvent event)
            {
				boolean handled = false;
				// Only Enter is consumed. Other keys return false and fall through to default
				// handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
					onInformViewClick();
					handled = true;
				}
				return handled;
			}
		});

		// Sets the starting state; with empty fields the button begins disabled.
		enableDisableButtons();
	}
	
	private void onInformViewClick()
    {
		viewInformCheck.setChecked(!viewInformCheck.isChecked());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
    {
		// All four values are saved, the password included, so recreating the activity keeps
		// everything entered.
		outState.putBoolean(BUNDLE_KEY_INFORM, viewInformCheck.isChecked());
		outState.putString(BUNDLE_KEY_USERNAME, viewUsername.getText().toString());
		outState.putString(BUNDLE_KEY_EMAIL, viewEmail.getText().toString());
		outState.putString(BUNDLE_KEY_PASS, viewPassword.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
		// This runs after onCreate, so the views already exist. Each setText also fires the shared
		// watcher.
		super.onRestoreInstanceState(savedInstanceState);
		viewUsername.setText(savedInstanceState.getString(BUNDLE_KEY_USERNAME));
		viewEmail.setText(savedInstanceState.getString(BUNDLE_KEY_EMAIL));
		viewPassword.setText(savedInstanceState.getString(BUNDLE_KEY_PASS));
		viewInformCheck.setChecked(savedInstanceState.getBoolean(BUNDLE_KEY_INFORM));
		// Recomputes the button state from the restored text.
		enableDisableButtons();
	}
    
	private View.OnClickListener createUser()
    {
		return new View.OnClickListener()
        {
			public void onClick(View v) 
            {
				// Checks run in a fixed order and stop at the first failure: email format, then a
				// username of at least 4 characters, then a password of at least 6. Example: with
				// a valid email and username "abc", the username alert appears even if the
				// password is also short.
				if(!Util.validateEmail(viewEmail.getText().toString()))
                {
					Util.showAlert(R.string.user_email_invalid_title, R.string.user_email_invalid, UserCreateActivity.this);
					viewEmail.requestFocus();
				} else if(viewUsername.getText().length() < 4) {
					Util.showAlert(R.string.user_username_length_title, R.string.user_username_length, UserCreateActivity.this);
					viewUsername.requestFocus();
				} else if(viewPassword.getText().length() < 6){
					Util.showAlert(R.string.user_password_length_title, R.string.user_password_length, UserCreateActivity.this);
					viewPassword.requestFocus();
				} else {
					boolean sendNews = viewInformCheck.isChecked();
					// Disabled while the request is out, so a second click cannot send a
					// duplicate. It is re-enabled when any reply arrives.
					viewCreateAccount.setEnabled(false);
		            getUserManager().createUser(viewUsername.getText().toString(), viewEmail.getText().toString(), viewPassword.getText().toString(), sendNews, new UserManager.UserCreateHandler() {
		                public void handleResponse(UserCreateResponse response) 
		                {
		                	// The reply can arrive after the screen has begun closing. Returning
		                	// early skips touching views or starting the next activity.
		                	if( isFinishing() )
		                	{
		                		return;
		                	}
		                    viewCreateAccount.setEnabled(true);
		                    // Codes 0, 40, 47, 49, 50 and 51 are handled here, and any other code
		                    // goes to helper.downloadErrorHandling.
		                    switch(response.getResponseCode()) 
		                    {
		                        case 0:
			                        // Credentials are stored in UserManager before the
			                        // confirmation screen opens, with the values read from the
			                        // fields at reply time.
			                        getUserManager().setUsername(viewUsername.getText().toString());
			                        getUserManager().setPassword(viewPassword.getText().toString());
			                        getUserManager().setEmail(viewEmail.getText().toString());
	
		                            startActivityForResult(new Intent(UserCreateActivity.this, UserCreateConfirmationActivity.class), SUBACTIVITY_CREATE_CONFIRMATION);
	
		                            break;
		                            
		                        case 40:
		                            Util.showAlert(R.string.user_exists_title, R.string.user_exists, UserCreateActivity.this);
		                            viewUsername.requestFocus();
		                            break;
		                        case 49:
		                            Util.showAlert(R.string.user_username_length, R.string.user_invalid_username, UserCreateActivity.this);
		                            viewUsername.requestFocus();
		                            break;
		                        case 50:
		                            Util.showAlert(R.string.user_password_length, R.string.user_invalid_password, UserCreateActivity.this);
		                            viewPassword.requestFocus();
		                            break;
		                        case 51:
		                            Util.showAlert(R.string.user_email_invalid_title, R.string.user_email_invalid, UserCreateActivity.this);
		                            viewEmail.requestFocus();
		                            break;
		                        case 47:
		                            Util.showAlert(R.string.user_email_exists_title, R.string.user_email_exists, UserCreateActivity.this);
		                            viewEmail.requestFocus();
		                            break;
		                        default:
		                            helper.downloadErrorHandling(response.getResponseCode(), false, -1, false);
		                            break;
		                    }
		                }
		            });
				}
	        }
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) 
			{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code from the confirmation counts as success, so this screen reports
		// RESULT_OK and closes.
		if (requestCode == SUBACTIVITY_CREATE_CONFIRMATION)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Only checks that the fields are non-empty. Lengths and email format are checked on click.
	 */
	private void enableDisableButtons()
	{
		viewCreateAccount.setEnabled( viewUsername.getText().length() > 0 && 
					viewPassword.getText().length() > 0 &&
					viewEmail.getText().length() > 0);
	}


	/**
	 * Creates the watcher once and caches it in the field, so every EditText shares one instance.
	 */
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
	
	/**
	 * Created lazily on first use and reused both for the request and for storing credentials
	 * afterwards.
	 */
	private UserManager getUserManager() 
	{
		if (userManager == null)
			userManager = new UserManager(this);
		return userManager;
	}
    /**
     * Builds the username input filters: the first lowercases typed or pasted text, and the second
     * caps the field at 16 characters.
     */
    private InputFilter[] _getUserNameFilter()
    {
    	InputFilter[] result = new InputFilter[] 
    	{
    		new InputFilter()
        	{
        		@Override
        		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
        		{
        			// What we will return from the filter
        		    CharSequence retval = null;

        			// Looking for uppercase
        		    // (we'll be outta the loop as soon as we find one)
        		    for (int i = start; i < end; ++i)
        		    {
        		    	if (Character.isUpperCase(source.charAt(i)))
        		    	{
        		    		// Found one -- return a new string, basically the same
        		    		// as what was passed in except that no uppercase letters
        		    		// are allowed.
        		    		final char[] v = new char[end - start];
        		    		// Copies only the inserted range from start to end. Example: pasting
        		    		// "AbC" yields "abc", which replaces the inserted text.
        		    		TextUtils.getChars(source, start, end, v, 0);
        		    		String s = new String(v).toLowerCase();

        		    		// Spans on the source are copied onto the lowercased text at the same
        		    		// offsets, so the replacement keeps the same markup.
        		    		if (source instanceof Spanned) 
        		    		{
        		    			final SpannableString sp = new SpannableString(s);
        		    			TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
        		    			retval = sp;
        		    		} 
        		    		else 
        		    		{
        		    			retval = s;
        		    		}

        		    		break;
        		    	}
        		    }
        		    // Null tells the framework to accept the source unchanged, which happens when
        		    // no uppercase character was found.
        		    return retval;
        		}
        	},
        	new InputFilter.LengthFilter( 16 )
    	};
        	
    	return result;
    }

}
