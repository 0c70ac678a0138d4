package com.pelvalia.ui.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.category.CategoryManager;
import com.pelvalia.data.spotlight.SpotlightFilterManager;

import java.util.ArrayList;

/**
 * HiddenLayersPreference is a preference field which shows the layers that are hidden. When
 * clicked, a dialog shows the list of hidden layers; clicking a layer unhides it
 * 
 */
public class HiddenLayersPreference extends DialogPreference implements AdapterView.OnItemClickListener
{
    /**
     * HiddenLayersAdapter is the adapter used to create the list of the hidden layers
     */
    private class HiddenLayersAdapter extends ArrayAdapter<SpotlightFilterManager.ExcludedLayer>
    {
        private LayoutInflater inflater;
        private CategoryManager categories;

        /**
         * Constructor
         * @param context the context where the ListAdapter is used 
         */
        public HiddenLayersAdapter(Context context)
        {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(context, 0);
            this.inflater = LayoutInflater.from(context);
            categories = App.getCategoryManager();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            TextView title;
            TextView category;
            // Rows are inflated and their views looked up only once. Recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null)
            {
                view = inflater.inflate(R.layout.hiddenlayer_list_item, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.layerTitle);
                holder.category = (TextView) view.findViewById(R.id.layerCategory);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            title = holder.title;
            category = holder.category;

            title.setText(getItem(position).title);
            
            // The category id is turned into a display name by the CategoryManager fetched in the
            // constructor.
            category.setText(categories.getCategoryName(getItem(position).categoryId));
            
            TextView _title = new TextView(getContext());
            _title.setText( getItem(position).title );
            
            return view;
        }
    }

    /**
     * ViewHolder holds the findViewById()'s. used to limit the findViewById() calls when the list
     * is scrolled by only doing it once
     */
    private class ViewHolder
    {
        TextView title;
        TextView category;
    }
    
    private final Context mContext;
    private final String mSummaryEmpty;
    private final String mSummaryOne;
    private final String mSummaryTwo;
    private final String mSummaryMore;
    private String mValue;
    private HiddenLayersAdapter hiddenLayers;

    /**
     * Constructor
     * @param context the context where the preference is used
     * @param attrs the attributes
     * @param defStyle the defStyle
     */
    public HiddenLayersPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mContext = context;
        hiddenLayers = new HiddenLayersAdapter(context);

        final Resources r = context.getResources();
        mSummaryEmpty = r.getString(R.string.filter_item_hidden_layer_empty);
        mSummaryOne = r.getString(R.string.filter_item_categories_one);
        mSummaryTwo = r.getString(R.string.filter_item_categories_two);
        mSummaryMore = r.getString(R.string.filter_item_hidden_layer_more);

        // mValue must be read before the summary is built, because _generateSummary parses it to
        // fill the adapter.
        mValue = getPersistedString("");
        
        // Makes the disabled state visible, so an empty list shows greyed out rather than just
        // unresponsive.
        setShouldDisableView(true);
        setSummary(_generateSummary());
        // A preference with nothing hidden is neither selectable nor enabled, so an empty dialog
        // can never be opened.
        setSelectable(!TextUtils.isEmpty(mValue));
        setEnabled(!TextUtils.isEmpty(mValue));
    }

    /**
     * Constructor
     * @param context the context where the preference is used
     * @param attrs the attributes
     */
    public HiddenLayersPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.multiplyChoiseListPreference);
    }

    /**
     * Constructor
     * @param context the context where the preference is used
     */
    public HiddenLayersPreference(Context context)
    {
        this(context, null);
    }

    /**
     * Sets the hidden layers in the preference. The only parameter is a comma-separated list of
     * the hidden layers' JSON representations
     * 
     * @param value
     */
    public void setValue(String value)
    {
        mValue = value;

        persistString(value);

        setSummary(_generateSummary());
        setSelectable(!TextUtils.isEmpty(mValue));
        setEnabled(!TextUtils.isEmpty(mValue));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // When restoring, the persisted string wins and the current mValue is only the fallback.
        // Otherwise the XML default is applied and persisted through setValue.
        setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        builder.setMessage(R.string.filter_item_hidden_layer_unhide);

        ListView list = new ListView(mContext);
        // The dialog list shares the preference's adapter, so removals in onItemClick show in the
        // open dialog without rebuilding it.
        list.setAdapter(hiddenLayers);
        list.setBackgroundColor(Color.WHITE);
        // The cache colour hint matches the white background so the list does not flash a
        // different colour while scrolling.
        list.setCacheColorHint(Color.WHITE);
        list.setOnItemClickListener(this);

        builder.setView(list).setInverseBackgroundForced(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Removing the item first means updatePreference serialises only the layers still hidden.
        // Its setValue call then reloads the adapter from the new string through _generateSummary.
        hiddenLayers.remove((SpotlightFilterManager.ExcludedLayer) hiddenLayers.getItem(position));
        // Once the last layer is unhidden there is nothing left to click, so the dialog closes.
        // The empty value then disables the preference.
        if ( hiddenLayers.getCount() == 0 ) {
            getDialog().dismiss();
        }
        updatePreference();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getString(index);
    }

    /**
     * Re-reads the currently hidden layers and updates the list
     * 
     */
    private void updateList()
    {
        SpotlightFilterManager filterManager = SpotlightFilterManager.getInstance();
        ArrayList<SpotlightFilterManager.ExcludedLayer> layers = filterManager.getExcludedLayersInfo(mValue);
        
        // Clearing first keeps the adapter an exact mirror of mValue. Without it, every summary
        // refresh would append the layers again.
        hiddenLayers.clear();
        for ( int i = 0; i < layers.size(); i++ ) {
            hiddenLayers.add(layers.get(i));
        }
    }

    /**
     * Updates the persistent selection data
     * 
     */
    private void updatePreference()
    {
        if ( hiddenLayers.getCount() != 0 ) {
            // Rebuilds the persisted value as each remaining layer's JSON joined by commas. For
            // two layers A and B this gives "A-json,B-json", the same format that setValue expects
            // and getExcludedLayersInfo parses.
            StringBuilder layers = new StringBuilder(hiddenLayers.getItem(0).toJSON().toString());
            for ( int i = 1; i < hiddenLayers.getCount(); i++ ) {
                layers.append("," + hiddenLayers.getItem(i).toJSON().toString());
            }            
            setValue(layers.toString());
        } else {
            // An empty string stands for "no hidden layers". It makes the summary use
            // mSummaryEmpty and disables the preference.
            setValue("");
        }
    }

    /**
     * Generates the summary shown below the preference's title
     * 
     * @return the summary
     */
    private String _generateSummary()
    {
        String summary;

        if (TextUtils.isEmpty(mValue))
        {
            summary = mSummaryEmpty;
        }
        else
        {
            // loads the list of hidden layers
            updateList();
            
            // The count comes from the adapter just refilled by updateList, so it reflects mValue
            // as parsed, not the raw string.
            int layers = hiddenLayers.getCount();
            // choose the summary string to show depending on how many layers are hidden
            if ( layers > 2 && mSummaryMore != null) {
                summary = mSummaryMore;
                summary = summary.replace("%0%", hiddenLayers.getItem(0).title);
                summary = summary.replace("%1%", hiddenLayers.getItem(1).title);
                summary = summary.replaceAll("%n%", Integer.toString(layers-2));
            } else if ( layers == 2 && mSummaryTwo != null) {
                summary = mSummaryTwo;
                summary = summary.replace("%0%", hiddenLayers.getItem(0).title);
                summary = summary.replace("%1%", hiddenLayers.getItem(1).title);
            } else if ( layers == 1 && mSummaryOne != null) {
                summary = mSummaryOne;
                summary = summary.replace("%0%", hiddenLayers.getItem(0).title);
            } else {
                summary = mSummaryMore;
            }
        }

        return summary;
    }
}
