/*
 * Tests the lite edition's configuration activity from first launch onward. It covers the EULA and
 * tutorial dialogs, the checkbox that starts and stops the service, the splash image that follows
 * tilt, the menu, the home buttons, detection of the full edition, one-time settings migration,
 * registration prompts and analytics. launch keeps the service unbindable so the screen starts as
 * if nothing runs, and launchAccepted presets the first-run flags beforehand.
 */
package com.galrilor.screebl.lite;

import static com.galrilor.screebl.Host.app;
import static com.galrilor.screebl.Host.host;
import static com.galrilor.screebl.Host.prefs;
import static com.galrilor.screebl.lite.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreeblConfigTest {

	/**
	 * The lite service, compared against what the screen starts, stops or binds.
	 */
	private final ComponentName mService = new ComponentName(app(), ScreeblService.class);

	@Before
	public void clearEvents() {
		// FlurryAgent.events is static and outlives a test, so clearing it keeps index 0 and the
		// last index on this test's own events.
		FlurryAgent.events.clear();
	}

	private ScreeblConfig launch() {
		// no service runs yet, so the bind with flag 0 does not connect
		host().declareComponentUnbindable(mService);
		return Robolectric.buildActivity(ScreeblConfig.class).setup().get();
	}

	/**
	 * Presets eula.accepted and prefs_show_tutorial_invitation in their own preference files
	 * before launching.
	 */
	private ScreeblConfig launchAccepted() {
		app().getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
		app().getSharedPreferences("ScreeblConfig", 0).edit().putBoolean("prefs_show_tutorial_invitation", true).commit();
		return launch();
	}

	@Test
	public void eulaAcceptedLeadsToTutorialInvitationOnce() {
		ScreeblConfig lConfig = launch();
		// On a fresh launch the EULA dialog shows first; accepting it stores eula.accepted and
		// leads straight to the tutorial invitation, whose positive button starts the tutorial
		// video.
		assertEquals(app().getString(R.string.eula_text), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(app().getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
		assertEquals(app().getString(R.string.message_video_dialog), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("vnd.youtube:tzgFuUu0oxg", shadowOf(lConfig).getNextStartedActivity().getDataString());

		// A second launch raises no new dialog, so the latest dialog is still the same object.
		AlertDialog lShown = dialog();
		launch();
		assertSame("neither the EULA nor the invitation shows again", lShown, dialog());
	}

	@Test
	public void refusingEulaClosesScreen() {
		ScreeblConfig lConfig = launch();
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(lConfig.isFinishing());
	}

	@Test
	public void splashFollowsTiltWhileMonitoring() {
		addOrientationSensor();
		ScreeblConfig lConfig = launchAccepted();
		// While the checkbox is off, even a portrait tilt keeps the off image; once it is on,
		// pitch −45 and a pure landscape roll of 60 both show the on image, and pitch −45 with
		// roll 50 shows off.
		tilt(-45f, 0f);
		assertEquals(R.drawable.screeblsplashoff, splash(lConfig));
		lConfig.mEnableServiceButton.setChecked(true);
		tilt(-45f, 0f);
		assertEquals(R.drawable.screeblsplashon, splash(lConfig));
		tilt(0f, 60f); // landscape
		assertEquals(R.drawable.screeblsplashon, splash(lConfig));
		tilt(-45f, 50f); // too far sideways
		assertEquals(R.drawable.screeblsplashoff, splash(lConfig));
	}

	private int splash(ScreeblConfig pConfig) {
		// Identifies the splash image by the resource id its drawable was created from.
		return shadowOf(pConfig.mSplash.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void checkboxStartsAndStopsService() {
		ScreeblConfig lConfig = launchAccepted();
		assertFalse(lConfig.mEnableServiceButton.isChecked());
		assertNull(shadowOf(lConfig).getNextStartedService());
		NotificationManager lNm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted here with id 99 must be gone after the stop, so unchecking
		// clears it as well as stopping the service.
		lNm.notify(99, new Notification());

		lConfig.mEnableServiceButton.performClick();
		assertEquals(mService, shadowOf(lConfig).getNextStartedService().getComponent());
		lConfig.mEnableServiceButton.performClick();
		assertEquals(mService, shadowOf(lConfig).getNextStoppedService().getComponent());
		assertNull(shadowOf(lNm).getNotification(99));
	}

	@Test
	public void reopeningShowsRunningService() {
		// Here the bind connects with a binder, and idling delivers the connection, so the
		// checkbox comes up ticked for a service that is already running.
		host().setComponentNameAndServiceForBindService(mService, new Binder());
		ActivityController<ScreeblConfig> lController = Robolectric.buildActivity(ScreeblConfig.class);
		lController.setup();
		ShadowLooper.idleMainLooper();
		assertTrue(lController.get().mEnableServiceButton.isChecked());
	}

	@Test
	public void menuItems() throws Exception {
		ScreeblConfig lConfig = launchAccepted();
		String lVersion = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;

		// Menu ids 1 to 6 in turn: settings screen, version text, tutorial video, mail via
		// ACTION_SENDTO, share, and the changelog page.
		shadowOf(lConfig).clickMenuItem(1);
		assertEquals(ScreeblPreferences.class.getName(), shadowOf(lConfig).getNextStartedActivity().getComponent().getClassName());

		// The version text is read from the installed package's versionName, so the test does not
		// hardcode it.
		shadowOf(lConfig).clickMenuItem(2);
		assertTrue(message(dialog()).toString().startsWith("Screebl " + lVersion));

		shadowOf(lConfig).clickMenuItem(3);
		assertEquals("vnd.youtube:tzgFuUu0oxg", shadowOf(lConfig).getNextStartedActivity().getDataString());

		shadowOf(lConfig).clickMenuItem(4);
		Intent lMail = shadowOf(lConfig).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, lMail.getAction());
		assertTrue(lMail.getDataString().startsWith("mailto:"));

		shadowOf(lConfig).clickMenuItem(5);
		// Row 1 of the share list sends the second share_tweets entry inside a chooser and logs
		// shareInvoked as the latest event.
		dialog().getListView().performItemClick(null, 1, 1);
		Intent lChooser = shadowOf(lConfig).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, lChooser.getAction());
		Intent lShare = lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getResources().getStringArray(R.array.share_tweets)[1], lShare.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("shareInvoked", FlurryAgent.events.get(FlurryAgent.events.size() - 1).getKey());

		shadowOf(lConfig).clickMenuItem(6);
		// The changelog dialog's view is a LinearLayout whose first child is the WebView that
		// loaded the page.
		WebView lPage = (WebView) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0);
		assertEquals("http://www.examplelabs.example/screebl/changelog.html", shadowOf(lPage).getLastLoadedUrl());
	}

	@Test
	public void homeButtons() {
		ScreeblConfig lConfig = launchAccepted();
		lConfig.findViewById(R.id.upgrade_button).performClick();
		assertTrue(message(dialog()).toString().contains("3.0.0"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.galrilor.screebl.full", shadowOf(lConfig).getNextStartedActivity().getDataString());

		lConfig.findViewById(R.id.appcircle_button).performClick();
		// The catalog button only shows a toast, while each follow button starts a view of a web
		// page.
		assertEquals("The app catalog is not available.", ShadowToast.getTextOfLatestToast());

		lConfig.findViewById(R.id.FollowTwitter).performClick();
		assertEquals("http://www.twitter.com/examplelabs", shadowOf(lConfig).getNextStartedActivity().getDataString());
		lConfig.findViewById(R.id.FollowFacebook).performClick();
		assertTrue(shadowOf(lConfig).getNextStartedActivity().getDataString().startsWith("http://www.facebook.com/"));
		lConfig.findViewById(R.id.FollowBuzz).performClick();
		assertEquals("http://www.google.com/profiles/screebl", shadowOf(lConfig).getNextStartedActivity().getDataString());
	}

	@Test
	public void fullEditionInstalledStopsAndCloses() {
		// A package installed under the full edition's name brings up the detection dialog on
		// launch; confirming it stops the lite service and closes the screen.
		PackageInfo lFull = new PackageInfo();
		lFull.packageName = "com.galrilor.screebl.full";
		shadowOf(app().getPackageManager()).installPackage(lFull);
		ScreeblConfig lConfig = launchAccepted();
		AlertDialog lDialog = dialog();
		assertEquals(app().getString(R.string.message_adc2_detected), message(lDialog));
		click(lDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(mService, shadowOf(lConfig).getNextStoppedService().getComponent());
		assertTrue(lConfig.isFinishing());
	}

	@Test
	public void oldSettingsMigrateOnce() {
		prefs().edit().putString("prefs_orientation_check_frequency", "1500").putString("prefs_axis_variance", "25")
				.putInt("prefs_portrait_upper_bound_value", 85).putInt("prefs_landscape_upper_bound_value", 70).commit();
		launchAccepted();
		// The migration raises the frequency from 1500 to 2000, rewrites variance 25 as "30.0",
		// lifts the portrait upper bound from 85 to 90, keeps the landscape bound at 70 and sets
		// prefs_upgraded.
		assertEquals("2000", prefs().getString("prefs_orientation_check_frequency", null));
		assertEquals("30.0", prefs().getString("prefs_axis_variance", null));
		assertEquals(90, prefs().getInt("prefs_portrait_upper_bound_value", 0));
		assertEquals(70, prefs().getInt("prefs_landscape_upper_bound_value", 0));
		assertTrue(prefs().getBoolean("prefs_upgraded", false));

		// With prefs_upgraded already set, the second launch leaves a frequency of 1500 untouched.
		prefs().edit().putString("prefs_orientation_check_frequency", "1500").commit();
		launchAccepted();
		assertEquals("1500", prefs().getString("prefs_orientation_check_frequency", null));
	}

	@Test
	public void oldSettingsThatAreNotNumbersStopTheMigration() {
		// A variance that is not a number makes the launch throw NumberFormatException, and
		// prefs_upgraded stays false.
		prefs().edit().putString("prefs_axis_variance", "wide").commit();
		try {
			launchAccepted();
			fail();
		} catch (NumberFormatException e) {
			assertFalse(prefs().getBoolean("prefs_upgraded", false));
		}
	}

	@Test
	public void reopenedAfterTimeoutOrTrialShowsRegistration() {
		host().declareComponentUnbindable(mService);
		ActivityController<ScreeblConfig> lController = Robolectric.buildActivity(ScreeblConfig.class).setup();
		// The UnregisteredTimeout action shows the registration dialog, and its negative button
		// leaves the screen open.
		lController.newIntent(new Intent("com.galrilor.screebl.lite.UnregisteredTimeout"));
		assertEquals(app().getString(R.string.message_registration_dialog), message(dialog()));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse("a timeout leaves the screen open", lController.get().isFinishing());

		// today is past the trial date, so any reopening asks for registration and exit closes
		lController.newIntent(new Intent(Intent.ACTION_MAIN));
		// The negative button now carries the trial-ended label; positive opens the market page
		// for the lite edition, and a following negative click finishes the activity.
		assertEquals(app().getString(R.string.exit_registration_dialog_trial_ended), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.galrilor.screebl.lite", shadowOf(lController.get()).getNextStartedActivity().getDataString());
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(lController.get().isFinishing());
	}

	@Test
	public void analyticsReachFlurry() {
		// Setup opens one analytics session with configurationStarted as its first event, and
		// stopping closes it; counts are compared with the starting value rather than zero.
		int lOpen = FlurryAgent.getOpenSessions();
		ActivityController<ScreeblConfig> lController = Robolectric.buildActivity(ScreeblConfig.class).setup();
		assertEquals(lOpen + 1, FlurryAgent.getOpenSessions());
		assertEquals("configurationStarted", FlurryAgent.events.get(0).getKey());
		lController.pause().stop();
		assertEquals(lOpen, FlurryAgent.getOpenSessions());
	}
}
