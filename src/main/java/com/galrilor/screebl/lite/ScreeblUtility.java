/*
 * Static helpers for the lite edition. They wrap FlurryAgent with a fixed key, gate the screen
 * behind the EULA, and show the upgrade dialog. They also read a playlist's Atom feed with a pull
 * parser to pick the newest entry's video id. hasVideoBeenViewed uses the flags kept by the other
 * ScreeblUtility, so each video id triggers a notification only once.
 */
package com.galrilor.screebl.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Xml;

import com.flurry.android.FlurryAgent;
import com.galrilor.util.PlaylistId;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Helpers shared by the lite screens and services: analytics, the EULA and upgrade dialogs and
 * the playlist feed.
 */
public class ScreeblUtility {

	private static final String FLURRY_API_KEY = "ScreeblLite";

	/**
	 * Java system property that points the playlist feed at another server.
	 */
	public static final String FEED_URL_PROPERTY = "screebl.feed.url";
	private static final String FEED_URL_DEFAULT = "https://www.youtube.com/feeds/videos.xml";

	public static void onEvent(String pEventId, Context pContext) {
		FlurryAgent.onEvent(pEventId);
	}

	public static void onEvent(String pEventId, Map<String, String> pParameters, Context pContext) {
		FlurryAgent.onEvent(pEventId, pParameters);
	}

	public static void onStartSession(Context pContext) {
		FlurryAgent.onStartSession(pContext, FLURRY_API_KEY);
	}

	public static void onEndSession(Context pContext) {
		FlurryAgent.onEndSession(pContext);
	}

	/**
	 * Shows the EULA until it is accepted; once it is, the screen goes on to
	 * onAdvertisementFinished().
	 */
	public static void showVideoAdvertisement(ScreeblConfig pConfig) {
		// On first run show returns false and nothing is called here; accepting then only calls
		// onEulaAgreedTo, and only if pConfig implements Eula.OnEulaAgreedTo.
		if (Eula.show(pConfig)) {
			pConfig.onAdvertisementFinished();
		}
	}

	/**
	 * Shows the one-time invitation to upgrade. Upgrading opens the full edition's market page;
	 * either button closes the activity.
	 */
	public static void createInviteToUpgradeDialog(final Activity pActivity) {
		String lUpgradeText = pActivity.getString(R.string.upgrade_msg);
		try {
			// MessageFormat fills {0} in upgrade_msg with the version name; because MessageFormat
			// treats single quotes as quoting, an apostrophe in that text must be written doubled.
			lUpgradeText = MessageFormat.format(lUpgradeText, pActivity.getPackageManager().getPackageInfo(pActivity.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, a fixed version text is used in its place.
			lUpgradeText = MessageFormat.format(lUpgradeText, "1.x");
		}
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(pActivity);
		lBuilder.setTitle(R.string.upgrade_title);
		// The dialog cannot be cancelled, so it closes only through the two buttons, and both
		// finish the activity.
		lBuilder.setCancelable(false);
		lBuilder.setMessage(lUpgradeText);
		lBuilder.setPositiveButton(R.string.upgrade_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				// The event is logged before the store page opens, and the activity finishes after
				// that launch.
				onEvent("screeblLiteUpgradeInitiated", pActivity);
				pActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.galrilor.screebl.full")));
				pActivity.finish();
			}
		});
		lBuilder.setNegativeButton(R.string.upgrade_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				pActivity.finish();
			}
		});
		lBuilder.create().show();
	}

	/**
	 * Fetches the playlist's feed and returns the video id of its most recently published entry,
	 * or null when the feed has none.
	 */
	public static String queryLatestPlaylistVideo(PlaylistId pPlaylistId) throws Exception {
		// The playlist id is added as a query parameter, encoded with Uri.encode so that reserved
		// characters survive; for example the id "a b" becomes "a%20b".
		URL lUrl = new URL(System.getProperty(FEED_URL_PROPERTY, FEED_URL_DEFAULT) + "?playlist_id=" + Uri.encode(pPlaylistId.getId()));
		HttpURLConnection lConnection = (HttpURLConnection) lUrl.openConnection();
		lConnection.setConnectTimeout(15000);
		lConnection.setReadTimeout(15000);
		try {
			InputStream lIn = lConnection.getInputStream();
			XmlPullParser lParser = Xml.newPullParser();
			// With namespaces on, getName returns local names, so "yt:videoId" matches "videoId"
			// below.
			lParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser take the encoding from the XML declaration or its
			// default.
			lParser.setInput(lIn, null);
			String lLatestId = null;
			String lLatestPublished = "";
			String lId = null;
			String lPublished = "";
			for (int lType = lParser.getEventType(); lType != XmlPullParser.END_DOCUMENT; lType = lParser.next()) {
				// Each entry's start clears the per-entry id and date, so values never carry over
				// from the previous entry.
				if (lType == XmlPullParser.START_TAG && lParser.getName().equals("entry")) {
					lId = null;
					lPublished = "";
				} else if (lType == XmlPullParser.START_TAG && lParser.getName().equals("videoId")) {
					// nextText reads the element's text and moves to its end tag; trim drops
					// surrounding whitespace.
					lId = lParser.nextText().trim();
				} else if (lType == XmlPullParser.START_TAG && lParser.getName().equals("published")) {
					lPublished = lParser.nextText().trim();
				} else if (lType == XmlPullParser.END_TAG && lParser.getName().equals("entry")
						&& lId != null && (lLatestId == null || lPublished.compareTo(lLatestPublished) > 0)) {
					lLatestId = lId;
					lLatestPublished = lPublished;
				}
			}
			// Null when no entry had a videoId, including an empty feed.
			return lLatestId;
		} finally {
			// The connection is released even when parsing throws.
			lConnection.disconnect();
		}
	}

	/**
	 * @return true when there is no video or it was answered for before; each id answered false
	 *         for is remembered, so a video is notified once
	 */
	public static boolean hasVideoBeenViewed(Context pContext, String pVideoId) {
		// A null id counts as already viewed, so the caller posts no notification.
		if (pVideoId == null) {
			return true;
		}
		if (com.galrilor.screebl.ScreeblUtility.hasVideoBeenNotified(pContext, pVideoId)) {
			return true;
		}
		// The id is marked before false is returned, so only the first call for a video returns
		// false and every later call returns true.
		com.galrilor.screebl.ScreeblUtility.markVideoAsNotified(pContext, pVideoId);
		return false;
	}
}
