/*
 * Robolectric tests that put files on the share through Devices, open each category screen from
 * Main, and drive it with taps and menu clicks. They check listings, started intents, downloaded
 * bytes, deletions and the result code each screen returns. share, main and device come from
 * WithDevice, and background work is awaited with Devices.until on a condition before asserting.
 */
package com.sp.wifi_h10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 3 to 6: the device's Music, Video, Photo and Document screens, opened from Main. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends WithDevice {

	/**
	 * A fixed pattern in which byte i is i*7 cut to 8 bits: bytes(3) is {0, 7, 14}, and index 40
	 * gives 280, stored as 24. A truncated or reordered copy therefore fails assertArrayEquals.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7);
		return b;
	}

	/**
	 * Where a download lands on the phone: below SkyShare in external storage.
	 */
	File local(String path) {
		return new File(Environment.getExternalStorageDirectory(), "SkyShare/" + path);
	}

	@Test
	public void music() throws Exception {
		Devices.put(share, "SkyShare/Music/a.mp3", bytes(3000));
		Devices.put(share, "SkyShare/Music/b.mp3", bytes(2000));
		String url = "http://127.0.0.1/app/SkyShare/Music/";
		// MediaInfo durations are in milliseconds: 125000 is 2 min 5 s and 61000 is 1 min 1 s,
		// shown as 00:02:05 and 00:01:01.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "a.mp3"), new ShadowMediaPlayer.MediaInfo(125000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "b.mp3"), new ShadowMediaPlayer.MediaInfo(61000, 0));
		CloudMusic music = Devices.open(main, R.id.btnMusic, CloudMusic.class);
		ListView lv = music.findViewById(R.id.lv_listView);
		Devices.until(() -> "00:01:01".equals(((HashMap<?, ?>) lv.getAdapter().getItem(1)).get("time")));
		assertEquals("00:02:05", ((HashMap<?, ?>) lv.getAdapter().getItem(0)).get("time"));

		// A tap adds the track to the play list and opens the player.
		Devices.tap(music, R.id.lv_listView, 1);
		assertEquals(MusicPlayer.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences playList = music.getSharedPreferences("PLAY_LIST", 0);
		// Index 0, because the play list starts empty in each Robolectric test and the tap was on
		// row 1, b.mp3.
		assertEquals(url + "b.mp3", playList.getString("PLAY_LIST_path_0", ""));

		// Tool, select all, download: the files arrive with the same bytes.
		shadowOf(music).clickMenuItem(CloudMusic.MENU_TOOL);
		shadowOf(music).clickMenuItem(CloudMusic.MENU_SELECT_ALL);
		shadowOf(music).clickMenuItem(CloudMusic.MENU_DOWNLOAD);
		// The download counts as done when b.mp3 holds all 2000 bytes and row 1 is no longer
		// marked, so a download also clears the selection.
		Devices.until(() -> local("Music/b.mp3").length() == 2000 && !FileListAdapter.isSelected.get(1));
		assertArrayEquals(bytes(3000), Files.readAllBytes(local("Music/a.mp3").toPath()));

		// Mail: an ACTION_SEND with the downloaded file.
		Devices.tap(music, R.id.lv_listView, 0);
		shadowOf(music).clickMenuItem(CloudMusic.MENU_MAIL);
		Devices.until(() -> shadowOf(music).peekNextStartedActivity() != null);
		Intent mail = shadowOf(music).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("a.mp3", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("a.mp3", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

		// Delete: gone from the share and from the list; Main is told the Music list changed.
		Devices.tap(music, R.id.lv_listView, 0);
		shadowOf(music).clickMenuItem(CloudMusic.MENU_DELETE);
		Devices.until(() -> lv.getAdapter().getCount() == 1);
		assertFalse(new File(share, "SkyShare/Music/a.mp3").exists());
		// Result 1 is the Music screen's code; the video, photo and document tests expect 2, 3 and
		// 4.
		assertEquals(1, shadowOf(music).getResultCode());

		// Play: the selection goes to the play list, the player opens and tool mode ends.
		Devices.tap(music, R.id.lv_listView, 0);
		shadowOf(music).clickMenuItem(CloudMusic.MENU_PLAY);
		assertEquals(MusicPlayer.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
		assertFalse(FileListAdapter.tool_Flag);
	}

	@Test
	public void video() throws Exception {
		Devices.put(share, "SkyShare/Video/a.mp4", bytes(100));
		Devices.put(share, "SkyShare/Video/b.mkv", bytes(200));
		CloudVideo video = Devices.open(main, R.id.btnVideo, CloudVideo.class);
		ListView lv = video.findViewById(R.id.lv_listView);
		assertEquals(2, lv.getAdapter().getCount());

		Devices.tap(video, R.id.lv_listView, 1);
		Intent view = shadowOf(video).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Outside tool mode, a tap hands the file's share URL to a viewer instead of downloading
		// the file.
		assertEquals("http://127.0.0.1/app/SkyShare/Video/b.mkv", view.getData().toString());
		assertEquals("video/*", view.getType());

		shadowOf(video).clickMenuItem(CloudVideo.MENU_TOOL);
		shadowOf(video).clickMenuItem(CloudVideo.MENU_SELECT_ALL);
		shadowOf(video).clickMenuItem(CloudVideo.MENU_PLAY);
		Intent play = shadowOf(video).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		// Both rows were selected, so two paths are handed to VideoActivity.
		assertEquals(2, play.getStringArrayListExtra("path").size());

		// MENU_TOOL again, so the next tap marks row 0 for the delete.
		shadowOf(video).clickMenuItem(CloudVideo.MENU_TOOL);
		Devices.tap(video, R.id.lv_listView, 0);
		shadowOf(video).clickMenuItem(CloudVideo.MENU_DELETE);
		Devices.until(() -> lv.getAdapter().getCount() == 1);
		assertFalse(new File(share, "SkyShare/Video/a.mp4").exists());
		assertEquals(2, shadowOf(video).getResultCode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photo() throws Exception {
		Devices.put(share, "SkyShare/Photo/a.jpg", Devices.jpeg(800, 600));
		Devices.put(share, "SkyShare/Photo/b.png", Devices.jpeg(200, 200));
		CloudPhoto left = Devices.open(main, R.id.btnPhoto, CloudPhoto.class);
		Devices.close();   // left before its first thumbnail load
		Devices.back(main, left);
		CloudPhoto photo = Devices.open(main, R.id.btnPhoto, CloudPhoto.class);
		// The second screen must still load thumbnails for both rows after the first was left
		// early. The first thumbnail is at most 800 wide, the source's width, and the second is
		// not recycled.
		Devices.until(() -> PhotoAdapter.photoMap.get(1) != null && PhotoAdapter.photoMap.get(0) != null);
		assertTrue(PhotoAdapter.photoMap.get(0).getBitmap().getWidth() <= 800);
		assertFalse(PhotoAdapter.photoMap.get(1).getBitmap().isRecycled());

		Devices.tap(photo, R.id.sdcard, 1);
		Intent gallery = shadowOf(photo).getNextStartedActivity();
		assertEquals(GalleryShow.class.getName(), gallery.getComponent().getClassName());
		// The gallery starts at the tapped row and gets the full URL list, so index 1 is b.png.
		assertEquals(1, gallery.getIntExtra("position", -1));
		assertEquals("http://127.0.0.1/app/SkyShare/Photo/b.png", gallery.getStringArrayExtra("playlist")[1]);

		shadowOf(photo).clickMenuItem(CloudPhoto.MENU_TOOL);
		Devices.tap(photo, R.id.sdcard, 0);
		shadowOf(photo).clickMenuItem(CloudPhoto.MENU_DOWNLOAD);
		Devices.until(() -> local("Photo/a.jpg").length() == new File(share, "SkyShare/Photo/a.jpg").length());
		assertArrayEquals(Files.readAllBytes(new File(share, "SkyShare/Photo/a.jpg").toPath()),
				Files.readAllBytes(local("Photo/a.jpg").toPath()));

		Devices.tap(photo, R.id.sdcard, 1);
		shadowOf(photo).clickMenuItem(CloudPhoto.MENU_DELETE);
		Devices.until(() -> ((android.widget.GridView) photo.findViewById(R.id.sdcard)).getAdapter().getCount() == 1);
		// The thumbnails go on loading for the one row left.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertFalse(new File(share, "SkyShare/Photo/b.png").exists());
		assertEquals(3, shadowOf(photo).getResultCode());
	}

	@Test
	public void document() throws Exception {
		Devices.put(share, "SkyShare/Document/a.pdf", bytes(500));
		Devices.put(share, "SkyShare/Document/b.doc", bytes(600));
		// c.pdf has no bytes; the first tap below uses it.
		Devices.put(share, "SkyShare/Document/c.pdf", new byte[0]);
		CloudDocument doc = Devices.open(main, R.id.btnDocument, CloudDocument.class);
		ListView lv = doc.findViewById(R.id.lv_listView);

		// An empty document has nothing to open: the wait ends and nothing starts.
		Devices.tap(doc, R.id.lv_listView, 2);
		Devices.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shadowOf(doc).getNextStartedActivity());

		// A tap downloads the document to SkyShare/OneTemp and opens it by its type.
		Devices.tap(doc, R.id.lv_listView, 0);
		Devices.until(() -> shadowOf(doc).peekNextStartedActivity() != null);
		Intent open = shadowOf(doc).getNextStartedActivity();
		// a.pdf's type follows its ending, and the copy in OneTemp holds the same 500 bytes.
		assertEquals("application/pdf", open.getType());
		assertArrayEquals(bytes(500), Files.readAllBytes(local("OneTemp/a.pdf").toPath()));

		// With no viewer for it, the user is told so.
		shadowOf(doc.getApplication()).checkActivities(true);
		// With checkActivities(true), startActivity throws when nothing resolves the intent, which
		// leads to the no-viewer toast.
		Devices.tap(doc, R.id.lv_listView, 0);
		Devices.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(doc.getString(R.string.msg_noapplication), ShadowToast.getTextOfLatestToast());
		shadowOf(doc.getApplication()).checkActivities(false);

		// Delete, Download and Mail show while some rows are selected.
		shadowOf(doc).clickMenuItem(CloudDocument.MENU_TOOL);
		Devices.tap(doc, R.id.lv_listView, 1);
		// Visibility follows the selection: one marked row shows items 3 and 5, Select all keeps
		// item 5 shown, and Deselect all hides both.
		assertTrue(Devices.menu.getItem(3).isVisible() && Devices.menu.getItem(5).isVisible());
		shadowOf(doc).clickMenuItem(CloudDocument.MENU_SELECT_ALL);
		assertTrue(Devices.menu.getItem(5).isVisible());
		shadowOf(doc).clickMenuItem(CloudDocument.MENU_DESELECT_ALL);
		assertFalse(Devices.menu.getItem(3).isVisible() || Devices.menu.getItem(5).isVisible());

		// Without storage a download ends at once.
		Devices.tap(doc, R.id.lv_listView, 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(doc).clickMenuItem(CloudDocument.MENU_DOWNLOAD);
		// goProcess turns false when the download has finished; with storage removed, it ends
		// without copying anything.
		Devices.until(() -> !doc.goProcess);
		assertFalse(doc.goProcess);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Devices.tap(doc, R.id.lv_listView, 1);
		shadowOf(doc).clickMenuItem(CloudDocument.MENU_DELETE);
		// Three rows minus b.doc leave two, and result 4 tells Main that the Document list
		// changed.
		Devices.until(() -> lv.getAdapter().getCount() == 2);
		assertFalse(new File(share, "SkyShare/Document/b.doc").exists());
		assertEquals(4, shadowOf(doc).getResultCode());
	}

	@Test
	public void refusedDeleteKeepsTheRowAndMainRefetchesTheCategory() throws Exception {
		Devices.put(share, "SkyShare/Video/a.mp4", bytes(100));
		CloudVideo video = Devices.open(main, R.id.btnVideo, CloudVideo.class);
		// The file is gone from the share, so the device refuses the delete (Error(061)).
		new File(share, "SkyShare/Video/a.mp4").delete();
		shadowOf(video).clickMenuItem(CloudVideo.MENU_TOOL);
		Devices.tap(video, R.id.lv_listView, 0);
		// Its download fails too, and the row stays selected.
		shadowOf(video).clickMenuItem(CloudVideo.MENU_DOWNLOAD);
		Devices.until(() -> !video.goProcess);
		// The failed download leaves the row marked, and the delete below uses that mark.
		assertTrue(FileListAdapter.isSelected.get(0));
		shadowOf(video).clickMenuItem(CloudVideo.MENU_DELETE);
		// The result is 2 even though nothing was deleted, and the row count stays at 1.
		Devices.until(() -> shadowOf(video).getResultCode() == 2);
		assertEquals(1, ((ListView) video.findViewById(R.id.lv_listView)).getAdapter().getCount());

		// Main drops its cached Video list, so the next Video click asks the device again.
		assertTrue(main.skyshareflag[1]);
		// Passing that result to Main clears skyshareflag[1], the Video entry, which was true just
		// before.
		main.onActivityResult(main.REQUEST_CODE, 2, video.getIntent());
		assertFalse(main.skyshareflag[1]);
	}

	@Test
	public void listingKeepsOnlyFilesOfTheCategory() throws Exception {
		Devices.put(share, "SkyShare/Photo/x.jpg", bytes(3));
		Devices.put(share, "SkyShare/Photo/notes.txt", bytes(4));
		new File(share, "SkyShare/Photo/Trip").mkdirs();
		// The listing page is joined into one line before extractText reads it.
		String page = device.listing("SkyShare/Photo", new File(share, "SkyShare/Photo")).replace("\n", "");
		ArrayList<String[]> list = new ArrayList<String[]>();
		// Category 2 keeps x.jpg only, dropping notes.txt and the Trip folder; entries 0, 1 and 3
		// of its row are x.jpg, x.jpg and the size 3.
		Main.extractText(page, list, 2);
		assertEquals(1, list.size());
		assertArrayEquals(new String[] { "x.jpg", "x.jpg", "3" }, new String[] { list.get(0)[0], list.get(0)[1], list.get(0)[3] });
		// Documents keep every file, never a folder.
		Main.extractText(page, list, 3);
		assertEquals(2, list.size());
	}
}
