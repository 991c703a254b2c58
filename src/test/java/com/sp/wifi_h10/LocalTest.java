/*
 * Checks LocalHome and the four screens it opens for music, videos, photos and documents on the
 * phone's storage under SkyShare. Each screen lists its folder, opens or plays a row, and in tool
 * mode uploads or deletes the selected rows. An upload reports result code 1 to 4 by category, and
 * LocalHome passes it on to Main as code 5, with a refresh slot set for that category. The Gallery
 * provider answers the photo and video pickers of LocalHome's fifth row, so uploads of picked
 * items can be followed to the device's share.
 */
package com.sp.wifi_h10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Jobs 10 to 14: the phone's screens, opened from Main's Local button, and uploads to the device. */
@RunWith(RobolectricTestRunner.class)
public class LocalTest extends WithDevice {

	/** The phone's gallery: answers a picked item's file path and its bytes. */
	public static class Gallery extends ContentProvider {
		/**
		 * Must be set before each pick; every query and open answers with this one file.
		 */
		static File picked;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Any URI gets the same single row, whose _data column holds the picked file's path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { picked.getPath() });
			return c;
		}

		/**
		 * Opens the picked file read-only, whatever URI and mode were asked for.
		 */
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Writes to the phone's external storage, under SkyShare, where the local screens list files.
	 */
	static File local(String path, byte[] data) throws Exception {
		return Devices.put(Environment.getExternalStorageDirectory(), "SkyShare/" + path, data);
	}

	/**
	 * Where an uploaded file should land in the device's share; the file isn't created.
	 */
	File onDevice(String path) {
		return new File(share, "SkyShare/" + path);
	}

	LocalHome localHome() throws Exception {
		return Devices.open(main, R.id.btnLocal, LocalHome.class);
	}

	/** Opens row i of LocalHome; its screen. */
	<T extends Activity> T screen(LocalHome home, int row, Class<T> cls) throws Exception {
		Devices.tap(home, R.id.lv_listView, row);
		return Devices.next(home, cls);
	}

	/** Tool mode, every row selected, then the action; waits until the worker is done. */
	static void toolAll(Activity screen, int tool, int all, int action) {
		shadowOf(screen).clickMenuItem(tool);
		shadowOf(screen).clickMenuItem(all);
		shadowOf(screen).clickMenuItem(action);
	}

	static int rows(Activity screen) {
		return ((ListView) screen.findViewById(R.id.lv_listView)).getAdapter().getCount();
	}

	@Test
	public void localHomeOpensItsScreensAndTellsMainWhatChanged() throws Exception {
		LocalHome home = localHome();
		// Four category rows plus the row that picks from the gallery.
		assertEquals(5, rows(home));
		// Back from a screen that set no result still lets the rows open screens.
		shadowOf(home).receiveResult(screen(home, 0, LocalMusic.class).getIntent(), Activity.RESULT_CANCELED, null);
		Class<?>[] screens = { LocalMusic.class, LocalVideo.class, LocalListPhoto.class, LocalDocument.class };
		// For example, LocalVideo at i = 1 reports code 2, and LocalHome sets result 5 with
		// refresh[1] filled.
		for (int i = 0; i < 4; i++) {
			Activity child = screen(home, i, screens[i].asSubclass(Activity.class));
			// The child reports an upload with its category's code; LocalHome hands Main slot i.
			shadowOf(home).receiveResult(child.getIntent(), i + 1, new Intent());
			assertEquals(5, shadowOf(home).getResultCode());
			assertNotNull(shadowOf(home).getResultIntent().getStringArrayExtra("refresh")[i]);
		}
		// Main takes LocalHome's last result; flags 0 and 3 stay false afterwards.
		Devices.back(main, home);
		assertFalse(main.skyshareflag[0] || main.skyshareflag[3]);
	}

	@Test
	public void music() throws Exception {
		File song = local("Music/song.mp3", CloudTest.bytes(5000));
		File other = local("Music/other.mp3", CloudTest.bytes(100));
		// Durations in ms: 185000 is 185 s, shown as 00:03:05, and 3725000 is 1 h 2 min 5 s, shown
		// as 01:02:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(185000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other.getPath()), new ShadowMediaPlayer.MediaInfo(3725000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // a read ends at once, as on a quick phone
		LocalMusic music = screen(localHome(), 0, LocalMusic.class);
		assertEquals(2, rows(music));
		ListView lv = music.findViewById(R.id.lv_listView);
		final int row = ((HashMap<?, ?>) lv.getAdapter().getItem(1)).get("name").equals("song.mp3") ? 1 : 0;   // the folder's order
		// Each row shows its own duration, read one at a time.
		java.util.function.IntFunction<Object> time = i -> ((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("time");
		Devices.until(() -> "00:03:05".equals(time.apply(row)) && "01:02:05".equals(time.apply(1 - row)));
		assertEquals("00:03:05 01:02:05", time.apply(row) + " " + time.apply(1 - row));

		// Tapping the song plays it, with its phone path stored as the first entry of the
		// PLAY_LIST preferences.
		Devices.tap(music, R.id.lv_listView, row);
		assertEquals(MusicPlayer.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
		assertEquals(song.getPath(), music.getSharedPreferences("PLAY_LIST", 0).getString("PLAY_LIST_path_0", ""));

		toolAll(music, LocalMusic.MENU_TOOL, LocalMusic.MENU_SELECT_ALL, LocalMusic.MENU_UPLOAD);
		// Both files must arrive at full length; song.mp3 is then also compared byte for byte.
		Devices.until(() -> onDevice("Music/song.mp3").length() == 5000 && onDevice("Music/other.mp3").length() == 100);
		assertArrayEquals(CloudTest.bytes(5000), Files.readAllBytes(onDevice("Music/song.mp3").toPath()));
		// Code 1 marks a music upload.
		Devices.until(() -> shadowOf(music).getResultCode() == 1);

		Devices.tap(music, R.id.lv_listView, row);
		// Mail sends the tapped row with ACTION_SEND, with the file name as the subject.
		shadowOf(music).clickMenuItem(LocalMusic.MENU_MAIL);
		Devices.until(() -> shadowOf(music).peekNextStartedActivity() != null);
		Intent mail = shadowOf(music).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("song.mp3", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		Devices.tap(music, R.id.lv_listView, row);
		shadowOf(music).clickMenuItem(LocalMusic.MENU_PLAY);
		assertEquals(MusicPlayer.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
		// Play takes the screen out of tool mode.
		assertFalse(FileListAdapter.tool_Flag);

		// Tool mode on again; the one tapped row is deleted from the phone and from the list.
		shadowOf(music).clickMenuItem(LocalMusic.MENU_TOOL);
		Devices.tap(music, R.id.lv_listView, row);
		shadowOf(music).clickMenuItem(LocalMusic.MENU_DELETE);
		Devices.until(() -> rows(music) == 1);
		assertFalse(song.exists());
		// The durations are polled on over the row left.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, rows(music));
	}

	@Test
	public void video() throws Exception {
		File clip = local("Video/clip.mp4", CloudTest.bytes(700));
		LocalVideo video = screen(localHome(), 1, LocalVideo.class);
		assertEquals(1, rows(video));
		Devices.tap(video, R.id.lv_listView, 0);
		Intent view = shadowOf(video).getNextStartedActivity();
		assertEquals("video/*", view.getType());

		toolAll(video, LocalVideo.MENU_TOOL, LocalVideo.MENU_SELECT_ALL, LocalVideo.MENU_UPLOAD);
		Devices.until(() -> onDevice("Video/clip.mp4").length() == 700);
		// Code 2 marks a video upload.
		Devices.until(() -> shadowOf(video).getResultCode() == 2);

		Devices.tap(video, R.id.lv_listView, 0);
		shadowOf(video).clickMenuItem(LocalVideo.MENU_PLAY);
		Intent play = shadowOf(video).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		// The player gets the tapped file's path as the first entry of its path list.
		assertEquals(clip.getPath(), play.getStringArrayListExtra("path").get(0));

		toolAll(video, LocalVideo.MENU_TOOL, LocalVideo.MENU_SELECT_ALL, LocalVideo.MENU_DELETE);
		Devices.until(() -> rows(video) == 0);
		assertFalse(clip.exists());
	}

	@Test
	public void photo() throws Exception {
		File pic = local("Photo/pic.jpg", CloudTest.bytes(900));
		LocalListPhoto photo = screen(localHome(), 2, LocalListPhoto.class);
		assertEquals(1, rows(photo));
		Devices.tap(photo, R.id.lv_listView, 0);
		Intent gallery = shadowOf(photo).getNextStartedActivity();
		assertEquals(GalleryShow.class.getName(), gallery.getComponent().getClassName());
		// A tapped photo opens GalleryShow with the folder's photos as its playlist, starting with
		// this one.
		assertEquals(pic.getPath(), gallery.getStringArrayExtra("playlist")[0]);

		toolAll(photo, LocalListPhoto.MENU_TOOL, LocalListPhoto.MENU_SELECT_ALL, LocalListPhoto.MENU_UPLOAD);
		Devices.until(() -> onDevice("Photo/pic.jpg").length() == 900);
		// Code 3 marks a photo upload, and the photo lands only in Photo.
		Devices.until(() -> shadowOf(photo).getResultCode() == 3);
		assertFalse(onDevice("Music/pic.jpg").exists());

		toolAll(photo, LocalListPhoto.MENU_TOOL, LocalListPhoto.MENU_SELECT_ALL, LocalListPhoto.MENU_DELETE);
		Devices.until(() -> rows(photo) == 0);
		assertFalse(pic.exists());
	}

	@Test
	public void document() throws Exception {
		File doc = local("Document/report.pdf", CloudTest.bytes(300));
		LocalDocument document = screen(localHome(), 3, LocalDocument.class);
		assertEquals(1, rows(document));
		Devices.tap(document, R.id.lv_listView, 0);
		// The document opens only after a wait, so the test polls for the intent.
		Devices.until(() -> shadowOf(document).peekNextStartedActivity() != null);
		Intent open = shadowOf(document).getNextStartedActivity();
		assertEquals("application/pdf", open.getType());
		assertEquals(doc.getPath(), open.getData().getPath());

		toolAll(document, LocalDocument.MENU_TOOL, LocalDocument.MENU_SELECT_ALL, LocalDocument.MENU_UPLOAD);
		Devices.until(() -> onDevice("Document/report.pdf").length() == 300);
		// Code 4 marks a document upload.
		Devices.until(() -> shadowOf(document).getResultCode() == 4);

		toolAll(document, LocalDocument.MENU_TOOL, LocalDocument.MENU_SELECT_ALL, LocalDocument.MENU_DELETE);
		Devices.until(() -> rows(document) == 0);
		assertFalse(doc.exists());
	}

	/** LocalHome's fifth row: a video picked from the phone's gallery goes to SkyShare/Video. */
	@Test
	public void uploadsAPickedVideoAndAPickedPhoto() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		LocalHome home = localHome();
		Gallery.picked = Devices.put(tmp.getRoot(), "camera/holiday.mp4", CloudTest.bytes(4000));
		// The negative button picks a video; it keeps its name and lands in SkyShare/Video.
		pick(home, DialogInterface.BUTTON_NEGATIVE);
		Devices.until(() -> onDevice("Video/holiday.mp4").length() == 4000);
		assertNotNull(shadowOf(home).getResultIntent().getStringArrayExtra("refresh")[1]);

		Gallery.picked = Devices.put(tmp.getRoot(), "camera/p.png", Devices.jpeg(20, 20));
		pick(home, DialogInterface.BUTTON_POSITIVE);
		// The photo's name on the device isn't known, so the test waits for exactly one file in
		// Photo and checks only its .png ending.
		Devices.until(() -> onDevice("Photo").isDirectory() && onDevice("Photo").list().length == 1);
		assertTrue(onDevice("Photo").list()[0].endsWith(".png"));
		assertNotNull(shadowOf(home).getResultIntent().getStringArrayExtra("refresh")[2]);
	}

	/** Chooses the photo (positive) or video (negative) picker and answers it with the gallery's item. */
	void pick(LocalHome home, int which) {
		// Row 4 is the fifth row; its dialog offers the photo and video pickers on its two
		// buttons.
		Devices.tap(home, R.id.lv_listView, 4);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		choose.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent picker = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Answers the picker as the gallery would, with the URI that Gallery serves.
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/item/1")));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aRefusedUploadShowsTheMessage() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		onDevice("Video/holiday.mp4").mkdirs();       // a folder of that name: the device refuses the file
		LocalHome home = localHome();
		Gallery.picked = Devices.put(tmp.getRoot(), "camera/holiday.mp4", CloudTest.bytes(4000));
		pick(home, DialogInterface.BUTTON_NEGATIVE);
		// The failure text is the app's msg_006 string.
		String failed = home.getString(R.string.msg_006);
		Devices.until(() -> SetupTest.box() != null && SetupTest.message(SetupTest.box()).equals(failed));
		assertEquals(failed, SetupTest.message(SetupTest.box()));
		// The device's folder of that name is left as it was.
		assertTrue(onDevice("Video/holiday.mp4").isDirectory());

		// A picked photo that can't be decoded fails the same way.
		Gallery.picked = Devices.put(tmp.getRoot(), "camera/broken.png", CloudTest.bytes(50));
		// The box shown for the first failure is kept, so the check below looks at the box shown
		// after the second pick.
		AlertDialog before = SetupTest.box();
		pick(home, DialogInterface.BUTTON_POSITIVE);
		assertEquals(failed, SetupTest.nextBox(before));
	}

	@Test
	public void aCancelledUploadLeavesNothingOnTheDevice() throws Exception {
		// 48 << 20 is 50,331,648 zero bytes, enough to keep the upload running while Cancel is
		// pressed.
		local("Music/big.mp3", new byte[48 << 20]);
		LocalMusic music = screen(localHome(), 0, LocalMusic.class);
		toolAll(music, LocalMusic.MENU_TOOL, LocalMusic.MENU_SELECT_ALL, LocalMusic.MENU_UPLOAD);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog's negative button cancels the upload.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The screen still sets code 1 after a cancel.
		Devices.until(() -> shadowOf(music).getResultCode() == 1);
		// Half a second of real time, so a write still under way would have reached the device
		// before the check.
		Thread.sleep(500);
		assertFalse(onDevice("Music/big.mp3").exists());
	}
}
