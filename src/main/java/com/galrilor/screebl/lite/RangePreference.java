/*
 * A dialog preference that lets the user pick a lower and upper bound on a RangeBar over a 0–90
 * spectrum, and stores both ints in shared preferences under the preference key plus a suffix.
 * While the dialog is open it listens to the orientation sensor and posts the current tilt to the
 * bar through a Handler. onCreateDialogView builds the view, creates the Handler and starts
 * monitoring. onBindDialogView loads the stored bounds and sets the limits. onDialogClosed saves
 * on a positive result and then stops monitoring in every case.
 */
package com.galrilor.screebl.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

public class RangePreference extends DialogPreference implements SensorEventListener
{
	/**
	 * Orientation the bar's live sensor mark is drawn for; "portrait" unless the XML attribute
	 * declaredorientation, read with no namespace, gives another value, which onSensorChanged
	 * compares with "portrait" and "landscape".
	 */
	String							mDeclaredOrientation;
	RangeBar mRangeBar;
	/**
	 * Created in onCreateDialogView; until then it is null and onSensorChanged drops every update.
	 */
	Handler mHandler;
	SensorManager mSensorManager;

	/**
	 * Suffix appended to getKey() to form the stored key, e.g. key "tilt" stores its lower bound
	 * under "tilt_lower_bound_value".
	 */
	public static final String LOWER_BOUND_VALUE_KEY = "_lower_bound_value";
	
	public static final String UPPER_BOUND_VALUE_KEY = "_upper_bound_value";
	
	/*
	 * (non-Javadoc)
	 * @see android.preference.Preference#Preference(android.content.Context, android.util.AttributeSet)
	 */
	public RangePreference(final Context pContext, final AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		this.mDeclaredOrientation = "portrait";

		if (pAttrs.getAttributeValue(null, "declaredorientation") != null)
		{
			this.mDeclaredOrientation = pAttrs.getAttributeValue(null, "declaredorientation");
		}
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#DialogPreference(android.content.Context, android.util.AttributeSet)
	 */
	public RangePreference(final Context pContext, final AttributeSet pAttrs, final int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);
		this.mDeclaredOrientation = "portrait";

		if (pAttrs.getAttributeValue(null, "declaredorientation") != null)
		{
			this.mDeclaredOrientation = pAttrs.getAttributeValue(null, "declaredorientation");
		}
	}

	/**
	 * Sets the range for this preference
	 * 
	 * @param pRange the range of values to set to on this preference
	 */
	public void setRange(final Range pRange)
	{
		// Both bounds go through one editor and a synchronous commit, so the two keys are written
		// together.
		final SharedPreferences.Editor lEditor = this.getPreferenceManager().getSharedPreferences().edit();
		lEditor.putInt(this.getKey() + LOWER_BOUND_VALUE_KEY, pRange.getLowerBoundValue());
		lEditor.putInt(this.getKey() + UPPER_BOUND_VALUE_KEY, pRange.getUpperBoundValue());
		lEditor.commit();
	}

	/**
	 * @return the range of values this preference maintains
	 */
	public Range getRange()
	{
		// Reads from the bar rather than from storage, so the dialog view must have been created
		// or setRangeBar called first.
		return this.mRangeBar.getRange();
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onCreateDialogView()
	 */
	@Override
	protected View onCreateDialogView()
	{
		// Create the slider and initialize it
		final View lRet = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.range_prefs_dialog, null);
		this.mRangeBar = ((RangeBar)lRet.findViewById(R.id.rangePrefsRangeBar));
		this.mHandler = new Handler();
		this.startMonitoring(lRet.getContext());
		return lRet;
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
	 */
	@Override
	protected void onBindDialogView(final View view)
	{
		super.onBindDialogView(view);
		if (this.mRangeBar == null)
		{
			this.mRangeBar = ((RangeBar)view.findViewById(R.id.rangePrefsRangeBar));
		}
		// Defaults 5 and 90 apply when nothing is stored yet; they equal the lower bound minimum
		// and upper bound maximum set below.
		final int lLowerBoundValue = this.getPreferenceManager().getSharedPreferences().getInt(this.getKey() + RangePreference.LOWER_BOUND_VALUE_KEY, 5);
		final int lUpperBoundValue = this.getPreferenceManager().getSharedPreferences().getInt(this.getKey() + RangePreference.UPPER_BOUND_VALUE_KEY, 90);
		this.mRangeBar.setLowerBoundValue(lLowerBoundValue);
		this.mRangeBar.setUpperBoundValue(lUpperBoundValue);
		// Fixed limits: spectrum 0–90, lower bound not below 5, upper bound not above 90; rangeMax
		// 85 and rangeMin 35 are passed to the bar as they stand.
		this.mRangeBar.setSpectrumMin(0);
		this.mRangeBar.setSpectrumMax(90);
		this.mRangeBar.setRangeMax(85);
		this.mRangeBar.setRangeMin(35);
		this.mRangeBar.setLowerBoundMin(5);
		this.mRangeBar.setUpperBoundMax(90);
		// Unicode degree sign, used as the unit shown after values.
		this.mRangeBar.setValueUnits("\u00b0");
	}

	/**
	 * Starts the monitoring of the device
	 * @param pContext the context to retrieve the settings from
	 */
	private void startMonitoring(final Context pContext)
	{
		this.mSensorManager = ((SensorManager)pContext.getSystemService(Context.SENSOR_SERVICE));
		try
		{
			// Dropping any earlier registration first keeps the listener from being registered
			// twice when the dialog view is created again; a failure here is only logged.
			this.mSensorManager.unregisterListener(this);
		}
		catch (final Exception e)
		{
			Log.d(ScreeblService.class.getSimpleName(), e.toString());
		}
		// Only the first TYPE_ORIENTATION sensor is used; with none, an error is logged and the
		// bar never gets a sensor value.
		final List<Sensor> lSensorList = this.mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if ((lSensorList != null) && (lSensorList.size() != 0)) // Is sensor available?
		{
			this.mSensorManager.registerListener(this, lSensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
		else
		{ // Not available
			Log.e(this.getClass().getSimpleName(), "Orientation sensor not available!");
		}

	}

	/**
	 * Stops the monitoring of the device
	 */
	private void stopMonitoring()
	{
		try
		{
			// Covers closing before any dialog view was created, when startMonitoring never ran.
			if (this.mSensorManager != null)
			{
				this.mSensorManager.unregisterListener(this);
			}
		}
		catch (final Exception e)
		{
			Log.d(ScreeblService.class.getSimpleName(), e.toString());
		}
	}

	/* (non-Javadoc)
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(final Sensor pSensor, final int pAccuracy)
	{

	}

	/* (non-Javadoc)
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	@Override
	public void onSensorChanged(final SensorEvent pEvent)
	{
		// For TYPE_ORIENTATION events values[1] is pitch and values[2] is roll, both in degrees.
		final float[] lCurSensVals = pEvent.values;
		final float lPitch = lCurSensVals[1];
		final float lRoll = lCurSensVals[2];

		// Pitch strictly between -90 and 0 with roll within ±30 counts as a portrait tilt, e.g.
		// pitch -40, roll 5 posts 40; roll between 0 and 90 with pitch within ±30 counts as
		// landscape; a flat pose with pitch 0 and roll 0 matches neither and posts nothing.
		if ((lPitch < 0f) && (lPitch > -90f) && (Math.abs(lRoll) < 30f))
		{
			if (this.mHandler != null)
			{
				this.mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						if (RangePreference.this.mRangeBar != null)
						{
							// The mark is drawn only when the pose matches the declared
							// orientation, but the value is set either way.
							if (RangePreference.this.mDeclaredOrientation.equals("portrait"))
							{
								RangePreference.this.mRangeBar.setDrawSensor(true);
							}
							else
							{
								RangePreference.this.mRangeBar.setDrawSensor(false);
							}
							// The cast truncates toward zero before abs, e.g. pitch -40.7 gives
							// 40.
							RangePreference.this.mRangeBar.setSensorValue(Math.abs((int)lPitch));
						}
					}
				});
			}
		}
		else if ((lRoll > 0f) && (lRoll < 90f) && (Math.abs(lPitch) < 30f))
		{
			if (this.mHandler != null)
			{
				this.mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						if (RangePreference.this.mRangeBar != null)
						{
							if (RangePreference.this.mDeclaredOrientation.equals("landscape"))
							{
								RangePreference.this.mRangeBar.setDrawSensor(true);
							}
							else
							{
								RangePreference.this.mRangeBar.setDrawSensor(false);
							}
							// Same truncation for roll, e.g. 62.9 gives 62.
							RangePreference.this.mRangeBar.setSensorValue(Math.abs((int)lRoll));
						}
					}
				});
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(final boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		// Cancelling leaves the stored bounds unchanged.
		if (positiveResult)
		{
			this.setRange(this.mRangeBar.getRange());
		}
		this.stopMonitoring();
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onGetDefaultValue(android.content.res.TypedArray, int)
	 */
	@Override
	protected Object onGetDefaultValue(final TypedArray attributes, final int index)
	{
		// The default is read as a string from XML; onSetInitialValue ignores it.
		return attributes.getString(index);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onSetInitialValue(boolean, java.lang.Object)
	 */
	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue)
	{
		// Only the spectrum is set here; stored bounds are loaded in onBindDialogView.
		this.mRangeBar.setSpectrumMin(0);
		this.mRangeBar.setSpectrumMax(90);
	}

	/**
	 * @return the mRangeBar
	 */
	public RangeBar getRangeBar()
	{
		return this.mRangeBar;
	}

	/**
	 * @param pRangeBar the mRangeBar to set
	 */
	public void setRangeBar(final RangeBar pRangeBar)
	{
		this.mRangeBar = pRangeBar;
	}

}
