/*
 * Plays a list of media entries one after another on a SurfaceView through one MediaPlayer, and
 * keeps a SeekBar and two TextViews in step with playback. Each playUrl call prepares the entry at
 * the static play_index synchronously, then seeks and starts it. It stores the duration in total
 * and starts a new thread that posts a message to handleProgress once a second while total is
 * nonzero. Switching entries (next, back, onCompletion) and surface teardown each set total to 0,
 * spin until that thread ends, then release the player and set it to null. pro and play_index are
 * static, so a position saved when the surface goes away can be used by a later instance.
 */
package com.sp.wifi_h10;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;

public class VideoPlayer implements Runnable, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
	private int videoWidth;
	private int videoHeight;
	public MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private SeekBar skbProgress;
	private Thread seekbarThread = new Thread(this);
	public static boolean flag = false;
	/**
	 * Duration in milliseconds of the current entry. Any nonzero value keeps run looping, and
	 * writing 0 is how the other methods stop that loop; volatile lets the loop see a write made
	 * on another thread.
	 */
	private volatile int total = 0;
	private ArrayList<String> play_list = new ArrayList<String>();
	private TextView text1;
	private TextView text2;
	/**
	 * Playback position in milliseconds, saved by surfaceDestroyed and used as the start point by
	 * playUrl(String).
	 */
	public static int pro = 0;
	/**
	 * Index into play_list of the entry that playUrl loads; it is static, so all instances share
	 * it.
	 */
	public static int play_index = 0;

	/**
	 * Registers this object for surface callbacks and for completion events on the passed player.
	 * play_list is kept as the same list object, not a copy, so later changes the caller makes to
	 * it are seen here.
	 */
	public VideoPlayer(MediaPlayer mediaplayer, SurfaceView sv, SeekBar skb,
			ArrayList<String> play_list, TextView text1, TextView text2) {
		this.mediaPlayer = mediaplayer;
		this.skbProgress = skb;
		surfaceHolder = sv.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mediaPlayer.setOnCompletionListener(this);
		this.play_list = play_list;
		this.text1 = text1;
		this.text2 = text2;
	}

	@Override
	public void run() {
		// Posts one progress message per second until total becomes 0. Skipping while the bar is
		// pressed keeps a drag by the user from being overwritten.
		while (total != 0) {
			try {
				if (mediaPlayer != null) {
					if (!skbProgress.isPressed()) {
						handleProgress.sendEmptyMessage(0);
					}
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
				return;
			}
			if (mediaPlayer != null) {
				if (!skbProgress.isPressed()) {
					handleProgress.sendEmptyMessage(0);

				}
			}
		}
	};

	public void play() {
		mediaPlayer.start();
	}

	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs
	 * VideoPlayer, and every view update requested from run happens there.
	 */
	Handler handleProgress = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mediaPlayer != null) {
				int position = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();

				if (duration > 0) {
					// Scales the position to the bar's range. For example, max 100, position 30000
					// ms and duration 120000 ms give 100*30000/120000 = 25. The duration > 0 test
					// avoids dividing by zero before a duration is known.
					long pos = skbProgress.getMax() * position / duration;
					skbProgress.setProgress((int) pos);
					text1.setText(TimeFormat(position));
				}
			}
		};

	};

	/**
	 * The source is the play_list entry at play_index, which is prepared synchronously, shown in
	 * text2 with its length, seeked to pro and started. A newly made player gets the completion
	 * listener again, because the constructor set it only on the first player.
	 */
	public void playUrl(String videoUrl) {
		try {
			if (mediaPlayer == null) {
				Log.e("playUrl", "1:" + pro + " index:" + play_index);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setDataSource(this.play_list.get(play_index));
				mediaPlayer.prepare();// 准备
				text2.setText(TimeFormat(mediaPlayer.getDuration()));
				mediaPlayer.seekTo(pro);
				mediaPlayer.start();// 开始

			} else {
				Log.e("playUrl", "2:" + pro + " index:" + play_index);
				mediaPlayer.reset();

				mediaPlayer.setDataSource(this.play_list.get(play_index));

				mediaPlayer.prepare();// 准备
				text2.setText(TimeFormat(mediaPlayer.getDuration()));
				mediaPlayer.seekTo(pro);

				mediaPlayer.start();// 开始
				Log.e("Time", "" + mediaPlayer.getDuration());
			}
			// Set before the thread starts, so its first loop test sees a nonzero duration. If
			// prepare throws, control jumps to the catch blocks and no thread is started.
			total = mediaPlayer.getDuration();
			seekbarThread = new Thread(this);
			seekbarThread.start();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Works like playUrl(String) but seeks to the given position instead of pro, and a newly made
	 * player is also attached to the surface with setDisplay. next, back and onCompletion reach
	 * the first branch because they null the player first.
	 */
	public void playUrl(String videoUrl, int position) {
		try {
			if (mediaPlayer == null) {
				Log.e("playUrl", "3:" + pro);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setDataSource(this.play_list.get(play_index));
				mediaPlayer.prepare();// 准备
				text2.setText(TimeFormat(mediaPlayer.getDuration()));
				mediaPlayer.seekTo(position);
				mediaPlayer.start();// 开始

			} else {
				Log.e("playUrl", "4:" + pro);
				mediaPlayer.reset();
				mediaPlayer.setDataSource(this.play_list.get(play_index));
				mediaPlayer.prepare();// 准备
				text2.setText(TimeFormat(mediaPlayer.getDuration()));
				mediaPlayer.seekTo(position);
				mediaPlayer.start();// 开始
			}
			total = mediaPlayer.getDuration();
			seekbarThread = new Thread(this);
			seekbarThread.start();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Does nothing on the last entry. Otherwise it moves play_index forward and plays the new
	 * entry from its start.
	 */
	public void next() {
		if (play_index < play_list.size() - 1) {
			play_index++;
			// An entry that failed to open never played, so only a playing one is stopped.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				mediaPlayer.stop();
			}
			// Clearing total ends the loop in run, and the empty loop below waits until that
			// thread has finished, so it is gone before the player is released and replaced.
			total = 0;
			while (seekbarThread.isAlive()) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
			skbProgress.setSecondaryProgress(0);
			// mediaPlayer is null here, so playUrl builds a fresh player, attaches it to the
			// surface and starts it at 0.
			playUrl(this.play_list.get(play_index), 0);
		}
	}

	/**
	 * Mirror of next: does nothing on the first entry, otherwise steps back one entry and plays it
	 * from 0.
	 */
	public void back() {
		if (play_index > 0) {
			play_index--;
			// An entry that failed to open never played, so only a playing one is stopped.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				mediaPlayer.stop();
			}
			total = 0;
			while (seekbarThread.isAlive()) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
			skbProgress.setSecondaryProgress(0);
			playUrl(this.play_list.get(play_index), 0);
		}
	}

	/**
	 * Toggles playback: pauses a playing player and resumes one that is not playing.
	 */
	public void pause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			try {
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				// The entry failed to open, so there is nothing to start.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ends playback and frees the player. The null check lets it be called again after the player
	 * has been released.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			mediaPlayer.stop();
			mediaPlayer.seekTo(0);

			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.e("mediaPlayer", "surface changed");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e("mediaPlayer", "surface created");
		try {
			// Attaches the current player to the new surface and routes buffering and prepared
			// events here. Failures, such as there being no player yet, are logged instead of
			// thrown.
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("mediaPlayer", "surface destroyed");
		// Saves the position into pro so that a later playUrl(String) resumes at the same point.
		pro = mediaPlayer.getCurrentPosition();
		// Both branches stop the progress thread the same way and release the player; only a
		// playing player is paused and stopped first.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.stop();
			total = 0;
			while (seekbarThread.isAlive()) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		} else {
			total = 0;
			while (seekbarThread.isAlive()) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		Log.e("mediaPlayer", "onPrepared");
		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
		// Starts only when the stream reports a nonzero width and height.
		if (videoHeight != 0 && videoWidth != 0) {
			player.start();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int bufferingProgress) {
		// Shows the buffered percentage as the bar's secondary progress; currentProgress is
		// computed only for the log line.
		skbProgress.setSecondaryProgress(bufferingProgress);
		int currentProgress = skbProgress.getMax()
				* mediaPlayer.getCurrentPosition()
				/ mediaPlayer.getDuration();
		Log.e(currentProgress + "% play", bufferingProgress + "% buffer");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e("finish", "onCompletion");
		// On any entry but the last, advances play_index and plays the next entry from 0, using
		// the same teardown as next.
		if (play_index < play_list.size() - 1) {
			Log.e("onCompletion", "enter" + play_index);
			play_index++;
			mediaPlayer.pause();
			mediaPlayer.stop();
			total = 0;
			while (seekbarThread.isAlive()) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
			skbProgress.setSecondaryProgress(0);
			playUrl(this.play_list.get(play_index), 0);

		} else {
			// After the last entry, the surface teardown is run directly and the whole process
			// exits.
			Log.e("finish", "exit");
			surfaceDestroyed(surfaceHolder);
			System.exit(0);

		}
	}

	/**
	 * Turns milliseconds into zero-padded hh:mm:ss and drops the part below one second. For
	 * example, 3725000 ms is 3725 s, which gives 1 hour; the remaining 125 s give 2 minutes and 5
	 * seconds, so the result is "01:02:05". Hours are not capped, so 100 hours prints as "100".
	 */
	public String TimeFormat(long time) {

		int h_time = 0;
		int m_time = 0;
		int s_time = 0;

		String strTime = "";
		String strTemp;

		// 将long型的长整数转换为秒钟数值 hh:mm:ss
		long total_time = time / 1000;
		// 计算小时，秒钟大于3600则进位
		if (total_time >= 3600) {
			h_time = (int) (total_time / 3600);
			total_time = total_time % 3600;
		}

		// 取得分钟数目
		if (total_time >= 60 && total_time < 3600) {
			m_time = (int) (total_time / 60);
			total_time = total_time % 60;
		}
		// 取得秒钟
		if (total_time >= 0 && total_time < 60) {
			s_time = (int) total_time;
		}

		strTemp = String.format("%02d", h_time);
		strTime = strTime + strTemp + ":";

		strTemp = String.format("%02d", m_time);
		strTime = strTime + strTemp + ":";

		// 输出时间
		strTemp = String.format("%02d", s_time);
		strTime = strTime + strTemp;

		return strTime;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Replaces the player without registering listeners or a display on it.
	 */
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

}
