/*
 * Shows a grid of photo thumbnails for a remote file listing passed in the starting intent as a
 * base url, a folder and parallel href, name and size arrays. A Runnable that reposts itself on
 * pollingTimer fills the thumbnails of the scrolled window one at a time through LoadImages. Each
 * result goes into PhotoAdapter's static photoPut and photoMap maps and into a 40-slot ring cache
 * of bitmaps and their URLs. A tool mode in the options menu lets the user select items, then
 * delete them on the server through SPClass, download them to external storage, mail them one by
 * one or play them in GalleryShow. Delete, download and mail run on plain threads that share
 * progress fields and the activeflag and stopprocess flags with a progress dialog whose cancel
 * button stops them.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudPhoto extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Item ids passed to menu.add, which onOptionsItemSelected switches on; getItem elsewhere
	 * takes a position instead, where 0 is tool, 1 select all, 2 deselect all, 3 delete, 4
	 * download, 5 mail and 6 play.
	 */
	protected static final int MENU_TOOL = 1;
	protected static final int MENU_SELECT_ALL = 2;
	protected static final int MENU_DESELECT_ALL = 3;
	protected static final int MENU_DELETE = 4;
	protected static final int MENU_DOWNLOAD = 5;
	protected static final int MENU_MAIL = 6;
	protected static final int MENU_PLAY = 7;
	private List<HashMap<String, Object>> list = null;
	private Menu m_Menu = null;
	
	/**
	 * Holds {href, name, size} triples in grid order, so index i here matches adapter position i;
	 * it is static, appended to in onCreate and emptied in onDestroy.
	 */
	public static ArrayList<String[]> cloud_files = new ArrayList();
	private Display display;
	private PhotoAdapter imageAdapter;
	
	public Socket socket;
	public DataInputStream dis;
	public DataOutputStream dos;
	/**
	 * Together with pollingStart this is the half-open range [pollingStart, pollingEnd) of grid
	 * positions whose thumbnails the polling loop fills; the scroll listener sets it.
	 */
	int pollingEnd;
	int pollingStart;
	String folder;
	/**
	 * Stays true while a thumbnail download is in flight, which makes each polling tick return at
	 * once.
	 */
	boolean image_entry = false;
	/**
	 * Set when the intent lists no files; onDestroy then skips the thumbnail cleanup.
	 */
	boolean empty = false;
	/**
	 * Grid position of the thumbnail being loaded; imageBack stores its result there.
	 */
	int pollingCounter = 0;
	public Handler pollingTimer = new Handler();
	int REQUEST_CODE = 12;
	
	String photoTempPath;
	private Dialog progressDialog;
	String linkPath;
	private ProgressBar progressbar ;
	/**
	 * Flags shared across threads: activeflag is raised when a transfer step ends, and goProcess
	 * stays true while a delete, download or mail job runs; stopprocess below is raised by the
	 * dialog's cancel button.
	 */
	volatile boolean activeflag,goProcess;
	/**
	 * Bytes finished so far and total bytes of the current job; their ratio times 100 is what the
	 * progress bar shows.
	 */
	private long progress_now, total_length;
	private Intent intent;
	private GridView sdcardImages;
	MediaPlayer mp;
	boolean stopprocess;
	SPClass SP = new SPClass();
	int ViewWidth = 0;
	int ViewHeight = 0;
	static final int MSG_UPDATE = 0;
	public int getViewWidth() {
		return ViewWidth;
	}
	public void setViewWidth(int viewWidth) {
		ViewWidth = viewWidth;
	}
	public int getViewHeight() {
		return ViewHeight;
	}
	public void setViewHeight(int viewHeight) {
		ViewHeight = viewHeight;
	}	
	int Squarelength = 0;
	// ring buffer of recently loaded thumbnails and their source paths
	Bitmap[] photoBuf = new Bitmap[40];
	/**
	 * URLs of the bitmaps in photoBuf, slot for slot; the polling loop searches it before it
	 * starts any download.
	 */
	String[] photoPath = new String[40]; 
	/**
	 * Next ring slot to write: LoadImages records the URL there, then imageBack stores the bitmap
	 * and advances the slot.
	 */
	int photo_point = 0;
	boolean delete_flag;
	int column_photos;
	LoadImages loadImageTask;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.photo);
       
        TextView name = (TextView)findViewById(R.id.textView0);
        name.setText(R.string.photo_name);      
        
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setViewWidth(dm.widthPixels);
		setViewHeight(dm.heightPixels);
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();     
        // Gives the side of a grid cell as the width divided by the number of 200-pixel columns,
        // e.g. 1080 / (1080 / 200) = 1080 / 5 = 216.
        Squarelength = display.getWidth()/(display.getWidth()/200);
        PhotoAdapter.setTool_Flag(false);
        linkPath = getIntent().getStringExtra("url"); 
        folder = getIntent().getStringExtra("folder"); 
        // The href, name and size arrays are read at the same index below, so they are expected to
        // have the same length.
        final String[] href = getIntent().getStringArrayExtra("href");     
	    final String[] name1 = getIntent().getStringArrayExtra("name");
	    final String[] size = getIntent().getStringArrayExtra("size");
	    		
        sdcardImages = (GridView) findViewById(R.id.sdcard);	       
        list = new ArrayList<HashMap<String, Object>>();
        
        pollingEnd = 0;
        pollingStart = 0;
        // Each listed file gets a triple in cloud_files and a row map with the generic photo
        // drawable; the polling loop fills the real thumbnails later.
        for (int i = 0; i< href.length;i++) {
		    String[] filelist = {href[i], name1[i], size[i]};
		    cloud_files.add(filelist);
		    
	 	    HashMap<String, Object> map = new HashMap<String, Object>();	 	    
	 	    map.put("name", name1[i]); 	     
		    map.put("time", ""); 
		    map.put("size", size[i]);
		    map.put("image", Integer.toString(R.drawable.photo_big));		    
		    list.add(map);  
        }  
        
        // Gives one column per full 200 pixels; column_photos is also the extra row the scroll
        // listener preloads.
        column_photos = display.getWidth() / 200;
        sdcardImages.setNumColumns(display.getWidth() / 200);
        sdcardImages.setClipToPadding(false);        
        sdcardImages.setOnItemClickListener(this);
        sdcardImages.setOnScrollListener(scroll);
		imageAdapter = new PhotoAdapter(this, list); 
        sdcardImages.setAdapter(imageAdapter);
        imageAdapter.Squarelength = Squarelength;
        // With no files the polling loop is never started; otherwise its first tick runs after 500
        // ms.
        if (href.length ==0) {
        	empty = true;
        } else {

        	pollingTimer.postDelayed(pollingSkyShare, 500);
        }
        
        // RESULT_OK is the default result; deleteThread replaces it with code 3.
        intent = getIntent();   
		setResult(RESULT_OK, intent);  
 
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	
		// Outside tool mode a tap opens the whole list in GalleryShow at the tapped position;
		// thumbnail loading stops here and resumes in onActivityResult.
		if (!PhotoAdapter.tool_Flag) { 
			if (loadImageTask != null)
				loadImageTask.cancel(true); 
			pollingTimer.removeCallbacks(pollingSkyShare);
			String[] playlist = new String[cloud_files.size()];
			for (int i = 0 ;i < cloud_files.size();i++) {  
				String[] fileInfo = cloud_files.get(i);   		
		        playlist[i] = linkPath + "/" + fileInfo[0]; 
			}
			Intent intent = new Intent();
			intent.setClass(this, GalleryShow.class);
			intent.putExtra("position", position);
			intent.putExtra("playlist", playlist);
			startActivityForResult(intent, REQUEST_CODE);
		
		} else {
			// In tool mode a tap toggles the checkbox and the shared selection map; when every
			// item is checked, select all (position 1) is hidden and deselect all (position 2) is
			// shown, and unchecking one reverses that.
			CheckBox cbx = (CheckBox) v.findViewById(R.id.photocheckBox);  
			if (!cbx.isChecked()) {
		        cbx.setChecked(true);
		        PhotoAdapter.isSelected.put(position, cbx.isChecked());
				int i;
				for (i = 0; i<imageAdapter.getCount(); i++) {						
					if (!PhotoAdapter.isSelected.get(i))
						break;
				}
				if (i == imageAdapter.getCount()) {
					m_Menu.getItem(1).setVisible(false);
					m_Menu.getItem(MENU_SELECT_ALL).setVisible(true);
				}
		    } else { 
		    	cbx.setChecked(false);
		        PhotoAdapter.isSelected.put(position, cbx.isChecked());
		        m_Menu.getItem(1).setVisible(true);
				m_Menu.getItem(MENU_SELECT_ALL).setVisible(false);
		    } 
			selectItemVerify();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
       super.onActivityResult(requestCode, resultCode, data);
       // Polling resumes only when GalleryShow returns RESULT_OK with data; image_entry is reset
       // in case a download was in flight when polling stopped.
       if (data != null && requestCode == REQUEST_CODE) {
           switch(resultCode) { 
               case RESULT_OK:
              		image_entry = false;	
              		pollingTimer.postDelayed(pollingSkyShare, 500);
                  break;
           }
       }
    }

    /**
     * Scans for the first selected position; with none, positions 3 to 6 (delete, download, mail,
     * play) are hidden, otherwise they are shown.
     */
    public void selectItemVerify() {
		int i;
		for (i = 0; i < imageAdapter.getCount(); i++) {
			if (PhotoAdapter.isSelected.get(i))
				break;
		}
		MenuItem temp = m_Menu.getItem(MENU_DESELECT_ALL);
		if (i == imageAdapter.getCount()) {
			temp.setVisible(false); 
			m_Menu.getItem(MENU_DELETE).setVisible(false);
			m_Menu.getItem(MENU_DOWNLOAD).setVisible(false); 
			m_Menu.getItem(MENU_MAIL).setVisible(false);  
      	}
		else {
			temp.setVisible(true); 
			m_Menu.getItem(MENU_DELETE).setVisible(true);
			m_Menu.getItem(MENU_DOWNLOAD).setVisible(true); 
			m_Menu.getItem(MENU_MAIL).setVisible(true);   
		} 
	}
	
	public void onClick(View v) {
    	switch(v.getId()) {
    		default:
    			break;
    			
    	}
	}

    /**
     * Keeps the menu in m_Menu because later code toggles its items by position; after the calls
     * below only the tool item is visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        m_Menu = menu;
        menu.add(Menu.NONE, MENU_TOOL, Menu.NONE, getResources().getText(R.string.msg_tool));
        menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, getResources().getText(R.string.msg_selectall)); 
        menu.add(Menu.NONE, MENU_DESELECT_ALL, Menu.NONE, getResources().getText(R.string.msg_deselectall));
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, getResources().getText(R.string.msg_delete));
        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, getResources().getText(R.string.msg_download));
        menu.add(Menu.NONE, MENU_MAIL, Menu.NONE, getResources().getText(R.string.msg_mail));
        menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, getResources().getText(R.string.msg_play));
        
        MenuItem temp = m_Menu.getItem(1);
        temp.setVisible(false); 
        m_Menu.getItem(2).setVisible(false);
        m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false);   
        m_Menu.getItem(MENU_DELETE).setVisible(false);
        m_Menu.getItem(MENU_DOWNLOAD).setVisible(false);
        m_Menu.getItem(MENU_MAIL).setVisible(false); 
        
        return super.onCreateOptionsMenu(menu);
    }


	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TOOL:
        	// Enters tool mode only from normal mode with at least one file: it stops thumbnail
        	// work, clears the selections, renames the item to cancel and shows select all; any
        	// other press leaves tool mode and resumes polling.
        	if (!PhotoAdapter.tool_Flag && imageAdapter.getCount() != 0) {
        		if (loadImageTask != null)
        			loadImageTask.cancel(true);
        		pollingTimer.removeCallbacks(pollingSkyShare);
        		PhotoAdapter.tool_Flag = true;
				clearselect(false);
        		MenuItem temp = m_Menu.getItem(0);
        		temp.setTitle(getResources().getText(R.string.msg_cancel));
        		m_Menu.getItem(1).setVisible(true);

        	} else {
        		pollingTimer.postDelayed(pollingSkyShare, 500);
        		cancelToolsMode();
        	}
           	imageAdapter.notifyDataSetChanged();
        	break;
		case MENU_SELECT_ALL: 	

        	// Select all marks every position, hides select all and shows positions 2 to 6.
        	clearselect(true);

        	MenuItem temp = m_Menu.getItem(1);
        	temp.setVisible(false); 
        	m_Menu.getItem(2).setVisible(true);
        	m_Menu.getItem(MENU_DESELECT_ALL).setVisible(true); 
        	m_Menu.getItem(MENU_DELETE).setVisible(true);
        	m_Menu.getItem(MENU_DOWNLOAD).setVisible(true);
        	m_Menu.getItem(MENU_MAIL).setVisible(true);
        	imageAdapter.notifyDataSetChanged();
        	break;
        case MENU_DESELECT_ALL:  	

        	clearselect(false);

        	MenuItem selectAllItem = m_Menu.getItem(1);
        	selectAllItem.setVisible(true);	
        	m_Menu.getItem(2).setVisible(false);
        	m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false);
        	m_Menu.getItem(MENU_DELETE).setVisible(false); 
        	m_Menu.getItem(MENU_DOWNLOAD).setVisible(false);
        	m_Menu.getItem(MENU_MAIL).setVisible(false);
        	imageAdapter.notifyDataSetChanged();
        	break;
        case MENU_DELETE:
        	
        	// Delete stops polling before it starts; deleteThread restarts polling when it
        	// finishes.
        	pollingTimer.removeCallbacks(pollingSkyShare); 
            progress_now = 0;
            total_length = 0; 
        	goProcess = true;
        	stopprocess = false;
            progressDialog = processDialog(this, R.string.msg_deletenow);
    		progressDialog.show();
    		deleteThread();
			break;
		case MENU_DOWNLOAD:   
            // Download leaves polling running and opens its dialog here before the worker starts
            // updating progressbar.
            progress_now = 0;
            total_length = 0; 
        	goProcess = true;
        	stopprocess = false;
            progressDialog = processDialog(this, R.string.msg_downloadLocal);
    		progressDialog.show();
            downloadThread();
			break;
		case MENU_MAIL:   
        	// Mail opens no dialog here; mailThread asks the handler for one per file.
        	goProcess = true;
        	stopprocess = false;
            mailThread();
			break;
        case MENU_PLAY:  
        	// Plays only the selected files: one pass sizes the array, a second fills it in list
        	// order and clears each selection, then tool mode ends and GalleryShow opens at the
        	// first entry.
        	if (loadImageTask != null)
        		loadImageTask.cancel(true);
        	pollingTimer.removeCallbacks(pollingSkyShare);
        	int i, total_list = 0;
			for (i = 0; i < cloud_files.size(); i++) {
				if (PhotoAdapter.isSelected.get(i)) 				
					total_list++;
			}
			String[] playlist = new String[total_list];		
			total_list = 0;
			for (i = 0; i < cloud_files.size(); i++) {  
				if (PhotoAdapter.isSelected.get(i)) {
					PhotoAdapter.isSelected.put(i, false);
					String[] fileInfo = cloud_files.get(i);   		
			        playlist[total_list++] = linkPath + "/" + fileInfo[0]; 
				}
			}	
      		selectItemVerify();
		   	imageAdapter.notifyDataSetChanged();			
			cancelToolsMode();
			Intent intent = new Intent();
			intent.setClass(this, GalleryShow.class);
			intent.putExtra("position", 0);
			intent.putExtra("playlist", playlist);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Leaves tool mode: it clears the flag and all selections, restores the tool title and hides
     * positions 1 to 6.
     */
    public void cancelToolsMode() { 
    	PhotoAdapter.setTool_Flag(false);
		clearselect(false);
		MenuItem temp = m_Menu.getItem(0);
		temp.setTitle(getResources().getText(R.string.msg_tool));  

    	m_Menu.getItem(1).setVisible(false); 
    	m_Menu.getItem(MENU_SELECT_ALL).setVisible(false); 
    	m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false); 
    	m_Menu.getItem(MENU_DELETE).setVisible(false); 
    	m_Menu.getItem(MENU_DOWNLOAD).setVisible(false);
		m_Menu.getItem(MENU_MAIL).setVisible(false);
	}
    
    /**
     * Sets every adapter position in the shared selection map to flag.
     */
    public void clearselect(Boolean flag) {
    	for (int i = 0; i < imageAdapter.getCount(); i++) {
    		PhotoAdapter.isSelected.put(i, flag);
    	}
    }

	/**
	 * Builds the progress dialog without showing it and stores its bar in progressbar, which the
	 * worker threads update; cancel raises stopprocess only while a job runs, and the workers
	 * check it between chunks or files.
	 */
	public Dialog processDialog(Context context, int displaycode) {  			   
	   	View textEntryView = LayoutInflater.from(this) .inflate(R.layout.progress_list, null);
	   	progressbar = (ProgressBar) textEntryView.findViewById(R.id.progressBar1);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.skyshare_logo);
        builder.setTitle(displaycode);
      
        builder.setView(textEntryView);
        builder.setNegativeButton(R.string.msg_cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {                   

                	if (goProcess) {
                		stopprocess = true;                	
                	}
                }
            });              
        return builder.create();
    }
        
	   public void mailThread() {
			// Handles the selected files one at a time on a background thread: it downloads each
			// one to the temp folder, waits for the copy and hands the file to a send intent.
			Thread mThread = new Thread(new Runnable() {
		    	@Override
		        public void run() {
		    		for (int i = 0; i<imageAdapter.getCount(); i++) {						
						if (!PhotoAdapter.isSelected.get(i))
							continue;
						String[] filelist = cloud_files.get(i);   				
						// Only files listed under 16777216 bytes are mailed; larger ones are
						// skipped but are still deselected below.
						if (Long.valueOf(filelist[2]) < 16777216L) {
							// A what of 2 is MSG_IMGOPEN, so the handler opens a download dialog
							// on the UI thread.
							Message msg = new Message();   
							msg.what = 2;
					        mainHandler.sendMessage(msg);  
					        
							// downloadOneThread raises activeflag when its copy ends or fails, and
							// this thread waits for that before it reads photoTempPath.
							activeflag = false;
		            		downloadOneThread(i);   	 
		        	        while(!activeflag);
		        	        progressDialog.dismiss();

		            		// An empty photoTempPath means the download failed, was cancelled or
		            		// had nothing to write, and then nothing is sent.
		            		if (photoTempPath.length() == 0)
		            			;
		            		else {
			            		if (stopprocess) {
			            			;
			            		} else {
			        				File photoFile = new File(photoTempPath);
			        				if (photoFile.exists()) {			    				            	
			    			            // Sends the file through ACTION_SEND with its name as
			    			            // subject; if no app handles it, a toast is shown on the
			    			            // UI thread.
			    			            Intent mailintent = new Intent(Intent.ACTION_SEND);
			    						mailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, filelist[1]);
			    						mailintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile)); 
			    					    mailintent.setType("application/octet-stream"); 
			    					    try{ 
			    					    	startActivity(mailintent); 
			    					    }catch (ActivityNotFoundException e) {
			    						      e.printStackTrace();
			    							  runOnUiThread(new Runnable() {
			    							  	public void run() {
			    							  		Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), 
			    							  		Toast.LENGTH_SHORT).show();
			    							  	}
			    							  });
			    						}	
			        				}
			            		}
		            		}
		            		// Reset after each file, so a cancel affects only the file in progress
		            		// and the loop goes on with the next one.
		            		stopprocess = false;
						}
			    		PhotoAdapter.isSelected.put(i, false);
		    		}
		        	Message msg = new Message();   
					msg.what = MSG_UPDATE;
					mainHandler.sendMessage(msg); 
		            runOnUiThread(new Runnable() {
		            	public void run() {
		            		selectItemVerify();
		            	}
		            });
		            goProcess = false;	    
		        }
		    });
			mThread.start();
	   }

    public void deleteThread() {
		// Deletes the selected files on the server through SPClass on a background thread, setting
		// up a new client connection for each file.
		Thread mThread = new Thread(new Runnable() {
	    	@Override
	        public void run() {	
            	progress_now = 0;
            	total_length = 0;     			
	    		int i;
	    		for (i = 0; i<imageAdapter.getCount(); i++) {						
					if (!PhotoAdapter.isSelected.get(i))
						continue;
					String[] filelist = cloud_files.get(i);   
					total_length += Long.valueOf(filelist[2]);
	    		}
	    		// If every selected file is listed with size 0 the total is 0, and then nothing is
	    		// deleted.
	    		if (total_length != 0) {
		    		// Walks from the end, so removing a row only shifts rows that were already
		    		// handled.
		    		for (i = imageAdapter.getCount() - 1; i>=0; i--) {	
						if (!PhotoAdapter.isSelected.get(i))
							continue;
						String[] filelist = cloud_files.get(i);
						try {
			        		activeflag = false;
			        		String deletePath = "SkyShare/Photo/" + filelist[0];  
			        		SP.setSocketflag(SP.ClientSetup());  
			      			if (SP.getSocketflag() == true) {  
			      				// SP_DeleteFile returning 0 counts as success, and only then is
			      				// the row removed, on the UI thread, from both the adapter and
			      				// cloud_files.
			      				if (SP.SP_DeleteFile(deletePath) == 0) {
									final int index = i;
									runOnUiThread(new Runnable() {
										public void run() {
											imageAdapter.delete(index);
											cloud_files.remove(index);
											imageAdapter.notifyDataSetChanged();
										}
									});
			      				}      				
			      			}
			      			activeflag = true;
				    	} catch (Exception e) {
				                
				    		activeflag = true;
				    		e.printStackTrace();
				    	}     	 
	        			while(!activeflag);	
		    			// Progress is the listed bytes of the handled files over the selected
		    			// total, e.g. with 300 and 700 bytes selected, the 700-byte file comes
		    			// first from the end and the bar shows 70.
		    			progress_now += Long.valueOf(filelist[2]);
		    	        progressbar.setProgress( (int)(progress_now * 100 / total_length) );

	            	 	// Cancel stops after the current file; files already removed stay removed.
	            	 	if (stopprocess) 					    		
		    				break;		
		    		} 
	    		}
	    		progressDialog.dismiss();  
        	 	goProcess = false;
        	 	
            	Message msg = new Message();   
				msg.what = MSG_UPDATE;
				mainHandler.sendMessage(msg); 
	            runOnUiThread(new Runnable() {
	            	public void run() {
	            		selectItemVerify();
	            	}
	            });
	         	// Result code 3 replaces the RESULT_OK set in onCreate.
	         	setResult(3, intent); 
	         	pollingTimer.postDelayed(pollingSkyShare, 1000);
	        }
	    });
		mThread.start();
    } 	
   
    public void downloadOneThread(int index) {
		// Downloads one file for mailThread on its own thread; total_length is set to that file's
		// size so the bar shows this file alone.
		Thread downloadThread = new Thread(new Runnable() {
	    	@Override
	        public void run() { 
            	total_length = 0;              			
				String[] filelist = cloud_files.get(index);   
				total_length += Long.valueOf(filelist[2]);
	    		if (total_length != 0) {
		    		try {  
		           	    activeflag = false;
		       	        setOneDataSource(linkPath + "/" + filelist[0], filelist[1]);	           	         				

		    	    } catch (Exception e) { 
		                
		            	// On failure activeflag is still raised so the waiting mail loop goes on,
		            	// and the empty path makes it send nothing.
		            	activeflag = true;  
		            	photoTempPath = "";       
		    	        e.printStackTrace();
		    	    } 
	    		} else {
	    			// A file listed with size 0 gives no file to mail.
	    			photoTempPath = "";
	    			activeflag = true;
	    		}
	        }
	    });
		downloadThread.start();
    }    
    
    private void setOneDataSource(String strPath, String name) throws Exception
    {      	
	    // Copies the URL into SkyShare/Temp on external storage and publishes the result through
	    // photoTempPath and activeflag.
	    URL myURL = new URL(strPath);  
		URLConnection conn = myURL.openConnection();  
		conn.setConnectTimeout(2000);  
		conn.connect();  
				
	    InputStream is = conn.getInputStream();  
	    // Cleared before the copy, so a failure or cancel leaves it empty.
	    photoTempPath = "";
	    if (is == null) {  
	    	throw new RuntimeException("stream is null");  
	    }        

	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
	    	
	    	File myFile;
	    	try {
	    		// fileInFolder rejects a name that resolves outside the Temp folder; the stream is
	    		// closed before the error goes up.
	    		myFile = fileInFolder(new File(Environment.getExternalStorageDirectory()+"/SkyShare/Temp"), name);
	    	} catch (IOException e) {
	    		is.close();
	    		throw e;
	    	}

	    	@SuppressWarnings("unused")
			FileOutputStream TmpMyAssets = new FileOutputStream(myFile);  
	    	FileOutputStream fos = new FileOutputStream(myFile);
	        
	        byte buf[] = new byte[4096];
	        long progress_current = 0;
	        int numread;
	        long progress_last = 0;
	        // Copies in 4096-byte chunks until the stream ends or the user cancels.
	        while ((numread = is.read(buf)) > 0 && !stopprocess) {	        	
	        	fos.write(buf, 0, numread);
	        	progress_current += numread;
	        	
	        	// The bar moves only after more than 100000 new bytes, e.g. 25 chunks make 102400
	        	// bytes, which for a 1024000-byte file shows 10.
	        	if ((progress_current - progress_last) > 100000) {	        	
	                progressbar.setProgress((int)(progress_current * 100 / total_length));	
	                progress_last = progress_current;
	        	}
	        } 
           	
	        progressbar.setProgress((int)(progress_current * 100 / total_length));	
            fos.flush();
	        fos.close();
	        is.close();
	        // A cancelled copy is deleted; a finished one's path goes to mailThread through
	        // photoTempPath.
	        if (stopprocess) {
		    	myFile.delete();
	        }
	        else {	
				myFile.setExecutable(true,false);
				photoTempPath = myFile.getAbsolutePath();
	        }
        } 	  
	    // Also reached when external storage is not mounted, which leaves photoTempPath empty; an
	    // exception above skips this line, and the caller's catch raises the flag instead.
	    activeflag = true;  
    }
	
    public void downloadThread() {
		// Saves every selected file into SkyShare/<folder> on external storage on a background
		// thread, one file after another.
		Thread downloadThread = new Thread(new Runnable() {
	    	@Override
	        public void run() { 
            	progress_now = 0;
            	total_length = 0;              			
	    		int i;
	    		// The first pass sums the selected sizes so the progress covers the whole job.
	    		for (i = 0; i<imageAdapter.getCount(); i++) {						
					if (!PhotoAdapter.isSelected.get(i))
						continue;
					String[] filelist = cloud_files.get(i);   
					total_length += Long.valueOf(filelist[2]);
	    		}
	    		if (total_length != 0) {
		    		for (i = 0; i<imageAdapter.getCount(); i++) {	
						if (!PhotoAdapter.isSelected.get(i))
							continue;
						String[] filelist = cloud_files.get(i);   
						try { 
		            		activeflag = false;
		        	        setDataSource(linkPath + "/" + filelist[0], filelist[1]);	           	         				

		        	    } catch (Exception e) { 
		                    
		                	activeflag = true;      
		        	        e.printStackTrace();
		        	        // A file that failed keeps its selection, so it shows as not downloaded.
		        	        continue;
		        	    } 
	        			while(!activeflag);	
		    			// Advances by the listed size rather than the bytes read, so the next
		    			// file's bar starts where this file's listed size ends.
		    			progress_now += Long.valueOf(filelist[2]);

		    			// On cancel the current file keeps its selection; files finished before
		    			// stay deselected.
		    			if (stopprocess) 					    		
		    				break;	   
		    			// Only a completed file is deselected, so failed files are still selected
		    			// afterwards.
		    			PhotoAdapter.isSelected.put(i, false);
	        	
		    		} 
	    		}
	    		progressDialog.dismiss();
	            goProcess = false;
	            
            	Message msg = new Message();   
				msg.what = MSG_UPDATE;
				mainHandler.sendMessage(msg); 
	            runOnUiThread(new Runnable() {
	            	public void run() {
	            		selectItemVerify();
	            	}
	            });

	        }
	    });
		downloadThread.start();
    }    
    
    private final static int MSG_IMGOPEN = 2;	
    /**
     * Created on the main thread, so messages sent from the worker threads run there; MSG_UPDATE
     * refreshes the grid and MSG_IMGOPEN replaces progressDialog with a new download dialog.
     */
    private Handler mainHandler = new Handler() { 
        public void handleMessage(Message msg) { 					
            switch (msg.what) { 
		        case MSG_UPDATE:
		        	imageAdapter.notifyDataSetChanged();       	        	
		        	break;
		        case MSG_IMGOPEN:
		        	
	                progressDialog = processDialog(CloudPhoto.this, R.string.msg_download);
	        		progressDialog.show();
		        	break;
			}    
             
        }
  
	};
	/**
	 * Does the same copy as setOneDataSource, but into SkyShare/<folder>, with progress carried on
	 * from progress_now.
	 */
	private void setDataSource(String strPath, String name) throws Exception
    {    	
	    URL myURL = new URL(strPath);  
		URLConnection conn = myURL.openConnection();  
		conn.setConnectTimeout(2000);  
		conn.connect();  
				
	    InputStream is = conn.getInputStream();  
	    
	    if (is == null) {  
	    	throw new RuntimeException("stream is null");  
	    }       

	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
	    	
	    	File myFile;
	    	try {
	    		myFile = fileInFolder(new File(Environment.getExternalStorageDirectory()+"/SkyShare/" + folder), name);
	    	} catch (IOException e) {
	    		is.close();
	    		throw e;
	    	}
	    	@SuppressWarnings("unused")
			FileOutputStream TmpMyAssets = new FileOutputStream(myFile);  
	    	FileOutputStream fos = new FileOutputStream(myFile);
	        
	        byte buf[] = new byte[4096];
	        // Starting at progress_now makes the bar cumulative, e.g. with files of 400 and 600
	        // bytes the second one starts at 40 and ends at 100.
	        long progress_current = progress_now; 
	        int numread;
	        long progress_last = progress_current;
	        while ((numread = is.read(buf)) > 0 && !stopprocess) {	        	
	        	fos.write(buf, 0, numread);
	        	progress_current += numread;
	        	
	        	if ((progress_current - progress_last) > 100000) {	        	
	                progressbar.setProgress((int)(progress_current * 100 / total_length));	
	                progress_last = progress_current;
	        	}
	        } 
	        progressbar.setProgress((int)(progress_current * 100 / total_length));	
            fos.flush();
	        fos.close();
	        is.close();
	        // A cancelled file is deleted; when storage is not mounted nothing is written, yet the
	        // caller still counts the file as done.
	        if (stopprocess) {
		    	myFile.delete();
	        }
	        else {	
				myFile.setExecutable(true,false);
	        }
        } 	    
	    activeflag = true;  
    }
	
    /**
     * Resolves name under base and requires the canonical result to lie strictly inside it: for
     * base /s/Temp, a.jpg gives /s/Temp/a.jpg and passes, while ../a.jpg gives /s/a.jpg and
     * throws.
     */
    private static File fileInFolder(File base, String name) throws IOException {
    	File file = new File(base, name);
    	String basePath = base.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	// The appended separator also rejects a sibling such as ../Temp2/a.jpg, whose path starts
    	// with /s/Temp but not with /s/Temp/.
    	if (!filePath.startsWith(basePath + File.separator)) {
    		throw new IOException("invalid file name: " + name);
    	}
    	return file;
    }

    private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// A layout with no visible items leaves the window unchanged.
			if (visibleItemCount == 0)
				return;
			// Skips the recompute when the first visible row is unchanged and a window exists; the
			// first call, with both at 0, always computes.
			if ((pollingStart != pollingEnd) && (firstVisibleItem == pollingStart))
				return;
			
			pollingStart = firstVisibleItem;
			// Covers the visible items plus one more row, e.g. first 10, 15 visible and 5 columns
			// give an end of 30, cut to 25 for a 25-file list.
			pollingEnd = firstVisibleItem + visibleItemCount + column_photos;
			if (( pollingEnd) >= cloud_files.size())
				pollingEnd = cloud_files.size();
		}
    	
    };
    /**
     * Called from LoadImages on its worker thread to record the outcome for position
     * pollingCounter and free the polling loop.
     */
    private void imageBack(Bitmap bm)
	{ 
    	
    	// A true photoPut marks the position done, so the polling loop skips it even when bm is
    	// null.
    	PhotoAdapter.photoPut.put(pollingCounter, true);
    	if(bm != null){		
			PhotoAdapter.photoMap.put(pollingCounter, new Image_Info(bm));
		}else{
			PhotoAdapter.photoMap.put(pollingCounter, null);
		}    		
    	// The bitmap goes into the same ring slot whose URL doInBackground wrote; the slot
    	// advances from 0 to 39 and then wraps to 0, overwriting the oldest entry.
    	photoBuf[photo_point] = bm;
		photo_point = (photo_point==(photoBuf.length-1))?0:photo_point+1;
		

		Message msg = new Message();   
		msg.what = MSG_UPDATE;
		mainHandler.sendMessage(msg); 

		// Lets the next polling tick start another download.
		image_entry = false;
    }
	// Fills thumbnails of the visible range, one download at a time, reusing cached ones.
	public Runnable pollingSkyShare = new Runnable() {
		
		public void run() {
			// Reposted first, so the loop ticks every 100 ms until removeCallbacks, whatever
			// happens below.
			pollingTimer.postDelayed(pollingSkyShare, 100);
			if (image_entry)
				return;
			image_entry = true;

	  		int i;
	  		// Positions outside the window lose their thumbnails, so scrolling back refills them
	  		// from the ring or by a new download.
	  		for (i = 0; i < pollingStart; i++) {
	  			PhotoAdapter.photoPut.put(i, false);
	  			PhotoAdapter.photoMap.put(i,null);
	  		}
	  		for (i = pollingEnd; i < list.size(); i++) {
	  			PhotoAdapter.photoPut.put(i, false);
	  			PhotoAdapter.photoMap.put(i,null);
	  		}		
	    	boolean entryflag = false;
	    	
	        // Rows deleted under an unmoved window leave it past the end of the list.
	        if (pollingEnd > cloud_files.size())
	        	pollingEnd = cloud_files.size();
	        for (i = pollingStart; i < pollingEnd; i++) { 

	    		if (PhotoAdapter.photoPut.get(i)) {
	    			continue; 
	    		}
	    		
	    		String[] fileInfo = cloud_files.get(i);
	    		String currentPath = linkPath + "/" + fileInfo[0];
	    		int j;
		        // The ring is searched by URL; a hit fills the position at once and the scan
		        // continues, since the break only leaves this inner search.
		        for (j = 0; j < (photoPath.length); j++) {			        	
			        if (currentPath.equals(photoPath[j])) {	   	
			        	PhotoAdapter.photoPut.put(i, true);
				        
						if(photoBuf[j] != null){
							PhotoAdapter.photoMap.put(i, new Image_Info(photoBuf[j]));
						}else{
								PhotoAdapter.photoMap.put(i, null);
						}	 
						Message msg = new Message();   
						msg.what = MSG_UPDATE;
						mainHandler.sendMessage(msg);  
	
						break; 				          
			        } 
		        }
		        
	        	// A miss starts one LoadImages into a single fixed temp file and ends the scan;
	        	// image_entry stays true until imageBack clears it.
	        	if (j == (photoPath.length)) {  
	        		
	        		pollingCounter = i;
					String temp = Environment.getExternalStorageDirectory()+"/SkyShare/OneTemp/temp.jpg";

					loadImageTask = new LoadImages();
					loadImageTask.execute(linkPath + "/" + fileInfo[0], temp);	                               

							
			        entryflag = true; 
					break; 
	        	}         
	        } 				
	         
			// Becomes false when every position in the window was already filled, so the next tick
			// scans again.
			image_entry = entryflag;
		}
	};
	
    /**
     * Fetches a compressed copy of a photo into the temp file, turns it into a 200x200 thumbnail
     * and passes it, or null on any failure, to imageBack.
     */
    class LoadImages extends AsyncTask<String, Void, Object>{   
		@Override   
		protected String doInBackground(String... strFile) {
	        // The URL is written to the current ring slot before loading, and imageBack later
	        // writes the bitmap to the same slot.
	        photoPath[photo_point] = strFile[0];
			boolean create_flag = false;
        	// Makes up to 3 attempts, 1 s apart, passing the screen height and width.
        	for (int i = 0; i < 3; i++) {       	       			                             	       			
				create_flag = SP.CreateCompressUrlPhoto(getViewHeight(), getViewWidth(), strFile[0], strFile[1]);
				if (create_flag) 
					break;
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}	
        	}	
        	if (create_flag) {  
		        Bitmap newBitmap = null,bitmapA = null;
		        int width,height,originWidth,originHeight,destWidth,destHeight;       	
	            try {  		            	
	            	String lastFile = strFile[1];
	                FileInputStream is = new FileInputStream(new File(lastFile));
	                BufferedInputStream bis=new BufferedInputStream(is);
	                
	    			// If decoding gives no bitmap, the size calls below throw and the outer catch
	    			// reports null.
	    			Bitmap bitmap = BitmapFactory.decodeStream(bis);
	    			originWidth = bitmap.getWidth();
	    			originHeight = bitmap.getHeight();

	    			if (bitmap != null) {	    				
	    				// If either side reaches 200, the image is scaled so its shorter side
	    				// becomes 200 and the centre is cropped, e.g. 800x600 gives num 3, 266x200
	    				// and offset_x 33, while 300x100 gives num 0.5, 600x200 and offset_x 200.
	    				if (originWidth >= 200 || originHeight >= 200) {
		    				destWidth = 200;
		    				destHeight = 200;
		    				
		    				double num;
		    				if(originWidth > originHeight)
		    					num = originHeight/((double)destHeight);
		    				else
		    					num = originWidth/((double)destWidth);
		    			   	
		    				height = (int)Math.floor(originHeight/num);
		    			   	width = (int)Math.floor(originWidth/num);

		       			   	try {
			    				bitmapA = Bitmap.createScaledBitmap(bitmap, width, height, true);
		        			} catch (OutOfMemoryError e) { 
		               			Log.e("Fail", e.getMessage());  
		               			imageBack(null);      		               					
		                	} 		    			
		    			   	// crop the centre square of the scaled image
		    			   	int offset_x, offset_y;
		    			   	if (width > 200)
		    			   		offset_x = (width - 200)/2;
		    			   	else
		    			   		offset_x = 0;
		    			   	
		    			   	if (height > 200)
		    			   		offset_y = (height - 200)/2;
		    			   	else
		    			   		offset_y = 0;
		    			   	
		    			   	int new_width,new_height;
		    			   	if (width > 200)
		    			   		new_width = 200;
		    			   	else
		    			   		new_width = width;
		    			   	
		    			   	if (height > 200)
		    			   		new_height = 200;
		    			   	else
		    			   		new_height = height;
		    			   	
		    			   	newBitmap = Bitmap.createBitmap(bitmapA, offset_x, offset_y, new_width, new_height);
	    				}else{
	    					// When both sides are under 200 the image is stretched to 200x200,
	    					// e.g. 150x100 becomes 200x200 with no crop.
	    					try {	 	    					
	    						newBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
		        			} catch (OutOfMemoryError e) { 	   
		               			Log.e("Fail", e.getMessage());  
		               			imageBack(null);      			      		    				   			      		               			
		                	} 
	    				}	    				
		               	imageBack(newBitmap);		
	    			}	 	    			
					// A 200x200 source comes back from scaling and cropping as itself, and stays shown.
					if (newBitmap != bitmap)
						bitmap.recycle();  
	            } catch (Exception e) {
	               	imageBack(null);      				               			         		
					  	               
	            }  
        	} else {
               	imageBack(null);      				               			         	   		
        	}
        	
			return "";
		} 
		
		@Override
		public void onProgressUpdate(Void... value) {	
		} 
		
		@Override   
		protected void onPostExecute(Object result) { 
		} 
	} 		

	@Override
	protected void onDestroy() { 
		// Thumbnail work and cached bitmaps exist only when files were listed; cloud_files is
		// always emptied, because onCreate appends to the static list.
		if (!empty) {
			PhotoAdapter.tool_Flag = false;
			if (loadImageTask != null)
				loadImageTask.cancel(true);
			pollingTimer.removeCallbacks(pollingSkyShare); 
		   	for(int i=0 ; i<photoBuf.length ; i++ ){   			   		
		   		if(photoBuf[i] !=null)
		   			photoBuf[i].recycle();
		   	}
		}
		cloud_files.clear();
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	   	super.onDestroy();
	}

}
