/*
 * Share dialog contents taken from a share uri's query parameters.
 */
package com.pelvalia.data;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelvalia.util.Logger;

/**
 * Data for the share dialog, parsed from a share uri
 * 
 * 
 */
public class ShareDialogData extends DialogData {
	private static final String TAG = Logger.generateTAG(ShareDialogData.class);
	public static final String SHARE_TYPE_SCREENSHOT = "screenshot";
	public static final String SHARE_TYPE_MESSAGE = "message";
	public String link;
	public String userText;

	public static boolean isShareMessageAction(Uri url) {
		// Matches layarshare uris whose type parameter is "message". TextUtils.equals handles a
		// missing scheme or parameter.
		return TextUtils.equals(url.getScheme(), "layarshare") && TextUtils.equals(url.getQueryParameter("type"), SHARE_TYPE_MESSAGE);
	}
	public static ShareDialogData parse(Uri url) {
		ShareDialogData data = new ShareDialogData();
		data.title = url.getQueryParameter("title");
		String aLink = url.getQueryParameter("link");
		// link and icon are kept only when URLUtil accepts them; otherwise they stay unset. title,
		// text and description are copied as given, or null.
		if (URLUtil.isValidUrl(aLink)) {
			data.link = aLink;
		}
		data.userText = url.getQueryParameter("defaultText");
		String iconURL = url.getQueryParameter("icon");
		if (URLUtil.isValidUrl(iconURL)) {
			data.icon = iconURL;
		}
		data.description = url.getQueryParameter("description");

		return data;
	}
}
