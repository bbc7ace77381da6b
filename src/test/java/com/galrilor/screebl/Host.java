/*
 * Static helpers with which the Robolectric tests act as the device. They give access to the
 * application, its shadow, the default preferences and the sensor manager, and provide a polling
 * wait, a reset to a known device state, a key flattener for settings screens, and a fake
 * installed app for an intent. freshDevice must run before a test builds its service, because it
 * resets the service's statics and the conditions the service reads when it starts.
 */
package com.galrilor.screebl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.android.vending.billing.InAppBilling;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Android host's parts that the tests play. */
public final class Host {

	private Host() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static ShadowApplication host() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	public static SensorManager sensors() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Waits for the host's threads and main looper to bring the condition about. */
	public static void await(String pWhat, BooleanSupplier pCondition) throws InterruptedException {
		// The wait has a 15-second budget. The condition is checked before any sleep, so one that
		// already holds returns at once.
		long lEnd = System.currentTimeMillis() + 15000;
		while (!pCondition.getAsBoolean()) {
			// Once the budget is spent, the assertion fails the test with the given description.
			assertTrue("timed out waiting for " + pWhat, System.currentTimeMillis() < lEnd);
			Thread.sleep(20);
			// Work that other threads post to the main looper runs only when the looper is idled,
			// so every round idles it after sleeping.
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * A fresh device: accelerometer, proximity sensor and the battery's sticky broadcast, and none
	 * of the state an earlier run left in the service's statics or the store.
	 */
	public static void freshDevice(int pPlugged) {
		// Both sensors are added so that getDefaultSensor finds them when tests send accelerometer
		// and proximity events.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		// Sets a known normal UI mode instead of relying on the shadow's initial state.
		shadowOf((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
		// The broadcast is sticky, so a later read of the battery state gets this plug value; the
		// tests pass 0 for unplugged and BATTERY_PLUGGED_AC for plugged in.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, pPlugged));
		// These statics outlive a single test inside the same JVM, so each is reset explicitly.
		ScreeblBackgroundService.setConfigProvider(null);
		ScreeblBackgroundService.setLockTime(0);
		ScreeblBackgroundService.setLockTimeMultiplier(0);
		ScreeblBackgroundService.setScreenTurnedOffByAutoPocket(false);
		InAppBilling.clearPurchases();
	}

	/** The keys of a settings screen's rows, in their order. */
	public static List<String> keys(PreferenceGroup pGroup) {
		List<String> lKeys = new ArrayList<String>();
		for (int i = 0; i < pGroup.getPreferenceCount(); i++) {
			Preference lRow = pGroup.getPreference(i);
			// Groups are walked depth first and contribute no key of their own; for example, a
			// category holding a and b followed by row c gives [a, b, c].
			if (lRow instanceof PreferenceGroup) {
				lKeys.addAll(keys((PreferenceGroup) lRow));
			} else {
				lKeys.add(lRow.getKey());
			}
		}
		return lKeys;
	}

	/** An installed app handles this action for this scheme. */
	static void installHandler(String pAction, String pScheme) throws Exception {
		ComponentName lViewer = new ComponentName("com.example." + pScheme, "com.example.Handler");
		// The fake package is named after the scheme. The filter below carries CATEGORY_DEFAULT,
		// because implicit activity intents resolve only to activities that declare it.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(lViewer);
		IntentFilter lFilter = new IntentFilter(pAction);
		lFilter.addCategory(Intent.CATEGORY_DEFAULT);
		lFilter.addDataScheme(pScheme);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(lViewer, lFilter);
	}
}
