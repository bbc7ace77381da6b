/*
 * A DialogPreference that lists each launchable package once, sorted by display name, with check
 * boxes preset from the stored value. On OK it joins the checked package names with ";" in list
 * order and stores the result, unless the change listener rejects it. packageNames and checked are
 * rebuilt every time the dialog opens and run in parallel: checked[i] belongs to
 * packageNames.get(i). fromPersistedPreferenceValue is static so that other code can parse the
 * stored value the same way.
 */
package com.galrilor.screebl.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A setting where the user ticks launchable apps. The ticked package names are kept as one
 * string, separated by semicolons.
 */
public class AppSelectPreference extends DialogPreference {

	private static final String SEPARATOR = ";";

	private final List<String> packageNames = new ArrayList<String>();
	private boolean[] checked;

	public AppSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		PackageManager pm = getContext().getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> launchable = pm.queryIntentActivities(launcher, 0);
		Collections.sort(launchable, new ResolveInfo.DisplayNameComparator(pm));
		List<CharSequence> labels = new ArrayList<CharSequence>();
		packageNames.clear();
		for (ResolveInfo info : launchable) {
			// Several launcher activities from one package become a single row, labelled by the
			// first in sort order.
			if (!packageNames.contains(info.activityInfo.packageName)) {
				packageNames.add(info.activityInfo.packageName);
				labels.add(info.loadLabel(pm));
			}
		}
		// A stored package that is no longer launchable gets no row, so it is dropped the next
		// time the dialog is confirmed, because the value is rebuilt only from listed rows.
		Map<String, Boolean> selected = fromPersistedPreferenceValue(getPersistedString(""));
		checked = new boolean[packageNames.size()];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = selected.containsKey(packageNames.get(i));
		}
		builder.setMultiChoiceItems(labels.toArray(new CharSequence[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The builder shows the same array it was given, so this listener keeps checked in
				// step with the boxes.
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < packageNames.size(); i++) {
				if (checked[i]) {
					// The separator goes only between names; for example, checking b and d gives
					// "b;d".
					value.append(value.length() > 0 ? SEPARATOR : "").append(packageNames.get(i));
				}
			}
			// When the listener rejects the value, nothing is stored and the old value stays.
			if (callChangeListener(value.toString())) {
				persistString(value.toString());
			}
		}
	}

	/**
	 * @return the ticked apps, each package name mapped to true; empty when none is ticked
	 */
	public static Map<String, Boolean> fromPersistedPreferenceValue(String value) {
		if (value == null || value.length() == 0) {
			return Collections.emptyMap();
		}
		Map<String, Boolean> apps = new HashMap<String, Boolean>();
		// Empty pieces are skipped, so "a;;b" gives {a, b}. Each name maps to TRUE, so callers
		// test with containsKey.
		for (String packageName : value.split(SEPARATOR)) {
			if (packageName.length() > 0) {
				apps.put(packageName, Boolean.TRUE);
			}
		}
		return apps;
	}
}
