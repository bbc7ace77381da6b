/*
 * Opens a settings screen built from the preferences XML resource, first reporting an
 * adjustScreeblPreferences event through ScreeblUtility.
 */
package com.galrilor.screebl.lite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Controls Screebl preferences.
 */
public class ScreeblPreferences extends PreferenceActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreeblUtility.onEvent("adjustScreeblPreferences", this);
        addPreferencesFromResource(R.xml.preferences);
    }
}
