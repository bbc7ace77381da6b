/*
 * Static helpers used by the service and screens. They start and end Flurry sessions with the key
 * from the config provider, open the device admin screen, and delegate the playlist query to the
 * lite helper. They also record which videos have been notified, as one boolean flag per video id
 * in the default preferences.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.galrilor.util.PlaylistId;

/**
 * Helpers for the Screebl 3 screen and service: analytics sessions, device admin and the video
 * feed.
 */
public class ScreeblUtility {

	private static final String VIDEO_NOTIFIED_PREFIX = "video.notified.";

	public static void startFlurrySession(Context context, ScreeblConfigProvider configProvider) {
		// A null provider or an unset option falls back to the fixed key on the next line.
		String key = (configProvider != null) ? configProvider.getConfigOption("flurryApiKey") : null;
		FlurryAgent.onStartSession(context, (key != null) ? key : "Screebl30");
	}

	public static void stopFlurrySession(Context context) {
		FlurryAgent.onEndSession(context);
	}

	/**
	 * Invites the user, once, to let Screebl lock the screen as a device administrator; the
	 * invitation is remembered in the given preferences.
	 */
	public static void inviteToActivateAdmin(Context context, SharedPreferences prefs, ComponentName deviceAdminReceiver) {
		// The flag is committed before the system screen opens, so later calls never invite again,
		// even if the user dismissed the first invitation.
		if (!prefs.getBoolean("deviceAdminInvited", false)) {
			prefs.edit().putBoolean("deviceAdminInvited", true).commit();
			activateDeviceAdmin(context, deviceAdminReceiver);
		}
	}

	/**
	 * Opens the system's screen that adds Screebl as a device administrator.
	 */
	public static void activateDeviceAdmin(Context context, ComponentName deviceAdminReceiver) {
		Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminReceiver);
		i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.device_admin_explanation));
		// The service calls this from a non-Activity context, and starting an activity from such a
		// context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	public static String queryLatestPlaylistVideo(PlaylistId id) throws Exception {
		return com.galrilor.screebl.lite.ScreeblUtility.queryLatestPlaylistVideo(id);
	}

	/**
	 * Each video has its own key, the prefix plus the id; for example "fresh" is stored as
	 * "video.notified.fresh". An id never marked reads as false.
	 */
	public static boolean hasVideoBeenNotified(Context context, String videoId) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.getBoolean(VIDEO_NOTIFIED_PREFIX + videoId, false);
	}

	public static void markVideoAsNotified(Context context, String videoId) {
		// commit writes synchronously, so a hasVideoBeenNotified call made right afterwards
		// already sees the flag.
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
				.putBoolean(VIDEO_NOTIFIED_PREFIX + videoId, true).commit();
	}
}
