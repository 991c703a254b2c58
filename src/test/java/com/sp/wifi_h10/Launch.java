/*
 * Runs the app from its launcher entry, as the home screen would, and records what the first real
 * screen shows. The launcher activity is found in the app's manifest through the PackageManager
 * and run for two seconds of looper clock; the activity the splash then asks for is built with
 * that intent, and it must be Main. After Main's first poll, the buttons and status text are
 * printed, and the screen is drawn into a bitmap.
 */
package com.sp.wifi_h10;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start: does the host's part (storage, the launcher activity, the splash's hand-over),
 * then prints the home screen and writes its screenshot to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setPackage keeps the query to this app; get(0) throws if it declares no launcher
		// activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(cls).setup().get();
		// Two seconds of looper clock, enough for the splash to ask for the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent next = shadowOf(splash).getNextStartedActivity();
		// The cast to Main below means the splash must hand over to Main.
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		// Main's first poll runs after 1 s and asks the device on a worker thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Devices.waitFor((Main) main);

		System.out.println("Home screen:");
		for (int id : new int[] { R.id.btnHome, R.id.btnMusic, R.id.btnVideo, R.id.btnPhoto, R.id.btnDocument,
				R.id.btnLocal, R.id.btnSetup, R.id.btnHelp }) {
			Button b = main.findViewById(id);
			System.out.println("  [" + b.getText().toString().trim() + "] " + (b.isEnabled() ? "enabled" : "disabled"));
		}
		System.out.println("  " + ((TextView) main.findViewById(R.id.textView10)).getText());

		View decor = main.getWindow().getDecorView();
		// No window has laid the screen out, so it is measured and laid out at 480x800, the size
		// of the bitmap it is drawn into.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The path is relative to the working folder, and target/ must already exist there or
		// FileOutputStream throws.
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
