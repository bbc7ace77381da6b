/*
 * Turns the lock alarm into an explicit start of ScreeblBackgroundService with ACTION_LOCK_TICK.
 * The received intent's own action and extras are ignored.
 */
package com.galrilor.screebl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the lock countdown tick alarm to the ScreeblBackgroundService.
 */
public class ScreeblLockAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, ScreeblBackgroundService.class);
		i.setAction(ScreeblBackgroundService.ACTION_LOCK_TICK);
		context.startService(i);
	}
}
