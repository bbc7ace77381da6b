/*
 * A settings screen built entirely from the screebl3_preferences XML; the preference framework
 * stores each row in the default shared preferences.
 */
package com.galrilor.screebl.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galrilor.screebl.R;

/**
 * Screebl 3's settings: the rows that ScreeblBackgroundService reads, with its defaults.
 */
public class ScreeblPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.screebl3_preferences);
	}
}
