package com.ixneren.microbookroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as a device would: the application from the manifest, then the launcher activity, then
 * each activity the app itself starts, saving a PNG of every screen under target/screens. The app is started twice, so
 * that a first start and a later start are both shown. Run with {@code mvn -q test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	private int screen;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// External storage is reported as mounted so that code checking it behaves as it would on
		// a device.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The second run sees what the first one left behind, such as the database and
		// preferences.
		for (int run = 1; run <= 2; run++) {
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// Follows each activity the app starts until none is pending; getNextStartedActivity
			// removes the intent it returns.
			while (intent != null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				// Two seconds of main-looper time let posted and delayed work finish before the
				// screen is saved.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				save(activity, "start" + run + "-" + (++screen) + "-" + type.getSimpleName() + ".png");
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
	}

	private void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap size comes from the configured 360x640dp screen at xhdpi, and the drawing
		// includes the window decor.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + new File(dir, name).getAbsolutePath());
	}
}
