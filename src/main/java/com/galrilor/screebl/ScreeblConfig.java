/*
 * Drives the app's main settings screen. It has a check box that starts and stops the background
 * service by sending it start-service intents, and an in-range indicator refreshed every 500 ms by
 * a timer task. It also handles the upgrade and licence views, banner ads, locale switching and
 * menu links. onCreate registers this activity as a running-state listener on the service and as a
 * callback receiver on the config provider it gets from the service, and onDestroy removes both
 * registrations. The provider reports back through licenseCheckComplete, showError and
 * upgradeSuccessful, which refresh the Pro-only views, throttle error dialogs with counters kept
 * in the default shared preferences, or celebrate a purchase. Timer and listener work reaches the
 * views by posting through handler or runOnUiThread.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.galrilor.screebl.ScreeblBackgroundService.RunningState;
import com.galrilor.screebl.ScreeblConfigProvider.LicenseLevel;
import com.galrilor.screebl.prefs.ScreeblPreferences;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements three listener interfaces: the service's running-state changes, the config provider's
 * callbacks, and Flurry ad events.
 */
public class ScreeblConfig extends SherlockActivity implements
		ScreeblBackgroundService.RunningStateListener,
		ScreeblConfigProviderCallbacks, FlurryAdListener {

	public static final String TAG = "SCREEBL";	

	// minimum time, in milliseconds, between upgrade error alerts once the
	// first few have been shown
	private static final long BILLING_SUPRESSION_TIME = 5 * 60 * 1000;

	/**
	 * Once errCount reaches 6, showError shows another dialog only after this long since the last
	 * recorded error, then resets the count to 0; 604,800,000 ms fits in an int.
	 */
	private static final int BILLING_SUPRESSION_RESET_TIME = 7 * 24 * 60 * 60 * 1000; // 1
																						// week

	private static final int MENU_CONFIGURE = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_VIDEO = 3;
	private static final int MENU_FEEDBACK = 4;
	private static final int MENU_SHARE = 5;
	private static final int MENU_CHANGELOG = 6;
	private static final int MENU_UNINSTALL = 7;

	private ScreeblConfigProvider configProvider;

	protected CheckBox startCheckBox;

	protected Button upgradeButton;

	protected ImageView inRangeIndicator;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * timer thread or the service listener run on the UI thread.
	 */
	public Handler handler = new Handler();

	private int appearSound; // the id of the appear SoundPool sound

	// boolean indicating whether activity is currently paused
	private boolean isPaused;

	private SoundPool soundPool;

	private SharedPreferences preferences;

	/**
	 * Replaced rather than reused by startValueUpdateTimer, since a cancelled java.util.Timer
	 * cannot schedule new tasks.
	 */
	public Timer timer = new Timer();

	// banner add space
	FrameLayout bannerAd = null;

	@Override
	protected void onStart() {
		super.onStart();
		ScreeblUtility.startFlurrySession(this, configProvider);
		if (configProvider != null) {
			boolean isPro = configProvider.getLicenseLevel(this) == LicenseLevel.PURCHASED; // true if user has PURCHASED state
			if (!isPro) {
				// The frame is made visible again because onCreate may have hidden it; the fetched
				// ad arrives later through spaceDidReceiveAd, which displays it into this same
				// frame.
				bannerAd.setVisibility(View.VISIBLE);
				String adSpace = configProvider
						.getConfigOption("flurryBannerAdspace");
				if (adSpace == null) {
					adSpace = "ScreeblLite30Banner"; // go with
														// default
														// name
				}
				FlurryAds.fetchAd(this, adSpace, bannerAd,
						FlurryAdSize.BANNER_BOTTOM);
			} else {
				bannerAd.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resolves the ad space name the same way onStart does, so removeAd targets the banner
		// that was fetched.
		String adSpace = null;
		if (configProvider != null) {
			adSpace = configProvider
					.getConfigOption("flurryBannerAdspace");
		}
		if (adSpace == null) {
			adSpace = "ScreeblLite30Banner"; // go with default
												// name
		}

		FlurryAds.removeAd(this, adSpace, bannerAd);

		ScreeblUtility.stopFlurrySession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the inflated layout and its strings use the stored
		// locale.
		overRideLocaleFromPreferences();
		setContentView(R.layout.home);

		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDeviceAdminReceiver = new ComponentName(this,
				ScreeblBackgroundService.ScreeblDeviceAdminReceiver.class);

		startCheckBox = (CheckBox) findViewById(R.id.enableMonitoringCheckbox);

		// Paired with unregisterRunningStateListener in onDestroy.
		ScreeblBackgroundService.registerRunningStateListener(this);

		// start the service - it will run isolated from lifecycle of this
		// activity
		Intent i = new Intent(this, ScreeblBackgroundService.class);
		i.setAction(ScreeblBackgroundService.ACTION_PRIME);
		startService(i);

		// The provider comes from the service's static accessor after the prime intent has been
		// sent, and the rest of onCreate uses it without a null check.
		configProvider = ScreeblBackgroundService.getConfigProvider();
		// register for updates in case license status changes
		configProvider.registerCallbackProvider(this);

		// set Flurry ad listener
		bannerAd = (FrameLayout) findViewById(R.id.flurryBannerAd);

		FlurryAds.setAdListener(this);

		if (configProvider.getLicenseLevel(this) == LicenseLevel.PURCHASED) {
			bannerAd.setVisibility(View.GONE);
		}

		SharedPreferences prefs = getPreferences();

		long invitationTime = prefs.getLong("expiredVersion", -1);
		if (invitationTime != -1) {
		}

		loadSounds();

		setLogoVersion();

		// Set before the listener is attached, so restoring the initial state sends no start or
		// stop intent.
		startCheckBox.setChecked(ScreeblBackgroundService.getRunningState() == ScreeblBackgroundService.RunningState.ON);

		startCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					// Fires on programmatic setChecked calls from runningStateChanged as well as
					// on user taps.
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// thrashStopper holds the time of the previous check and is updated on
							// every check, whether or not an intent was sent. Example: checks at T
							// and T+300 ms send a start intent only for the first, since 300 is
							// not over 500.
							if (System.currentTimeMillis() - thrashStopper > 500) {
								Intent i = new Intent(
										ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE,
										ScreeblBackgroundService.BOGUS_URI,
										ScreeblConfig.this,
										ScreeblBackgroundService.class);
								startService(i);
							}
							thrashStopper = System.currentTimeMillis();
							// The indicator timer is restarted even when the start intent was
							// skipped.
							startValueUpdateTimer();
						} else {

							Intent i = new Intent(
									ScreeblBackgroundService.ACTION_STOP_BACKGROUND_SERVICE,
									ScreeblBackgroundService.BOGUS_URI,
									ScreeblConfig.this,
									ScreeblBackgroundService.class);
							startService(i);
							inRangeIndicator
									.setImageResource(R.drawable.screeblsplashoff);
							// Cancelling leaves this Timer unusable; checking the box again builds
							// a new one in startValueUpdateTimer.
							timer.cancel();
						}
					}

				});

		TextView registeredMessage = (TextView) findViewById(R.id.registeredMessage);
		if (configProvider.getLicenseLevel(this) == LicenseLevel.PURCHASED) {
			registeredMessage.setVisibility(View.VISIBLE);
		} else {
			registeredMessage.setVisibility(View.GONE);
		}

		upgradeButton = (Button) findViewById(R.id.upgrade);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// this is called when the Pro Upgrade button is clicked
				handleUpgrade();
			}
		});

		if (configProvider.getLicenseLevel(this) == LicenseLevel.PURCHASED) {
			upgradeButton.setVisibility(View.GONE);
		} else {
			upgradeButton.setVisibility(View.VISIBLE);
		}

		CheckBox testPurchaseCheckbox = (CheckBox) findViewById(R.id.testPurchase);
		// The test purchase box stays hidden on this screen.
		testPurchaseCheckbox.setVisibility(View.GONE);
		inRangeIndicator = (ImageView) findViewById(R.id.splash);

		// inRangeIndicator is assigned just above because the first timer run, 500 ms later, sets
		// its image.
		if (startCheckBox.isChecked()) {
			startValueUpdateTimer();
		}

		// set version number in lower left of UI
		TextView versionMessage = (TextView) findViewById(R.id.versionMessage);
		// Any failure reading the package version is swallowed and leaves the version text as laid
		// out.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionMessage.setText("v. " + version);
		} catch (Throwable t) {

		}
		// Only licensed users are invited to enable the device admin, and only while it is not
		// active.
		if (configProvider.getLicenseLevel(this) == LicenseLevel.PURCHASED
				&& !isActiveAdmin()) {
			ScreeblUtility.inviteToActivateAdmin(this, prefs, mDeviceAdminReceiver);
		}

	}

	/**
	 * Called from updateUi for non-purchased beta builds. The Go Pro button opens the market page
	 * of the full package and does nothing when no app can open it.
	 */
	private void showBetaOver() {
		if (configProvider.getLicenseLevel(this) != LicenseLevel.PURCHASED) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.beta_over_title);
			builder.setMessage(R.string.beta_over_msg);
			builder.setPositiveButton(R.string.upgrade_error_go_pro,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent i = generateUpgradeIntent(
									ScreeblConfig.this,
									"com.galrilor.screebl.full");
							if (i != null) {
								startActivity(i);
							}
						}
					});
			builder.setNegativeButton(R.string.upgrade_error_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	/*
	 * Device Admin related methods - start
	 */
	protected DevicePolicyManager mDPM;
	protected ComponentName mDeviceAdminReceiver;

	/**
	 * Relies on mDPM and mDeviceAdminReceiver, which onCreate sets.
	 */
	private boolean isActiveAdmin() {
		return mDPM.isAdminActive(mDeviceAdminReceiver);
	}

	/*
	 * Device Admin related methods - end
	 */

	private void setLogoVersion() {
		// Picks the lite or pro badge from the licence level; called from onCreate and again from
		// updateUi when the licence changes.
		ImageView qualifier = (ImageView) findViewById(R.id.splashQualifier);

		configProvider
				.getConfigOption("com.galrilor.screebl.productQualifier");

		if (configProvider.getLicenseLevel(this) != LicenseLevel.PURCHASED) {
			qualifier.setImageResource(R.drawable.lite);
		} else {
			qualifier.setImageResource(R.drawable.pro);
		}
	}

	/**
	 * Every branch falls through to the superclass handler, whose result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();

		if (menuId == R.id.menu_share) {
			showShareScreen();
		} else if (menuId == R.id.menu_settings
				|| menuId == R.id.menu_settings_overflow) {
			startActivity(new Intent(this, ScreeblPreferences.class));
		} else if (menuId == R.id.menu_web_site) {
			Uri uri = Uri.parse("http://www.example-labs.example/");
			tryToStartActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (menuId == R.id.menu_new_email) {
			Intent lMailIntent = new Intent(Intent.ACTION_SENDTO, Uri
					.parse("mailto:feedback@example-labs.example?subject=Screebl "
							+ getResources().getString(
									R.string.app_name_qualifier) + " Comment"));
			tryToStartActivity(lMailIntent);
		} else if (menuId == R.id.menu_uninstall) {
			// an active device admin has to be removed before uninstalling
			if (isActiveAdmin()) {
				mDPM.removeActiveAdmin(mDeviceAdminReceiver);
			}
			Uri packageUri = Uri.parse("package:" + getPackageName());
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
			startActivity(uninstallIntent);
		} else if (menuId == R.id.menu_help) {
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("vnd.youtube:tzgFuUu0oxg"));
			// tryToStartActivity returns false when no activity resolves the app-scheme intent,
			// and that result triggers the web fallback.
			if (!tryToStartActivity(i)) {
				// fall back to the web page when the youtube app is missing
				Intent i2 = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.youtube.com/watch?v=tzgFuUu0oxg"));
				tryToStartActivity(i2);
			}
		} else if (menuId == R.id.menu_locale_en) {
			// Each locale item stores the choice and restarts the activity so all views reload in
			// that language.
			overRideLocale("en");
			refresh();
		} else if (menuId == R.id.menu_locale_de) {
			overRideLocale("de");
			refresh();
		} else if (menuId == R.id.menu_locale_es) {
			overRideLocale("es");
			refresh();
		} else if (menuId == R.id.menu_locale_fr) {
			overRideLocale("fr");
			refresh();
		} else if (menuId == R.id.menu_locale_it) {
			overRideLocale("it");
			refresh();
		} else if (menuId == R.id.menu_locale_ja) {
			overRideLocale("ja");
			refresh();
		} else if (menuId == R.id.menu_locale_nl) {
			overRideLocale("nl");
			refresh();
		} else if (menuId == R.id.menu_locale_pt) {
			overRideLocale("pt");
			refresh();
		} else if (menuId == R.id.menu_locale_zh) {
			overRideLocale("zh");
			refresh();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the JVM default locale and pushes a Configuration with that locale into the base
	 * context's resources. It then persists the code so overRideLocaleFromPreferences can replay
	 * it on the next onCreate. Any failure is only logged, and a failure before the commit leaves
	 * the stored choice unchanged.
	 */
	private void overRideLocale(String locale) {
		try {
			Locale newLocale = new Locale(locale);
			Locale.setDefault(newLocale);
			Configuration config = new Configuration();
			config.locale = newLocale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
			getPreferences().edit()
					.putString("prefs_override_locale",
							locale).commit();
		} catch (Throwable t) {
			Log.e(TAG, "error overriding locale", t);
		}
	}

	private void overRideLocaleFromPreferences() {
		String override = getPreferences().getString(
				"prefs_override_locale", "");
		// An empty stored value means no override, so the system locale stays in effect.
		if (override != null && !"".equals(override)) {
			overRideLocale(override);
		}
	}

	/**
	 * Finishing and starting a fresh instance makes onCreate run again, which reapplies the stored
	 * locale before inflating the layout.
	 */
	private void refresh() {
		finish();
		startActivity(new Intent(this, this.getClass()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results go to the provider first, and the superclass sees them only when the provider
		// returns false; with no provider, neither is called.
		if (configProvider != null) {
			if (!configProvider.onActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG,
						"onActivityResult handled by ScreeblConfigProvider.");
			}
		}
	}

	/**
	 * Resolves with MATCH_DEFAULT_ONLY before starting, so a missing handler is logged and
	 * reported as false instead of starting an activity that cannot resolve.
	 */
	private boolean tryToStartActivity(Intent i) {
		boolean doesIntentExist = true;
		PackageManager packageManager = getPackageManager();
		if (packageManager.resolveActivity(i,
				PackageManager.MATCH_DEFAULT_ONLY) == null) {
			Log.e(TAG, "No activity for Intent=[" + i + "].");
			doesIntentExist = false;
		} else {
			startActivity(i);

		}
		return doesIntentExist;
	}

	private void showShareScreen() {
		String lNoThanks = getResources().getString(R.string.share_cancel);

		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
		lBuilder.setTitle(R.string.share_title);
		lBuilder.setCancelable(true);
		// The selected index pWhich picks the entry at the same index in share_tweets, so
		// share_tweet_desc and share_tweets must keep the same length and order.
		lBuilder.setItems(R.array.share_tweet_desc,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface pDialog, int pWhich) {
						Intent lShareIntent = new Intent(Intent.ACTION_SEND);
						lShareIntent.setType("text/plain");
						lShareIntent
								.putExtra(
										Intent.EXTRA_TEXT,
										getResources().getStringArray(
												R.array.share_tweets)[pWhich]);

						Intent lChooserIntent = Intent.createChooser(
								lShareIntent, getResources().getString(
										R.string.share_title));
						startActivity(lChooserIntent);
					}
				});
		// The empty listener relies on the dialog's default dismissal when a button is pressed.
		lBuilder.setNegativeButton(lNoThanks,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface pDialog, int pWhich) {
					}
				});

		AlertDialog lDialog = lBuilder.create();

		lDialog.show();
	}

	/**
	 * Lazily caches the application's default shared preferences; this no-argument overload is
	 * separate from Activity.getPreferences(int). The locale override, the error counters and the
	 * admin invitation all use this same store.
	 */
	private SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}
		return preferences;
	}

	/**
	 * Cancels any running timer, ignoring failures, then schedules UpdateRotationValues on a new
	 * Timer: first run after 500 ms, then every 500 ms.
	 */
	private void startValueUpdateTimer() {
		try {
			timer.cancel();
		} catch (Throwable t) {
		}
		timer = new Timer();
		timer.schedule(new UpdateRotationValues(), 500, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read by showError, which shows no dialog and opens no market page while the activity is
		// paused.
		isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
	}

	@Override
	protected void onDestroy() {
		// Undoes the registrations made in onCreate and stops the indicator timer; soundPool is
		// null only if loadSounds never ran.
		super.onDestroy();
		ScreeblBackgroundService.unregisterRunningStateListener(this);
		configProvider.unregisterCallbackProvider(this);
		timer.cancel();
		if (soundPool != null) {
			soundPool.release();
		}
	}

	private Menu actionMenu;

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.config_actionbar_menu, menu);
		this.actionMenu = menu; // store the menu so can simulate overflow option
								// on hardware menu key
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Relies on onCreateOptionsMenu having stored actionMenu before the menu key is released.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			actionMenu.performIdentifierAction(R.id.menu_overflow, 0);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Called by the service when its running state changes; keeps the start
	 * check box in sync.
	 */
	public void runningStateChanged(
			final ScreeblBackgroundService.RunningState newState) {
		// Posted through handler so the check box is changed on the main thread, whatever thread
		// the service calls from.
		handler.post(new Runnable() {
			public void run() {
				// Only an OFF state unchecks the box; any other state that is not ON leaves it
				// checked. Changing the box here also runs its change listener.
				if (newState == RunningState.ON
						&& !startCheckBox.isChecked()) {
					startCheckBox.setChecked(true);
				} else if (newState != RunningState.ON
						&& startCheckBox.isChecked()
						&& newState == RunningState.OFF) { // ensure in off state
															// before unselecting
					startCheckBox.setChecked(false);
				}
			}

		});
	}

	// END RunningStateListener methods

	// START ScreeblConfigProviderCallbacks methods
	public void updateUi() {
		// For a purchase, hides the upgrade button, shows the registered message, swaps the badge
		// and hides the banner. Otherwise it refetches the banner and, for package names
		// containing "beta", shows the beta-over dialog.
		if (configProvider != null) {
			boolean isPro = configProvider.getLicenseLevel(this) == LicenseLevel.PURCHASED; // true if user has PURCHASED state
			if (isPro) {
				if (upgradeButton != null) {
					upgradeButton.setVisibility(View.GONE);
				}
				TextView registeredMessage = (TextView) findViewById(R.id.registeredMessage);
				registeredMessage.setVisibility(View.VISIBLE);
			}
			setLogoVersion();
			if (!isPro) {
				String adSpace = configProvider
						.getConfigOption("flurryBannerAdspace");
				if (adSpace == null) {
					adSpace = "ScreeblLite30Banner"; // go with
														// default
														// name
				}
				FlurryAds.fetchAd(this, adSpace, bannerAd,
						FlurryAdSize.BANNER_BOTTOM);
				// display message asking someone to install pro if they are
				// using the free beta
				if (getPackageName().contains("beta")) { // if this is the beta
															// version show a
															// message
					showBetaOver();
				}
			} else {
				bannerAd.setVisibility(View.GONE);
			}

		}
	}

	public void indicateBusy(String msg, boolean isBusy) {
		// do nothing
	}

	@Override
	public void licenseCheckComplete(LicenseLevel level) {

		// Runs updateUi on the UI thread so the views are changed there whatever the calling
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				updateUi();
			}
		});

	}

	/**
	 * Throttles upgrade error dialogs with errCount and lastErrTime in shared preferences. Each of
	 * the first three errors shows a dialog; after that, a dialog needs more than 5 minutes since
	 * the last one, up to a count of 6. Example: with errCount 3 and the last error 2 minutes ago,
	 * the user is sent to the market page instead; at 10 minutes, the dialog shows and errCount
	 * becomes 4.
	 */
	public void showError(String errMsg, Throwable t) {
		long lastErrTime;
		int errCount;
		long time;

		SharedPreferences prefs = getPreferences();
		lastErrTime = prefs.getLong("lastErrTime", 0);
		errCount = prefs.getInt("errCount", 0);
		time = System.currentTimeMillis();
		if (!this.isPaused && errCount < 3) {
			alertUpgradeError(errMsg);
			SharedPreferences.Editor e = prefs.edit();
			e.putLong("lastErrTime", time);
			e.putInt("errCount", ++errCount);
			e.commit();
		} else if (!this.isPaused && time - lastErrTime > BILLING_SUPRESSION_TIME) {
			// keep showing errors at most every 5 minutes, then back off for a
			// week
			if (errCount < 6) {
				alertUpgradeError(errMsg);
				SharedPreferences.Editor e = prefs.edit();
				e.putLong("lastErrTime", time);
				e.putInt("errCount", ++errCount);
				e.commit();
			} else {
				// At errCount 6 or more, an error more than a week after lastErrTime shows a
				// dialog and resets the count to 0 without updating lastErrTime; an earlier one
				// only increments the count.
				if (time - lastErrTime > BILLING_SUPRESSION_RESET_TIME) {
					alertUpgradeError(errMsg);
					SharedPreferences.Editor e = prefs.edit();
					e.putInt("errCount", 0);
					e.commit();
				} else {
					SharedPreferences.Editor e = prefs.edit();
					e.putInt("errCount", ++errCount);
					e.commit();
				}
			}
		} else if (!this.isPaused) {
			// otherwise send the user to the market page of the pro app
			Intent i = generateUpgradeIntent(ScreeblConfig.this,
					"com.galrilor.screebl.full");
			if (i != null) {
				startActivity(i);
			}
		}
	}

	@Override
	public void upgradeSuccessful() {
		// do a celebration
		this.soundPool.play(appearSound, 1.0f, 1.0f, 1, 0, 1.0f);
		// The thank-you toast follows the celebration sound, which uses the single-stream pool
		// built in loadSounds.
		String r = getResources().getString(R.string.upgrade_thankyou);
		toast(r);
	}

	// END ScreeblConfigProviderCallbacks methods

	public class UpdateRotationValues extends TimerTask {

		/**
		 * Runs on the timer's background thread, so the image change is posted through handler.
		 * The indicator shows on only when the service reports in range and its running state is
		 * ON.
		 */
		public void run() {
			ScreeblBackgroundService.getRotation();
			handler.post(new Runnable() {
				public void run() {
					ScreeblBackgroundService.RunningState running = ScreeblBackgroundService
							.getRunningState();
					if (ScreeblBackgroundService.isInRange()
							&& running == ScreeblBackgroundService.RunningState.ON) {
						inRangeIndicator
								.setImageResource(R.drawable.screeblsplashon);
					} else {
						inRangeIndicator
								.setImageResource(R.drawable.screeblsplashoff);
					}
				}
			});
		}

	}

	private void toast(String m) {
		Toast t = Toast.makeText(this, m, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Given an error message, show that so the user know what part of the upgrade check failed.
	 *
	 * @param message
	 */
	void alertUpgradeError(String message) {

		Resources r = getResources();
		String errIntro = r.getString(R.string.upgrade_error_intro);
		String ok = r.getString(R.string.upgrade_error_ok);
		String goPro = r.getString(R.string.upgrade_error_go_pro);
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(errIntro + message);
		// The neutral OK button has no listener and just closes the dialog; the negative button
		// carries the Go Pro action.
		bld.setNeutralButton(ok, null);
		bld.setNegativeButton(goPro, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// open the market page for the pro app
				Intent i = generateUpgradeIntent(ScreeblConfig.this,
						"com.galrilor.screebl.full");
				if (i != null) {
					startActivity(i);
				}
			}
		});
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	private void loadSounds() {
		// The pool allows one stream at a time, played on the notification audio stream.
		this.soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		try {
			AssetFileDescriptor appearAfd = this.getAssets()
					.openFd("appear.mp3");

			// Loads the sound from the asset's offset and length within the package, then closes
			// the descriptor; any failure is logged and leaves appearSound at its default of 0.
			appearSound = this.soundPool.load(appearAfd.getFileDescriptor(),
					appearAfd.getStartOffset(), appearAfd.getLength(), 1);
			appearAfd.close();

		} catch (Throwable t) {
			Log.e(TAG, "Error setting up sounds", t);
		}
	}

	private void handleUpgrade() {
		// beta builds go straight to the market page of the pro app
		if (getPackageName().contains("beta")) {
			Intent i = generateUpgradeIntent(this,
					"com.galrilor.screebl.full");
			if (i != null) {
				startActivity(i);
			}
		} else {
			// Other packages hand the upgrade request to the provider, passing this activity.
			configProvider.handleUpgradeRequest(this);
		}
	}

	public static Intent generateUpgradeIntent(Activity activity,
			String packageName) {
		// market page of the given package, or null if nothing can open it
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The market details URI carries the given package name as its id parameter.
		String url = "market://details?id=" + packageName;
		i.setData(Uri.parse(url));
		// Returns null when no activity can handle the market URI, so every caller checks for null
		// before calling startActivity.
		if (!isIntentAvailable(activity, i)) {
			i = null;
		}
		return i;
	}

	/**
	 * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	@Override
	public void onAdClicked(String adSpace) {
	}

	@Override
	public void onAdClosed(String adSpace) {

	}

	@Override
	public void onAdOpened(String adSpace) {

	}

	@Override
	public void onApplicationExit(String adSpace) {

	}

	@Override
	public void onRenderFailed(String adSpace) {
		Log.e(TAG, "ad rendering failed: " + adSpace);
	}

	@Override
	public void onRendered(String adSpace) {
		Log.e(TAG, "add rendered: " + adSpace);
	}

	@Override
	public void onVideoCompleted(String adSpace) {

	}

	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
		// Every ad space and ad type is allowed.
		return true;
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
		Log.e(TAG, "error receiving flurry ad for space: " + adSpace);
	}

	@Override
	public void spaceDidReceiveAd(String adSpace) {
		// Completes the fetch started in onStart and updateUi: once the ad for the space arrives,
		// it is displayed into the banner frame.
		FlurryAds.displayAd(this, adSpace, this.bannerAd);
	}

	/**
	 * Takes a View, the signature a layout click handler needs; a missing browser raises
	 * ActivityNotFoundException, which is caught and only printed.
	 */
	public void onFacebook(View v) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.facebook.com/pages/ExampleLabs/100000000000000"));
			startActivity(myIntent);
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void onTwitter(View v) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://twitter.com/examplelabs"));
			startActivity(myIntent);
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void onGoogle(View v) {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://plus.google.com/b/100000000000000000000/100000000000000000000/posts/p/pub"));
			startActivity(myIntent);
		} catch (android.content.ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	// time of the last start request, used to ignore rapid repeated toggling
	// of the start check box
	public long thrashStopper = 0;

}
