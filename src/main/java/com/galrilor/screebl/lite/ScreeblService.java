package com.galrilor.screebl.lite;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galrilor.util.PlaylistId;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the orientation sensor on a background thread. It holds a wake lock while the device is
 * at a reading angle, and it mirrors the state in one ongoing notification under
 * NOTIF_ID_SCREEBL_ON.
 */
public class ScreeblService extends Service 
            implements SensorEventListener {
	
	public static final String LOWER_BOUND_VALUE_KEY = "_lower_bound_value"; 		
	public static final String UPPER_BOUND_VALUE_KEY = "_upper_bound_value"; 
	public static final int REGISTRATION_TIMEOUT = 1;
	public static final int THREAD_SLEEP_INTERVAL = 2000;  // check orientation every 2 seconds
	public static final float DEFAULT_MIN_ROLL = 5.0f;
	public static final float DEFAULT_MIN_PITCH = -5.0f;
	public static final float DEFAULT_MAX_ROLL = 85.0f;
	public static final float DEFAULT_MAX_PITCH = -85.0f;
	public static final float DEFAULT_MAX_OPPOSITE_AXIS_VARIANCE = 30.0f;
	private static final float DEFAULT_STILLNESS_THRESHOLD = 1.0f;
	private static final int DEFAULT_STILLNESS_WARNING_TIMEOUT = 30;
	/**
	 * 30 + 10 = 40 seconds.
	 */
	private static final int DEFAULT_STILLNESS_TIMEOUT = DEFAULT_STILLNESS_WARNING_TIMEOUT + 10;
	
    public static final String PREFS_IN_CALL_DISABLED_AT_EAR = "DISABLED_AT_EAR";
    public static final String PREFS_IN_CALL_ENABLED = "ENABLED";
    public static final String PREFS_IN_CALL_DISABLED = "DISABLED";
    
    public static final int NOTIF_ID_SCREEBL_ON = 99;
    public static final int NOTIF_ID_SCREEBL_NEW_VIDEO = 100;

	public enum RegistrationType {
	    FULLY_FUNCTIONAL_TRIAL,
	    LIMITED_FUNCTIONALITY_TRIAL,
	    REGISTERED
	}

	/**
	 * REGISTERED skips both trial branches in onCreate.
	 */
	protected RegistrationType mRegistrationType = RegistrationType.REGISTERED;

	public static final int TRIAL_EXPIRE_YEAR = 2020;
	public static final int TRIAL_EXPIRE_MONTH = 12;   // Calendar months are zero-based, so this value rolls over into January of the following year
	public static final int TRIAL_EXPIRE_DAY = 31;
	
	protected boolean mRegistrationTimeoutOccurred = false;
	
	protected Date mTrialDate = null;

	protected float[] mSensedOrientationValues = null;
	
	protected Timer mUnregisteredTimer;
	protected TimerTask mUnregisteredTimerTask;

	protected ScreeblServiceThread mBackgroundThread = null;

	/**
	 * getService is package-private and returns this same service instance for local binding.
	 */
	public class ScreeblBinder extends Binder {
		ScreeblService getService() {
			return ScreeblService.this;
		}
	}
	
	protected final IBinder mScreeblBinder = new ScreeblBinder();
	

	protected SharedPreferences mPreferences = null;
	
	protected float mMinPitch = DEFAULT_MIN_PITCH;
	protected float mMaxPitch = DEFAULT_MAX_PITCH;
	protected float mMinRoll = DEFAULT_MIN_ROLL;
	protected float mMaxRoll = DEFAULT_MAX_ROLL;
	protected float mMaxOppositeAxisVariance = DEFAULT_MAX_OPPOSITE_AXIS_VARIANCE;
	protected float mStillnessThreshold = DEFAULT_STILLNESS_THRESHOLD;
	protected int mStillnessWarningTimeout = DEFAULT_STILLNESS_WARNING_TIMEOUT;
	protected int mStillnessTimeout = DEFAULT_STILLNESS_TIMEOUT;
	
	protected boolean mScreenLocked = false;
	
	protected boolean mInPhoneCall;
	protected PhoneStateListener mPhoneStateListener;
	
	protected Handler mHandler = new Handler();
	protected CheckForNewVideoRunnable mNewVideoRunnable = new CheckForNewVideoRunnable();
	
	private static final long NEW_VIDEO_CHECK_FREQUENCY = 36000000l;  // check every 10 hours
	private static final long NEW_VIDEO_CHECK_DELAY = 300000;

	@Override
	public IBinder onBind(Intent pIntent) {
		return mScreeblBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// cache the preferences
		getPreferences();
		
		ScreeblUtility.onStartSession(this);
		
		ScreeblUtility.onEvent("serviceCreated", this);
		
		if (getCheckForVideos()) {
			// start checking for new videos after a 5 minute delay
			mHandler.postDelayed(mNewVideoRunnable, NEW_VIDEO_CHECK_DELAY);
		}
		
		// Check to see if we're in a trial and if it's over yet
		if (mRegistrationType != RegistrationType.REGISTERED) {
			if (mRegistrationType == RegistrationType.LIMITED_FUNCTIONALITY_TRIAL) {
				// 1 minute timeout for unregistered
				mUnregisteredTimerTask = createUnregisteredTimerTask(60000);
				// This is a non-daemon timer, so it is cancelled in onDestroy.
				mUnregisteredTimer = new Timer("Registration Timer", false);
				mUnregisteredTimer.schedule(mUnregisteredTimerTask, 60000);
			} else {  // FULLY_FUNCTIONAL_TRIAL
				Calendar lCal = Calendar.getInstance();
				// set(year, month, day) leaves the time-of-day fields at the current time, so
				// expiry falls at this moment's clock time on that day.
				lCal.set(TRIAL_EXPIRE_YEAR,TRIAL_EXPIRE_MONTH,TRIAL_EXPIRE_DAY);
				mTrialDate = lCal.getTime();
				Date lDate = new Date(System.currentTimeMillis());
				if (lDate.after(mTrialDate)) {
					Notification lTrialOverNotif = new Notification(R.drawable.screenlocktrayicon_unreg, null, System.currentTimeMillis());
					lTrialOverNotif.flags=Notification.FLAG_ONGOING_EVENT;
					
					Intent lInt = new Intent(getApplicationContext(), ScreeblConfig.class);
					lInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	lInt.setAction("com.galrilor.screebl.lite.TrialEnded");
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, lInt, 0);
					lTrialOverNotif.setLatestEventInfo(getApplicationContext(), "Screebl Trial Expired", "The Screebl trial period has expired.  Upgrade today!", contentIntent);
					NotificationManager lNotifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, lTrialOverNotif);		
					
					// Once the trial is over, no receivers, sensors or thread are started, and
					// only the expiry notification remains.
					return;
				}
			}
		}
		
		try {
			// Unregistering first keeps one receiver from being registered twice. Failures here
			// are expected.
			unregisterReceiver(mScreenOnReceiver);
		} catch (Throwable t) {
			// ignore if not registered yet
		}
		mScreenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context pContext, Intent pIntent) {
				if( pIntent.getAction().equals(  Intent.ACTION_SCREEN_OFF ) ) {
					// Screen-off during a call is not recorded, so the thread keeps monitoring and
					// the in-call behaviour still applies.
					if (!isInPhoneCall()) setScreenOff(true);
				} else if( pIntent.getAction().equals(  Intent.ACTION_SCREEN_ON ) ) {
					// The interrupt wakes the thread from its screen-off sleep so monitoring
					// restarts at once, without waiting out the sleep.
					if (mBackgroundThread != null) mBackgroundThread.interrupt();
					setScreenOff(false);
				}
			}
		};
		// Register to receive screen on messages
		IntentFilter lScreenToggleFilter = new IntentFilter( Intent.ACTION_SCREEN_ON );
		lScreenToggleFilter.addAction(  Intent.ACTION_SCREEN_OFF );
		registerReceiver( mScreenOnReceiver, lScreenToggleFilter );
		
		try {
			unregisterReceiver(mDockedReceiver);
		} catch (Throwable t) {
			// ignore if not registered yet
		}
        mDockedReceiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context pContext, Intent pIntent) {
        		int lDockState =
        			pIntent.getExtras().getInt(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
        		// When docked with the preference on, the service treats the screen as off, so the
        		// thread parks on its next pass.
        		if (lDockState != Intent.EXTRA_DOCK_STATE_UNDOCKED && getDisableWhenDocked()) {
        			setScreenOff(true);  // lock the screen
        		} else {
					if (mBackgroundThread != null) mBackgroundThread.interrupt();  // interrupt the thread to check for sleep
					setScreenOff(false);  // unlock the screen
        		}
        	}
        };
        try {
	        IntentFilter lDockFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
	        registerReceiver(mDockedReceiver, lDockFilter);
        } catch (Exception e) {
        	// ignore if dock events can't be registered for
        }

		mSmartLockBroadcastReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent pIntent) {
				// Any other action, or a null intent, clears the flag. While it is set, the
				// keyguard branch of the loop is not taken.
				if (pIntent != null && pIntent.getAction() != null && pIntent.getAction().equals("com.goldfishview.smartlock.ACTION_SMARTLOCK_ON")) {
					mSmartLockOn = true;
				} else {
					mSmartLockOn = false;			
				}			
			}
		};

		IntentFilter lSmartLockIntentFilter = new IntentFilter("com.goldfishview.smartlock.ACTION_SMARTLOCK_ON");
		lSmartLockIntentFilter.addAction("com.goldfishview.smartlock.ACTION_SMARTLOCK_OFF");
		registerReceiver(mSmartLockBroadcastReceiver, lSmartLockIntentFilter);
        
		// Sensor readings start flowing before the thread begins reading them.
		startMonitoring();

		Notification lNoLockNotif = new Notification(R.drawable.screenlocktrayicon_nolock, null, System.currentTimeMillis());
		lNoLockNotif.flags=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
	    Intent lInt = new Intent(getApplicationContext(), ScreeblConfig.class);
	    lInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, lInt, 0);
		lNoLockNotif.setLatestEventInfo(getApplicationContext(), getString(R.string.notif_screebl_idle_title), getString(R.string.notif_screebl_idle_msg), contentIntent);
		
		Notification lLockNotif = new Notification(R.drawable.screenlocktrayicon_lock, null, System.currentTimeMillis());
		lLockNotif.flags=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
	    Intent lLockInt = new Intent(getApplicationContext(), ScreeblConfig.class);
	    lLockInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, lLockInt, 0);
		lLockNotif.setLatestEventInfo(getApplicationContext(), getString(R.string.notif_screebl_active_title), getString(R.string.notif_screebl_active_msg), contentIntent);

		Notification lTimeOutNotif = new Notification(R.drawable.screenlocktrayicon_timeout, null, System.currentTimeMillis());
		lTimeOutNotif.flags=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		// This reuses the lock notification's content intent, which also opens ScreeblConfig.
		lTimeOutNotif.setLatestEventInfo(getApplicationContext(), getString(R.string.notif_screebl_timeout_title), getString(R.string.notif_screebl_timeout_msg), contentIntent);
		
		// The thread owns these three instances for its whole life. runServiceInForeground relies
		// on their identity.
		mBackgroundThread = new ScreeblServiceThread(lNoLockNotif, lLockNotif, lTimeOutNotif);
		mBackgroundThread.start();
		
	}
	
	private boolean getCheckForVideos() {
		boolean lCheckForVideo = getPreferences().getBoolean("prefs_video_check", true);
		return lCheckForVideo;
	}

	/**
	 * When this fires, the service is stopped with the timeout flag set, so onDestroy shows the
	 * unregistered notification instead of cancelling the ongoing one.
	 */
	private TimerTask createUnregisteredTimerTask(int pDelay) {
		TimerTask lTimerTask = new TimerTask() {
			
			@Override
			public void run() {
				setRegistrationTimeoutOccurred(true);
				stopSelf();
			}
		};

		return lTimerTask;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		getPreferences();
		
		ScreeblUtility.onEvent("serviceDestroyed", this);
		
		ScreeblUtility.onEndSession(this);
		
		// stop checking for new videos
		mHandler.removeCallbacks(mNewVideoRunnable);
		
		if (mRegistrationType == RegistrationType.LIMITED_FUNCTIONALITY_TRIAL && mUnregisteredTimer != null) mUnregisteredTimer.cancel();

        try {
        	unregisterReceiver(mScreenOnReceiver);
        } catch (Exception e) {
        	// ignore if not registered
        }
        try {
        	unregisterReceiver(mDockedReceiver);
        } catch (Exception e) {
        	// ignore if not registered
        }
        
        try {
        	unregisterReceiver(mSmartLockBroadcastReceiver);
        } catch (Exception e) {
        	// ignore if not registered
        }
        
		stopMonitoring();
		
		try {
			if (mBackgroundThread != null) {
				// stopRunning interrupts any sleep. The join waits for the thread's finally block
				// to release the wake lock.
				mBackgroundThread.stopRunning();
				mBackgroundThread.join();
			}
		} catch (InterruptedException e) {
			Log.d(this.getClass().getSimpleName(), "Interrupted waiting for background thread to complete.", e);
		}
		// The unregistered notice reuses NOTIF_ID_SCREEBL_ON and so replaces the ongoing
		// notification.
		if (hasRegistrationTimeoutOccurred()) {
			createUnRegisteredNotification();
		} else {
			NotificationManager lNotifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    	lNotifMgr.cancel(NOTIF_ID_SCREEBL_ON);
		}
	}
	
	@Override
	public void onStart(Intent pIntent, int pStartId) {
		super.onStart(pIntent, pStartId);
	}
	
	@Override
	public void onConfigurationChanged(Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);

	}
	
	
	@Override
	public boolean onUnbind(Intent pIntent) {
		return super.onUnbind(pIntent);
		
	}

    private void startMonitoring() {
    	
    	SensorManager lMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
    	
    	try {
    		// This drops any earlier registration, so restarting after a screen-off sleep never
    		// registers this listener twice.
    		lMgr.unregisterListener(this);
    	} catch (Exception e) {
    		Log.d(ScreeblService.class.getSimpleName(), e.toString());
    	}
    	// Orientation values are azimuth, pitch and roll in degrees, in indices 0 to 2.
    	List<Sensor> lSensorList = lMgr.getSensorList(Sensor.TYPE_ORIENTATION);

		if (lSensorList == null || lSensorList.size() == 0) {
			Log.e(getClass().getSimpleName(), "Orientation sensor not available!");
		} else {
			lMgr.registerListener(this, lSensorList.get(0), 
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		TelephonyManager lTelMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A single instance is kept so stopMonitoring can unsubscribe the same listener it
		// subscribed.
		if (mPhoneStateListener == null) {
			mPhoneStateListener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int pState, String pIncomingNumber) {
					// Ringing counts as being in a call as well as off-hook.
					if (pState == TelephonyManager.CALL_STATE_OFFHOOK || pState == TelephonyManager.CALL_STATE_RINGING) {
						mInPhoneCall = true;
					} else {
						mInPhoneCall = false;
					}
				}
				
				
			};
		}
        try {
        	lTelMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
    		Log.d(ScreeblService.class.getSimpleName(), e.toString());
        }
		
    }
    
    private void stopMonitoring() {
    	SensorManager lMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
    	try {
    		lMgr.unregisterListener(this);
    	} catch (Exception e) {
    		Log.d(ScreeblService.class.getSimpleName(), e.toString());
    	}
    	
        TelephonyManager lTelMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        try {
        	if (mPhoneStateListener != null) {
        		lTelMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        		// No call-state updates arrive after unsubscribing, so the flag is cleared rather
        		// than left stale.
        		mInPhoneCall = false;
        	}
        } catch (Exception e) {
    		Log.d(ScreeblService.class.getSimpleName(), e.toString());
        }
    }

	@Override
	public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent pEvent) {
		// The loop reads indices 1 and 2, so shorter arrays are dropped.
		if (mBackgroundThread != null && pEvent.values.length >= 3) {
			mBackgroundThread.setSensedOrientationValues(pEvent.values);
		} else {
			Log.d(getClass().getSimpleName(), " ----> Event values are not present!  compass may be closed?");
		}
	}

    BroadcastReceiver mScreenOnReceiver = null;
    BroadcastReceiver mDockedReceiver = null;
    BroadcastReceiver mSmartLockBroadcastReceiver = null;
    
    protected boolean mSmartLockOn = false;

	public boolean isSmartLockOn() {
		return mSmartLockOn;
	}

	public void setSmartLockOn(boolean pSmartLockOn) {
		this.mSmartLockOn = pSmartLockOn;
	}
        
    public class ScreeblServiceThread extends Thread {
    	
    	protected boolean mRun = true;
    	
		/**
		 * Zeros until the first sensor event. With the default bounds an all-zero reading matches
		 * none of the lock tests.
		 */
		protected float[] mSensedOrientationValues = { 0.0f, 0.0f, 0.0f };
    	private Notification mLastNotif = null;
	    private float mLastPitch = 0.0f;
	    private float mLastRoll = 0.0f;
	    private long mFirstStillnessTime = 0l;
    	
    	private int mCurrentWakeLevel;
	    private String TAG_WAKELOCK = "ScreeblWakeLock";
	    private boolean mSleepBlocked = false;
	    
	    private boolean mPrioritySet = false;
	    
	    private PowerManager.WakeLock mWakeLock;
	    
		private Notification mScreeblNoLockNotification;
	    private Notification mScreeblLockNotification;
	    private Notification mScreeblTimeoutNotification;
	    
	    /** 
	     * Constructor - passes in references to the idle, locked and timeout notifications
		*/
		public ScreeblServiceThread(Notification pNoLockNotif, Notification pLockNotif, Notification pTimeoutNotif) {
			super("Screebl Service Thread");
			mScreeblNoLockNotification = pNoLockNotif;
			mScreeblLockNotification = pLockNotif;
			mScreeblTimeoutNotification = pTimeoutNotif;
		}
		
		@Override
		public void run() {
			try {
			
				ScreeblUtility.onEvent("serviceThreadStarted", ScreeblService.this);
				
				boolean lShowNotifications = getShowNotifications();
				KeyguardManager lKeyMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		    	
		    	NotificationManager lNotifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		    	if (lShowNotifications) {
					lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, mScreeblNoLockNotification);
					runServiceInForeground(mScreeblNoLockNotification);				                		
		    	} else {
					runServiceInBackground();				
		    	}
		    	
				
				// Cupcake is the fallback if the SDK string cannot be parsed, which turns off the
				// Froyo-only roll tests.
				int lSdkVer = Build.VERSION_CODES.CUPCAKE;
				try {
					lSdkVer = Integer.parseInt(Build.VERSION.SDK);
				} catch (Throwable t) {
					// fall back to Cupcake if the SDK version can't be read
					Log.d(getClass().getSimpleName(), "SDK doesn't support android.os.Build.VERSION.", t);
				}
				
				while (mRun) {
					// Re-read on every pass so switching notifications off takes effect without a
					// restart.
					lShowNotifications = getShowNotifications();
					if (!lShowNotifications) {
				    	lNotifMgr.cancel(NOTIF_ID_SCREEBL_ON);
				    	runServiceInBackground();				
					}
					
					try {
						if (isScreenOff() && !isInPhoneCall()) {
							try {
								stopMonitoring();
								// This parks the thread until it is interrupted, which works out
								// to about 1e15 seconds, or roughly 31.7 million years. The
								// wake-ups come from the screen-on receiver, the undock receiver
								// or stopRunning. The sensor and phone listeners are stopped first
								// so nothing runs while the screen is off.
								Thread.sleep(999999999999999999l);
								
								// Stillness timing restarts after waking, so time spent with the
								// screen off never counts toward the stillness timeout.
								mFirstStillnessTime = -1l;
								startMonitoring();
							} catch (InterruptedException pE) {
								Log.d(ScreeblServiceThread.class.getSimpleName(), "ScreenServiceThread awakened from screen lock sleep.", pE);
								mFirstStillnessTime = -1l;
								if (mRun) {
									startMonitoring();
								}
							}
						}
				
						// While the keyguard is up outside a call, the wake lock is released so
						// the screen can time out under the lock.
						if (lKeyMgr.inKeyguardRestrictedInputMode() && !isInPhoneCall() && !isSmartLockOn()) {  // keyguard is showing outside of a phone call
							
							if (lShowNotifications) {
								lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, mScreeblNoLockNotification);
								runServiceInForeground(mScreeblNoLockNotification);
							}

							// release any held wake lock
							if (mWakeLock != null && mWakeLock.isHeld()) {
								mWakeLock.release();
							}
							sleepForABit();
							continue;
						}

						// get the current orientation and check it against what we have set
						float[] lCurSensVals = getSensedOrientationValues();
						
						// Pitch is index 1 and roll is index 2 of the orientation values.
						float lPitch = lCurSensVals[1];
						float lRoll = lCurSensVals[2];

				        float lAxisVariance = getMaxOppositeAxisVariance();
						
						boolean lCheckInverted = getCheckInverted();
						
						boolean lIsInPhoneCall = isInPhoneCall();
						String lInCallBehavior = getInCallBehavior();
						// With ENABLED, a call keeps the screen awake whatever the orientation.
						if (lIsInPhoneCall && lInCallBehavior.equals(PREFS_IN_CALL_ENABLED)) {
							
							getWakeLock(lShowNotifications, lNotifMgr);
							sleepForABit();
							continue;
						}
							
						boolean lScreenLocked = false;
						
						// Bounds are read from preferences on every pass. With the defaults (pitch
						// -5 to -90, variance 30), pitch -45 with roll 10 locks here. The bounds
						// are exclusive, so pitch exactly -5 or -90 does not.
						if (lPitch < 0 && Math.abs(lPitch) > Math.abs(getMinPitch()) && Math.abs(lPitch) < Math.abs(getMaxPitch()) && Math.abs(lRoll) < lAxisVariance) {
					        // NOT upside down and tilted forward  --  check to see if it's within the acceptable parameters
							lScreenLocked = true;
						} else if ((lCheckInverted  // screen should only lock if it's user selectable to lock based on being held upside down
								&& lPitch < 0 										// pitching backwards (away from user)
						        && Math.abs(lPitch) > Math.abs(90 + (90 - Math.abs(getMaxPitch()))) 		// the tilt back should be between the upright and upside down positions
						        && Math.abs(lPitch) < 180 - Math.abs(getMinPitch()) 				// but we must be held UPSIDE DOWN   (tilt not = 90 or 270), outside of the min and max thresholds
						        && Math.abs(lRoll) < lAxisVariance)	) {										// tilted upside down (-), so min and max roll values should NOT factor in here

					        // UPSIDE DOWN and tilted away from user  --  check to see if it's within the acceptable parameters
							lScreenLocked = true;
						} else if (lRoll > getMinRoll() && lRoll < getMaxRoll() 				// we're within the tilt window towards the user
												&& (Math.abs(lPitch) < lAxisVariance) ) {									// and we're sticking the phone up - NOT upsidedown tilted back
							lScreenLocked = true;
						} else if (lCheckInverted 
				        							&& lRoll > getMinRoll() && lRoll < getMaxRoll() 	// we're within the tilt window towards the user - remember, upsidedown in landscape is ~ like the screen being forward
				        							&& 180 - Math.abs(lPitch) < lAxisVariance) {		// the screen is upside down, so we want to use pitch differently
							lScreenLocked = true;
						} else if (lSdkVer >= Build.VERSION_CODES.FROYO						// roll is also checked in the other direction from Froyo on
				        				&& Math.abs(lRoll) > getMinRoll() && Math.abs(lRoll) < getMaxRoll() 
				        				&& (Math.abs(lPitch) < lAxisVariance)) {
							// weird upside down landscape mode
							lScreenLocked = true;
						} else if (lSdkVer >= Build.VERSION_CODES.FROYO 						// roll is also checked in the other direction from Froyo on
				        				&& lCheckInverted
				        				&& Math.abs(lRoll) > getMinRoll() && Math.abs(lRoll) < getMaxRoll()
				        				&& 180 - Math.abs(lPitch) < lAxisVariance) {								// the screen is upside down, so we want to use pitch differently
							lScreenLocked = true;
						}
						
						if (lScreenLocked) {
							// This records that the screen is being kept on, so the else-if below
							// can release exactly once.
							mSleepBlocked = true;
					        if (lIsInPhoneCall && !lInCallBehavior.equals(PREFS_IN_CALL_ENABLED)) {
					        	if (lInCallBehavior.equals(PREFS_IN_CALL_DISABLED_AT_EAR)) {
	
					        		// check if we're within the acceptable parameters to dial out
					        		lScreenLocked = false;
									// During a call, only the two portrait pitch tests are
									// repeated. Landscape roll matches alone do not keep the
									// screen on while the phone is at the ear.
									if (lPitch < 0 && Math.abs(lPitch) > Math.abs(getMinPitch()) && Math.abs(lPitch) < Math.abs(getMaxPitch()) && Math.abs(lRoll) < lAxisVariance) {
								        // NOT upside down and tilted forward  --  check to see if it's within the acceptable parameters
										lScreenLocked = true;
									} else if ((lCheckInverted  // screen should only lock if it's user selectable to lock based on being held upside down
											&& lPitch < 0 										// pitching backwards (away from user)
									        && Math.abs(lPitch) > Math.abs(90 + (90 - Math.abs(getMaxPitch()))) 		// the tilt back should be between the upright and upside down positions
									        && Math.abs(lPitch) < 180 - Math.abs(getMinPitch()) 				// but we must be held UPSIDE DOWN   (tilt not = 90 or 270), outside of the min and max thresholds
									        && Math.abs(lRoll) < lAxisVariance)	) {										// tilted upside down (-), so min and max roll values should NOT factor in here
	
								        // UPSIDE DOWN and tilted away from user  --  check to see if it's within the acceptable parameters
										lScreenLocked = true;
									}
									if (lScreenLocked) {  
										PowerManager lPwrMgr = (PowerManager) getSystemService(POWER_SERVICE);
										// In this path no wake lock is taken. Each pass only
										// resets the user-activity timer, and true asks that the
										// light state stay as it is.
										lPwrMgr.userActivity(SystemClock.uptimeMillis(), true);
										
										sendBroadcast(new Intent(Intent.ACTION_DIAL));

										if (lShowNotifications) { 
        									lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, mScreeblLockNotification);
        									runServiceInForeground(mScreeblLockNotification);
        								}
								    } else {
										if (lShowNotifications) {
											lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, mScreeblNoLockNotification);
											runServiceInForeground(mScreeblNoLockNotification);				                		
										}
	
										// if we were holding a wake lock, release it
										if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
										
								    }
					        	} else {
					    	    	// no phone operations allowed
									if (lShowNotifications) {
										lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, mScreeblNoLockNotification);
										runServiceInForeground(mScreeblNoLockNotification);				                		
									}
			
									// if we were holding a wake lock, release it
									if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
					        	}
								// Every in-call path skips both the stillness check and the wake
								// lock request below.
								sleepForABit();
								continue;
					        }
					        
					        boolean lCheckStillness = getDoStillnessCheck();
					        
					        if (!lCheckStillness) {
					        	mFirstStillnessTime = -1l;  // don't lock until the first stillness time builds up again once the check is re-enabled
					        } else {
						        // Both pitch and roll must change by no more than the threshold
						        // between consecutive passes. With threshold 1.0, pitch -45.0 to
						        // -45.6 with roll 10.0 to 10.3 counts as still.
						        float lDiff = Math.abs(lPitch - mLastPitch);
						        if (lDiff <= getStillnessThreshold()) {  // this could be "== 0.0" if simply want it to lock the screen even when the phone hasn't moved at all
						        	lDiff = Math.abs(lRoll - mLastRoll);
						        	if (lDiff <= getStillnessThreshold()) {  // this could be "== 0.0" if simply want it to lock the screen even when the phone hasn't moved at all
							        	// it's being held still
							        	if (mFirstStillnessTime == -1) {  // don't reset the still settings if it keeps coming in
							        		mFirstStillnessTime = System.currentTimeMillis();
							        	}
						        	} else {
						        		// it has moved - reset the stillness time
						        		mFirstStillnessTime = -1l;
						        	}
						        } else {
						        	// it has moved - reset the stillness time
						        	mFirstStillnessTime = -1l;
						        }
	
						        // The last readings are updated on every pass, so movement is
						        // always measured against the previous pass only.
						        mLastPitch = lPitch;
						        mLastRoll = lRoll;
	
						        // Both timeouts are in whole seconds, and the hard timeout is
						        // tested first because it is always larger. With the defaults,
						        // still for 35 s shows the warning and keeps the held lock, and
						        // still for 41 s releases it. Swapping the two tests would mean
						        // the release is never reached.
						        if (mFirstStillnessTime != -1 && (System.currentTimeMillis() - mFirstStillnessTime) / 1000 > getStillnessTimeout() && !isScreenOff()) {
						        	// it's been too long without movement, so don't lock
									if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
									sleepForABit();
						        	continue;  
						        } else if (mFirstStillnessTime != -1 && (System.currentTimeMillis() - mFirstStillnessTime) / 1000 > getStillnessWarningTimeout() && !isScreenOff()) {
						        	// warn that the stillness timeout is approaching
									if (lShowNotifications) {
										lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, mScreeblTimeoutNotification);
										runServiceInForeground(mScreeblTimeoutNotification);
									}
									sleepForABit();
						        	continue;  
						        }
					        }		
					        
					        getWakeLock(lShowNotifications, lNotifMgr);

							
						} else if (mSleepBlocked) {
							mSleepBlocked = false;
							if (lShowNotifications) {
								lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, mScreeblNoLockNotification);
								runServiceInForeground(mScreeblNoLockNotification);				                		
							}
		
							// if we were holding a wake lock, release it
							if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
						}
						
						sleepForABit();
						
					} catch (Throwable t) {
						// report anything unexpected, wait a check interval and keep the thread running
						Log.e(ScreeblServiceThread.class.getSimpleName(), "Unknown error on ScreeblServiceThread.", t);
						
						OutputStream lOS = new ByteArrayOutputStream();
						PrintStream lPS = new PrintStream(lOS, true);
						t.printStackTrace(lPS);
						lPS.flush();
						Map<String, String> lArgs = new HashMap<String, String>();
						lArgs.put("stackTrace", lOS.toString());
						ScreeblUtility.onEvent("UnknownErrorThrownInService", lArgs, ScreeblService.this);
						try {
							Thread.sleep(THREAD_SLEEP_INTERVAL);
						} catch (InterruptedException pIE) {
							Log.d(ScreeblServiceThread.class.getSimpleName(), "ScreenServiceThread interrupted.", pIE);
						}

					}
					
				}
			} finally {
				// Runs however run() exits, so a held wake lock is never left behind.
				ScreeblUtility.onEvent("serviceThreadStopped", ScreeblService.this);

		    	// if we're not running anymore, release the wake lock
		    	if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
			}
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void runServiceInBackground() {
			if (mPrioritySet == true) {  // don't run if the service isn't currently in the foreground
				try {
					// This is called reflectively, like startForeground. true also removes the
					// foreground notification.
					Method lStopForegroundMethod = Service.class.getMethod("stopForeground", new Class[]{boolean.class});
					lStopForegroundMethod.invoke(ScreeblService.this, new Object[]{true});
				} catch (Throwable t) {
					// log as something that is nice to know about later
					Log.d(ScreeblService.class.getSimpleName(), "Skipping setting service to background.", t);
				}
			}
			// The flag is cleared even if the call fails, so the next runServiceInForeground tries
			// again.
			mPrioritySet = false;
		}
		
		private void sleepForABit() {
			// do nothing for a while
			int lThreadSleepInterval = getOrientationCheckFrequency();
			try {
				// The interval is in milliseconds from preferences, default 2000. An interrupt
				// only ends the sleep early, and the loop then rechecks mRun.
				Thread.sleep(lThreadSleepInterval);
			} catch (InterruptedException pIE) {
				Log.d(ScreeblServiceThread.class.getSimpleName(), "ScreenServiceThread interrupted.", pIE);
			}
		}

		private void getWakeLock(boolean pShowNotif, NotificationManager pNotifMgr) {
			PowerManager lPwrMgr = (PowerManager) getSystemService(POWER_SERVICE);
			int lNewWakeLevel = getWakeLockLevel();
			// && binds before ||, so a new lock is made when none exists, when the level
			// preference changed, or when the lock is no longer held. The old lock is released
			// before the field is replaced so a held lock is never dropped.
			if (mWakeLock == null || mWakeLock != null && mCurrentWakeLevel != lNewWakeLevel || mWakeLock != null && !mWakeLock.isHeld()) {
				mCurrentWakeLevel = lNewWakeLevel;
				if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
				mWakeLock = lPwrMgr.newWakeLock(mCurrentWakeLevel, TAG_WAKELOCK);
				mWakeLock.acquire();
			}

			if (pShowNotif) {
				pNotifMgr.notify(NOTIF_ID_SCREEBL_ON, mScreeblLockNotification);
				runServiceInForeground(mScreeblLockNotification);				                							
			}
		}
		
		/**
		 * Put the service in the foreground.
		 * 
		 * @param pNotification The Notification to show for being in the foreground
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void runServiceInForeground(Notification pNotification) {
			// Notifications are compared by identity, so callers must pass the same instances
			// given to the constructor. A fresh Notification each pass would restart the
			// foreground call every time.
			if (!mPrioritySet || pNotification != mLastNotif) {  // don't continually re-set the foreground actions
				// if the service is running in the background, start it in the foregound
				Method lStartForegroundMethod;
				try {
					// This is looked up by reflection so the code still runs where startForeground
					// is absent. In that case it falls back to setForeground.
					lStartForegroundMethod = Service.class.getMethod("startForeground", new Class[]{int.class, Notification.class});
					// It uses the same ID as the status notification, so the foreground
					// notification and the notified one are one entry.
					lStartForegroundMethod.invoke(ScreeblService.this, new Object[]{NOTIF_ID_SCREEBL_ON, pNotification});
				} catch (Throwable pE) {
					setForeground(true);
				}
				mPrioritySet = true;
			}
			// save this so we don't continually re-set the foreground actions
			mLastNotif = pNotification;
		}

		public void stopRunning() {
			mRun = false;
			// The interrupt is needed to wake the thread from either sleep. Clearing mRun alone
			// would only be seen after the sleep ends.
			interrupt();
		}

		public void setSensedOrientationValues(float[] pSensedValues) {
			synchronized (this) {
				// Both accessors lock the thread object, so the sensor callback and the loop
				// exchange the array reference under one monitor.
				mSensedOrientationValues = pSensedValues;
			}
		}
		public float[] getSensedOrientationValues() {
			synchronized (this) {
				return mSensedOrientationValues;
			}
		} 
		
		

    }
    
    private void createUnRegisteredNotification() {
		Notification lUnRegisteredNotif = new Notification(R.drawable.screenlocktrayicon_unreg, null, System.currentTimeMillis());
		lUnRegisteredNotif.flags=Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
	    Intent lInt = new Intent(getApplicationContext(), ScreeblConfig.class);
	    lInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    lInt.setAction("com.galrilor.screebl.lite.UnregisteredTimeout");
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, lInt, 0);
		lUnRegisteredNotif.setLatestEventInfo(getApplicationContext(), "Screebl Disabled.", "Unregistered version of Screebl timed out.", contentIntent);
		NotificationManager lNotifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (getShowNotifications()) {
			lNotifMgr.notify(NOTIF_ID_SCREEBL_ON, lUnRegisteredNotif);
		}
		
	}
    
	
	public float getMinPitch() {
		int lPortraitLowerBoundVal = getPreferences().getInt("prefs_portrait_lower_bound_value", 5);
		// The preference is stored as positive degrees. The default 5 becomes -5 because pitch
		// tilted toward the reader is negative.
		return lPortraitLowerBoundVal * -1; //  convert to negative number
	}

	public float getMinRoll() {
		int lLandscapeLowerBoundVal = getPreferences().getInt("prefs_landscape_lower_bound_value", 5);
		return lLandscapeLowerBoundVal;
	}
	
	public float getMaxPitch() {
		int lPortraitUpperBoundVal = getPreferences().getInt("prefs_portrait_upper_bound_value", 90);
		// The default 90 becomes -90. The pitch tests compare absolute values against this.
		return lPortraitUpperBoundVal * -1; //  convert to negative number
	}
	
	public float getMaxRoll() {
		int lLandscapeUpperBoundVal = getPreferences().getInt("prefs_landscape_upper_bound_value", 90);
		return lLandscapeUpperBoundVal;
	}

	public float getMaxOppositeAxisVariance() {
		// A non-numeric preference string makes parseFloat throw.
		float lVariance = Float.parseFloat(getPreferences().getString("prefs_axis_variance", "30.0"));
		return lVariance;
	}
	
	public int getOrientationCheckFrequency() {
		int lOrientationCheckFreq = Integer.parseInt(getPreferences().getString("prefs_orientation_check_frequency", "2000"));
		return lOrientationCheckFreq;
	}
	
	public boolean getShowNotifications() {
		boolean lShowNotifications = getPreferences().getBoolean("prefs_show_notifications", true);
		return lShowNotifications;
	}
	
	public void setMaxOppositeAxisVariance(float pMaxOppositeAxisVariance) {
		mMaxOppositeAxisVariance = pMaxOppositeAxisVariance;
	}
	
	public int getWakeLockLevel() {
		String lWakeLevelStr = getPreferences().getString("prefs_wake_level", "SCREEN_BRIGHT_WAKE_LOCK");
		int lWakeLevel = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		if (lWakeLevelStr.equals("FULL_WAKE_LOCK")) {
			lWakeLevel = PowerManager.FULL_WAKE_LOCK;
		} else if (lWakeLevelStr.equals("SCREEN_BRIGHT_WAKE_LOCK")) {
			lWakeLevel = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
		} else if (lWakeLevelStr.equals("SCREEN_DIM_WAKE_LOCK")) {
			lWakeLevel = PowerManager.SCREEN_DIM_WAKE_LOCK;
		}
		
		// ON_AFTER_RELEASE is always added, so the screen stays on briefly after release. For
		// example, "SCREEN_DIM_WAKE_LOCK" yields SCREEN_DIM_WAKE_LOCK | ON_AFTER_RELEASE. Unknown
		// strings fall back to the bright level.
		lWakeLevel = PowerManager.ON_AFTER_RELEASE | lWakeLevel;
		return lWakeLevel;
	}

	/**
	 * Returns whether the service should disable itself when the phone is docked.
	 */
	public boolean getDisableWhenDocked() {
		boolean lDisableWhenDocked = getPreferences().getBoolean("prefs_disable_when_docked", true);
		return lDisableWhenDocked;
	}

	public boolean getDoStillnessCheck() {
		boolean lDoCheck = getPreferences().getBoolean("prefs_stillness_check", false);
		return lDoCheck;
	}

	public float getStillnessThreshold() {
		float lThreshold = Float.parseFloat(getPreferences().getString("prefs_stillness_sensitivity", "1.0"));
		return lThreshold;
	}
	
	public int getStillnessTimeout() {
		// Always 10 seconds after the warning. The default "30" gives 40 seconds.
		return getStillnessWarningTimeout() + 10;
	}

	public int getStillnessWarningTimeout() {
		int lTimeout = Integer.parseInt(getPreferences().getString("prefs_stillness_timeout", "30"));
		return lTimeout;
	}
	
	public String getInCallBehavior() {
		String lRet = getPreferences().getString("prefs_status_during_call", PREFS_IN_CALL_DISABLED_AT_EAR);
		return lRet;
	}
	
	private SharedPreferences getPreferences() {
		if (mPreferences == null) {
			// Cached on first use. Later reads see live values because SharedPreferences reflects
			// commits.
			mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return mPreferences;
	}
	
	public boolean isScreenOff() {
		return mScreenLocked;
	}

	public boolean getCheckInverted() {
		boolean lCheckInverted = getPreferences().getBoolean("prefs_orientation_invert", true);
		return lCheckInverted;
	}

	public boolean getAutoLock() {
		boolean lAutoLock = getPreferences().getBoolean("prefs_auto_lock", true);
		return lAutoLock;
	}
	
    public void setScreenOff(boolean pScreenLocked) {
    	mScreenLocked = pScreenLocked;
    }
    
	public boolean hasRegistrationTimeoutOccurred() {
		return mRegistrationTimeoutOccurred;
	}

	public void setRegistrationTimeoutOccurred(boolean pRegistrationTimeoutOccurred) {
		this.mRegistrationTimeoutOccurred = pRegistrationTimeoutOccurred;
	}
	
	public boolean isInPhoneCall() {
		return mInPhoneCall;
	}

	public class CheckForNewVideoRunnable implements Runnable {

		@Override
		public void run() {
			// The preference is rechecked when the runnable fires, so turning it off after
			// scheduling stops the check.
			if (getCheckForVideos()) {
				new CheckForNewVideosTask().execute("");
			}
		}
	}
	
	private class CheckForNewVideosTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... pParams) {
			boolean lShowNotifications = getShowNotifications();
			String lVideoId = null;
			// Returns null when notifications are off, when the query fails, or when the latest
			// video was already viewed.
			if (lShowNotifications) {
				PlaylistId lPlaylistId = new PlaylistId(getString(R.string.video_feed_playlist_id));
				try {
					lVideoId = ScreeblUtility.queryLatestPlaylistVideo(lPlaylistId);
				} catch (Throwable t) {
					Log.e(this.getClass().getSimpleName(), "Error determining latest video from YouTube Video feed.", t);
				}
				if (ScreeblUtility.hasVideoBeenViewed(ScreeblService.this, lVideoId))
					lVideoId = null; //  the latest video has been viewed and doesn't need a notification
			}
			return lVideoId;
		}

		@Override
		protected void onPostExecute(String pVideoId) {
			super.onPostExecute(pVideoId);
			
			if (pVideoId != null) {
				NotificationManager lNotifMgr= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				
				Notification lNewVideoNotif = new Notification(R.drawable.newvideonotif, null, System.currentTimeMillis());
				lNewVideoNotif.flags=Notification.FLAG_AUTO_CANCEL;

				Intent lInt = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+pVideoId));
				lInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, lInt, 0);
				lNewVideoNotif.setLatestEventInfo(getApplicationContext(), getString(R.string.notif_screebl_video_title), getString(R.string.notif_screebl_video_msg), contentIntent);
				// This uses a separate ID so it never replaces the ongoing status notification.
				lNotifMgr.notify(NOTIF_ID_SCREEBL_NEW_VIDEO, lNewVideoNotif);
			}

			if (getCheckForVideos()) mHandler.postDelayed(mNewVideoRunnable, NEW_VIDEO_CHECK_FREQUENCY);

		}

	}

	 public class InviteToShareRunnable implements Runnable {
			
			@Override
			public void run() {
			}
	    }

}
