/*
 * Shows one photo full screen, downloaded from the address passed in the FileUrl extra. onCreate
 * shows a progress dialog and starts a worker thread that calls returnBitMap until it gets a
 * bitmap or runs out of tries. The worker then posts the result to the UI thread for the
 * ImageView. returnBitMap reads the whole response into memory and decodes it scaled down to fit
 * the screen. Tapping the image closes the screen with RESULT_CANCELED.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Home_photo extends Activity {

	/**
	 * Static fields shared by onCreate, the worker thread and the UI runnable; being class-wide,
	 * they are also shared by every instance of this screen.
	 */
	static String photoURL;
	static Bitmap photoBMP;	
	static ImageView ivHomePhoto;
	public ProgressDialog p_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		setContentView(R.layout.home_photo);
		
		ivHomePhoto = (ImageView) findViewById(R.id.imageViewHomePhoto);
		ivHomePhoto.setOnClickListener(myListener);
		
		Intent intent = getIntent();
		// getExtras must not be null here: the launcher is expected to supply FileUrl.
		photoURL = intent.getExtras().getString("FileUrl");	
		
		// Show a progress dialog while the photo is downloaded
       	p_dialog = ProgressDialog.show(Home_photo.this, "", getString(R.string.msg_datareading), true);
	    Thread mThread = new Thread(new Runnable(){
	    	public void run(){
				photoBMP = returnBitMap(photoURL);
		
				// Retry the download a few times until a bitmap is obtained
				int times_reconnect = 3;
		        // Up to three attempts in the loop, stopping at the first non-null bitmap and
		        // pausing 10 ms after each null; photoBMP stays null if all fail.
		        for (int i = 0; i < times_reconnect; ++i) {
					photoBMP = returnBitMap(photoURL);
			        if (photoBMP != null) {
			        	break;
			        } else {
				        SystemClock.sleep(10);		        	
			        }
		        }
		        
				// Views may only be changed on the UI thread, so the bitmap is handed over through
				// runOnUiThread.
				runOnUiThread(new Runnable(){
					public void run(){
						ivHomePhoto = (ImageView) findViewById(R.id.imageViewHomePhoto);
						ivHomePhoto.setImageBitmap(photoBMP);
					}
				});
				p_dialog.dismiss();
	    	}
		});	
		mThread.start();
	}

	private OnClickListener myListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();	
		}
	};

	/**
	 * Returns null when the address is malformed, the connection or read fails, or fewer bytes
	 * arrive than the reported length; a malformed address also finishes the activity.
	 */
	public Bitmap returnBitMap(String url) { 
		URL myFileUrl = null; 
		BitmapFactory.Options opts = new BitmapFactory.Options();
		HttpURLConnection conn = null;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		try {  
		    myFileUrl = new URL(url); 
		} catch (MalformedURLException e) {     
			finish();
			return null;
		}

		try {  
		    conn = (HttpURLConnection) myFileUrl.openConnection();
		    conn.setReadTimeout(10000);
		    conn.setDoInput(true);   
		    conn.connect();
		    InputStream is = conn.getInputStream();
		    
			int contentLength = conn.getContentLength();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			// Reads to end of stream in 8 KB chunks so the whole file is in memory before
			// decoding.
			while ((bytesRead = is.read(buffer, 0, buffer.length)) >= 0) {
				bos.write(buffer, 0, bytesRead);
			}
			byte[] phData = bos.toByteArray();

			// contentLength is -1 when the server sends no length, so this check applies only when
			// a length is known.
			if (contentLength >= 0 && phData.length < contentLength) {
				throw new IOException("Could not completely read file ");
			}
		    is.close();
		    
		    conn.disconnect();
			
			// Read only the image size first to pick a sample size that fits the screen
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(phData, 0, phData.length, opts);
		    
			// Each factor is how many times the image exceeds the screen in that direction,
			// rounded up. For a 4000 by 1000 image on a 1080 by 1920 screen, scale_w is ceil(3.70)
			// = 4 and scale_h is ceil(0.52) = 1, so inSampleSize becomes 4.
			int scale_h = (int) Math.ceil((double) opts.outHeight / dm.heightPixels);
		    int scale_w = (int) Math.ceil((double) opts.outWidth / dm.widthPixels);
		    
		    // The larger factor is used so both sides fit; an image no bigger than the screen
		    // decodes at full size.
		    if (scale_h > 1 || scale_w > 1) {
		    	if (scale_h > scale_w)
		    		opts.inSampleSize = scale_h;
		    	else
		    		opts.inSampleSize = scale_w;
		    }
		    else
		    	opts.inSampleSize = 1;
			
			opts.inJustDecodeBounds = false;
		    return BitmapFactory.decodeByteArray(phData, 0, phData.length, opts);
		} catch (MalformedURLException e) {     
			conn.disconnect();
			return null;
		} catch (IOException e) {     
			conn.disconnect();
			return null;
		} 		
	}
}
