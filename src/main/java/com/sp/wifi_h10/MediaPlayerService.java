/*
 * Plays the entries of a playlist kept in the "PLAY_LIST" preferences through one MediaPlayer held
 * in a static field, driven by intents whose action means play/pause, stop, or a repeat or loop
 * mode change. The activity reads and writes the same static fields (mp, music_ready, mUpdate,
 * play_position and the two flags), and the service writes straight into the activity's static
 * views. A PLAY on a fresh player loads the entry at play_position and prepares it asynchronously;
 * onPrepared starts playback and a thread that copies the position into the seek bar every half
 * second. When a track completes, the service either stops, replays the same entry (repeat) or
 * moves to the next entry, wrapping to the first (loop).
 */
package com.sp.wifi_h10;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;

import java.io.IOException;

public class MediaPlayerService extends Service implements Runnable,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, View.OnClickListener, AudioManager.OnAudioFocusChangeListener {
	public static final String ACTION_PLAY = "PLAY";
	public static final String ACTION_STOP = "STOP";
	public static final String ACTION_REPEAT_YES = "REPEAT_YES";
	public static final String ACTION_REPEAT_NO = "REPEAT_NO";
	public static final String ACTION_LOOP_YES = "LOOP_YES";
	public static final String ACTION_LOOP_NO = "LOOP_NO";

	/**
	 * Shared with the activity, which treats non-null as a playlist being available; it stays null
	 * when the stored count was zero at creation.
	 */
	public static MediaPlayer mp=null;
	/**
	 * True until the first PLAY, and again after a STOP, a completion or an error; while true,
	 * PLAY loads the entry afresh instead of resuming.
	 */
	private boolean mBoolIsInitial=true;
	/**
	 * Set in onPrepared and cleared on stop, completion, error and destroy; it also keeps the seek
	 * bar thread's loop running.
	 */
	public static boolean music_ready = false;
	Thread syncSeekBarThread;
	public static int play_position;
	static int total_play_items;

	/**
	 * Repeat and loop exclude each other: each YES action clears the other flag.
	 */
	public static boolean repeat_flag = false;
	public static boolean loop_flag = false;
	Uri uri=null;
	/**
	 * True while the screen shows playback running (pause icon); PLAY toggles it, so it decides
	 * between pausing and starting.
	 */
	public static boolean mUpdate=false;
	int total;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// A player left in the static field by an earlier instance is released before a new one is
		// made.
		if (mp != null) {
			mp.reset();
			mp.release();
			mp = null;
		}
		total_play_items = this.getSharedPreferences("PLAY_LIST",
				Context.MODE_PRIVATE).getInt("PLAY_LIST_COUNT", 0);
		// With a stored count of zero, mp stays null; the activity only sends PLAY and STOP when
		// its own count is non-zero.
		if(total_play_items!=0)
			mp = new MediaPlayer();
	}


	@Override
	public void onDestroy() {
		total = 0;
		// Clearing music_ready ends the seek bar thread's loop, and waiting for it to die keeps it
		// from reading mp after the release below.
		if (music_ready) {
			music_ready = false;
			while (syncSeekBarThread.isAlive());
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getAction().equals(ACTION_PLAY)) {
			// Showing playback, so PLAY acts as pause; pause() is only called once the player has
			// been prepared.
			if (mUpdate) {
				MusicPlayer.btn_play_pause
						.setImageResource(R.drawable.music_play);
				if (music_ready) {
					mp.pause();
				} 
				mUpdate = false;
			} else {
				MusicPlayer.btn_play_pause
						.setImageResource(R.drawable.music_pause);
				// A fresh start reads the entry index from the extra, e.g. 2 loads the path stored
				// under "PLAY_LIST_path_2".
				if (mBoolIsInitial) {
					music_ready = false;
					play_position = intent.getIntExtra("play_position", -1);
					playMusic();
					mBoolIsInitial = false;
				} else{
					if(music_ready)
						mp.start();
				}
				mUpdate = true;
			}

		} else if (intent.getAction().equals(ACTION_STOP)) {
			// STOP only acts while the screen shows playback; a paused player is left as it is.
			if (mUpdate) {
				MusicPlayer.btn_play_pause
						.setImageResource(R.drawable.music_play);
				if (music_ready) {
					mp.stop();
				}
				mUpdate = false;

				mBoolIsInitial = true;

				total = 0;
				// A prepared player is stopped and its thread ended, and the next PLAY resets it
				// in playMusic; an unprepared one is replaced by a new player.
				if (music_ready) {
					music_ready = false;
					while (syncSeekBarThread.isAlive());	
				} else {
					mp.release();
					mp = new MediaPlayer();
				}
				MusicPlayer.audioSeekBar.setProgress(0);

			}
		} else if (intent.getAction().equals(ACTION_REPEAT_YES)) {
			repeat_flag = true;

			loop_flag = false;
		} else if (intent.getAction().equals(ACTION_REPEAT_NO)) {
			repeat_flag = false;
		} else if (intent.getAction().equals(ACTION_LOOP_YES)) {
			loop_flag = true;
			repeat_flag = false;
		} else if (intent.getAction().equals(ACTION_LOOP_NO)) {
			loop_flag = false;
		}

		// Not sticky: a restart after the system killed the service would come with no intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * reset() returns the player to idle so a new data source can be set on it.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.reset();
		mBoolIsInitial = true;
		if (!loop_flag && !repeat_flag) {
			MusicPlayer.audioSeekBar.setProgress(0);
			MusicPlayer.btn_play_pause.setImageResource(R.drawable.music_play);
			mUpdate = false;
		} else {
			if (loop_flag) {
				// Loop moves to the next index and wraps, e.g. with 3 items position 2 becomes 3
				// and then 0; repeat keeps the same index.
				play_position++;
				if (play_position >= total_play_items) {
					play_position = 0;
				}
				MusicPlayer.play_position = play_position;
				MusicPlayer.Refresh_playlist();
			}
			music_ready = false;
			SharedPreferences PlayListData = this.getSharedPreferences(
					"PLAY_LIST", Context.MODE_PRIVATE);
			uri = Uri.parse(PlayListData.getString(
					"PLAY_LIST" + "_path_" + play_position, ""));
			// Playback restarts in onPrepared, which also starts a new seek bar thread. An entry
			// that can't be set leaves the player idle and the screen stopped, so PLAY tries it
			// again.
			if (setSource(uri)) {
				mp.prepareAsync();
				mBoolIsInitial = false;
				mUpdate = true;
			} else {
				MusicPlayer.btn_play_pause.setImageResource(R.drawable.music_play);
				mUpdate = false;
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The player goes back to idle and stays in use; the screen shows it stopped, and the
		// next PLAY starts the entry again.
		mp.reset();
		music_ready = false;
		mUpdate = false;
		mBoolIsInitial = true;
		MusicPlayer.btn_play_pause.setImageResource(R.drawable.music_play);
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		music_ready = true;

		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(this,
		        // Use the music stream.
		        AudioManager.STREAM_MUSIC,
		        // Request permanent focus.
		        AudioManager.AUDIOFOCUS_GAIN);

		// Without focus, playback still starts but at a tenth of full volume.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mp.setVolume(0.1f, 0.1f);
		}
		
		mp.seekTo(0);
		MusicPlayer.audioSeekBar.setMax(MediaPlayerService.mp.getDuration());
		MusicPlayer.audioSeekBar.setProgress(0);
		MusicPlayer.audioSeekBar.setEnabled(true);
		MusicPlayer.play_time.setText(Calculate_TrackTime(0));
		// A duration of 0 leaves the remaining-time text unchanged.
		if (MediaPlayerService.mp.getDuration() != 0) {
			MusicPlayer.remainder_time.setText("-"
					+ Calculate_TrackTime(MediaPlayerService.mp.getDuration()));
		}
		mp.start();

		// A new thread starts for each prepared track; it runs while music_ready is true and mp is
		// non-null.
		syncSeekBarThread = new Thread(this);
		syncSeekBarThread.start();
	}

	/**
	 * Formats milliseconds as mm:ss, as hh:mm:ss from one hour, and as dd:hh:mm:ss from one day;
	 * under one second gives "00:00". Example: 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s,
	 * giving "01:02:05".
	 */
	public String Calculate_TrackTime(int totalmediaDuration_ms) {
		String track_Length = "00:00";
		String format="%02d";
		int currentDuration = totalmediaDuration_ms / 1000;
		if (currentDuration != 0) {
			int second = currentDuration % 60;
			int minute = currentDuration / 60 % 60;
			int hour = currentDuration / (60 * 60) % 24;
			int day = currentDuration / (60 * 60 * 24);
			if(day>0){
				track_Length = String.format(format, day) + ":" + String.format(format, hour)
						+ ":" + String.format(format, minute) + ":" + String.format(format, second);
			}else{
				if (hour > 0) {
					track_Length = String.format(format, hour) + ":"
							+ String.format(format, minute) + ":" + String.format(format, second);
				} else {
					track_Length = String.format(format, minute) + ":" + String.format(format, second);
				}
		}
		}
		return track_Length;
	}

	@Override
	public void run() {
		int CurrentPosition = 0;
		// Each pass sleeps 500 ms first, then updates only while the screen shows playback and the
		// player is playing, so a paused position is not pushed; an interruption is printed and
		// the loop goes on.
		while (music_ready && mp != null) {
			try {
				Thread.sleep(500);
				if(mUpdate && mp != null && mp.isPlaying()){
				CurrentPosition = mp.getCurrentPosition();
				MusicPlayer.audioSeekBar.setProgress(CurrentPosition);
				MusicPlayer.voiceSeekBar.setProgress(MusicPlayer.audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the data source and listeners on the current player, which callers have reset first;
	 * returns false if any of the four caught exceptions occurs, so the caller skips preparing.
	 */
	public boolean setSource(Uri uri) {
		boolean flag = false;
		try {
			mp.setDataSource(this, uri);
			mp.setOnPreparedListener(this);
			mp.setOnErrorListener(this);
			mp.setOnCompletionListener(this);
			flag = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Reads the path at play_position (a missing key gives an empty string), refreshes the list,
	 * then resets and prepares the player; prepareAsync returns at once and onPrepared does the
	 * rest, while a caught exception is only printed and leaves music_ready false.
	 */
	public void playMusic() {
		SharedPreferences PlayListData = this.getSharedPreferences("PLAY_LIST",
				Context.MODE_PRIVATE);
		uri = Uri.parse(PlayListData.getString("PLAY_LIST" + "_path_"
				+ play_position, ""));

		MusicPlayer.Refresh_playlist();
		music_ready = false;
		try {
			mp.reset();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDataSource(this, uri);
			mp.setOnPreparedListener(this);
			mp.setOnErrorListener(this);
			mp.setOnCompletionListener(this);
			mp.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		 if (mp != null) {
		    switch (focusChange) {
			// Both transient losses pause playback; the can-duck case does not lower the volume
			// instead.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			    // Lost focus for a short time: pause playback, but keep
			    // the media player because playback is likely to resume.
			    if (mp.isPlaying()){
			    	mp.pause();
			    }
			    break;

			// A permanent loss stops the service, whose onDestroy releases the player and gives up
			// focus.
			case AudioManager.AUDIOFOCUS_LOSS:
			    stopSelf();
			    break;

			case AudioManager.AUDIOFOCUS_GAIN:
			    // Only playback that the user left playing starts again.
			    if (mUpdate && music_ready)
			    	mp.start();
			    break;

			default:
			    break;
			}
		    }
	}
}
