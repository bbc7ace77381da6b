/*
 * Shows the upgrade layout and then asks ScreeblUtility to open an invite-to-upgrade dialog over
 * it.
 */
package com.galrilor.screebl.lite;

import android.app.Activity;
import android.os.Bundle;

/**
 * Upgrade Activity
 */
public class UpgradeActivity extends Activity {

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setContentView(R.layout.upgrade);

		ScreeblUtility.createInviteToUpgradeDialog(this);
	}
}
