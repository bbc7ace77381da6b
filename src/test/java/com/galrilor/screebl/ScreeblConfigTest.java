/*
 * Robolectric tests drive the ScreeblConfig activity and check how its widgets, dialogs, menu and
 * started intents respond to the background service, the billing state, the stored error counters
 * and the set of installed handlers. Each test starts from setUp's freshDevice(0) and opens the
 * screen with launch(), then reads started intents, dialogs and drawables through shadows.
 * primeService builds the service from the prime intent the screen sent, so it must run after
 * launch. tearDown winds the service down only if it was primed, then destroys the activity and
 * restores the US default locale that actionBarMenu changes.
 */
package com.galrilor.screebl;

import static com.galrilor.screebl.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.InAppBilling;
import com.galrilor.screebl.ScreeblBackgroundService.RunningState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreeblConfigTest {

	/**
	 * Replaced on every launch(), so pause, stop and destroy in a test act on the most recent
	 * activity only.
	 */
	private ActivityController<ScreeblConfig> mController;
	/**
	 * Stays null unless primeService ran, which is why tearDown checks it before touching the
	 * service.
	 */
	private ServiceController<ScreeblBackgroundService> mService;

	@Before
	public void setUp() {
		freshDevice(0);
	}

	@After
	public void tearDown() {
		if (mService != null) {
			// The service is set to off and out of range before it is destroyed, so its last
			// reported state is the idle one.
			mService.get().setRunningState(RunningState.OFF);
			mService.get().setInRange(false);
			mService.destroy();
		}
		mController.destroy();
		Locale.setDefault(Locale.US);
	}

	private ScreeblConfig launch() {
		// setup() takes the activity through create, start and resume before it is returned.
		mController = Robolectric.buildActivity(ScreeblConfig.class).setup();
		return mController.get();
	}

	/** The host creates the service that the screen primed. */
	private ScreeblBackgroundService primeService() {
		// The prime intent must be the next service the host saw started, so no other service
		// start may come between launch() and this call.
		Intent lPrime = host().getNextStartedService();
		assertEquals(ScreeblBackgroundService.ACTION_PRIME, lPrime.getAction());
		// Delivers the prime intent as a start command with flags 0 and start id 1, after
		// create().
		mService = Robolectric.buildService(ScreeblBackgroundService.class, lPrime).create().startCommand(0, 1);
		return mService.get();
	}

	/**
	 * Compares drawables by the resource id they were created from; the view must be an ImageView
	 * or the cast throws.
	 */
	private static int image(View pView) {
		return shadowOf(((ImageView) pView).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void checkboxAndIndicatorFollowTheService() throws Exception {
		ScreeblConfig lConfig = launch();
		ScreeblBackgroundService lService = primeService();
		assertTrue(ScreeblBackgroundService.getConfigProvider().isInitialized());
		assertFalse(lConfig.startCheckBox.isChecked());

		lService.setRunningState(RunningState.ON);
		// The checkbox update is posted to the main looper, so it is drained before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(lConfig.startCheckBox.isChecked());
		assertEquals(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE, host().getNextStartedService().getAction());

		lService.setInRange(true);
		// The indicator changes later than the service call, so the test waits for it with await
		// instead of a single assertion.
		await("indicator on", () -> image(lConfig.inRangeIndicator) == R.drawable.screeblsplashon);
		lService.setInRange(false);
		await("indicator off", () -> image(lConfig.inRangeIndicator) == R.drawable.screeblsplashoff);

		// Clicks alternate between stop and start; unchecking also turns the indicator off at
		// once.
		lConfig.startCheckBox.performClick();
		assertEquals(ScreeblBackgroundService.ACTION_STOP_BACKGROUND_SERVICE, host().getNextStartedService().getAction());
		assertEquals(R.drawable.screeblsplashoff, image(lConfig.inRangeIndicator));
		lConfig.startCheckBox.performClick();
		assertEquals(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE, host().getNextStartedService().getAction());
		// The stop from this third click is read and thrown away so that the fourth click, a start
		// coming right after the start from the second click, can be checked for no intent at all.
		lConfig.startCheckBox.performClick();
		host().getNextStartedService();
		lConfig.startCheckBox.performClick();
		assertNull("a start within 500 ms of the last is not sent", host().getNextStartedService());
	}

	@Test
	public void unpaidShowsLiteLogoUpgradeAndBanner() {
		ScreeblConfig lConfig = launch();
		assertEquals(R.drawable.lite, image(lConfig.findViewById(R.id.splashQualifier)));
		assertEquals(View.VISIBLE, lConfig.upgradeButton.getVisibility());
		assertEquals(View.GONE, lConfig.findViewById(R.id.registeredMessage).getVisibility());
		// upgradeButton is visible while the R.id.upgrade_button view is gone, so the field holds
		// a different view from that id.
		assertEquals(View.GONE, lConfig.findViewById(R.id.upgrade_button).getVisibility());
		assertEquals(View.GONE, lConfig.findViewById(R.id.appcircle_button).getVisibility());
		assertEquals(View.VISIBLE, lConfig.bannerAd.getVisibility());
		assertEquals("the fetched ad is displayed", 1, lConfig.bannerAd.getChildCount());
		View lVersion = lConfig.findViewById(R.id.versionMessage);
		// Asks the scrolling parent to bring the whole version line into view; after the looper is
		// idled, its visible rect must match its full height, so the banner does not cover it.
		lVersion.requestRectangleOnScreen(new Rect(0, 0, lVersion.getWidth(), lVersion.getHeight()), true);
		ShadowLooper.idleMainLooper();
		Rect lShown = new Rect();
		assertTrue("the version line scrolls into view above the banner", lVersion.getGlobalVisibleRect(lShown) && lShown.height() == lVersion.getHeight());
		// Pausing and then stopping takes the ad out of the banner, which leaves it with no
		// children.
		mController.pause().stop();
		assertEquals("the ad is removed", 0, lConfig.bannerAd.getChildCount());
	}

	@Test
	public void purchasedShowsProAndInvitesToDeviceAdminOnce() {
		// The purchase is recorded before launch so the first screen already shows the paid state.
		InAppBilling.recordPurchase(ScreeblConfigProvider.PRO_UPGRADE_PRODUCT_ID);
		ScreeblConfig lConfig = launch();
		assertEquals(R.drawable.pro, image(lConfig.findViewById(R.id.splashQualifier)));
		assertEquals(View.GONE, lConfig.upgradeButton.getVisibility());
		assertEquals(View.VISIBLE, lConfig.findViewById(R.id.registeredMessage).getVisibility());
		assertEquals(View.GONE, lConfig.bannerAd.getVisibility());
		Intent lInvite = shadowOf(lConfig).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lInvite.getAction());
		assertEquals(new ComponentName(app(), ScreeblBackgroundService.ScreeblDeviceAdminReceiver.class),
				lInvite.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		// A new activity after destroy starts no second device admin invitation, so the "once"
		// holds across instances.
		mController.destroy();
		lConfig = launch();
		assertNull(shadowOf(lConfig).getNextStartedActivity());
	}

	@Test
	public void upgradeRefusedByStoreThenCompleted() {
		ScreeblConfig lConfig = launch();
		// With no purchase set up, the click ends in a store refusal, which shows this alert and
		// raises errCount from 0 to 1.
		lConfig.upgradeButton.performClick();
		AlertDialog lError = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The upgrade could not be completed: the store could not start the purchase (code 3).", shadowOf(lError).getMessage().toString());
		assertEquals(1, prefs().getInt("errCount", 0));

		InAppBilling.recordPurchase(ScreeblConfigProvider.PRO_UPGRADE_PRODUCT_ID);
		// Acts as the store returning success for the upgrade request after the purchase is
		// recorded; the thank-you toast and the paid layout follow once the looper is idled.
		lConfig.onActivityResult(ScreeblConfigProvider.UPGRADE_REQUEST_CODE, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(app().getString(R.string.upgrade_thankyou), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.pro, image(lConfig.findViewById(R.id.splashQualifier)));
		assertEquals(View.GONE, lConfig.upgradeButton.getVisibility());
		assertEquals(View.VISIBLE, lConfig.findViewById(R.id.registeredMessage).getVisibility());
		assertEquals(View.GONE, lConfig.bannerAd.getVisibility());
	}

	/**
	 * Stores pErrCount and a last error pSinceLastError ms ago, calls showError, and returns how
	 * many dialogs it added, which is 0 or 1.
	 */
	private int errorsShownAfter(ScreeblConfig pConfig, int pErrCount, long pSinceLastError) {
		prefs().edit().putInt("errCount", pErrCount).putLong("lastErrTime", System.currentTimeMillis() - pSinceLastError).commit();
		int lShown = ShadowDialog.getShownDialogs().size();
		pConfig.showError("refused", null);
		return ShadowDialog.getShownDialogs().size() - lShown;
	}

	@Test
	public void upgradeErrorsAreSuppressed() throws Exception {
		// A market handler is installed so a suppressed error can open the store page instead.
		installHandler(Intent.ACTION_VIEW, "market");
		ScreeblConfig lConfig = launch();
		long lMinute = 60 * 1000;
		// Count 2, error just now: shown, and the count becomes 3.
		assertEquals("the first three alert at once", 1, errorsShownAfter(lConfig, 2, 0));
		assertEquals(3, prefs().getInt("errCount", 0));

		// Count 3, one minute ago: no dialog, and the market page opens instead.
		assertEquals("then at most every 5 minutes", 0, errorsShownAfter(lConfig, 3, lMinute));
		assertEquals("otherwise the market page opens", "market://details?id=com.galrilor.screebl.full",
				shadowOf(lConfig).getNextStartedActivity().getDataString());
		// Count 5, six minutes ago: shown, and the count becomes 6.
		assertEquals(1, errorsShownAfter(lConfig, 5, 6 * lMinute));
		assertEquals(6, prefs().getInt("errCount", 0));

		// Count 6, six minutes ago: suppressed but still counted, so the count becomes 7; at count
		// 7 after eight days the alert returns and the count resets to 0.
		assertEquals("after six, a week's silence", 0, errorsShownAfter(lConfig, 6, 6 * lMinute));
		assertEquals(7, prefs().getInt("errCount", 0));
		assertEquals(1, errorsShownAfter(lConfig, 7, 8 * 24 * 60 * lMinute));
		assertEquals(0, prefs().getInt("errCount", -1));

		mController.pause();
		// While paused, showError shows nothing, leaves errCount at 0 and starts no activity.
		assertEquals("nothing while paused", 0, errorsShownAfter(lConfig, 0, 0));
		assertEquals(0, prefs().getInt("errCount", -1));
		assertNull(shadowOf(lConfig).getNextStartedActivity());
	}

	@Test
	public void actionBarMenu() throws Exception {
		installHandler(Intent.ACTION_VIEW, "http");
		installHandler(Intent.ACTION_SENDTO, "mailto");
		ScreeblConfig lConfig = launch();

		shadowOf(lConfig).clickMenuItem(R.id.menu_share);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 0, 0);
		Intent lShare = shadowOf(lConfig).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getResources().getStringArray(R.array.share_tweets)[0], lShare.getStringExtra(Intent.EXTRA_TEXT));

		// The action bar item and the overflow item open the same preferences screen.
		for (int lId : new int[] {R.id.menu_settings, R.id.menu_settings_overflow}) {
			shadowOf(lConfig).clickMenuItem(lId);
			assertEquals(com.galrilor.screebl.prefs.ScreeblPreferences.class.getName(), shadowOf(lConfig).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(lConfig).clickMenuItem(R.id.menu_web_site);
		assertEquals("http://www.example-labs.example/", shadowOf(lConfig).getNextStartedActivity().getDataString());
		shadowOf(lConfig).clickMenuItem(R.id.menu_new_email);
		assertEquals("mailto:feedback@example-labs.example?subject=Screebl 3 Comment", shadowOf(lConfig).getNextStartedActivity().getDataString());

		shadowOf(lConfig).clickMenuItem(R.id.menu_help);
		// With no video handler installed, help opens the web page; once one is installed, the
		// same item opens the video scheme instead.
		assertEquals("no video app: the web page", "http://www.youtube.com/watch?v=tzgFuUu0oxg", shadowOf(lConfig).getNextStartedActivity().getDataString());
		installHandler(Intent.ACTION_VIEW, "vnd.youtube");
		shadowOf(lConfig).clickMenuItem(R.id.menu_help);
		assertEquals("vnd.youtube:tzgFuUu0oxg", shadowOf(lConfig).getNextStartedActivity().getDataString());

		DevicePolicyManager lDpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName lAdmin = new ComponentName(app(), ScreeblBackgroundService.ScreeblDeviceAdminReceiver.class);
		// The admin is made active so the uninstall item must drop it before it starts the delete
		// intent for this package.
		shadowOf(lDpm).setActiveAdmin(lAdmin);
		shadowOf(lConfig).clickMenuItem(R.id.menu_uninstall);
		assertFalse("the device admin is dropped first", lDpm.isAdminActive(lAdmin));
		Intent lUninstall = shadowOf(lConfig).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, lUninstall.getAction());
		assertEquals("package:" + app().getPackageName(), lUninstall.getDataString());

		assertNull(host().getLatestPopupWindow());
		lConfig.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue("the menu key opens the overflow", host().getLatestPopupWindow().isShowing());

		// The chosen locale is stored and the activity finishes and restarts itself; the default
		// is set back to US before relaunch to show that the new start applies the stored locale.
		shadowOf(lConfig).clickMenuItem(R.id.menu_locale_de);
		assertEquals("de", prefs().getString("prefs_override_locale", null));
		assertTrue(lConfig.isFinishing());
		assertEquals(ScreeblConfig.class.getName(), shadowOf(lConfig).getNextStartedActivity().getComponent().getClassName());
		Locale.setDefault(Locale.US);
		mController.destroy();
		launch();
		assertEquals("applied at the next start", "de", Locale.getDefault().getLanguage());
	}

	@Test
	public void followButtons() {
		ScreeblConfig lConfig = launch();
		// Two of the buttons are checked only by URL prefix, while the middle one must match its
		// full address.
		lConfig.findViewById(R.id.FollowFacebook).performClick();
		assertTrue(shadowOf(lConfig).getNextStartedActivity().getDataString().startsWith("http://www.facebook.com/"));
		lConfig.findViewById(R.id.FollowTwitter).performClick();
		assertEquals("http://twitter.com/examplelabs", shadowOf(lConfig).getNextStartedActivity().getDataString());
		lConfig.findViewById(R.id.FollowBuzz).performClick();
		assertTrue(shadowOf(lConfig).getNextStartedActivity().getDataString().startsWith("http://plus.google.com/"));
	}
}
