/*
 * Provides a dialog preference where the user ticks any number of rows, and the choice is stored
 * as one comma-separated string of entry values. The entry, value and icon setters each prepend a
 * synthetic select-all row at index 0 (value "0", no icon), so the three arrays and the mChecked
 * flags stay index-aligned. _refreshChecks turns the stored string into mChecked, and the dialog's
 * row and checkbox listeners edit mChecked directly. On a positive close, updateValue joins the
 * flags back into a string, and setValue persists it and rebuilds the summary. Entries, entry
 * values and icons must all be set before the dialog opens, and entries should be set before entry
 * values so the first summary can use names.
 */
package com.pelvalia.ui.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.util.Logger;

public class MultipleChoiceListPreference extends DialogPreference {

    private static final String TAG = Logger.generateTAG(MultipleChoiceListPreference.class);

    private CharSequence[] mEntryValues;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryIconUrls;

    /**
     * Parallel to mEntryValues, including the select-all slot at 0. It is recreated by
     * setEntryValues and rewritten from mValue by _refreshChecks, so unsaved dialog clicks live
     * only here.
     */
    private boolean[] mChecked;
    private String mValue;
    /**
     * Summary templates read from the styleable. %0% and %1% are replaced by the first two
     * selected names, and %n% by the count beyond those two.
     */
    private String mSummaryOne;
    private String mSummaryTwo;
    private String mSummaryMore;
    private String mSummaryAll;
    private String mSummaryEmpty;

    public MultipleChoiceListPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Attribute indexes 0 to 4 of the styleable are read in order as the empty, one, two, more
        // and all summary templates. Any missing one stays null and disables its branch in
        // _generateSummary.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiplyChoiseListPreference, defStyle, 0);
        mSummaryEmpty = a.getString(0);
        mSummaryOne = a.getString(1);
        mSummaryTwo = a.getString(2);
        mSummaryMore = a.getString(3);
        mSummaryAll = a.getString(4);
        a.recycle();

        setPositiveButtonText(R.string.ok);
    	setNegativeButtonText(R.string.cancel);
    }

	public MultipleChoiceListPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.multiplyChoiseListPreference);
	}

	public MultipleChoiceListPreference(Context context) {
		this(context, null);
	}

	public void setEntriesIcons(CharSequence[] entries) {
	    // Slot 0 belongs to the select-all row and stays null, which makes getView hide that row's
	    // image box.
	    mEntryIconUrls = new CharSequence[entries.length + 1];
	    mEntryIconUrls[0] = null;
	    for (int i = 0; i < entries.length; i++) {
	        mEntryIconUrls[i + 1] = entries[i];
	    }
	}

	public void setEntries(CharSequence[] entries) {
	    mEntries = new CharSequence[entries.length + 1];
	    // The select-all row's label is the localised string wrapped in brackets. Caller entries
	    // shift up by one, so index i here matches index i in the value and icon arrays.
	    mEntries[0] = "[" + this.getContext().getResources().getString(R.string.filter_select_all) + "]";
	    for (int i = 0; i < entries.length; i++) {
	        mEntries[i + 1] = entries[i];
	    }
	}

	public void setEntries(int entriesResId) {
		setEntries(getContext().getResources().getTextArray(entriesResId));
	}

	public CharSequence[] getEntries() {
		return mEntries;
	}

	public void setEntryValues(CharSequence[] entryValues) {
		mEntryValues = new CharSequence[entryValues.length + 1];
		// Value "0" stands for select-all and is written into the stored string like any other
		// value when that row is checked.
		mEntryValues[0] = "0";
        for (int i = 0; i < entryValues.length; i++) {
            mEntryValues[i + 1] = entryValues[i];
        }
		// mChecked is rebuilt here, so any previous ticks are dropped and recomputed from mValue.
		// The summary only shows names if setEntries ran first.
		mChecked = new boolean[mEntryValues.length];
		_refreshChecks();
		setSummary(_generateSummary());
	}

	public void setEntryValues(int entryValuesResId) {
		setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
	}

	public CharSequence[] getEntryValues() {
		return mEntryValues;
	}

	public void setValue(String value) {
		mValue = value;
		// Persists immediately. If this is called before setEntryValues, the check flags stay null
		// and the summary falls back to the empty template.
		persistString(value);
		if (mChecked != null) {
			_refreshChecks();
		}
		setSummary(_generateSummary());
	}

	public String getValue() {
		return mValue;
	}

	private void _refreshChecks() {
		// A value is checked when it equals the whole string or appears as a whole comma-delimited
		// item: in the middle, at the start, or at the end. For "0,3,7", "0" matches by prefix,
		// "3" by ",3," and "7" by suffix, while "37" matches none. After an exact whole-string
		// match the flag is reused to clear all later rows, and a null value clears every row.
		boolean isValueBlank = mValue == null;

		int entriesNumber = mEntryValues.length;
		for (int i = 0; i < entriesNumber; i++) {
			if (!isValueBlank) {
				if (mValue.equals(mEntryValues[i])) {
					mChecked[i] = true;
					isValueBlank = true;
				} else if (mValue.contains("," + mEntryValues[i] + ",")) {
					mChecked[i] = true;
				} else if (mValue.startsWith(mEntryValues[i] + ",")) {
					mChecked[i] = true;
				} else if (mValue.endsWith("," + mEntryValues[i])) {
					mChecked[i] = true;
				} else {
					mChecked[i] = false;
				}
			} else {
				mChecked[i] = false;
			}
		}
	}

	private String _generateSummary() {
		String summary;
		// An empty or null value, or unfinished setup, yields the empty template. A missing
		// one-item template turns the summary off entirely.
		if (TextUtils.isEmpty(mValue) || mChecked == null || mEntryValues == null || mEntries == null) {
			summary = mSummaryEmpty;
		} else if (mSummaryOne == null) {
			summary = null;
		} else {
			int count = _getCount();
			String tmp;
            // With select-all checked and an all template present, that template wins regardless
            // of count. Without it, the select-all label counts as one of the selected names.
            if (mChecked[0] && mSummaryAll != null) {
                summary = mSummaryAll;
            }
			else if (count > 2 && mSummaryMore != null) {
				tmp = mSummaryMore;
				String[] entries = _getSelectedList();
				tmp = tmp.replaceAll("%0%", entries[0]);
				tmp = tmp.replaceAll("%1%", entries[1]);
				tmp = tmp.replaceAll("%n%", Integer.toString(count - 2));
				summary = tmp;
			} else if (count == 2 && mSummaryTwo != null) {
				tmp = mSummaryTwo;
				String[] entries = _getSelectedList();
				tmp = tmp.replaceAll("%0%", entries[0]);
				tmp = tmp.replaceAll("%1%", entries[1]);
				summary = tmp;
			} else if (count == 1 && mSummaryOne != null) {
				tmp = mSummaryOne;
				String[] entries = _getSelectedList();
				tmp = tmp.replaceAll("%0%", entries[0]);
				summary = tmp;
			} else {
				// Reached when no row matches the stored value or the template for the actual
				// count is missing. The more template is then returned without substitution.
				summary = mSummaryMore;
			}
		}
		return summary;
	}

	/**
	 * Gets the number of checkboxes checked.
	 *
	 * @return The number of checkboxes checked.
	 */
	private int _getCount() {
		int count = 0;
		int entriesNumber = mChecked.length;
		for (int i = 0; i < entriesNumber; i++) {
			if (mChecked[i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Gets the list of entries' names corresponding to the checked checkboxes.
	 *
	 * @return The list of checked checkboxes' entries' names, or null if none is checked.
	 */
	private String[] _getSelectedList() {
		int count = _getCount();
		String[] result;
		if (count == 0) {
			result = null;
		} else {
			result = new String[count];
			int resultPos = 0;
			int entriesNumber = mEntryValues.length;
			// Names are collected in entry order, and the loop stops as soon as count names have
			// been found.
			for (int i = 0; i < entriesNumber; i++) {
				if (mChecked[i]) {
					result[resultPos] = mEntries[i].toString();
					resultPos++;
					if (resultPos == count) {
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Throws rather than show an empty dialog when setEntries or setEntryValues was never
		// called.
		if (     (mEntryValues == null)
		      || (mEntries == null)
		      || (mChecked == null)) {
			throw new IllegalStateException("MultiChoiseListPreference requires an entries array and an entryValues array.");
		}

		// Rebuilding flags from the stored value discards ticks left over from a previous
		// cancelled opening, since clicks edit mChecked directly.
		_refreshChecks();

		// Not cancelable, so the dialog can only close through its positive or negative button.
		builder.setView(createListView()).setInverseBackgroundForced(true).setCancelable(false);
	}

	private View createListView() {
	    final Context context = getContext();
	    final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ImageManager imageCache = ImageManager.getInstance();
	    int tmp;
	    // Icon size passed to the image manager: 72 on high-density screens, otherwise 48.
	    if(App.IS_HIGH_DENSITY){
            tmp = 72;
	    }else{
            tmp = 48;
	    }
	    final int iconSize = tmp;
        final ListView listView = new ListView(context);
        listView.setBackgroundResource(android.R.color.white);
        listView.setCacheColorHint(0);
        final ListAdapter adapter = new ArrayAdapter<CharSequence>(context, R.layout.dialog_multichoice_icon_item, R.id.text, mEntries) {

            class ViewHolder {
                View imageBox;
                ImageView image;
                ProgressBar throbber;
                CheckBox check;
                TextView title;
            }

            // Listener for the checkbox itself. It applies the same toggle rules as the row click
            // listener below, so both paths keep mChecked in step.
            class CheckWrapper implements View.OnClickListener {

                private final ListView listView;
                private int mPosition;

                public CheckWrapper(int position, ListView listView) {
                    this.listView = listView;
                    this.mPosition = position;
                }

                public void onClick(View v) {
                    // toggle the stored state of this item
                    boolean status = mChecked[mPosition];
                    mChecked[mPosition] = !status;
                    // apply the new state to all items
                    if (mPosition == 0) {
                        for (int i = 1; i < mChecked.length; i++) {
                            mChecked[i] = !status;
                            listView.setItemChecked(i, !status);
                        }
                    // uncheck "All" checkbox
                    } else if (status) { // plus status has changed
                        mChecked[0] = false;
                        listView.setItemChecked(0, false);
                    }
                }
            };

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                
                ViewHolder viewHolder;
                if (convertView != null) {
                    viewHolder = (ViewHolder) convertView.getTag();
                } else {
                    convertView = layoutInflater.inflate(R.layout.dialog_multichoice_icon_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.imageBox = convertView.findViewById(R.id.imageBox);
                    viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                    viewHolder.throbber = (ProgressBar) convertView.findViewById(R.id.throbber);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.text);
                    viewHolder.check = (CheckBox) convertView.findViewById(R.id.check);
                    convertView.setTag(viewHolder);
                }

                // A fresh listener is attached on each bind because recycled views are reused at
                // different positions.
                viewHolder.check.setOnClickListener(new CheckWrapper(position, listView));
                viewHolder.title.setText(mEntries[position]);
                // Rows with an icon URL load the image keyed by the entry value parsed as an int,
                // so those values must be integer strings. Row 0 has no icon and hides its image
                // box.
                if (!TextUtils.isEmpty(mEntryIconUrls[position])) {
                    imageCache.setCategoryImageBitmap(
                            Integer.parseInt(mEntryValues[position].toString()),
                            iconSize, viewHolder.image, viewHolder.throbber);
                    viewHolder.imageBox.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.imageBox.setVisibility(View.GONE);
                }
                // The check state comes from mChecked rather than the ListView, so recycled rows
                // show the current flags.
                viewHolder.check.setChecked(mChecked[position]);
                return convertView;
            }
        };

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // toggle the stored state of this item
                boolean status = mChecked[position];
                mChecked[position] = !status;
                // apply the new state to all items
                if (position == 0) {
                    for (int i = 1; i < mChecked.length; i++) {
                        mChecked[i] = !status;
                        listView.setItemChecked(i, !status);
                    }
                // uncheck "All" checkbox
                } else if (status) { // plus status has changed
                    mChecked[0] = false;
                    listView.setItemChecked(0, false);
                }
            }
        });

        return listView;
	}

	/**
	 * Joins the checked values with commas in entry order, including "0" when select-all is
	 * checked, e.g. "0,3,7". setValue is called once after the loop with the full string.
	 */
	private void updateValue() {
		// Without entries nothing is written and the previous value stays.
		if (    (mEntryValues == null) || (mEntries == null) ) {
			return;
		}

		StringBuilder newValue = new StringBuilder();
		int entriesNumber = mEntryValues.length;
		for (int i = 0; i < entriesNumber; i++) {
			if (mChecked[i]) {
				if (newValue.length() != 0) {
					newValue.append(",");
				}
				newValue.append(mEntryValues[i]);
			}
		}
		// No checked rows gives an empty string, which setValue stores and which shows the empty
		// summary.
		setValue(newValue.toString());

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// A negative close keeps the stored value. The edited flags are reset the next time the
		// dialog opens.
		if (positiveResult) {
			updateValue();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string, e.g. "3,7", matching the stored format.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, mValue is normally still null here and serves as the fallback. Otherwise
		// the XML default is applied and persisted through setValue.
		setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference can reload its value from storage, so only non-persistent ones
		// carry it in the saved state.
		if (isPersistent()) {
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States not created by onSaveInstanceState here go straight to the superclass.
		if (state == null || !(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	private static class SavedState extends BaseSavedState {

		/**
		 * The string is written after the superclass data and must be read back in that same
		 * order.
		 */
		String value;

		public SavedState(Parcel source) {
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
		new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
