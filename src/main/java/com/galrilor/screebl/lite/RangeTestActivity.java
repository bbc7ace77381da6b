/*
 * Test screen that inflates the rangetest layout and sets up its portrait RangeBar with fixed
 * values: bounds 23 and 67 on a 0–90 spectrum, lower bound not below 10, upper bound not above 80,
 * and degree units.
 */
package com.galrilor.screebl.lite;

import android.app.Activity;
import android.os.Bundle;

/**
 * This activity will show the Range Bar and its uses
 */

public class RangeTestActivity extends Activity
{
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.rangetest);
		RangeBar lRangeBar = (RangeBar) this.findViewById(R.id.PortraitRangeBar);
		lRangeBar.setLowerBoundValue(23);
		lRangeBar.setUpperBoundValue(67);
		lRangeBar.setSpectrumMin(0);
		lRangeBar.setSpectrumMax(90);
		// rangeMax 75 and rangeMin 25 are passed to the bar as they stand.
		lRangeBar.setRangeMax(75);
		lRangeBar.setRangeMin(25);
		lRangeBar.setLowerBoundMin(10);
		lRangeBar.setUpperBoundMax(80);
		lRangeBar.setValueUnits("\u00b0");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	

}
