/*
 * Runs as a long-lived Android service that keeps the screen awake while the device is held at a
 * reading angle and lets it sleep otherwise. Commands arrive in onStartCommand as action strings
 * and move a static RunningState between OFF, ON and PAUSED. ON registers the accelerometer (and
 * optionally proximity) listener, and each sensor event flows through processOrientation, which
 * asks determineIfInRange whether to hold or release a screen wake lock and updates an ongoing
 * notification. Receivers for screen, power, dock, cover and daydream events, plus a phone-state
 * listener, set flags those two methods read. Preferences are mirrored into pref* fields by
 * onSharedPreferenceChanged, and AlarmManager alarms drive keep-alive pings, lock-countdown ticks
 * and video checks.
 */
package com.galrilor.screebl;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galrilor.screebl.locale.EditConditionActivity;
import com.galrilor.screebl.prefs.AppSelectPreference;
import com.galrilor.util.PlaylistId;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The instance is itself the sensor listener and the preference listener, so onDestroy must
 * unregister both from this object.
 */
public class ScreeblBackgroundService extends Service implements SensorEventListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Device admin receiver whose ComponentName (mDeviceAdminReceiver) is checked with
	 * isAdminActive and used for DevicePolicyManager.lockNow in turnOffScreen; it adds no behavior
	 * beyond the base class.
	 */
	public static class ScreeblDeviceAdminReceiver extends DeviceAdminReceiver {

		@Override
		public void onEnabled(Context context, Intent intent) {
			super.onEnabled(context, intent);
		}

	}

	/**
	 * Action strings recognized by onStartCommand; any other non-null action is accepted with
	 * START_STICKY and otherwise ignored.
	 */
	public static final String ACTION_CHECK_FOR_NEW_VIDEO = "com.galrilor.screebl.checkForNewVideo";
	public static final String ACTION_EXPIRE = "com.galrilor.screebl.expire";
	public static final String ACTION_LOCK = "com.galrilor.screebl.lock";
	/**
	 * Long extra on ACTION_LOCK giving how many 10-unit steps to advance the lock timer; the
	 * notification's lock button sends 1.
	 */
	public static final String ACTION_LOCK_EXTRA_LENGTH = "com.galrilor.screebl.lock_extra.length";
	public static final String ACTION_LOCK_TICK = "com.galrilor.screebl.lockTickl";
	public static final String ACTION_PAUSE_BACKGROUND_SERVICE = "com.galrilor.screebl.pauseBackgroundService";
	public static final String ACTION_PING = "com.galrilor.screebl.ping";
	public static final String ACTION_PRIME = "com.galrilor.screebl.prime";
	public static final String ACTION_RESUME_BACKGROUND_SERVICE = "com.galrilor.screebl.resumeBackgroundService";
	public static final String ACTION_START_BACKGROUND_SERVICE = "com.galrilor.screebl.startBackgroundService";
	public static final String ACTION_START_MONITOR_SERVICE = "com.galrilor.screebl.startMonitoringService";
	public static final String ACTION_STOP_BACKGROUND_SERVICE = "com.galrilor.screebl.stopBackgroundService";
	public static final String ACTION_STOP_MONITOR_SERVICE = "com.galrilor.screebl.stopMonitoringService";
	/**
	 * Separate request codes for the three alarm PendingIntents; an alarm can only be cancelled
	 * with a PendingIntent matching the one scheduled, which the cached getters near the end
	 * supply.
	 */
	private static final int ALARM_LOCK = 200;
	private static final int ALARM_PING = 100;
	private static final int ALARM_VIDCHECK = 300;
	/**
	 * Default interval in ms between full orientation checks in processOrientation; also the base
	 * that getPingFrequency multiplies.
	 */
	private static final long CHECK_FREQ_DEFAULT = 3000;
	/**
	 * Period in ms of the repeating lock alarm, both as the delay to the first tick and between
	 * ticks.
	 */
	private static final long LOCK_ALARM_PERIOD = 60000;
	/**
	 * Message codes for the handler callback: a delayed pause scheduled when the screen goes off
	 * after an auto-pocket lock, and a request to wake the screen.
	 */
	public static final int MESSAGE_DELAYED_PAUSE = 1;
	public static final int MESSAGE_TURN_SCREEN_ON = 2;
	/**
	 * Values of the in-call behavior preference compared with prefInCallBehavior in
	 * determineIfInRange and processOrientation.
	 */
	private static final String PREF_IN_CALL_LOCKED_ON = "pref_in_call_screen_locked_on";
	private static final String PREF_IN_CALL_LOCKED_ON_IN_SPEAKER_CALLS = "pref_in_call_screen_locked_on_in_speaker_calls";
	private static final String PREF_IN_CALL_OFF = "pref_in_call_off";
	private static final String PREF_IN_CALL_ON = "pref_in_call_on";
	/**
	 * Default interval in ms (one day) between remote status checks, used when status.checkFreq is
	 * unset.
	 */
	public static final long STATUS_CHECK_FREQ_DEF = 86400000;
	/**
	 * Display rotation (0 to 3) from the last full check; written under updateLock together with
	 * matrix and used by getRotation to remap it.
	 */
	private static double rotation;
	/** Length in millis to update the accelerometer and/or reset the timeout */
	private static long checkFreq = CHECK_FREQ_DEFAULT;

	/**
	 * Guards checkFreq, which the orientation-frequency preference sets and other classes can read
	 * or reset through the static accessors.
	 */
	private static final Object checkFreqLock = new Object();
	/**
	 * Placeholder data URI attached to the pause and resume intents that the power and dock
	 * receivers send back to this service.
	 */
	public static final Uri BOGUS_URI = Uri.parse("http://bogus.com");
	/**
	 * Broadcast asking a condition-plugin host to re-query the condition; the static block adds
	 * the EditConditionActivity class name as its ACTIVITY extra.
	 */
	private static final Intent LOCALE_REQUEST_REQUERY = new Intent(
			"com.soldevo.locale.intent.action.REQUEST_QUERY");
	/**
	 * Synchronized list of observers notified by setRunningState; registerRunningStateListener
	 * also calls back once with the current state.
	 */
	private static List<RunningStateListener> runningStateListeners;
	/**
	 * True while the screen is locked by turnOffScreen; turnOnScreen, processOrientation and the
	 * screen-off receiver read it to decide whether to wake the screen or delay the pause.
	 */
	private static boolean screenBlanked = false;
	private static Object screenBlankLock = new Object();
	private static ScreeblConfigProvider configProvider = null;
	private static Object configProviderLock = new Object();
	private static Object updateLock = new Object();
	/**
	 * Last rotation matrix, copied under updateLock so getRotation never reads a half-written
	 * array.
	 */
	private static float[] matrix = new float[9];
	/**
	 * Starts OFF on every class load; setRunningState persists each change to preferences.
	 */
	private static RunningState runningState = RunningState.OFF;
	private static Object runningStateLock = new Object();
	/**
	 * Last result of determineIfInRange and the time it last flipped; rangeTest compares against
	 * both.
	 */
	private static boolean inRange = false;
	private static Object inRangeLock = new Object();
	private static long lastRangeSwitchTime = System.currentTimeMillis();
	/**
	 * Remaining lock time and the step (0 to 3) that produced it; a positive lock time forces the
	 * screen on and suspends stillness and app-exception checks.
	 */
	private static long sLockTime = 0;
	private static long sLockTimeMultiplier = 0;
	private static Object sLockTimeLock = new Object();
	private static Object sLockTimeMultiplierLock = new Object();
	static {
		LOCALE_REQUEST_REQUERY.putExtra("com.soldevo.locale.intent.extra.ACTIVITY",
				EditConditionActivity.class.getName());
		runningStateListeners = Collections.synchronizedList(new ArrayList<RunningStateListener>());
	}

	/**
	 * One shared runnable so setInRange can cancel requery broadcasts still pending from an
	 * earlier switch before queuing new ones.
	 */
	private static Runnable mNotifyLocaleRunnable = null;

	/**
	 * Creates the provider lazily on first use; every caller then gets the same instance until
	 * setConfigProvider replaces it.
	 */
	public static ScreeblConfigProvider getConfigProvider() {
		synchronized (configProviderLock) {
			if (configProvider == null) {
				configProvider = ScreeblConfigProvider.createConfigProvider();
			}
			return configProvider;
		}
	}

	/**
	 * Replaces the shared provider for all callers; null makes the next getConfigProvider create a
	 * fresh one.
	 */
	public static void setConfigProvider(ScreeblConfigProvider provider) {
		synchronized (configProviderLock) {
			configProvider = provider;
		}
	}

	public static RunningState getRunningState() {
		synchronized (runningStateLock) {
			return runningState;
		}
	}

	/**
	 * Only a real change is persisted and announced. Listeners run synchronously on the caller's
	 * thread while runningStateLock is held, so a slow listener also delays every other reader of
	 * the state.
	 */
	public void setRunningState(RunningState r) {
		synchronized (runningStateLock) {
			if ((runningState != r)) {
				SharedPreferences prefs = getPreferences();
				prefs.edit().putString("com.galrilor.screebl.runningState", r.name()).commit();
				runningState = r;
				if (runningStateListeners.size() > 0) {
					for (RunningStateListener l : runningStateListeners) {
						l.runningStateChanged(r);
					}
				}
			}
		}
	}

	protected ComponentName mDeviceAdminReceiver;
	protected DevicePolicyManager mDPM;
	/**
	 * Created with the service on its main thread; runs the delayed auto-pocket pause, screen wake
	 * requests, wake-lock releases and requery broadcasts. Returning false lets Handler's own
	 * handleMessage run as well.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			if (msg.what == MESSAGE_DELAYED_PAUSE) {
				// Pausing first removes the sensor listeners; the partial wake lock from
				// turnOffScreen kept the CPU running through the delay and is dropped only
				// afterwards.
				handlePauseIntent();
				if (autoBlankWakeLock != null && autoBlankWakeLock.isHeld()) {
					autoBlankWakeLock.release();
				}
			} else if (msg.what == MESSAGE_TURN_SCREEN_ON) {
				turnOnScreen();
			}
			return false;
		}
	});

	/**
	 * Time of the last full orientation check; the 250 ms and 500 ms gates and the ping watchdog
	 * all measure from it, so a stale value means sensor events have stopped arriving.
	 */
	private long lastChecked = System.currentTimeMillis();
	private Notification inRangeNotification = null;
	private RemoteViews inRangeRemoteView = null;
	private PendingIntent inRangePendingIntent = null;
	private BroadcastReceiver sViewOpenReceiver = null;
	private BroadcastReceiver screenReceiver = null;
	private BroadcastReceiver powerReceiver = null;
	private BroadcastReceiver daydreamReceiver = null;
	private boolean isDreaming = false;
	private Object dreamingLock = new Object();

	private boolean mInPhoneCall = false;
	private Object mInPhoneCallLock = new Object();
	/**
	 * Cover state taken from the cover broadcast; it defaults to open so devices that never send
	 * that broadcast behave as if no cover exists.
	 */
	private boolean sViewOpen = true;
	private Object sViewOpenLock = new Object();
	private boolean upsideDown = false;

	private Object upsideDownLock = new Object();
	/**
	 * Partial wake lock held while the screen is auto-pocket locked, so sensor processing
	 * continues and can wake the screen again.
	 */
	private PowerManager.WakeLock autoBlankWakeLock = null;

	/**
	 * Screen wake lock whose held state means the screen is being kept on; processOrientation
	 * recreates it whenever the wake level preference changes.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private String TAG_WAKELOCK = "ScreeblWakeLock";
	/**
	 * System screen-off timeout captured in onCreate and restored in onDestroy, because this
	 * service overwrites the setting with prefTimeout.
	 */
	private int origScreenTimeout = 30000;
	private ActivityManager activityManager;

	private AudioManager audioManager;

	private SharedPreferences preferences = null;

	/**
	 * Set only when setPhoneMuted actually unmuted the microphone, so processOrientation restores
	 * speaker and mute only after its own unmute.
	 */
	boolean autoUnmuted = false;

	/**
	 * Suppresses repeating the off sound and idle toast until an on or locked notification clears
	 * it.
	 */
	boolean indicatedOff = false;

	/**
	 * Latest accelerometer reading, the snapshot stillness is measured against, and a synthetic
	 * geomagnetic vector fed to getRotationMatrix.
	 */
	float[] accelerometerValues = null;
	float[] stillnessHistoryValues = new float[3];
	float[] magneticFieldValues = null;

	SoundPool soundPool;

	int soundOn;
	int soundOff;

	boolean closeProximity = false;

	Object closeProximityLock = new Object();

	long lastProximitySampleTime = 0;

	private NotificationManager notifMgr;

	private PowerManager powerManager;

	private SensorManager sensorManager;

	private Sensor accelerometerSensor;
	private Sensor proximitySensor;
	private TelephonyManager telephonyManager;
	private PhoneStateListener mPhoneStateListener;

	/**
	 * Notification ids for the ongoing status notification and the new-video notification.
	 */
	private int NOTIFICATION = 9656439;
	private int NOTIF_SCREEBL_NEW_VIDEO = 9656457;
	/**
	 * Minimum gap in ms (four hours) between video checks, also the delay of the one-shot video
	 * alarm.
	 */
	private int VIDEO_CHECK_FREQ = 14400000;

	public void debug(String msg) {
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Stillness state: when the current still period began (0 means not started) and whether it
	 * has outlasted prefStillnessTimeout; pause and lock intents reset both.
	 */
	private boolean stillnessTimeoutOccurred = false;
	private long stillnessDetectionTime;
	/**
	 * Level the current wakeLock was created with, compared against getWakeLockLevel to detect a
	 * preference change.
	 */
	private int wakeLockLevel;

	private String lastDebugMsg = null;

	protected boolean isInPhoneCall() {
		synchronized (mInPhoneCallLock) {
			return mInPhoneCall;
		}
	}

	protected boolean isDreaming() {
		synchronized (dreamingLock) {
			return isDreaming;
		}
	}

	protected void setDreaming(boolean dreaming) {
		synchronized (dreamingLock) {
			isDreaming = dreaming;
		}
	}

	protected void setInPhoneCall(boolean b) {
		synchronized (mInPhoneCallLock) {
			mInPhoneCall = b;
		}
	}

	@Override
	public void onCreate() {
		// Captured before updateSystemScreenTimeoutFromPrefs overwrites the setting; 30000 ms is
		// used if the setting cannot be read.
		origScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDeviceAdminReceiver = new ComponentName(this, ScreeblDeviceAdminReceiver.class);

		SharedPreferences prefs = getPreferences();
		// Registered before readAllPrefs and upgradePrefs, so values committed by the migrations
		// are also delivered to onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		readAllPrefs();
		upgradePrefs();
		checkIfExpired();
		loadSounds();

		// Override the user's current locale IF the user has redefined their
		// locale in the preferences
		// of this app.
		String localeOverride = getPreferences().getString("prefs_override_locale", "");
		// An empty override leaves the system locale alone; otherwise the default Locale and this
		// service's resource configuration are switched only when they differ.
		if (localeOverride != null && !"".equals(localeOverride)) {
			if ((Locale.getDefault() != null) && !Locale.getDefault().equals(new Locale(localeOverride))) {
				// Client locale is not the same as the app's
				// preference. Update.

				Locale locale = new Locale(localeOverride);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			}
		}

		// Without telephony the manager can be null and listen throws; the catch logs it, call
		// tracking stays off and isInPhoneCall keeps returning false.
		try {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if ((mPhoneStateListener == null) && (telephonyManager != null)) {
				mPhoneStateListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int pState, String pIncomingNumber) {
						// Ringing and off-hook both count as a call; every state change also
						// clears autoUnmuted so the ear-unmute logic starts fresh.
						if ((pState == TelephonyManager.CALL_STATE_OFFHOOK)
								|| (pState == TelephonyManager.CALL_STATE_RINGING)) {
							setInPhoneCall(true);
							autoUnmuted = false;
							debug("     ^^^^^ In Phone Call!");
						} else {
							setInPhoneCall(false);
							autoUnmuted = false;
							debug("     ^^^^^ NOT In Phone Call!");
						}
					}
				};

			}
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Throwable e1) {
			Log.d("SCREEBL", e1.toString());
		}

		// The cover broadcast's coverOpen extra drives sViewOpen, which determineIfInRange treats
		// as a hard condition: a closed cover is never in range. A broadcast without extras throws
		// inside the try and leaves the state unchanged.
		IntentFilter coverFilter = new IntentFilter("com.samsung.cover.OPEN");
		sViewOpenReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					Bundle extras = intent.getExtras();
					setSViewOpen(extras.getBoolean("coverOpen"));
				} catch (Throwable t) {
					Log.d("SCREEBL", "Error detecting S-View Cover Status.", t);
				}
			}
		};
		registerReceiver(sViewOpenReceiver, coverFilter);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		screenReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Screen off normally pauses at once. After an auto-pocket lock the pause is
				// delayed by prefAutoPocket ms (2000 gives two seconds) so sensors keep running
				// and pulling the phone out can wake the screen; screen on cancels that pending
				// pause and resumes.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

					if ((prefAutoPocket > 0) && ScreeblBackgroundService.isScreenTurnedOffByAutoPocket()) {

						debug("    ->>>>>>>> sending delayed PAUSE.  Wait " + prefAutoPocket + " msecs");

						handler.sendEmptyMessageDelayed(MESSAGE_DELAYED_PAUSE, prefAutoPocket);
					} else {
						handlePauseIntent();
					}
				} else { // android intent.action_screen_on
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
							getScreenTimeout());
					handler.removeMessages(MESSAGE_DELAYED_PAUSE);
					handleResumeIntent();
				}
			}
		};
		registerReceiver(screenReceiver, filter);

		IntentFilter powerFilter = new IntentFilter("android.intent.action.DOCK_EVENT");

		powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

		powerReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("android.intent.action.DOCK_EVENT")) {
					// A missing dock extra yields -1 and the event is ignored.
					int dockState = intent.getExtras().getInt(Intent.EXTRA_DOCK_STATE, -1);
					if (dockState != -1) {

						boolean disableIfDocked = isDisabledIfDocked();
						// Car and all desk dock types pause only while ON and only with the dock
						// preference set; undocking resumes only from PAUSED. Both route through
						// startService so onStartCommand runs the normal pause or resume path.
						if (((dockState == Intent.EXTRA_DOCK_STATE_CAR)
								|| (dockState == Intent.EXTRA_DOCK_STATE_DESK)
								|| (dockState == Intent.EXTRA_DOCK_STATE_LE_DESK) || (dockState == Intent.EXTRA_DOCK_STATE_HE_DESK))
								&& disableIfDocked && (getRunningState() == RunningState.ON)) {
							Log.d("SCREEBL", "Screebl detected DEVICE DOCK (" + dockState
									+ ").  Disabling Screebl.");
							Intent i = new Intent(ACTION_PAUSE_BACKGROUND_SERVICE, BOGUS_URI,
									ScreeblBackgroundService.this, ScreeblBackgroundService.class);
							startService(i);
						} else if ((dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED)
								&& getRunningState() == RunningState.PAUSED) {
							Log.d("SCREEBL", "Screebl detected DEVICE UN-DOCK (" + dockState + ")");
							Intent i = new Intent(ACTION_RESUME_BACKGROUND_SERVICE, BOGUS_URI,
									ScreeblBackgroundService.this, ScreeblBackgroundService.class);
							startService(i);
						}
					}

				} else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
					// Power connect pauses only with the plug-in preference set; disconnect
					// resumes from any PAUSED state, whatever paused it.
					boolean disableIfConnectedToPower = isDisabledIfConnectedToPower();
					if (disableIfConnectedToPower) {
						Log.d("SCREEBL", "Screebl detected POWER_CONNECTED.  Pausing Screebl...");
						Intent i = new Intent(ACTION_PAUSE_BACKGROUND_SERVICE, BOGUS_URI,
								ScreeblBackgroundService.this, ScreeblBackgroundService.class);
						startService(i);
					}
				} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
					if (getRunningState() == RunningState.PAUSED) {
						Log.d("SCREEBL", "Screebl detected POWER DIS-CONNECTED.  Resuming Screebl...");
						Intent i = new Intent(ACTION_RESUME_BACKGROUND_SERVICE, BOGUS_URI,
								ScreeblBackgroundService.this, ScreeblBackgroundService.class);
						startService(i);
					}
				}
			}
		};
		registerReceiver(powerReceiver, powerFilter);

		// Android jellybean daydream detection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			IntentFilter dreamFilter = new IntentFilter("android.intent.action.DREAMING_STARTED");
			dreamFilter.addAction("android.intent.action.DREAMING_STOPPED");

			daydreamReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Any action other than DREAMING_STARTED, including a null one, clears the
					// daydream flag that determineIfInRange checks.
					if ((intent.getAction() != null)
							&& intent.getAction().equals("android.intent.action.DREAMING_STARTED")) {
						setDreaming(true);
					} else {
						setDreaming(false);
					}
				}
			};
			registerReceiver(daydreamReceiver, dreamFilter);
		}

		// Writes prefTimeout, already loaded by readAllPrefs, to the system screen-off timeout.
		updateSystemScreenTimeoutFromPrefs();

		// Reads the static field directly, so admin activation is offered only when a provider
		// already exists, for example after getConfigProvider or a PRIME intent.
		if ((configProvider != null)
				&& (configProvider.getLicenseLevel(this) == ScreeblConfigProvider.LicenseLevel.PURCHASED)) {
			if (!isActiveAdmin()) {
				ScreeblUtility.activateDeviceAdmin(this, mDeviceAdminReceiver);
			}
		}

		ScreeblUtility.startFlurrySession(this, configProvider);
	}

	/**
	 * Migrations keyed on the upgradedPrefs marker; each step rewrites the marker, so the default
	 * marker runs both steps in one call and an already upgraded marker runs none. The second step
	 * sets prefs_ping to 0, which keeps the keep-alive alarm off.
	 */
	private void upgradePrefs() {
		SharedPreferences prefs = getPreferences();
		String vUpgrade = prefs.getString("upgradedPrefs", "0.0.0");
		if ((vUpgrade != null) && vUpgrade.equals("0.0.0")) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString("prefs_orientation_check_frequency", "3000");
			e.putString("upgradedPrefs", "3.0.0");
			e.commit();
			vUpgrade = "3.0.0";
		}
		if ((vUpgrade != null) && vUpgrade.equals("3.0.0")) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString("prefs_ping", "0");
			e.putString("upgradedPrefs", "3.0.37");
			e.commit();
		}
	}

	private boolean isActiveAdmin() {
		return mDPM.isAdminActive(mDeviceAdminReceiver);
	}

	/**
	 * Replays onSharedPreferenceChanged for every known key to fill the pref* fields, so each
	 * branch's side effects run here too: the system timeout is written, the keep-alive alarm is
	 * restarted, and with run-foreground on the ongoing notification is built and the service goes
	 * foreground.
	 */
	private void readAllPrefs() {
		SharedPreferences prefs = getPreferences();
		onSharedPreferenceChanged(prefs, "status.checkFreq");
		onSharedPreferenceChanged(prefs, "status.lastCheckTime");
		onSharedPreferenceChanged(prefs, "prefs_enable_sound_notif");
		onSharedPreferenceChanged(prefs, "prefs_enable_toast_notif");
		onSharedPreferenceChanged(prefs, "prefs_landscape_upper_bound_value");
		onSharedPreferenceChanged(prefs, "prefs_landscape_lower_bound_value");
		onSharedPreferenceChanged(prefs, "prefs_wake_level");
		onSharedPreferenceChanged(prefs, "prefs_timeout");
		onSharedPreferenceChanged(prefs, "prefs_disable_when_docked");
		onSharedPreferenceChanged(prefs, "prefs_disable_when_plugged_in");
		onSharedPreferenceChanged(prefs, "prefs_use_proximity");
		onSharedPreferenceChanged(prefs, "prefs_proximity_in_landscape");
		onSharedPreferenceChanged(prefs, "prefs_auto_pocket");
		onSharedPreferenceChanged(prefs, "prefs_auto_pocket_unlock_delay");
		onSharedPreferenceChanged(prefs, "prefs_user_activity");
		onSharedPreferenceChanged(prefs, "prefs_enable_locale_condition");
		onSharedPreferenceChanged(prefs, "prefs_orientation_check_frequency");
		onSharedPreferenceChanged(prefs, "prefs_video_check");
		onSharedPreferenceChanged(prefs, "prefs_notif_color");
		onSharedPreferenceChanged(prefs, "prefs_enable_notif");
		onSharedPreferenceChanged(prefs, "prefs_ping");
		onSharedPreferenceChanged(prefs, "prefs_app_exceptions");
		onSharedPreferenceChanged(prefs, "prefs_stillness_timeout");
		onSharedPreferenceChanged(prefs, "prefs_stillness_threshold");
		onSharedPreferenceChanged(prefs, "prefs_bed_reading");
		onSharedPreferenceChanged(prefs, "prefs_in_call_behavior");
		onSharedPreferenceChanged(prefs, "prefs_unmute_at_ear");
		onSharedPreferenceChanged(prefs, "prefs_run_foreground");
	}

	/**
	 * Compares the expired version code stored by handleExpireIntent (default 0) with the
	 * installed versionCode; lookup failures are logged and ignored.
	 */
	private void checkIfExpired() {
		Long expiredVersion = getPreferences().getLong("expiredVersion", 0);
		try {
			if (expiredVersion >= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"This version of "
								+ getResources().getString(R.string.app_name)
								+ " has expired, and the beta is over.  Thanks for your participation in the beta program.  The code base has been migrated over to Screebl Pro, so please uninstall the beta and install Screebl Pro!")
						.setPositiveButton("Get Pro!", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								stopSelf();
								dialog.cancel();
								Intent lUpgradeIntent = new Intent(Intent.ACTION_VIEW);
								lUpgradeIntent.setData(Uri
										.parse("market://search?q=pname:com.galrilor.screebl.full"));
								startActivity(lUpgradeIntent);

							}
						});
			}
		} catch (Throwable t) {
			Log.v("SCREEBL", "Error checking for expired version", t);
		}

	}

	/**
	 * One-stream SoundPool on the notification stream holding the on and off sounds, whose ids
	 * updateRangeNotification plays. A missing asset is logged and the ids keep their defaults.
	 */
	private void loadSounds() {
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		try {
			AssetFileDescriptor onAfd = getAssets().openFd("on.wav");
			AssetFileDescriptor offAfd = getAssets().openFd("off.wav");

			soundOn = soundPool.load(onAfd.getFileDescriptor(), onAfd.getStartOffset(), onAfd.getLength(),
					1);
			soundOff = soundPool.load(offAfd.getFileDescriptor(), offAfd.getStartOffset(),
					offAfd.getLength(), 1);
			onAfd.close();
			offAfd.close();
		} catch (Throwable t) {
			Log.e("SCREEBL", "Error setting up sounds", t);
		}
	}

	/**
	 * Idle variant using the off icon and idle message with the cached content intent.
	 */
	private Notification getInRangeNotification() {
		return getInRangeNotification(R.drawable.notification_off, getResources().getString(
				R.string.app_name), getResources().getString(R.string.notif_screebl_idle_msg),
				inRangePendingIntent);
	}

	/**
	 * Builds the RemoteViews and Notification once and reuses them; later calls refresh the icon,
	 * texts and priority. pPendingIntent takes effect only on the first build, and when null the
	 * content intent opens ScreeblConfig. The lock button carries a length of 1, so each tap
	 * advances the lock one step in handleLockIntent.
	 */
	private Notification getInRangeNotification(int pIconId, String pTitle, String pMsg,
			PendingIntent pPendingIntent) {
		if (inRangeRemoteView == null) {
			inRangeRemoteView = new RemoteViews(getPackageName(), R.layout.notification);
			Intent lockIntent = new Intent(this, ScreeblBackgroundService.class);
			lockIntent.setAction(ScreeblBackgroundService.ACTION_LOCK);
			lockIntent.putExtra(ScreeblBackgroundService.ACTION_LOCK_EXTRA_LENGTH, 1L);
			PendingIntent pi = PendingIntent.getService(this, 0, lockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			inRangeRemoteView.setOnClickPendingIntent(R.id.notification_toggle_lock, pi);
		}
		inRangeRemoteView.setImageViewResource(R.id.notification_image, pIconId);
		inRangeRemoteView.setTextViewText(R.id.notification_title, pTitle);
		inRangeRemoteView.setTextViewText(R.id.notification_text, pMsg);

		if (inRangeNotification == null) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			builder.setContent(inRangeRemoteView);
			builder.setAutoCancel(false);
			builder.setOngoing(true);

			inRangePendingIntent = pPendingIntent;
			if (inRangePendingIntent == null) {
				inRangePendingIntent = PendingIntent.getActivity(getApplicationContext(),
						NOTIFICATION,
						new Intent(getApplicationContext(), ScreeblConfig.class),
						PendingIntent.FLAG_IMMUTABLE);
			}
			builder.setContentIntent(inRangePendingIntent);

			builder.setSmallIcon(pIconId);
			builder.setWhen(System.currentTimeMillis());

			builder.setContentTitle(pTitle);
			builder.setContentText(pMsg);
			inRangeNotification = builder.getNotification();
			setNotificationPriority();
		} else {
			// The existing notification is changed in place; the new texts reach it through the
			// shared RemoteViews set as its content.
			inRangeNotification.icon = pIconId;
			setNotificationPriority();
		}

		// Below API 11 the standard layout with the active title and message is set instead of the
		// custom views.
		if (Build.VERSION.SDK_INT < 11) {
			inRangeNotification.setLatestEventInfo(this,
					getResources().getText(R.string.notif_screebl_active_title).toString(),
					getResources().getText(R.string.notif_screebl_active_msg).toString(),
					inRangePendingIntent);
		}
		return inRangeNotification;
	}

	/**
	 * Maps the notification-enabled preference to minimum or maximum priority; the catch absorbs
	 * errors where the priority field is not available.
	 */
	@TargetApi(16)
	private void setNotificationPriority() {
		try {
			if (!prefNotifEnabled) {
				inRangeNotification.priority = Notification.PRIORITY_MIN;
			} else {
				inRangeNotification.priority = Notification.PRIORITY_MAX;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Dispatches on the action to a handler whose return value becomes the restart policy. A null
	 * intent, as the system passes when recreating a sticky service, or a null action stops the
	 * service; an unrecognized action is kept sticky and does nothing.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("SCREEBL", "  --> onStartCommand: Received start id " + startId + ": " + intent);
		if (intent != null) {
			if ((intent.getAction() != null) && intent.getAction().equals(ACTION_PING)) {
				return handlePingIntent();
			} else if ((intent.getAction() != null) && intent.getAction().equals(ACTION_PRIME)) {
				return handlePrimeIntent();
			} else if ((intent.getAction() != null) && intent.getAction().equals(ACTION_LOCK)) {
				return handleLockIntent(intent);
			} else if ((intent.getAction() != null) && intent.getAction().equals(ACTION_LOCK_TICK)) {
				return handleLockTickIntent(intent);
			} else if (intent.getAction() != null && intent.getAction().equals(ACTION_EXPIRE)) {
				return handleExpireIntent(intent);
			} else if (intent.getAction() != null
					&& intent.getAction().equals(ACTION_START_BACKGROUND_SERVICE)) {
				return handleStartIntent();
			} else if (intent.getAction() != null
					&& intent.getAction().equals(ACTION_STOP_BACKGROUND_SERVICE)) {
				return handleStopIntent();
			} else if (intent.getAction() != null
					&& intent.getAction().equals(ACTION_RESUME_BACKGROUND_SERVICE)) {
				return handleResumeIntent();
			} else if (intent.getAction() != null
					&& intent.getAction().equals(ACTION_PAUSE_BACKGROUND_SERVICE)) {
				return handlePauseIntent();
			} else if (intent.getAction() != null
					&& intent.getAction().equals(ACTION_START_MONITOR_SERVICE)) {
				return handleStartMonitoringService();
			} else if (intent.getAction() != null
					&& intent.getAction().equals(ACTION_STOP_MONITOR_SERVICE)) {
				return handleStopMonitoringService();
			} else if (intent.getAction() != null
					&& intent.getAction().equals(ACTION_CHECK_FOR_NEW_VIDEO)) {
				return handleCheckForNewVideo();
			} else if (intent.getAction() != null) {
				return Service.START_STICKY;
			} else {
				return handleDefaultIntent();
			}
		}
		return handleDefaultIntent();
	}

	/**
	 * Stops alarms, sensors and the wake lock and shows the idle notification but keeps the lock
	 * time, so a later resume restarts the lock alarm if time remains. Stillness tracking starts
	 * over.
	 */
	private int handlePauseIntent() {
		stopKeepAliveAlarm();
		stopLockAlarm();
		stopBackgroundFunctionality(true);
		setRunningState(RunningState.PAUSED);
		stillnessTimeoutOccurred = false;
		stillnessDetectionTime = 0;

		return Service.START_NOT_STICKY;
	}

	/**
	 * Full shutdown: unlike pause it also clears the lock time and multiplier and cancels all
	 * three alarms.
	 */
	private int handleStopIntent() {
		stopKeepAliveAlarm();
		stopSelf();
		setRunningState(RunningState.OFF);
		setLockTime(0);
		setLockTimeMultiplier(0);
		stopLockAlarm();
		stopVideoCheckAlarm();
		return Service.START_NOT_STICKY;
	}

	/**
	 * Only a successful start sets ON and schedules the keep-alive alarm and video check; a veto
	 * from dock or power leaves the service PAUSED but sticky.
	 */
	private int handleStartIntent() {
		boolean backgroundFunctionalityStarted = startBackgroundFunctionality();
		if (backgroundFunctionalityStarted) {
			setRunningState(RunningState.ON);

			startKeepAliveAlarm();
			startVideoCheckAlarm();
		} else {
			setRunningState(RunningState.PAUSED);
		}
		return Service.START_STICKY;
	}

	/**
	 * Same as a start without the video check; a lock still running from before the pause gets its
	 * tick alarm restarted.
	 */
	private int handleResumeIntent() {
		boolean backgroundFunctionalityStarted = startBackgroundFunctionality();
		if (backgroundFunctionalityStarted) {
			long lockTime = getLockTime();
			if (lockTime > 0) {
				startLockAlarm();
			}
			setRunningState(RunningState.ON);
			startKeepAliveAlarm();
		} else {
			setRunningState(RunningState.PAUSED);
		}
		return Service.START_STICKY;
	}

	/**
	 * Initializes the shared config provider once; repeated PRIME intents do nothing more.
	 */
	private int handlePrimeIntent() {
		ScreeblConfigProvider confProv = getConfigProvider();
		if (!confProv.isInitialized()) {
			confProv.initialize(this);
		}

		return Service.START_STICKY;
	}

	/**
	 * lastChecked moves only in processOrientation's full check, so with a 3000 ms check interval
	 * and multiplier 5, more than 15000 ms without one while ON restarts the background
	 * functionality. A multiplier of 0 gives a ping frequency of 0, so any ping while ON restarts
	 * it.
	 */
	private int handlePingIntent() {
		long now = System.currentTimeMillis();
		RunningState rs = getRunningState();
		// If we're supposed to be running and haven't had a lastChecked time
		// update within the ping threshold window, start the background
		// functionality again and show that we did it in logs.
		if (rs == RunningState.ON && now - lastChecked >= getPingFrequency()) {
			Log.i("SCREEBL", "---> PING detected no sensors.  Fixing...");
			handleStartIntent();
		} else {
			Log.d("SCREEBL", "---> PING detected everything cool!");
		}

		// Check remote status now...
		checkRemoteStatus();

		return Service.START_STICKY;
	}

	/**
	 * Advances the lock timer in 10-unit steps cycling 0, 10, 20, 30, 0. The remaining time is
	 * rounded up to whole steps before adding: from 15 with increment 1, ceil(1.5)=2, plus 1 is 3,
	 * giving 30; from 30 it wraps to 0 and turns the lock off. Nothing changes until the
	 * notification views exist.
	 */
	private int handleLockIntent(Intent i) {
		// A manual lock request restarts stillness tracking.
		stillnessDetectionTime = 0;
		stillnessTimeoutOccurred = false;
		long lockTimeIncrement = i.getLongExtra(ACTION_LOCK_EXTRA_LENGTH, 0);
		if (inRangeRemoteView != null) {
			long newLockTimeMultiplier = ((long) Math.ceil((float) getLockTime() / 10)
					+ lockTimeIncrement) % 4;
			setLockTimeMultiplier(newLockTimeMultiplier);
			setLockTime(newLockTimeMultiplier * 10);
			inRangeNotification.contentView.setProgressBar(R.id.notification_toggle_lock_status,
					30, (int) newLockTimeMultiplier * 10, false);
			if (newLockTimeMultiplier == 0) {
				String t = getResources().getString(R.string.notif_lock_off);
				inRangeNotification.contentView.setTextViewText(R.id.notification_toggle_lock, t);
				stopLockAlarm();
				updateRangeNotification(isInRange(), false);

			} else {
				String t = getResources().getString(R.string.notif_lock_time);
				String buttonText = MessageFormat.format(t, "" + (getLockTimeMultiplier() * 10));
				inRangeNotification.contentView.setTextViewText(R.id.notification_toggle_lock,
						buttonText);
				// Cancelling first makes the next tick fall one full period after this tap.
				stopLockAlarm();
				startLockAlarm();
				updateRangeNotification(isInRange(), true);
			}
			// Reposted only when the notification is shown at all, as the foreground notification
			// or with notifications enabled.
			if (notifMgr != null && (prefRunForeground || prefNotifEnabled)) {
				notifMgr.notify(NOTIFICATION, inRangeNotification);
			}
		}
		return Service.START_STICKY;
	}

	/**
	 * Each tick lowers the lock time by one and mirrors it on the 30-step progress bar, so 30
	 * becomes 29; reaching 0 cancels the alarm, clears the multiplier and shows the unlocked
	 * state.
	 */
	private int handleLockTickIntent(Intent i) {
		if (inRangeRemoteView != null) {
			long currLockTime = getLockTime();
			currLockTime--;
			setLockTime(currLockTime);
			inRangeRemoteView.setProgressBar(R.id.notification_toggle_lock_status, 30,
					(int) currLockTime, false);

			if (currLockTime <= 0) {
				String t = getResources().getString(R.string.notif_lock_off);
				inRangeNotification.contentView.setTextViewText(R.id.notification_toggle_lock, t);
				stopLockAlarm();
				setLockTimeMultiplier(0);
				setLockTime(0);
				updateRangeNotification(isInRange());
			} else {
				String t = getResources().getString(R.string.notif_lock_time);
				String buttonText = MessageFormat.format(t, "" + getLockTime());
				inRangeNotification.contentView.setTextViewText(R.id.notification_toggle_lock,
						buttonText);
			}
			if (notifMgr != null && (prefRunForeground || prefNotifEnabled)) {
				notifMgr.notify(NOTIFICATION, inRangeNotification);
			}
		}
		return Service.START_STICKY;
	}

	/**
	 * Records an expiry when the announced version code covers the installed one; checkIfExpired
	 * reads it on the next create. A non-numeric version string throws NumberFormatException.
	 */
	private int handleExpireIntent(Intent i) {
		SharedPreferences prefs = getPreferences();
		String versStr = i.getExtras().getString("expiredVersion");
		if (versStr != null) {
			long expiredVersCode = Long.parseLong(versStr);
			try {
				if (expiredVersCode >= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
					toast("Version Expired");
					prefs.edit().putLong("expiredVersion", expiredVersCode).commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return Service.START_STICKY;
	}

	/**
	 * Lets sensors run while not ON; onAccelerometerChanged then stores readings but skips
	 * processOrientation until the state becomes ON.
	 */
	private int handleStartMonitoringService() {
		synchronized (runningStateLock) {
			if (runningState != RunningState.ON) {
				registerSensorListener();
			}
			return Service.START_STICKY;
		}
	}

	/**
	 * Refuses to unregister while ON, since that would silence active monitoring.
	 */
	private int handleStopMonitoringService() {
		synchronized (runningStateLock) {
			if (runningState == RunningState.ON) {
				return Service.START_STICKY;
			}
		}

		unregisterSensorListener();
		return Service.START_NOT_STICKY;
	}

	/**
	 * Queries the latest playlist video on a background thread. An id is marked as notified before
	 * being returned, so each video is offered at most once even if preferences then suppress the
	 * notification; a failed query returns null.
	 */
	private int handleCheckForNewVideo() {
		AsyncTask<Void, Void, String> checkForVideoTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String s = null;
				PlaylistId playlistId = new PlaylistId(getString(R.string.video_feed_playlist_id));
				String lVideoId;
				try {
					lVideoId = ScreeblUtility.queryLatestPlaylistVideo(playlistId);
				} catch (Throwable t) {
					Log.e(getClass().getSimpleName(),
							"Error determining latest video from YouTube Video feed.", t);
					return s;
				}
				if ((lVideoId != null) && !ScreeblUtility.hasVideoBeenNotified(ScreeblBackgroundService.this, lVideoId)) {
					ScreeblUtility.markVideoAsNotified(ScreeblBackgroundService.this, lVideoId);
					s = lVideoId;
				}
				return s;
			}

			@Override
			protected void onPostExecute(String videoId) {
				super.onPostExecute(videoId);
				// The next check is always scheduled, whether or not a video was found, as a
				// one-shot alarm VIDEO_CHECK_FREQ ahead.
				restartVideoCheckAlarm();
				Log.d("SCREEBL", "  VideoId to play: " + videoId);
				if (videoId != null) {
					// If there is a new video, alert the user that it is time
					// to take a look!
					NotificationCompat.Builder builder = new NotificationCompat.Builder(ScreeblBackgroundService.this);
					builder.setAutoCancel(true);
					builder.setOngoing(false);

					Intent lInt = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
					lInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent contentIntent = PendingIntent.getActivity(
							ScreeblBackgroundService.this.getApplicationContext(), 0, lInt, 0);
					builder.setContentIntent(contentIntent);

					builder.setSmallIcon(R.drawable.newvideo);
					builder.setWhen(System.currentTimeMillis());

					builder.setContentTitle(getResources().getString(
							R.string.notif_screebl_video_title));
					builder.setContentText(getResources().getString(
							R.string.notif_screebl_video_msg));
					Notification videoNotif = builder.getNotification();

					NotificationManager lNotifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					if (prefRunForeground || prefNotifEnabled) {
						lNotifMgr.notify(NOTIF_SCREEBL_NEW_VIDEO, videoNotif);
					}
				}
			}
		};
		checkForVideoTask.execute();
		return Service.START_STICKY;
	}

	/**
	 * Stops the service without touching alarms or the running state.
	 */
	private int handleDefaultIntent() {
		stopSelf();
		return Service.START_NOT_STICKY;
	}

	/**
	 * Runs when no check was ever recorded (time 0) or the last one is older than prefCheckFreq.
	 * The new time is committed before starting StatusService, and the result arrives on handler,
	 * where only code 0 is processed.
	 */
	private void checkRemoteStatus() {
		if ((prefLastCheckTime == 0) || (System.currentTimeMillis() - prefLastCheckTime > prefCheckFreq)) {
			SharedPreferences prefs = getPreferences();
			prefs.edit().putLong("status.lastCheckTime", System.currentTimeMillis()).commit();
			Intent checkRemoteStatusIntent = new Intent("com.galrilor.screebl.checkStatus");
			checkRemoteStatusIntent.setClass(this, StatusService.class);
			checkRemoteStatusIntent.putExtra("com.galrilor.screebl.statusservice.extra.result.receiver",
					new ResultReceiver(handler) {

						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode == 0) {
								processStatus(resultData);
							}
						}
					});
			startService(checkRemoteStatusIntent);
		}
	}

	/**
	 * Builds an Intent only when the bundle has intent.id; action, data, target class and extras
	 * are each optional and skipped with a log when absent. Extras are copied with getString, so
	 * non-string values arrive as null. The intent is broadcast when intent.broadcast is true,
	 * otherwise started as a service.
	 */
	private void processStatus(Bundle statusResult) {
		if (statusResult.containsKey("intent.id")) {
			Intent i = new Intent();
			boolean broadcast = false;
			try {
				broadcast = statusResult.getBoolean("intent.broadcast");
			} catch (Throwable t) {
				// No-op
			}
			try {
				i.setAction(statusResult.getString("intent.action"));
			} catch (Throwable t) {
				Log.d("SCREEBL", "  --> Remote Intent ACTION not set");
			}

			try {
				i.setData(Uri.parse(statusResult.getString("intent.data")));
			} catch (Throwable t) {
				Log.d("SCREEBL", "  --> Remote Intent DATA not set");
			}

			try {
				i.setClassName(this, statusResult.getString("intent.targetClass"));
			} catch (Throwable t) {
				Log.d("SCREEBL", "  --> Remote Intent TARGETCLASS not set");
			}

			try {
				Bundle extras = statusResult.getBundle("intent.extras");
				for (String key : extras.keySet()) {
					i.putExtra(key, extras.getString(key));
				}
			} catch (Throwable t) {
				Log.d("SCREEBL", "  --> Remote Intent EXTRAS not set");
			}

			if (broadcast) {
				sendBroadcast(i);
			} else {
				startService(i);
			}
		}
	}

	/**
	 * Removes sensor listeners and the wake lock; with updateRangeStatus the idle notification is
	 * shown, while onDestroy passes false and cancels all notifications afterwards.
	 */
	private void stopBackgroundFunctionality(boolean updateRangeStatus) {
		unregisterSensorListener();
		if (prefUseProximity) {
			if ((proximitySensor != null) && (sensorManager != null)) {
				debug("     @@@@ stopBackgroundFunctionality:unregisterProximity");
				sensorManager.unregisterListener(this, proximitySensor);
			}
		}
		if ((wakeLock != null) && wakeLock.isHeld()) {
			releaseWakeLock();
		}

		if (updateRangeStatus) {
			updateRangeNotification(false);
		}
	}

	/**
	 * Captures the current wakeLock before posting, so when processOrientation swaps in a new lock
	 * right after, only the old one is released. The release runs on handler after a 250 ms pause
	 * and is skipped if the lock is no longer held.
	 */
	private void releaseWakeLock() {
		final PowerManager.WakeLock lock = wakeLock;
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if ((lock != null) && lock.isHeld()) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						Log.v("SCREEBL", "Interrupted releasing wakelock", e);
					}
					lock.release();
				}

			}
		};

		handler.post(r);
	}

	/**
	 * Called before any registration, sensorManager is still null; the resulting exception is
	 * caught and only logged.
	 */
	private void unregisterSensorListener() {
		try {
			Log.v("SCREEBL", "  --> Unregister Sensor Listener");
			sensorManager.unregisterListener(this, accelerometerSensor);
			if (proximitySensor != null) {
				debug("     @@@@ unregisterSensorListener:unregisterProximity");
				sensorManager.unregisterListener(this, proximitySensor);
			}

		} catch (Throwable t) {
			Log.v("SCREEBL", "Nothing to unregister on sensor manager.");
		}
	}

	/**
	 * Goes foreground first when configured, then registers sensors even if dock or power will
	 * veto the start; the veto calls handlePauseIntent, which unregisters them again. Returns true
	 * only when monitoring is live.
	 */
	private boolean startBackgroundFunctionality() {
		if (prefRunForeground) {
			debug("########### Starting Foreground #############");
			startForeground(this.NOTIFICATION, getInRangeNotification());
		} else {
			debug("########### NOT Starting Foreground #############");
		}

		registerSensorListener();
		if (isDocked() && isDisabledIfDocked()) {
			handlePauseIntent();
			return false;
		} else if (isPluggedIn() && isDisabledIfConnectedToPower()) {
			handlePauseIntent();
			return false;
		} else {
			if (prefUseProximity) {
				registerProximitySensorListener();
			}
		}
		return true;
	}

	private void registerSensorListener() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		registerProximitySensorListener();

		// Call the magneticfield library passing zero geographic
		// coordinates as the geographic info isn't needed or used.
		GeomagneticField fakeGeoField = new GeomagneticField(0, 0, 0, System.currentTimeMillis());
		// getOrientation takes pitch and roll from the third row of the rotation matrix, which
		// getRotationMatrix fills from the gravity vector alone, so this fixed vector does not
		// affect the pitch that determineIfInRange uses.
		magneticFieldValues = new float[3];
		magneticFieldValues[0] = (float) fakeGeoField.getX();
		magneticFieldValues[1] = (float) fakeGeoField.getY();
		magneticFieldValues[2] = (float) fakeGeoField.getZ();
	}

	/**
	 * Looks up the proximity sensor once and caches it; it needs sensorManager, so during
	 * readAllPrefs in onCreate, before any sensor setup, this does nothing. Turning the preference
	 * off unregisters the sensor.
	 */
	private void registerProximitySensorListener() {
		if (prefUseProximity) {
			if ((proximitySensor == null) && (sensorManager != null)) {
				proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			}
			if (proximitySensor != null) {
				debug("    @@@@@@ Registering new proximity sensor listener.");
				sensorManager.registerListener(this, proximitySensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} else {
			if (proximitySensor != null) {
				debug("     @@@@ registerProximitySensorListener:unregisterProximity");
				sensorManager.unregisterListener(this, proximitySensor);
			}
		}
	}

	/**
	 * Undoes onCreate: preference, sensor and phone listeners and receivers are removed, the
	 * config provider shut down, notifications cancelled and the captured system timeout restored.
	 */
	@Override
	public void onDestroy() {
		SharedPreferences prefs = getPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		stopBackgroundFunctionality(false);

		try {
			unregisterReceiver(screenReceiver);
			unregisterReceiver(powerReceiver);
			unregisterReceiver(sViewOpenReceiver);
			if (daydreamReceiver != null) {
				unregisterReceiver(daydreamReceiver);
			}
		} catch (Throwable t) {
			Log.d("SCREEBL", "Didn't unregister", t);
		}
		if (telephonyManager != null) {
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		getConfigProvider().shutdown(this);
		if (prefRunForeground) {
			stopForeground(true);
		}
		notifMgr.cancelAll();
		inRangeNotification = null;

		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, origScreenTimeout);
		if (soundPool != null) {
			soundPool.release();
		}

		ScreeblUtility.stopFlurrySession(this);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			onAccelerometerChanged(event);

		} else if (sensorType == Sensor.TYPE_PROXIMITY) {
			onProximityChanged(event);
		}

	}

	/**
	 * Any value under 1.0 counts as close; the flag is read by processOrientation and
	 * determineIfInRange.
	 */
	private void onProximityChanged(SensorEvent event) {
		float proximityDistance = event.values[0];
		debug(" *** PROXIMITY: " + proximityDistance);
		if (proximityDistance < 1.0) {
			setCloseProximity(true);
			debug(" *** CLOSE PROXIMITY DETECTED");
		} else {
			setCloseProximity(false);
			debug(" *** FAR PROXIMITY DETECTED");
		}
	}

	/**
	 * Does nothing when the pocket preference is 0, and without device admin only invites the user
	 * to grant it. Otherwise it takes a partial wake lock, marks the screen as auto-pocket locked
	 * and locks the device; if lockNow throws, the mark and wake lock are undone.
	 */
	private void turnOffScreen() {
		if (prefAutoPocket != 0) {
			if (!isActiveAdmin()) {
				ScreeblUtility.inviteToActivateAdmin(this, getPreferences(), mDeviceAdminReceiver);
			} else {
				synchronized (screenBlankLock) {
					if ((prefAutoPocket > 0) && !isScreenTurnedOffByAutoPocket()) {
						autoBlankWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
								"screebl pocket wakelock");
						autoBlankWakeLock.setReferenceCounted(false);
						autoBlankWakeLock.acquire();
						// Set before lockNow so the screen-off receiver that follows sees it and
						// chooses the delayed pause.
						setScreenTurnedOffByAutoPocket(true);
						try {
							mDPM.lockNow();
						} catch (Throwable t) {
							setScreenTurnedOffByAutoPocket(false);
							autoBlankWakeLock.release();
							Log.e("SCREEBL",
									"Error locking the screen.  Admin service likely not granted. ", t);
						}
					}
				}
			}

		}
	}

	/**
	 * Acts only on an auto-pocket lock: a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
	 * screen on, and ON_AFTER_RELEASE keeps it on briefly after the immediate release. The partial
	 * pocket wake lock is then dropped.
	 */
	public void turnOnScreen() {
		synchronized (screenBlankLock) {
			if (isScreenTurnedOffByAutoPocket()) {
				powerManager.userActivity(System.currentTimeMillis(), false);
				PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
						"screebl temp turn-on screen wakelock");
				wl.setReferenceCounted(false);
				wl.acquire();
				wl.release();
				setScreenTurnedOffByAutoPocket(false);
				if ((autoBlankWakeLock != null) && autoBlankWakeLock.isHeld()) {
					autoBlankWakeLock.setReferenceCounted(false);
					autoBlankWakeLock.release();
				}
			}
		}
	}

	public static boolean isScreenTurnedOffByAutoPocket() {
		synchronized (screenBlankLock) {
			return screenBlanked;
		}
	}

	public static void setScreenTurnedOffByAutoPocket(boolean blanked) {
		synchronized (screenBlankLock) {
			Log.d("SCREEBL", " ************* setting blank screen value: " + blanked);
			screenBlanked = blanked;
		}
	}

	/**
	 * Always stores the reading so stillness and range checks see the newest values, but processes
	 * orientation only while ON; monitoring started by handleStartMonitoringService therefore only
	 * collects readings.
	 */
	private void onAccelerometerChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		accelerometerValues = event.values;
		synchronized (runningStateLock) {
			if (runningState == RunningState.ON) {
				processOrientation(now);
			}
		}
	}

	public static long getLockTime() {
		synchronized (sLockTimeLock) {
			return sLockTime;
		}
	}

	public static void setLockTime(long time) {
		synchronized (sLockTimeLock) {
			sLockTime = time;
		}
	}

	public static long getLockTimeMultiplier() {
		synchronized (sLockTimeMultiplierLock) {
			return sLockTimeMultiplier;
		}
	}

	public static void setLockTimeMultiplier(long multiplier) {
		synchronized (sLockTimeMultiplierLock) {
			sLockTimeMultiplier = multiplier;
		}
	}

	public static long getCheckFreq() {
		synchronized (checkFreqLock) {
			return checkFreq;
		}
	}

	public static void setCheckFreq(long freq) {
		synchronized (checkFreqLock) {
			checkFreq = freq;
		}
	}

	public static void resetCheckFreqToDefault() {
		synchronized (checkFreqLock) {
			checkFreq = CHECK_FREQ_DEFAULT;
		}
	}

	/**
	 * Runs on every accelerometer event while ON, in three stages gated on time since lastChecked:
	 * stillness after 250 ms, pocket and ear handling after 500 ms, and the full range decision
	 * once getCheckFreq has elapsed, which alone advances lastChecked. With the 3000 ms default,
	 * the first two stages repeat on every event between full checks.
	 */
	private void processOrientation(long now) {
		long iterationCheckFreq = getCheckFreq();
		float[] rotationMatrix = null;
		// Tracked only with a positive timeout and no active lock. Each axis must stay within
		// prefStillnessThreshold of the snapshot; with threshold 0.1 and timeout 60, over 60000 ms
		// of such readings set the flag, and any larger move takes a new snapshot and clears it.
		if ((now - lastChecked > 250) && (prefStillnessTimeout > 0) && (getLockTime() == 0)) {
			if (stillnessDetectionTime == 0) {
				stillnessDetectionTime = System.currentTimeMillis();
				System.arraycopy(accelerometerValues, 0, stillnessHistoryValues, 0, 3);
			}
			if ((Math.abs(accelerometerValues[0] - stillnessHistoryValues[0]) < prefStillnessThreshold)
					&& (Math.abs(accelerometerValues[1] - stillnessHistoryValues[1]) < prefStillnessThreshold)
					&& (Math.abs(accelerometerValues[2] - stillnessHistoryValues[2]) < prefStillnessThreshold)) {
				// still
				if (System.currentTimeMillis() - stillnessDetectionTime > prefStillnessTimeout * 1000) {
					debug("    ***** STILLNESS TIMEOUT OCCURRED.  Timeout: " + prefStillnessTimeout);
					stillnessTimeoutOccurred = true;
				}
			} else {
				System.arraycopy(accelerometerValues, 0, stillnessHistoryValues, 0, 3);
				stillnessDetectionTime = System.currentTimeMillis();
				stillnessTimeoutOccurred = false;
			}
		}
		// Needs both the pocket and proximity preferences. A y reading below -4 m/s², top of the
		// device pointing down, with the proximity sensor covered locks the screen; upright with
		// the sensor clear wakes it, but only if this service locked it.
		if (now - lastChecked > 500) {
			if ((prefAutoPocket > 0) && prefUseProximity) {
				if (accelerometerValues[1] < -4) {
					setUpsideDown(true);
					if (getCloseProximity()) {
						debug(" *** UPSIDE DOWN + CLOSE PROXIMITY DETECTED");
						turnOffScreen();
					}
				} else {
					setUpsideDown(false);
					if (!getCloseProximity()) {
						if (isScreenTurnedOffByAutoPocket()) {
							debug(" *** RIGHT-SIDE UP + FAR PROXIMITY DETECTED");
							turnOnScreen();
						}
					}
				}
			}
			// During a call with the ear preference on, holding the phone to the ear (close, not
			// upside down, speaker on) turns the speaker off and unmutes the microphone; moving
			// away restores speaker and mute only if that unmute happened, as tracked by
			// autoUnmuted.
			if (prefUnmuteAtEar && isInPhoneCall()) {
				if (!autoUnmuted && getCloseProximity() && !isUpsideDown() && (audioManager != null)
						&& audioManager.isSpeakerphoneOn()) {
					debug("     ***** autoMute Condition!  Attempting to unmute the phone and turn speaker off.");
					audioManager.setSpeakerphoneOn(false);
					setPhoneMuted(false);

				} else if (autoUnmuted && !getCloseProximity()) {
					debug("     ***** autoMute Condition!  Attempting to mute the phone and turn speaker on.");
					audioManager.setSpeakerphoneOn(true);
					setPhoneMuted(true);
				}
			}
		}

		if (now - lastChecked >= iterationCheckFreq) {
			lastChecked = now;

			// The matrix and display rotation are stored together under updateLock so getRotation
			// always remaps with a matching pair.
			if (accelerometerValues != null) {
				rotationMatrix = new float[9];
				float[] inclinationMatrix = new float[9];
				SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticFieldValues);

				synchronized (updateLock) {
					System.arraycopy(rotationMatrix, 0, matrix, 0, 9);
					rotation = calculateDeviceRotation();
				}
			}

			// While the keyguard shows, the screen is never held on; the stored range state is
			// left untouched in this branch.
			KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			boolean showing = kgMgr.inKeyguardRestrictedInputMode();
			if (showing) {
				if ((wakeLock != null) && wakeLock.isHeld()) {

					// don't keep screen on if keyguard
					// is showing.
					updateRangeNotification(false);
					releaseWakeLock();
					Log.v("SCREEBL", " --> Releasing Screebl WakeLock -- keyguard detected");
				}
			} else {
				// Reaching here means the device is unlocked, so any auto-pocket mark is stale and
				// its partial wake lock is dropped.
				if (isScreenTurnedOffByAutoPocket()) {
					setScreenTurnedOffByAutoPocket(false);
					if ((autoBlankWakeLock != null) && autoBlankWakeLock.isHeld()) {
						autoBlankWakeLock.release();
					}
				}
				// All the stuff about the running top task only matters if
				// there is something to
				// check against in the prefAppExceptions. No sense doing all
				// this monitoring
				// activity if we don't actually have any exceptions.

				// Check the top running activity (which is the client app that is
				// running)
				if ((prefAppExceptions != null) && (prefAppExceptions.size() > 0)) {
					List<ActivityManager.RunningTaskInfo> runningTasks = null;
					try {
						// Up to five tasks are fetched but only the first, the foreground task, is
						// checked.
						runningTasks = activityManager.getRunningTasks(5);
					} catch (Throwable t) {
						Log.w("SCREEBL", "   ==== Error retrieving running tasks from Activity Manager.");
					}
					if ((getLockTime() == 0) && (runningTasks != null) && (runningTasks.size() > 0)) {
						ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
						if (topTask != null) {
							if ((topTask.baseActivity != null)
									&& (topTask.baseActivity.getPackageName() != null)) {
								String pkgNm = topTask.baseActivity.getPackageName();
								// A foreground package in the exception map releases the wake lock
								// and returns before setInRange, so the stored range state stays
								// as it was.
								if (prefAppExceptions.get(pkgNm) != null) {
									releaseWakeLock();
									updateRangeNotification(false);
									return;
								}
							}
						}
					}
				}

				int newWakeLockLevel = getWakeLockLevel();
				boolean newInRangeValue = determineIfInRange();
				// The stillness flag is dropped whenever the in-call behavior is locked-on, or
				// locked-on-in-speaker-calls with the speaker on, so under those settings the
				// stillness timeout does not turn the screen off.
				if (stillnessTimeoutOccurred
						&& (prefInCallBehavior.equals(PREF_IN_CALL_LOCKED_ON) || (prefInCallBehavior
								.equals(PREF_IN_CALL_LOCKED_ON_IN_SPEAKER_CALLS)
								&& (audioManager != null) && audioManager.isSpeakerphoneOn()))) {
					stillnessTimeoutOccurred = false;
				}

				// Created on first use and replaced when the wake level preference changes;
				// releaseWakeLock still targets the old instance because it captures it before the
				// swap.
				if ((wakeLock == null) || ((wakeLock != null) && (wakeLockLevel != newWakeLockLevel))) {
					wakeLockLevel = newWakeLockLevel;
					if (wakeLock == null) {
						wakeLock = powerManager.newWakeLock(wakeLockLevel, TAG_WAKELOCK);
						wakeLock.setReferenceCounted(false);
					} else {
						releaseWakeLock();
						wakeLock = powerManager.newWakeLock(wakeLockLevel, TAG_WAKELOCK);
						wakeLock.setReferenceCounted(false);
					}
				}

				long lockTime = getLockTime();
				// Acquire when in range with no stillness timeout, or while a lock is running and
				// the cover is open; release when out of range or when stillness hit with no lock.
				// The notification changes only on these transitions, not on every check.
				if (((newInRangeValue && (stillnessTimeoutOccurred == false)) || ((lockTime > 0) && isSViewOpen()))
						&& !wakeLock.isHeld()) {
					wakeLock.acquire();
					if (lockTime > 0) {
						updateRangeNotification(newInRangeValue, true);
					} else {
						updateRangeNotification(newInRangeValue, false);
					}
				} else if (((newInRangeValue == false) || (stillnessTimeoutOccurred && (lockTime == 0)))
						&& wakeLock.isHeld()) {
					releaseWakeLock();
					if (stillnessTimeoutOccurred && (lockTime == 0)) {
						updateRangeNotification(false);
					} else {
						updateRangeNotification(newInRangeValue);
					}
				}
				// Stored after the wake-lock decision on every full check; setInRange acts only on
				// a change.
				setInRange(newInRangeValue);
			}
		}
	}

	/**
	 * Changes the microphone only when it is not already in the wanted state, and records in
	 * autoUnmuted whether this code did the last unmute.
	 */
	private void setPhoneMuted(boolean phoneMuted) {
		if (phoneMuted) {
			if ((audioManager != null) && !audioManager.isMicrophoneMute()) {
				autoUnmuted = false;
				debug("     ******* attempting to MUTE phone microphone");
				audioManager.setMicrophoneMute(true);
			}
		} else {
			if ((audioManager != null) && audioManager.isMicrophoneMute()) {
				autoUnmuted = true;
				debug("     ******* attempting to UN-MUTE phone microphone");
				audioManager.setMicrophoneMute(false);
			}
		}
	}

	/**
	 * Refreshes the notification silently by disabling prefEnableSoundNotif for one call, cancels
	 * it when neither setting shows it, and restarts foreground mode so a visibility change takes
	 * effect.
	 */
	private void resetRangeNotification() {
		boolean lOldSoundSetting = prefEnableSoundNotif;
		prefEnableSoundNotif = false;
		updateRangeNotification(isInRange());
		prefEnableSoundNotif = lOldSoundSetting;
		if (!prefNotifEnabled && !prefRunForeground && (notifMgr != null)) {
			notifMgr.cancel(NOTIFICATION);
		}
		if ((inRangeNotification != null) && (getRunningState() != RunningState.OFF)) {
			stopForeground(true);
			if (prefRunForeground) {
				debug("########### Starting Foreground #############");
				startForeground(this.NOTIFICATION, inRangeNotification);
			} else {
				debug("########### NOT Starting Foreground #############");
			}
		}

	}

	private void updateRangeNotification(boolean status) {
		updateRangeNotification(status, false);
	}

	/**
	 * Picks one of three presentations: locked (lock requested and cover open), active (in range),
	 * or idle/timeout. Sounds are skipped while music plays or the speaker is on.
	 */
	private void updateRangeNotification(boolean status, boolean locked) {
		String notifActiveTitle = getResources().getText(R.string.notif_screebl_active_title)
				.toString();
		String notifActiveMsg = getResources().getText(R.string.notif_screebl_active_msg).toString();
		String notifIdleTitle = getResources().getText(R.string.notif_screebl_idle_title).toString();
		String notifIdleMsg = getResources().getText(R.string.notif_screebl_idle_msg).toString();
		String notifTimeoutTitle = getResources().getText(R.string.notif_screebl_timeout_title)
				.toString();
		String notifTimeoutMsg = getResources().getText(R.string.notif_screebl_timeout_msg)
				.toString();
		String notifLockedTitle = getResources().getText(R.string.notif_screebl_locked_title)
				.toString();
		String notifLockedMsg = getResources().getText(R.string.notif_screebl_locked_msg)
				.toString();
		Notification n;
		boolean audioPlaying = false;

		try {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			}
			audioPlaying = audioManager.isMusicActive() || audioManager.isSpeakerphoneOn();
		} catch (Throwable t) {
			Log.e("SCREEBL", "Error detecting sound.", t);
		}

		if (locked && isSViewOpen()) {
			indicatedOff = false;
			Log.v("SCREEBL", "  --> setLatestEventInfo on notification: LOCKED");
			n = getInRangeNotification(getNotificationIcon(), notifLockedTitle, notifLockedMsg,
					inRangePendingIntent);
			if (prefEnableSoundNotif && !audioPlaying && soundPool != null) {
				// notify on
				Log.v("SCREEBL", "  --> Playing notification sound");
				soundPool.play(soundOn, 0.5f, 0.5f, 1, 0, 2.0f);
			}
			Log.v("SCREEBL", "  --> Updating Notification... notify()");
			if ((prefRunForeground || prefNotifEnabled) && (notifMgr != null)) {
				notifMgr.notify(NOTIFICATION, n);
			}
			if (prefEnableToastNotif) {
				// toast that
				toast(notifActiveTitle);
			}
		} else if (status) {
			// Clears indicatedOff, re-arming the single off sound and idle toast for the next
			// switch to idle.
			indicatedOff = false;
			Log.v("SCREEBL", "  --> setLatestEventInfo on notification: ON");
			n = getInRangeNotification(getNotificationIcon(), notifActiveTitle, notifActiveMsg,
					inRangePendingIntent);

			if (prefEnableSoundNotif && !audioPlaying && soundPool != null) {
				// notify on
				Log.v("SCREEBL", "  --> Playing notification sound");
				soundPool.play(soundOn, 0.5f, 0.5f, 1, 0, 2.0f);
			}
			Log.v("SCREEBL", "  --> Updating Notification... notify()");
			if ((prefRunForeground || prefNotifEnabled) && (notifMgr != null)) {
				notifMgr.notify(NOTIFICATION, n);
			}
			if (prefEnableToastNotif) {
				// toast that
				toast(notifActiveTitle);
			}
		} else {
			// Idle and stillness timeout share this branch; only the icon and text tell them
			// apart.
			if (stillnessTimeoutOccurred == false) {
				n = getInRangeNotification(R.drawable.notification_off, notifIdleTitle, notifIdleMsg,
						inRangePendingIntent);
				Log.v("SCREEBL", "  --> setLatestEventInfo on notification: OFF");
			} else {
				n = getInRangeNotification(R.drawable.notification_stillness, notifTimeoutTitle,
						notifTimeoutMsg, inRangePendingIntent);
				Log.v("SCREEBL", "  --> setLatestEventInfo on notification: TIMEOUT");
			}
			if (prefEnableSoundNotif && !indicatedOff && !audioPlaying && soundPool != null) {
				// notify off
				Log.v("SCREEBL", "  --> Playing notification sound");
				soundPool.play(soundOff, 0.5f, 0.5f, 1, 0, 2.0f);
				indicatedOff = true;
			}
			Log.v("SCREEBL", "  --> Updating Notification... notify()");
			if ((prefRunForeground || prefNotifEnabled) && (notifMgr != null)) {
				notifMgr.notify(NOTIFICATION, n);
			}
			if (prefEnableToastNotif && !indicatedOff) {
				// toast that
				toast(notifIdleTitle);
				indicatedOff = true;
			}
		}

	}

	/**
	 * Maps the color preference to an icon: -1 and any number outside 0 to 12 give the default on
	 * icon. A non-numeric value throws NumberFormatException.
	 */
	private int getNotificationIcon() {
		int prefVal = Integer
				.parseInt(getPreferences().getString("prefs_notif_color", "-1"));
		int ret = R.drawable.notification_on;
		if (prefVal == -1) {
			ret = R.drawable.notification_on;
		} else if (prefVal == 0) {
			ret = R.drawable.notification_on_0;
		} else if (prefVal == 1) {
			ret = R.drawable.notification_on_1;
		} else if (prefVal == 2) {
			ret = R.drawable.notification_on_2;
		} else if (prefVal == 3) {
			ret = R.drawable.notification_on_3;
		} else if (prefVal == 4) {
			ret = R.drawable.notification_on_4;
		} else if (prefVal == 5) {
			ret = R.drawable.notification_on_5;
		} else if (prefVal == 6) {
			ret = R.drawable.notification_on_6;
		} else if (prefVal == 7) {
			ret = R.drawable.notification_on_7;
		} else if (prefVal == 8) {
			ret = R.drawable.notification_on_8;
		} else if (prefVal == 9) {
			ret = R.drawable.notification_on_9;
		} else if (prefVal == 10) {
			ret = R.drawable.notification_on_10;
		} else if (prefVal == 11) {
			ret = R.drawable.notification_on_11;
		} else if (prefVal == 12) {
			ret = R.drawable.notification_on_12;
		}
		return ret;
	}

	/**
	 * Returns true only when the cover is open. Inside that, in-call locked-on modes win outright;
	 * otherwise a daydream yields false, and for the rest the pitch window and bed reading set the
	 * result, in-call-off and proximity can veto it, and a running lock overrides both vetoes.
	 */
	private boolean determineIfInRange() {
		boolean inRangeResult = false;
		double[] rotVect = getRotation();
		// Use the absolute pitch value so that tilting either way counts the
		// same.
		double normalizedRotation = Math.abs(rotVect[1]);
		boolean ret = false;
		double lowerOrientationBound = getLowerOrientationBound();
		double upperOrientationBound = getUpperOrientationBound();
		// Pitch from getRotation is in degrees; with bounds 5 and 90, a pitch of -40 becomes 40
		// and is in range, while a device lying flat near 0 is not.
		if (normalizedRotation >= lowerOrientationBound && normalizedRotation <= upperOrientationBound) {
			ret = true;
		}
		// See if user has activated rotation lock. if so, add in a bed-reading
		// mode if they've enabled it.

		boolean autoRotate = Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		// With auto-rotate off, a z reading under 8 m/s² in magnitude, meaning the device is not
		// lying flat, counts as in range regardless of pitch.
		if (prefBedReading && !autoRotate && Math.abs(accelerometerValues[2]) < 8) {
			ret = true;
		}

		// A closed S-View cover or an active daydream means not in range.
		if (isSViewOpen()) {

			if (prefInCallBehavior.equals(PREF_IN_CALL_LOCKED_ON) && isInPhoneCall()) {
				inRangeResult = true;
			} else if (prefInCallBehavior.equals(PREF_IN_CALL_LOCKED_ON_IN_SPEAKER_CALLS)
					&& isInPhoneCall() && (audioManager != null) && audioManager.isSpeakerphoneOn()) {
				inRangeResult = true;
			} else if (isDreaming() == false) {

				// Only evaluate behavior if in-call prefs are OFF.
				if (prefInCallBehavior.equals(PREF_IN_CALL_OFF) && isInPhoneCall()) {
					ret = false;
				}
				if (prefUseProximity && getCloseProximity()) {
					// Close proximity vetoes in any orientation when proximity-in-landscape is
					// set, otherwise only in natural (0) or upside-down (2) display rotation.
					if (prefProximityInLandscape) {
						ret = false;
					} else {
						// Only turn the screen off if the orientation is
						// natural or upside down.
						if ((rotation == 0) || (rotation == 2)) {
							ret = false;
						}
					}
				}
				// A running lock overrides the in-call-off and proximity vetoes, but not a closed
				// cover or a daydream.
				if (getLockTime() > 0) {
					ret = true;
				}
				inRangeResult = ret;
			}

		}

		return inRangeResult;
	}

	public static boolean isInRange() {
		synchronized (inRangeLock) {
			return inRange;
		}
	}

	/**
	 * True when the stored state equals pWithinRange and has held longer than pRequiredTimeDelay:
	 * after a switch 4000 ms ago, a delay of 3000 passes and 5000 fails.
	 */
	public static boolean rangeTest(boolean pWithinRange, long pRequiredTimeDelay) {
		synchronized (inRangeLock) {

			// Required time delay is the additional delay required to okay the
			// range test
			// above and beyond the time between last state switch and this
			// test.
			long lTimeDelay = System.currentTimeMillis() - lastRangeSwitchTime;

			return (((pWithinRange == inRange) && (pRequiredTimeDelay < lTimeDelay)));
		}
	}

	/**
	 * Acts only on a change: stamps the switch time for rangeTest and, with the condition
	 * preference on, sends the requery broadcast at once and again after 5, 10, 30 and 60 s, plus
	 * one broadcast carrying the new status. Removing callbacks first cancels repeats still
	 * pending from an earlier switch.
	 */
	public void setInRange(final boolean status) {
		synchronized (inRangeLock) {
			if (status != inRange) {
				inRange = status;
				lastRangeSwitchTime = System.currentTimeMillis();
				if (mNotifyLocaleRunnable == null) {
					mNotifyLocaleRunnable = new Runnable() {

						@Override
						public void run() {
							sendBroadcast(LOCALE_REQUEST_REQUERY);
						}
					};
				}
				handler.removeCallbacks(mNotifyLocaleRunnable);
				if (prefEnableLocaleCondition) {
					// notify the locale that the condition has changed.
					handler.post(mNotifyLocaleRunnable);
					// Run repeat checks.
					handler.postDelayed(mNotifyLocaleRunnable, 5 * 1000);
					handler.postDelayed(mNotifyLocaleRunnable, 10 * 1000);
					handler.postDelayed(mNotifyLocaleRunnable, 30 * 1000);
					handler.postDelayed(mNotifyLocaleRunnable, 60 * 1000);

					// Also support for the Screebl API.
					Runnable broadcastToApiRunnable = new Runnable() {

						@Override
						public void run() {
							Intent broadCastApiIntent = new Intent(
									"com.galrilor.screebl.full.api.intent.cmd.BROADCAST_ORIENTATION_STATE");
							if (status) {
								broadCastApiIntent.putExtra("com.galrilor.screebl.full.api.extra.IN_RANGE_STATUS", true);
							} else {
								broadCastApiIntent.putExtra("com.galrilor.screebl.full.api.extra.IN_RANGE_STATUS", false);
							}

							sendBroadcast(broadCastApiIntent);
						}
					};
					handler.post(broadcastToApiRunnable);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Default shared preferences of the application, fetched once and cached.
	 */
	private SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return preferences;
	}

	/** Preference: User can define orientation upper bound */
	private int prefLandscapeUpperBoundValue;

	/** Preference: User can define orientation lower bound */
	private int prefLandscapeLowerBoundValue;

	/**
	 * Full-check interval in ms read as a string preference and copied into the static checkFreq.
	 */
	private long prefOrientationCheckFrequency;

	/** Preference: sound notification */
	private boolean prefEnableSoundNotif;

	/**
	 * Bounds are degrees compared with the absolute pitch; preference defaults are 5 for the lower
	 * and 90 for the upper bound.
	 */
	private double getUpperOrientationBound() {
		// Get the user's prescribed shutoff and partial turn-off angle.
		return prefLandscapeUpperBoundValue;
	}

	/** Preference: Toast notification */
	private boolean prefEnableToastNotif;

	private double getLowerOrientationBound() {
		// Get the user's prescribed shutoff and partial turn-off angle.
		return prefLandscapeLowerBoundValue;
	}

	/** Preference: bed reading mode when rotation is locked */
	private boolean prefBedReading;

	/** Preference: When docked, disable Screebl */
	private boolean prefDisableWhenDocked;

	/** Preference: When battery is charging, disable Screebl */
	private boolean prefDisableWhenPluggedIn;

	/** Preference: whether the wake lock resets the user activity timer on release */
	private boolean prefUserActivity;

	/** Preference: Locale condition */
	private boolean prefEnableLocaleCondition;

	/** Preference: Automatically unmute the phone when it is held at the ear during a call */
	private boolean prefUnmuteAtEar;

	public boolean getCloseProximity() {
		synchronized (closeProximityLock) {
			return closeProximity;
		}
	}

	public void setCloseProximity(boolean isInCloseProximity) {
		synchronized (closeProximityLock) {
			closeProximity = isInCloseProximity;
		}
	}

	public boolean isSViewOpen() {
		synchronized (sViewOpenLock) {
			return sViewOpen;
		}
	}

	public void setSViewOpen(boolean open) {
		synchronized (sViewOpenLock) {
			sViewOpen = open;
		}
	}

	public boolean isUpsideDown() {
		synchronized (upsideDownLock) {
			return upsideDown;
		}
	}

	public void setUpsideDown(boolean isUpsideDown) {
		synchronized (upsideDownLock) {
			upsideDown = isUpsideDown;
		}
	}

	/**
	 * Filled by onSharedPreferenceChanged; determineIfInRange and processOrientation call equals
	 * on prefInCallBehavior, so it relies on readAllPrefs having loaded it with its default first.
	 */
	private String prefInCallBehavior;
	/**
	 * Zero disables auto-pocket; a positive value also serves as the delay in ms before pausing
	 * after an auto-pocket screen-off.
	 */
	private int prefAutoPocket;
	private int prefAutoPocketUnlockDelay;
	private long prefCheckFreq;
	private boolean prefNotifEnabled;
	private int prefNotifColor;
	private boolean prefProximityInLandscape;
	private String prefWakeLevel;
	private int prefTimeout;
	private int prefPingFrequencyMultiplier;
	private Map<String, Boolean> prefAppExceptions;
	private boolean prefVideoCheck;
	private long prefStillnessTimeout;
	private float prefStillnessThreshold;
	private long prefLastCheckTime;
	private boolean prefUseProximity;
	private boolean prefRunForeground;

	/**
	 * Maps the level name to PowerManager flags, falling back to FULL_WAKE_LOCK for unknown names,
	 * then always adds ACQUIRE_CAUSES_WAKEUP and adds ON_AFTER_RELEASE with the user-activity
	 * preference: SCREEN_DIM_WAKE_LOCK with it set yields SCREEN_DIM_WAKE_LOCK | ON_AFTER_RELEASE
	 * | ACQUIRE_CAUSES_WAKEUP.
	 */
	public int getWakeLockLevel() {
		int lWakeLevel;
		if (prefWakeLevel.equals("FULL_WAKE_LOCK")) {
			lWakeLevel = PowerManager.FULL_WAKE_LOCK;
		} else if (prefWakeLevel.equals("SCREEN_BRIGHT_WAKE_LOCK")) {
			lWakeLevel = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		} else if (prefWakeLevel.equals("SCREEN_DIM_WAKE_LOCK")) {
			lWakeLevel = PowerManager.SCREEN_DIM_WAKE_LOCK;
		} else {
			lWakeLevel = PowerManager.FULL_WAKE_LOCK;
		}
		if (prefUserActivity) {
			lWakeLevel = lWakeLevel | PowerManager.ON_AFTER_RELEASE;
		}
		lWakeLevel = lWakeLevel | PowerManager.ACQUIRE_CAUSES_WAKEUP;

		return lWakeLevel;
	}

	public int getScreenTimeout() {
		return prefTimeout;
	}

	public boolean isDisabledIfDocked() {
		return prefDisableWhenDocked;
	}

	public boolean isDisabledIfConnectedToPower() {
		return prefDisableWhenPluggedIn;
	}

	/**
	 * Remaps the stored matrix for the current display rotation so pitch is measured against the
	 * screen's up direction, then returns azimuth, pitch and roll in degrees. Rotation 0 uses the
	 * stored matrix unchanged.
	 */
	public static double[] getRotation() {
		float[] remapped = new float[9];
		synchronized (updateLock) {
			if (rotation == 0) {
				remapped = matrix;
			} else if (rotation == 1) {
				SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_Y,
						SensorManager.AXIS_MINUS_X, remapped);
			} else if (rotation == 2) {
				SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_MINUS_X,
						SensorManager.AXIS_MINUS_Y, remapped);
			} else if (rotation == 3) {
				SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_MINUS_Y,
						SensorManager.AXIS_X, remapped);
			}

			float[] orientation = new float[3];
			SensorManager.getOrientation(remapped, orientation);

			double[] rotationValues = new double[] { Math.toDegrees(orientation[0]),
					Math.toDegrees(orientation[1]), Math.toDegrees(orientation[2]) };

			return rotationValues;
		}

	}

	/**
	 *
	 * @return the rotation of the default display: 0 for the natural
	 *         orientation, 1 for 90 degrees, 2 for 180 degrees, 3 for 270
	 *         degrees.
	 */
	private int calculateDeviceRotation() {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		return display.getRotation();
	}

	private void toast(String m) {
		Toast t = Toast.makeText(this, m, Toast.LENGTH_SHORT);
		t.show();
	}

	/**
	 * Reads the sticky battery broadcast without registering a receiver; only AC and USB count, so
	 * other plug types report false.
	 */
	public boolean isPluggedIn() {
		boolean ret = false;

		Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		ret = ((plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB));

		return ret;
	}

	/**
	 * Any UI mode other than normal, such as car or desk, counts as docked.
	 */
	public boolean isDocked() {
		UiModeManager uiModeMgr = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		return (uiModeMgr.getCurrentModeType() != Configuration.UI_MODE_TYPE_NORMAL);
	}

	/**
	 * ELAPSED_REALTIME alarms do not wake a sleeping device; the first ping fires immediately. A
	 * multiplier of 0 schedules nothing.
	 */
	public void startKeepAliveAlarm() {
		if (prefPingFrequencyMultiplier != 0) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			PendingIntent pending = getServicePingIntent();

			am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
					getPingFrequency(), pending);
		}
	}

	public void startLockAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getServiceLockPendingIntent();
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + LOCK_ALARM_PERIOD,
				LOCK_ALARM_PERIOD, pending);
	}

	/**
	 * Not an alarm: if more than VIDEO_CHECK_FREQ has passed since the recorded check, it records
	 * now and runs handleCheckForNewVideo after 60 s on handler, whose result then schedules the
	 * real alarm through restartVideoCheckAlarm.
	 */
	public void startVideoCheckAlarm() {
		SharedPreferences prefs = getPreferences();
		long lastCheck = prefs.getLong("lastVidCheck", 0);
		long time = System.currentTimeMillis();
		if (prefVideoCheck == false) {
			Log.d("SCREEBL",
					"  **** Video check disabled in preferences.  WILL NOT CHECK FOR NEW VIDEOS ON FEED.");

		} else if ((time - lastCheck) > VIDEO_CHECK_FREQ) {
			prefs.edit().putLong("lastVidCheck", time).commit();
			// Schedule Video check for 1 minute in the future.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					handleCheckForNewVideo();
				}
			}, 60 * 1000);
		} else {
			Log.d("SCREEBL", "  **** Checked for video recently.  Delaying....");
		}
	}

	public void restartVideoCheckAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getVideoCheckIntent();
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + VIDEO_CHECK_FREQ,
				pending);
	}

	public void stopVideoCheckAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getVideoCheckIntent();
		am.cancel(pending);
	}

	public void stopKeepAliveAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getServicePingIntent();
		am.cancel(pending);
	}

	public void stopLockAlarm() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = getServiceLockPendingIntent();
		am.cancel(pending);
	}

	private PendingIntent servicePingPendingIntent;
	private PendingIntent videoCheckPendingIntent;
	private PendingIntent serviceLockPendingIntent;

	/**
	 * Cached so the same PendingIntent is used to schedule and to cancel the alarm.
	 */
	private PendingIntent getServicePingIntent() {
		if (servicePingPendingIntent == null) {
			Intent i = new Intent(this, ScreeblPingAlarmReceiver.class);
			i.setAction("nothing");
			servicePingPendingIntent = PendingIntent.getBroadcast(this, ALARM_PING, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

		}
		return servicePingPendingIntent;
	}

	private PendingIntent getVideoCheckIntent() {
		if (videoCheckPendingIntent == null) {
			Intent i = new Intent(this, ScreeblVideoCheckAlarmReceiver.class);
			i.setAction("nothing");
			videoCheckPendingIntent = PendingIntent.getBroadcast(this, ALARM_VIDCHECK, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

		}
		return videoCheckPendingIntent;
	}

	private PendingIntent getServiceLockPendingIntent() {
		if (serviceLockPendingIntent == null) {
			Intent i = new Intent(this, ScreeblLockAlarmReceiver.class);
			i.setAction("nothing");
			serviceLockPendingIntent = PendingIntent.getBroadcast(this, ALARM_LOCK, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

		}
		return serviceLockPendingIntent;
	}

	/**
	 * Check interval times the ping preference: 3000 ms and 10 give 30000 ms, and 0 disables the
	 * keep-alive alarm.
	 */
	public long getPingFrequency() {
		return getCheckFreq() * prefPingFrequencyMultiplier;
	}

	/**
	 * Reloads the one field matching key and runs its side effects; null or unknown keys are
	 * ignored. Numeric preferences stored as strings are parsed, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key != null) {
			if (key.equals("prefs_timeout")) {
				// The new value is pushed to the system screen-off timeout immediately.
				prefTimeout = Integer.parseInt(prefs.getString("prefs_timeout", "15000"));
				updateSystemScreenTimeoutFromPrefs();
			} else if (key.equals("status.checkFreq")) {
				prefCheckFreq = prefs.getLong("status.checkFreq", STATUS_CHECK_FREQ_DEF);
			} else if (key.equals("status.lastCheckTime")) {
				prefLastCheckTime = prefs.getLong("status.lastCheckTime", 0);
			} else if (key.equals("prefs_enable_sound_notif")) {
				prefEnableSoundNotif = prefs.getBoolean("prefs_enable_sound_notif", false);
			} else if (key.equals("prefs_enable_toast_notif")) {
				prefEnableToastNotif = prefs.getBoolean("prefs_enable_toast_notif", false);
			} else if (key.equals("prefs_landscape_upper_bound_value")) {
				prefLandscapeUpperBoundValue = prefs.getInt("prefs_landscape_upper_bound_value", 90);
			} else if (key.equals("prefs_landscape_lower_bound_value")) {
				prefLandscapeLowerBoundValue = prefs.getInt("prefs_landscape_lower_bound_value", 5);
			} else if (key.equals("prefs_wake_level")) {
				prefWakeLevel = prefs.getString("prefs_wake_level", "SCREEN_BRIGHT_WAKE_LOCK");
			} else if (key.equals("prefs_timeout")) {
				prefTimeout = prefs.getInt("prefs_timeout", 0);
			} else if (key.equals("prefs_disable_when_docked")) {
				prefDisableWhenDocked = prefs.getBoolean("prefs_disable_when_docked", false);
			} else if (key.equals("prefs_disable_when_plugged_in")) {
				prefDisableWhenPluggedIn = prefs.getBoolean("prefs_disable_when_plugged_in", false);
			} else if (key.equals("prefs_use_proximity")) {
				prefUseProximity = prefs.getBoolean("prefs_use_proximity", false);
				registerProximitySensorListener();
			} else if (key.equals("prefs_proximity_in_landscape")) {
				prefProximityInLandscape = prefs.getBoolean("prefs_proximity_in_landscape", false);
			} else if (key.equals("prefs_auto_pocket")) {
				prefAutoPocket = Integer.parseInt(prefs.getString("prefs_auto_pocket", "0"));
			} else if (key.equals("prefs_auto_pocket_unlock_delay")) {
				prefAutoPocketUnlockDelay = Integer.parseInt(prefs.getString(
						"prefs_auto_pocket_unlock_delay", "500"));
			} else if (key.equals("prefs_user_activity")) {
				prefUserActivity = prefs.getBoolean("prefs_user_activity", true);
			} else if (key.equals("prefs_enable_locale_condition")) {
				prefEnableLocaleCondition = prefs.getBoolean("prefs_enable_locale_condition", true);
			} else if (key.equals("prefs_orientation_check_frequency")) {
				prefOrientationCheckFrequency = Long.parseLong(prefs.getString(
						"prefs_orientation_check_frequency", "3000"));
				// Takes effect on the next sensor event; the keep-alive alarm keeps its old period
				// until the ping preference changes.
				setCheckFreq(prefOrientationCheckFrequency);
			} else if (key.equals("prefs_video_check")) {
				prefVideoCheck = prefs.getBoolean("prefs_video_check", true);
			} else if (key.equals("prefs_notif_color")) {
				prefNotifColor = Integer.parseInt(prefs.getString("prefs_notif_color", "-1"));

				if (inRangeNotification != null) {
					updateRangeNotification(isInRange());
				}
			} else if (key.equals("prefs_enable_notif")) {
				prefNotifEnabled = prefs.getBoolean("prefs_enable_notif", true);
				if (inRangeNotification != null) {
					resetRangeNotification();
				}
			} else if (key.equals("prefs_ping")) {
				// Cancels and reschedules so the new period applies; a value of 0 leaves the alarm
				// cancelled.
				prefPingFrequencyMultiplier = Integer.parseInt(prefs.getString("prefs_ping", "0"));
				stopKeepAliveAlarm();
				startKeepAliveAlarm();
			} else if (key.equals("prefs_app_exceptions")) {
				prefAppExceptions = AppSelectPreference.fromPersistedPreferenceValue(prefs.getString(
						"prefs_app_exceptions", ""));
			} else if (key.equals("prefs_stillness_timeout")) {
				// Changing either stillness setting clears a timeout that was already reached.
				prefStillnessTimeout = Long.parseLong(prefs.getString("prefs_stillness_timeout",
						"0"));
				stillnessTimeoutOccurred = false;
			} else if (key.equals("prefs_stillness_threshold")) {
				prefStillnessThreshold = Float.parseFloat(prefs.getString(
						"prefs_stillness_threshold", "0.1"));
				stillnessTimeoutOccurred = false;
			} else if (key.equals("prefs_bed_reading")) {
				prefBedReading = prefs.getBoolean("prefs_bed_reading", false);
			} else if (key.equals("prefs_in_call_behavior")) {
				prefInCallBehavior = prefs.getString("prefs_in_call_behavior", PREF_IN_CALL_ON);
			} else if (key.equals("prefs_unmute_at_ear")) {
				prefUnmuteAtEar = prefs.getBoolean("prefs_unmute_at_ear", false);
			} else if (key.equals("prefs_run_foreground")) {
				prefRunForeground = prefs.getBoolean("prefs_run_foreground", true);
				// Leaving foreground mode removes the notification only if notifications are
				// disabled too; entering it builds the notification on first use.
				if ((inRangeNotification != null) && !prefRunForeground) {
					try {
						stopForeground(!prefNotifEnabled);
					} catch (Throwable t) {
						Log.e("SCREEBL", "Error stopping foreground operation.", t);
					}
				}
				if (prefRunForeground) {
					if (inRangeNotification == null) {
						inRangeNotification = getInRangeNotification();
						updateRangeNotification(isInRange());
						startForeground(this.NOTIFICATION, inRangeNotification);
					} else {
						startForeground(this.NOTIFICATION, inRangeNotification);
					}
				}
			}
		}
	}

	private void updateSystemScreenTimeoutFromPrefs() {
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
				getScreenTimeout());
	}

	/**
	 * The new listener receives the current state at once, then every later change from
	 * setRunningState.
	 */
	public static void registerRunningStateListener(RunningStateListener r) {
		runningStateListeners.add(r);
		r.runningStateChanged(getRunningState());
	}

	public static void unregisterRunningStateListener(RunningStateListener r) {
		runningStateListeners.remove(r);
	}

	/**
	 * Binder for in-process clients; getService hands back the running service instance.
	 */
	public class LocalBinder extends Binder {
		ScreeblBackgroundService getService() {
			return ScreeblBackgroundService.this;
		}
	}

	/**
	 * OFF after a stop, ON while sensors drive the wake lock, PAUSED after screen-off, dock or
	 * power stopped monitoring and a resume can restart it.
	 */
	public enum RunningState {
		OFF, ON, PAUSED
	}

	public interface RunningStateListener {
		public void runningStateChanged(RunningState r);
	}
}
