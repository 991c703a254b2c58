/*
 * Robolectric tests of Main against the device from WithDevice. They check that the device buttons
 * follow whether the device still answers, that a failed listing does not stop that checking, and
 * that the Music button fetches and caches the Music folder listing before it opens CloudMusic.
 */
package com.sp.wifi_h10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2 and Main's listing fetch against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends WithDevice {

	@Test
	public void deviceButtonsFollowThePing() throws Exception {
		for (int id : new int[] { R.id.btnHome, R.id.btnMusic, R.id.btnVideo, R.id.btnPhoto, R.id.btnDocument, R.id.btnSetup })
			assertTrue(main.findViewById(id).isEnabled());
		device.stop();
		// Ten seconds of main-looper time let a periodic check fall due after the device has
		// stopped; btnLocal stays enabled because it needs no device.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Devices.waitFor(main);
		assertFalse(main.findViewById(R.id.btnMusic).isEnabled());
		assertTrue(main.findViewById(R.id.btnLocal).isEnabled());
	}

	@Test
	public void aFailedListingKeepsThePingGoing() throws Exception {
		// There is no Music folder, so the listing fails while a ping falls due.
		main.findViewById(R.id.btnMusic).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Devices.until(() -> main.wifiSocket);
		device.stop();
		// A later ping finds the device gone.
		Devices.until(() -> !main.findViewById(R.id.btnMusic).isEnabled());
		assertFalse(main.findViewById(R.id.btnMusic).isEnabled());
		device = Devices.start(share);
	}

	@Test
	public void musicButtonListsTheMusicFolder() throws Exception {
		Devices.put(share, "SkyShare/Music/song one.mp3", new byte[1234]);
		Devices.put(share, "SkyShare/Music/b.wav", new byte[10]);
		Devices.put(share, "SkyShare/Music/notes.txt", new byte[5]);
		new File(share, "SkyShare/Music/Live").mkdirs();
		main.findViewById(R.id.btnMusic).performClick();
		Devices.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent cloud = shadowOf(main).getNextStartedActivity();
		assertEquals(CloudMusic.class.getName(), cloud.getComponent().getClassName());
		// Only the two music files are passed, in this order, while notes.txt and the Live folder
		// are left out. The href keeps the space encoded as %20, and the sizes arrive as decimal
		// strings.
		assertArrayEquals(new String[] { "b.wav", "song one.mp3" }, cloud.getStringArrayExtra("name"));
		assertArrayEquals(new String[] { "b.wav", "song%20one.mp3" }, cloud.getStringArrayExtra("href"));
		assertArrayEquals(new String[] { "10", "1234" }, cloud.getStringArrayExtra("size"));

		// The list is cached until the menu's Refresh drops it.
		assertTrue(main.skyshareflag[0]);
		main.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(main));
		shadowOf(main).clickMenuItem(Main.MENU_REFRESH);
		assertFalse(main.skyshareflag[0]);
	}
}
