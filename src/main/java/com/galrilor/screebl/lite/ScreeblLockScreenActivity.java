/*
 * Shows a full-screen, untitled lock view that consumes touch, trackball and key-down input, and
 * stays open until an intent carrying the kill action reaches onNewIntent and calls finish.
 */
package com.galrilor.screebl.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Lock screen for Screebl; swallows all touch, trackball and key input.
 */
public class ScreeblLockScreenActivity extends Activity {
	
	/**
	 * Action compared in onNewIntent; an intent with this action delivered to a running instance
	 * closes it.
	 */
	public final static String ACTION_KILL_LOCK_SCREEN = "killLockScreen";
	
	
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		
		// Window features must be requested before setContentView, which follows, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN 
				| WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.lock);
		
		((LinearLayout) findViewById(R.id.ScreenLockId))
				.setBackgroundColor(0);
	}
	
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	
	@Override
	protected void onNewIntent(Intent pIntent) {
		super.onNewIntent(pIntent);
		
		final String lAction = pIntent.getAction();
		// The null check comes first because an intent may carry no action; any other action
		// leaves the screen open.
		if (lAction != null && lAction.equals(ACTION_KILL_LOCK_SCREEN)) {
			finish();
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	


 	/**
 	 * Returning true reports the event as handled, so default activity handling is skipped.
 	 */
 	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}
