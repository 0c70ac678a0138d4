/*
 * Lists the actions of one POI as icon-and-title rows and runs the one clicked. The constructor
 * filters the POI's own actions, then appends Take Me There when the layer allows it. It also
 * appends a lock action when the owner is a PoiLocker. Each row's tag holds a ViewHolder carrying
 * its bound action, which onClick reads. The lock action goes to the locker; every other action
 * goes to ActionHelper with this POI and layer.
 */
package com.pelvalia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.Layar3DActivity;
import com.pelvalia.R;
import com.pelvalia.data.ActionHelper;
import com.pelvalia.data.AudioPlayer;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.PoiLocker;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.ui.ActionsMenu;

import java.util.ArrayList;

public class PoiActionsAdapter extends ArrayAdapter<PoiAction> implements View.OnClickListener {

	private final LayoutInflater mInflater;
	private final Activity owner;
	private final POI poi;
	private final Layer20 layer;
	private final LayerHandler poisContainer;
	private PoiLocker locker = null;

	/**
	 * -1 means no custom background.
	 */
	private int customItemBackground = -1;

	private View.OnClickListener mClickListener;

	public PoiActionsAdapter(Activity owner, POI poi, Layer20 layer, LayerHandler poisContainer) {
		super(owner, 0, new ArrayList<PoiAction>());

		mInflater = LayoutInflater.from(owner);
		this.owner = owner;

		this.poi = poi;
		this.layer = layer;
		this.poisContainer = poisContainer;

		for (PoiAction pa : poi.actions) {
			// auto-trigger-only actions are listed only within their trigger range and for POI types other than 4
			if (!pa.autoTriggerOnly || (poi.translatedGeodistance <= pa.autoTriggerRange && poi.poiType != 4)) {
				add(pa);
			}
		}

		// add 'Take Me There' action at the end of the list
		if ( layer.showTakeMeThere ) {
			add(PoiAction.getGetThereAction());
		}

		if (owner instanceof PoiLocker) {
			locker = (PoiLocker)owner;
			// add Lock action at the end of the list
			add(PoiAction.getLockAction(!locker.isLocked(poi)));
		}
	}

	public View.OnClickListener getClickListener() {
		return mClickListener;
	}

	public void setClickListener(View.OnClickListener mClickListener) {
		this.mClickListener = mClickListener;
	}

	public void setItemBackground(int drawableId) {
		customItemBackground = drawableId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.poi_action_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			// The listener and the background are applied only when a row is first inflated, so
			// they must be set before any rows are built.
			if (mClickListener != null) {
				convertView.setOnClickListener(mClickListener);
			}

			if (customItemBackground != -1) {
				convertView.setBackgroundResource(customItemBackground);
			}

			convertView.setTag(holder);
		}

		PoiAction a = getItem(position);
		if (a != null) {
			holder.title.setText(a.label);
			// activityType must be a valid index into PoiAction.ICONS.
			holder.icon.setImageResource(PoiAction.ICONS[a.activityType]);
			holder.action = a;
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		ImageView icon;
		PoiAction action;
	}

	public void onClick(View v) {
		if (v.getTag() != null) {
			// Expects a row built by getView, whose tag is the ViewHolder with the bound action.
			ViewHolder holder = (ViewHolder)v.getTag();

			if (holder != null) {
				PoiAction a = holder.action;

				// locker is set only when the owner is a PoiLocker, which is also the only case in
				// which the lock action is listed.
				if("lock".equals(a.contentType)) {
					locker.lock(poi);
				} else {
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
					ActionHelper.executeAction(a, layer, poi, owner, poisContainer, audioPlayer, actionsMenuListener);
				}
			}
		}
	}
}
