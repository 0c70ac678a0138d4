/*
 * Builds the settings screen from XML resources chosen by user role. General preferences always
 * load, developers get one of two developer sets picked by the stored "prefs.location.fixed" flag,
 * other users get the user set, and staff get an extra set. Several preferences show their stored
 * value as their summary. While resumed, every preference change reapplies app preferences and
 * refreshes those summaries, and a change to the fixed flag first rebuilds the whole screen.
 */
package com.pelvalia;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.pelvalia.data.user.UserManager;
import com.pelvalia.localytics.BaseLocalyticsPrefenceActivity;

public class SettingsActivity extends BaseLocalyticsPrefenceActivity
							  implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private SharedPreferences mPreferences;
	
	private ListPreference mPrefCountry;
	private ListPreference mPrefUnit;
	private EditTextPreference mPrefLat;
	private EditTextPreference mPrefLon;
	private EditTextPreference mPrefAddFavoritesCount;
	
	private UserManager mUserManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ListView viewList = getListView();
		// A zero colour makes the list background and cache hint transparent.
		viewList.setCacheColorHint(0);
	   	viewList.setBackgroundColor(0);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		mUserManager = new UserManager(this);
		
		initPreferencesScreen();
		
		updateValues();
	}
	
	private void initPreferencesScreen() {
		// Existing items are cleared so that rebuilding after a flag change does not stack a
		// second copy of each set.
		if (getPreferenceScreen() != null) {
			getPreferenceScreen().removeAll();
		}
		
		addPreferencesFromResource(R.xml.general_preferences);

		if (mUserManager.isDeveloper()) {
			boolean isFixed = mPreferences.getBoolean("prefs.location.fixed", false);
			addPreferencesFromResource(isFixed ? R.xml.dev_preferences_2 : R.xml.dev_preferences);
		} else {
			addPreferencesFromResource(R.xml.user_preferences);
		}

		// Staff user
		if (mUserManager.isStaff()) {
			addPreferencesFromResource(R.xml.staff_preferences);
		}
		
		// findPreference returns null when the loaded XML sets lack that key, which is why
		// updateValues checks every field before use.
		mPrefCountry = (ListPreference)getPreferenceScreen().findPreference("prefs.location.countrycode");
		mPrefUnit = (ListPreference)getPreferenceScreen().findPreference("prefs.distance.units");
		mPrefLat = (EditTextPreference)getPreferenceScreen().findPreference("prefs.location.lat");
		mPrefLon = (EditTextPreference)getPreferenceScreen().findPreference("prefs.location.lon");
		mPrefAddFavoritesCount = (EditTextPreference)getPreferenceScreen().findPreference("test.add.favorites");
	}
	
	@Override
	protected void onResume() {
	    super.onResume();

	    // Set up a listener for key changes
	    mPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();

	    // Unregister the key change listener
	    mPreferences.unregisterOnSharedPreferenceChangeListener(this);        
	}
	
	private void updateValues() {

		if (mPrefUnit != null) {
			String value = mPreferences.getString("prefs.distance.units", "METRIC");
			// A list preference's summary shows the display label for the stored value rather than
			// the raw value.
			mPrefUnit.setSummary(getValueString(mPrefUnit, value));
		}
		
		if (mPrefCountry != null) {
			String value = mPreferences.getString("prefs.location.countrycode", "AUTO");
			mPrefCountry.setSummary(getValueString(mPrefCountry, value));
		}
		
		if (mPrefLat != null) {
			String value = mPreferences.getString("prefs.location.lat", "");
			mPrefLat.setSummary(value);
		}
		
		if (mPrefLon != null) {
			String value = mPreferences.getString("prefs.location.lon", "");
			mPrefLon.setSummary(value);
		}
		if (mPrefAddFavoritesCount != null) {
			String value = mPreferences.getString(mPrefAddFavoritesCount.getKey(), "");
			mPrefAddFavoritesCount.setSummary(value);
		}
	}
	
	/**
	 * Maps a stored value to its label by position; if the value matches the entry value at index
	 * 1, the label at index 1 is returned. With no match it returns null.
	 */
	private CharSequence getValueString(ListPreference pref, String key) {
		CharSequence[] lst = pref.getEntryValues();
		for (int i = 0; i < lst.length; i++) {
			if (lst[i].equals(key)) {
				return pref.getEntries()[i];
			}
		}
		return null;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The fixed flag decides which developer XML is loaded, so the screen and the field
		// lookups are redone before summaries refresh.
		if ("prefs.location.fixed".equals(key)) {
			initPreferencesScreen();
		}
		App.initPreferences(this, false);
		updateValues();
	}
}
