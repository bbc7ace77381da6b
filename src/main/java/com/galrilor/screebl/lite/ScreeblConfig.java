/*
 * Runs the main screen: a checkbox starts or stops ScreeblService, and while the activity is
 * resumed the orientation sensor switches a splash image to its "on" drawable when the checkbox is
 * ticked and the device sits inside the configured tilt windows. onCreate builds the shared state
 * the other methods rely on (mHandler, mSplash, mEnableServiceButton and mServiceConnection), so
 * onSensorChanged, onNewIntent and onDestroy assume it has already run. The checkbox is both input
 * and status: service bind callbacks set it, and its listener turns each change into a start or
 * stop call. Tilt settings come from default shared preferences on every sensor event, after
 * updatePreferences has migrated older values once. The remaining methods back the options menu
 * and the upgrade, share, about, changelog, registration and video dialogs.
 */
package com.galrilor.screebl.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.AppCircle;
import com.flurry.android.FlurryAgent;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreeblConfig extends Activity implements SensorEventListener, Eula.OnEulaAgreedTo {

	/**
	 * Appended to the vnd.youtube: scheme by startVideoActivity to open the video.
	 */
	private static final String YOUTUBE_VIDEO_ID = "tzgFuUu0oxg";
	private static final String YOUTUBE_PLAYLIST_ID = "0AF3656F271CC771";

	/**
	 * Item ids for the options menu; onOptionsItemSelected matches on them, so each must stay
	 * distinct.
	 */
	private static final int MENU_CONFIGURE = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_VIDEO = 3;
	private static final int MENU_FEEDBACK = 4;
	private static final int MENU_SHARE = 5;
	private static final int MENU_CHANGELOG = 6;
	/**
	 * inviteToShare offers the share dialog once its stored counter exceeds this; with 2 the
	 * counter goes 0 to 1, 1 to 2, 2 to 3, and the fourth call shows it.
	 */
	private static final int INVITE_CHECK_COUNT_THRESHHOLD = 2;
	
	/**
	 * Ticked state follows the service binding and is read by onSensorChanged to allow the "on"
	 * image.
	 */
	protected CheckBox mEnableServiceButton;
	protected ImageView mSplash;
	protected RangeBar mPortRangeBar;
	protected RangeBar mLandRangeBar;
	protected ServiceConnection mServiceConnection;
	/**
	 * Created in onCreate on the main thread, so runnables posted from sensor callbacks update
	 * mSplash there.
	 */
	Handler mHandler;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		mHandler = new Handler();

		ScreeblUtility.showVideoAdvertisement(this);

		mSplash = (ImageView) findViewById(R.id.splash);
		// Runs before any service setup; showing its dialog does not stop onCreate, and the
		// activity only finishes when that dialog's OK is pressed.
		checkForADC2Installation();
		updatePreferences();
		
		versInc();
		
		ScreeblUtility.onEvent("configurationStarted", this);

		mEnableServiceButton = (CheckBox) findViewById(R.id.enableMonitoringCheckbox);
		// Starts unticked; the connection below ticks it only while the service is running.
		mEnableServiceButton.setChecked(false);

		// Setting the box from these callbacks also fires the listener attached further down
		// whenever the state changes, so a connect re-sends startService and a disconnect cancels
		// the notification and stops the service.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName pName, IBinder pService) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEnableServiceButton.setChecked(true);	
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName pName) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEnableServiceButton.setChecked(false);	
					}
				});	
			}
			
		};		
		// Flag 0 leaves out BIND_AUTO_CREATE, so binding never starts the service;
		// onServiceConnected arrives only while it runs, which is how the checkbox reflects its
		// real state.
		bindService(new Intent(ScreeblConfig.this, ScreeblService.class), mServiceConnection, 0);

		
		mEnableServiceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton pButton, boolean pChecked) {
				// Ticking starts the service; unticking cancels its ongoing notification first and
				// then stops it.
				if (pChecked) {
					startService(new Intent(ScreeblConfig.this, ScreeblService.class));
				} else {
					NotificationManager lNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// The same notification is cancelled when the full package is detected.
					lNm.cancel(ScreeblService.NOTIF_ID_SCREEBL_ON);
					stopService(new Intent(ScreeblConfig.this, ScreeblService.class));
				}
			}
		});

		final Button lUpgradeButton = (Button) findViewById(R.id.upgrade_button);
		if (lUpgradeButton != null) {
			lUpgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pV) {
					if (pV == lUpgradeButton) {
						showUpgradeScreen();
					}
				}
			});
		}
		
		// Implementation for AppCircle
		Button lAppCircleButton = (Button) findViewById(R.id.appcircle_button);
		if (lAppCircleButton != null) {
			lAppCircleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pV) {
					try {
						AppCircle appCircle = FlurryAgent.getAppCircle();
						appCircle.openCatalog(ScreeblConfig.this);
					} catch (Throwable t) {
						Log.e("Screebl", "Error recommending apps", t);
					}
				}
			});
		}

		
		// Each follow image may be absent from the layout; when present it opens its profile page
		// with ACTION_VIEW.
		ImageView lTwitterIv = (ImageView) findViewById(R.id.FollowTwitter);
		if (lTwitterIv != null) {
			lTwitterIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View pV) {
					Uri uri = Uri.parse("http://www.twitter.com/examplelabs");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
		}
		
		ImageView lFbIv = (ImageView) findViewById(R.id.FollowFacebook);
		if (lFbIv != null) {
			lFbIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View pV) {
					Uri uri = Uri.parse("http://www.facebook.com/pages/ExampleLabs/000000000000000");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
		}
		
		ImageView lBzIv = (ImageView) findViewById(R.id.FollowBuzz);
		if (lBzIv != null) {
			lBzIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View pV) {
					Uri uri = Uri.parse("http://www.google.com/profiles/screebl");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
		}
		
	
	}

	private int versInc() {
		return 275;
	}
	
	/**
	 * One-time migration of older preference values, guarded by prefs_upgraded. Example: a stored
	 * frequency of "1500" is reset to "2000", a variance of "25.0" becomes "30.0", and an upper
	 * bound of exactly 85 becomes 90 while 80 is kept.
	 */
	private void updatePreferences() {
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Frequency and variance are stored as strings, so they are parsed before the checks.
		int lOrientationCheckFreq = Integer.parseInt(lPrefs.getString("prefs_orientation_check_frequency", "2000"));
		float lVariance = Float.parseFloat(lPrefs.getString("prefs_axis_variance", "30.0"));
		int lPortraitUpperBound = lPrefs.getInt("prefs_portrait_upper_bound_value", 85);
		int lLandscapeUpperBound = lPrefs.getInt("prefs_landscape_upper_bound_value", 85);

		boolean lUpgraded = lPrefs.getBoolean("prefs_upgraded", false);
		if (!lUpgraded) {
			// Only 1000, 2000 and 3000 are kept; any other frequency falls back to 2000.
			if (lOrientationCheckFreq != 1000 && lOrientationCheckFreq != 2000 && lOrientationCheckFreq != 3000) {
				lPrefs.edit().putString("prefs_orientation_check_frequency", "2000").commit();
			}

			if (lVariance != 10 && lVariance != 20 && lVariance != 30) {
				lPrefs.edit().putString("prefs_axis_variance", "30.0").commit();
			}

			// 85 is the earlier default, so only an unchanged bound is raised to the new default
			// of 90 and custom bounds survive.
			if (lPortraitUpperBound == 85) {
				lPrefs.edit().putInt("prefs_portrait_upper_bound_value", 90).commit();
			}

			if (lLandscapeUpperBound == 85) {
				lPrefs.edit().putInt("prefs_landscape_upper_bound_value", 90).commit();
			}

			// Written after the checks, so the whole block runs only until this flag is stored.
			lPrefs.edit().putBoolean("prefs_upgraded", true).commit();
		}
	}
	
	/**
	 * Looks up the full package by name; NameNotFoundException is swallowed, so a null PackageInfo
	 * simply means it is not installed.
	 */
	private void checkForADC2Installation() {
		PackageInfo lAdc2Info = null;
		try {
			lAdc2Info = getApplicationContext().getPackageManager().getPackageInfo("com.galrilor.screebl.full", 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		if (lAdc2Info != null) {
			NotificationManager lNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Clears the ongoing notification, the same id the checkbox listener cancels.
			lNm.cancel(ScreeblService.NOTIF_ID_SCREEBL_ON);
			
			AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
			
			lBuilder.setTitle(R.string.title_adc2_detected);
			// Not cancelable, so the only way out is OK, which stops the service and closes the
			// activity.
			lBuilder.setCancelable(false);
			lBuilder.setMessage(getResources().getString(R.string.message_adc2_detected));
			lBuilder.setPositiveButton(getResources().getString(R.string.ok),
										new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface pDialog, int pWhich) {
					stopService(new Intent(ScreeblConfig.this, ScreeblService.class));
					ScreeblConfig.this.finish();
				}
			});
			
			AlertDialog lDialog = lBuilder.create();
			lDialog.show();

		}
	}

	
	/**
	 * Called from onNewIntent. The timeout or expired-trial actions open a dialog that leaves the
	 * activity open, while the clock passing a fixed cutoff built with Calendar opens one whose
	 * exit button finishes the activity.
	 */
	private void checkRegistrationStatus(Intent pIntent) {
		String lIntentAction = pIntent.getAction();
		Calendar lCal = Calendar.getInstance();
		lCal.set(2020, 12, 31);
		Date lTrialDate = lCal.getTime();
		Date lDate = new Date(System.currentTimeMillis());
		// If the intent signals an unregistered timeout or an expired trial, disable monitoring and show the registration dialog
		if (lIntentAction != null && (lIntentAction.equals("com.galrilor.screebl.lite.UnregisteredTimeout") 
						|| lIntentAction.equals("com.galrilor.screebl.lite.TrialExpired"))) {
			// Unticking fires the checkbox listener, so this also cancels the notification and
			// stops the service.
			if (mEnableServiceButton != null) {
				mEnableServiceButton.setChecked(false);
			}

			AlertDialog lDialog = createRegistrationStatusDialog(false);
			lDialog.show();
		} else if (lDate.after(lTrialDate)) {
				if (mEnableServiceButton != null) {
					mEnableServiceButton.setChecked(false);
				}
				
				AlertDialog lDialog = createRegistrationStatusDialog(true);
				lDialog.show();
		}
	}
	
	/**
	 * The flag picks both the exit button's text and whether pressing it finishes the activity;
	 * the buy button opens a market search for the lite package in either case.
	 */
	private AlertDialog createRegistrationStatusDialog(boolean pExitActivityOnClose) {
		final boolean lExit = pExitActivityOnClose;
		String lExitText = getResources().getString(R.string.exit_registration_dialog_trial_ended);
		if (!lExit) {
			lExitText = getResources().getString(R.string.exit_registration_dialog_timeout);
		}
		
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
		
		lBuilder.setTitle(R.string.title_registration_dialog);
		lBuilder.setCancelable(false);
		lBuilder.setMessage(getResources().getString(R.string.message_registration_dialog));
		lBuilder.setNegativeButton(lExitText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				if (lExit) {
					ScreeblConfig.this.finish();
				}
			}
		});
		lBuilder.setPositiveButton(getResources().getString(R.string.buy_registration_dialog),
									new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				Intent lUpgradeIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://search?q=pname:com.galrilor.screebl.lite"));						
				startActivity(lUpgradeIntent);								
			}
		});
		
		AlertDialog lDialog = lBuilder.create();
		
		return lDialog;
	}

	/**
	 * Non-cancelable prompt: the negative button only dismisses it, the positive one opens the
	 * video.
	 */
	protected AlertDialog createVideoDialog() {
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
		
		lBuilder.setTitle(R.string.title_video_dialog);
		lBuilder.setCancelable(false);
		lBuilder.setMessage(getResources().getString(R.string.message_video_dialog));
		lBuilder.setNegativeButton(getResources().getString(R.string.exit_video_dialog_negative), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
			}
		});
		lBuilder.setPositiveButton(getResources().getString(R.string.exit_video_dialog_positive),
									new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				startVideoActivity();								
			}
		});
		
		AlertDialog lDialog = lBuilder.create();
		
		return lDialog;
	}
	
	/**
	 * Registered from onResume and removed in onPause, so sensor events arrive only while the
	 * activity is in the foreground.
	 */
	private void startMonitoring() {      
		SensorManager lMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		try {
			// Unregistering first keeps a repeated call from adding a duplicate registration.
			lMgr.unregisterListener(this);
		} catch (Exception e) {
			Log.d(ScreeblService.class.getSimpleName(), e.toString());
		}
		
		// Uses the first orientation sensor reported; with none, nothing is registered and the
		// splash keeps its current image.
		List<Sensor> lSensorList = lMgr.getSensorList(Sensor.TYPE_ORIENTATION);
		if (lSensorList != null && lSensorList.size() != 0) {
			lMgr.registerListener(this, lSensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Log.e(getClass().getSimpleName(), "Orientation sensor not available!");
		}
		
	}

	private void stopMonitoring() {
		SensorManager lMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		try {
			lMgr.unregisterListener(this);
		} catch (Exception e) {
			Log.d(ScreeblService.class.getSimpleName(), e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Caught so that a connection which is not currently bound only logs a warning instead
			// of failing destroy.
			unbindService(mServiceConnection);
		} catch (Throwable t) {
			Log.w(ScreeblConfig.class.getSimpleName(), t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopMonitoring();
	}

	@Override
	protected void onResume() {
		super.onResume();

		startMonitoring();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The third argument is display order: configure uses Menu.NONE (0), then about through
		// changelog take 1 to 5.
		menu.add(Menu.NONE, MENU_CONFIGURE, Menu.NONE, R.string.menu_configure).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_ABOUT, 1, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, MENU_VIDEO, 2, R.string.menu_video).setIcon(android.R.drawable.ic_menu_view);
		menu.add(Menu.NONE, MENU_FEEDBACK, 3, R.string.menu_feedback).setIcon(android.R.drawable.ic_menu_send);
		menu.add(Menu.NONE, MENU_SHARE, 4, R.string.menu_share).setIcon(android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_CHANGELOG, 5, R.string.menu_changelog).setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only configure returns true directly; every other branch runs its action and then
		// returns what the superclass returns.
		if (item.getItemId() == MENU_CONFIGURE) {
			startActivity(new Intent(this, ScreeblPreferences.class));
			return true;
		} else if (item.getItemId() == MENU_ABOUT) {
			showAboutScreen();
		} else if (item.getItemId() == MENU_VIDEO) {
			startVideoActivity();
		} else if (item.getItemId() == MENU_FEEDBACK) {
			Intent lMailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:screebl@examplelabs.example?subject=Screebl Comment"));
			startActivity(lMailIntent);
		} else if (item.getItemId() == MENU_SHARE) {
			showShareScreen();
		} else if (item.getItemId() == MENU_CHANGELOG) {
			showChangelog();
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void inviteToShare() {
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int lInviteCheckCount = lPrefs.getInt("prefs_invite_to_share_check_count_190", 0);
		boolean lInvited = lPrefs.getBoolean("prefs_invite_to_share_190", false);
		// Once the invited flag is set neither branch runs, so the counter stops and this path
		// never offers the dialog again.
		if (!lInvited && lInviteCheckCount > INVITE_CHECK_COUNT_THRESHHOLD) {
			lPrefs.edit().putBoolean("prefs_invite_to_share_190", true).commit();
			ScreeblUtility.onEvent("shareInvited", this);
			showShareScreen();
		} else if (!lInvited) {
			lPrefs.edit().putInt("prefs_invite_to_share_check_count_190", lInviteCheckCount + 1).commit();
		}
	}
	
	/**
	 * Cancelable list dialog; the index chosen in share_tweet_desc is used to index share_tweets,
	 * so both arrays must have matching order and length.
	 */
	private void showShareScreen() {
		String lOkText = getResources().getString(R.string.upgrade_ok);
		String lNoThanks = getResources().getString(R.string.upgrade_cancel);
		String lInviteText = getResources().getString(R.string.share_msg);

		AlertDialog.Builder lBuilder = new AlertDialog.Builder(ScreeblConfig.this);
		
		lBuilder.setTitle(R.string.share_title);
		lBuilder.setCancelable(true);
		lBuilder.setItems(R.array.share_tweet_desc,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				Intent lShareIntent = new Intent(Intent.ACTION_SEND);
				lShareIntent.setType("text/plain");
				String[] lShareChoices = getResources().getStringArray(R.array.share_tweets);
				lShareIntent.putExtra(Intent.EXTRA_TEXT, lShareChoices[pWhich]);

				Map<String, String> lEventParms = new HashMap<String, String>();
				lEventParms.put("sharedMessage", lShareChoices[pWhich]);
				
				// Records which message text was chosen before the share chooser opens.
				ScreeblUtility.onEvent("shareInvoked", lEventParms, ScreeblConfig.this);
				
				Intent lChooserIntent = Intent.createChooser(lShareIntent, getResources().getString(R.string.share_title));
				startActivity(lChooserIntent);
			} 
		});
		lBuilder.setNegativeButton(lNoThanks, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				ScreeblUtility.onEvent("shareDeclined", ScreeblConfig.this);
			}				
		});
	
		AlertDialog lDialog = lBuilder.create();
		lDialog.show();
	}
	
	private void startVideoActivity() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + YOUTUBE_VIDEO_ID));
		startActivity(i);
	}
	
	/**
	 * Non-cancelable dialog that loads the changelog page into a WebView, wrapped in a
	 * LinearLayout with a minimum of 250 wide by 350 high.
	 */
	private void showChangelog() {
		String lOkText = getResources().getString(R.string.changelog_done);
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
		lBuilder.setCancelable(false);
	    WebView lWV = new WebView(this);
	    LinearLayout lLL = new LinearLayout(this);
	    lLL.setGravity(Gravity.FILL); 
	    lLL.setMinimumHeight(350);
	    lLL.setMinimumWidth(250);
	    
	    lLL.addView(lWV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    
	    lWV.loadUrl("http://www.examplelabs.example/screebl/changelog.html");
	    
	    lBuilder.setTitle(R.string.changelog_title);
		// A null listener still adds the button; pressing it just dismisses the dialog.
		lBuilder.setPositiveButton(lOkText, null);
		
		AlertDialog lDialog = lBuilder.create();
		// The content view is set on the built dialog, before show, rather than on the builder.
		lDialog.setView(lLL);
		lDialog.show();

	}
	
	/**
	 * MessageFormat fills {0} in the about text with this package's versionName, or with "1.x" if
	 * the lookup fails; a template "v{0}" with the fallback becomes "v1.x".
	 */
	private void showAboutScreen() {
		String lOkText = getResources().getString(R.string.about_dialog_ok);
		String lAboutText = getResources().getString(R.string.about_dialog_text);
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
		
		lBuilder.setTitle(R.string.about_dialog_title);
		lBuilder.setCancelable(false);
		
		try {
			lAboutText = MessageFormat.format(lAboutText, getApplication().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			lAboutText = MessageFormat.format(lAboutText, "1.x");
		}
		
		lBuilder.setMessage(lAboutText);
		lBuilder.setPositiveButton(lOkText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
			}
		});
		AlertDialog lDialog = lBuilder.create();
		lDialog.show();
	}
	
	/**
	 * Same version substitution as the about dialog; the positive button records an analytics
	 * event and opens a market search for the full package.
	 */
	private void showUpgradeScreen() {
		String lOkText = getResources().getString(R.string.upgrade_ok);
		String lCancelText = getResources().getString(R.string.upgrade_cancel);
		String lUpgradeText = getResources().getString(R.string.upgrade_msg);
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
		
		lBuilder.setTitle(R.string.upgrade_title);
		lBuilder.setCancelable(true);
		
		try {
			lUpgradeText = MessageFormat.format(lUpgradeText, getApplication().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			lUpgradeText = MessageFormat.format(lUpgradeText, "1.x");
		}
		
		lBuilder.setMessage(lUpgradeText);
		lBuilder.setPositiveButton(lOkText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				ScreeblUtility.onEvent("screeblLiteUpgradeInitiated", ScreeblConfig.this);
				Intent lUpgradeIntent = new Intent(Intent.ACTION_VIEW);
				lUpgradeIntent.setData(Uri.parse("market://search?q=pname:com.galrilor.screebl.full"));						
				startActivity(lUpgradeIntent);								
			}
		});
		lBuilder.setNegativeButton(lCancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
			}				
		});
	
		AlertDialog lDialog = lBuilder.create();
		lDialog.show();
	}
	
	@Override
	public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
		// Unsupported
	}

	/**
	 * For TYPE_ORIENTATION, values[1] is pitch and values[2] is roll, in degrees. The "on" image
	 * shows when the checkbox is ticked and any of four windows match: portrait, inverted
	 * portrait, landscape or inverted landscape, the inverted ones only when
	 * prefs_orientation_invert is true.
	 */
	@Override
	public void onSensorChanged(SensorEvent pEvent) {
		final float[] lCurSensVals = pEvent.values;
		final float lPitch = lCurSensVals[1];
		final float lRoll = lCurSensVals[2];

		// Preferences are re-read on every event, so changed settings apply without re-registering
		// the listener.
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Portrait bounds are negated to match the negative pitch of upright portrait; the checks
		// below compare absolute values, while landscape requires a positive roll.
		int lPortraitLowerBoundVal = lPrefs.getInt("prefs_portrait_lower_bound_value", 5) * -1;
		int lLandscapeLowerBoundVal = lPrefs.getInt("prefs_landscape_lower_bound_value", 5);
		int lPortraitUpperBoundVal = lPrefs.getInt("prefs_portrait_upper_bound_value", 90) * -1;
		int lLandscapeUpperBoundVal = lPrefs.getInt("prefs_landscape_upper_bound_value", 90);
		float lVariance = Float.parseFloat(lPrefs.getString("prefs_axis_variance", "30.0"));
		boolean lCheckInverted = lPrefs.getBoolean("prefs_orientation_invert", true);

		boolean lEnabled = mEnableServiceButton.isChecked();
		// With defaults (5, 90, variance 30): pitch -45, roll 10 matches portrait since 5 < 45 <
		// 90 and 10 < 30; pitch -120, roll 0 matches inverted portrait since 90 < 120 < 175; roll
		// 45, pitch 10 matches landscape; roll 45, pitch 170 matches inverted landscape since 180
		// - 170 = 10 < 30.
		if (((lPitch < 0 && Math.abs(lPitch) > Math.abs(lPortraitLowerBoundVal) && Math.abs(lPitch) < Math.abs(lPortraitUpperBoundVal)
				&& Math.abs(lRoll) < lVariance)
			|| (lCheckInverted && lPitch < 0 && Math.abs(lPitch) > Math.abs(90 - Math.abs(lPortraitUpperBoundVal) + 90)
				&& Math.abs(lPitch) < (180 - Math.abs(lPortraitLowerBoundVal))
				&& Math.abs(lRoll) < lVariance)
			|| (lRoll > lLandscapeLowerBoundVal && lRoll < lLandscapeUpperBoundVal && Math.abs(lPitch) < lVariance)
			|| (lCheckInverted && lRoll > lLandscapeLowerBoundVal && lRoll < lLandscapeUpperBoundVal && (180 - Math.abs(lPitch)) < lVariance))
				&& lEnabled) {
			// Image changes are posted to mHandler rather than set directly, and mSplash may be
			// null if the layout lacks it.
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mSplash != null) {	
							mSplash.setImageResource(R.drawable.screeblsplashon);
						}
					}
				});
			}
		} else {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mSplash != null) {	
							mSplash.setImageResource(R.drawable.screeblsplashoff);
						}
					}
				});
			}
			
		}
	}

	@Override
	protected void onNewIntent(Intent pIntent) {
		super.onNewIntent(pIntent);
		
		// Runs when an intent reaches the existing instance: registration state is checked, then
		// the service is bound again with the same connection.
		checkRegistrationStatus(pIntent);
		bindService(new Intent(ScreeblConfig.this, ScreeblService.class), mServiceConnection, 0);
	}

	@Override
	public void onEulaAgreedTo() {
		// After the EULA is accepted, the video advertisement is requested again, as in onCreate.
		ScreeblUtility.showVideoAdvertisement(this);
	}
	
	/**
	 * Uses this activity's private preferences rather than the default ones; the flag is stored
	 * before the dialog is shown, so the video prompt appears at most once even if showing it
	 * fails.
	 */
	public void onAdvertisementFinished() {
		SharedPreferences lPrefs = getPreferences(0);
		if (!lPrefs.getBoolean("prefs_show_tutorial_invitation", false)) {
			try 
			{
				SharedPreferences.Editor editor = lPrefs.edit();
				
				editor.putBoolean("prefs_show_tutorial_invitation", true);
				editor.commit();	

				AlertDialog lShowVideoDialog = createVideoDialog();
				lShowVideoDialog.show();
			}
			catch (Throwable t) {
				Log.e("Screebl", "Error showing video dialog.", t);
			}
		}
	}	
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Opens the analytics session here and closes it in onStop, so each started period is one
	    // session.
	    ScreeblUtility.onStartSession(this);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    ScreeblUtility.onEndSession(this);
	  }
}
