/*
 * Turns each alarm broadcast into a service start, passing ScreeblBackgroundService the new-video
 * check action so the service runs the check.
 */
package com.galrilor.screebl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the new-video check alarm to the ScreeblBackgroundService.
 */
public class ScreeblVideoCheckAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent names the service class directly, so only ScreeblBackgroundService receives
		// it.
		Intent i = new Intent(context, ScreeblBackgroundService.class);
		i.setAction(ScreeblBackgroundService.ACTION_CHECK_FOR_NEW_VIDEO);
		context.startService(i);
	}
}
