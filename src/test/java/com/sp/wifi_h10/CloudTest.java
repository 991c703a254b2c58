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
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import device.DeviceStub;

/** Jobs 3 to 6: the device's Music, Video, Photo and Document screens, opened from Main. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DeviceStub device;
	Main main;
	File share;

	@Before
	public void setUp() throws Exception {
		share = tmp.newFolder("share");
		device = Devices.start(share);
		main = Devices.main();
	}

	@After
	public void tearDown() throws Exception {
		device.stop();
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7);
		return b;
	}

	File local(String path) {
		return new File(Environment.getExternalStorageDirectory(), "SkyShare/" + path);
	}

	@Test
	public void music() throws Exception {
		Devices.put(share, "SkyShare/Music/a.mp3", bytes(3000));
		Devices.put(share, "SkyShare/Music/b.mp3", bytes(2000));
		String url = "http://127.0.0.1/app/SkyShare/Music/";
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
		assertEquals(url + "b.mp3", playList.getString("PLAY_LIST_path_0", ""));

		// Tool, select all, download: the files arrive with the same bytes.
		shadowOf(music).clickMenuItem(CloudMusic.MENU_TOOL);
		shadowOf(music).clickMenuItem(CloudMusic.MENU_SELECT_ALL);
		shadowOf(music).clickMenuItem(CloudMusic.MENU_DOWNLOAD);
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
		assertEquals(1, shadowOf(music).getResultCode());

		// Play: the selection goes to the play list, the player opens and tool mode ends.
		Devices.tap(music, R.id.lv_listView, 0);
		shadowOf(music).clickMenuItem(CloudMusic.MENU_PLAY);
		assertEquals(MusicPlayer.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
		assertFalse(FileListAdapter.tool_Flag);
	}
}
