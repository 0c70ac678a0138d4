/*
 * A dialog preference that lets the user tick any number of categories and stores the choice as a
 * comma-separated string of category ids. setCategories puts a synthetic select-all row with id -1
 * ahead of the given categories, and mChecked keeps one flag per row in the same order. Opening
 * the dialog rebuilds the flags from mValue, and taps toggle them, with row 0 driving the rest. A
 * positive close joins the flags back into mValue, which is persisted and turned into a summary
 * from the styled templates.
 */
package com.pelvalia.ui.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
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
import com.pelvalia.data.category.Category;
import com.pelvalia.data.category.CategoryManager;
import com.pelvalia.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class CategoryChoiceListPreference extends DialogPreference {
    
    private ArrayList<Category> mCategories;
	CategoryManager manager = App.getCategoryManager();

    
    private String mSummaryEmpty;
    /**
     * Summary templates from the styled attributes: %0% and %1% are replaced by the first two
     * selected names, and %n% by how many more there are.
     */
    private String mSummaryOne, mSummaryTwo, mSummaryMore, mSummaryAll;
    
    /**
     * Parallel to mCategories, with index 0 for the select-all row. It stays null until
     * setCategories runs.
     */
    private boolean[] mChecked;
    /**
     * Comma-separated ids such as "3,7". Null or empty means nothing is selected.
     */
    private String mValue;

    private static final String TAG = Logger.generateTAG(CategoryChoiceListPreference.class);
    
    public CategoryChoiceListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.multiplyChoiseListPreference);
    }
    
    public CategoryChoiceListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mCategories = new ArrayList<Category>(20);

        // Templates are read by index 0 to 4, so the styleable must list empty, one, two, more and
        // all in that order.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiplyChoiseListPreference, defStyle, 0);
        
        mSummaryEmpty = a.getString(0);
        
        mSummaryOne = a.getString(1);
        mSummaryTwo = a.getString(2);
        mSummaryMore = a.getString(3);

        
        mSummaryAll = a.getString(4);
        a.recycle();

        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
    }
    
    public CategoryChoiceListPreference(Context context) {
        this(context, null);
    }

    public void setCategories(ArrayList<Category> categories) {
        // add option at the top to select all categories
        mCategories.add(new Category(-1, "["+getContext().getString(R.string.filter_select_all)+"]", 0));

        mCategories.addAll(categories);
        // The flags are sized after the synthetic row is added, so their indexes line up with
        // mCategories.
        mChecked = new boolean[mCategories.size()];

        // mValue may already be set at this point, for example from onSetInitialValue, so the
        // flags are derived from it now that the array exists.
        _refreshChecks();
        setSummary(_generateSummary());
    }
    
    /**
     * Persists the value and regenerates the summary from the current flags without rebuilding
     * them. The flags are re-derived only in setCategories and when the dialog opens.
     */
    public void setValue(String value) {
        mValue = value;
        persistString(value);
        setSummary(_generateSummary());
    }
    
    public String getValue() {
        return mValue;
    }
    
    /**
     * Sets flags for the stored ids, matching each category against every id in mValue. All flags
     * are cleared first.
     */
    private void _refreshChecks() {
        Arrays.fill(mChecked, false);
        if (mValue != null) {
            // "3,,7" splits into "3", "" and "7"; the empty entry is skipped and its slot keeps 0.
            // A non-numeric entry makes parseInt throw NumberFormatException.
            String[] sValues = mValue.split(",");
            
            int[] values = new int[sValues.length];
            int i;
            
            for (i = 0;i < sValues.length;i++) {
            	if(TextUtils.isEmpty(sValues[i])) continue;
                values[i] = Integer.parseInt(sValues[i]);
            }
            
            // A category is checked when its id appears anywhere in the stored list.
            for (i = 0; i < mCategories.size(); i++) {
                // A stored -1 ticks the select-all row, since that row's id is -1.
                for (int j = 0; j < values.length; j++) {
                    if (mCategories.get(i).id == values[j]) {
                        mChecked[i] = true;
                    }
                }
            }
            
        }
    }
    
    private String _generateSummary() {
        String result;
        
        // A null mChecked means setCategories was never called.
        if (TextUtils.isEmpty(mValue) || mChecked == null || mCategories == null) {
            result = mSummaryEmpty;
        } else {
            final int count = _getCount();
            
            // A ticked select-all row takes precedence. Otherwise count includes row 0 whenever it
            // is ticked.
            if (mChecked[0] && mSummaryAll != null) {
            	result = mSummaryAll;
            } else if (count > 2 && mSummaryMore != null) {
                String[] selected = _getSelectedList(count);
                String s = this.mSummaryMore;
                s = s.replaceAll("%0%", selected[0]);
                s = s.replaceAll("%1%", selected[1]);
                result = s.replaceAll("%n%", Integer.toString(count-2));
            } else if (count == 2 && mSummaryTwo != null) {
            	String[] selected = _getSelectedList(count);
                String s = this.mSummaryTwo;
                s = s.replaceAll("%0%", selected[0]);
                result = s.replaceAll("%1%", selected[1]);
            } else if (count == 1 && mSummaryOne != null) {
                String[] selected = _getSelectedList(count);
                String s = this.mSummaryOne;
                result = s.replaceAll("%0%", selected[0]);
            } else {
                // Reached when the matching template is missing or count is 0, so the summary
                // becomes null.
                result = null;
            }
        }
        
        return result;
    }
    
    private int _getCount() {
        int result = 0;
        for (int i=0;i < mChecked.length;i++) {
            if (mChecked[i]) result++;
        }
        
        return result;
    }
    
    /**
     * Returns the names of the first count ticked rows in list order, or null for 0. Callers pass
     * _getCount, so the array fills exactly and the loop stops early.
     */
    private String[] _getSelectedList(int count) {
    	String[] result;
        
        if (count == 0) {
            result = null;
        } else {
        	int position = 0;
            result = new String[count];
            for (int i=0;i < mCategories.size();i++) {
                if (mChecked[i]) {
                	Category cat = mCategories.get(i);
                    result[position] = cat.name;
                    position++;
                    if(position == count) return result;
                }
            }
            
        }
        
        return result;
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        // Flags are rebuilt from mValue on each open, so ticks left by a cancelled dialog are
        // discarded.
        _refreshChecks();
        
        final View viewMain = createListView();
        
        builder
            .setView(viewMain)
            .setInverseBackgroundForced(true)
            .setCancelable(true);
    }
    
    private View createListView() {
    	final Context context = getContext();

    	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final ImageManager imageCache = ImageManager.getInstance();
    	
    	// Icon size passed to the image cache: 72 on high-density screens, otherwise 48.
    	final int iconSizeValue = App.IS_HIGH_DENSITY ? 72 : 48;
    	
        ListView listView = new ListView(context);
        listView.setBackgroundResource(android.R.color.white);
        // A hint of 0 keeps the white background visible while the list scrolls.
        listView.setCacheColorHint(0);
        listView.setFastScrollEnabled(true);
        
        final int iconSize = iconSizeValue;
		ListAdapter adapter = new ArrayAdapter<Category>(context, R.layout.dialog_multichoice_icon_item, R.id.text, mCategories) {
            
            class ViewHolder {
            	View imageBox;
                ImageView image;
                ProgressBar throbber;
                TextView title;
                CheckBox check;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                ViewHolder holder;

                // A recycled row is reused only when it carries a holder; otherwise the row is
                // inflated and its child lookups are cached in the tag.
                if (convertView != null && convertView.getTag() != null) {
                    view = convertView;
                    holder = (ViewHolder)convertView.getTag();
                } else {
                    view = layoutInflater.inflate(R.layout.dialog_multichoice_icon_item, null);
                    holder = new ViewHolder();
                    holder.imageBox = (View)view.findViewById(R.id.imageBox);
                    holder.image = (ImageView)view.findViewById(R.id.image);
                    holder.throbber = (ProgressBar)view.findViewById(R.id.throbber);
                    holder.title = (TextView)view.findViewById(R.id.text);
                    holder.check = (CheckBox)view.findViewById(R.id.check);
                    view.setTag(holder);
                }

                Category cat = getItem(position);
                // A new listener on each bind ties the checkbox to this row's position, because
                // recycled rows move between positions.
                holder.check.setOnClickListener(new CheckWrapper(position, listView));
                
                holder.title.setText(cat.name);
                
                // The select-all row has no image, so its box is hidden. Other rows load the
                // category icon through the cache, which also receives the progress bar.
                if(cat.id != -1) {
                 imageCache.setCategoryImageBitmap(cat.id, iconSize, holder.image, holder.throbber);
                 holder.imageBox.setVisibility(View.VISIBLE);
                } else {
                 holder.imageBox.setVisibility(View.GONE);
                }    
                
                // The checkbox is set from mChecked on every bind, so ticks survive scrolling and
                // recycling.
                holder.check.setChecked(mChecked[position]);
                return view;
            }

            class CheckWrapper implements View.OnClickListener {
                private final ListView listView;
                private int mPosition;

                public CheckWrapper(int position, ListView listView) {                               
                    this.listView = listView;
                    this.mPosition = position;

                }
			   
                /**
                 * Toggles this row. Row 0 copies its new state to every other row, ticking a
                 * category ticks row 0 once no category is left unticked, and unticking any
                 * category unticks row 0. For example, with 3 categories, ticking the third after
                 * the other two also ticks row 0.
                 */
                public void onClick(View v) {
                   boolean isChecked = mChecked[mPosition];
                   
                    isChecked=!isChecked;
                    mChecked[mPosition] = isChecked;

                    if (mPosition == 0) {
                        for (int i = 1;i < mChecked.length;i++) {
                            mChecked[i] = isChecked;
                            listView.setItemChecked(i, isChecked);
                        }
                    } else {
                        if (isChecked) {
                            //Verify if all are checked and check #0
                            for (int i = 1;i < mChecked.length;i++) {
                                if (!mChecked[i]) return;
                            }
                            mChecked[0] = true;
                            listView.setItemChecked(0, true);
                        } else {
                            mChecked[0] = false;
                            listView.setItemChecked(0, false);
                        }
                    }
                }
            }
            
        };

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Tapping a row outside its checkbox flips the same flags. Row 0 still drives all the
        // others and unticking clears row 0, but ticking the last category does not tick row 0.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                boolean isChecked = mChecked[position];
                isChecked = !isChecked;
                mChecked[position] = isChecked;

                if (position == 0) {
                    for (int i = 1;i < mChecked.length;i++) {
                        mChecked[i] = isChecked;
                        listView.setItemChecked(i, isChecked);
                    }
                } else if (!isChecked) {
                    mChecked[0] = false;
                    listView.setItemChecked(0, false);
                }
            }
        });
        

        return listView;
    }
    
    
    /**
     * Joins the ids of ticked rows in list order with commas; for example, rows with ids 3 and 7
     * give "3,7", and a ticked select-all row puts -1 first. setValue runs on every iteration, and
     * the last call carries the full string. With no rows the value is left unchanged.
     */
    private void updateValue() {
    	StringBuilder valueBuilder = new StringBuilder();
        final int count = mCategories.size();
        for (int i=0;i < count;i++) {
            if (mChecked[i]) {
                if (valueBuilder.length() != 0) {
                    valueBuilder.append(",");
                }
                valueBuilder.append(mCategories.get(i).id);
            }
            setValue(valueBuilder.toString());
        }
    }
    

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The image cache's memory is cleared whether or not the choice was accepted, releasing
        // the icons loaded for the list.
        super.onDialogClosed(positiveResult);
        ImageManager imgCache = ImageManager.getInstance();
        imgCache.clearMemoryCache();

        if (positiveResult) {
            updateValue();
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, getPersistedString falls back to the current mValue if nothing is
        // stored.
        setValue(restoreValue ? getPersistedString(mValue) : (String)defaultValue);
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference is restored from storage, so only the parent state is kept;
        // otherwise the value is carried in a SavedState.
        if (isPersistent()) {
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State that isn't a SavedState goes straight to the parent.
        if (state == null || !(state instanceof SavedState)) {
        	super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }
    
    /**
     * Parcel form of a non-persisted value. The parent's state comes first, and the Parcel
     * constructor reads the string in the same place writeToParcel writes it.
     */
    private static class SavedState extends Preference.BaseSavedState {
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
        
        /**
         * The Parcelable machinery uses this to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
