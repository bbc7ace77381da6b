/*
 * Answers the Locale app's condition query by setting the broadcast's result code. The code is
 * UNKNOWN when the bundle is missing or lacks BUNDLE_IN_RANGE. Otherwise it is SATISFIED or
 * UNSATISFIED, as ScreeblBackgroundService.rangeTest decides from the saved state and delay.
 */
package com.galrilor.screebl.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galrilor.screebl.ScreeblBackgroundService;

/**
 * Answers the Locale app's query of the condition set in EditConditionActivity.
 */
public class QueryConditionReceiver extends BroadcastReceiver {

	public static final String ACTION_QUERY_CONDITION = "com.soldevo.locale.intent.action.QUERY_CONDITION";
	public static final int RESULT_CONDITION_SATISFIED = 16;
	public static final int RESULT_CONDITION_UNSATISFIED = 17;
	public static final int RESULT_CONDITION_UNKNOWN = 18;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions return without setting any result code.
		if (!ACTION_QUERY_CONDITION.equals(intent.getAction())) {
			return;
		}
		Bundle condition = intent.getBundleExtra(EditConditionActivity.EXTRA_BUNDLE);
		if (condition == null || !condition.containsKey(EditConditionActivity.BUNDLE_IN_RANGE)) {
			setResultCode(RESULT_CONDITION_UNKNOWN);
		} else if (ScreeblBackgroundService.rangeTest(condition.getBoolean(EditConditionActivity.BUNDLE_IN_RANGE),
				condition.getLong(EditConditionActivity.BUNDLE_DELAY, 0))) {
			setResultCode(RESULT_CONDITION_SATISFIED);
		} else {
			setResultCode(RESULT_CONDITION_UNSATISFIED);
		}
	}
}
