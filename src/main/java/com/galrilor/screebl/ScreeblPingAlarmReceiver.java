/*
 * Turns the ping alarm into an explicit start of ScreeblBackgroundService with ACTION_PING,
 * whatever action the received intent carries.
 */
package com.galrilor.screebl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the keep-alive ping alarm to the ScreeblBackgroundService.
 */
public class ScreeblPingAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, ScreeblBackgroundService.class);
		i.setAction(ScreeblBackgroundService.ACTION_PING);
		context.startService(i);
	}
}
