/*
 * Dispatches a scanned QR code's text to a matching action. Most kinds go to the current layer
 * through LayerCallbacks, while SMS, market and unknown content launch an Android intent directly.
 * handleQRCodeContent first derives an ID with the native generateQRCodeId and logs it. It then
 * classifies the content with QrCodeType and returns whether the content was handled.
 */
package com.pelvalia.player.vision.qrcode;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.LayerCallbacks;
import com.pelvalia.player.StringIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class QRCodeController {
	
	private static final String logTag = QRCodeController.class.getSimpleName();
	
	/**
	 * Every action built below is tied to whatever layer Layer20 reports as current at the moment
	 * of the call.
	 */
	public static Layer20 getCurrentLayer() {
		return Layer20.getCurrent();
	}
	
	public static boolean handleQRCodeContent(Context context, LayerCallbacks mCallbacks, String content) {
		
		boolean recognized = false;
		
		String generatedID = generateQRCodeId(content);
		Log.d(logTag, "Generated ID for " + content + ": " + generatedID);
		
		// With no callbacks nothing is dispatched, not even the intents, and the method returns
		// false.
		if (mCallbacks != null) {
			
			QrCodeType qrCodeType = QrCodeType.fromContent(content);
			
			switch (qrCodeType) {
			
			case AUDIO:
			case VIDEO:
			case LINK:
				mCallbacks.handleAction(getCurrentLayer(), null, ActionHelper.create(qrCodeType.mimeType, content));
				recognized = true;
				break;
			
			case EMAIL:
			case TEL:
			case GEO:
			case LAYAR:
				// Lowercases only the scheme before the first colon, so "TEL:555" becomes
				// "tel:555" while the rest keeps its case.
				String tempContent = content.substring(0, content.indexOf(":")).toLowerCase(Locale.ENGLISH) + content.substring(content.indexOf(":"));
				mCallbacks.handleAction(getCurrentLayer(), null, ActionHelper.create("application/vnd.layar.internal", tempContent));
				recognized = true;
				break;
				
			case SMS:
				Intent intentSMS = new Intent(Intent.ACTION_VIEW);
		        intentSMS.setType("vnd.android-dir/mms-sms");
		        // Splits on every colon, so "smsto:555:hi" gives the address "555" and the body
		        // "hi".
		        String[] smsContent = content.split(":");
		        if (smsContent.length >= 2) intentSMS.putExtra("address", smsContent[1]);
		        if (smsContent.length >= 3) intentSMS.putExtra("sms_body", smsContent[2]);
		        try {
		        	context.startActivity(intentSMS);
		        	// The code counts as recognized only if an activity accepted the intent.
		        	recognized = true;
		        } catch (ActivityNotFoundException e) {
		        	Toast.makeText(context, StringIds.qrcode_unsuported_action, Toast.LENGTH_SHORT).show();
		        }
				break;
				
			case VCARD:
				try {
					// Writes the raw vCard text to a temp file in the app's external files
					// directory, then passes a file URI pointing to it to the layer action.
					File tempFile = File.createTempFile("qrcode", "vcard", context.getExternalFilesDir(null));
					FileOutputStream tempFileStream = new FileOutputStream(tempFile);
					tempFileStream.write(content.getBytes());
					tempFileStream.close();
					mCallbacks.handleAction(getCurrentLayer(), null, ActionHelper.create("text/vcard", "file://" + tempFile.getAbsolutePath()));
					recognized = true;
				} catch (IOException e) {
					Log.e(logTag, "Could not write vcard to temp file", e);
				}
				break;
			
			case MARKET:
			case UNKNOWN:
				// Opens the content as a URI in any matching app; recognized stays false here even
				// when an activity starts.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(content));
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, StringIds.qrcode_unsuported_action, Toast.LENGTH_SHORT).show();
				}
				break;
			
			default:
				break;
			
			}
		}
		return recognized;
	}
	
	/**
	 * Generates an ID string from a QRCode content.
	 */
	public static native String generateQRCodeId(String qrCodeContent);
}
