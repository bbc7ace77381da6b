/*
 * The edit screen of a Locale condition. It opens with the bundle saved before and restores the
 * radio choice and the delay spinner. Save returns RESULT_OK with a bundle holding BUNDLE_IN_RANGE
 * and BUNDLE_DELAY, plus a blurb; QueryConditionReceiver later reads the same keys. Delay values
 * and their labels come from two parallel string arrays indexed by spinner position, so both
 * arrays must keep the same length and order.
 */
package com.galrilor.screebl.locale;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.galrilor.screebl.R;

/**
 * The Locale app opens this screen to set the condition "Screebl in range" or "out of range",
 * and how long that state must have held.
 */
public class EditConditionActivity extends Activity {

	public static final String EXTRA_BUNDLE = "com.soldevo.locale.intent.extra.BUNDLE";
	public static final String EXTRA_BLURB = "com.soldevo.locale.intent.extra.BLURB";
	public static final String BUNDLE_IN_RANGE = "com.galrilor.screebl.locale.extra.IN_RANGE";
	public static final String BUNDLE_DELAY = "com.galrilor.screebl.locale.extra.DELAY";

	private RadioButton inRange;
	private RadioButton outOfRange;
	private Spinner delay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locale_edit_condition);
		inRange = (RadioButton) findViewById(R.id.locale_in_range);
		outOfRange = (RadioButton) findViewById(R.id.locale_out_of_range);
		delay = (Spinner) findViewById(R.id.locale_delay);

		// show the condition the Locale app saved before, if any
		Bundle previous = getIntent().getBundleExtra(EXTRA_BUNDLE);
		// With no saved bundle, or a bundle without the key, "in range" is checked.
		boolean previousInRange = previous == null || previous.getBoolean(BUNDLE_IN_RANGE, true);
		(previousInRange ? inRange : outOfRange).setChecked(true);
		if (previous != null) {
			// The delay is restored by matching its numeric value, not its index, so a saved delay
			// still finds its entry if the array is reordered. Every entry must parse as a long.
			String[] delays = getResources().getStringArray(R.array.locale_delay_values);
			for (int i = 0; i < delays.length; i++) {
				// A saved delay that matches no entry leaves the spinner on its initial item; a
				// bundle without BUNDLE_DELAY is compared as 0.
				if (Long.parseLong(delays[i]) == previous.getLong(BUNDLE_DELAY, 0)) {
					delay.setSelection(i);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(com.soldevo.locale.api.R.menu.soldevo_locale_help_save_dontsave, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save sets RESULT_OK with the condition before finishing, while Don't save finishes with
		// RESULT_CANCELED.
		if (item.getItemId() == com.soldevo.locale.api.R.id.soldevo_locale_menu_save) {
			save();
			finish();
			return true;
		} else if (item.getItemId() == com.soldevo.locale.api.R.id.soldevo_locale_menu_dontsave) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		} else if (item.getItemId() == com.soldevo.locale.api.R.id.soldevo_locale_menu_help) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example-labs.example/")));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		int position = delay.getSelectedItemPosition();
		Bundle condition = new Bundle();
		condition.putBoolean(BUNDLE_IN_RANGE, inRange.isChecked());
		// The same spinner position indexes the value array here and the label array below.
		condition.putLong(BUNDLE_DELAY, Long.parseLong(getResources().getStringArray(R.array.locale_delay_values)[position]));

		// The blurb puts the chosen delay's label into the in-range or out-of-range text.
		String blurb = getString(inRange.isChecked() ? R.string.locale_blurb_in_range : R.string.locale_blurb_out_of_range,
				getResources().getStringArray(R.array.locale_delay_entries)[position]);
		int maxLength = getResources().getInteger(com.soldevo.locale.api.R.integer.soldevo_locale_maximum_blurb_length);
		// The blurb is cut to the maximum length; for example, with a maximum of 60, a
		// 75-character blurb keeps its first 60 characters.
		if (blurb.length() > maxLength) {
			blurb = blurb.substring(0, maxLength);
		}
		// The condition bundle and the blurb travel together on the one result intent.
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE, condition).putExtra(EXTRA_BLURB, blurb));
	}
}
