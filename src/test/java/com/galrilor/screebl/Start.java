/*
 * Finds every launcher activity of this package, starts each with a launcher intent, then creates
 * and starts each service that the activity asked for. It then draws the activity's window into a
 * PNG under target/. Services are gathered in one list and destroyed only after all screens are
 * written, so the services of earlier screens stay alive while later screens start.
 */
package com.galrilor.screebl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric as the Android host launches each launcher activity of the manifest the
 * way the launcher does, creates the services that the screen starts, and writes a PNG of each
 * screen to target/. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a fresh device: no service is running yet, so a bind with flag 0 does not connect
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, com.galrilor.screebl.lite.ScreeblService.class));
		// a device always holds the battery's sticky broadcast
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		// The same match a launcher makes: main action and launcher category, limited to this
		// package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ServiceController<? extends Service>> services = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			// FLAG_ACTIVITY_NEW_TASK matches a start from outside any task, as a launcher's start
			// is.
			Intent launch = new Intent(main).setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
			// Drains every service start the activity recorded; each gets its own controller,
			// created and given start ids 1, 2, 3 in start order, since the id is the list size
			// plus one before adding.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				services.add(Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
						.create().startCommand(0, services.size() + 1));
			}
			// Idling runs posted work so the screen is settled before it is drawn.
			ShadowLooper.idleMainLooper();
			View view = activity.getWindow().getDecorView();
			// The bitmap takes the laid-out decor view's size, and ARGB_8888 saved as PNG keeps
			// every pixel exactly.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			String file = "target/" + info.activityInfo.name + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + info.activityInfo.name + ", screen written to " + file);
		}
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
	}
}
