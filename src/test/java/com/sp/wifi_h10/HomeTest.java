/*
 * Checks Home, the browser for the device's SkyShare folder, and Home_photo, the single photo
 * view. fillShare runs before each test and gives the share two folders at its root: Music holds
 * one song, and Trip holds four files of different kinds. Tapping a row opens a folder or opens
 * the file by its kind, and tool mode plus Delete removes files on the device and reports the
 * change to Main with result code 6.
 */
package com.sp.wifi_h10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 7 and 8: the device browser (Home) and the single photo view, from Main's Home button. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WithDevice {

	@Before
	public void fillShare() throws Exception {
		// Each file gets a different length, so a downloaded copy can be matched against its
		// source.
		Devices.put(share, "SkyShare/Music/a.mp3", CloudTest.bytes(30));
		Devices.put(share, "SkyShare/Trip/clip.mp4", CloudTest.bytes(40));
		Devices.put(share, "SkyShare/Trip/view.jpg", Devices.jpeg(1600, 1200));
		Devices.put(share, "SkyShare/Trip/trip plan.pdf", CloudTest.bytes(50));
		Devices.put(share, "SkyShare/Trip/notes.txt", CloudTest.bytes(60));
	}

	/**
	 * Reads the shared row data of ItemAdapter; the home argument isn't used, and i counts rows as
	 * the list shows them.
	 */
	static item_Info row(Home home, int i) {
		return ItemAdapter.ItemsData.get(i);
	}

	Home openHome() throws Exception {
		Home home = Devices.open(main, R.id.btnHome, Home.class);
		// The share's root holds two folders, Music and Trip, so two rows mean it has loaded.
		Devices.until(() -> ((ListView) home.findViewById(R.id.lv_listView)).getAdapter().getCount() == 2);
		return home;
	}

	/**
	 * Waits until the list holds the number of rows in the opened folder.
	 */
	void openRow(Home home, int i, int rows) throws Exception {
		Devices.tap(home, R.id.lv_listView, i);
		Devices.until(() -> ((ListView) home.findViewById(R.id.lv_listView)).getAdapter().getCount() == rows);
	}

	@Test
	public void browsesFoldersAndOpensFilesByKind() throws Exception {
		Home home = openHome();
		assertEquals("Music", row(home, 0).getName());
		assertEquals("DIR", row(home, 1).getType());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.HomeButtonUp).getVisibility());

		// Trip's four files come in name order: clip.mp4 as Video, notes.txt as FILE, trip
		// plan.pdf as Document and view.jpg as Photo.
		openRow(home, 1, 4);
		assertEquals(View.VISIBLE, home.findViewById(R.id.HomeButtonUp).getVisibility());
		assertEquals("Video", row(home, 0).getType());
		assertEquals("FILE", row(home, 1).getType());
		assertEquals("Document", row(home, 2).getType());
		assertEquals("Photo", row(home, 3).getType());

		// A video is handed to a player by its URL on the device, with no download.
		Devices.tap(home, R.id.lv_listView, 0);
		Intent video = shadowOf(home).getNextStartedActivity();
		assertEquals("video/*", video.getType());
		assertEquals("http://127.0.0.1/app/SkyShare/Trip/clip.mp4", video.getData().toString());

		Devices.tap(home, R.id.lv_listView, 3);
		Intent photo = shadowOf(home).getNextStartedActivity();
		assertEquals(Home_photo.class.getName(), photo.getComponent().getClassName());
		assertEquals("http://127.0.0.1/app/SkyShare/Trip/view.jpg", photo.getStringExtra("FileUrl"));

		// A document is first downloaded to SkyShare/OneTemp and only then opened, so the test
		// waits for the intent.
		Devices.tap(home, R.id.lv_listView, 2);
		Devices.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals("application/pdf", shadowOf(home).getNextStartedActivity().getType());
		assertArrayEquals(CloudTest.bytes(50), Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "SkyShare/OneTemp/trip plan.pdf").toPath()));

		// Up returns to the root, where the Up button hides again.
		home.findViewById(R.id.HomeButtonUp).performClick();
		Devices.until(() -> ((ListView) home.findViewById(R.id.lv_listView)).getAdapter().getCount() == 2);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.HomeButtonUp).getVisibility());

		// A song starts MusicPlayer, with its URL stored as the first entry of the PLAY_LIST
		// preferences.
		openRow(home, 0, 1);
		Devices.tap(home, R.id.lv_listView, 0);
		assertEquals(MusicPlayer.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("http://127.0.0.1/app/SkyShare/Music/a.mp3",
				home.getSharedPreferences("PLAY_LIST", 0).getString("PLAY_LIST_path_0", ""));
	}

	@Test
	public void deleteRemovesAcceptedFilesKeepsRefusedOnesAndTellsMain() throws Exception {
		Home home = openHome();
		openRow(home, 1, 4);
		new File(share, "SkyShare/Trip/notes.txt").delete();     // the device will refuse this one
		// In tool mode the taps below select notes.txt and trip plan.pdf instead of opening them.
		shadowOf(home).clickMenuItem(Home.MENU_TOOL);
		Devices.tap(home, R.id.lv_listView, 1);
		Devices.tap(home, R.id.lv_listView, 2);
		shadowOf(home).clickMenuItem(Home.MENU_DELETE);
		// Code 6 is the result Home sets after a delete; the list then drops to three rows because
		// only the accepted file is gone.
		Devices.until(() -> shadowOf(home).getResultCode() == 6);
		Devices.until(() -> ((ListView) home.findViewById(R.id.lv_listView)).getAdapter().getCount() == 3);
		assertFalse(new File(share, "SkyShare/Trip/trip plan.pdf").exists());
		assertEquals("notes.txt", row(home, 1).getName());
		assertTrue(new File(share, "SkyShare/Trip/clip.mp4").exists());

		// Hands Home's result to Main as Android would; code 6 makes Main set wifiSocket.
		main.onActivityResult(main.REQUEST_CODE, 6, home.getIntent());
		assertTrue(main.wifiSocket);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoViewShowsThePhotoScaledToTheScreenAndATapCloses() throws Exception {
		Intent intent = new Intent().putExtra("FileUrl", "http://127.0.0.1/app/SkyShare/Trip/view.jpg");
		// Built straight from an intent, with no Home screen in front of it.
		Home_photo photo = Robolectric.buildActivity(Home_photo.class, intent).setup().get();
		ImageView view = photo.findViewById(R.id.imageViewHomePhoto);
		Devices.until(() -> view.getDrawable() != null);
		android.graphics.Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		android.util.DisplayMetrics screen = photo.getResources().getDisplayMetrics();
		// The 1600x1200 photo fits the screen, and at least one side fills more than half of it,
		// so it was scaled down but not far.
		assertTrue(shown.getWidth() <= screen.widthPixels && shown.getHeight() <= screen.heightPixels);
		assertTrue(shown.getWidth() * 2 > screen.widthPixels || shown.getHeight() * 2 > screen.heightPixels);
		view.performClick();
		assertTrue(photo.isFinishing());

		// An address that is no URL closes the view.
		Home_photo bad = Robolectric.buildActivity(Home_photo.class, new Intent().putExtra("FileUrl", "no url")).setup().get();
		// For an address that isn't a URL, the progress dialog closes and the view finishes.
		Devices.until(() -> !bad.p_dialog.isShowing());
		assertTrue(bad.isFinishing() && !bad.p_dialog.isShowing());
	}
}
