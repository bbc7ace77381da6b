/*
 * Checks the full edition's settings screen against its background service. The screen must list
 * exactly the keys the service reads, and opening it must leave the service's wake level, timeout
 * and docked setting as they were. The app-exception list must also survive a round trip through
 * its dialog and its stored string. Helpers such as freshDevice, prefs, app and keys come
 * statically from Host.
 */
package com.galrilor.screebl;

import static com.galrilor.screebl.Host.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceScreen;

import com.galrilor.screebl.prefs.AppSelectPreference;
import com.galrilor.screebl.prefs.ScreeblPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Every key the screen must carry, each once; order does not matter because both lists are
	 * sorted before they are compared.
	 */
	private static final String[] SERVICE_KEYS = {"prefs_enable_sound_notif", "prefs_enable_toast_notif", "prefs_landscape",
			"prefs_wake_level", "prefs_timeout", "prefs_disable_when_docked", "prefs_disable_when_plugged_in", "prefs_use_proximity",
			"prefs_proximity_in_landscape", "prefs_auto_pocket", "prefs_auto_pocket_unlock_delay", "prefs_user_activity",
			"prefs_enable_locale_condition", "prefs_orientation_check_frequency", "prefs_video_check", "prefs_notif_color",
			"prefs_enable_notif", "prefs_ping", "prefs_app_exceptions", "prefs_stillness_timeout", "prefs_stillness_threshold",
			"prefs_bed_reading", "prefs_in_call_behavior", "prefs_unmute_at_ear", "prefs_run_foreground"};

	@Test
	public void screenListsWhatTheServiceReadsOnceAndChangesNoBehaviour() {
		freshDevice(0);
		// The service is created before the screen opens, so the wake level and timeout read next
		// are the values from before any settings activity ran.
		ServiceController<ScreeblBackgroundService> lController = Robolectric.buildService(ScreeblBackgroundService.class).create();
		ScreeblBackgroundService lService = lController.get();
		int lWakeLevel = lService.getWakeLockLevel();
		int lTimeout = lService.getScreenTimeout();

		List<String> lKeys = keys(Robolectric.buildActivity(ScreeblPreferences.class).setup().get().getPreferenceScreen());
		lKeys.sort(null);
		List<String> lExpected = Arrays.asList(SERVICE_KEYS);
		// Arrays.asList is a view over SERVICE_KEYS, so this sort also reorders the static array
		// in place.
		lExpected.sort(null);
		assertEquals(lExpected, lKeys);
		assertFalse("still runs when docked", lService.isDisabledIfDocked());
		assertEquals(lWakeLevel, lService.getWakeLockLevel());
		assertEquals(lTimeout, lService.getScreenTimeout());
		// The stored strings show the defaults the screen leaves behind: stillness timeout "0" and
		// check frequency "3000".
		assertEquals("stillness timeout stays off", "0", prefs().getString("prefs_stillness_timeout", null));
		assertEquals("3000", prefs().getString("prefs_orientation_check_frequency", null));
		lController.destroy();
	}

	@Test
	public void appSelectionIsKeptForTheService() {
		PreferenceScreen lScreen = Robolectric.buildActivity(ScreeblPreferences.class).setup().get().getPreferenceScreen();
		AppSelectPreference lApps = (AppSelectPreference) lScreen.findPreference("prefs_app_exceptions");
		// The dialog lists one launchable app, this app itself; ticking row 0 and confirming
		// stores its package name as the whole value.
		lApps.performClick(lScreen);
		AlertDialog lDialog = (AlertDialog) lApps.getDialog();
		assertEquals("each launchable app once", 1, lDialog.getListView().getCount());
		lDialog.getListView().performItemClick(null, 0, 0);
		lDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets anything the confirm posted run before the stored string is read.
		ShadowLooper.idleMainLooper();
		assertEquals(app().getPackageName(), prefs().getString("prefs_app_exceptions", null));

		// Confirming again without touching a row keeps the value, so the dialog ticks its rows
		// from the stored string when it reopens.
		lApps.performClick(lScreen);
		((AlertDialog) lApps.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("still ticked when opened again", app().getPackageName(), prefs().getString("prefs_app_exceptions", null));
	}

	@Test
	public void persistedValueToMap() {
		// The stored form is package names joined by ';', each mapped to TRUE; an empty or null
		// value gives an empty map rather than failing.
		assertTrue(AppSelectPreference.fromPersistedPreferenceValue("").isEmpty());
		assertTrue(AppSelectPreference.fromPersistedPreferenceValue(null).isEmpty());
		Map<String, Boolean> lApps = AppSelectPreference.fromPersistedPreferenceValue("com.a;com.b");
		assertEquals(2, lApps.size());
		assertEquals(Boolean.TRUE, lApps.get("com.b"));
	}
}
