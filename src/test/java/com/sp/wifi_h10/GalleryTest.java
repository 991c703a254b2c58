/*
 * Checks GalleryShow with photos from the device, opened through CloudPhoto, and with photos on
 * the phone, passed as a playlist in the intent. The tests cover the slideshow and its
 * touch-to-stop, the transition and interval kept in the PLAY_TIME preferences, and the page-turn
 * transition drawn by PageChange. Screens started by start() are destroyed through controller in
 * tearDown, and those opened through Devices through Devices.close(); device is stopped only when
 * a test started it.
 */
package com.sp.wifi_h10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import device.DeviceStub;

/** Job 9: the gallery and slideshow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	/**
	 * Each test gets new folders, deleted when it ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Null in tests that use only phone photos, hence the check in tearDown.
	 */
	DeviceStub device;
	ActivityController<GalleryShow> controller;

	@After
	public void tearDown() throws Exception {
		if (controller != null)
			controller.pause().stop().destroy();
		Devices.close();
		if (device != null)
			device.stop();
	}

	/**
	 * A single ACTION_DOWN at (5, 5) stands for the user's touch; idle() applies what the show
	 * does in answer.
	 */
	static void touch(GalleryShow show) {
		show.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	GalleryShow start(Intent intent) throws InterruptedException {
		controller = Robolectric.buildActivity(GalleryShow.class, intent).setup();
		return controller.get();
	}

	@Test
	public void devicePhotosLoadAndTheSlideshowStopsOnATouch() throws Exception {
		File share = tmp.newFolder("share");
		for (int i = 0; i < 3; i++)
			Devices.put(share, "SkyShare/Photo/p" + i + ".jpg", Devices.jpeg(1200, 900));
		device = Devices.start(share);
		Main main = Devices.main();
		CloudPhoto photos = Devices.open(main, R.id.btnPhoto, CloudPhoto.class);
		// Waits until the photo list has an entry for key 2 (the third of three), so tapping row 1
		// finds the list filled.
		Devices.until(() -> PhotoAdapter.photoMap.get(2) != null);
		Devices.tap(photos, R.id.sdcard, 1);
		GalleryShow show = Devices.next(photos, GalleryShow.class);

		// The photos load through SkyShare/OneTemp while the slideshow starts.
		Devices.until(() -> GalleryShow.imagesCache.size() == 4 && !show.p_dialog.isShowing());
		// The cached photo "1" comes from a 1200-pixel-wide source, so this shows it was scaled to
		// the view.
		assertTrue(GalleryShow.imagesCache.get("1").getWidth() <= show.getViewWidth());
		assertEquals(View.VISIBLE, show.findViewById(R.id.photoViewFlipper1).getVisibility());

		touch(show);
		assertEquals(View.VISIBLE, show.findViewById(R.id.ga).getVisibility());
		assertEquals(View.INVISIBLE, show.findViewById(R.id.photoViewFlipper1).getVisibility());
		// The counter reads n/3; which n depends on how far the slideshow got before the touch.
		assertTrue(((TextView) show.findViewById(R.id.textView0)).getText().toString().matches("[123]/3"));

		// Play and Stop in the menu.
		shadowOf(show).clickMenuItem(GalleryShow.MENU_Play);
		assertEquals(View.VISIBLE, show.findViewById(R.id.photoViewFlipper1).getVisibility());
		// Five seconds of looper clock give the flipper time to move to a later photo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(((android.widget.ViewFlipper) show.findViewById(R.id.photoViewFlipper1)).getChildCount() >= 1);
		shadowOf(show).clickMenuItem(GalleryShow.MENU_Stop);
		assertEquals(View.VISIBLE, show.findViewById(R.id.ga).getVisibility());
	}

	/** Chooses item which of the menu's dialog. */
	static void choose(GalleryShow show, int menuId, int which) {
		// The menu item opens a list dialog; clickOnItem picks its row which, counted from 0.
		shadowOf(show).clickMenuItem(menuId);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes n 400x300 JPEGs to the temporary folder and starts the show at the first; storage is
	 * mounted and SkyShare/OneTemp made because the show loads its photos through that folder.
	 */
	Intent phonePhotos(int n) throws Exception {
		String[] list = new String[n];
		for (int i = 0; i < n; i++)
			list[i] = Devices.put(tmp.getRoot(), "p" + i + ".jpg", Devices.jpeg(400, 300)).getPath();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		new File(android.os.Environment.getExternalStorageDirectory(), "SkyShare/OneTemp").mkdirs();
		return new Intent(RuntimeEnvironment.getApplication(), GalleryShow.class).putExtra("playlist", list)
				.putExtra("position", 0);
	}

	@Test
	public void transitionAndIntervalAreKeptForTheNextStart() throws Exception {
		GalleryShow show = start(phonePhotos(2));
		// Type row 1 and time row 3: the kept values are read back below.
		choose(show, GalleryShow.MENU_Type, 1);
		choose(show, GalleryShow.MENU_Time, 3);
		SharedPreferences kept = show.getSharedPreferences("PLAY_TIME", 0);
		// Time row 3 is kept as 4, and the next show turns it into a timer of 10000 ms.
		assertEquals(4, kept.getInt("PLAY_TIME_SEL", 0));
		assertEquals(1, kept.getInt("PLAY_TYPE_SEL", 0));
		// Destroyed first, so the second show reads the kept settings in its own onCreate.
		controller.pause().stop().destroy();

		GalleryShow again = start(phonePhotos(2));
		assertEquals(10000, again.timer);
		assertEquals(1, again.animation_type);
	}

	@Test
	public void pageTransitionDrawsItsFramesAndEndsOnATouch() throws Exception {
		// commit() writes at once, so the show built next reads type 2, which plays the page
		// transition.
		RuntimeEnvironment.getApplication().getSharedPreferences("PLAY_TIME", 0).edit()
				.putInt("PLAY_TIME_SEL", 1).putInt("PLAY_TYPE_SEL", 2).commit();
		GalleryShow show = start(phonePhotos(3));
		Devices.until(() -> show.pw_exist);
		PageChange page = show.pw;
		int first = page.pageWidth();
		// Waits until the page has turned past half its first width, proving frames are drawn over
		// time.
		Devices.until(() -> page.pageWidth() < first / 2);
		assertTrue(page.pageWidth() < first);

		// The touch goes to the page view itself, which ends the transition and the slideshow.
		page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Devices.until(() -> !show.pw_exist);
		assertFalse(show.playshow);
		assertEquals(View.VISIBLE, show.findViewById(R.id.ga).getVisibility());
		assertFalse(page.isTouch(false));

		// Each frame turns more of the page: frame 1 shows most of it, the last none.
		page.showBitmap(1);
		int early = page.pageWidth();
		page.showBitmap(page.showSize());
		assertTrue(early > 0 && page.pageWidth() == 0);
	}
}
