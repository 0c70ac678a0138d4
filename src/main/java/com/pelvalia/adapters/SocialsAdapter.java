/*
 * Builds a row of share-target toggles directly into a given ViewGroup: one row per network in
 * SocialTypes.SOCIALS_TO_SHARE, plus one extra last row when a hosted service name is passed. Two
 * parallel boolean arrays indexed by row position record whether each target is linked and whether
 * it is checked. refreshLinkedSocials fills them from SocialManager and generate then inflates the
 * rows, so the constructor runs them in that order. Clicks come back to onClick, which either
 * toggles a row or asks the change listener to start authorization, and then reports through
 * setShareEnable whether anything is checked.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.social.SocialManager;
import com.pelvalia.data.social.SocialTypes;

import java.util.ArrayList;

public class SocialsAdapter implements View.OnClickListener {
	/**
	 * Both check boxes mirror the same checked flag; position is the row index into the flag
	 * arrays.
	 */
	private static class ViewHolder {
		CheckBox image;
		CheckBox check;
		int position;
	}

	public interface SocialAdapterChangeLister {
		public void setShareEnable(boolean isEnable);

		public void startAuthorization(String type);
	}

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final SocialManager mSocialManager;
	SocialAdapterChangeLister mListner = null;
	private final ViewGroup mParent;
	/**
	 * These default sizes are replaced in the constructor, which adds one slot for the hosted
	 * service.
	 */
	private boolean[] isChecked = new boolean[SocialTypes.SOCIALS_TO_SHARE.length];
	private boolean[] isLinked = new boolean[SocialTypes.SOCIALS_TO_SHARE.length];
	private boolean isEmailChecked = false;
	private final String mHostedServiceName;

	public SocialsAdapter(Context context, ViewGroup parent) {
		this(context, parent, null);
	}

	public SocialsAdapter(Context context, ViewGroup parent, String hostedServiceName) {
		mContext = context;
		mParent = parent;
		mInflater = LayoutInflater.from(mContext);
		mSocialManager = App.getSocialManager();
		mHostedServiceName = hostedServiceName;

		// For example, with three networks and a hosted name the arrays hold four slots and index
		// 3 is the hosted row; without a hosted name they hold three.
		final int size = hostedServiceName != null ? SocialTypes.SOCIALS_TO_SHARE.length + 1 : SocialTypes.SOCIALS_TO_SHARE.length;
		isChecked = new boolean[size];
		isLinked = new boolean[size];
		// The last slot starts linked and checked; refreshLinkedSocials then recomputes it when it
		// is a network, or re-reads its preference when the hosted name is non-empty.
		isChecked[size - 1] = true;
		isLinked[size - 1] = true;
		refreshLinkedSocials();
		generate();
	}

	public void setEmailChecked(boolean isEmailChecked) {
		this.isEmailChecked = isEmailChecked;
	}

	public void setEmailCountText(int count) {

	}

	/**
	 * A network is checked only if it is linked and marked preferred, except the email row, whose
	 * state follows isEmailChecked alone. Only the flags change here; rows already shown are
	 * updated by the callers that loop over the children afterwards.
	 */
	private void refreshLinkedSocials() {
		for (int i = 0; i < getCount(); i++) {
			if (i < SocialTypes.SOCIALS_TO_SHARE.length) {
				isLinked[i] = mSocialManager.isSocialLinked((String) getItem(i));
				isChecked[i] = isLinked[i] && mSocialManager.isSocialPrefered((String) getItem(i));
				if (getItem(i).equals("email")) {
					isChecked[i] = isEmailChecked;
				}
			} else if (!TextUtils.isEmpty(mHostedServiceName)) {
				isChecked[i] = mSocialManager.isSocialPrefered(mHostedServiceName);
			}
		}
	}

	/**
	 * The array is taken as given, not copied, and must hold at least one flag per row, since each
	 * row's position indexes it.
	 */
	public void setChecked(boolean[] inputCheck) {
		isChecked = inputCheck;

		int ChildNumber = mParent.getChildCount();

		for (int i = 0; i < ChildNumber; i++) {
			View currentItem = mParent.getChildAt(i);
			ViewHolder holder = (ViewHolder) currentItem.getTag();

			holder.image.setChecked(isChecked[holder.position]);
			holder.check.setChecked(isChecked[holder.position]);
		}

	}

	public void setChangeLister(SocialAdapterChangeLister inputListner) {
		mListner = inputListner;
	}

	/**
	 * Makes the same selection as getChecked, but returns each network's display title from
	 * resources and the hosted service's own name.
	 */
	public ArrayList<String> getCheckedAsString() {
		ArrayList<String> res = new ArrayList<String>();
		for (int i = 0; i < isChecked.length; i++) {
			if (isChecked[i]) {
				if (i < SocialTypes.SOCIALS_TO_SHARE.length) {
					res.add(mContext.getString(SocialTypes.SOCIAL_TITLE_IDS[i]));
				} else {
					res.add(mHostedServiceName);
				}
			}
		}
		return res;
	}

	public ArrayList<String> getChecked() {
		ArrayList<String> res = new ArrayList<String>();
		for (int i = 0; i < isChecked.length; i++) {
			if (isChecked[i]) {
				if (i < SocialTypes.SOCIALS_TO_SHARE.length) {
					res.add(SocialTypes.SOCIALS_TO_SHARE[i]);
				} else {
					// The hosted row is always reported under the key "developer", whatever its
					// display name.
					res.add("developer");
				}
			}
		}
		return res;
	}

	/**
	 * Returns the live array, so changes the caller makes show up in the adapter's state.
	 */
	public boolean[] getCheckedArray() {
		return isChecked;
	}

	public boolean isAnyChecked() {
		for (int i = 0; i < isChecked.length; i++) {
			if (isChecked[i]) {
				return true;
			}
		}
		return false;
	}

	public int getCount() {
		return isLinked.length;
	}

	public java.lang.String getItem(int position) {
		if (position < SocialTypes.SOCIALS_TO_SHARE.length) {
			return SocialTypes.SOCIALS_TO_SHARE[position];
		} else {
			return "developer";
		}
	}

	/**
	 * Networks use their title resource id as the item id; the hosted row falls back to its
	 * position.
	 */
	public long getItemId(int position) {
		if (position < SocialTypes.SOCIALS_TO_SHARE.length) {
			return SocialTypes.SOCIAL_TITLE_IDS[position];
		} else {
			return position;
		}
	}

	/**
	 * Clears the parent and inflates every row anew; rows are not recycled.
	 */
	public void generate() {
		mParent.removeAllViews();

		for (int i = 0; i < getCount(); i++) {
			mParent.addView(getView(i));
		}
	}

	public void refresh() {
		refreshLinkedSocials();
		int ChildNumber = mParent.getChildCount();

		for (int i = 0; i < ChildNumber; i++) {
			View currentItem = mParent.getChildAt(i);
			ViewHolder holder = (ViewHolder) currentItem.getTag();

			holder.image.setChecked(isChecked[holder.position]);
			holder.check.setChecked(isChecked[holder.position]);
		}
	}

	/**
	 * Refreshes the flags, then on the email row either hides the count text for zero or shows,
	 * for instance, "3 " followed by the selected-contacts string. Checkbox states are not redrawn
	 * here.
	 */
	public void setEmailChoosedMessage(int msgCount) {
		refreshLinkedSocials();
		int ChildNumber = mParent.getChildCount();
		for (int i = 0; i < ChildNumber; i++) {
			if (i < SocialTypes.SOCIALS_TO_SHARE.length && SocialTypes.SOCIALS_TO_SHARE[i].equals("email")) {
				View currentItem = mParent.getChildAt(i);
				TextView text = (TextView) currentItem.findViewById(R.id.text);
				if (msgCount == 0) {
					text.setVisibility(View.INVISIBLE);
				} else {
					text.setVisibility(View.VISIBLE);
					text.setText(msgCount + " " + mContext.getString(R.string.selected_contacts));
				}

			}
		}
	}

	public View getView(int i) {
		View viewResult = mInflater.inflate(R.layout.list_imageitem_checkbox, null);
		ViewHolder holder = new ViewHolder();
		holder.image = (CheckBox) viewResult.findViewById(R.id.image);
		holder.check = (CheckBox) viewResult.findViewById(R.id.check);
		viewResult.setOnClickListener(this);
		if (i < SocialTypes.SOCIALS_TO_SHARE.length) {
			// The network's name beside its check box art.
			((TextView) viewResult.findViewById(R.id.text)).setText(SocialTypes.SOCIAL_TITLE_IDS[i]);
			if (SocialTypes.SOCIALS_TO_SHARE[i].equals("email")) {
				TextView text = (TextView) viewResult.findViewById(R.id.text);
				text.setText(mContext.getString(R.string.email));
				text.setVisibility(View.VISIBLE);
			}
			holder.image.setButtonDrawable(SocialTypes.SOCIAL_IMAGE_IDS[i]);
			holder.image.setChecked(isChecked[i]);
		} else {
			TextView text = (TextView) viewResult.findViewById(R.id.text);
			text.setText(mHostedServiceName);
			// The hosted row has no network icon, only its name and the plain check box.
			holder.image.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
		}
		holder.check.setChecked(isChecked[i]);
		holder.position = i;
		viewResult.setTag(holder);

		return viewResult;
	}

	public void onClick(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// An unlinked network is not toggled directly when a listener is set: an already-checked
		// email row is unchecked, and any other case saves the current preferences and asks the
		// listener to authorize that network. Linked networks, the hosted row and any row without
		// a listener simply flip their flag, with isEmailChecked kept in step for email.
		if (holder.position < SocialTypes.SOCIALS_TO_SHARE.length && (mListner != null) && !isLinked[holder.position]) {
			if (SocialTypes.SOCIALS_TO_SHARE[holder.position].equals("email") && isChecked[holder.position]) {
				isEmailChecked = !isEmailChecked;
				isChecked[holder.position] = !isChecked[holder.position];
			} else {
				rememberPrefered();
				mListner.startAuthorization(SocialTypes.SOCIALS_TO_SHARE[holder.position]);
			}
		} else {
			isChecked[holder.position] = !isChecked[holder.position];
			if (holder.position < SocialTypes.SOCIALS_TO_SHARE.length
					&& SocialTypes.SOCIALS_TO_SHARE[holder.position].equals("email")) {
				isEmailChecked = !isEmailChecked;
			}
		}
		holder.image.setChecked(isChecked[holder.position]);
		holder.check.setChecked(isChecked[holder.position]);
		if (mListner != null) {
			mListner.setShareEnable(isAnyChecked());
		}
	}

	/**
	 * Linked networks store their own checked flag as preferred; any other index, including the
	 * hosted row, writes to the hosted service name when that name is non-empty.
	 */
	public void rememberPrefered() {
		for (int i = 0; i < getCount(); i++) {
			if (i < SocialTypes.SOCIALS_TO_SHARE.length && isLinked[i]) {
				mSocialManager.setSocialsPrefered(SocialTypes.SOCIALS_TO_SHARE[i], isChecked[i]);
			} else if (!TextUtils.isEmpty(mHostedServiceName)) {
				mSocialManager.setSocialsPrefered(mHostedServiceName, isChecked[i]);
			}
		}
	}

}
