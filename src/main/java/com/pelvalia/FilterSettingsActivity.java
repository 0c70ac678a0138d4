/*
 * Shows an editing screen for the filters of the handler's current layer and writes the edited
 * values back into them. onStart fetches the current layer, and initWithJson builds a
 * FilterUIControl for each non-reserved filter whose JSON "type" it recognizes. FilterUISections
 * groups those controls into a range section and a layer section and lays them out. The Apply
 * listener has each control saveValue into the filter's own JSON, copies a range slider's value
 * into the layer's scope, and forces a POI update when something changed. Across recreation,
 * edited JSON copies travel as a string array indexed like layer.filters, and initWithJson prefers
 * them over the layer's info.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.data.Filter;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.localytics.BaseLocalyticsActivity;
import com.pelvalia.ui.LayerFilterType;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Util;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that shows the filter settings screen for the current layer.
 */
public class FilterSettingsActivity extends BaseLocalyticsActivity implements LayerFilterType {

	private static final String TAG = Logger.generateTAG(FilterSettingsActivity.class);

	/**
	 * Set from the handler's current layer in onStart; every other method reads it without a null
	 * check, so they rely on onStart having run.
	 */
	public Layer20 layer = null;

	private ViewGroup viewRoot;
	/**
	 * Parallel to layer.filters by index. An entry stays null for a reserved filter, an
	 * unrecognized type, or a filter whose JSON failed to parse, so index i always refers to
	 * filters[i].
	 */
	private FilterUIControl[] filterControls;
	public LayerManager mLayerManager;	
	public LayerHandler mLayerHandler;
	
	/**
	 * Taken from the launching intent's "shownOnStartup" extra; Apply and Cancel branch on it.
	 */
	private boolean shownOnStartup;
	/**
	 * Both flags are reset in onStart and set only by the Apply listener, where they decide
	 * whether to refresh POIs and update a bookmark.
	 */
	private boolean filterChanged;
	private boolean rangeChanged;
	
	/**
	 * Holds a String array aligned with layer.filters; each slot is an edited JSON copy or null.
	 */
	private static final String KEY_BUNDLE_FILTERS = "KEY_BUNDLE_FILTERS";
	private static final String KEY_BUNDLE_LAYERNAME = "KEY_BUNDLE_LAYERNAME";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayerManager = LayerManager.getLayerManager();
		// The handler is read once here; onStart later asks it for the current layer on every
		// start.
		mLayerHandler = mLayerManager.layerHandler;		
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this after onStart, so layer is already set. A saved state is applied only
		// when it was saved for the same layer name, otherwise the fresh UI built in onStart
		// stays.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_BUNDLE_LAYERNAME)) {
			String foundName = savedInstanceState.getString(KEY_BUNDLE_LAYERNAME);
			if (foundName.equals(layer.name) ) {
				initWithJson(savedInstanceState);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (layer != null) {
			outState.putString(KEY_BUNDLE_LAYERNAME, layer.name);
			// Each control writes into a parsed copy of filter.info rather than into the layer's
			// own JSON, so a rotation keeps unsaved edits without applying them to the layer.
			Filter[] filters = layer.filters;
			int count = filters.length;
			String[] mygroup = new String[count];
			for (int i = 0; i < count; ++i) {
				Filter filter = filters[i];
				if (!Filter.isReservedFilter(filter)) {
    				JSONObject filterDetails;
    				try {
    					filterDetails = new JSONObject(filter.info.toString());
    					String type = filterDetails.getString("type");
    					if (type.startsWith("SEARCHBOX")) {
    						filterControls[i].saveValue(filterDetails);
    					} else if (type.startsWith("RADIOLIST")) {
    						filterControls[i].saveValue(filterDetails);
    					} else if (type.startsWith("CUSTOM_SLIDER")) {
    						filterControls[i].saveValue(filterDetails);
    					} else if (type.startsWith("CHECKBOXLIST")) {
    						filterControls[i].saveValue(filterDetails);
    					} else if (type.equals("RANGE_SLIDER")) {
    						filterControls[i].saveValue(filterDetails);
    					} else {
    						// An unrecognized type has no control, so its slot is left null and
    						// nothing is read from filterControls[i].
    						continue;
    					}
    					// Only reached after saveValue succeeded; a JSONException leaves the slot
    					// null, and initWithJson then falls back to filter.info for it.
    					mygroup[i] = filterDetails.toString();
    				} catch (JSONException e) {
    					// don't save any intermediate state, it's not valid
    				}
				}
			}
			outState.putStringArray(KEY_BUNDLE_FILTERS, mygroup);
		}
	}

	public void initWithJson(Bundle savedInstanceState) {
		// Rebuilds the whole screen, so it may be called again on restore. Controls are built
		// either from the layer's filter JSON or, when the bundle holds a matching array, from the
		// saved copies.
		setContentView(R.layout.filter20);

		// Modify title bar colors
		findViewById(R.id.titleBar).setBackgroundColor(layer.bannerBgColor);
		TextView layerTitle = ((TextView)findViewById(R.id.layerTitle));
		layerTitle.setTextColor(layer.bannerTxtColor);
		layerTitle.setText(layer.title);

		ImageView layerLogo = (ImageView)findViewById(R.id.layerLogo);
		ImageManager.getInstance().setLayerImageBitmap(layer.name, "banner_icon", layerLogo, null);
		
		Button saveBtn = (Button) findViewById(R.id.buttonSave);
		saveBtn.setOnClickListener(saveButtonListener);
		saveBtn.setText(R.string.apply);
		
		Button cancelBtn = (Button) findViewById(R.id.buttonCancel);
		cancelBtn.setOnClickListener(cancelButtonListener);
		viewRoot = (ViewGroup)findViewById(R.id.filtersRoot);
		
		String[] filterSavedState = null;
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_BUNDLE_FILTERS)) {
			filterSavedState = savedInstanceState.getStringArray(KEY_BUNDLE_FILTERS);
			// The saved array is used only if its length matches the current filter count;
			// otherwise indexes could point at different filters, so all saved state is dropped.
			if (filterSavedState.length != layer.filters.length) {
				filterSavedState = null;
			}
		}
		// Removes views from an earlier build; without this a second call would append a duplicate
		// set of rows.
		clear();
		Filter[] filters = layer.filters;
		int count = filters.length;
		filterControls = new FilterUIControl[count];

		FilterUISections filterSections = new FilterUISections();
		LayoutInflater inflater = getLayoutInflater();

		for (int i = 0; i < count; ++i) {
			Filter filter = filters[i];
			if (!Filter.isReservedFilter(filter)) {
				try {
					JSONObject filterDetails = filter.info;
					// Slots left null at save time (reserved, unknown or failed filters) fall back
					// to the layer's own JSON.
					if (filterSavedState != null && filterSavedState[i] != null) {
						filterDetails = new JSONObject(filterSavedState[i]);
					}
					String type = filterDetails.getString("type");
					// Types are matched by prefix except RANGE_SLIDER, which must match exactly;
					// the branch order here differs from the save paths but each type still
					// reaches the same control class.
					if (type.startsWith("SEARCHBOX")) {
						filterControls[i] = new SearchBoxControl(inflater, viewRoot, filterDetails);
						filterSections.addFilter(filterControls[i], FilterUISections.LAYER_SECTION);
					} else if (type.startsWith("RADIOLIST")) {
						filterControls[i] = new RadioControl(inflater, viewRoot, filterDetails);
						filterSections.addFilter(filterControls[i], FilterUISections.LAYER_SECTION);
					} else if (type.startsWith("CUSTOM_SLIDER")) {
						filterControls[i] = new SliderControl(inflater, viewRoot, filterDetails);
						filterSections.addFilter(filterControls[i], FilterUISections.LAYER_SECTION );
					} else if (type.equals("RANGE_SLIDER")) {
						// On a fresh build the slider starts at the layer's current scope. Because
						// filterDetails is filter.info here, this also writes the scope into the
						// layer's JSON. With saved state, the saved value is kept instead.
						if (filterSavedState == null) {
							filterDetails.put("value", layer.scope);
						}
						filterControls[i] = new SliderControl(inflater, viewRoot, filterDetails);
						// The range section's header is replaced by the range filter's own label.
						filterSections.setTitle(FilterUISections.RANGE_SECTION, filterDetails.getString("label"));
						filterSections.addFilter(filterControls[i], FilterUISections.RANGE_SECTION );
					} else if (type.startsWith("CHECKBOXLIST")) {
						filterControls[i] = new CheckboxListControl(inflater, viewRoot, filterDetails);
						filterSections.addFilter(filterControls[i], FilterUISections.LAYER_SECTION );
					}
				} catch (JSONException e) {
					// An invalid filter is skipped and adds no control.
				}
			} 
		}
		
		if (layer.authURL != null) {
			// With replaceFilters the Cancel button is relabelled and rewired to open the auth
			// page, so it no longer closes the screen. Otherwise an auth row is appended to the
			// layer section.
			if (layer.replaceFilters) {
				cancelBtn.setText(layer.authLabel);
				cancelBtn.setVisibility(View.VISIBLE);			
			    cancelBtn.setOnClickListener(new View.OnClickListener() {
				public  void onClick(View v) {
					LayerHelper.showAuthPage(FilterSettingsActivity.this, layer);
				}});				
			} else {
			    ButtonControl btnCtrl = new ButtonControl(inflater, viewRoot, layer);
			    filterSections.addFilter(btnCtrl, FilterUISections.LAYER_SECTION );
			}
		} else {
			// Without an auth URL the Cancel button is removed from the layout.
			cancelBtn.setVisibility(View.GONE);
		}
		// Views are added only now, in section order (range first, then layer), whatever order the
		// filters appear in.
		filterSections.buildViews(viewRoot, inflater);
	}
	
	private void clear() {
		viewRoot.removeAllViews();
		filterControls = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start, together with the layer, so the screen always reflects the
		// handler's current layer when it becomes visible.
		shownOnStartup = getIntent().getBooleanExtra("shownOnStartup", false);
		layer = mLayerHandler.getCurrentLayer();
		if (layer == null) {
			// No current layer means nothing to edit, so the screen closes before any UI is built.
			finish();
		} else {
			filterChanged = false;
			rangeChanged = false;
			initWithJson(null);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public View.OnClickListener saveButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Filter[] filters = layer.filters;
			int count = filters.length;
			// Flags track whether any filter value really changed.
			for( int i = 0; i < count; ++i ){
				Filter filter = filters[i];
				// Skips the built-in filters by identity; the other paths use
				// Filter.isReservedFilter for the same decision.
				if( filter != Filter.GEO_FILTER && filter != Filter.RADIUS_FILTER && filter != Filter.KEYWORD_FILTER){
    				JSONObject filterDetails;
    				try {
    					// Unlike the saved-state path, controls write straight into the layer's
    					// filter JSON here, so applied values persist in the layer.
    					filterDetails = filter.info;
    					String type = filterDetails.getString("type");
    					if( type.startsWith("SEARCHBOX")){
    						// saveValue is placed before the || so it runs for every filter; with
    						// the operands swapped, the first change would short-circuit and later
    						// filters would not be saved.
    						filterChanged = filterControls[i].saveValue(filterDetails) || filterChanged;
    					}
    					else if(type.startsWith("RADIOLIST")){
    						filterChanged = filterControls[i].saveValue(filterDetails) || filterChanged;
    					}
    					else if( type.startsWith("CUSTOM_SLIDER")){
    						filterChanged = filterControls[i].saveValue(filterDetails) || filterChanged;
    					}
    					else if(type.startsWith("CHECKBOXLIST")){
    						filterChanged = filterControls[i].saveValue(filterDetails) || filterChanged;
    					}
    					else if( type.equals("RANGE_SLIDER") ){
    						// Assigned rather than accumulated, so the last range filter decides
    						// the flag. Its value becomes the layer's fixed scope, with
    						// flexibleRadius turned off.
    						rangeChanged = filterControls[i].saveValue(filterDetails);
    						layer.flexibleRadius = false;
    						layer.scope = filterDetails.getInt("value");
    					}
    				} catch (JSONException e) {
    					// A failing filter is ignored and not updated.
    				}
				}
			}
			// When the screen was shown on startup, POI updates are enabled and forced even if
			// nothing changed; otherwise a refresh happens only after a filter or range change.
			if( shownOnStartup == true ) {
				layer.poiUpdatesEnabled = true;
				mLayerHandler.forcePOIUpdate( true, null );
			} else {
				if( filterChanged == true ){
					mLayerHandler.forcePOIUpdate( true, null );
				} else if( rangeChanged == true ) {
					mLayerHandler.forcePOIUpdate( true, null );
				} 
			}
			if(filterChanged || rangeChanged){
				// A bookmarked layer is re-saved so that the bookmark carries the new filter
				// values.
				if(mLayerManager.isBookmarked( layer )){
					mLayerManager.updateBookmark(layer);
				}
			}
			if( shownOnStartup == true ){
				LayerHelper.openCurrentLayer( FilterSettingsActivity.this );
			}
			//close the keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The soft keyboard, opened by a search box, is hidden before the activity finishes.
			imm.hideSoftInputFromWindow(viewRoot.getWindowToken(), 0);
			finish();
		}
	};

	public View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( shownOnStartup == true ) {
				// Nothing is written to the filters, so every edit made on this screen is dropped.
				// On startup the handler's mustShowFilters flag is set instead.
				mLayerHandler.mustShowFilters = true;
			} 
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(viewRoot.getWindowToken(), 0);
			finish();
		}
	};
	
	public interface OnFilterChangedListener{
		public void filterChanged();
	}
	
	// Row with the layer's authentication description and button.
	private class ButtonControl implements FilterUIControl {

		private ViewGroup container;

		public ButtonControl(LayoutInflater inflater, ViewGroup root, final Layer20 layer) {
			container = (ViewGroup) inflater.inflate(R.layout.filter_button, root, false);
			TextView viewDescription = (TextView) container.findViewById(R.id.filterLabel);
			// An empty description leaves the label as inflated from the layout.
			if (!"".equals(layer.authDescription)) {
				viewDescription.setText(layer.authDescription);
			}
			Button button = (Button) container.findViewById(R.id.filterControl);
			button.setText(layer.authLabel);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayerHelper.showAuthPage(FilterSettingsActivity.this, layer);
				}
			});
		}

		/** {@inheritDoc} */
		@Override
		public boolean saveValue(JSONObject filterDetails) throws JSONException {
			// Holds no filter value, so it never reports a change.
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public String getType() {
			return "BUTTON";
		}

		@Override
		public View getUI() {
			return container;
		}
	}

	private class RadioControl implements FilterUIControl {
		/**
		 * Id of the chosen option; it starts from the JSON "selectedvalue" and is changed by the
		 * dialog until saveValue writes it back.
		 */
		private String selectedId = null;
		private String type;
		private ViewGroup container;
		private TextView radioLabel;  
		
		public RadioControl(LayoutInflater inflater, ViewGroup root, JSONObject filterDetails) throws JSONException {
			type = filterDetails.getString("type");
			if (!type.startsWith("RADIOLIST")) {
				// Unknown filter, ignore
			}
			container = (ViewGroup) inflater.inflate(R.layout.filter_dialog, root, false);
			radioLabel = (TextView) container.findViewById(R.id.filterLabel);
			
			final String title = filterDetails.getString("label");
			radioLabel.setText(title);
			
			
			// options and optionids are paired by index: items[j] is shown and ids[j] is stored.
			// optionids must have at least as many entries as options, or getString throws and the
			// filter is skipped.
			final JSONArray options = filterDetails.getJSONArray("options");
			final JSONArray optionids = filterDetails.getJSONArray("optionids");
			final int optionsCount = options.length();
			final CharSequence[] items = new CharSequence[optionsCount];
			final String[] ids = new String[optionsCount];
			
			if (selectedId == null && filterDetails.has("selectedvalue")) {
				selectedId = filterDetails.getString("selectedvalue");
			}
			
			for (int j = 0; j < optionsCount; j++) {
				items[j] = options.getString(j);
				ids[j] = optionids.getString(j);
			}
			
			container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int selection = -1;
					// Finds the index whose id equals the current selection; -1 leaves the dialog
					// with nothing checked. If ids repeat, the last match wins.
					for (int j = 0; j < optionsCount; j++) {
						if (ids[j].equals(selectedId)) {
							selection = j;
						}
					}
					new AlertDialog.Builder(FilterSettingsActivity.this)
					 .setTitle(title)
					 .setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int selection) {
							// Only the in-memory id changes; the JSON is untouched until
							// saveValue.
							selectedId = ids[selection];
						}
					 })
			         .show();
				}
			});
			
		}

		/** {@inheritDoc} */
		@Override
		public boolean saveValue(JSONObject filterDetails) throws JSONException {
			boolean filterChanged = false;
			// A filter without "selectedvalue" throws here, and the caller then skips it.
			final String selection = filterDetails.getString("selectedvalue");
			if( !selection.equals(selectedId))
				filterChanged = true;
			filterDetails.put("selectedvalue", selectedId);
			return filterChanged;
		}

		/** {@inheritDoc} */
		@Override
		public String getType() {
			return "RADIOLIST";
		}

		@Override
		public ViewGroup getUI() {
			return container;
		}
	}

	private class SearchBoxControl implements FilterUIControl {
		private ViewGroup container;
		private EditText searchBox;
		
		public SearchBoxControl(LayoutInflater inflater, ViewGroup root, JSONObject filterDetails) throws JSONException {
			String type = filterDetails.getString("type");
			if (!type.startsWith("SEARCHBOX")) {
				// Unknown filter, ignore
			}
			container = (ViewGroup) inflater.inflate(R.layout.filter_searchbox, root, false);
			searchBox = (EditText) container.findViewById(R.id.filterValue);
			searchBox.setHint(filterDetails.getString("label"));
			// The JSON label becomes the hint; an existing "value" pre-fills the box.
			if (filterDetails.has("value")) {
				searchBox.setText(filterDetails.getString("value"));
			}
		}

		/** {@inheritDoc} */
		@Override
		public boolean saveValue(JSONObject filterDetails) throws JSONException {
			String oldSearch = "";
			boolean changed = false;
			// isNull is true both for a missing key and for JSON null, so either counts as an
			// empty old search. Example: no "value" and an empty box gives "" vs "", so no change
			// is reported.
			if (!filterDetails.isNull("value")) {
				oldSearch = filterDetails.getString("value");
			}
			final String newSearch = searchBox.getText().toString();
			filterDetails.put("value", newSearch);
			if (!newSearch.equals(oldSearch)) {
				changed = true;
			}
			return changed;
		}

		/** {@inheritDoc} */
		@Override
		public String getType() {

			return "SEARCHBOX";
		}

		@Override
		public View getUI() {
			return container;
		}

	}
	
	private class SliderControl implements FilterUIControl {
		protected ViewGroup container;
		private String type;
		private TextView sliderText;
		protected SeekBar sliderBar;
		private TextView sliderLabel;
		private int slider_max;
		private int slider_min;
		/**
		 * Text pattern in which "%value%" is replaced by the current value; range sliders use a
		 * string resource and others may append "labelUnit".
		 */
		private String sliderTextTemplate = "%value%";

		public SliderControl(LayoutInflater inflater, ViewGroup root, JSONObject filterDetails) throws JSONException {
			type = filterDetails.getString("type");
			final boolean isRangeFilter = type.equals("RANGE_SLIDER");
			container = (ViewGroup) inflater.inflate(isRangeFilter ? R.layout.filter_range : R.layout.filter_slider, root, false);
			sliderLabel = (TextView) container.findViewById(R.id.filterLabel);
			if (sliderLabel != null) {
				sliderLabel.setText(filterDetails.getString("label"));
			}
			sliderText = (TextView) container.findViewById(R.id.filterValue);
			if (isRangeFilter) {
				sliderTextTemplate = getString(R.string.custom_filter_range_text);
			} else if (filterDetails.has("labelUnit")) {
				sliderTextTemplate = "%value% " + filterDetails.getString("labelUnit");
			}
			// sliderChanged is a field initializer, so it is already set when the constructor
			// registers it here.
			sliderBar = (SeekBar) container.findViewById(R.id.filterControl);
			sliderBar.setOnSeekBarChangeListener(sliderChanged);
			slider_max = filterDetails.getInt("maxvalue");
			slider_min = filterDetails.getInt("minvalue");
			int value = filterDetails.optInt("value", 0);
			// Reversed bounds are swapped so the bar's span below is never negative.
			if (slider_max < slider_min) {
				final int temp = slider_min;
				slider_min = slider_max;
				slider_max = temp;
			}
			// The SeekBar runs from 0 to max-min and is offset by slider_min. Example: min 5, max
			// 50, value 20 gives max 45 and progress 15, and saveValue reads 5+15=20.
			sliderBar.setMax(slider_max - slider_min);
			// A value below the minimum, or a missing one (read as 0 when min is above 0), starts
			// the bar at 0, which saveValue later reads as slider_min, while the text below still
			// shows the original value.
			sliderBar.setProgress(value >= slider_min ? value - slider_min : 0);
			// Range sliders show the value as distance text from Util.getDistanceTextLong; others
			// show the plain integer.
			sliderText.setText(sliderTextTemplate.replace("%value%", type.equals("RANGE_SLIDER") ? Util.getDistanceTextLong(value) : Integer.toString(value)));
		}

		/** {@inheritDoc} */
		@Override
		public boolean saveValue(JSONObject filterDetails) throws JSONException {
			boolean filterChanged = false;
			final int value = slider_min + sliderBar.getProgress();
			// getInt throws when "value" is absent, so a slider filter without one is skipped by
			// the caller's catch.
			if( filterDetails.getInt("value") != value){
				filterChanged = true;
			}
			filterDetails.put("value", value);
			return filterChanged;
		}

		/** {@inheritDoc} */
		@Override
		public String getType() {

			return type;
		}

		@Override
		public ViewGroup getUI() {
			return container;
		}

		private SeekBar.OnSeekBarChangeListener sliderChanged = new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The same offset as in saveValue, so the displayed value matches what Apply would
				// store.
				final int val = slider_min + progress;
				sliderText.setText(sliderTextTemplate.replace("%value%", type.equals("RANGE_SLIDER") ? Util.getDistanceTextLong(val) : Integer.toString(val)));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		
	}
	
	public static interface FilterUIControl {

		/**
		 * Writes the control's current state into the given JSON and returns true when it differs
		 * from what the JSON held before.
		 */
		boolean saveValue(JSONObject filterDetails) throws JSONException;

		String getType();

		/**
		 * Row view that FilterUISections.buildViews adds to the root.
		 */
		View getUI();
	}
	
	private class CheckboxListControl implements FilterUIControl {
		private String type;
		private ViewGroup container;
		private TextView checkboxLabel;
		
		/**
		 * Set of checked option ids; the dialog edits it directly, and saveValue serializes it.
		 */
		private HashSet<String> selectedId = null;
		
		public CheckboxListControl(LayoutInflater inflater, ViewGroup root, JSONObject filterDetails) throws JSONException {
			type = filterDetails.getString("type");
			if (!type.startsWith("CHECKBOXLIST")) {
				// Unknown filter, ignore
			}
			container = (ViewGroup) inflater.inflate(R.layout.filter_dialog, root, false);
			checkboxLabel = (TextView) container.findViewById(R.id.filterLabel);
			
			final String title = filterDetails.getString("label");
			checkboxLabel.setText(title);
			
			final JSONArray options = filterDetails.getJSONArray("options");
			final JSONArray optionids = filterDetails.getJSONArray("optionids");
			final int optionsCount = options.length();
			final CharSequence[] items = new CharSequence[optionsCount];
			final String[] ids = new String[optionsCount];
			
			if (selectedId == null) {
				selectedId = new HashSet<String>();
			}
			
			// Pre-checks the ids stored in "selectedvalues"; a missing key starts with nothing
			// checked.
			if (filterDetails.has("selectedvalues")) {
				JSONArray selectedValuesArray = filterDetails.getJSONArray("selectedvalues");
				final int selectionCount = selectedValuesArray.length();
				for (int i = 0; i < selectionCount; ++i) {
					selectedId.add(selectedValuesArray.getString(i));
				}
			}
			for (int j = 0; j < optionsCount; j++) {
				items[j] = options.getString(j);
				ids[j] = optionids.getString(j);
			}
			
			container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The checked states are rebuilt from the set each time the dialog opens, so
					// it reflects earlier toggles.
					boolean[] selections = new boolean[optionsCount];
					for (int j = 0; j < optionsCount; j++) {
						selections[j] = selectedId.contains(ids[j]);
					}
					new AlertDialog.Builder(FilterSettingsActivity.this)
					 .setTitle(title)
					 .setMultiChoiceItems(items, selections, new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int selection, boolean isChecked) {
							if (isChecked) {
								selectedId.add(ids[selection]);
							} else {
								selectedId.remove(ids[selection]);
							}
						}
					 }).show();
				}
			});
		}

		/** {@inheritDoc} */
		@Override
		public boolean saveValue(JSONObject filterDetails) throws JSONException {
			boolean filterChanged = false;
			String[] oldSelections;
			if (filterDetails.has("selectedvalues")) {
				JSONArray selectedValuesArray = filterDetails.getJSONArray("selectedvalues");
				oldSelections = new String[selectedValuesArray.length()];
				for (int i = 0; i < oldSelections.length; ++i) {
					oldSelections[i] = selectedValuesArray.getString(i);
				}
			} else {
				oldSelections = new String[0];
			}
			
			JSONArray newSelections = new JSONArray();
			
			// Written in HashSet iteration order, so the stored array's order need not follow the
			// options.
			for (String selected : selectedId) {
				newSelections.put(selected);
			}
			
			filterDetails.put("selectedvalues", newSelections);
			int oldSize = oldSelections.length;
			int newSize = selectedId.size();
			// Equal sizes plus every old id present means the same set. Example: old [a,b] and new
			// {b,a} is unchanged. Old [a,a] against {a} differs in size and counts as changed.
			if (newSize == oldSize) {
				for (String oldSelection : oldSelections) {
					if (!selectedId.contains(oldSelection)) {
						// The old sets differ, so data changed.
						filterChanged = true;
						break;
					}
				}
			} else {
				// The sizes changed, so data changed
				filterChanged = true;
			}
			return filterChanged;
		}

		/** {@inheritDoc} */
		@Override
		public String getType() {
			return "CHECKBOXLIST";
		}

		@Override
		public ViewGroup getUI() {
			return container;
		}
	}

	
	/**
	 * Convenience function to add a header row.
	 */
	private static void addHeader(ViewGroup viewRoot, LayoutInflater inflater, CharSequence text) {
		// Inflated without a parent and then added to the root, one header per non-empty section.
		TextView v = (TextView) inflater.inflate(R.layout.a_section_header, null, false);
		v.setText(text);
		viewRoot.addView(v);
	}
	
	/**
	 * An inner class because its section titles come from the activity's string resources.
	 */
	public class FilterUISections {
		public static final int RANGE_SECTION = 0;
		public static final int LAYER_SECTION = 1;

		// sections indexed the way they get displayed.
		public final FilterUISection[] sections = {
			new FilterUISection(getString(R.string.custom_filter_range_settings)),
			new FilterUISection(getString(R.string.custom_filter_layer_settings))
		};
		
		public void buildViews(ViewGroup viewRoot, LayoutInflater inflater) {
			int sectionCount = sections.length;
			for (int i = 0; i < sectionCount; ++i) {
				FilterUISection section = sections[i];
				// Empty sections get no header, so a layer without a range filter shows only the
				// layer section.
				if (!section.isEmpty()) {
					addHeader(viewRoot, inflater, section.title);
					for (FilterUIControl filter : section.controls) {
						viewRoot.addView(filter.getUI());
					}
				}
			}
		}
		public void setTitle(int sectionId, String title) {
			// sectionId must be RANGE_SECTION or LAYER_SECTION; any other value is outside the
			// array.
			sections[sectionId].title = title;
		}
		public void addFilter(FilterUIControl filter, int sectionId) {
			sections[sectionId].controls.add(filter);
		}
	}

	public class FilterUISection {
		public String title;
		/**
		 * Controls in insertion order, which is the order buildViews adds their rows.
		 */
		public final ArrayList<FilterUIControl> controls = new ArrayList<FilterUIControl>();
		public FilterUISection(String title) {
			this.title = title;
		}
		public boolean isEmpty() {
			return controls.isEmpty();
		}
	}

}
