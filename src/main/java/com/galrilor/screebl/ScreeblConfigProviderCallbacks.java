/*
 * The listener that ScreeblConfigProvider notifies: licenseCheckComplete after initialize and
 * after a completed upgrade, upgradeSuccessful on that upgrade, and showError on a refused or
 * unfinished purchase.
 */
package com.galrilor.screebl;

import com.galrilor.screebl.ScreeblConfigProvider.LicenseLevel;

/**
 * What a screen hears from the ScreeblConfigProvider about the licence and upgrades.
 */
public interface ScreeblConfigProviderCallbacks {

	public void updateUi();

	public void indicateBusy(String msg, boolean isBusy);

	public void licenseCheckComplete(LicenseLevel level);

	public void showError(String errMsg, Throwable t);

	public void upgradeSuccessful();
}
