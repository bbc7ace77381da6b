/*
 * Gates an activity behind the agreement. The first call in a fresh install shows the dialog and
 * returns false. Accepting writes the flag, so later calls return true at once and show nothing.
 * Refusing, or cancelling with the back key (the dialog is cancelable), finishes the activity. A
 * caller that gets false must therefore not go on; it continues from onEulaAgreedTo.
 */
package com.galrilor.screebl.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the end user license agreement until the user accepts it. The acceptance is kept as
 * "eula.accepted" in the "eula" preferences, which ResetPrefsActivity clears.
 */
public class Eula {

	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "eula";

	/**
	 * Told when the user accepts the agreement.
	 */
	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * Shows the agreement if it has not been accepted yet. Accepting calls onEulaAgreedTo() on
	 * the activity when it implements OnEulaAgreedTo; refusing finishes the activity.
	 *
	 * @return true if the agreement was accepted before
	 */
	public static boolean show(final Activity pActivity) {
		// The flag lives in its own private "eula" preferences file, separate from the default
		// preferences.
		final SharedPreferences lPrefs = pActivity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (lPrefs.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			return true;
		}
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(pActivity);
		lBuilder.setTitle(R.string.eula_title);
		lBuilder.setCancelable(true);
		lBuilder.setMessage(R.string.eula_text);
		lBuilder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				// The flag is committed before the callback, so a callback that calls show again
				// gets true.
				lPrefs.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
				if (pActivity instanceof OnEulaAgreedTo) {
					((OnEulaAgreedTo) pActivity).onEulaAgreedTo();
				}
			}
		});
		lBuilder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				pActivity.finish();
			}
		});
		// Cancelling counts as refusing.
		lBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface pDialog) {
				pActivity.finish();
			}
		});
		lBuilder.create().show();
		// false means the answer is still pending: the dialog is asynchronous and show returns
		// before the user chooses.
		return false;
	}
}
