/*
 * Shows a row of tab-like radio buttons, one for each string resource id in a Subsection. Each
 * button's view id is its string id, so a checked id maps straight back to a subsection value.
 * Subsection stores the array and keeps the current value within it. The mInit flag swallows the
 * one check callback that setSubSection and clear cause, so the listener hears only user changes.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelvalia.R;
import com.pelvalia.util.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class SubsectionWidget extends RadioGroup implements RadioGroup.OnCheckedChangeListener {
	private static final String TAG = Logger.generateTAG(SubsectionWidget.class);

	public static class Subsection {
		private int[] mSubsectionArray = null;
		public boolean isEmpty() {
			// Fewer than two entries counts as empty, so the widget hides rather than show a
			// single option.
			return mSubsectionArray == null || mSubsectionArray.length < 2;
		}
		private int mCurrentSubsection = -1;
		public int getCurrentSubsection() {
			return mCurrentSubsection;
		}
		public void setCurrentSubsection(int mCurrentSubsection) {
			// Does nothing until an array is set. A value not in the array falls back to the first
			// entry: with {A, B}, passing C selects A.
			if (mSubsectionArray != null) {
				boolean match = false;
				for (int idx = 0; idx < mSubsectionArray.length; idx++) {
					if (mSubsectionArray[idx] == mCurrentSubsection) {
						this.mCurrentSubsection = mCurrentSubsection;
						match = true;
						break;
					}
				}
				if (!match)
				{
					this.mCurrentSubsection = mSubsectionArray[0];
				}
			}
		}
		public int[] getSubsectionArray() {
			return mSubsectionArray;
		}
		public void setSubsectionArray(int[] mSubsectionArray) {
			// A null or empty array is ignored. Otherwise the current value is kept if it is in
			// the new array, or else replaced by the array's first entry.
			if (mSubsectionArray != null && mSubsectionArray.length != 0) {
				this.mSubsectionArray = mSubsectionArray;
				if (this.mCurrentSubsection == -1) {
					this.setCurrentSubsection(this.mSubsectionArray[0]);
				} else {
					this.setCurrentSubsection(this.mCurrentSubsection);
				}
			}
		}
	};
	private Subsection mSubsection = null;
	// Trouble with onCheckedChanged being called on the first time the control is initialized.
	private boolean mInit = false;

	public SubsectionWidget(Context context) {
		this(context,null);
	}

	public SubsectionWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		this.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
		this.setOnCheckedChangeListener(this);
	}

	public void setSubSection(Subsection subSectionList) {
		this.clear();
		// Views are cleared first, so a null or empty subsection leaves an empty hidden group;
		// mSubsection keeps its previous value in that case.
		if (subSectionList == null || subSectionList.isEmpty()) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
			this.setBackgroundResource(R.drawable.submenu_background);
			this.setPadding(0, 0, 0, 1);
			mSubsection = subSectionList;
			Context context = this.getContext();
			int[] array = mSubsection.getSubsectionArray();
			for (int i = 0; i < array.length; i++) {
				RadioButton button = new RadioButton(context);
				LayoutParams layoutParams = new RadioGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1.0f);
				button.setGravity(Gravity.CENTER);
				button.setSingleLine();
				button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				String name = context.getString(array[i]);
				button.setText(name);
				button.setTextAppearance(this.getContext(), R.style.SubsectionButtonText);
				// Using the string resource id as the view id is what lets onCheckedChanged and
				// setText find a subsection by value.
				button.setId(array[i]);
				button.setButtonDrawable(android.R.color.transparent);
				// If the colour state list fails to parse, the exception is ignored and the button
				// keeps its text appearance colour.
				XmlResourceParser xpp = this.getResources().getXml(R.color.subsection_text);
				try {
					ColorStateList cs = ColorStateList.createFromXml(
							this.getResources(), xpp);
					button.setTextColor(cs);
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}
				this.addView(button,layoutParams);
				// The first button gets the left background and the last the right; because
				// isEmpty needs two entries, these are always different buttons.
				if (i == 0) {
					button.setBackgroundResource(R.drawable.subsection_left);
				} else if (i == array.length - 1) {
					button.setBackgroundResource(R.drawable.subsection_right);
				} else {
					button.setBackgroundResource(R.drawable.subsection_center);
				}
			}
			// Raised just before check so the callback it fires clears the flag instead of
			// reaching the listener.
			mInit = true;
			this.check(mSubsection.getCurrentSubsection());
		}
	}

	public void setText(int id, String text) {
		int size = this.getChildCount();
		// Only the first button with a matching id is changed; an unknown id does nothing.
		for (int idx = 0; idx < size; idx++) {
			RadioButton v = (RadioButton) this.getChildAt(idx);
			if (v.getId() == id) {
				v.setText(text);
				break;
			}
		}
	}


	public void setCurrentSubsection(int mCurrentSubsection) {
		// Needs an earlier setSubSection with a non-empty subsection, because mSubsection is null
		// until then. The value is first made valid, then checked.
		mSubsection.setCurrentSubsection(mCurrentSubsection);
		this.check(mSubsection.getCurrentSubsection());
	}

	public int getCurrentSubsection() {
		return mSubsection == null ? -1 : mSubsection.getCurrentSubsection();
	}

	public void clear() {
		this.removeAllViews();
		// The flag is raised so that a callback from clearCheck is swallowed rather than reported.
		mInit = true;
		this.clearCheck();
	}

	private OnSubsectionChangeListener mListener;

	public OnSubsectionChangeListener getListener() {
		return mListener;
	}

	public void setListener(OnSubsectionChangeListener mListener) {
		this.mListener = mListener;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The callback after mInit is raised, callbacks with no listener, and rechecking the
		// current value are not reported, and each of these clears mInit. The current value is
		// compared before it is updated below.
		if (mInit || mListener == null || checkedId == this.getCurrentSubsection()) {
			mInit = false;
		} else if (checkedId != -1) {
			mListener.onSubsectionChanged(this,checkedId);
		}
		// The subsection follows every real check, reported or not; -1, which signals a cleared
		// group, is ignored.
		if (mSubsection != null && checkedId != -1) {
			mSubsection.setCurrentSubsection(checkedId);
		}
	}

	public interface OnSubsectionChangeListener {
		public void onSubsectionChanged(SubsectionWidget view, int newSubsectionId);
	}
}
