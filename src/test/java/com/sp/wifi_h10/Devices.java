/*
 * Gives the tests a running device stub and a Main screen, and drives the screens Main opens the
 * way Android and a user would. A test calls start() on a new share, fills it with put() and
 * jpeg(), then calls main(), and moves on with open(), next(), tap() and back(). The app does its
 * work on worker threads, so waitFor() and until() alternate real sleeps with steps of the main
 * looper's clock until the result shows. The static opened list and menu carry state between
 * calls, so close() must run after each test or its screens outlive it.
 */
package com.sp.wifi_h10;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import android.view.View;
import android.widget.AbsListView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import device.DeviceStub;

/** The device stand-in for a test, and waits for the app's worker threads. */
class Devices {
	/** The options menu of the screen that open() started last. */
	static RoboMenu menu;
	/**
	 * Every controller that next() built, so close() can take each one through pause, stop and
	 * destroy.
	 */
	static java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

	/** Leaves the screens that open() started, as a user would: their onDestroy resets their state. */
	static void close() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		// Cleared so a later close() doesn't destroy the same screens twice.
		opened.clear();
	}

	/** Starts the stand-in on this machine's ports with stubs/device.properties, on a new share. */
	static DeviceStub start(File share) throws IOException {
		// The SkyShare folder exists even when the test put no files there.
		new File(share, "SkyShare").mkdirs();
		try (FileReader settings = new FileReader("stubs/device.properties")) {
			// The reader closes as soon as start() returns, so the stub must read the settings
			// while it is built or started.
			return new DeviceStub(share, settings, System.getProperty("device.address"), 80, 61908).start();
		}
	}

	/** A photo of the given size, as JPEG bytes. */
	static byte[] jpeg(int width, int height) {
		// One colour over the whole ARGB_8888 bitmap; it is compressed at JPEG quality 80, so a
		// 1200x900 call gives a real photo of that size for the app to decode and scale.
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff3366cc);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	 * Writes data to share/path, creating the missing folders; Files.write replaces a file already
	 * there, and the File is returned so callers can take its path.
	 */
	static File put(File share, String path, byte[] data) throws IOException {
		File f = new File(share, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** Clicks one of Main's buttons and starts the screen it opens. */
	static <T extends Activity> T open(Main main, int button, Class<T> screen) throws InterruptedException {
		// The click handler asks Android for the next screen, and next() starts it.
		main.findViewById(button).performClick();
		return next(main, screen);
	}

	/** Starts the screen that the activity asked for, as Android would, with its options menu. */
	static <T extends Activity> T next(Activity from, Class<T> screen) throws InterruptedException {
		// The screen may be asked for only after a worker thread finishes, so this polls instead
		// of reading the intent at once.
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A different screen than expected fails the test here, before it is built.
		if (!intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("started " + intent);
		// setup() takes the new screen through create, start and resume with the intent it was
		// started with.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		T activity = controller.get();
		// Only the last screen's menu is kept; its items come from the screen's own
		// onCreateOptionsMenu.
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Runs what onCreate and onResume posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The user leaves the screen: Main gets its result, as Android hands it back. */
	static void back(Main main, Activity screen) {
		screen.finish();
		// Whatever result the screen set reaches Main under Main's own REQUEST_CODE, as
		// startActivityForResult would hand it back.
		main.onActivityResult(main.REQUEST_CODE, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Storage is reported as mounted before Main is built, so its startup sees external storage;
	 * one second of looper clock then lets its first poll start before waitFor() waits on it.
	 */
	static Main main() throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		waitFor(main);
		return main;
	}

	/** Clicks row i of the screen's list. */
	static void tap(Activity activity, int list, int i) {
		// A frame passes first, so the rows show what the adapter holds, as the user sees them.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		AbsListView lv = activity.findViewById(list);
		// A list that hasn't been laid out has no row views, so it is laid out at 480x800 to give
		// performItemClick a row.
		if (lv.getChildCount() == 0) {
			lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			lv.layout(0, 0, 480, 800);
		}
		// Row views are indexed from the first visible row: with row 0 at the top, i = 3 clicks
		// child 3.
		lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits at most 200 steps of 50 ms (10 s) while the polling task exists and hasn't finished,
	 * then runs what the task posted back to the main thread.
	 */
	static void waitFor(Main main) throws InterruptedException {
		for (int i = 0; i < 200 && main.pollingSocketTask != null
				&& main.pollingSocketTask.getStatus() != AsyncTask.Status.FINISHED; i++)
			Thread.sleep(50);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, 100 ms of its clock a step, until the condition holds (worker threads run meanwhile). */
	static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Gives up after 30 s of real time without failing, so the test's next assertion reports
		// the timeout; each step sleeps 30 ms so workers can run, then moves the looper 100 ms.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}
}
