/*
 * Lists the actions of the current layer as dialog rows and runs the one clicked. The caller's
 * actions are copied, and fixed actions are appended: screenshot only when a ScreenshotHandler is
 * given, then email, share and star. getView tags each row with its PoiAction, and onClick reads
 * that tag back. Fixed actions, marked by layarAction, are dispatched on contentType. All others
 * go to ActionHelper together with the current layer and the owner's audio player and menu
 * listener.
 */
package com.pelvalia.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.Layar3DActivity;
import com.pelvalia.R;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.AudioPlayer;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.ui.ActionsMenu;

import java.util.ArrayList;

public class LayerActionsAdapter extends ArrayAdapter<PoiAction> implements View.OnClickListener {

	public final static String SCREENSHOT_ACTION = "screenshot";
	public final static String EMAIL_ACTION = "email";
	public final static String SHARE_ACTION = "share";
	public final static String STAR_ACTION = "star";

	private final LayoutInflater mInflater;
	private final Activity owner;
	private ScreenshotHandler shHandler;

	public LayerActionsAdapter(Activity owner, ScreenshotHandler shHandler) {
		this(owner, null, shHandler);
	}

	public LayerActionsAdapter(Activity owner, ArrayList<PoiAction> actions, ScreenshotHandler shHandler) {
		// The list is copied because add() changes an ArrayAdapter's backing list, and the fixed
		// actions are added to the copy rather than to the caller's list.
		super(owner, 0, actions == null ? new ArrayList<PoiAction>() : new ArrayList<PoiAction>(actions));

		mInflater = LayoutInflater.from(owner);
		this.owner = owner;
		this.shHandler = shHandler;

		addHardcodeActions();
	}

	public void addHardcodeActions() {
		// add screenshot
		if(shHandler != null) {
			add(getScreenShotAction());
		}
		// add email
		add(getEmailAction());
		// add share
		add(getShareAction());
		// add star
		add(getStarAction());
	}

	public PoiAction getScreenShotAction() {
		PoiAction screenshotAction = new PoiAction();

		screenshotAction.label = owner.getString(R.string.menu_screenshot);
		screenshotAction.contentType = SCREENSHOT_ACTION;

		screenshotAction.layarAction = true;

		return screenshotAction;
	}

	public PoiAction getEmailAction() {
		PoiAction emailAction = new PoiAction();

		emailAction.label = owner.getString(R.string.share_layer_email);
		emailAction.contentType = EMAIL_ACTION;

		emailAction.layarAction = true;

		return emailAction;
	}

	public PoiAction getShareAction() {
		// add share
		PoiAction shareAction = new PoiAction();

		shareAction.label = owner.getString(R.string.menu_share);
		shareAction.contentType = SHARE_ACTION;

		shareAction.layarAction = true;

		return shareAction;
	}

	/**
	 * The favourite or unfavourite label depends on whether the current layer is bookmarked when
	 * this action is built.
	 */
	public PoiAction getStarAction() {
		PoiAction starAction = new PoiAction();
		
		LayerManager lm = App.getLayerManager();
		LayerHandler layerHandler = lm.layerHandler;
		
		boolean isBookmarked = lm.isBookmarked(layerHandler.getCurrentLayer());
		
		starAction.label = owner.getString(isBookmarked ? R.string.menu_unfavorite : R.string.menu_favorite);
		starAction.contentType = STAR_ACTION;

		starAction.layarAction = true;

		return starAction;
	}

	/**
	 * Positions at or past the end give null instead of throwing.
	 */
	public PoiAction getItem(int position) {
		PoiAction paction = getCount() > position ? super.getItem(position) : null;
		
		return paction;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView holder;
		// A recycled view is taken to be the TextView inflated below, so it is cast directly.
		if (convertView != null) {
			holder = (TextView) convertView;
		} else {
			convertView = mInflater.inflate(android.R.layout.select_dialog_item, null);

			holder = (TextView) convertView.findViewById(android.R.id.text1);
			holder.setBackgroundColor(android.R.drawable.list_selector_background);
		}

		PoiAction action = getItem(position);
		
		holder.setText(action.label);
		// The tag is what onClick uses to find the clicked action.
		holder.setTag(action);

		return convertView;
	}

	public void onClick(View v) {
		if (v.getTag() != null) {

			PoiAction a = (PoiAction)v.getTag();

			if(a != null) {
				LayerManager lm = App.getLayerManager();
				LayerHandler currentLayer = lm.layerHandler;

				// Fixed actions are told apart by contentType. TextUtils.equals accepts null, and
				// a null contentType matches none of them, so the click does nothing.
				if (a.layarAction) { // hardcoded actions
					if (TextUtils.equals(a.contentType, SCREENSHOT_ACTION)) {
						shHandler.createScreenshot();
					} else if(TextUtils.equals(a.contentType, EMAIL_ACTION)) {
						LayerHelper.sendEmail(owner, currentLayer.getCurrentLayer());
					} else if(TextUtils.equals(a.contentType, SHARE_ACTION)) {
						LayerHelper.share(owner, currentLayer.getCurrentLayer());
					} else if(TextUtils.equals(a.contentType, STAR_ACTION)) {
						LayerHelper.showAddFavoritesDialog(owner);
					}
				} else {
					// The audio player and the menu listener come from the owner when it
					// implements those interfaces. Otherwise they come from a Layar3DActivity's
					// getters, and otherwise they stay null.
					AudioPlayer audioPlayer = null;
					if (owner instanceof AudioPlayer) {
						audioPlayer = (AudioPlayer)owner;
					} else if (owner instanceof Layar3DActivity) {
						audioPlayer = ((Layar3DActivity) owner).getAudioPlayer();
					}

					ActionsMenu.ActionsMenuListener actionsMenuListener = null;
					if(owner instanceof ActionsMenu.ActionsMenuListener) {
						actionsMenuListener = (ActionsMenu.ActionsMenuListener)owner;
					} else if(owner instanceof Layar3DActivity) {
						actionsMenuListener = ((Layar3DActivity)owner).getActionsMenuListener();
					}
					ActionHelper.executeAction(a, currentLayer.getCurrentLayer(), null, owner,
						currentLayer, audioPlayer, actionsMenuListener);
				}
			}
		}
	}
	
	/**
	 * Given by the owner to take a screenshot; when it is absent, no screenshot action is listed.
	 */
	public static interface ScreenshotHandler {
		public void createScreenshot();
	}
}
