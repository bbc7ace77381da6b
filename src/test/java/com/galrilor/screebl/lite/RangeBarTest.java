/*
 * Tests RangeBar, a slider with a lower and an upper thumb over a spectrum, by sending touch
 * events at x positions computed for chosen values and then reading the bounds back. Each test
 * drags one thumb, or the range between the thumbs, into a limit set by RangeTestActivity's bar or
 * by the test. The last tests build bars in code and open the range preference dialogs, where the
 * orientation reading is marked on the bar.
 */
package com.galrilor.screebl.lite;

import static com.galrilor.screebl.Host.app;
import static com.galrilor.screebl.Host.host;
import static com.galrilor.screebl.Host.keys;
import static com.galrilor.screebl.Host.prefs;
import static com.galrilor.screebl.lite.Host.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RangeBarTest {

	private RangeBar mBar;
	/**
	 * Listener calls recorded as "lower..upper" in arrival order.
	 */
	private final List<String> mTold = new ArrayList<String>();

	@Before
	public void showRangeTest() {
		// bounds 23..67 on 0..90, width 25..75, lower at least 10, upper at most 80
		mBar = (RangeBar) Robolectric.buildActivity(RangeTestActivity.class).setup().get().findViewById(R.id.PortraitRangeBar);
		mBar.registerValuesChangeListener(new RangeBar.ValuesChangeListener() {
			@Override
			public void onValuesChange(RangeBar.ValuesChangeEvent pEvent) {
				mTold.add(pEvent.mLowerBoundValue + ".." + pEvent.mUpperBoundValue);
			}
		});
	}

	/**
	 * Turns a spectrum value into an x position inside the padded guide, with the extra 0.5 aiming
	 * at the middle of that value's slice rather than its edge; for example, with a 900-pixel
	 * guide on 0..90, value 30 lands 30.5 × 10 = 305 pixels past the left padding.
	 */
	private void touch(int pAction, int pValue) {
		int lGuide = mBar.getWidth() - mBar.getPaddingLeft() - mBar.getPaddingRight();
		float lX = mBar.getPaddingLeft() + (pValue + 0.5f) * lGuide / (mBar.getSpectrumMax() - mBar.getSpectrumMin());
		mBar.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), pAction, lX, 10f, 0));
	}

	/**
	 * A full gesture: press at pFrom, move to pTo, release there; pFrom decides whether a thumb or
	 * the range between the thumbs is grabbed.
	 */
	private void drag(int pFrom, int pTo) {
		touch(MotionEvent.ACTION_DOWN, pFrom);
		touch(MotionEvent.ACTION_MOVE, pTo);
		touch(MotionEvent.ACTION_UP, pTo);
	}

	private String bounds() {
		return mBar.getLowerBoundValue() + ".." + mBar.getUpperBoundValue();
	}

	@Test
	public void dragMovesBoundAndTellsListenersOnRelease() {
		// Moves update the bound at once, but listeners hear nothing until ACTION_UP.
		touch(MotionEvent.ACTION_DOWN, 23);
		touch(MotionEvent.ACTION_MOVE, 30);
		assertEquals("30..67", bounds());
		assertTrue(mTold.isEmpty());
		touch(MotionEvent.ACTION_MOVE, 35);
		touch(MotionEvent.ACTION_UP, 35);
		assertEquals("35..67", bounds());
		assertEquals(List.of("35..67"), mTold);

		// A press followed by ACTION_CANCEL ends the gesture without a notification.
		touch(MotionEvent.ACTION_DOWN, 66);
		touch(MotionEvent.ACTION_CANCEL, 66);
		assertEquals("a cancel tells no one", 1, mTold.size());
	}

	@Test
	public void boundLimits() {
		// The lower thumb dragged to 2 stops at its minimum of 10, and the upper thumb dragged to
		// 88 stops at its maximum of 80.
		drag(23, 2);
		assertEquals("lower minimum", "10..67", bounds());
		drag(67, 88);
		assertEquals("upper maximum", "10..80", bounds());
	}

	@Test
	public void widthLimits() {
		// Moving lower to 60 would leave 67 − 60 = 7, under the minimum width of 25, so it stops
		// at 67 − 25 = 42; dragging upper down to 50 is held at 42 + 25 = 67.
		drag(23, 60);
		assertEquals("the moved bound gives way to the minimum width", "42..67", bounds());
		drag(67, 50);
		assertEquals("67 came down but stops 25 above 42", "42..67", bounds());
		// With a maximum width of 30, dragging lower to 20 would make the width 47, so it stops at
		// 67 − 30 = 37.
		mBar.setRangeMax(30);
		drag(42, 20);
		assertEquals("maximum width", "37..67", bounds());
	}

	@Test
	public void boundsDoNotCross() {
		// With no minimum width, the lower thumb dragged to 75 still stops at 66, one below the
		// upper bound of 67.
		mBar.setRangeMin(Range.UNDEFINED_RANGE);
		drag(23, 75);
		assertEquals("66..67", bounds());
	}

	@Test
	public void rangeHandleKeepsWidth() {
		// Pressing at 45, between the thumbs, grabs the range: 23..67 shifted by +10 is 33..77,
		// width 44.
		drag(45, 55);
		assertEquals("33..77", bounds());
		// A shift of +15 would give 48..92; the upper maximum of 80 pulls the whole range back to
		// 36..80 instead of shrinking it.
		drag(55, 70);
		assertEquals("clamped at the upper maximum, width kept", "36..80", bounds());
		// With the lower minimum removed, grabbing the middle at 58 and dragging to 0 shifts the
		// range to −22..22, which the start of the spectrum clamps to 0..44.
		mBar.setLowerBoundMin(Range.UNDEFINED_RANGE);
		drag(58, 0);
		assertEquals("clamped at the spectrum, width kept", "0..44", bounds());
	}

	@Test
	public void disabledBarIgnoresTouch() {
		mBar.setEnabled(false);
		assertFalse(mBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 10f, 0)));
		assertEquals("23..67", bounds());
	}

	@Test
	public void barBuiltInCodeMeasuresAndDraws() {
		// Both code constructors, built with no attributes, must measure to the thumb's intrinsic
		// height under an unspecified height and draw without failing.
		for (RangeBar lBar : new RangeBar[] {new RangeBar(app()), new RangeBar(app(), null, 0)}) {
			lBar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			assertEquals(lBar.getThumb().getIntrinsicHeight(), lBar.getMeasuredHeight());
			lBar.layout(0, 0, 300, lBar.getMeasuredHeight());
			lBar.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void rangeDialogWithoutDeclaredOrientationMarksPortrait() {
		addOrientationSensor();
		PreferenceScreen lScreen = Robolectric.buildActivity(ScreeblPreferences.class).setup().get().getPreferenceScreen();
		// Built from an empty attribute set, this preference declares no orientation, yet a
		// portrait tilt is marked on it, so it behaves as portrait.
		RangePreference lRange = new RangePreference(lScreen.getContext(), Robolectric.buildAttributeSet().build());
		lRange.setKey("prefs_undeclared");
		lScreen.addPreference(lRange);
		lRange.performClick(lScreen);
		tilt(-42.7f, 5f);
		assertTrue(lRange.getRangeBar().isDrawSensor());
	}

	@Test
	public void settingsListEverySettingAndRangeDialogsStoreBounds() {
		addOrientationSensor();
		// The stored bounds 10 and 70 are what the portrait dialog must open with.
		prefs().edit().putInt("prefs_portrait_lower_bound_value", 10).putInt("prefs_portrait_upper_bound_value", 70).commit();
		ScreeblPreferences lPrefs = Robolectric.buildActivity(ScreeblPreferences.class).setup().get();
		PreferenceScreen lScreen = lPrefs.getPreferenceScreen();
		assertEquals("each lite setting once", Arrays.asList("prefs_portrait", "prefs_landscape", "prefs_orientation_invert", "prefs_axis_variance",
				"prefs_orientation_check_frequency", "prefs_wake_level", "prefs_show_notifications", "prefs_enable_at_startup",
				"prefs_disable_when_docked", "prefs_auto_lock", "prefs_stillness_check", "prefs_stillness_sensitivity",
				"prefs_stillness_timeout", "prefs_status_during_call", "prefs_video_check"), keys(lScreen));

		RangePreference lPortrait = (RangePreference) lScreen.findPreference("prefs_portrait");
		lPortrait.performClick(lScreen);
		RangeBar lBar = lPortrait.getRangeBar();
		assertEquals("10..70", lBar.getLowerBoundValue() + ".." + lBar.getUpperBoundValue());
		// A pitch of −42.7 with a roll of 5 counts as portrait and shows a mark of 42; a roll of
		// 60 counts as landscape and clears the portrait mark.
		tilt(-42.7f, 5f);
		assertTrue(lBar.isDrawSensor());
		assertEquals(42, lBar.getSensorValue());
		tilt(3f, 60f);
		assertFalse("a landscape tilt is not marked on the portrait range", lBar.isDrawSensor());
		lBar.setLowerBoundValue(20);
		// The positive button writes both bounds under the key plus _lower_bound_value and
		// _upper_bound_value, including the untouched upper bound of 70.
		click((AlertDialog) lPortrait.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(20, prefs().getInt("prefs_portrait_lower_bound_value", 0));
		assertEquals(70, prefs().getInt("prefs_portrait_upper_bound_value", 0));

		RangePreference lLandscape = (RangePreference) lScreen.findPreference("prefs_landscape");
		lLandscape.performClick(lScreen);
		tilt(3f, 60f);
		assertTrue(lLandscape.getRangeBar().isDrawSensor());
		// Without stored values the landscape bar opens at 5..90, and the negative button stores
		// no key even after the bar was moved.
		assertEquals("defaults", "5..90", lLandscape.getRangeBar().getLowerBoundValue() + ".." + lLandscape.getRangeBar().getUpperBoundValue());
		lLandscape.getRangeBar().setLowerBoundValue(30);
		click((AlertDialog) lLandscape.getDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse("cancel stores nothing", prefs().contains("prefs_landscape_lower_bound_value"));
	}
}
