/*
 * Stand-in for the Flurry SDK's AppCircle app recommendation catalog (the real catalog service
 * is not available here). Opening the catalog tells the user it is not available.
 */
package com.flurry.android;

import android.content.Context;
import android.widget.Toast;

public class AppCircle {

	public void openCatalog(Context pContext) {
		FlurryAgent.onEvent("appCircleCatalogOpened");
		Toast.makeText(pContext, "The app catalog is not available.", Toast.LENGTH_LONG).show();
	}
}
