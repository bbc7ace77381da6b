/*
 * An IntentService that handles ACTION_CHECK_STATUS. It downloads a JSON document from the URL in
 * the system property, or the default URL, flattens its "intent" object into a Bundle with
 * "intent."-prefixed keys, and sends that Bundle to the ResultReceiver. Any failure (network, HTTP
 * error status, malformed JSON, missing id) is caught and reported as code 1 with no data. The
 * work runs on the IntentService worker thread, so the blocking download stays off the main
 * thread.
 */
package com.galrilor.screebl;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Fetches Screebl's status document and hands the intent it names, if any, to the
 * ResultReceiver given with the request: code 0 with the status, 1 when the fetch fails.
 */
public class StatusService extends IntentService {

	public static final String ACTION_CHECK_STATUS = "com.galrilor.screebl.checkStatus";
	public static final String EXTRA_RESULT_RECEIVER = "com.galrilor.screebl.statusservice.extra.result.receiver";
	/** Java system property that points the status document at another server. */
	public static final String STATUS_URL_PROPERTY = "screebl.status.url";
	private static final String STATUS_URL_DEFAULT = "http://www.example-labs.example/screebl/status.json";

	public StatusService() {
		super("StatusService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is ignored, and no result is sent.
		if (intent == null || !ACTION_CHECK_STATUS.equals(intent.getAction())) {
			return;
		}
		// The receiver is optional; without one the fetch still runs but its outcome is only
		// logged on failure.
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
		try {
			Bundle status = fetchStatus();
			if (receiver != null) {
				receiver.send(0, status);
			}
		} catch (Throwable t) {
			Log.e("SCREEBL", "Error checking status", t);
			if (receiver != null) {
				receiver.send(1, null);
			}
		}
	}

	private Bundle fetchStatus() throws Exception {
		// The property is read on every fetch, so a value set at runtime applies to the next
		// request.
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(STATUS_URL_PROPERTY, STATUS_URL_DEFAULT)).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// For an HTTP error status such as 404, getInputStream throws, which leads to code 1.
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
		} finally {
			// Runs whether or not the read succeeded, so the connection is released in both cases.
			connection.disconnect();
		}
		// {"intent": {"id", "broadcast", "action", "data", "targetClass", "extras": {name: value}}}
		Bundle status = new Bundle();
		// A document without an "intent" object yields an empty Bundle, which is still sent with
		// code 0.
		JSONObject remoteIntent = new JSONObject(body.toString("UTF-8")).optJSONObject("intent");
		if (remoteIntent != null) {
			// getString throws when "id" is absent, which fails the whole fetch. "broadcast"
			// defaults to false when it is missing.
			status.putString("intent.id", remoteIntent.getString("id"));
			status.putBoolean("intent.broadcast", remoteIntent.optBoolean("broadcast", false));
			for (String key : new String[] { "action", "data", "targetClass" }) {
				// Keys absent from the JSON stay absent from the Bundle, instead of being stored
				// as null.
				if (remoteIntent.has(key)) {
					status.putString("intent." + key, remoteIntent.getString(key));
				}
			}
			JSONObject extras = remoteIntent.optJSONObject("extras");
			if (extras != null) {
				Bundle extrasBundle = new Bundle();
				for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
					String key = keys.next();
					// Every extra is stored with getString, so the receiver always gets Strings;
					// for example {"expiredVersion": "300"} arrives as the text "300".
					extrasBundle.putString(key, extras.getString(key));
				}
				status.putBundle("intent.extras", extrasBundle);
			}
		}
		return status;
	}
}
