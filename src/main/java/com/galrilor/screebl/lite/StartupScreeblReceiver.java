/*
 * Starts ScreeblService when a broadcast arrives unless the prefs_enable_at_startup preference is
 * false; any failure is logged and reported as an event rather than thrown.
 */
package com.galrilor.screebl.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Actions to perform during startup.
 */
public class StartupScreeblReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(final Context pContext, final Intent pIntent) {
		try {
			// A missing preference reads as true, so the service starts until the user turns the
			// option off.
			final boolean lStart = PreferenceManager
					.getDefaultSharedPreferences(pContext
							.getApplicationContext()).getBoolean(
							"prefs_enable_at_startup", true);
			
			if (lStart) {
				pContext.startService(new Intent(pContext,
						ScreeblService.class));
			}
		} catch (final Throwable t) {
			// Catching Throwable keeps every error inside onReceive; the class name tags the log
			// entry.
			Log.e(getClass().getSimpleName(), t.toString());
			
			ScreeblUtility.onEvent("errorStartingServiceOnBoot",
					pContext);
		}
	}
}
