/*
 * Listener for the volume SeekBar that writes the bar's progress straight into the music stream
 * volume through MusicPlayer's static audioMgr. It does nothing while that field is null and
 * ignores the start and end of a drag.
 */
package com.sp.wifi_h10;

import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * The volume bar: its max is the music stream's max volume, and a user's move sets that volume.
 */
class voiceBarChangeEvent implements SeekBar.OnSeekBarChangeListener{
	  @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
  			// The bar is also set from code to follow the volume; only the user's move changes it.
  			if(fromUser && MusicPlayer.audioMgr!=null){
  				// A flags value of 0 changes the volume without showing the system volume panel or
  				// playing a sound.
  				MusicPlayer.audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
  			}
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {	
      }	
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
}
