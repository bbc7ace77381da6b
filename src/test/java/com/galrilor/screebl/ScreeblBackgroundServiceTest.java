/*
 * Robolectric tests that drive ScreeblBackgroundService by calling onStartCommand directly and by
 * feeding it fake sensor events, broadcasts and settings. They read its effects from shadows: the
 * latest wake lock, the notification's icon and views, scheduled alarms, started services and
 * activities, toasts and preferences. Each test starts from freshDevice and ends by forcing the
 * service off and out of range before destroying it. Network tests serve a file from a temporary
 * folder over a local HttpServer and point the feed or status URL property at it, clearing the
 * property afterwards.
 */
package com.galrilor.screebl;

import static com.galrilor.screebl.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrilor.screebl.ScreeblBackgroundService.RunningState;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import localhttp.FileServer;

@RunWith(RobolectricTestRunner.class)
public class ScreeblBackgroundServiceTest {

	/**
	 * The ids under which the service posts its status and new-video notifications; they must
	 * match the service's own.
	 */
	private static final int NOTIFICATION = 9656439;
	private static final int NOTIF_NEW_VIDEO = 9656457;
	/**
	 * Standard gravity in m/s², the scale for the fake accelerometer readings.
	 */
	private static final float G = 9.81f;

	/**
	 * Holds the files each network test serves; JUnit deletes the folder after the test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private ServiceController<ScreeblBackgroundService> mController;
	private ScreeblBackgroundService mService;
	private final NotificationManager mNm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void createService() {
		// The reset comes before the service is built, so create(), which runs onCreate, already
		// sees the fresh statics and battery state.
		freshDevice(0);
		mController = Robolectric.buildService(ScreeblBackgroundService.class).create();
		mService = mController.get();
		// Written after create and before any start command.
		prefs().edit().putString("prefs_orientation_check_frequency", "0").commit();
	}

	@After
	public void destroyService() {
		// The running state and the in-range flag are read statically, so they are cleared here to
		// keep the next test from inheriting them.
		mService.setRunningState(RunningState.OFF);
		mService.setInRange(false);
		mController.destroy();
	}

	private int send(Intent pIntent) {
		// Calls onStartCommand directly with flags 0 and start id 1, then idles the main looper so
		// work the service posted is done before the asserts.
		int lResult = mService.onStartCommand(pIntent, 0, 1);
		ShadowLooper.idleMainLooper();
		return lResult;
	}

	private int send(String pAction) {
		return send(new Intent(pAction));
	}

	/** The host hands the service the intents it started for itself. */
	private void deliverStartedServices() {
		// Service starts that happen inside the service or its receivers are only recorded by
		// Robolectric. This drains that queue and hands this service's own intents back to it;
		// intents for other services, such as StatusService, are dropped.
		for (Intent lIntent; (lIntent = host().getNextStartedService()) != null;) {
			if (lIntent.getComponent().getClassName().equals(ScreeblBackgroundService.class.getName())) {
				send(lIntent);
			}
		}
	}

	private static void broadcast(Intent pIntent) {
		app().sendBroadcast(pIntent);
		// Robolectric delivers broadcasts through the main looper, so they reach receivers only
		// once it is idled.
		ShadowLooper.idleMainLooper();
	}

	private void accelerate(float pX, float pY, float pZ) {
		Sensor lAccelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The event goes to every listener registered for the accelerometer, and the idle then
		// runs whatever the service posted in response.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(lAccelerometer)
				.setValues(new float[] {pX, pY, pZ}).build(), lAccelerometer);
		ShadowLooper.idleMainLooper();
	}

	/** The phone is held facing the user, tilted back by this many degrees from upright. */
	private void tilt(double pDegrees) {
		// With G of 9.81: tilt(0) gives y 9.81 and z 0 (upright); tilt(45) gives y and z about
		// 6.94 each; tilt(90) gives z 9.81 (lying on its back).
		double lRadians = Math.toRadians(90 - pDegrees);
		accelerate(0f, (float) (G * Math.cos(lRadians)), (float) (G * Math.sin(lRadians)));
	}

	private void proximity(float pDistance) {
		Sensor lProximity = sensors().getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// No idle here; callers follow with an accelerometer event, which idles. The tests use 0
		// for near and 5 for far.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(lProximity)
				.setValues(new float[] {pDistance}).build(), lProximity);
	}

	private static boolean locked() {
		// Here "locked" means the service holds a wake lock, keeping the screen on; the result is
		// false before any lock has been created.
		PowerManager.WakeLock lLock = ShadowPowerManager.getLatestWakeLock();
		return lLock != null && lLock.isHeld();
	}

	private int icon() {
		// Expects the service's status notification to be posted already.
		return shadowOf(mNm).getNotification(NOTIFICATION).icon;
	}

	private Intent alarm(Class<?> pReceiver) {
		// Returns the first scheduled alarm whose PendingIntent targets the receiver class, or
		// null once that alarm has been cancelled.
		for (ShadowAlarmManager.ScheduledAlarm lAlarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent lIntent = shadowOf(lAlarm.operation).getSavedIntent();
			if (lIntent.getComponent().getClassName().equals(pReceiver.getName())) {
				return lIntent;
			}
		}
		return null;
	}

	@Test
	public void startPauseResumeStopAndTheScreen() {
		// Later asserts compare English resource and toast text, so the default locale must be
		// English.
		assertEquals("no language override: the device's locale stays", "en", Locale.getDefault().getLanguage());
		List<RunningState> lTold = new ArrayList<RunningState>();
		// The listener records every state reported while it is registered; the expected list
		// fixes the order, OFF then ON.
		ScreeblBackgroundService.RunningStateListener lListener = lTold::add;
		ScreeblBackgroundService.registerRunningStateListener(lListener);
		assertEquals(Service.START_STICKY, send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE));
		ScreeblBackgroundService.unregisterRunningStateListener(lListener);
		assertEquals(List.of(RunningState.OFF, RunningState.ON), lTold);
		assertEquals("ON", prefs().getString("com.galrilor.screebl.runningState", null));

		// Tilted 45 degrees back is in range, so the wake lock is held and the "on" icon shows;
		// upright (0) is out of range, so the lock is released.
		tilt(45);
		assertTrue(locked());
		assertTrue(ScreeblBackgroundService.isInRange());
		assertEquals(R.drawable.notification_on, icon());
		tilt(0);
		assertFalse(locked());
		assertFalse(ScreeblBackgroundService.isInRange());
		assertEquals(R.drawable.notification_off, icon());

		// Colour "3" picks the icon variant notification_on_3, and the toast setting makes the
		// service show the active title.
		prefs().edit().putString("prefs_notif_color", "3").putBoolean("prefs_enable_toast_notif", true).commit();
		tilt(45);
		assertEquals(R.drawable.notification_on_3, icon());
		assertEquals(app().getString(R.string.notif_screebl_active_title), ShadowToast.getTextOfLatestToast());
		// With the keyguard in restricted input mode, the service lets go of the wake lock even
		// though the phone is tilted into range.
		shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		tilt(46);
		assertFalse("let go under the keyguard", locked());

		// Pausing returns START_NOT_STICKY and unregisters the sensor listener; resuming registers
		// it again.
		assertEquals(Service.START_NOT_STICKY, send(ScreeblBackgroundService.ACTION_PAUSE_BACKGROUND_SERVICE));
		assertEquals(RunningState.PAUSED, ScreeblBackgroundService.getRunningState());
		assertFalse(shadowOf(sensors()).hasListener(mService));
		send(ScreeblBackgroundService.ACTION_RESUME_BACKGROUND_SERVICE);
		assertEquals(RunningState.ON, ScreeblBackgroundService.getRunningState());
		assertTrue(shadowOf(sensors()).hasListener(mService));
		assertEquals(Service.START_NOT_STICKY, send(ScreeblBackgroundService.ACTION_STOP_BACKGROUND_SERVICE));
		assertEquals(RunningState.OFF, ScreeblBackgroundService.getRunningState());
		assertTrue(shadowOf(mService).isStoppedBySelf());
	}

	@Test
	public void startCommandRouting() {
		// An unknown action changes nothing and stays sticky, while an intent with no action stops
		// the service.
		assertEquals(Service.START_STICKY, send("some.other.action"));
		assertEquals(RunningState.OFF, ScreeblBackgroundService.getRunningState());
		assertFalse(shadowOf(mService).isStoppedBySelf());

		assertEquals(Service.START_STICKY, send(ScreeblBackgroundService.ACTION_START_MONITOR_SERVICE));
		assertTrue(shadowOf(sensors()).hasListener(mService));
		assertEquals(Service.START_NOT_STICKY, send(ScreeblBackgroundService.ACTION_STOP_MONITOR_SERVICE));
		assertFalse(shadowOf(sensors()).hasListener(mService));
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		// A stop-monitor request has no effect while the service is running: the listener stays
		// and the result is sticky.
		assertEquals("monitoring stays while running", Service.START_STICKY, send(ScreeblBackgroundService.ACTION_STOP_MONITOR_SERVICE));
		assertTrue(shadowOf(sensors()).hasListener(mService));

		// ACTION_PRIME leaves the service with an initialized config provider.
		assertEquals(Service.START_STICKY, send(ScreeblBackgroundService.ACTION_PRIME));
		assertTrue(ScreeblBackgroundService.getConfigProvider().isInitialized());

		assertEquals(Service.START_NOT_STICKY, send(new Intent()));
		assertTrue("no action stops the service", shadowOf(mService).isStoppedBySelf());
		// A null intent also returns START_NOT_STICKY.
		assertEquals(Service.START_NOT_STICKY, mService.onStartCommand(null, 0, 2));
	}

	@Test
	public void inRangeBranches() throws Exception {
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		// Successive readings always differ a little from the one before (3, 45, 46, 0.1 offsets),
		// so no two events in a row are identical.
		tilt(3);
		assertFalse("under the lower bound", ScreeblBackgroundService.isInRange());
		tilt(45);
		assertTrue(ScreeblBackgroundService.isInRange());

		prefs().edit().putBoolean("prefs_use_proximity", true).commit();
		// Each proximity change is followed by an accelerometer event, and the range is read after
		// that event; near while upright takes the phone out of range.
		proximity(0f);
		tilt(46);
		assertFalse("close in portrait", ScreeblBackgroundService.isInRange());
		proximity(5f);
		tilt(45);
		assertTrue(ScreeblBackgroundService.isInRange());

		// Lying on its side is out of range; with bed reading on, it counts as in range while
		// auto-rotation is off, and as out again once ACCELEROMETER_ROTATION is 1.
		accelerate(G, 0f, 0f); // lying on its side
		assertFalse(ScreeblBackgroundService.isInRange());
		prefs().edit().putBoolean("prefs_bed_reading", true).commit();
		accelerate(G, 0.1f, 0f);
		assertTrue("bed reading while rotation is locked", ScreeblBackgroundService.isInRange());
		Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		accelerate(G, 0f, 0.1f);
		assertFalse(ScreeblBackgroundService.isInRange());

		// During an off-hook call the in-call setting decides: "off" forces out of range even at
		// 45 degrees, "locked on" forces in range even upright, and the speaker-only choice
		// applies only while speakerphone is on.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		prefs().edit().putString("prefs_in_call_behavior", "pref_in_call_off").commit();
		tilt(45);
		assertFalse("off in calls", ScreeblBackgroundService.isInRange());
		prefs().edit().putString("prefs_in_call_behavior", "pref_in_call_screen_locked_on").commit();
		tilt(0);
		assertTrue("on in calls", ScreeblBackgroundService.isInRange());
		prefs().edit().putString("prefs_in_call_behavior", "pref_in_call_screen_locked_on_in_speaker_calls").commit();
		tilt(1);
		assertFalse(ScreeblBackgroundService.isInRange());
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
		tilt(0);
		assertTrue("on in speaker calls", ScreeblBackgroundService.isInRange());
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);

		// A daydream, or an S-View cover reported closed, keeps the phone out of range until the
		// matching broadcast ends that state.
		broadcast(new Intent("android.intent.action.DREAMING_STARTED"));
		tilt(45);
		assertFalse("daydream", ScreeblBackgroundService.isInRange());
		broadcast(new Intent("android.intent.action.DREAMING_STOPPED"));
		tilt(46);
		assertTrue(ScreeblBackgroundService.isInRange());
		broadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", false));
		tilt(45);
		assertFalse("S-View cover closed", ScreeblBackgroundService.isInRange());
		broadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", true));

		// A running lock time keeps the phone in range even when it is upright.
		ScreeblBackgroundService.setLockTime(10);
		tilt(0);
		assertTrue("locked on", ScreeblBackgroundService.isInRange());
	}

	@Test
	public void stillnessLetsGo() throws Exception {
		// A one-unit stillness timeout with threshold 0.1; the loop repeats the identical reading
		// every 300 ms, up to about 3 seconds, until the service lets go.
		prefs().edit().putString("prefs_stillness_timeout", "1").putString("prefs_stillness_threshold", "0.1").commit();
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		tilt(45);
		assertTrue(locked());
		for (int i = 0; i < 10 && locked(); i++) {
			Thread.sleep(300);
			tilt(45);
		}
		assertFalse(locked());
		// Release because of stillness gets its own icon, and any distinct reading takes the wake
		// lock again.
		assertEquals(R.drawable.notification_stillness, icon());
		Thread.sleep(300);
		accelerate(1f, 5f, 8f); // moved
		assertTrue(locked());
	}

	private static int wakeLevel() {
		// Keeps the low 16 bits of the lock's flags, which hold the wake level in PowerManager, so
		// that option bits above them do not spoil the comparison.
		return (Integer) ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags") & 0xffff;
	}

	@Test
	public void wakeLevelChangeTakesANewLockAndLetsTheOldOneGo() {
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		tilt(45);
		PowerManager.WakeLock lHeld = ShadowPowerManager.getLatestWakeLock();
		// A level change while the lock is held takes a new lock at the new level and releases the
		// old one; a change while nothing is held applies to the next lock taken.
		prefs().edit().putString("prefs_wake_level", "SCREEN_DIM_WAKE_LOCK").commit();
		tilt(46);
		assertFalse("the old lock is let go", lHeld.isHeld());
		assertTrue(locked());
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, wakeLevel());

		tilt(0);
		prefs().edit().putString("prefs_wake_level", "FULL_WAKE_LOCK").commit();
		tilt(45);
		assertTrue(locked());
		assertEquals("changed while not held", PowerManager.FULL_WAKE_LOCK, wakeLevel());
	}

	@Test
	public void appsThatKeepTheirOwnTimeout() throws Exception {
		ActivityManager.RunningTaskInfo lTask = new ActivityManager.RunningTaskInfo();
		lTask.baseActivity = new ComponentName("com.example.reader", "com.example.reader.Main");
		// The foreground task's base package decides; the exception list uses the ";" format that
		// AppSelectPreference stores.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(lTask));
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		prefs().edit().putString("prefs_app_exceptions", "com.example.other;com.example.reader").commit();
		tilt(45);
		assertFalse(locked());
		assertEquals(R.drawable.notification_off, icon());
		prefs().edit().putString("prefs_app_exceptions", "com.example.other").commit();
		tilt(45);
		assertTrue(locked());
	}

	private String lockButton() {
		Notification lNotification = shadowOf(mNm).getNotification(NOTIFICATION);
		// The RemoteViews are inflated into a throwaway FrameLayout, so that the button's
		// displayed text can be read.
		return ((TextView) lNotification.contentView.apply(app(), new FrameLayout(app())).findViewById(R.id.notification_toggle_lock)).getText().toString();
	}

	private int lockProgress() {
		Notification lNotification = shadowOf(mNm).getNotification(NOTIFICATION);
		return ((ProgressBar) lNotification.contentView.apply(app(), new FrameLayout(app())).findViewById(R.id.notification_toggle_lock_status)).getProgress();
	}

	@Test
	public void lockButtonCyclesAndCountsDown() {
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		// Each tap moves the lock time one step, 10, 20, 30 and then 0, and 0 also cancels the
		// countdown alarm.
		Intent lTap = new Intent(ScreeblBackgroundService.ACTION_LOCK).putExtra(ScreeblBackgroundService.ACTION_LOCK_EXTRA_LENGTH, 1L);
		for (int lMinutes : new int[] {10, 20, 30}) {
			send(lTap);
			assertEquals(lMinutes, ScreeblBackgroundService.getLockTime());
			assertEquals(lMinutes + " min", lockButton());
			assertEquals(lMinutes, lockProgress());
			assertNotNull(alarm(ScreeblLockAlarmReceiver.class));
		}
		send(lTap);
		assertEquals(0, ScreeblBackgroundService.getLockTime());
		assertEquals(app().getString(R.string.notif_lock_off), lockButton());
		assertNull(alarm(ScreeblLockAlarmReceiver.class));

		send(lTap);
		// A tick takes one off the lock time, so 10 becomes 9; the next tap then moves to the step
		// after 10, which is 20, rather than starting over.
		send(ScreeblBackgroundService.ACTION_LOCK_TICK);
		assertEquals(9, ScreeblBackgroundService.getLockTime());
		assertEquals("9 min", lockButton());
		send(lTap);
		assertEquals("a tap after a tick goes on to the next step", 20, ScreeblBackgroundService.getLockTime());
		ScreeblBackgroundService.setLockTime(1);
		// A tick from 1 reaches 0, which clears the multiplier, resets the button and cancels the
		// alarm.
		send(ScreeblBackgroundService.ACTION_LOCK_TICK);
		assertEquals(0, ScreeblBackgroundService.getLockTime());
		assertEquals(0, ScreeblBackgroundService.getLockTimeMultiplier());
		assertEquals(app().getString(R.string.notif_lock_off), lockButton());
		assertNull(alarm(ScreeblLockAlarmReceiver.class));
	}

	@Test
	public void dockPowerAndScreenPauseAndResume() {
		// Power and dock events reach the service as started-service intents, so
		// deliverStartedServices is needed for them to take effect; screen on and off act
		// directly.
		prefs().edit().putBoolean("prefs_disable_when_plugged_in", true).putBoolean("prefs_disable_when_docked", true)
				.putString("prefs_timeout", "60000").commit();
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		deliverStartedServices();
		assertEquals(RunningState.PAUSED, ScreeblBackgroundService.getRunningState());
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		deliverStartedServices();
		assertEquals(RunningState.ON, ScreeblBackgroundService.getRunningState());

		broadcast(new Intent("android.intent.action.DOCK_EVENT").putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		deliverStartedServices();
		assertEquals(RunningState.PAUSED, ScreeblBackgroundService.getRunningState());
		broadcast(new Intent("android.intent.action.DOCK_EVENT").putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
		deliverStartedServices();
		assertEquals(RunningState.ON, ScreeblBackgroundService.getRunningState());

		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(RunningState.PAUSED, ScreeblBackgroundService.getRunningState());
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 5000);
		// When the screen comes back on, the system screen-off timeout set to 5000 is replaced by
		// the configured 60000.
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(RunningState.ON, ScreeblBackgroundService.getRunningState());
		assertEquals(60000, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

		prefs().edit().putString("prefs_auto_pocket", "2000").commit();
		// A screen-off caused by the pocket lock pauses the service only after the auto-pocket
		// delay, so the looper is run ahead 2 seconds.
		ScreeblBackgroundService.setScreenTurnedOffByAutoPocket(true);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("the pocket lock pauses later", RunningState.ON, ScreeblBackgroundService.getRunningState());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(RunningState.PAUSED, ScreeblBackgroundService.getRunningState());

		// The sticky battery broadcast now reports AC power, so a fresh start begins paused.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		assertEquals("plugged in at the start", RunningState.PAUSED, ScreeblBackgroundService.getRunningState());
	}

	private HttpServer serve(String pFile, String pContent, String pProperty) throws Exception {
		Files.writeString(new File(mFolder.getRoot(), pFile).toPath(), pContent);
		// Port 0 lets the server take any free port. The caller must stop the server and clear the
		// property, as the tests do in finally.
		HttpServer lServer = FileServer.start(mFolder.getRoot(), 0);
		System.setProperty(pProperty, "http://127.0.0.1:" + lServer.getAddress().getPort() + "/" + pFile);
		return lServer;
	}

	/** The host runs the status service for the intent the ping started. */
	private void runStatusService(Intent pIntent) {
		// Calls onHandleIntent on the test thread, bypassing the IntentService worker, so the
		// fetch has finished when it returns; the idle then delivers anything posted to the main
		// looper.
		Robolectric.buildService(StatusService.class, pIntent).create().get().onHandleIntent(pIntent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pingRestartsSensorsAndCarriesOutTheRemoteStatus() throws Exception {
		HttpServer lServer = serve("status.json", "{\"intent\": {\"id\": \"7\", \"action\": \"com.galrilor.screebl.expire\","
				+ " \"targetClass\": \"com.galrilor.screebl.ScreeblBackgroundService\", \"extras\": {\"expiredVersion\": \"300\"}}}",
				StatusService.STATUS_URL_PROPERTY);
		try {
			send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
			// Dropping the listener stands in for sensors that have gone stale; a ping with the
			// ping setting on registers it again and schedules the next ping alarm.
			sensors().unregisterListener(mService); // the sensors went stale
			prefs().edit().putString("prefs_ping", "1").commit();
			send(ScreeblBackgroundService.ACTION_PING);
			assertTrue(shadowOf(sensors()).hasListener(mService));
			assertNotNull(alarm(ScreeblPingAlarmReceiver.class));

			// The first ping also starts a status check, and the served status names an expire
			// intent for this service carrying expiredVersion "300".
			Intent lCheck = host().getNextStartedService();
			assertEquals(StatusService.ACTION_CHECK_STATUS, lCheck.getAction());
			runStatusService(lCheck);
			deliverStartedServices();
			assertEquals("Version Expired", ShadowToast.getTextOfLatestToast());
			assertEquals(300, prefs().getLong("expiredVersion", 0));

			send(ScreeblBackgroundService.ACTION_PING);
			// A second ping right away starts no status check.
			assertNull("the status is checked once a day", host().getNextStartedService());
		} finally {
			lServer.stop(0);
			System.clearProperty(StatusService.STATUS_URL_PROPERTY);
		}
	}

	@Test
	public void statusServiceAnswers() throws Exception {
		List<Object> lResults = new ArrayList<Object>();
		// With a null handler the ResultReceiver calls onReceiveResult directly inside send, so
		// results are in the list as soon as the service returns.
		ResultReceiver lReceiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int pCode, Bundle pData) {
				lResults.add(pCode);
				lResults.add(pData);
			}
		};
		Intent lCheck = new Intent(StatusService.ACTION_CHECK_STATUS).putExtra(StatusService.EXTRA_RESULT_RECEIVER, lReceiver);
		HttpServer lServer = serve("status.json", "{\"intent\": {\"id\": \"8\", \"broadcast\": true, \"action\": \"com.example.HELLO\"}}",
				StatusService.STATUS_URL_PROPERTY);
		try {
			runStatusService(lCheck);
			assertEquals(0, lResults.get(0));
			Bundle lStatus = (Bundle) lResults.get(1);
			assertEquals("8", lStatus.getString("intent.id"));
			assertTrue(lStatus.getBoolean("intent.broadcast"));
			assertEquals("com.example.HELLO", lStatus.getString("intent.action"));

			// A missing file produces an HTTP error status, which the service reports as code 1.
			System.setProperty(StatusService.STATUS_URL_PROPERTY, "http://127.0.0.1:" + lServer.getAddress().getPort() + "/missing.json");
			lResults.clear();
			runStatusService(lCheck);
			assertEquals(1, lResults.get(0));
		} finally {
			lServer.stop(0);
			System.clearProperty(StatusService.STATUS_URL_PROPERTY);
		}
	}

	@Test
	public void expireIntentRecordsOnlyThisVersionOrNewer() {
		// Only versions equal to or newer than the running one are recorded, so "299" leaves the
		// preference at 0 and "301" is stored.
		send(new Intent(ScreeblBackgroundService.ACTION_EXPIRE).putExtra("expiredVersion", "299"));
		assertEquals(0, prefs().getLong("expiredVersion", 0));
		send(new Intent(ScreeblBackgroundService.ACTION_EXPIRE).putExtra("expiredVersion", "301"));
		assertEquals(301, prefs().getLong("expiredVersion", 0));
	}

	@Test
	public void newVideoIsNotifiedOnce() throws Exception {
		HttpServer lServer = serve("feed.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\">"
				+ "<entry><yt:videoId>fresh</yt:videoId><published>2014-02-01T00:00:00+00:00</published></entry></feed>",
				com.galrilor.screebl.lite.ScreeblUtility.FEED_URL_PROPERTY);
		try {
			send(ScreeblBackgroundService.ACTION_CHECK_FOR_NEW_VIDEO);
			// The check runs off the main thread, so the test polls until the notification
			// appears.
			await("video notification", () -> shadowOf(mNm).getNotification(NOTIF_NEW_VIDEO) != null);
			Notification lNotification = shadowOf(mNm).getNotification(NOTIF_NEW_VIDEO);
			// The notification opens the video by its id, and another feed check is scheduled.
			assertEquals("vnd.youtube:fresh", shadowOf(lNotification.contentIntent).getSavedIntent().getDataString());
			assertNotNull(alarm(ScreeblVideoCheckAlarmReceiver.class));

			mNm.cancel(NOTIF_NEW_VIDEO);
			send(ScreeblBackgroundService.ACTION_CHECK_FOR_NEW_VIDEO);
			// A second check for the same id must post nothing; there is no state to poll for, so
			// the test waits a fixed 500 ms.
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			assertNull(shadowOf(mNm).getNotification(NOTIF_NEW_VIDEO));
		} finally {
			lServer.stop(0);
			System.clearProperty(com.galrilor.screebl.lite.ScreeblUtility.FEED_URL_PROPERTY);
		}
	}

	@Test
	public void autoPocketLocksAndWakes() throws Exception {
		prefs().edit().putBoolean("prefs_use_proximity", true).putString("prefs_auto_pocket", "1")
				.putString("prefs_orientation_check_frequency", "60000").commit();
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		proximity(0f);
		// Waits just over half a second after the proximity change before sending the reading.
		Thread.sleep(510);
		// A negative y means upside down; together with near proximity this triggers the pocket
		// action.
		accelerate(0f, -6f, 6f); // upside down, close
		Intent lInvite = host().getNextStartedActivity();
		// Without device admin the service opens the admin invitation instead of locking the
		// screen.
		assertEquals("not yet admin: invited", DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lInvite.getAction());
		assertFalse(ScreeblBackgroundService.isScreenTurnedOffByAutoPocket());

		DevicePolicyManager lDpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(lDpm).setActiveAdmin(new ComponentName(app(), ScreeblBackgroundService.ScreeblDeviceAdminReceiver.class));
		// With the receiver active as device admin, the next reading locks the screen, and no
		// second invitation follows.
		accelerate(0f, -6f, 6.1f);
		assertTrue("locked", ScreeblBackgroundService.isScreenTurnedOffByAutoPocket());
		assertNull("invited once", host().getNextStartedActivity());

		proximity(5f);
		// Far and right side up wakes the phone and leaves no wake lock held.
		accelerate(0f, 6f, 6f); // right side up, far
		assertFalse("woken", ScreeblBackgroundService.isScreenTurnedOffByAutoPocket());
		assertFalse(locked());
	}

	@Test
	public void unmutesAtTheEarInSpeakerCalls() throws Exception {
		prefs().edit().putBoolean("prefs_use_proximity", true).putBoolean("prefs_unmute_at_ear", true).commit();
		send(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		AudioManager lAudio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		lAudio.setSpeakerphoneOn(true);
		lAudio.setMicrophoneMute(true);
		// In a speaker call, holding the phone near the ear turns speakerphone off and unmutes the
		// microphone; moving it away restores both.
		proximity(0f);
		Thread.sleep(510);
		tilt(45);
		assertFalse(lAudio.isSpeakerphoneOn());
		assertFalse(lAudio.isMicrophoneMute());
		proximity(5f);
		Thread.sleep(510);
		tilt(46);
		assertTrue(lAudio.isSpeakerphoneOn());
		assertTrue(lAudio.isMicrophoneMute());
	}

	@Test
	public void alarmReceiversHandTheirActionToTheService() {
		// Each receiver passes its own action on to the service, whatever action it received.
		new ScreeblPingAlarmReceiver().onReceive(app(), new Intent("nothing"));
		assertEquals(ScreeblBackgroundService.ACTION_PING, host().getNextStartedService().getAction());
		new ScreeblVideoCheckAlarmReceiver().onReceive(app(), new Intent("nothing"));
		assertEquals(ScreeblBackgroundService.ACTION_CHECK_FOR_NEW_VIDEO, host().getNextStartedService().getAction());
		new ScreeblLockAlarmReceiver().onReceive(app(), new Intent("nothing"));
		Intent lTick = host().getNextStartedService();
		assertEquals(ScreeblBackgroundService.ACTION_LOCK_TICK, lTick.getAction());
		assertEquals(ScreeblBackgroundService.class.getName(), lTick.getComponent().getClassName());
	}

	@Test
	public void deviceAdminReceiverAsksForceLock() throws Exception {
		Intent lEnabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
		lEnabled.setPackage(app().getPackageName());
		// The manifest must declare the admin receiver protected by BIND_DEVICE_ADMIN;
		// DeviceAdminInfo reads its meta-data, which must request the force-lock policy that the
		// pocket lock uses.
		List<ResolveInfo> lReceivers = app().getPackageManager().queryBroadcastReceivers(lEnabled, PackageManager.GET_META_DATA);
		assertEquals(ScreeblBackgroundService.ScreeblDeviceAdminReceiver.class.getName(), lReceivers.get(0).activityInfo.name);
		assertEquals("android.permission.BIND_DEVICE_ADMIN", lReceivers.get(0).activityInfo.permission);
		DeviceAdminInfo lInfo = new DeviceAdminInfo(app(), lReceivers.get(0));
		assertTrue(lInfo.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
	}
}
