/*
 * Checks start-up with no device answering: the splash screen hands over to Main after two
 * seconds, Main enables only its local and help buttons and creates its temp folder, Main's
 * polling stops once it is destroyed, and Main closes when external storage is missing. Looper
 * time is advanced by hand, so the timings are exact.
 */
package com.sp.wifi_h10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1 and 2 with no device answering. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashHandsOverToMainAfterTwoSeconds() {
		SkyShareApp1Activity splash = Robolectric.buildActivity(SkyShareApp1Activity.class).setup().get();
		// 1900 ms is still short of the two-second handover, so nothing has started; 200 ms more
		// passes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutDeviceOnlyLocalAndHelpAreEnabled() throws Exception {
		Main main = Devices.main();
		for (int id : new int[] { R.id.btnHome, R.id.btnMusic, R.id.btnVideo, R.id.btnPhoto, R.id.btnDocument, R.id.btnSetup })
			assertFalse(main.findViewById(id).isEnabled());
		assertTrue(main.findViewById(R.id.btnLocal).isEnabled());
		assertTrue(main.findViewById(R.id.btnHelp).isEnabled());
		assertEquals("Version 1.0.00", ((TextView) main.findViewById(R.id.textView10)).getText().toString());
		assertTrue(new java.io.File(Environment.getExternalStorageDirectory(), "SkyShare/Temp").isDirectory());
	}

	@Test
	public void noPingAfterMainIsGone() throws Exception {
		org.robolectric.android.controller.ActivityController<Main> started = Robolectric.buildActivity(Main.class).setup();
		Main main = started.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The latest polling task; if Main started a new one after being destroyed, this field
		// would change and assertSame would fail.
		Object last = main.pollingSocketTask;
		started.pause().stop().destroy();
		Devices.waitFor(main);
		// Ten seconds of looper time gives any scheduled ping the chance to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertSame(last, main.pollingSocketTask);
	}

	@Test
	public void withoutStorageAMessageClosesTheApp() {
		// Set before Main is built, so its start-up sees the storage as removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		android.app.AlertDialog box = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_finish), org.robolectric.Shadows.shadowOf(box).getTitle().toString());
		box.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
