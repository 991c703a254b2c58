/*
 * Tracks a music seek bar and, whenever the shared player MediaPlayerService.mp exists, updates
 * the shared MusicPlayer labels with elapsed and remaining time. It seeks the player only for
 * drags made by the user. Calculate_TrackTime turns milliseconds into "mm:ss", "hh:mm:ss" or
 * "dd:hh:mm:ss", using the largest unit that is not zero.
 */
package com.sp.wifi_h10;

import android.widget.SeekBar;

class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener{
	  @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
    	  // With no player, nothing happens, so both labels keep their last text.
    	  if(MediaPlayerService.mp!=null){
  			// Progress set from code, during playback, only refreshes the labels; seeking on it
  			// would make the player jump back to where it already is.
  			if(fromUser){
  				MediaPlayerService.mp.seekTo(progress);
  			}
  			MusicPlayer.play_time.setText(Calculate_TrackTime(progress));
  			// Progress and max are treated as milliseconds, e.g. max 200000 and progress 65000
  			// give 135000, shown as "-02:15".
  			int remainder = seekBar.getMax() - progress;
  			MusicPlayer.remainder_time.setText("-" + Calculate_TrackTime(remainder));
          }
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {	
      }	
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
      /**
       * Every unit gets two digits, e.g. 3725000 ms is 3725 s, which gives 5 s, 2 min and 1 h, and
       * so "01:02:05"; 65000 ms gives "01:05".
       */
      public String Calculate_TrackTime(int mSec) {
  		String finalTimerString = "";
  		String minString = "";
  		String hrString = "";
  		String daString = "00";
  		String secondsString = "";
  		int seconds = (mSec / 1000) % 60;
  		int minutes = ((mSec / 1000) / 60) % 60;
  		// Hours wrap at 24 because whole days are split out below; days are not capped and grow
  		// past two digits.
  		int hours = ((mSec / 1000) / 3600) % 24;
  		int days = (mSec / 1000) / 86400;

  		if (days > 0) {
  			if (days < 10) {
  				daString = "0" + days;
  			} else {
  				daString = "" + days;
  			}
  			if (hours < 10) {
  				hrString = "0" + hours;
  			} else {
  				hrString = "" + hours;
  			}
  			if (minutes < 10) {
  				minString = "0" + minutes;
  			} else {
  				minString = "" + minutes;
  			}
  			if (seconds < 10) {
  				secondsString = "0" + seconds;
  			} else {
  				secondsString = "" + seconds;
  			}
  			finalTimerString = daString + ":" + hrString + ":" + minString
  					+ ":" + secondsString;
  			return finalTimerString;
  		} else if (hours > 0) {
  			if (hours < 10) {
  				hrString = "0" + hours;
  			} else {
  				hrString = "" + hours;
  			}
  			if (minutes < 10) {
  				minString = "0" + minutes;
  			} else {
  				minString = "" + minutes;
  			}
  			if (seconds < 10) {
  				secondsString = "0" + seconds;
  			} else {
  				secondsString = "" + seconds;
  			}
  			finalTimerString = hrString + ":" + minString + ":" + secondsString;
  		} else {
  			if (minutes < 10) {
  				minString = "0" + minutes;
  			} else {
  				minString = "" + minutes;
  			}
  			if (seconds < 10) {
  				secondsString = "0" + seconds;
  			} else {
  				secondsString = "" + seconds;
  			}
  			finalTimerString = minString + ":" + secondsString;
  		}
  		return finalTimerString;
  	}

}
