/*
 * Lets the user share the current layer or a screenshot to the social services checked in a
 * SocialsAdapter list, with an optional message and location. onCreate checks that the layer named
 * in the intent is the current layer, then fills the preview image, title and description from
 * intent extras and wires the character counter and location toggle. setLocation either
 * reverse-geocodes the sensor location or registers for updates that come back through
 * locationChanged. startAuthorization and onActivityResult chain the login, linking and e-mail
 * chooser sub-activities, and the share button runs ShareSocialTask, which posts off the UI thread
 * and then reports the outcome. Clearing the location blanks GPS EXIF fields in the image file,
 * and reGeotagImage writes the kept attributes back on stop or back.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.adapters.SocialsAdapter;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.social.ShareLayerResponse;
import com.pelvalia.data.social.SocialCommunicator;
import com.pelvalia.reflect.ExifWrapper;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.SensorHelper;
import com.pelvalia.util.UiUtils;
import com.pelvalia.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the location listener that setLocation registers with the sensor helper while no fix is
 * available.
 */
public class ShareSocialActivity extends OurActivity implements SocialsAdapter.SocialAdapterChangeLister,
		SensorHelper.LocationChangeListener {
	private static final String TAG = Logger.generateTAG(ShareSocialActivity.class);

	/**
	 * The counter shows this limit minus the message length, so 125 typed characters shows -15 in
	 * the error color; whether that length still allows posting is left to
	 * Util.allowPostingByText.
	 */
	private static final int MESSAGE_TEXT_LIMIT = 110;

	/**
	 * Request codes let onActivityResult tell the flows apart: linking, login through a social
	 * service, picking e-mail contacts, logging in as a given e-mail, and the plain user login.
	 */
	private static final int SUBACTIVITY_REQUEST_LOGIN = 102;
	private static final int SUBACTIVITY_REQUEST_LINK = 101;
	private static final int SUBACTIVITY_PICK_EMAIL = 201;
	private static final int SUBACTIVITY_LOGIN = 103;

	/**
	 * Used by the "yes" button of the login dialog in startAuthorization; a successful result
	 * continues by linking the service held in mSocial.
	 */
	private static final int USER_LOGIN = 104;

	/**
	 * Keys for the state written in onSaveInstanceState and read back in onRestoreInstanceState.
	 */
	public static final String BUNDLE_CHECKED_SOCIALS = "share:checkedSocials";
	public static final String BUNDLE_MESSAGE = "share:message";
	public static final String BUNDLE_CHECK_LOCATION = "share:checkedLocation";
	public static final String BUNDLE_LOCATION = "share:location";

	public static final String LAYAR_USER_LOGIN = "share:layarLogin";

	/**
	 * Required: onCreate finishes at once when this is empty or differs from the current layer's
	 * name.
	 */
	public static final String EXTRAS_LAYER_NAME = "layer:name";
	public static final String EXTRAS_LAYER_TITLE = "layer:title";
	public static final String EXTRAS_LAYER_IMAGE_PATH = "layer:imagePath";
	public static final String EXTRAS_LAYER_IMAGE_URI = "layer:imageUri";

	public static final String EXTRAS_SCREEN_TITLE_ID = "screen:titleId";

	public static final String EXTRAS_SHARE_TYPE = "share:type";
    public static final String EXTRAS_SHARE_TITLE = "share:title";
    public static final String EXTRAS_SHARE_DESCRIPTION = "share:description";
    public static final String EXTRAS_SHARE_IMAGE_URL = "share:imageURL";
    public static final String EXTRAS_SHARE_LINK = "share:link";
    
	
	/**
	 * The hosted text is only read when the hosted URL extra is also present.
	 */
	public static final String EXTRAS_HOSTED_SHARE_TEXT = "hosted:text";
	public static final String EXTRAS_HOSTED_SHARE_URL = "hosted:url";

	/**
	 * Set only by unGeotagImage; while null, reGeotagImage has nothing to write back.
	 */
	private ExifWrapper mExifInterface;
	private LinearLayout viewList;
	private ImageView viewImage;
	private EditText viewMessageText;
	private CheckBox viewCheckLocation;
	private ImageView viewPinLocation;
	private TextView viewLocationText;
	private TextView viewCharsLeft;
	private String mLayerName;
	private String mPath;
	/**
	 * True while the location text holds an address; decides what a tap on the location row does
	 * and whether mLocation is sent with the share.
	 */
	private boolean isLocationSet;
	private Location mLocation;
	private View viewShareButton;
	/**
	 * Service to link after the user logs in; set by the login dialog's positive button, cleared
	 * at each startAuthorization and when that login does not return RESULT_OK.
	 */
	private String mSocial;
	private Layer20 mLayer;
	private SocialsAdapter mAdapter;
	/**
	 * Recipients from the e-mail contact chooser, handed back to it for preselection and kept
	 * across recreation under "email:choosed".
	 */
	private ArrayList<String> emailsList;
	
	/**
	 * Compared with "screenshot" and "layer" in onCreate and passed as the share type to
	 * SocialCommunicator.
	 */
	private String mShareType;
	private String mShareIconUrl;
	private String mShareTitle;
    private String mShareDescription;
	private String mShareLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_layer);

		Intent intent = getIntent();

		mLayerName = intent.getStringExtra(EXTRAS_LAYER_NAME);
		if (TextUtils.isEmpty(mLayerName)) {
			// TODO better error handling. user should never see this.
			finish();
			return;
		}
		// The share is built from the layer manager's current layer, so the intent's layer name
		// only acts as a check against it.
		mLayer = App.getLayerManager().layerHandler.getCurrentLayer();
		if (mLayer == null || !mLayerName.equals(mLayer.name)) {
			finish();
			return;
		}

		// set the title based on what called this intent
		int titleResId = intent.getIntExtra(EXTRAS_SCREEN_TITLE_ID, R.string.share_layer);
		setTitle(titleResId);

		if (intent.hasExtra(EXTRAS_LAYER_IMAGE_PATH))
			mPath = intent.getStringExtra(EXTRAS_LAYER_IMAGE_PATH);

		mShareType = intent.getStringExtra(EXTRAS_SHARE_TYPE);
        final String hostedMessageUrl = intent.getStringExtra(EXTRAS_HOSTED_SHARE_URL);
        // Without a hosted URL the adapter gets null instead of any hosted text.
        final String hostedMessage = hostedMessageUrl == null ? null : intent
                .getStringExtra(EXTRAS_HOSTED_SHARE_TEXT);
		viewList = (LinearLayout) findViewById(android.R.id.list);
		mAdapter = new SocialsAdapter(this, viewList, hostedMessage);
		mAdapter.setChangeLister(this);

		viewShareButton = findViewById(R.id.shareButton);
		viewShareButton.setOnClickListener(getShareListener());

		viewImage = (ImageView) findViewById(R.id.imageShareScreenIcon);

		final ProgressBar viewProgress = (ProgressBar) findViewById(R.id.imageThrobber);
		ImageManager imageCache = App.getImageCache();
		mShareIconUrl = intent.getExtras().getString(EXTRAS_SHARE_IMAGE_URL);
		// Preview image precedence: an explicit image URI, then the share image URL, then the
		// cached icon of the layer; the throbber is hidden right away in the first two cases.
		if (intent.hasExtra(EXTRAS_LAYER_IMAGE_URI)) {
			viewImage.setImageURI((Uri) intent.getExtras().get(EXTRAS_LAYER_IMAGE_URI));
			viewProgress.setVisibility(ProgressBar.INVISIBLE);
		} else if (mShareIconUrl != null) {
		    ImageManager.getInstance().setActionImageBitmap(mShareIconUrl, viewImage, viewProgress);
		    viewProgress.setVisibility(ProgressBar.INVISIBLE);
		} else 
			imageCache.setLayerImageBitmap(mLayerName, "icon", viewImage, viewProgress);

		mShareTitle = intent.getExtras().getString(EXTRAS_SHARE_TITLE);
		mShareDescription = intent.getExtras().getString(EXTRAS_SHARE_DESCRIPTION);
        mShareLink = intent.getExtras().getString(EXTRAS_SHARE_LINK);
        
		viewCharsLeft = (TextView) findViewById(R.id.messageLimit);
		viewCharsLeft.setText(Integer.toString(MESSAGE_TEXT_LIMIT));
		viewMessageText = (EditText) findViewById(R.id.messageText);
		viewMessageText.addTextChangedListener(messageTextListener());
        

		TextView viewLayerTitle = (TextView) findViewById(R.id.layerTitle);

		// A share title from the intent wins over the layer title.
		String title = mShareTitle != null ? mShareTitle : intent.getStringExtra(EXTRAS_LAYER_TITLE);

		// Screenshot shares never show a title line.
		if (mShareType.equals("screenshot") || TextUtils.isEmpty(title)) {
			viewLayerTitle.setVisibility(View.GONE);
		} else {
			viewLayerTitle.setText(title);
		}

		TextView viewLayerDetails = (TextView) findViewById(R.id.layerDetails);

        String description = intent.getStringExtra(EXTRAS_SHARE_DESCRIPTION);

		if (!TextUtils.isEmpty(description)) {
			viewLayerDetails.setText(description);
		} else {
			int messageFormatID = mShareType.equals("layer") ? R.string.share_message_template : R.string.share_screenshot_template;
			// With no description extra the template's "%layername%" token is replaced by the
			// title shown above.
			description = getString(messageFormatID).replace("%layername%", title);
			viewLayerDetails.setText(description);
		}

		viewLocationText = (TextView) findViewById(R.id.locationText);
		viewPinLocation = (ImageView) findViewById(R.id.locationPin);
		// Tapping the location row toggles: a set location is cleared and, when there is an image
		// file, its GPS tags are blanked; otherwise a new fix is requested.
		findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isLocationSet) {
					setLocationString(null);
					if (mPath != null) {
						unGeotagImage(mPath);
					}
				} else {
					setLocation();
				}
			}
		});

		viewCheckLocation = (CheckBox) findViewById(R.id.locationCheckbox);

		// Fills the location at once if a fix exists, or starts listening for one.
		setLocation();

		mAdapter.refresh();
		// The button starts disabled unless the adapter already has a checked service after its
		// refresh.
		setShareEnable(mAdapter.isAnyChecked());
	}

	@Override
	protected void onStop() {
		// Writes back GPS tags removed by unGeotagImage before the screen goes away.
		reGeotagImage();
		super.onStop();
	}

	@Override
	public boolean useNavigationBar() {
		return false;
	}

	private android.view.View.OnClickListener getShareListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				new ShareSocialTask(ShareSocialActivity.this).execute();
			}
		};

	}

	/**
	 * Null means no location: the prompt text and add icon are shown; any other string is shown as
	 * the address with the pin icon. The checkbox follows isLocationSet either way.
	 */
	private void setLocationString(final String st) {
		if (st == null) {
			isLocationSet = false;
			viewLocationText.setText(R.string.share_add_location);
			viewPinLocation.setImageResource(R.drawable.location_add);
		} else {
			isLocationSet = true;
			viewLocationText.setText(st);
			viewPinLocation.setImageResource(R.drawable.location_pin);
		}

		viewCheckLocation.setChecked(isLocationSet);
	}

	/**
	 * Without a fix it registers the SHARE view with the layer manager and this activity as
	 * listener, so locationChanged calls back here. With a fix it undoes both registrations,
	 * restores any removed geotag and reverse-geocodes one result.
	 */
	private void setLocation() {
		SensorHelper sensorHelper = App.getSensorHelper();
		mLocation = sensorHelper.getCurrentLocation();

		if (mLocation == null) {
			App.getLayerManager().registerView(LayerManager.LayarView.SHARE);
			sensorHelper.registerLocationListener(this);
			SmartToast.makeText(getApplicationContext(), R.string.status_waiting_location, Toast.LENGTH_SHORT).show();
			setLocationString(null);
		} else {
			App.getLayerManager().unregisterView(LayerManager.LayarView.SHARE);
			sensorHelper.unRegisterLocationListener(this);
			reGeotagImage();
			Geocoder gc = new Geocoder(this);

			// Kept as the shown text when the geocoder returns no result, an address with no
			// lines, or throws.
			String address = getLocationString(mLocation); // default is the
														   // lat/lng

			try {
				List<Address> lst = gc.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);

				if (lst != null && !lst.isEmpty()) {
					Address addr = lst.get(0);

					// getMaxAddressLineIndex returns -1 when the address has no lines, so the
					// latitude/longitude text is used instead.
					if (addr.getMaxAddressLineIndex() == -1) {
						address = getLocationString(mLocation);
					} else {
						address = addr.getAddressLine(0);
					}
				}
			} catch (IOException e) { // thrown when the geocoder can't retrieve
									  // an address
			}

			setLocationString(address);
		}
	}

	/**
	 * Latitude and longitude joined by two spaces, e.g. 52.37 and 4.89 give "52.37  4.89".
	 */
	private String getLocationString(Location loc) {
		return loc.getLatitude() + "  " + loc.getLongitude();
	}

	private TextWatcher messageTextListener() {
		return new TextWatcher() {
			// Both colors are resolved once, when the watcher is created.
			private int mOkColor = getResources().getColor(R.color.details_text_color);
			private int mErrorColor = getResources().getColor(R.color.error);

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Uses the full field length rather than the change arguments, so pasted or
				// deleted runs are counted the same way.
				int charLen = viewMessageText.getText().length();
				int charLeft = MESSAGE_TEXT_LIMIT - charLen;
				viewCharsLeft.setText(Integer.toString(charLeft));
				if (charLeft < 0 ) {
					viewCharsLeft.setTextColor(mErrorColor);
				} else {
					viewCharsLeft.setTextColor(mOkColor);
				}
				// Re-checks the button on every edit, since the length limit can change whether
				// sharing is allowed.
				setShareEnable(mAdapter.isAnyChecked());
			}

		};
	}

	/**
	 * Enabled only when some service is checked and Util.allowPostingByText accepts the current
	 * message length against MESSAGE_TEXT_LIMIT.
	 */
	public void setShareEnable(boolean anyItemChecked) {
		if (!anyItemChecked) {
			viewShareButton.setEnabled(false);
		} else if (Util.allowPostingByText(viewMessageText.getText().length(), MESSAGE_TEXT_LIMIT)) {
			viewShareButton.setEnabled(true);
		} else {
			viewShareButton.setEnabled(false);
		}
	}

	/**
	 * Does nothing unless MyConfig.USE_EXIF is set. A second wrapper for the same file is kept in
	 * mExifInterface before the four GPS fields are blanked and saved, and reGeotagImage later
	 * saves that kept wrapper.
	 */
	private void unGeotagImage(String filename) {
		if (MyConfig.USE_EXIF) {
			mExifInterface = new ExifWrapper(filename);
			ExifWrapper exif = new ExifWrapper(filename);
			exif.setAttribute("GPSLatitude", "");
			exif.setAttribute("GPSLongitude", "");
			exif.setAttribute("GPSLatitudeRef", "");
			exif.setAttribute("GPSLongitudeRef", "");
			exif.saveAttributes();
		}
	}

	/**
	 * Needs both an image path and a wrapper kept by unGeotagImage.
	 */
	private void reGeotagImage() {
		if (mPath != null && mExifInterface != null) {
			mExifInterface.saveAttributes();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Restores the geotag before the back key lets the screen close.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // need to override this to fix
												// the geotag issue
			reGeotagImage();
			super.onKeyDown(keyCode, event);
		}
		return (super.onKeyDown(keyCode, event));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registrations setLocation makes while waiting for a fix.
		App.getLayerManager().unregisterView(LayerManager.LayarView.SHARE);
		App.getSensorHelper().unRegisterLocationListener(this);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the shown texts, checked services and checkbox/pin state; isLocationSet
			// itself is not read from the bundle.
			viewMessageText.setText(savedInstanceState.getString(BUNDLE_MESSAGE));
			viewLocationText.setText(savedInstanceState.getString(BUNDLE_LOCATION));
			boolean[] checked = savedInstanceState.getBooleanArray(BUNDLE_CHECKED_SOCIALS);
			if (checked != null && checked.length > 0) {
				mAdapter.setChecked(checked);
			}
			boolean b = savedInstanceState.getBoolean(BUNDLE_CHECK_LOCATION, false);
			viewCheckLocation.setChecked(b);
			viewPinLocation.setImageResource(b ? R.drawable.location_pin : R.drawable.location_add);
			
			// Brings back the chosen e-mail recipients and shows their count on the adapter.
			emailsList = savedInstanceState.getStringArrayList("email:choosed");
			if (emailsList != null && emailsList.size() > 0)
				mAdapter.setEmailChoosedMessage(emailsList.size());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(BUNDLE_MESSAGE, viewMessageText.getText().toString());
		outState.putString(BUNDLE_LOCATION, viewLocationText.getText().toString());
		outState.putBooleanArray(BUNDLE_CHECKED_SOCIALS, mAdapter.getCheckedArray());
		outState.putBoolean(BUNDLE_CHECK_LOCATION, isLocationSet);
		
		outState.putStringArrayList("email:choosed", emailsList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// After contacts are picked, their count is toasted, the e-mail entry is checked and the
		// button state is re-evaluated.
		if (requestCode == SUBACTIVITY_PICK_EMAIL) {
			if (resultCode == RESULT_OK && data != null ) {
				emailsList = data.getStringArrayListExtra("email:choosed");
				
				Toast.makeText(this, emailsList.size() + " " + getString(R.string.selected_contacts), Toast.LENGTH_SHORT).show();
				
				mAdapter.setEmailChecked(true);
				mAdapter.refresh();
				setShareEnable(mAdapter.isAnyChecked());
				mAdapter.setEmailChoosedMessage(emailsList.size());
			}
		}
		
		// After a successful user login, the pending service is linked through
		// SocialActionActivity unless it is already linked; a failed or cancelled login drops it.
		if (requestCode == USER_LOGIN) {
			if (resultCode == RESULT_OK) {
				if (!TextUtils.isEmpty(mSocial)) {
					Intent i = new Intent(this, SocialActionActivity.class);
					i.putExtra("ActionType", mSocial);
					i.putExtra("fromShareScreen", true);
					if (!App.getSocialManager().isSocialLinked(mSocial))
						startActivityForResult(i, SUBACTIVITY_REQUEST_LINK);
				}
			} else {
				mSocial = null;
			}
		}
		
		// Result code 11 and RESULT_OK both refresh the list and button, whichever request they
		// answer.
		if (resultCode == 11 || resultCode == RESULT_OK) {
			mAdapter.refresh();
			setShareEnable(mAdapter.isAnyChecked());
		}

		// Linking results: 11 and 12 only toast, 13 carries an "Email" extra and offers to log in
		// as that address, and RESULT_OK refreshes.
		if (requestCode == SUBACTIVITY_REQUEST_LINK) {
			switch (resultCode) {

			case 11:
				Toast.makeText(getApplicationContext(), getString(R.string.social_associating_success), Toast.LENGTH_SHORT)
						.show();
				break;
			case 12:
				Toast.makeText(getApplicationContext(), getString(R.string.social_associating_error) + "\n" + getString(R.string.social_associating_dialog),
						Toast.LENGTH_SHORT).show();
				break;
			case 13:
				final String email = data.getStringExtra("Email");

				UiUtils.showTwitterLoginByEmailDialog(this, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(ShareSocialActivity.this, UserLoginActivity.class);
						i.putExtra("extras:login", email);
						startActivityForResult(i, SUBACTIVITY_LOGIN);
					}
				});
				break;
			case RESULT_OK:
				setShareEnable(mAdapter.isAnyChecked());
				mAdapter.refresh();
				break;
			}
        } else if (requestCode == SUBACTIVITY_REQUEST_LOGIN){
            // Only code 13 is handled for a login through a social service, with the same e-mail
            // login dialog as the linking flow.
            if (resultCode == 13){
                // ask the user to log in with the account linked to this e-mail
                final String email = data.getStringExtra("Email");
                
                UiUtils.showTwitterLoginByEmailDialog(this, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(ShareSocialActivity.this, UserLoginActivity.class);
                        i.putExtra("extras:login", email);
                        startActivityForResult(i, SUBACTIVITY_LOGIN);
                    }
                });
            
            }
        } else if (requestCode == SUBACTIVITY_LOGIN){
            // A successful e-mail login restarts authorization for twitter.
            if (resultCode == RESULT_OK){
                //Try again with the correct credentials.
                startAuthorization("twitter");
            }
        }
	}

	/**
	 * E-mail opens the contact chooser, preselecting earlier recipients. Any other service needs a
	 * user: logged in, it goes straight to linking; otherwise a non-cancelable dialog lets the
	 * user log in first (then linking via USER_LOGIN) or log in through the service itself
	 * (SUBACTIVITY_REQUEST_LOGIN).
	 */
	public void startAuthorization(final String social) {
		mSocial = null;
		if (social.equals("email")) {
			Intent intent = new Intent(this, EmailContactChooserActivity.class);
			if (emailsList != null)
				intent.putStringArrayListExtra("email:choosed", emailsList);
			startActivityForResult(intent, SUBACTIVITY_PICK_EMAIL);
		} else {
			if (!App.getUserManager().isLoggedIn()) {
				new AlertDialog.Builder(this).setMessage(R.string.share_login_alert_dialog).setTitle(
						R.string.share_login_alert_dialog_title).setPositiveButton(R.string.yes_i_do,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(ShareSocialActivity.this, UserLoginActivity.class);
								mSocial = social;
								startActivityForResult(i, USER_LOGIN);
							}
						}).setNegativeButton(R.string.no_i_dont, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(ShareSocialActivity.this, SocialActionActivity.class);
						i.putExtra("ActionType", social);
						i.putExtra("fromShareScreen", true);
						i.putExtra("IsLogin", true);
						startActivityForResult(i, SUBACTIVITY_REQUEST_LOGIN);
					}
				}).setCancelable(false).show();

			} else {
				Intent i = new Intent(this, SocialActionActivity.class);
				i.putExtra("ActionType", social);
				i.putExtra("fromShareScreen", true);
				startActivityForResult(i, SUBACTIVITY_REQUEST_LINK);
			}
		}
	}

	/**
	 * Shows an indeterminate progress dialog while sharing; cancelling that dialog cancels the
	 * task and closes the screen.
	 */
	protected class ShareSocialTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
		ProgressDialog dialog;
		final Context mContext;

		public ShareSocialTask(Context context) {
		    super();
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getResources().getText(R.string.details_loading));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(this);
			dialog.show();
		}

		public void onCancel(DialogInterface dialog) {
			cancel(true);
			finish();
		}

		/**
		 * Result message for onPostExecute; stays null when only e-mail, or nothing, is checked,
		 * because doInBackground returns early.
		 */
		String success;
		ArrayList<String> errors;

		@Override
		protected Void doInBackground(Void... params) {
			// The "email" entry is dropped so it is not part of the services string.
			ArrayList<String> selected = mAdapter.getChecked();
			if (selected.contains("email")) 
				selected.remove("email");
			
			if (selected == null || selected.isEmpty()) {
				return null;
			}
			
			// Joins the services with commas, e.g. ["facebook", "twitter"] gives
			// "facebook,twitter"; the empty check above guarantees a trailing comma to delete.
			StringBuilder services = new StringBuilder();
			for (int i = 0; i < selected.size(); i++) 
				services.append(selected.get(i) + ",");
			services.deleteCharAt(services.length() - 1);

			// Do the Social stuff...
			SocialCommunicator.ShareSocialData data = new SocialCommunicator.ShareSocialData();
			data.layer = mLayer;
			String message = viewMessageText.getText().toString();
			if (!TextUtils.isEmpty(message))
				data.message = message;
			if (isLocationSet) {
				data.location = mLocation;
			}
			data.locationFriendlyName = viewLocationText.getText().toString();
			data.filePath = mPath;
			data.title = mShareTitle;
			data.description = mShareDescription;
			data.icon = mShareIconUrl;
			data.link = mShareLink;
			

			ShareLayerResponse response = SocialCommunicator.shareLayerOnServices(mShareType, 
			        services.toString(), data);

			// A successful response gives the standard success text, otherwise the server's
			// message if any, otherwise the generic failure text.
			if (response != null && response.isSuccessful()) {
				success = getString(R.string.share_success_message);
			} else if (response != null && !TextUtils.isEmpty(response.getResponseMessage())){
				success = response.getResponseMessage();
			}else{
				success = getString(R.string.share_fail);
			}
			// Preferred services are remembered after every attempt that reached the server call,
			// whether it succeeded or not.
			mAdapter.rememberPrefered();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();

			// Skips the result dialog when the screen is already finishing, such as after the
			// progress dialog was cancelled; pressing OK closes the screen.
			if (!isFinishing()) {
				new AlertDialog.Builder(ShareSocialActivity.this).setMessage(success).setCancelable(true)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			}
		}
	}

    /**
     * Each update reruns setLocation, which stops listening once a fix is available.
     */
    public void locationChanged(Location location) {
		setLocation();		
	}

}
