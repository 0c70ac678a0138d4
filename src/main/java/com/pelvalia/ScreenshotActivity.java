/*
 * Shows a screenshot, given as the intent's content URI plus a file path extra, and lets the user
 * keep it or retake it. The Use button opens a three-action dialog, and picking any action sets
 * savedToLibrary. That flag is what keeps the image: retake deletes the content entry and the file
 * only while it is false, and back deletes them whenever it is false. Retake and a failed decode
 * set the static SCREENSHOT_MODE flag of the 3D activity to true; back on an unkept screenshot,
 * save and email set it to false. onDestroy recycles the decoded bitmap.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvalia.adapters.CustomAlertDialogAdapter;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.IOUtilities;
import com.pelvalia.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 
 * Activity used to display a screenshot taken with using the camera. The
 * screenshot is deleted on back or retake unless it was used.
 * 
 */
public class ScreenshotActivity extends OurActivity implements View.OnClickListener {

	private static final String TAG = Logger.generateTAG(ScreenshotActivity.class);

	/**
	 * Intent keys read by sendEmail(); share() reads the same string values as literals.
	 */
	public static final String EXTRAS_HOSTED_SHARE_URL = "hosted:url";
	public static final String EXTRAS_HOSTED_SHARE_TEXT = "hosted:text";
	public static final String EXTRAS_LAYER_NAME = "layer";
	public static final String EXTRAS_TITLE = "title";
	public static final String EXTRAS_PATH = "path";

	/**
	 * Content URI of the screenshot, from the intent data; used for display, for deletion, as the
	 * email attachment and as the shared image.
	 */
	private Uri uri;
	/**
	 * File path of the same image, from the "path" extra; it is deleted together with the URI
	 * entry.
	 */
	private String path;
	/**
	 * True once any use action is chosen; while false, retake and back delete the screenshot.
	 */
	private boolean savedToLibrary = false;
	private BitmapDrawable mImage;

	private ImageView viewScreenshot;

	private ArrayList<CustomAlertDialogAdapter.CustomAlertDialogItem> mItems;

	/**
	 * These ids match the dialog positions, because showUseActions adds the items in this order
	 * (0, 1, 2) and its click handler switches on the position.
	 */
	private static final int ACTION_SEND_BY_EMAIL = 0, ACTION_SAVE_TO_LIBRARY = 1,
			ACTION_SHARE = 2;

	@Override
	public boolean useNavigationBar() {
		return false;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenshot);
		findViewById(R.id.screenshot_button_use).setOnClickListener(this);
		findViewById(R.id.screenshot_button_retake).setOnClickListener(this);
		viewScreenshot = (ImageView) findViewById(R.id.screenshot_imageview);
	}

	@Override
	protected void onStart() {
		// Reloads the image on every start. An out-of-memory decode deletes the screenshot, sets
		// the 3D activity's flag and finishes; a read error is only logged and leaves the view
		// empty.
		super.onStart();
		Intent i = getIntent();
		uri = i.getData();
		path = i.getStringExtra("path");

		InputStream is = null;
		try {
			is = getContentResolver().openInputStream(uri);
			mImage = new BitmapDrawable(BitmapFactory.decodeStream(is));
			viewScreenshot.setImageDrawable(mImage);
		} catch (OutOfMemoryError e) {
			SmartToast.makeText(getApplicationContext(), R.string.error_out_of_memory, Toast.LENGTH_LONG).show();
			delete();
			
			//restart AR mode
			Layar3DActivity.SCREENSHOT_MODE = true;
			finish();
		} catch (IOException e) {
			Log.e(TAG, "Could not read screenshot image", e);
		} finally {
			IOUtilities.closeStream(is);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.screenshot_button_use:
			showUseActions();
			break;

		case R.id.screenshot_button_retake:
			Layar3DActivity.SCREENSHOT_MODE = true;
			// Retake keeps the screenshot only if an action has already claimed it.
			if (!savedToLibrary) {
				delete();
			}
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean dealt = false;
		// Back on an unclaimed screenshot deletes it and consumes the key; once claimed, back
		// falls through to the normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !savedToLibrary) {
			Layar3DActivity.SCREENSHOT_MODE = false;
			delete();
			finish();
			dealt = true;
		} else {
			dealt = super.onKeyDown(keyCode, event);
		}
		return dealt;
	}

	private void delete() {
		// Removes the content entry for the URI, then the file at path.
		getContentResolver().delete(uri, null, null);
		File file = new File(path);
		file.delete();
	}

	private void showUseActions() {

		// The items are built once and reused for later dialogs.
		if (mItems == null) {
			mItems = new ArrayList<CustomAlertDialogAdapter.CustomAlertDialogItem>();
			mItems.add(new CustomAlertDialogAdapter.CustomAlertDialogItem(ACTION_SEND_BY_EMAIL,
					R.string.screenshot_send_email, R.drawable.email_icon));
			mItems.add(new CustomAlertDialogAdapter.CustomAlertDialogItem(ACTION_SAVE_TO_LIBRARY,
					R.string.screenshot_save_to_library, R.drawable.library_icon));
			mItems.add(new CustomAlertDialogAdapter.CustomAlertDialogItem(ACTION_SHARE, R.string.share,
					R.drawable.sharing_icon));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.layer_actions));
		builder.setAdapter(new CustomAlertDialogAdapter(this, mItems), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case ACTION_SAVE_TO_LIBRARY:
					// Saving makes no copy: setting savedToLibrary is enough, because it stops
					// retake and back from deleting the image.
					Layar3DActivity.SCREENSHOT_MODE = false;
					savedToLibrary = true;
					break;
				case ACTION_SEND_BY_EMAIL:
					sendEmail();
					savedToLibrary = true;
					break;
				case ACTION_SHARE:
					share();
					savedToLibrary = true;
					break;
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void clean() {
		// The view is cleared before the bitmap is recycled so it never draws a recycled bitmap.
		viewScreenshot.setImageDrawable(null);
		// The image is missing when the screenshot could not be decoded
		if (mImage != null && mImage.getBitmap() != null) {
			mImage.getBitmap().recycle();
		}
		mImage = null;
	}

	private void share() {
		Intent i = getIntent();

		Intent intent = new Intent(this, ShareSocialActivity.class);
		intent.putExtra("layer:name", i.getStringExtra("layer"));
		intent.putExtra("layer:title", i.getStringExtra("title"));
		intent.putExtra("screen:titleId", R.string.share_screenshot);

		intent.putExtra("hosted:url", i.getStringExtra("hosted:url"));
		intent.putExtra("hosted:text", i.getStringExtra("hosted:text"));
		
		intent.putExtra("layer:imageUri", uri);		
		// The path is forwarded only when non-empty; the URI always is.
		if (!TextUtils.isEmpty(path)) {
			intent.putExtra("layer:imagePath", path);
		}

		intent.putExtra("share:type", "screenshot");
		startActivity(intent);
	}
	
	private void sendEmail() {
		Intent i = getIntent();

		String subject = getString(R.string.screenshot_subject_nearby);
		String message = getString(R.string.screenshot_text_nearby);

		// Without a layer name the nearby texts are used; with one, %title% and %name% are
		// replaced by the title and layer extras.
		if (i.hasExtra(EXTRAS_LAYER_NAME)) {
			String layer = i.getStringExtra(EXTRAS_LAYER_NAME);
			String title = i.getStringExtra(EXTRAS_TITLE);
			subject = getString(R.string.screenshot_subject).replace("%title%", title);
			message = getString(R.string.screenshot_text).replace("%name%", layer);
		}

		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_STREAM, uri);
		send.setType("plain/text");
		send.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(send);

		Layar3DActivity.SCREENSHOT_MODE = false;
	}

	@Override
	protected void onDestroy() {
		clean();
		super.onDestroy();
	}

}
