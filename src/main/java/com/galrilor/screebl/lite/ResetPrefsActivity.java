/*
 * Resets stored settings as soon as the screen opens: it clears the default shared preferences,
 * sets the first-run and EULA-accepted flags to false, then clears the separate "eula" preferences
 * file. Both editors use a synchronous commit, so the wipe is finished before onCreate returns.
 */
package com.galrilor.screebl.lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ResetPrefsActivity extends Activity
{
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.resetprefs);
		
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		final SharedPreferences.Editor lEditor = lPrefs.edit();
		// An editor applies clear() before its puts within one commit, so the two flags written
		// below survive while every other key is removed.
		lEditor.clear();
		lEditor.putBoolean("has_run", false);
 
		// Mark the EULA as not accepted
		lEditor.putBoolean("eula.accepted", false);
		lEditor.commit();
				
		// Wipe the separate EULA preferences
		final SharedPreferences preferences = this.getSharedPreferences("eula", 0);
		final SharedPreferences.Editor lEULAEditor = preferences.edit();
		lEULAEditor.clear();
		lEULAEditor.commit();
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	

}
