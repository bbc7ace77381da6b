/*
 * Stand-in for the Play store's in-app billing service (the store is not available here). It
 * answers "not purchased" and refuses every purchase request. Only a test's own call to
 * recordPurchase marks a product as bought, standing in for a purchase made in the store.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class InAppBilling {

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	private static final Set<String> purchased = Collections.synchronizedSet(new HashSet<String>());

	private InAppBilling() {
	}

	public static boolean isPurchased(Context context, String productId) {
		return purchased.contains(productId);
	}

	/** Asks the store to sell the product; the store is not here, so it is refused. */
	public static int requestPurchase(Activity activity, String productId, int requestCode) {
		return RESULT_BILLING_UNAVAILABLE;
	}

	/** For tests only: the store has sold the product. */
	public static void recordPurchase(String productId) {
		purchased.add(productId);
	}

	/** For tests only: forget every purchase. */
	public static void clearPurchases() {
		purchased.clear();
	}
}
