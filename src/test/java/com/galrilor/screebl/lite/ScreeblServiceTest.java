/*
 * Robolectric tests that drive ScreeblService through tilts, settings, the keyguard, the call
 * state, screen and dock broadcasts and a local feed server, and judge it by two outputs: whether
 * the latest wake lock is held and which icon the NOTIF_ID_SCREEBL_ON notification shows.
 * startService adds an orientation sensor and sets a check frequency, then creates a fresh service
 * for each test, and stopService destroys it. The service reacts on its own schedule, so a change
 * that should happen is waited for with await and a condition, while a change that must not happen
 * gets a fixed sleep before the check.
 */
package com.galrilor.screebl.lite;

import static com.galrilor.screebl.Host.app;
import static com.galrilor.screebl.Host.await;
import static com.galrilor.screebl.Host.host;
import static com.galrilor.screebl.Host.prefs;
import static com.galrilor.screebl.lite.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import localhttp.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ScreeblServiceTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private ServiceController<ScreeblService> mController;
	private ScreeblService mService;
	private final NotificationManager mNm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void startService() {
		// The sensor and the check frequency are set before create(), so both are in place when
		// the service is created.
		addOrientationSensor();
		prefs().edit().putString("prefs_orientation_check_frequency", "20").commit();
		mController = Robolectric.buildService(ScreeblService.class).create();
		mService = mController.get();
	}

	@After
	public void stopService() {
		mController.destroy();
	}

	/**
	 * Only the latest wake lock ShadowPowerManager saw counts; the result is false when none was
	 * ever made or when it was released.
	 */
	private boolean locked() {
		PowerManager.WakeLock lLock = ShadowPowerManager.getLatestWakeLock();
		return lLock != null && lLock.isHeld();
	}

	private boolean shows(int pIcon) {
		Notification lNotification = shadowOf(mNm).getNotification(ScreeblService.NOTIF_ID_SCREEBL_ON);
		return lNotification != null && lNotification.icon == pIcon;
	}

	/**
	 * Passes only when lock and icon agree: held with the lock icon, or free with the no-lock
	 * icon, so a change that has reached only one of them does not pass.
	 */
	private void awaitKeptOn(boolean pOn) throws InterruptedException {
		int lIcon = pOn ? R.drawable.screenlocktrayicon_lock : R.drawable.screenlocktrayicon_nolock;
		await(pOn ? "screen kept on" : "screen let go", () -> locked() == pOn && shows(lIcon));
	}

	@Test
	public void keepsScreenOnInsideBands() throws Exception {
		await("idle notification", () -> shows(R.drawable.screenlocktrayicon_nolock));
		tilt(-45f, 10f);
		awaitKeptOn(true);
		tilt(0f, 0f);
		awaitKeptOn(false);
	}

	@Test
	public void rangeBands() throws Exception {
		float[][] lInside = {{-45f, 10f}, {-120f, 10f}, {5f, 45f}, {-175f, 45f}, {10f, -45f}, {-170f, -45f}};
		float[][] lOutside = {{-3f, 0f}, {-45f, 35f}, {-178f, 0f}, {0f, 95f}, {40f, 45f}};
		// Pairs are pitch then roll, as the failure message below names them; a flat tilt after
		// each one makes the next start from a free lock.
		for (float[] lTilt : lInside) {
			tilt(lTilt[0], lTilt[1]);
			awaitKeptOn(true);
			tilt(0f, 0f);
			awaitKeptOn(false);
		}
		// An unchanged lock cannot be awaited, so each outside tilt gets a fixed 100 ms before the
		// check; none goes back to flat in between, because none of them should take the lock.
		for (float[] lTilt : lOutside) {
			tilt(lTilt[0], lTilt[1]);
			Thread.sleep(100);
			assertFalse("pitch " + lTilt[0] + " roll " + lTilt[1], locked());
		}
		// (-120, 10) was kept on in lInside; with prefs_orientation_invert false the same tilt
		// must leave the lock free, so the upside-down bands depend on that setting.
		prefs().edit().putBoolean("prefs_orientation_invert", false).commit();
		tilt(-120f, 10f);
		Thread.sleep(100);
		assertFalse("upside down is off", locked());
	}

	@Test
	public void letsGoUnderKeyguard() throws Exception {
		tilt(-45f, 10f);
		awaitKeptOn(true);
		// The tilt stays inside a band, so the keyguard's restricted input mode alone must release
		// the lock.
		shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		awaitKeptOn(false);
	}

	@Test
	public void stillnessWarnsThenLetsGo() throws Exception {
		prefs().edit().putBoolean("prefs_stillness_check", true).putString("prefs_stillness_timeout", "0").commit();
		tilt(-45f, 10f);
		awaitKeptOn(true);
		// The order checked is: held, then still held while the timeout icon shows, then released.
		await("stillness warning", () -> locked() && shows(R.drawable.screenlocktrayicon_timeout));
		await("stillness timeout", () -> !locked());
		tilt(-50f, 10f);
		awaitKeptOn(true);
	}

	@Test
	public void inCallSettings() throws Exception {
		TelephonyManager lTm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(lTm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

		prefs().edit().putString("prefs_status_during_call", ScreeblService.PREFS_IN_CALL_ENABLED).commit();
		awaitKeptOn(true); // flat, but in a call

		prefs().edit().putString("prefs_status_during_call", ScreeblService.PREFS_IN_CALL_DISABLED).commit();
		tilt(-45f, 10f);
		awaitKeptOn(false);

		prefs().edit().putString("prefs_status_during_call", ScreeblService.PREFS_IN_CALL_DISABLED_AT_EAR).commit();
		// At the ear the lock icon shows and an ACTION_DIAL broadcast goes out, yet no wake lock
		// is held.
		await("dial-out screen", () -> shows(R.drawable.screenlocktrayicon_lock)
				&& host().getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_DIAL.equals(i.getAction())));
		assertFalse("at the ear no wake lock is taken", locked());
		tilt(5f, 45f); // landscape does not count at the ear
		await("idle at the ear", () -> shows(R.drawable.screenlocktrayicon_nolock));

		// The (5, 45) tilt left in place is inside a band when no call is on, so ending the call
		// takes the lock again.
		shadowOf(lTm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		awaitKeptOn(true);
	}

	@Test
	public void screenOffAndDockingPark() throws Exception {
		SensorManager lSm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// Screen off parks the service: isScreenOff turns true and its sensor listener is removed;
		// screen on undoes both, and a desk dock and undock below do the same.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		await("parked", () -> mService.isScreenOff() && !shadowOf(lSm).hasListener(mService));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		await("woken", () -> !mService.isScreenOff() && shadowOf(lSm).hasListener(mService));

		app().sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
		await("docked", () -> mService.isScreenOff() && !shadowOf(lSm).hasListener(mService));
		app().sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
		await("undocked", () -> !mService.isScreenOff() && shadowOf(lSm).hasListener(mService));
		tilt(-45f, 10f);
		awaitKeptOn(true);

		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		await("parked again", () -> mService.isScreenOff() && !shadowOf(lSm).hasListener(mService));
		mController.destroy();
		assertFalse("destroyed while parked: the sensor stays let go", shadowOf(lSm).hasListener(mService));
	}

	@Test
	public void unreadableSettingWaitsBetweenFailedPasses() throws Exception {
		FlurryAgent.events.clear();
		// An empty axis variance is the unreadable setting; each failed pass logs an
		// UnknownErrorThrownInService event.
		prefs().edit().putString("prefs_axis_variance", "").commit();
		Thread.sleep(500);
		// The list is copied first because the service can add events while the count runs.
		long lErrors = new ArrayList<>(FlurryAgent.events).stream().filter(e -> e.getKey().equals("UnknownErrorThrownInService")).count();
		// At least one failure, but fewer than five in 500 ms, shows that failed passes wait
		// between tries instead of repeating at once.
		assertTrue(lErrors + " failed passes in half a second", lErrors > 0 && lErrors < 5);
	}

	@Test
	public void newVideoIsNotifiedOnce() throws Exception {
		File lFeed = mFolder.newFile("feed.xml");
		HttpServer lServer = FileServer.start(mFolder.getRoot(), 0);
		System.setProperty(ScreeblUtility.FEED_URL_PROPERTY, "http://127.0.0.1:" + lServer.getAddress().getPort() + "/feed.xml");
		try {
			lFeed.delete(); // the feed cannot be had
			// Advancing five minutes runs the scheduled check; the sleep gives the fetch time, and
			// the second idle runs any work then waiting on the main looper.
			ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			assertNull(shadowOf(mNm).getNotification(ScreeblService.NOTIF_ID_SCREEBL_NEW_VIDEO));

			// Of the two entries, the later published one, newest, is the video the notification
			// must open.
			Files.writeString(lFeed.toPath(), "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\">"
					+ "<entry><yt:videoId>older</yt:videoId><published>2012-01-01T00:00:00+00:00</published></entry>"
					+ "<entry><yt:videoId>newest</yt:videoId><published>2013-05-01T00:00:00+00:00</published></entry></feed>");
			ShadowLooper.idleMainLooper(10, TimeUnit.HOURS); // the failed check scheduled the next
			await("video notification", () -> shadowOf(mNm).getNotification(ScreeblService.NOTIF_ID_SCREEBL_NEW_VIDEO) != null);
			Notification lNotification = shadowOf(mNm).getNotification(ScreeblService.NOTIF_ID_SCREEBL_NEW_VIDEO);
			assertEquals("vnd.youtube:newest", shadowOf(lNotification.contentIntent).getSavedIntent().getDataString());

			// Running the check again on the same feed after a cancel must post nothing, because
			// newest was already notified.
			mNm.cancel(ScreeblService.NOTIF_ID_SCREEBL_NEW_VIDEO);
			mService.mNewVideoRunnable.run();
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			assertNull("notified once", shadowOf(mNm).getNotification(ScreeblService.NOTIF_ID_SCREEBL_NEW_VIDEO));
		} finally {
			lServer.stop(0);
			System.clearProperty(ScreeblUtility.FEED_URL_PROPERTY);
		}
	}
}
