/*
 * Shows the details of one layer, including its title, publisher, icon, screenshot, HTML
 * description and link, and lets the user launch or buy it, bookmark it, share it or copy its
 * link. onStart gets the layer in one of two ways: it takes the layer handler's current layer, or
 * it loads the layer by name in LoadLayerTask. Both paths end in _setLayer, which stores the layer
 * in mLayer and fills the views. Most click and menu handlers read mLayer, so they depend on
 * _setLayer having run first. The favourites button is rebound on each toggle and in onResume so
 * its label matches the bookmark state, except in add-favorite mode, where the onCreate listener
 * is kept.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.adapters.CustomAlertDialogAdapter;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.layer.LayerManager.LayerResponse;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.CurrencyUtil;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;
import com.pelvalia.util.WebViewUtils;

import java.util.ArrayList;

public class LayerInfoActivity extends OurActivity implements OnClickListener {

	private static final String TAG = Logger.generateTAG(LayerInfoActivity.class);

	/** Max Screenshot image size in bytes */
	public static final int MAX_SCREENSHOT_SIZE = 256000; // in bytes ~= 250 Kb apx.
	
	public static final String EXTRAS_HIDE_ACTION = "hideAction";
	public static final String EXTRAS_USE_CURRENT_LAYER = "useCurrentLayer";
	/**
	 * Key for the layer name that onStart loads when EXTRAS_USE_CURRENT_LAYER is false.
	 */
	public static final String EXTRAS_LAYER_NAME = "info:layername";
	public static final String EXTRAS_FROM_SCREEN = "EXTRAS_FROM_SCREEN";
	public static final String EXTRAS_OPTIONAL_CATEGORY = "EXTRAS_OPTIONAL_CATEGORY";
	/**
	 * Key for a string that _setLayer copies into the layer's recognizedReferenceImage, but only
	 * for layers loaded by name.
	 */
	public static final String EXTRAS_SCAN_REFERENCE_IMAGE = "info:recognizedReferenceImage";
	
	/**
	 * Set in onStart. When true, _setLayer neither writes the reference image nor makes the layer
	 * current, because it already is current.
	 */
	protected boolean mUseCurrentLayer = false;
	protected boolean mCheckUpdate = false;
	protected Layer20 mLayer;
	protected LayerManager mLayerManager;
	private ProgressBar progress;
	private TextView layerTitle;
	private TextView layerPublisher;
	private ImageView layerIcon;
	private ImageView layerScreenshot;
	private WebView layerDescription;
	private Button mActionButton;
	private View buttonsBar;
	private Button mAddFavoritesButton;
	private Button mShareButton;
	/**
	 * Request code passed to LayerHelper.openNewLayer. onActivityResult reloads the layer when
	 * this request returns RESULT_OK.
	 */
	private static final int SUBACTIVITY_PURCHASE = 1;
	private TextView urlText;
	private String mFromScreen;
	private String mCategory;
	
	/**
	 * Ids of the share dialog items. They are added to mItems in this order (0, then 1), so they
	 * also equal the position the dialog reports as `which`.
	 */
	private static final int ACTION_SEND_BY_EMAIL = 0;
	private static final int ACTION_SHARE = 1;
	
	private ArrayList<CustomAlertDialogAdapter.CustomAlertDialogItem> mItems;
	private String mScanRecognizedReferenceImage;
	
	/**
	 * Fetches a layer by name off the UI thread through mLayerManager.getLayer while a cancelable
	 * progress dialog is shown. Cancelling the dialog cancels the task and closes the screen.
	 */
	protected class LoadLayerTask extends AsyncTask<String, Void, LayerResponse> implements android.content.DialogInterface.OnCancelListener{
		
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			// Once an activity is finishing it stays finishing, so the same check in onPostExecute
			// keeps dismiss from running when no dialog was created here.
			if (!LayerInfoActivity.this.isFinishing()) {
				dialog = new ProgressDialog(LayerInfoActivity.this);
				dialog.setMessage(getResources().getText(R.string.details_loading));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(this);			
				dialog.show();
			}
		}

		@Override
		protected LayerResponse doInBackground(String... params) {
			LayerResponse responses = mLayerManager.getLayer(params[0]);
			return responses;
		}

		@Override
		protected void onPostExecute(LayerResponse result) {		
			super.onPostExecute(result);
			// only process this result if activity was not finished
			if (!LayerInfoActivity.this.isFinishing()) {
				try {
					// dismiss can throw IllegalArgumentException when the dialog's window is no
					// longer attached. The exception is ignored so the result is still handled.
					dialog.dismiss();
				}catch(IllegalArgumentException e){
					
				}
				if (!result.isSuccessful()) {
					if (result.responseCode == 10) {
						// We got the error code saying that the requested layer is deleted,
						// so we show this in a Toast
						Toast.makeText(LayerInfoActivity.this, R.string.error_layer_deleted, Toast.LENGTH_SHORT).show();
						finish();
					} else if (!helper.downloadErrorHandling(result.responseCode, true, -1, false)) {
						Toast.makeText(LayerInfoActivity.this, R.string.status_something_went_wrong, Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					_setLayer(result.layer);
					
				}
			}			
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancelled task does not call onPostExecute, so this finish is what closes the
			// screen when the user backs out of loading.
			cancel(true);
			finish();			
		}		
	}
	 


	@Override
	public boolean useNavigationBar(){
		// The navigation bar appears only when neither the hide-action extra nor add-favorite mode
		// is set.
		return !getIntent().getBooleanExtra(EXTRAS_HIDE_ACTION, false) && !LayerManager.ADD_FAVORITE_MODE;
	}
	
    @Override
    public void finish() {
    	super.finish();
    	// Runs after super.finish on every close path, including the error toasts, dialog cancel
    	// and the back key.
    	Util.disableTransitions(this);
    }
			

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_info);

		mLayerManager = App.getLayerManager();

		progress = (ProgressBar) findViewById(R.id.throbber);
		layerPublisher = ((TextView) findViewById(R.id.layer_list_publisher));
		layerTitle = ((TextView) findViewById(R.id.layer_list_title));
		layerIcon = ((ImageView) findViewById(R.id.layer_list_icon));
		layerScreenshot = ((ImageView) findViewById(R.id.layer_screenshot));
		
		layerDescription = ((WebView) findViewById(R.id.layer_description));
		// A colour int of 0 is fully transparent, so the layout's background shows through the
		// description.
		layerDescription.setBackgroundColor(0);
		mActionButton = ((Button) findViewById(R.id.action_button));
		mActionButton.setOnClickListener(this);

		
		buttonsBar = findViewById(R.id.buttonBar);
		mShareButton = ((Button) findViewById(R.id.shareButton));	
		
		mAddFavoritesButton = ((Button) findViewById(R.id.addToFavoritesButton));
		
		// The intent must carry an extras bundle here. A missing reference image key only gives
		// null.
		mScanRecognizedReferenceImage = getIntent().getExtras().getString(EXTRAS_SCAN_REFERENCE_IMAGE);
		

		//location copy text
		findViewById(R.id.copy_link_button)
		.setOnClickListener(this);
		
		urlText = (TextView) findViewById(R.id.layer_url_text);
		//end location copy text

		mShareButton.setOnClickListener(this);
		
		Intent intent = getIntent();	
		mFromScreen = intent.getStringExtra(LayerInfoActivity.EXTRAS_FROM_SCREEN);
		mCategory = intent.getStringExtra(EXTRAS_OPTIONAL_CATEGORY);
		
		// In add-favorite mode the bar is visible at once, and the button bookmarks whatever
		// mLayer holds at click time, then goes to main. _setLayer and onResume leave this
		// listener in place.
		if (LayerManager.ADD_FAVORITE_MODE) {
			buttonsBar.setVisibility(View.VISIBLE);
			mAddFavoritesButton.setOnClickListener(new OnClickListener(){				
				@Override
				public void onClick(View v) {
					mLayerManager.addBookmark(mLayer);
					helper.gotoMain();
				}});
		} else {
			buttonsBar.setVisibility(View.GONE);
		}
	}	

	

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		// Read in onStart rather than onCreate, so the choice is made again each time the screen
		// becomes visible.
		mUseCurrentLayer = intent.getBooleanExtra(EXTRAS_USE_CURRENT_LAYER, false);
		boolean hideAction = intent.getBooleanExtra(EXTRAS_HIDE_ACTION, false);
		if (hideAction) {
			findViewById(R.id.launch_area).setVisibility(View.GONE);

		}
		if (mUseCurrentLayer) {
			_setLayer(mLayerManager.layerHandler.getCurrentLayer());
			if (mLayer == null) {
				finish();
			}
		} else {
			String layername = intent.getStringExtra(EXTRAS_LAYER_NAME);
			// Reloads only when no layer is held or the name differs, so coming back from another
			// screen does not refetch the same layer. When mLayer is null, the name is passed on
			// as is, even if it is null.
			if (mLayer == null || !layername.equals(mLayer.name)){
				new LoadLayerTask().execute(layername);
			}
		}						
	}
	
	static final private int MENU_REPORT_PROBLEM = 4;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		// The menu appears only after a layer is loaded. Clearing it first keeps repeated prepares
		// from adding the report item twice.
		boolean visible = false;
		if (mLayer != null) {
			menu.clear();
			menu.add(Menu.NONE, MENU_REPORT_PROBLEM, Menu.NONE, R.string.layer_report_problem).setIcon(R.drawable.menu_report_issue);
			visible = super.onPrepareOptionsMenu(menu);
		}
		return visible;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
			case MENU_REPORT_PROBLEM:
				LayerManager.reportLayerProblem(this, mLayer.title);
				break;
			default:
				success = super.onOptionsItemSelected(item);
				break;
		}
		return success;
	}	
	
		
	private void shareSocials(){
		Intent intent = new Intent(this, ShareSocialActivity.class);
		intent.putExtra("layer:name", mLayer.name);
		intent.putExtra("layer:title", mLayer.title);
		intent.putExtra("share:type", "layer");
		startActivity(intent);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean consumed = true;
		
		// On back, the result is RESULT_OK for a free or purchased layer and RESULT_CANCELED for
		// an unpurchased premium one. If no layer has loaded, no result is set. Other keys go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (mLayer != null) {
			
				if (mLayer.premium == null || mLayer.premium.purchased) {					
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
			}
			finish();
			
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**
	 * A purchase can only start from the action button, which uses mLayer, so mLayer is set when
	 * this reload runs. Reloading updates the premium state and therefore the button text.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SUBACTIVITY_PURCHASE) {
			// after a successful purchase, reload the layer details
			if (resultCode == RESULT_OK) {
				new LoadLayerTask().execute(mLayer.name);
				SmartToast.makeText(getApplicationContext(), R.string.purchase_succeeded_description, Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * Fills the screen from a layer. A null layer is ignored and leaves any earlier state
	 * untouched. A layer loaded by name gets the scanned reference image and is made the handler's
	 * current layer. The action button shows "launch" for free or purchased layers and the
	 * formatted price otherwise.
	 */
	protected void _setLayer(Layer20 layer) {
		
		if (layer != null) {
			
			mLayer = layer;		
			if (!mUseCurrentLayer) {
				mLayer.recognizedReferenceImage = mScanRecognizedReferenceImage;
				mLayerManager.layerHandler.setCurrentLayer(mLayer, false);
			}
			layerTitle.setText(layer.title);
			layerPublisher.setText(layer.publisher);
			
			findViewById(R.id.linkBar).setVisibility(View.VISIBLE);
			
			
			if (layer.premium == null || layer.premium.purchased) {
				mActionButton.setText(R.string.layer_action_launch);
			} else {
				mActionButton.setText(CurrencyUtil.getCurrencyString(layer.premium));
			}
			
			findViewById(R.id.layer_header).setVisibility(View.VISIBLE);
			findViewById(R.id.shadow).setVisibility(View.VISIBLE);
			
			//display html from the server supporting wordwrapping
			final String mimeType = "text/html";
			final String encoding = "utf-8";
			String text = layer.description;
			// Wraps the server's description in an XML-declared HTML body. Relative references in
			// it resolve against the given base URL, and no history URL is set.
			layerDescription.loadDataWithBaseURL("http://publisher.example","<?xml version='1.0' encoding='utf-8'?><html><body>"+text+"</body></html>",mimeType,encoding,null);
			
			urlText.setText(mLayer.linkUrl);
			
			// Outside add-favorite mode, the button is bound to match whether the layer is
			// bookmarked right now.
			if (LayerManager.ADD_FAVORITE_MODE) {
				// keep the add-and-go-to-main listener set in onCreate
			} else if (mLayerManager.isBookmarked(mLayer)) { //check to see if the layer is a favorite or not
			    bindUnFavouriteListener(); //it is a favourite, bind the un favourite listener
			} else {
				bindFavouriteListener(); //not a favourite, add the favourite listener
			}
						
			buttonsBar.setVisibility(View.VISIBLE);
			ImageManager ic = ImageManager.getInstance();
			// The icon is loaded by layer name through the shared ImageManager, which is also
			// given the throbber.
			ic.setLayerImageBitmap(layer.name, "icon", layerIcon, progress);
			//after setting the imaga of the layer icon, set the image for the screenshot
			if (layer.screenshotURL != null) {
				// The screenshot is downloaded straight into its view. Without a URL the view is
				// hidden.
				ImageManager.downloadPoiImage(layer.screenshotURL, layerScreenshot);
			}else{
				layerScreenshot.setVisibility(View.GONE);
			}
			

			
		}
	}
	
	/**
	 * Labels the button "add". A click bookmarks mLayer and swaps to the remove binding, so the
	 * button toggles without asking the layer manager again.
	 */
	private void bindFavouriteListener() {
		mAddFavoritesButton.setText(R.string.add_to_favorites_bottom_button);
		
		mAddFavoritesButton.setOnClickListener(new OnClickListener(){				
			@Override
			public void onClick(View v) {
				mLayerManager.addBookmark(mLayer);
				bindUnFavouriteListener();
			}
		});
	
	}

	/**
	 * The mirror of bindFavouriteListener: a click removes the bookmark and swaps back to the add
	 * binding.
	 */
	private void bindUnFavouriteListener() {
		mAddFavoritesButton.setText(R.string.favorites_remove);
		mAddFavoritesButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mLayerManager.removeBookmark(mLayer);
				bindFavouriteListener();
			}
		});
		
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		
		switch (id) {
			case R.id.action_button:
				// Either launches the layer or starts a purchase using SUBACTIVITY_PURCHASE. The
				// source screen and category extras are passed on.
				LayerHelper.openNewLayer(this, mLayer, SUBACTIVITY_PURCHASE,mFromScreen,mCategory);
				break;
			case R.id.shareButton:						
				showShowActions();
				break;
			case R.id.copy_link_button:
				copyLayerLink();
				break;
				
		default:
			break;
		}
	}
	
	private void showShowActions() {
		// The item list is built once and reused, but a new adapter and dialog are created on
		// every call.
		if (mItems == null) {
			mItems = new ArrayList<CustomAlertDialogAdapter.CustomAlertDialogItem>();
			mItems.add(new CustomAlertDialogAdapter.CustomAlertDialogItem(ACTION_SEND_BY_EMAIL, R.string.share_layer_email, R.drawable.email_icon));
			mItems.add(new CustomAlertDialogAdapter.CustomAlertDialogItem(ACTION_SHARE, R.string.share_layer_socials_new, R.drawable.sharing_icon));
		}
		
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.share_chooser_title))
			.setAdapter(new CustomAlertDialogAdapter(this, mItems), new DialogInterface.OnClickListener() {
		
				public void onClick(DialogInterface dialog, int which) {
				    // `which` is the tapped position, and it matches the action ids because of the
				    // order the items were added.
				    switch (which) {
				    	case ACTION_SEND_BY_EMAIL:
				    		LayerHelper.sendEmail(LayerInfoActivity.this, mLayer);
				    		break;
				    	case ACTION_SHARE:
				    		shareSocials();
				    		break;
				    	default:
				    		break;
				    }
				}
	
		
		}).show();
	}
	
	private void copyLayerLink() {
		
		// The link comes from the TextView that _setLayer fills, so before a layer loads it is
		// empty and the failure toast is shown.
		String layerLink = urlText.getText().toString();
		if(layerLink == null || layerLink.isEmpty()){
			Toast.makeText(getApplicationContext(), R.string.copy_message_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// Copies through the text-only android.text.ClipboardManager obtained from the clipboard
		// system service.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(layerLink);
		Toast.makeText(getApplicationContext(), R.string.copy_message, Toast.LENGTH_SHORT).show();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The bookmark may have changed on another screen while this one was paused, so the button
		// binding is refreshed on each resume once a layer is held.
		if (mLayer != null && !LayerManager.ADD_FAVORITE_MODE) {
			if (mLayerManager.isBookmarked(mLayer)) {
			    bindUnFavouriteListener();
			} else {
				bindFavouriteListener();
			}							
		}
	}
	
	protected void onPause() {
		// The description WebView is paused before the superclass pause runs.
		WebViewUtils.callOnPause(layerDescription);
		super.onPause();
	}
	
	/**
	 * Hides the screenshot view before starting and passes the layer's screenshot URL to
	 * ImageManager.downloadPoiImage.
	 */
	private class LoadScreenshotTask extends AsyncTask<Layer20, Void, Bitmap> {
		
		@Override
		protected void onPreExecute() {
			layerScreenshot.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Layer20... params) {
			Bitmap result = null;
			if (params[0].screenshotURL != null) {
				
				ImageManager.downloadPoiImage(params[0].screenshotURL, layerScreenshot);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			
			// The view is made visible again only when a bitmap comes back from doInBackground.
			if (result != null) {
				layerScreenshot.setImageBitmap(result);
				layerScreenshot.setVisibility(View.VISIBLE);
			}
			
			super.onPostExecute(result);
		}
		
		
		
	}

}
