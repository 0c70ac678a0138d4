/*
 * Shows who is logged in and, on each resume, builds a list of rows. A send-verification row
 * appears while the account is unverified, and an add or remove row appears for each social
 * service other than "email". Tapping an unlinked service opens SocialActionActivity. Tapping a
 * linked one asks for confirmation and runs SocialDisassociateTask, whose result arrives in
 * handleResponse(Response), which uses the service remembered in disassociateService. The logout
 * button calls UserManager.logout and opens the welcome screen. Responses pass through
 * ActivityHelper first, and only the ones it does not handle get local toasts.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.data.Response;
import com.pelvalia.data.social.SocialAssociateResponce;
import com.pelvalia.data.social.SocialCommunicator;
import com.pelvalia.data.social.SocialDisassociateTask;
import com.pelvalia.data.social.SocialManager;
import com.pelvalia.data.social.SocialTypes;
import com.pelvalia.data.user.LogoutResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.data.user.VerifyAccountResponse;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.Logger;
import com.pelvalia.util.UiUtils;

public class UserSettingsActivity extends DestroyInformerHelper implements SocialCommunicator.SocialAssociateHandler, SocialCommunicator.SocialDisassociateHandler {
	
	public final static String TAG = Logger.generateTAG(UserSettingsActivity.class);
	
	private View viewLogout;

	private ViewGroup viewContainer;

	/**
	 * Supplies the UserManager and the app-wide error handling used by every callback here.
	 */
	private ActivityHelper helper = new ActivityHelper(this);
	
	private SocialManager socialManager;
	//service being disassociated, used when the result arrives
	private String disassociateService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_settings );

		socialManager = App.getSocialManager();
		
		String loggedInAs = getString(R.string.logged_in_as);
		TextView loggedInAsView = (TextView) findViewById(R.id.loggedInAs);
		String realName = helper.getUserManager().getRealName();
		// Every "%name%" in the template becomes the real name, or is removed when no name is
		// stored.
		loggedInAs = loggedInAs.replace("%name%", realName == null ? "" : realName);
		loggedInAsView.setText(loggedInAs);
		
		viewLogout = findViewById(R.id.logoutButton);
		viewLogout.setOnClickListener(logoutListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so link changes made in SocialActionActivity show
		// up when the user returns.
		prepareButtons();
	}

	private void prepareButtons() {
		viewContainer = (ViewGroup) findViewById(android.R.id.list);
		// Clearing first keeps repeated rebuilds from stacking duplicate rows.
		viewContainer.removeAllViews();
		final Resources res = getResources();
		final int h = res.getDimensionPixelSize(R.dimen.category_item_height);
		Drawable arrow = res.getDrawable(R.drawable.more_icon);
		arrow.setBounds(0, 0, arrow.getIntrinsicHeight(), arrow.getIntrinsicWidth());

		// Every row fills the width and has the fixed height of category_item_height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				h);
		
		//check if we are verified
		if(!helper.getUserManager().isAccountVerified()) {
			View view = UiUtils.getButtonRow(this, R.string.send_verification, arrow, sendVerificationLink());
			viewContainer.addView(view, lp);
		}
		
		String strAdd = getString(R.string.user_add_social);
		String strRemove = getString(R.string.user_remove_social);
		
		// SOCIALS and SOCIAL_TITLE_IDS are read with the same index, so the two arrays must share
		// order and length.
		for (int i = 0; i < SocialTypes.SOCIALS.length; i++) {
			// we don't add email to the list - only optional social links
			if (!SocialTypes.SOCIALS[i].equals("email")) {
				
				String social = SocialTypes.SOCIALS[i];
				String socialName = getString(SocialTypes.SOCIAL_TITLE_IDS[i]);
				
				// get proper text
				String text = socialManager.isSocialLinked(social)?strRemove.replace("%socialname%", socialName):strAdd.replace("%socialname%", socialName);
				
				View view = UiUtils.getButtonRow(this, text, arrow, getSocialChangeListener(social));
				viewContainer.addView(view, lp);
			}
		}


	}

	/**
	 * Asks UserManager to send a verification link. Code 0 shows a confirmation dialog; other
	 * codes fall back to a toast when ActivityHelper does not handle them.
	 */
	private View.OnClickListener sendVerificationLink() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helper.getUserManager().verifyAccount(new UserManager.VerifyAccountHandler() {
					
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
							// check if handled application wide
							if (!helper.downloadErrorHandling(code, false, -1, false)) {
								// if not let user know
								Toast.makeText(UserSettingsActivity.this, R.string.error_sending_verification_link, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				
			}
		};
	}
	
	private View.OnClickListener logoutListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled while the request runs, and re-enabled in the handler only if the
				// activity is not finishing.
				viewLogout.setEnabled(false);
				helper.getUserManager().logout(new UserManager.LogoutHandler() {

					@Override
					public void handleResponse(LogoutResponse response) {
						//prevent execution when activity is already destroyed
						if(isFinishing()) {
							return;
						}
						viewLogout.setEnabled(true);
						
						int code = response.getResponseCode();
						// Code 0 shows a toast, opens the welcome screen and finishes this one.
						// Code 43 opens the welcome screen without finishing, so this screen stays
						// in the back stack.
						if (code == 0) {
							// show information
							SmartToast.makeText(getApplicationContext(), R.string.user_logged_out, Toast.LENGTH_LONG).show();
							// start logged out section
							startUserSettingsLoggedOut();
							finish();
						} else if (code == 43) {
							// start logged out section
							startUserSettingsLoggedOut();
						} else {
							// check if handled application wide
							if (!helper.downloadErrorHandling(code, false, -1, false)) {
								// if not let user know
								SmartToast.makeText(getApplicationContext(), R.string.error_logging_out, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			}
		};
	}

	private void startUserSettingsLoggedOut() {
		Intent userIntent = new Intent (this, UserWelcomeActivity.class);
		startActivity(userIntent);
	}
	
	private void showDialogVerificationLinkSent() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.account_verification_link_sent)
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	private View.OnClickListener getSocialChangeListener(final String social) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link state is checked at tap time, not taken from when the row was built.
				if (!socialManager.isSocialLinked(social)) {
					connectSocial(social);
				} else {
					UiUtils.dissconnectPromtDialog(UserSettingsActivity.this, social, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// begin disassociating
							disassociateService = social;
							
							// This activity is passed as the handler, so the result comes back to
							// handleResponse(Response).
							new SocialDisassociateTask(UserSettingsActivity.this, UserSettingsActivity.this, social).execute();
						}
					});
				}
			}
		};
	}
	
	private void connectSocial(String social) {
		final Intent i = new Intent(this, SocialActionActivity.class);
		i.putExtra("ActionType", social);
		startActivity(i);
	}

	@Override
	public void handleResponse(SocialAssociateResponce response) {
		// helper.handleResponse returns true when it dealt with the response app-wide, and then
		// nothing more happens here.
		if (!helper.handleResponse(response)) {
			if (response.isSuccessful()) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(response.url));
				// These flags keep the opened page out of the history and recents list of this
				// task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				finish();
			} else {
				// A null message is shown as a missing connection rather than as an association
				// error.
				if(response.getResponseMessage() == null) {
					Toast.makeText(this, getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, getString(R.string.social_associating_error) + ": " + response.getResponseMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}		
	}

	// SocialCommunicator.SocialDisassociateHandler
	@Override
	public void handleResponse(Response response) {
		if (!helper.handleResponse(response)) {
			if (response.isSuccessful()) {
				// Updates SocialManager, so the rebuild below shows the add text for this service.
				App.getSocialManager().setSocialsLinked(disassociateService, false);
				// replaceAll treats "%type%" as a regular expression, and in the service name used
				// as the replacement a "$" or "\" would be interpreted.
				Toast.makeText(this, getString(R.string.social_disconnected).replaceAll("%type%", SocialTypes.getSocialName(this, disassociateService)), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getString(R.string.social_disconnect_fail).replaceAll("%type%", SocialTypes.getSocialName(this, disassociateService)), Toast.LENGTH_LONG).show();
			}
			// Runs after both success and failure, so the rows always reflect SocialManager's
			// current state.
			prepareButtons();
		}		
	}

}
