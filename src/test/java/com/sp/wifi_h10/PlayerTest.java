/*
 * Drives the music player screen with its playback service, and the video screen, under
 * Robolectric, checking playback, seeking, volume, repeat and loop, list deletion and moving
 * between videos. setUp writes a four-entry playlist into the PLAY_LIST preferences and gives
 * ShadowMediaPlayer a length for each track, so track i lasts 60000 + i*1000 ms; openPlayer then
 * builds the screen and its menu. Robolectric only records the service intents the screen starts,
 * so deliver takes each one and feeds it to a single MediaPlayerService, built the first time one
 * arrives, then idles the main looper; click pairs a view click with that delivery. The service
 * keeps its flags in static fields shared across tests, so tearDown destroys the service and
 * clears them.
 */
package com.sp.wifi_h10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 15 and 16: the music player with its service, and the video player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Prefix of every track path; the same strings go into the preferences and into
	 * ShadowMediaPlayer, so the data source the player sets matches the registered media info.
	 */
	static final String URL = "http://127.0.0.1/app/SkyShare/Music/";
	MusicPlayer player;
	/**
	 * Null until deliver first sees a command, and set back to null once destroyed, so tearDown
	 * knows whether a service is still alive.
	 */
	ServiceController<MediaPlayerService> service;
	RoboMenu menu;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		// clear() drops whatever an earlier test left in PLAY_LIST, so the list always starts with
		// exactly these four entries.
		SharedPreferences.Editor list = app.getSharedPreferences("PLAY_LIST", 0).edit().clear();
		for (int i = 0; i < 4; i++) {
			// Each entry has a path key and a name key with the same index, for example index 2
			// gives PLAY_LIST_path_2 ending in t2.mp3 and PLAY_LIST_name_2 holding t2.mp3.
			list.putString("PLAY_LIST_path_" + i, URL + "t" + i + ".mp3").putString("PLAY_LIST_name_" + i, "t" + i + ".mp3");
			// Lengths are 60000, 61000, 62000 and 63000 ms for t0 to t3, with no preparation
			// delay; the seek bar maximum and the idle times in the tests below are worked from
			// these.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(URL + "t" + i + ".mp3")),
					new ShadowMediaPlayer.MediaInfo(60000 + i * 1000, 0));
		}
		// The count is written last, and commit() stores it before the activity is built and reads
		// the list.
		list.putInt("PLAY_LIST_COUNT", 4).commit();
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		// Without this reset, a repeat or loop turned on in one test would still be on in the
		// next, because the flags are static.
		MediaPlayerService.repeat_flag = MediaPlayerService.loop_flag = MediaPlayerService.mUpdate = false;
	}

	void openPlayer() {
		// setup() creates, starts, resumes and shows the activity, so the list is laid out before
		// rows are tapped.
		player = Robolectric.buildActivity(MusicPlayer.class).setup().get();
		menu = new RoboMenu(player);
		player.onCreateOptionsMenu(menu);
	}

	/** Android's part: the commands the screen sent reach the one service. */
	void deliver() {
		Intent command;
		// Loops because one action can start the service more than once; each intent is removed
		// from the queue, so it is delivered exactly once.
		while ((command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(MediaPlayerService.class).create();
			service.withIntent(command).startCommand(0, 1);
		}
		// Runs whatever was posted to the main looper while the commands were handled, so the
		// asserts that follow see the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		player.findViewById(id).performClick();
		deliver();
	}

	String playing() {
		// Reads the service's static state; for example "1 playing" means entry 1 is current and
		// the media player reports isPlaying.
		return MediaPlayerService.play_position + (MediaPlayerService.mp.isPlaying() ? " playing" : " stopped");
	}

	@Test
	public void musicPlayer() throws Exception {
		openPlayer();
		// Row 1 is t1.mp3, whose 61000 ms length becomes the seek bar maximum; the remaining time
		// 61000 ms shows as -01:01.
		Devices.tap(player, R.id.listView1, 1);
		deliver();
		assertEquals("1 playing", playing());
		assertEquals(61000, MusicPlayer.audioSeekBar.getMax());
		assertEquals("-01:01", ((TextView) player.findViewById(R.id.textView8)).getText().toString());

		// The seek bar seeks; the times follow it.
		shadowOf(MusicPlayer.audioSeekBar).getOnSeekBarChangeListener().onProgressChanged(MusicPlayer.audioSeekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// After seeking to 30000 of 61000 ms, elapsed reads 00:30 and remaining is 61000 - 30000 =
		// 31000 ms, shown as -00:31.
		assertEquals(30000, MediaPlayerService.mp.getCurrentPosition());
		assertEquals("00:30", ((TextView) player.findViewById(R.id.textView7)).getText().toString());
		assertEquals("-00:31", ((TextView) player.findViewById(R.id.textView8)).getText().toString());

		// imageButton3 toggles between play and pause, as the asserts around it show.
		click(R.id.imageButton3);
		assertEquals("1 stopped", playing());
		// The focus comes back after a call; the user's pause stands.
		service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("1 stopped", playing());
		click(R.id.imageButton3);
		assertEquals("1 playing", playing());
		// A track that fails shows as stopped, and play starts it again.
		shadowOf(MediaPlayerService.mp).invokeErrorListener(1, 0);
		// After the player reports an error, the service stops its position updates.
		assertFalse(MediaPlayerService.mUpdate);
		click(R.id.imageButton3);
		assertEquals("1 playing", playing());
		// imageButton2 also ends the updates; only mUpdate is checked here, not the player's
		// state.
		click(R.id.imageButton2);
		assertFalse(MediaPlayerService.mUpdate);

		// Volume: the buttons and the bar set the music stream, and the bar follows the buttons.
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		// Starting from 5 makes each button's step of one visible: up gives 6, then down gives 5
		// again.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		player.findViewById(R.id.imageButton6).performClick();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, MusicPlayer.voiceSeekBar.getProgress());
		player.findViewById(R.id.imageButton5).performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A change marked as coming from the user sets the music stream volume directly.
		shadowOf(MusicPlayer.voiceSeekBar).getOnSeekBarChangeListener().onProgressChanged(MusicPlayer.voiceSeekBar, 2, true);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// setProgress reports the change with fromUser false, and the volume stays at 2, so only
		// user moves of the bar change it.
		MusicPlayer.voiceSeekBar.setProgress(9);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Leaving the music gives the audio focus back.
		AudioManager.OnAudioFocusChangeListener focus = service.get();
		service.destroy();
		// Cleared so tearDown does not destroy the same service a second time.
		service = null;
		assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void repeatReplaysTheTrackAndLoopGoesOnToTheNextThenWraps() throws Exception {
		openPlayer();
		// Row 3 is t3.mp3, the last entry, 63000 ms long.
		Devices.tap(player, R.id.listView1, 3);
		deliver();
		click(R.id.imageButton1);
		assertTrue(MediaPlayerService.repeat_flag);
		// 63500 ms runs past the end of the 63000 ms track; with repeat on, the same entry is
		// playing again afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(63500));
		assertEquals("3 playing", playing());

		// imageButton4 turns loop on and, as the assert shows, turns repeat off.
		click(R.id.imageButton4);
		assertTrue(MediaPlayerService.loop_flag && !MediaPlayerService.repeat_flag);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(63500));
		// With loop on, the end of the last entry wraps to entry 0, and the screen's own
		// play_position follows the service.
		assertEquals("0 playing", playing());
		assertEquals(0, MusicPlayer.play_position);

		// A second press turns loop off; 60500 ms passes the end of t0 (60000 ms), and with
		// neither flag set the updates stop.
		click(R.id.imageButton4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60500));
		assertFalse(MediaPlayerService.mUpdate);
	}

	/**
	 * Enters edit mode through MENU_TOOL, marks the given rows by tapping them, deletes them
	 * through MENU_DELETE, then delivers the service commands this causes.
	 */
	void deleteInEditMode(int... rows) {
		shadowOf(player).clickMenuItem(MusicPlayer.MENU_TOOL);
		for (int row : rows)
			Devices.tap(player, R.id.listView1, row);
		shadowOf(player).clickMenuItem(MusicPlayer.MENU_DELETE);
		deliver();
	}

	@Test
	public void deletesAroundThePlayingEntryKeepItsPosition() throws Exception {
		openPlayer();
		Devices.tap(player, R.id.listView1, 3);
		deliver();
		// Entry 3 is playing; deleting rows 1 and 2 leaves t0 and t3, so the playing entry moves
		// from index 3 to 1 and the stored count falls from 4 to 2.
		deleteInEditMode(1, 2);
		assertEquals(2, MusicPlayer.playlist_items.size());
		assertEquals(1, MusicPlayer.play_position);
		assertEquals("t3.mp3", MusicPlayer.playlist_items.get(1).getName());
		assertEquals(2, player.getSharedPreferences("PLAY_LIST", 0).getInt("PLAY_LIST_COUNT", 0));

		// Deleting the playing entry starts the list from its top.
		deleteInEditMode(1);
		// Row 1 was t3, the playing entry; once it is deleted only t0 remains and the position
		// goes back to 0.
		assertEquals(0, MusicPlayer.play_position);
		assertEquals(Arrays.asList("t0.mp3"), Arrays.asList(MusicPlayer.playlist_items.get(0).getName()));
	}

	/**
	 * Reads the screen's player field by reflection; if the field is renamed, getDeclaredField
	 * throws NoSuchFieldException and the test fails.
	 */
	static VideoPlayer player(VideoActivity screen) throws Exception {
		java.lang.reflect.Field f = VideoActivity.class.getDeclaredField("player");
		f.setAccessible(true);
		return (VideoPlayer) f.get(screen);
	}

	@Test
	public void videoPlayer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			list.add("http://127.0.0.1/app/SkyShare/Video/v" + i + ".mp4");
			// Both videos are given 120000 ms, so half the seek bar should come out near 60000 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.get(i)), new ShadowMediaPlayer.MediaInfo(120000, 0));
		}
		// play_index and pro are static on VideoPlayer, so they are reset here or an earlier
		// test's values would carry over.
		VideoPlayer.play_index = 0;
		VideoPlayer.pro = 0;
		org.robolectric.android.controller.ActivityController<VideoActivity> started = Robolectric.buildActivity(
				VideoActivity.class, new Intent(app, VideoActivity.class).putStringArrayListExtra("path", list)).setup();
		// Three seconds of looper time lets any work the screen posts with a delay run before
		// playback is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		VideoActivity screen = started.get();
		assertTrue(player(screen).mediaPlayer.isPlaying());
		// Paused and resumed with its surface kept, the video waits for its button.
		shadowOf(player(screen).mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		started.pause().resume();
		screen.findViewById(R.id.pause).performClick();
		assertTrue(player(screen).mediaPlayer.isPlaying());

		screen.findViewById(R.id.stop).performClick();          // next
		// Two seconds lets the next video open; index 1 and v1 as the data source show that it
		// did.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, VideoPlayer.play_index);
		assertEquals(DataSource.toDataSource(list.get(1)), shadowOf(player(screen).mediaPlayer).getDataSource());
		screen.findViewById(R.id.pause).performClick();
		assertFalse(player(screen).mediaPlayer.isPlaying());
		// A second press resumes playback before the previous button is used.
		screen.findViewById(R.id.pause).performClick();
		screen.findViewById(R.id.play).performClick();          // previous
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, VideoPlayer.play_index);

		View controls = screen.findViewById(R.id.controlview);
		// One ACTION_DOWN at (10, 10) is used for both taps; each tap toggles the controls between
		// invisible and visible.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		screen.findViewById(R.id.surfaceView1).dispatchTouchEvent(touch);
		assertEquals(View.INVISIBLE, controls.getVisibility());
		screen.findViewById(R.id.surfaceView1).dispatchTouchEvent(touch);
		assertEquals(View.VISIBLE, controls.getVisibility());

		SeekBar bar = screen.findViewById(R.id.seekBar1);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax() / 2, true);
		// Both the progress change and the release are sent, as a real drag would send them.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		// Half of 120000 ms is 60000 ms, accepted within 1000 ms.
		assertEquals(60000, player(screen).mediaPlayer.getCurrentPosition(), 1000);
	}

	@Test
	public void aVideoThatCannotBeOpenedLeavesTheButtonsWorking() throws Exception {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(URL + "bad.mp4", URL + "good.mp4"));
		// addException makes opening bad.mp4 throw IOException, while good.mp4 gets a 5000 ms
		// length.
		ShadowMediaPlayer.addException(DataSource.toDataSource(list.get(0)), new java.io.IOException("unsupported"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.get(1)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		VideoPlayer.play_index = 0;
		VideoPlayer.pro = 0;
		VideoActivity screen = Robolectric.buildActivity(VideoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putStringArrayListExtra("path", list)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(player(screen).mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		screen.findViewById(R.id.pause).performClick();
		screen.findViewById(R.id.stop).performClick();          // next
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, VideoPlayer.play_index);
		// Even though the first video failed to open, the pause and next buttons still work: next
		// moves to index 1 and good.mp4 plays.
		assertTrue(player(screen).mediaPlayer.isPlaying());
	}
}
