/*
 * Shows a settings screen for one layer, with one view per filter description plus Apply and
 * Cancel buttons. onStart reads the layer from the "extra:layer" intent extra and builds the views
 * with showFilters(null). onSaveInstanceState stores the layer name and each filter's current
 * state as JSON strings. onRestoreInstanceState rebuilds the views from those strings when the
 * layer name still matches. filterViews is indexed like layer.getFilters(), so saved strings,
 * views and filters line up by position.
 */
package com.pelvalia.player.geo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.WebActivity;
import com.pelvalia.data.Filter;
import com.pelvalia.data.image.ImageScaleMode;
import com.pelvalia.data.image.LayerLogoLoader;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.localytics.BaseActivity;
import com.pelvalia.player.LayoutIds;
import com.pelvalia.player.StringIds;
import com.pelvalia.player.ViewIds;
import com.pelvalia.util.LogUtil;
import com.pelvalia.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows the filter settings of a layer, built from the layer's
 * JSON filter descriptions.
 */
public class FilterSettingsActivity extends BaseActivity {

    private static final String TAG = LogUtil.makeTag(FilterSettingsActivity.class);

    public Layer20 layer = null;

    boolean settingsLoaded;

    boolean settingsRestored;

    ViewGroup filtersRoot;

    FilterView[] filterViews;

    /**
     * The save listener is a SaveClickListener and the cancel listener a CancelClickListener.
     */
    public View.OnClickListener saveClickListener = new SaveClickListener(this);

    public View.OnClickListener cancelClickListener = new CancelClickListener(this);

    /**
     * Loads the layer logo into the header.
     */
    private void loadLayerLogo() {
        ImageView ivlayerlogo = (ImageView) findViewById(ViewIds.layerLogo);
        LayerLogoLoader logoLoader = new LayerLogoLoader(getBaseContext());
        // Loads the logo from the layer's logo URL with ImageScaleMode.NONE and hands the result
        // to a LayerLogoCallback that holds this activity and the header ImageView.
        logoLoader.load(layer.getLogoUrl(), new LayerLogoCallback(this, ivlayerlogo), ImageScaleMode.NONE);
    }

    /**
     * Removes the views of an earlier build so showFilters can run twice, as happens after onStart
     * and again on restore.
     */
    private void clearFilterViews() {
        filtersRoot.removeAllViews();
        filterViews = null;
    }

    final void openWebPage() {
        String url = layer.getWebUrl();
        // Does nothing when the layer has no web URL; otherwise it opens WebActivity, passing the
        // URL with the layer's query parameters appended and the layer's web title as extras.
        if (url != null) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("UrlToOpen", UrlBuilder.getInstance().build(url, layer.getQueryParams()));
            intent.putExtra("Title", layer.getWebTitle());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Shows the filter settings content, built from the layer's filter descriptions
     * or from the saved filter states if there are any.
     */
    public void showFilters(Bundle savedInstanceState) {

        setContentView(LayoutIds.layar_activity_filter_settings);

        // Set the title
        TextView tvTitle = (TextView) findViewById(ViewIds.layerTitle);
        tvTitle.setText(StringIds.custom_filter_layer_settings);

        // Set the layer logo
        loadLayerLogo();

        // Set the buttons state
        Button btSave = (Button) findViewById(ViewIds.buttonSave);
        btSave.setOnClickListener(saveClickListener);
        btSave.setText(StringIds.apply);
        Button btCancel = (Button) findViewById(ViewIds.buttonCancel);
        btCancel.setOnClickListener(cancelClickListener);

        filtersRoot = (ViewGroup) findViewById(ViewIds.filtersRoot);

        String[] filterJsonStrings = null;

        // Build the filter list
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("KEY_BUNDLE_FILTERS")) {
                filterJsonStrings = savedInstanceState.getStringArray("KEY_BUNDLE_FILTERS");
                // Saved strings map onto filters by index, so if their count differs from the
                // current number of filters they are all discarded and the layer's own JSON is
                // used.
                if (filterJsonStrings.length != layer.getFilters().length) {
                    filterJsonStrings = null;
                }
            }
        }

        clearFilterViews();

        Filter[] filters = layer.getFilters();
        // The array is sized to all filters, hidden ones included, so slot i always belongs to
        // filters[i]; hidden, unrecognised or unparsable filters leave their slot null.
        filterViews = new FilterView[filters.length];

        FilterLayout filterLayout = new FilterLayout(this);

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < filters.length; i++) {
            if (Filter.isHidden(filters[i])) {
                continue;
            }

            try {
                JSONObject filterJsonObject = filters[i].json;
                // A saved string for this position replaces the layer's JSON; a null entry, which
                // is saved for hidden or unknown types, falls back to filters[i].json.
                if (filterJsonStrings != null && filterJsonStrings[i] != null) {
                    filterJsonObject = new JSONObject(filterJsonStrings[i]);
                }

                // A filter without a string "type" throws here, and the empty catch skips it, so
                // its slot stays null.
                String type = filterJsonObject.getString("type");

                // Most types match by prefix, so any type beginning with "RADIOLIST" gets a radio
                // list, but RANGE_SLIDER must match exactly; a type that matches none of these
                // builds no view.
                if (type.startsWith("SEARCHBOX")) {
                    filterViews[i] = new SearchBoxFilterView(this, inflater, filtersRoot, filterJsonObject);
                    filterLayout.add(filterViews[i], 1);
                } else if (type.startsWith("RADIOLIST")) {
                    filterViews[i] = new RadioListFilterView(this, inflater, filtersRoot, filterJsonObject);
                    filterLayout.add(filterViews[i], 1);
                } else if (type.startsWith("CUSTOM_SLIDER")) {
                    filterViews[i] = new SliderFilterView(this, inflater, filtersRoot, filterJsonObject);
                    filterLayout.add(filterViews[i], 1);
                } else if (type.equals("RANGE_SLIDER")) {
                    // This happens only when there are no saved states: the value is then put into
                    // filters[i].json itself, so the layer's own filter JSON now carries the
                    // current range, while a restored slider keeps its saved value.
                    if (filterJsonStrings == null) {
                        // By default use the layer's current range value
                        filterJsonObject.put("value", layer.range);
                    }
                    filterViews[i] = new SliderFilterView(this, inflater, filtersRoot, filterJsonObject);
                    filterLayout.add(filterViews[i], 1);
                } else if (type.startsWith("CHECKBOXLIST")) {
                    filterViews[i] = new CheckBoxListFilterView(this, inflater, filtersRoot, filterJsonObject);
                    filterLayout.add(filterViews[i], 1);
                }
            } catch (JSONException e) {
            }
        }

        // Add the layer filter view
        if (layer.getWebUrl() != null) {
            // With a web URL but no web button, the link appears as an extra row in the filter
            // list; with the button, Cancel is turned into a button that opens the page.
            if (!layer.hasWebButton()) {
                LayerFilterView filterView = new LayerFilterView(this, inflater, filtersRoot, layer);
                filterLayout.add(filterView, 1);
            } else {
                // Turn the cancel button into a link to the layer's web page
                btCancel.setText(layer.getWebTitle());
                btCancel.setVisibility(View.VISIBLE);
                btCancel.setOnClickListener(new OpenWebPageListener(this));
            }

        } else {
            // Hide the cancel button
            btCancel.setVisibility(View.GONE);
        }

        // Commit the filter layout
        filterLayout.inflateInto(filtersRoot, inflater);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("KEY_BUNDLE_LAYERNAME")) {
                String layerName = savedInstanceState.getString("KEY_BUNDLE_LAYERNAME");
                // layer is already set because onStart runs before onRestoreInstanceState; if the
                // saved name belongs to a different layer, the saved states are ignored and the
                // views built in onStart stay.
                if (layerName.equals(layer.getName())) {
                    showFilters(savedInstanceState);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // With no layer nothing is saved, so a later restore finds no layer name and builds
        // nothing more.
        if (layer == null) {
            return;
        }

        // Backup the layer name
        outState.putString("KEY_BUNDLE_LAYERNAME", layer.getName());

        Filter[] filters = layer.getFilters();
        // Same length as the filter array, which is the length showFilters checks before it uses
        // the saved strings.
        String[] filterStrings = new String[filters.length];
        // Export the settings values

        for (int i = 0; i < filters.length; i++) {
            if (Filter.isHidden(filters[i])) {
                continue;
            }

            try {
                // Copied through toString so that saveTo writes into a new object and leaves the
                // layer's filter JSON unchanged.
                JSONObject filterJsonObject = new JSONObject(filters[i].json.toString());

                String type = filterJsonObject.getString("type");

                if (type.startsWith("SEARCHBOX")) {
                    filterViews[i].saveTo(filterJsonObject);
                } else if (type.startsWith("RADIOLIST")) {
                    filterViews[i].saveTo(filterJsonObject);
                } else if (type.startsWith("CUSTOM_SLIDER")) {
                    filterViews[i].saveTo(filterJsonObject);
                } else if (type.startsWith("CHECKBOXLIST")) {
                    filterViews[i].saveTo(filterJsonObject);
                } else if (type.equals("RANGE_SLIDER")) {
                    filterViews[i].saveTo(filterJsonObject);
                } else {
                    // Unknown types keep a null entry, which showFilters reads as "use the layer's
                    // JSON".
                    continue;
                }

                filterStrings[i] = filterJsonObject.toString();

            } catch (JSONException e) {
            }
        }
        // Store the filters
        outState.putStringArray("KEY_BUNDLE_FILTERS", filterStrings);
    }

    /**
     * Reads the layer from the intent and shows its filters; finishes if there is no layer.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //Get the data from the intent
        layer = getIntent().getParcelableExtra("extra:layer");

        if (layer == null) {
            finish();
        } else {
            // Reset on every start, because onStart rebuilds the screen from the intent's layer
            // each time it runs.
            settingsLoaded = false;
            settingsRestored = false;
            // Null means the views are built from the layer's own JSON; when the activity is
            // recreated, onRestoreInstanceState rebuilds them afterwards from the saved states.
            showFilters(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
