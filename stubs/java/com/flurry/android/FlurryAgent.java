/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (the real SDK and its servers are not
 * available here). It keeps sessions and events in memory instead of sending them, so a run or
 * a test can see what the app reported.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/** Every event logged so far, each with its parameters (empty when none were given). */
	public static final List<Map.Entry<String, Map<String, String>>> events =
			Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, String>>>());

	private static int openSessions;

	private static final AppCircle appCircle = new AppCircle();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context pContext, String pApiKey) {
		openSessions++;
		Log.d("FlurryAgent", "session started for " + pApiKey);
	}

	public static synchronized void onEndSession(Context pContext) {
		if (openSessions > 0) {
			openSessions--;
		}
	}

	public static synchronized int getOpenSessions() {
		return openSessions;
	}

	public static void onEvent(String pEventId) {
		onEvent(pEventId, new HashMap<String, String>());
	}

	public static void onEvent(String pEventId, Map<String, String> pParameters) {
		events.add(new java.util.AbstractMap.SimpleEntry<String, Map<String, String>>(pEventId,
				new HashMap<String, String>(pParameters)));
		Log.d("FlurryAgent", "event " + pEventId + " " + pParameters);
	}

	public static AppCircle getAppCircle() {
		return appCircle;
	}
}
