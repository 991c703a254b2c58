/*
 * Plays the video paths passed in the intent extra "path" through a VideoPlayer built on a
 * MediaPlayer, a SurfaceView, the seek bar and two text views. The current track is kept in the
 * static VideoPlayer.play_index, so the back and next buttons, onRestart and onResume all share
 * it. Playback starts 300 ms after creation, pauses in onPause and is reloaded in onRestart and
 * onResume. Dragging the seek bar seeks only when the drag ends. Touching the video hides or shows
 * the control bar.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class VideoActivity extends Activity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener,View.OnTouchListener{

	public MediaPlayer mediaPlayer;
	private VideoPlayer player;
	private SurfaceView surfaceview;
	private ArrayList<String> play_list = new ArrayList<String>();
	private int position = 0;
	private int index = 0;
	private boolean view_flag = true;
	private Button bt_back;
	private Button bt_pause;
	private Button bt_next;
	private LinearLayout li;
	private Intent intent;
	private TextView text1;
	private TextView text2;
	private SeekBar seekbar;
	/**
	 * Target position in milliseconds, computed in onProgressChanged and applied in
	 * onStopTrackingTouch.
	 */
	private int progress;//记录进度条数字
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Keeps the screen awake while this activity's window is shown.
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	setContentView(R.layout.videoplayer);
	surfaceview = (SurfaceView)this.findViewById(R.id.surfaceView1);
	seekbar  = (SeekBar) this.findViewById(R.id.seekBar1); 
	seekbar.setOnSeekBarChangeListener(this);
	surfaceview.setOnTouchListener(this);
	li = (LinearLayout)findViewById(R.id.controlview);
	text1 = (TextView)findViewById(R.id.textView1);
	text2 = (TextView)findViewById(R.id.textView2);
	bt_back = (Button)findViewById(R.id.play);
	bt_pause = (Button)findViewById(R.id.pause);
	bt_next = (Button)findViewById(R.id.stop);
	
	// The buttons with the ids play and stop show previous and next icons, and onClick treats them
	// as previous and next.
	bt_back.setBackgroundResource(android.R.drawable.ic_media_previous);
	bt_pause.setBackgroundResource(android.R.drawable.ic_media_pause);
	bt_next.setBackgroundResource(android.R.drawable.ic_media_next);
	
	bt_back.setOnClickListener(this);
	bt_pause.setOnClickListener(this);
	bt_next.setOnClickListener(this);

	// 获取传过来的ArrayList<String>数组,为播放列表
	play_list = this.getIntent().getStringArrayListExtra("path");
	// The posted runnable runs on the main thread after onCreate returns, so player, created
	// below, is set by then.
	delayTimer.postDelayed(delaySkyShare, 300);
	mediaPlayer = new MediaPlayer(); 
	player = new VideoPlayer(mediaPlayer, surfaceview,seekbar,play_list,text1,text2);	
	//返回message
	intent = this.getIntent();
	// The caller gets RESULT_OK with its own intent back when this activity finishes.
	this.setResult(RESULT_OK, intent);
	}
	
	public Handler delayTimer = new Handler();
	public Runnable delaySkyShare = new Runnable() {	
		public void run(){
			player.playUrl(play_list.get(VideoPlayer.play_index));
		}
	};
	
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.play:
			player.back(); //上一首
			break;
		case R.id.pause:
			player.pause();	
			break;
		case R.id.stop:
			player.next();	//下一首			
			break;
		default:
			break;
		}	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Scales bar units to milliseconds, e.g. max 100, duration 200000 and progress 25 give
		// 25*200000/100 = 50000.
		this.progress = progress * player.mediaPlayer.getDuration() / seekBar.getMax();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking once on release avoids a seek for every step of a drag.
		player.mediaPlayer.seekTo(progress);
	}

	@Override
	protected void onDestroy(){
	Log.i("player","OnDestory..");	
	super.onDestroy();
	}

	@Override
	protected void onRestart(){
	Log.i("player","onRestart..");
	Log.i("position", position + " index:"+index);
	// The player may have changed track with next or back, so the index is read again from the
	// shared static.
	index=VideoPlayer.play_index;
	player.playUrl(play_list.get(index));
	super.onRestart();
	}

	@Override
	protected void onPause(){	
	Log.i("player","onPause..");
	// The position and index are saved before pausing, so onResume can restart the same track. A
	// paused player can also be started again with the pause button.
	position = VideoPlayer.pro;	
	index=VideoPlayer.play_index;
	// The player is paused only if it is playing.
	if(player.getMediaPlayer().isPlaying()){
	player.getMediaPlayer().pause();	
	}
	super.onPause();
	}

	@Override
	protected void onStop(){
	Log.i("player","onStop..");
	super.onStop();
	}

	@Override
	protected void onResume(){
	Log.i("onResume",VideoPlayer.pro + " index:"+ index);
	// The track is reloaded only when the shared VideoPlayer.pro is above zero and a play list
	// arrived; index is 0 until onPause or onRestart sets it.
	if(VideoPlayer.pro > 0&&play_list !=null){
	player.playUrl(play_list.get(index));
	}
	super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// view_flag is true while the controls are visible; INVISIBLE keeps their space in the
		// layout.
		if(view_flag){
			li.setVisibility(View.INVISIBLE);
			view_flag = false;
		}else{
			li.setVisibility(View.VISIBLE);
			view_flag = true;
		}
		
		// Returning false leaves the touch unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}
}
