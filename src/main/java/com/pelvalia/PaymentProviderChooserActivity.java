/*
 * Gates a premium layer purchase behind login and account verification, then fetches the available
 * payment providers and shows one image button for each. onCreate chooses the first step: a login
 * screen, a fresh login that checks the verified flag, or a direct provider fetch.
 * onActivityResult continues the flow by request code after each child screen returns. Tapping a
 * provider runs InitiatePaymentTask, which opens the payment page in DetailsViewActivity; an OK
 * result there marks the layer purchased in LayerDB20 and finishes with RESULT_OK. Most callbacks
 * check isFinishing first, so a response that arrives late does nothing to a closing activity.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerDB20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.user.InitiatePaymentResponse;
import com.pelvalia.data.user.LoginResponse;
import com.pelvalia.data.user.PaymentProvider;
import com.pelvalia.data.user.PaymentProvidersResponse;
import com.pelvalia.data.user.PaymentsManager;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.localytics.BaseLocalyticsActivity;
import com.pelvalia.ui.ImageStatesButton;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

public class PaymentProviderChooserActivity extends BaseLocalyticsActivity
		implements View.OnClickListener, PaymentsManager.PaymentProvidersHandler {

	public static final String TAG = Logger
			.generateTAG(PaymentProviderChooserActivity.class);

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on these values to
	 * decide the next step.
	 */
	private static final int SUBACTIVITY_LOGIN_BEFORE_PAYING = 1;
	private static final int SUBACTIVITY_LOGIN_BEFORE_PROVIDERS_LIST = 2;
	private static final int SUBACTIVITY_VERIFICATION_PROMT = 3;
	private static final int SUBACTIVITY_PERFORM_PAYMENT = 4;

	public static final int RESULT_LAUNCH = 4010;
	/**
	 * Intent extra keys read once in onCreate into layerName, layerPublisher and layerId.
	 */
	public static final String LAYER_TITLE = "layerTitle";
	public static final String LAYER_PUBLISHER = "layerPublisher";
	public static final String LAYER_ID = "layerId";

	/**
	 * Non-null only while the provider fetch is pending: retrievePaymentProviders sets it, and
	 * handleResponse and onStop dismiss it and clear it.
	 */
	private ProgressDialog dialogProgress;
	private String layerName;
	private String layerId;
	private String layerPublisher;
	/**
	 * Provider id stored by manualLoginAndInitiatePayment and read back when a
	 * SUBACTIVITY_LOGIN_BEFORE_PAYING result arrives.
	 */
	private String provider;

	/**
	 * Container that initViews empties and refills with one button per provider.
	 */
	private LinearLayout providerButtons;
	private TextView viewMessage;
	
	/**
	 * Handles server error codes; retryInitiatePayment shows its own toast only when
	 * downloadErrorHandling returns false.
	 */
	private ActivityHelper helper = new ActivityHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment_providers);

		providerButtons = (LinearLayout) findViewById(R.id.provider_buttons);
		viewMessage = (TextView) findViewById(R.id.message);

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		Intent intent = getIntent();
		layerId = intent.getStringExtra(LAYER_ID);
		layerName = intent.getStringExtra(LAYER_TITLE);
		layerPublisher = intent.getStringExtra(LAYER_PUBLISHER);

		UserManager userManager = App.getUserManager();

		// A user counts as logged in only when the flag is set and a user object exists; otherwise
		// the login screen opens first.
		if ((!userManager.isLoggedIn() || userManager.getLoggedInUser() == null)) {
			loginPrompt();
		} else {
			
			// A logged-in but unverified user is logged in again, and the verified flag is checked
			// inside that login's response handler.
			if (!userManager.isAccountVerified()) {
				loginAndCheckAccountVerified();
				
			} else {
				retrievePaymentProviders();
			}
		}
	}

	

	@Override
	protected void onStop() {
		super.onStop();

		// The dialog is dropped here so that it does not outlive the window. handleResponse
		// checks dialogProgress for null, so a provider response that arrives after this point
		// finds nothing to dismiss.
		if (dialogProgress != null) {
			dialogProgress.dismiss();
			dialogProgress = null;
		}

	}

	/**
	 * Logs in, then on response code 0 reads isAccountVerified again: verified leads to the
	 * provider fetch, and unverified leads to the verification prompt. Any other code goes to the
	 * helper.
	 */
	private void loginAndCheckAccountVerified() {
		App.getUserManager().login(new UserManager.LoginHandler() {

			@Override
			public void handleResponse(LoginResponse response) {

				//
				// If the
				// activity was
				// finished before
				// we got the
				// response, don't
				// do anything
				//
				if (isFinishing()) {
					return;
				}

				if (response.getResponseCode() == 0) {

					if (App.getUserManager().isAccountVerified()) {
						retrievePaymentProviders();
					} else {
						verificationPromt();
					}

				} else {
					helper.downloadErrorHandling(response.getResponseCode(),
							false, -1, false);
				}
			}
		});
	}

	private void retrievePaymentProviders() {

		//
		// If the activity was finished before we got the response,
		// don't do anything
		//
		if (isFinishing()) {
			return;
		}

		// The dialog is assigned before the request starts so handleResponse can dismiss it.
		// Cancelling it, for example with Back, cancels the whole purchase.
		dialogProgress = new ProgressDialog(this);
		dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		dialogProgress.show();

		// This activity is passed as the PaymentProvidersHandler, so the result arrives in
		// handleResponse below.
		App.getPaymentManager().getPaymentProvider(this);
	}

	private void loginPrompt() {
		//
		// If the
		// activity
		// was
		// finished
		// before we
		// got the
		// response,
		// don't do
		// anything
		//
		if (isFinishing()) {
			return;
		}
		
		// Every caller, including manualLoginAndInitiatePayment, reaches onActivityResult through
		// SUBACTIVITY_LOGIN_BEFORE_PROVIDERS_LIST.
		Intent userIntent = new Intent(this,
				UserWelcomeActivity.class);
		userIntent.putExtra("headerTextId",
				R.string.user_login_prompt_for_purchase);
		startActivityForResult(userIntent,
				SUBACTIVITY_LOGIN_BEFORE_PROVIDERS_LIST);
	}

	/**
	 * Used after handleResponse clears an invalidated token (code 45): logs in again and refetches
	 * the providers on code 0.
	 */
	private void loginAndGetProviders() {
		//
		// If the activity was finished before we got the response,
		// don't do anything
		//
		if (isFinishing()) {
			return;
		}

		App.getUserManager().login(new UserManager.LoginHandler() {

			@Override
			public void handleResponse(LoginResponse response) {

				//
				// If the activity was finished before we got the response,
				// don't do anything
				//
				if (isFinishing()) {
					return;
				}

				if (response.getResponseCode() == 0) {

					retrievePaymentProviders();

				} else {
					helper.downloadErrorHandling(response.getResponseCode(),
							false, -1, false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The tag is the PaymentProvider that createProviderButton attached to the button.
		PaymentProvider provider = (PaymentProvider) v.getTag();
		new InitiatePaymentTask(this, provider).execute();
	}

	/**
	 * Builds the login callback that InitiatePaymentTask uses after clearing an invalidated token.
	 * Code 0 retries the payment. Code 41 (wrong password) and code 42 (password cleared) each
	 * show a toast and open the login screen. Code 44 only reports a suspended account. Code 911
	 * shows ActivityHelper's dialog. Any other code shows a toast and logs a warning.
	 */
	private UserManager.LoginHandler loginHandler(final String provider) {
		return new UserManager.LoginHandler() {

			@Override
			public void handleResponse(LoginResponse response) {

				//
				// If the activity was finished before we got the response,
				// don't do anything
				//
				if (isFinishing()) {
					return;
				}

				switch (response.getResponseCode()) {
				case 0:
					retryInitiatePayment(provider);
					break;

				case 41:
					//
					// Incorrect password
					//

					Toast.makeText(PaymentProviderChooserActivity.this,
							R.string.wrong_username_password, Toast.LENGTH_LONG)
							.show();

					//
					// Authenticate user without using the token.
					//
					manualLoginAndInitiatePayment(provider);
					break;

				case 42:

					//
					// Invalidate password
					//
					Toast.makeText(PaymentProviderChooserActivity.this,
							R.string.user_logged_out, Toast.LENGTH_LONG).show();
					App.getUserManager().setPassword(null);

					//
					// Authenticate user without using the token.
					//
					manualLoginAndInitiatePayment(provider);

					break;

				case 44:
					Toast.makeText(PaymentProviderChooserActivity.this,
							R.string.account_suspended, Toast.LENGTH_LONG)
							.show();
					break;

				case 911:
					ActivityHelper.showDialog(PaymentProviderChooserActivity.this);
					break;

				default:
					// Unexpected response code from login
					//

					Toast.makeText(PaymentProviderChooserActivity.this,
							R.string.error_initiating_payment,
							Toast.LENGTH_SHORT).show();
					Log.w(TAG, "Login response was unexpected: "
							+ response.getResponseCode() + " - "
							+ response.getResponseMessage());
					break;
				}
			}
		};
	}

	/**
	 * Unlike InitiatePaymentTask, this opens the returned URL with a generic ACTION_VIEW intent
	 * and does not wait for a result, so nothing here marks the layer purchased.
	 */
	private void retryInitiatePayment(String provider) {
		App.getPaymentManager().initiate(provider, layerId,
				new PaymentsManager.InitiatePaymentHandler() {
					@Override
					public void handleResponse(InitiatePaymentResponse response) {
						if (response.isSuccessful()) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW);
							intent.setData(Uri.parse(response.getUrl()));
							// NO_HISTORY keeps the viewer off the back stack once the user leaves
							// it; the other two flags keep it out of recents and clear it when the
							// task is reset.
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
									| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(intent);
							
						} else {

							if (!helper.downloadErrorHandling(
									response.getResponseCode(), false, -1, false)) {
								Toast.makeText(
										PaymentProviderChooserActivity.this,
										getString(R.string.error_initiating_payment)
												+ ": "
												+ response.getResponseMessage(),
										Toast.LENGTH_LONG).show();

								Log.e(TAG,
										"Initiate payment request failed, error response: ["
												+ response.getResponseCode()
												+ "]");
							}
						}
					}
				});
	}

	/**
	 * Stores the provider id in the field before opening the login screen.
	 */
	private void manualLoginAndInitiatePayment(String provider) {
		this.provider = provider;
		loginPrompt();
	}
	
	private void verificationPromt() {
		//
		// If the
		// activity
		// was
		// finished
		// before we
		// got the
		// response,
		// don't do
		// anything
		//
		if (isFinishing()) {
			return;
		}

		Intent intent = new Intent(
				PaymentProviderChooserActivity.this,
				UserVerificationPromptActivity.class);
		// A RESULT_CANCELED return cancels the purchase; any other result fetches the providers.
		startActivityForResult(intent,
				SUBACTIVITY_VERIFICATION_PROMT);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SUBACTIVITY_LOGIN_BEFORE_PAYING) {

			// Retries with the provider id saved in the field, whatever the result code.
			retryInitiatePayment(provider);

		} else if (requestCode == SUBACTIVITY_LOGIN_BEFORE_PROVIDERS_LIST) {

			UserManager userManager = App.getUserManager();

			// If the login screen returned without a logged-in user, the purchase is cancelled.
			if ((!userManager.isLoggedIn() || userManager.getLoggedInUser() == null)) {
				cancel();

			} else {
				if (!userManager.isAccountVerified()) {
					verificationPromt();
				} else {
					// If the stored layer is already marked purchased, the activity finishes
					// without setResult, so the caller gets Android's default RESULT_CANCELED and
					// no provider list appears.
					LayerDB20 layerDb = LayerDB20.getInstance(getApplicationContext());
					Layer20 layer = layerDb.getLayer(layerId);
					if (layer != null && layer.premium != null && layer.premium.purchased) {
						finish();
					}
					else {
						retrievePaymentProviders();
					}
				}
			}

		} else if (requestCode == SUBACTIVITY_VERIFICATION_PROMT) {
			
			if (resultCode == RESULT_CANCELED) {
    			cancel();
    		} else {
    			retrievePaymentProviders();
    		}
		} else if (requestCode == SUBACTIVITY_PERFORM_PAYMENT) {
			// RESULT_OK sets the same result here, sets premium.purchased on the stored layer,
			// saves it with addLayer and finishes. Result code 1 only shows a failure toast and
			// keeps the activity open, so another provider can be tapped. Any other code does
			// nothing.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				// mark layer as purchased
				LayerDB20 layerDB = LayerDB20.getInstance(getApplicationContext());
				Layer20 layer = layerDB.getLayer(layerId);
				if (layer != null && layer.premium != null) {
					layer.premium.purchased = true;
					layerDB.addLayer(layer);
				}
				finish();
			} else if (resultCode == 1) {
				// payment failed at the provider, show toast
				SmartToast.makeText(getApplicationContext(), R.string.purchase_failed_description2, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Finish current Activity with an "Canceled" result code.
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void initViews(ArrayList<PaymentProvider> providers) {
		// Removing the old views first keeps a repeated fetch from adding the buttons twice.
		providerButtons.removeAllViews();
		
		// With no providers, a non-cancelable alert appears whose OK button finishes without a
		// result code.
		if (providers == null || providers.size() == 0) {
			// Show no providers dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.purchase_error_not_available));
			builder.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			builder.show();
			return;
		}
		
		int count = providers.size();

		for (int i = 0; i < count; i++) {
			PaymentProvider paymentProvider = providers.get(i);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			providerButtons.addView(createProviderButton(paymentProvider),
					params);
		}

		// The message is chosen by count; count is at least 1 at this point.
		String message = null;
		if (count == 1) {
			message = getString(R.string.purchase_message_one);
		} else if (count > 1) {
			message = getString(R.string.purchase_message_more);
		}

		if (message != null) {
			// Each placeholder is replaced with the value wrapped in bold tags before the HTML is
			// parsed, so layerName "Tours" becomes <b>Tours</b>. A missing extra appears as the
			// text null.
			message = message.replace("%layername%",
					"<b>" + layerName + "</b>").replace("%publisher%",
					"<b>" + layerPublisher + "</b>");
			viewMessage.setText(Html.fromHtml(message));
		}
	}

	/**
	 * Builds a borderless image button whose icon is downloaded from the provider's baseURL and
	 * id. The button's tag and this activity's click listener route a tap to onClick.
	 */
	private View createProviderButton(PaymentProvider provider) {
		ImageStatesButton viewResult = new ImageStatesButton(this);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The margins are 2 dp converted to pixels and truncated, so a DENSITY of 1.5 gives (int)
		// 3.0 = 3 px on each side.
		params.leftMargin = (int) (App.DENSITY * 2);
		params.rightMargin = (int) (App.DENSITY * 2);

		viewResult.setLayoutParams(params);
		viewResult.setBackgroundResource(0);
		ImageManager.downloadPaymentIcon(provider.baseURL, provider.id,
				viewResult);
		viewResult.setTag(provider);
		viewResult.setOnClickListener(this);
		
		return viewResult;
	}

	@Override
	public void handleResponse(PaymentProvidersResponse response) {

		// make sure the progress dialog is dismissed
		if (dialogProgress != null) {
			dialogProgress.dismiss();
			dialogProgress = null;
		}

		if (response.isSuccessful()) {
			initViews(response.paymentProviders);
		} else {
			
			// Code 46 means the user is not logged in and opens the login screen. Code 45 clears
			// the token, logs in again and refetches. Any other failure first goes to
			// helper.handleResponse, and only an unhandled code shows the toast and the log line.
			if (46 == response.getResponseCode()) {
				
				// User not logged in, do the login
				//
				loginPrompt();
				
			} else if (45 == response.getResponseCode()) {
				
				// Token invalidated, clear it from user manager and log in again
				//
				App.getUserManager().setToken(null);
				loginAndGetProviders();
				
			} else if (!helper.handleResponse(response, true)) {
				
				SmartToast.makeText(this, R.string.error_retrieving_providers,
						Toast.LENGTH_LONG).show();
				Log.e(TAG,
						"Get payment providers request failed, error response: ["
								+ response.getResponseCode() + "]");
			}
		}
	}

	/**
	 * Shows a cancelable progress dialog, starts the payment on a background thread and handles
	 * the outcome on the UI thread. doInBackground returns whatever handleResponse stored when
	 * initiate returned, so the response reaches onPostExecute only if initiate calls the handler
	 * before it returns.
	 */
	private class InitiatePaymentTask extends
			AsyncTask<Void, Void, InitiatePaymentResponse> implements
			PaymentsManager.InitiatePaymentHandler {

		private final PaymentProvider mProvider;
		private final ProgressDialog mDialog;
		private InitiatePaymentResponse mResponse;

		public InitiatePaymentTask(Context context, PaymentProvider provider) {
			mProvider = provider;

			mDialog = new ProgressDialog(context);
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// This is AsyncTask.cancel, not the activity's cancel(). After it, AsyncTask
					// does not call onPostExecute.
					cancel(true);
				}
			});
			mDialog.setMessage(context.getResources().getText(
					R.string.initiating_payment));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The chosen provider is recorded on the payment manager before the request starts.
			App.getPaymentManager().setPaymentProvider(mProvider);
			mDialog.show();
		}

		@Override
		protected InitiatePaymentResponse doInBackground(Void... params) {
			App.getPaymentManager().initiate(mProvider.id, layerId, this);
			return mResponse;
		}

		@Override
		protected void onPostExecute(InitiatePaymentResponse response) {
			super.onPostExecute(response);

			mDialog.dismiss();

			// Success clears the layer cache and opens the payment URL in DetailsViewActivity; its
			// result comes back as SUBACTIVITY_PERFORM_PAYMENT. Code 45 clears the token and logs
			// in with loginHandler, which retries the payment through retryInitiatePayment.
			if (response.isSuccessful()) {
				LayerManager.getLayerManager().resetCache();

				Intent intent = new Intent(PaymentProviderChooserActivity.this, DetailsViewActivity.class);
				intent.putExtra("UrlToOpen", response.getUrl());
				startActivityForResult(intent, SUBACTIVITY_PERFORM_PAYMENT);
			} else if (response.getResponseCode() == 45) {

				//
				// Token invalidated, clear it from user manager and log in
				// again, then retry the payment
				//
				App.getUserManager().setToken(null);

				App.getUserManager().login(loginHandler(mProvider.id));

			} else if (response.getResponseCode() == 911) {
				
				ActivityHelper.showDialog(PaymentProviderChooserActivity.this);
			} else {

				Toast.makeText(PaymentProviderChooserActivity.this,
						getString(R.string.error_initiating_payment) + ": "
								+ response.getResponseMessage(),
						Toast.LENGTH_LONG).show();

				Log.e(TAG,
						"Initiate payment request failed, error response: ["
								+ response.getResponseCode() + "]");
			}
		}

		@Override
		public void handleResponse(InitiatePaymentResponse response) {
			// Called by initiate on the background thread; stores the response for doInBackground
			// to return.
			mResponse = response;
		}

	}
}
