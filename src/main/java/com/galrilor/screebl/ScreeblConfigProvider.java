/*
 * Keeps a fixed map of configuration options and a list of callbacks, and turns the store's
 * purchase state of the pro upgrade into a LicenseLevel. initialize stores the application context
 * and reports the level to every callback. handleUpgradeRequest starts the purchase, and the
 * activity's result must be passed to onActivityResult, which checks the level again using the
 * stored context, so initialize has to run first. Callbacks are always notified from a copy taken
 * under the lock, so a callback may register or unregister itself while it is being notified.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.InAppBilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's configuration options and its licence level, which comes from the Play store's
 * in-app billing, and handles the upgrade purchase.
 */
public class ScreeblConfigProvider {

	public enum LicenseLevel {
		NOT_PURCHASED, PURCHASED
	}

	public static final String PRO_UPGRADE_PRODUCT_ID = "com.galrilor.screebl.pro_upgrade";
	public static final int UPGRADE_REQUEST_CODE = 1001;

	private final Map<String, String> configOptions = new HashMap<String, String>();
	private final List<ScreeblConfigProviderCallbacks> callbacks = new ArrayList<ScreeblConfigProviderCallbacks>();
	private boolean initialized = false;
	private Context context;

	/**
	 * configOptions is written only here, before the provider is returned, and getConfigOption
	 * reads it without taking the lock.
	 */
	public static ScreeblConfigProvider createConfigProvider() {
		ScreeblConfigProvider provider = new ScreeblConfigProvider();
		provider.configOptions.put("flurryApiKey", "Screebl30");
		provider.configOptions.put("flurryBannerAdspace", "ScreeblLite30Banner");
		return provider;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Checks the licence with the store and tells the callbacks the result.
	 */
	public void initialize(Context context) {
		synchronized (this) {
			// The application context is kept rather than the caller's, so a stored Activity is
			// not held for as long as the provider lives.
			this.context = context.getApplicationContext();
			initialized = true;
		}
		// The store is queried outside the lock, using the caller's context rather than the stored
		// one.
		LicenseLevel level = getLicenseLevel(context);
		for (ScreeblConfigProviderCallbacks c : getCallbacks()) {
			c.licenseCheckComplete(level);
		}
	}

	public synchronized void shutdown(Context context) {
		initialized = false;
		this.context = null;
	}

	public LicenseLevel getLicenseLevel(Context context) {
		return InAppBilling.isPurchased(context, PRO_UPGRADE_PRODUCT_ID) ? LicenseLevel.PURCHASED : LicenseLevel.NOT_PURCHASED;
	}

	/** @return the option's value, or null when it is not set */
	public String getConfigOption(String name) {
		return configOptions.get(name);
	}

	public synchronized void registerCallbackProvider(ScreeblConfigProviderCallbacks c) {
		// A callback registered twice is kept once, so each event reaches it only once.
		if (!callbacks.contains(c)) {
			callbacks.add(c);
		}
	}

	public synchronized void unregisterCallbackProvider(ScreeblConfigProviderCallbacks c) {
		callbacks.remove(c);
	}

	/**
	 * Returns a copy made under the lock, so notification loops never iterate the live list while
	 * another thread changes it.
	 */
	private synchronized List<ScreeblConfigProviderCallbacks> getCallbacks() {
		return new ArrayList<ScreeblConfigProviderCallbacks>(callbacks);
	}

	/**
	 * Asks the store for the upgrade purchase; a refusal reaches the callbacks' showError.
	 */
	public void handleUpgradeRequest(Activity activity) {
		int response = InAppBilling.requestPurchase(activity, PRO_UPGRADE_PRODUCT_ID, UPGRADE_REQUEST_CODE);
		// Only a refusal is reported here; a started purchase reaches the callbacks later through
		// onActivityResult.
		if (response != InAppBilling.RESULT_OK) {
			Log.w("SCREEBL", "Upgrade purchase refused by the store: " + response);
			for (ScreeblConfigProviderCallbacks c : getCallbacks()) {
				c.showError("the store could not start the purchase (code " + response + ").", null);
			}
		}
	}

	/**
	 * Handles the store's answer to the upgrade purchase.
	 *
	 * @return true if the result was the purchase's
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes return false and are left to the caller.
		if (requestCode != UPGRADE_REQUEST_CODE) {
			return false;
		}
		Context c;
		synchronized (this) {
			c = context;
		}
		// The level is read from the store again instead of trusting resultCode alone. Both checks
		// must agree: RESULT_OK while the store still says NOT_PURCHASED leads to showError.
		LicenseLevel level = getLicenseLevel(c);
		for (ScreeblConfigProviderCallbacks cb : getCallbacks()) {
			if (resultCode == Activity.RESULT_OK && level == LicenseLevel.PURCHASED) {
				cb.upgradeSuccessful();
				// After upgradeSuccessful each callback also gets licenseCheckComplete(PURCHASED),
				// the same call initialize makes.
				cb.licenseCheckComplete(level);
			} else {
				cb.showError("the purchase was not completed.", null);
			}
		}
		return true;
	}
}
