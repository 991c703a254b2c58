/*
 * Shows the main layout full screen, with no title bar, for two seconds as a splash screen. A
 * handler then runs a runnable that opens Main and closes this activity.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class SkyShareApp1Activity extends Activity {
    /** Called when the activity is first created. */

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The title feature must be requested before setContentView, or Android throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        		             WindowManager.LayoutParams.FLAG_FULLSCREEN);                                                  
	        setContentView(R.layout.main);
	        
	        // The delay is 2000 ms, and the splash screen stays up for that time.
	        delayScreen.postDelayed(mainEntry, 2000);
	    }
	    
	    public Handler delayScreen = new Handler();
	    public Runnable mainEntry = new Runnable() 
	    {	
	    	public void run()
	    	{	    		
	    		Intent intent = new Intent();	            
	            intent.setClass(SkyShareApp1Activity.this, Main.class);
	            startActivity(intent);
	            // Finishing here keeps Back in Main from returning to the splash screen.
	            SkyShareApp1Activity.this.finish();	    		
	    	}
	    }; 
	}
