package com.garrivik.ascounter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default preferences: "name" for new rounds from the grid, "AutoWeather" for
 * fetching the weather when a round starts.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
