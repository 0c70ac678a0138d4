/*
 * Describes one action offered on a POI: label, target uri, content type, HTTP method and
 * auto-trigger settings. parse checks that a JSON action's uri can be handled, rewrites
 * app-handled schemes, and derives the content type. It reads auto-trigger options according to
 * the POI type and parses nested dialog actions recursively. The static factories build fixed menu
 * actions whose activityType values match ICONS slots: 1 info, 6 navigation, 17 lock and 18 list.
 */
package com.pelvalia.data;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for describing action for POI
 * 
 * 
 */
public class PoiAction {
	private static final String TAG = Logger.generateTAG(PoiAction.class);

	public static final String INTERNAL_ACTION = "application/vnd.layar.internal";
	public static final String ASYNC_ACTION = "application/vnd.layar.async";
	public static final String PLAIN_ACTION = "text/plain";

	public static final String HTTP_ACTION = "text";
	public static final String AUDIO_ACTION = "audio";
	public static final String VIDEO_ACTION = "video";

	public static final String INFO_ACTION = "info";
	public static final String MORE_ACTION = "more";
	public static final String LOCK_ACTION = "lock";

	/**
	 * 38 slots: index 0 is left as 0 and has no drawable, so valid action icon indices run from 1
	 * to 37.
	 */
	public static final int[] ICONS = new int[38];
	static {
		ICONS[1] = R.drawable.action_01_info;
		ICONS[2] = R.drawable.action_02_audio;
		ICONS[3] = R.drawable.action_03_video;
		ICONS[4] = R.drawable.action_04_phone;
		ICONS[5] = R.drawable.action_05_email;
		ICONS[6] = R.drawable.action_06_navigation;
		ICONS[7] = R.drawable.action_07_add;
		ICONS[8] = R.drawable.action_08_remove;
		ICONS[9] = R.drawable.action_09_edit;
		ICONS[10] = R.drawable.action_10_collect;
		ICONS[11] = R.drawable.action_11_play_start;
		ICONS[12] = R.drawable.action_12_play_move;
		ICONS[13] = R.drawable.action_13_share;
		ICONS[14] = R.drawable.action_14_pin;
		ICONS[15] = R.drawable.action_15_checkin_checkout;
		ICONS[16] = R.drawable.action_16_login;
		ICONS[17] = R.drawable.action_17_lock_unlock;
		ICONS[18] = R.drawable.action_18_list;
		ICONS[19] = R.drawable.action_19_money;
		ICONS[20] = R.drawable.action_20_open;
		ICONS[21] = R.drawable.action_21_close;
		ICONS[22] = R.drawable.action_22_search;
		ICONS[23] = R.drawable.action_23_update;
		ICONS[24] = R.drawable.action_24_layer_switch;
		ICONS[25] = R.drawable.action_25_yes;
		ICONS[26] = R.drawable.action_26_increase_decrease;
		ICONS[27] = R.drawable.action_27_view;
		ICONS[28] = R.drawable.action_28_favorite;
		ICONS[29] = R.drawable.action_29_kill_hit;
		ICONS[30] = R.drawable.action_30_heal;
		ICONS[31] = R.drawable.action_31_defend;
		ICONS[32] = R.drawable.action_32_repair;
		ICONS[33] = R.drawable.action_33_use_switch;
		ICONS[34] = R.drawable.action_34_animate;
		ICONS[35] = R.drawable.action_35_scoreboard;
		ICONS[36] = R.drawable.action_36_generic_icon;
		ICONS[37] = R.drawable.action_37_no;
	}

	public boolean layarAction = false;
	public String label;
	public int activityType;
	public String method;
	public String uri;
	public String params;
	public String contentType;
	public String contentTypeName;
	public boolean autoTrigger;
	public boolean autoTriggerOnly;
	public int autoTriggerRange;
	public boolean closeBiw;
	public boolean showActivity;
	public String activityMessage;
	@Deprecated
	public ActionsDialogData dialog = null;

	public static String getActionType(String contentType) {

		// The exact "text/plain" test must come before the "text" prefix test, or plain text would
		// map to HTTP_ACTION. For example, "text/html" gives "text", "audio/mpeg" gives "audio",
		// and "" or any unknown type falls through to INTERNAL_ACTION. The argument must be
		// non-null.
		if (contentType.equals(PLAIN_ACTION)) {
			return PLAIN_ACTION;
		}

		if (contentType.startsWith(HTTP_ACTION)) {
			return HTTP_ACTION;
		}

		if (contentType.startsWith(AUDIO_ACTION)) {
			return AUDIO_ACTION;
		}

		if (contentType.startsWith(VIDEO_ACTION)) {
			return VIDEO_ACTION;
		}

		if (contentType.equals(INTERNAL_ACTION)) {
			return INTERNAL_ACTION;
		}

		if (contentType.equals(ASYNC_ACTION)) {
			return ASYNC_ACTION;
		}

		// Each return yields one of the class constants itself, which parse relies on when it
		// compares contentType with ==.
		return INTERNAL_ACTION;
	}

	public static PoiAction getInfoAction() {
		PoiAction action = new PoiAction();
		action.contentType = INFO_ACTION;
		action.activityType = 1;
		action.label = App.getInstance().getString(R.string.menu_layer_info);
		return action;
	}

	public static PoiAction getGetThereAction() {
		PoiAction action = new PoiAction();
		action.contentType = null;
		action.activityType = 6;
		action.label = App.getInstance().getString(R.string.poi_action_directions);
		return action;
	}

	public static PoiAction getLockAction(boolean lock) {
		PoiAction action = new PoiAction();
		action.contentType = LOCK_ACTION;
		action.activityType = 17;
		action.label = App.getInstance().getString(
				lock ? R.string.poi_action_lock : R.string.poi_action_unlock);
		return action;
	}

	public static PoiAction getMoreAction() {
		PoiAction action = new PoiAction();
		action.contentType = MORE_ACTION;
		action.activityType = 18;
		action.label = App.getInstance().getString(R.string.more);
		return action;
	}

	public static PoiAction parse(JSONObject jAction, int poiType) {
		PoiAction action = null;
		try {
			// A missing key and an explicit JSON null both leave uri null, which later rejects the
			// action.
			String uri = jAction.isNull("uri") ? null : jAction
					.getString("uri");
			String label = jAction.getString("label");
			boolean haveResolver = false;
			Uri url = null;
			String scheme = null;
			boolean framework = false;

			if (!TextUtils.isEmpty(uri)) {
				// A URL that URLUtil accepts counts as resolvable without asking the
				// PackageManager.
				if (URLUtil.isValidUrl(uri)) {
					haveResolver = true;
				} else {
					url = Uri.parse(uri);
					if (uri != null && !TextUtils.isEmpty(uri)
							&& !TextUtils.isEmpty(url.getScheme())) {
						scheme = url.getScheme();
						// This branch never sets haveResolver for rtsp uris.
						if (!TextUtils.isEmpty(scheme) && !scheme.equals("rtsp")) {

							// schemes handled by the app itself need no external resolver
							if (scheme.equals("audio") || scheme.equals("video")
									|| scheme.equals("layar") || scheme.equals("layarshare") || scheme.equals("sms")) {
								haveResolver = true;
								framework = true;
							} else {
								PackageManager pma = App.getInstance()
										.getPackageManager();
								// With no PackageManager available, the uri is treated as
								// resolvable.
								if (pma == null) {
									haveResolver = true;
								} else {
									// Accepts the uri only if some default-category activity can
									// VIEW it.
									Intent intent = new Intent(
											Intent.ACTION_VIEW, url);
									List<ResolveInfo> mList = null;
									mList = pma
											.queryIntentActivities(
													intent,
													PackageManager.MATCH_DEFAULT_ONLY
															| PackageManager.GET_RESOLVED_FILTER);
									if (mList != null && !mList.isEmpty()) {
										haveResolver = true;
									}
								}
							}
						}
					}
				}
			}
			if (TextUtils.isEmpty(label) || TextUtils.isEmpty(uri)
					|| (!haveResolver && !uri.startsWith("www."))) {
				Log.e("Layar", "Action structure malformed");
			} else {
				action = new PoiAction();
				action.contentType = getActionType(jAction
						.optString("contentType"));
				action.contentTypeName = jAction.optString("contentType");
				action.method = jAction.optString("method");
				action.activityType = jAction.optInt("activityType");
				action.uri = uri;
				
				if(framework && scheme != null) {
					if(uri.startsWith(scheme + ":") && !uri.startsWith(scheme + "://")) {
						action.uri = uri.replace(scheme + ":", scheme + "://");
						Log.e("Layar", "malformed scheme tag, corrected");
					}
				}
				
				if (action.uri.startsWith("audio://")) {
					action.uri = action.uri.replaceFirst("audio://", "http://");
					action.contentType = AUDIO_ACTION;
					action.activityType = 2;
				} else if (action.uri.startsWith("video://")) {
					action.uri = action.uri.replaceFirst("video://", "http://");
					action.contentType = VIDEO_ACTION;
					action.activityType = 3;
				} else if (action.contentType == INTERNAL_ACTION
						&& (action.uri.startsWith("http://") || action.uri
								.startsWith("https://"))) {
					// The identity comparison works because getActionType returns the constant
					// object. Internal actions pointing at web URLs are treated as HTTP.
					action.contentType = HTTP_ACTION;
				} else if (action.contentType == INTERNAL_ACTION
						&& (action.uri.startsWith("layarshare://")
								|| action.uri.startsWith("layar://"))) {
					// Turns form-style '+' spaces into %20 for the app's own share and internal
					// schemes.
					action.uri = action.uri.replace("+", "%20");
				} else {
					if (action.uri.startsWith("www.")) {
						// Reached only for uris without a scheme, so uri and action.uri are the
						// same here.
						action.uri = "http://" + uri;
						action.contentType = HTTP_ACTION;
					}
				}
				if (!jAction.isNull("params")) {
					action.params = jAction.getString("params");
				}
				// Defaults when absent: the bubble stays open and an activity indicator is shown.
				action.closeBiw = jAction.optBoolean("closeBiw", false);
				action.showActivity = jAction.optBoolean("showActivity", true);
				if (!jAction.isNull("activityMessage")) {
					action.activityMessage = jAction
							.getString("activityMessage");
				}

				action.label = label;

				// For GEO POIs, the presence of autoTriggerRange alone enables auto-trigger. A
				// non-integer range throws, and the whole action becomes null. TRACKING POIs read
				// the flags directly; other types never auto-trigger.
				switch (poiType) {
				case POIType.GEO:
					if (!jAction.isNull("autoTriggerRange")) {
						action.autoTrigger = true;
						action.autoTriggerOnly = jAction.optBoolean(
								"autoTriggerOnly", false);
						action.autoTriggerRange = jAction
								.getInt("autoTriggerRange");
					}
					break;
				case POIType.TRACKING:
					action.autoTrigger = jAction.optBoolean("autoTrigger", false);
					action.autoTriggerOnly = jAction.optBoolean("autoTriggerOnly", false);
					break;
				default:
					break;
				}
				JSONObject jDialog = jAction.optJSONObject("showDialog");
				if (jDialog != null) {
					// title and description are required, and missing either rejects the whole
					// action. A nested action that parse rejects is stored as a null list entry.
					action.dialog = new ActionsDialogData();
					action.dialog.title = jDialog.getString("title");
					action.dialog.description = jDialog
							.getString("description");
					action.dialog.icon = jDialog.optString("iconURL");
					if (jDialog.has("actions")) {
						JSONArray jsonAction = jDialog.getJSONArray("actions");
						PoiAction act = null;
						int count = jsonAction.length();
						if (action.dialog.actions == null) {
							action.dialog.actions = new ArrayList<PoiAction>(
									count);
						}
						for (int i = 0; i < count; i++) {
							act = PoiAction.parse(
									jsonAction.getJSONObject(i), poiType);
							action.dialog.actions.add(act);
						}
					}
					// Actions that open a dialog never auto-trigger, overriding the POI-type
					// settings above.
					action.autoTrigger = false;
					action.autoTriggerOnly = false;
				}
			}

		} catch (JSONException e) {
			return null;
		}
		return action;
	}

	public boolean isGetMethod() {
		// An absent or empty method counts as GET, compared without regard to case.
		return TextUtils.isEmpty(method) || method.equalsIgnoreCase("GET");
	}

	@Override
	public String toString() {
		return label + " [" + contentType + " : " + uri + "]";
	}
}
