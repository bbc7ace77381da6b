/*
 * Drives the lite edition's smaller components one at a time: the settings reset activity, the
 * lock screen, the boot and package-change receivers, and the upgrade prompt. Each test builds or
 * calls its component and then checks what the host recorded: stored preferences, started
 * services, started activities, or whether the activity is finishing.
 */
package com.galrilor.screebl.lite;

import static com.galrilor.screebl.Host.app;
import static com.galrilor.screebl.Host.host;
import static com.galrilor.screebl.Host.prefs;
import static com.galrilor.screebl.lite.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.NotificationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/**
	 * The lite service the boot and upgrade receivers are expected to start.
	 */
	private final ComponentName mService = new ComponentName(app(), ScreeblService.class);

	@Test
	public void resetClearsSettingsAndEula() {
		prefs().edit().putString("prefs_axis_variance", "10.0").putBoolean("prefs_upgraded", true).commit();
		app().getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		Robolectric.buildActivity(ResetPrefsActivity.class).setup();
		// Reset leaves exactly two entries in the default preferences, one of them eula.accepted
		// stored as false, since the default of true would otherwise come back; the separate eula
		// file is emptied.
		assertEquals(2, prefs().getAll().size());
		assertFalse(prefs().getBoolean("eula.accepted", true));
		assertTrue(app().getSharedPreferences("eula", 0).getAll().isEmpty());
	}

	@Test
	public void lockScreenSwallowsInputUntilKilled() {
		ActivityController<ScreeblLockScreenActivity> lController = Robolectric.buildActivity(ScreeblLockScreenActivity.class).setup();
		Activity lLock = lController.get();
		// Touch, trackball and back key all return true, so the lock screen consumes input rather
		// than passing it on.
		assertTrue(lLock.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)));
		assertTrue(lLock.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 1f, 0)));
		assertTrue(lLock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Only a new intent carrying ACTION_KILL_LOCK_SCREEN finishes the activity; any other
		// action is ignored.
		lController.newIntent(new Intent("somethingElse"));
		assertFalse(lLock.isFinishing());
		lController.newIntent(new Intent(ScreeblLockScreenActivity.ACTION_KILL_LOCK_SCREEN));
		assertTrue(lLock.isFinishing());
	}

	@Test
	public void bootStartsServiceUnlessTurnedOff() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast reaches the receiver through the main looper, so idling is needed before
		// the started service is recorded.
		ShadowLooper.idleMainLooper();
		assertEquals(mService, host().getNextStartedService().getComponent());

		prefs().edit().putBoolean("prefs_enable_at_startup", false).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(host().getNextStartedService());
	}

	/** The system delivers a package broadcast to the receivers its manifest filter matches. */
	private void packageBroadcast(String pAction, String pPackage) {
		// The package travels in a package: data URI; the assertion proves the manifest routes
		// this action to RestartOnUpgradeReceiver before the receiver is called directly with the
		// same intent.
		Intent lIntent = new Intent(pAction, Uri.parse("package:" + pPackage));
		assertEquals(RestartOnUpgradeReceiver.class.getName(),
				app().getPackageManager().queryBroadcastReceivers(lIntent, 0).get(0).activityInfo.name);
		new RestartOnUpgradeReceiver().onReceive(app(), lIntent);
	}

	@Test
	public void reinstallOfScreeblRestartsService() {
		// Another package being added starts nothing; only a replacement of
		// com.galrilor.screebl.lite restarts the service.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
		assertNull(host().getNextStartedService());

		packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.galrilor.screebl.lite");
		assertEquals(mService, host().getNextStartedService().getComponent());
		NotificationManager lNm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification with id 55 is posted along with the restart.
		assertNull("the upgrade invitation ended in 2010", shadowOf(lNm).getNotification(55));
	}

	@Test
	public void upgradeInvitation() {
		Activity lUpgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		// The positive button opens a market search for the full edition and finishes; the
		// negative button opens nothing but also finishes.
		assertTrue(message(dialog()).toString().contains("3.0.0"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.galrilor.screebl.full", shadowOf(lUpgrade).getNextStartedActivity().getDataString());
		assertTrue(lUpgrade.isFinishing());

		Activity lDeclined = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(lDeclined).getNextStartedActivity());
		assertTrue(lDeclined.isFinishing());
	}
}
