/*
 * Shows the stored playlist, sends play, stop, repeat and loop presses to MediaPlayerService as
 * intents, and lets the user select and delete entries. Its views, adapter and position are static
 * so that the service can update the seek bar, the times, the play button and the list directly;
 * on creation it reads the service's static state back to restore the seek bar and button icons.
 * The playlist is a count plus indexed path and name keys in the "PLAY_LIST" preferences; the list
 * is rebuilt from there, and a delete rewrites the keys without gaps through a temporary
 * preferences file. An options menu switches the adapter into an edit mode, in which item clicks
 * toggle checkboxes and the Select all and Delete items swap visibility with the selection.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayer extends Activity implements
MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
MediaPlayer.OnCompletionListener, View.OnClickListener   {
	/**
	 * Static so the service can write to them; they are assigned anew each time the activity is
	 * created.
	 */
	static SeekBar audioSeekBar, voiceSeekBar;
	static TextView play_time, remainder_time;
	private Intent intent;
	/**
	 * Static list refilled from the preferences by extractPlayList and shown through
	 * playlist_adapter.
	 */
	static List<playlist_info> playlist_items=new ArrayList<playlist_info>();
	ImageButton btn_play_stop, btn_repeatplay,
			btn_loopplay, btn_voicedecrease, btn_voiceincrease;
	static ImageButton btn_play_pause;
	static PlaylistAdapter playlist_adapter;
	ListView playlist_ListView;
	/**
	 * Index of the current entry; copied from the service on creation and written back to it after
	 * a delete.
	 */
	static int play_position;
	/**
	 * Item ids for the options menu; the items are also reached by index 0, 1 and 2 through
	 * m_Menu, in the order they are added.
	 */
	protected static final int MENU_TOOL = Menu.FIRST;
	protected static final int MENU_SELECT_ALL = Menu.FIRST + 1;
	protected static final int MENU_DELETE = Menu.FIRST + 2;
	/**
	 * Stored count read on creation and updated by a delete; the play and stop buttons do nothing
	 * while it is zero.
	 */
	int total_play_items;
	
	/**
	 * Set in onCreateOptionsMenu; the click and menu handlers change item titles and visibility
	 * through it.
	 */
	private Menu m_Menu = null;
	public static AudioManager audioMgr;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicplayer);
		findViewById(R.id.mainlayout).setBackgroundColor(android.graphics.Color.GRAY);
		audioSeekBar = (SeekBar) this.findViewById(R.id.seekBar1); 
		voiceSeekBar = (SeekBar) this.findViewById(R.id.seekBar2);
		play_time = (TextView) this.findViewById(R.id.textView7);
		remainder_time = (TextView) this.findViewById(R.id.textView8);
		
		// The adapter must exist before the notifyDataSetChanged call below.
		show_item_list();
 
		total_play_items  = this.getSharedPreferences("PLAY_LIST", MODE_PRIVATE).getInt("PLAY_LIST_COUNT", 0);
		
		// A non-null player means the service was created with a non-empty playlist, so its
		// position is adopted.
		if(MediaPlayerService.mp != null){
			play_position = MediaPlayerService.play_position;
			playlist_adapter.notifyDataSetChanged();
		}
		else
			play_position = 0;

		btn_repeatplay = (ImageButton) findViewById(R.id.imageButton1);
		btn_play_stop = (ImageButton) findViewById(R.id.imageButton2);
		btn_play_pause = (ImageButton) findViewById(R.id.imageButton3);
		btn_loopplay = (ImageButton) findViewById(R.id.imageButton4);
		btn_voicedecrease = (ImageButton) findViewById(R.id.imageButton5);
		btn_voiceincrease = (ImageButton) findViewById(R.id.imageButton6);

		btn_repeatplay.setOnClickListener(this);
		btn_play_stop.setOnClickListener(this);
		btn_play_pause.setOnClickListener(this);
		btn_loopplay.setOnClickListener(this);
		btn_voicedecrease.setOnClickListener(this);
		btn_voiceincrease.setOnClickListener(this);
		audioSeekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());

		audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
	    voiceSeekBar.setOnSeekBarChangeListener(new voiceBarChangeEvent());
	    voiceSeekBar.setMax(audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    voiceSeekBar.setProgress(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
	    
	    if(MediaPlayerService.mp != null){
	    	// Duration and position are only read once the player is prepared.
	    	if(MediaPlayerService.music_ready){
	    		audioSeekBar.setMax(MediaPlayerService.mp.getDuration());
	    		audioSeekBar.setProgress(MediaPlayerService.mp.getCurrentPosition());
	    	}
	      
	    	if(MediaPlayerService.repeat_flag){
	    		btn_repeatplay.setImageResource(R.drawable.music_replay1);
	    	}
	    	if(MediaPlayerService.loop_flag){
	    		btn_loopplay.setImageResource(R.drawable.music_loop1);
	    	}
	    	if(MediaPlayerService.mUpdate){
	    		btn_play_pause.setImageResource(R.drawable.music_pause);
	    	}
	    	
	    }
	    
	    intent=this.getIntent();
		// Returns RESULT_OK with the launching intent to whatever started this activity.
		this.setResult(RESULT_OK, intent);
	}
	
//set ListView
	public void show_item_list() {
				// An exception here is printed, leaving the list and adapter as far as they were
				// set up.
				try{
					extractPlayList();

					playlist_ListView = (ListView) findViewById(R.id.listView1);

					playlist_adapter = new PlaylistAdapter(this,playlist_items);
					playlist_ListView.setAdapter(playlist_adapter);
					playlist_ListView.setOnItemClickListener(playlist_listview);
				} catch (Exception e) {
					e.printStackTrace();
		}
	}
	
	public void extractPlayList(){
		// Clearing first keeps repeated calls from adding the entries twice; each entry pairs a
		// stored path with its name.
		playlist_items.clear();
		SharedPreferences PlayListData = this.getSharedPreferences("PLAY_LIST",Context.MODE_PRIVATE);
		int count = PlayListData.getInt("PLAY_LIST_COUNT", 0);
		for (int i = 0; i < count ; i++) {
			playlist_items.add(new playlist_info(PlayListData.getString("PLAY_LIST" + "_path_" + i, ""), PlayListData.getString("PLAY_LIST" + "_name_" + i, "")));	
		}
	}

//select items in edit mode, otherwise play the chosen item

	private AdapterView.OnItemClickListener playlist_listview = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
					// In edit mode a click toggles the row's checkbox instead of playing.
					if (playlist_adapter.isFlag()) {

						PlaylistAdapter.ViewHolder vHolder = (PlaylistAdapter.ViewHolder) view
								.getTag();
						vHolder.checkBox.toggle();
						playlist_adapter.isSelected.put(position, vHolder.checkBox.isChecked());
						// Finds the first selected index; reaching the list size means none is
						// selected, e.g. 3 items with none checked ends at i = 3, which shows
						// Select all and hides Delete, and any selection does the reverse.
						int i=0;
		    			for(i=0;i<playlist_items.size();i++){
		    				if(playlist_adapter.isSelected.get(i)){
		    					break;
		    				}		
		    			}

		    			if(i==playlist_items.size()){
		    				MenuItem temp = m_Menu.getItem(1);
		    				temp.setVisible(true);
		    				temp = m_Menu.getItem(2);
		    				temp.setVisible(false); 
		    			}else{
		    				MenuItem temp = m_Menu.getItem(1);
		    				temp.setVisible(false);
		    				temp = m_Menu.getItem(2);
		    				temp.setVisible(true); 
		    			}

					} else {	
						Intent intent=new Intent(MusicPlayer.this,MediaPlayerService.class);
						// STOP goes first when a player exists; if it was playing, this puts the
						// service back in its initial state, so the PLAY that follows loads the
						// clicked position.
						if(MediaPlayerService.mp != null){
							intent.setAction(MediaPlayerService.ACTION_STOP);
							startService(intent);
						}
						play_position=position;
						intent.setAction(MediaPlayerService.ACTION_PLAY);
						intent.putExtra("play_position", play_position);
						startService(intent);
					}
		}
	};

    @Override
    public void onDestroy() {
    	// The adapter is static and outlives the activity, so edit mode is switched off here.
    	playlist_adapter.setFlag(false);
    	super.onDestroy(); 
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton1:
			Intent intent=new Intent(this,MediaPlayerService.class);
			// The icon follows the service's flag before the toggle; turning repeat on also shows
			// loop as off, as the service clears loop_flag.
			if(MediaPlayerService.repeat_flag){
				intent.setAction(MediaPlayerService.ACTION_REPEAT_NO);
				btn_repeatplay.setImageResource(R.drawable.music_replay);
			}else{
				intent.setAction(MediaPlayerService.ACTION_REPEAT_YES);
				btn_repeatplay.setImageResource(R.drawable.music_replay1);
				btn_loopplay.setImageResource(R.drawable.music_loop);
			}
			startService(intent);
			break;
		case R.id.imageButton2:
			if(total_play_items!=0){
			intent=new Intent(this,MediaPlayerService.class);
			intent.setAction(MediaPlayerService.ACTION_STOP);
			startService(intent);
			}
			break;
		case R.id.imageButton3:
			if(total_play_items!=0){
			intent=new Intent(this,MediaPlayerService.class);
			intent.setAction(MediaPlayerService.ACTION_PLAY);
			// The service reads this position only when it starts a fresh load.
			intent.putExtra("play_position", play_position);
			startService(intent);
			}
			break;
		case R.id.imageButton4:
			intent=new Intent(this,MediaPlayerService.class);
			if(MediaPlayerService.loop_flag){
				intent.setAction(MediaPlayerService.ACTION_LOOP_NO);
				btn_loopplay.setImageResource(R.drawable.music_loop);
			}else{
				intent.setAction(MediaPlayerService.ACTION_LOOP_YES);
				btn_loopplay.setImageResource(R.drawable.music_loop1);
				btn_repeatplay.setImageResource(R.drawable.music_replay);
			}
			startService(intent);
			break;
		case R.id.imageButton5:
			adjustVolume(false);
			break;
		case R.id.imageButton6:
			adjustVolume(true);
			break;
		default:
			break;
		}
	}
	/**
	 * Moves the music stream one step with no flags, so no system volume UI is shown, then reads
	 * the level back so the bar matches it.
	 */
	public void adjustVolume(boolean up) { 
	        if (up)            // Up 
	        	audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
		               AudioManager.ADJUST_RAISE,
		               0);
	        else               // Down  
	        	audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
	        			AudioManager.ADJUST_LOWER,
	        			0);
	        voiceSeekBar.setProgress(audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC));
	    } 
	
	/**
	 * Static so the service can refresh the list; it needs the adapter built in onCreate.
	 */
	public static void Refresh_playlist(){
		playlist_adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		m_Menu = menu;

		menu.add(0, MENU_TOOL, 0, getResources().getText(
				R.string.msg_tool));
		menu.add(0, MENU_SELECT_ALL, 0, getResources().getText(
				R.string.msg_selectall));
		menu.add(0, MENU_DELETE, 0,
				getResources().getText(R.string.msg_delete));

	    // Select all and Delete stay hidden until edit mode is entered.
	    MenuItem temp = m_Menu.getItem(1);
	    temp.setVisible(false); 
	    temp = m_Menu.getItem(2);
	    temp.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TOOL:{
			MenuItem temp = m_Menu.getItem(0);
			// Leaving edit mode restores the title and hides both selection items.
			if (playlist_adapter.isFlag()) {
				playlist_adapter.setFlag(false);
				
				temp.setTitle(getResources().getText(R.string.msg_tool));
				
			    temp = m_Menu.getItem(1);
			    temp.setVisible(false);
			    
			    temp = m_Menu.getItem(2);
			    temp.setVisible(false); 
			} else {
				// Entering edit mode clears every selection; Delete stays hidden until an item is
				// checked.
				playlist_adapter.setFlag(true);

			    temp.setTitle(getResources().getText(R.string.msg_cancel));
	    		
			    temp = m_Menu.getItem(1);
			    temp.setVisible(true);
			    
	    		for(int i=0;i<playlist_items.size();i++){
	    			playlist_adapter.isSelected.put(i, false);
	    		}
			}
			playlist_adapter.notifyDataSetChanged();
			}
			break;
		case MENU_SELECT_ALL:{
			// Marks every entry, so Select all is hidden and Delete is shown.
			for(int i=0;i<playlist_items.size();i++){
				playlist_adapter.isSelected.put(i, true);
			}

		    MenuItem temp = m_Menu.getItem(1);
		    temp.setVisible(false);
		    temp = m_Menu.getItem(2);
		    temp.setVisible(true);
			playlist_adapter.notifyDataSetChanged();
			}
			break;
		case MENU_DELETE: {
					Intent intent=new Intent(this,MediaPlayerService.class);

					// Playback is stopped before the stored list is rewritten.
					intent.setAction(MediaPlayerService.ACTION_STOP);
					startService(intent);

					SharedPreferences PlayListData = getSharedPreferences("PLAY_LIST",Context.MODE_PRIVATE);
					int count = PlayListData.getInt("PLAY_LIST_COUNT", 0);
					int temp_count=0;
					// The playing entry as it was before any delete, so each selected entry is
					// compared with the same position.
					int playing=play_position;
					
					SharedPreferences PlayListtemp = getSharedPreferences("PLAY_LIST_temp",Context.MODE_PRIVATE);
					PlayListtemp.edit().clear().commit();
					// copy the unselected entries into a temporary list, compacting the indices
					for (int i = 0; i < count ; i++) {
						if(playlist_adapter.isSelected.get(i)){
							if(playing>i)
								play_position--;
							else if(playing==i)
								play_position=0;
						}else{
							PlayListtemp.edit().putString("PLAY_LIST" + "_path_" + temp_count, PlayListData.getString("PLAY_LIST" + "_path_" + i, "")).commit();
							PlayListtemp.edit().putString("PLAY_LIST" + "_name_" + temp_count, PlayListData.getString("PLAY_LIST" + "_name_" + i, "")).commit();
							temp_count++;
						}
					}
					// Clearing drops the old count and any keys past the new end; the count is
					// written again below.
					PlayListData.edit().clear().commit();
					for (int i = 0; i < temp_count ; i++) {
						PlayListData.edit().putString("PLAY_LIST" + "_path_" + i, PlayListtemp.getString("PLAY_LIST" + "_path_" + i, ""))
										           .putString("PLAY_LIST" + "_name_" + i, PlayListtemp.getString("PLAY_LIST" + "_name_" + i, ""))
										           .commit();
					}
					total_play_items=temp_count;
					PlayListtemp.edit().clear().commit();

					// An empty list sends the service back to index 0.
					if(total_play_items!=0){
						MediaPlayerService.play_position=play_position;
					}else{
						MediaPlayerService.play_position=0;
					}
					
					PlayListData.edit().putInt("PLAY_LIST_COUNT", total_play_items)
					.commit();
					// Reloads the list and builds a new adapter from the rewritten preferences.
					show_item_list();
		    	    
					// The service's count is updated so loop mode wraps within the new size.
					MediaPlayerService.total_play_items=temp_count;
					
					// A delete always ends edit mode and resets the menu to its normal state.
					playlist_adapter.setFlag(false);
					
					MenuItem temp = m_Menu.getItem(0);	
					temp.setTitle(getResources().getText(R.string.msg_tool));
				
				    temp = m_Menu.getItem(1);
				    temp.setVisible(false);
				    temp = m_Menu.getItem(2);	   
				    temp.setVisible(false);
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}
}
