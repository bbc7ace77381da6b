/*
 * Plays the device's side for the lite tests: it installs an orientation sensor, pushes pitch and
 * roll readings to registered listeners, and reads or taps the latest alert dialog.
 * addOrientationSensor must run before tilt, because tilt takes the first orientation sensor from
 * the list and fails on an empty one.
 */
package com.galrilor.screebl.lite;

import static com.galrilor.screebl.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The Android host's parts that the lite tests play: the orientation sensor and dialog taps. */
final class Host {

	private Host() {
	}

	/** The device has an orientation sensor. */
	static void addOrientationSensor() {
		shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	/** The orientation sensor reports this pitch and roll to every listener. */
	static void tilt(float pPitch, float pRoll) {
		SensorManager lMgr = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// The values follow orientation-sensor order: azimuth, pitch, roll, with azimuth held at
		// 0.
		shadowOf(lMgr).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(lMgr.getSensorList(Sensor.TYPE_ORIENTATION).get(0))
				.setValues(new float[] {0f, pPitch, pRoll}).build());
		// Idling the main looper lets work posted by listeners, or by a tapped button in click,
		// finish before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static CharSequence message(AlertDialog pDialog) {
		return shadowOf(pDialog).getMessage();
	}

	static void click(AlertDialog pDialog, int pWhich) {
		pDialog.getButton(pWhich).performClick();
		ShadowLooper.idleMainLooper();
	}
}
