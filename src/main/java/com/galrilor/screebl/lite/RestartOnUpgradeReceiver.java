/*
 * On a broadcast whose data string contains "screebl", restarts the service and, before a fixed
 * cutoff, posts one upgrade-invitation notification. shouldInviteToUpgrade reads a marker string
 * from the default preferences, and onReceive writes that marker before notifying, so later
 * broadcasts skip the invitation. Any throwable is logged and reported as an event.
 */
package com.galrilor.screebl.lite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class will start the {@link ScreeblService} if we detect re-install of
 * a Screebl package.
 */
public class RestartOnUpgradeReceiver extends BroadcastReceiver
{

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context pContext, final Intent pIntent)
	{
		try
		{
			 // Intents with no data string, or one without "screebl", are only logged.
			 if (pIntent.getDataString() != null && pIntent.getDataString().contains("screebl"))
			 {
				 if (this.shouldInviteToUpgrade(pContext))
				 {
					 final NotificationManager lNotifMgr = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
					 final Notification lNotification = new Notification(R.drawable.upgradeicon, null, System.currentTimeMillis());
					 final Intent lInt = new Intent(pContext.getApplicationContext(), UpgradeActivity.class);
					 lInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 // FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched from
					 // outside an activity context; request code 0 and no PendingIntent flags are
					 // used.
					 final PendingIntent contentIntent = PendingIntent.getActivity(pContext.getApplicationContext(), 0, lInt, 0);
					 lNotification.setLatestEventInfo(pContext.getApplicationContext(), "Screebl Pro Invitation", "One-time invitation to upgrade.", contentIntent);
					 final SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(pContext.getApplicationContext());
					 // The marker is saved before notify, so even if posting fails the invitation
					 // is not offered again.
					 lPrefs.edit().putString("com.galrilor.screebl.lite.upgradeInvite", "20101124").commit();
					 // Fixed id 55 makes a repeated notification replace the earlier one rather
					 // than add another.
					 lNotifMgr.notify(55, lNotification);
				 }
				Log.i(this.getClass().getSimpleName(), " **  --> Restarting Screebl Service after Reinstall...");
				// The service is started whether or not an invitation was shown.
				pContext.startService(new Intent(pContext, ScreeblService.class));
			 }
			 else
			 {
				 Log.d(this.getClass().getSimpleName(), "--> non Screebl install");
			 }
		}
		catch (final Throwable t)
		{
			Log.e(this.getClass().getSimpleName(), t.toString());
			ScreeblUtility.onEvent("errorStartingServiceOnBoot", pContext);
		}
	}
	
	/**
	 * @param pContext the context this method is being called in (used to grab shared preferences)
	 * @return true if we should be inviting the user to upgrade their app
	 */
	private boolean shouldInviteToUpgrade(final Context pContext)
	{
		// Null when no invitation has been recorded.
		final String lUpgradeInvitation = PreferenceManager.getDefaultSharedPreferences(pContext.getApplicationContext()).getString("com.galrilor.screebl.lite.upgradeInvite", null);
		final Calendar lFutureCal = GregorianCalendar.getInstance();
		// Only year, month and day are set; the time of day stays at the current clock time, so
		// the cutoff falls at that time on that day.
		lFutureCal.set(2010, Calendar.DECEMBER, 25);
		final Calendar lTodayCal = GregorianCalendar.getInstance();
		// True whenever the stored marker differs from the value onReceive writes, including when
		// it is null.
		if (((lUpgradeInvitation != null) && !"20101124".equals(lUpgradeInvitation)) || (lUpgradeInvitation == null)) // If user hasn't been invited before
		{
			// after() is strict, so from the cutoff moment onward this returns false and no
			// invitation is sent.
			if (lFutureCal.after(lTodayCal)) // If we haven't passed the expiration date
			{
				Log.d(this.getClass().getSimpleName(), " --> Inviting User to upgrade");
				return true;
			}
		}
		Log.d(this.getClass().getSimpleName(), " --> Skipping invitation to upgrade: " + lUpgradeInvitation + ", " + lTodayCal  + ", " + lFutureCal);
		return false;
	}

}
