/*
 * Robolectric tests of the Locale plug-in: EditConditionActivity turns the user's choice into a
 * condition bundle and a blurb, and QueryConditionReceiver answers Locale's ordered query
 * broadcast from the range state of ScreeblBackgroundService. edit opens the edit screen, either
 * with an earlier bundle or by choosing out of range and the third delay itself, and returns the
 * result intent with the result code added under "code". query sends one condition the way Locale
 * does and returns the final result code; condition builds the bundle it sends.
 */
package com.galrilor.screebl.locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrilor.screebl.Host;
import com.galrilor.screebl.R;
import com.galrilor.screebl.ScreeblBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocaleTest {

	private final Context mApp = Host.app();

	private Intent edit(Bundle pPrevious, int pMenuItem) {
		Intent lEdit = new Intent("com.soldevo.locale.intent.action.EDIT_CONDITION");
		if (pPrevious != null) {
			lEdit.putExtra(EditConditionActivity.EXTRA_BUNDLE, pPrevious);
		}
		ActivityController<EditConditionActivity> lController = Robolectric.buildActivity(EditConditionActivity.class, lEdit).setup();
		Activity lScreen = lController.get();
		// Only a new condition is set by hand; when pPrevious is given, the screen must start from
		// that bundle, and saving returns it.
		if (pPrevious == null) {
			ShadowLooper.idleMainLooper();
			assertEquals("the bar shows Save", "Save", ((TextView) lScreen.findViewById(com.soldevo.locale.api.R.id.soldevo_locale_menu_save)).getText().toString());
			((RadioButton) lScreen.findViewById(R.id.locale_out_of_range)).setChecked(true);
			((Spinner) lScreen.findViewById(R.id.locale_delay)).setSelection(2);
		}
		shadowOf(lScreen).clickMenuItem(pMenuItem);
		assertTrue(lScreen.isFinishing());
		// Null when the screen set no result intent, as with don't save; otherwise the result code
		// is added to the intent under "code".
		return shadowOf(lScreen).getResultIntent() == null ? null : shadowOf(lScreen).getResultIntent().putExtra("code", shadowOf(lScreen).getResultCode());
	}

	@Test
	public void editScreenReturnsConditionAndBlurb() {
		Intent lSaved = edit(null, com.soldevo.locale.api.R.id.soldevo_locale_menu_save);
		assertEquals(Activity.RESULT_OK, lSaved.getIntExtra("code", 0));
		Bundle lCondition = lSaved.getBundleExtra(EditConditionActivity.EXTRA_BUNDLE);
		assertFalse(lCondition.getBoolean(EditConditionActivity.BUNDLE_IN_RANGE));
		// The spinner's third entry, index 2, is stored as 30000 ms and appears in the blurb as 30
		// seconds.
		assertEquals(30000, lCondition.getLong(EditConditionActivity.BUNDLE_DELAY));
		String lBlurb = lSaved.getStringExtra(EditConditionActivity.EXTRA_BLURB);
		assertEquals("Out of range for 30 seconds", lBlurb);
		assertTrue(lBlurb.length() <= mApp.getResources().getInteger(com.soldevo.locale.api.R.integer.soldevo_locale_maximum_blurb_length));

		Intent lAgain = edit(lCondition, com.soldevo.locale.api.R.id.soldevo_locale_menu_save);
		assertEquals("the earlier choice is the starting one", lCondition.toString(), lAgain.getBundleExtra(EditConditionActivity.EXTRA_BUNDLE).toString());

		assertNull("don't save cancels", edit(lCondition, com.soldevo.locale.api.R.id.soldevo_locale_menu_dontsave));
	}

	private int query(Bundle pCondition) {
		Intent lQuery = new Intent(QueryConditionReceiver.ACTION_QUERY_CONDITION);
		if (pCondition != null) {
			lQuery.putExtra(EditConditionActivity.EXTRA_BUNDLE, pCondition);
		}
		// Fails early if the manifest does not route the query action to QueryConditionReceiver
		// first.
		assertEquals(QueryConditionReceiver.class.getName(), mApp.getPackageManager().queryBroadcastReceivers(lQuery, 0).get(0).activityInfo.name);
		// the Locale app sends the query as an ordered broadcast and reads the result code
		int[] lCode = {0};
		// The final receiver runs last in the ordered chain, so getResultCode there gives the code
		// QueryConditionReceiver set; the chain starts at 0.
		mApp.sendOrderedBroadcast(lQuery, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context pContext, Intent pIntent) {
				lCode[0] = getResultCode();
			}
		}, null, 0, null, null);
		ShadowLooper.idleMainLooper();
		return lCode[0];
	}

	private static Bundle condition(boolean pInRange, long pDelay) {
		Bundle lCondition = new Bundle();
		lCondition.putBoolean(EditConditionActivity.BUNDLE_IN_RANGE, pInRange);
		lCondition.putLong(EditConditionActivity.BUNDLE_DELAY, pDelay);
		return lCondition;
	}

	@Test
	public void queryAnswersThroughTheServicesRangeAndRequery() throws Exception {
		Host.freshDevice(0);
		SensorManager lSensors = Host.sensors();
		ServiceController<ScreeblBackgroundService> lController = Robolectric.buildService(ScreeblBackgroundService.class).create();
		ScreeblBackgroundService lService = lController.get();
		try {
			Host.prefs().edit().putString("prefs_orientation_check_frequency", "0").commit();
			// onStartCommand is called directly with the start action, because create() on a
			// Robolectric service controller calls only onCreate.
			lService.onStartCommand(new Intent(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE), 0, 1);
			Sensor lAccelerometer = lSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// The values (0, 6.9, 6.9) split gravity evenly between y and z, a tilt of about 45
			// degrees, which the service must count as in range.
			shadowOf(lSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(lAccelerometer)
					.setValues(new float[] {0f, 6.9f, 6.9f}).build(), lAccelerometer);
			ShadowLooper.idleMainLooper();
			assertTrue(ScreeblBackgroundService.isInRange());
			// Entering range both asks Locale to query again and broadcasts the state to the API
			// with IN_RANGE_STATUS true.
			assertTrue("the change asks Locale to query again", Host.host().getBroadcastIntents().stream()
					.anyMatch(i -> "com.soldevo.locale.intent.action.REQUEST_QUERY".equals(i.getAction())));
			assertTrue("and tells the API", Host.host().getBroadcastIntents().stream()
					.anyMatch(i -> "com.galrilor.screebl.full.api.intent.cmd.BROADCAST_ORIENTATION_STATE".equals(i.getAction())
							&& i.getBooleanExtra("com.galrilor.screebl.full.api.extra.IN_RANGE_STATUS", false)));

			// In range with no delay is satisfied and an out-of-range condition is not; a 60000 ms
			// delay is not met because the range was only just entered, and a bundle without the
			// keys, or none at all, gives unknown.
			assertEquals(QueryConditionReceiver.RESULT_CONDITION_SATISFIED, query(condition(true, 0)));
			assertEquals(QueryConditionReceiver.RESULT_CONDITION_UNSATISFIED, query(condition(false, 0)));
			assertEquals("not yet held that long", QueryConditionReceiver.RESULT_CONDITION_UNSATISFIED, query(condition(true, 60000)));
			assertEquals(QueryConditionReceiver.RESULT_CONDITION_UNKNOWN, query(new Bundle()));
			assertEquals(QueryConditionReceiver.RESULT_CONDITION_UNKNOWN, query(null));

			// With the Locale condition off, the flat reading (0, 0, 9.81) must take the service
			// out of range while sending no broadcast at all, the API one included, as the isEmpty
			// check shows.
			Host.prefs().edit().putBoolean("prefs_enable_locale_condition", false).commit();
			Host.host().clearBroadcastIntents();
			shadowOf(lSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(lAccelerometer)
					.setValues(new float[] {0f, 0f, 9.81f}).build(), lAccelerometer);
			ShadowLooper.idleMainLooper();
			assertFalse(ScreeblBackgroundService.isInRange());
			assertTrue("no requery while turned off", Host.host().getBroadcastIntents().isEmpty());
		} finally {
			// This sits in finally, so the service is set OFF and destroyed even when an assertion
			// fails.
			lService.setRunningState(ScreeblBackgroundService.RunningState.OFF);
			lController.destroy();
		}
	}
}
