/*
 * Lists the photos stored in a folder on external storage, fills a list with lazily loaded
 * thumbnails, and lets the user select rows to delete, upload to a device over a TCP socket, send
 * by mail, or view in the GalleryShow activity. onCreate scans the folder on a worker thread and
 * posts message 1 to mainHandler, which builds the adapter and starts the pollingSkyShare loop.
 * That loop loads one thumbnail at a time for the rows in the visible window through LoadImages
 * and imageBack, using a 100-slot cache keyed by file path. Row index i means the same file in
 * local_files, in list and in the adapter's static selection and thumbnail maps, so deletes must
 * update all of them together.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Activity behind the local photo list, its options menu and its background file operations.
 */
public class LocalListPhoto extends Activity implements View.OnClickListener {

	/**
	 * Items are added in this order, so m_Menu.getItem(n) indexes 0 to 6 match tool, select all,
	 * deselect all, delete, upload, mail and play.
	 */
	protected static final int	MENU_TOOL			= Menu.FIRST;
	protected static final int	MENU_SELECT_ALL		= Menu.FIRST + 1;
	protected static final int	MENU_DESELECT_ALL	= Menu.FIRST + 2;
	protected static final int	MENU_DELETE			= Menu.FIRST + 3;
	protected static final int	MENU_UPLOAD			= Menu.FIRST + 4;
	protected static final int	MENU_MAIL			= Menu.FIRST + 5;
	protected static final int	MENU_PLAY			= Menu.FIRST + 6;
	
	ProgressDialog p_dialog;
	/**
	 * Static, and onCreate appends to it; each entry is {absolute path, file name, size in bytes
	 * as a decimal string}, indexed like the list rows.
	 */
	public static ArrayList<String[]> local_files = new ArrayList<String[]>();
	private List<HashMap<String, Object>> list = null;
	private FileListAdapter la;
	private Menu m_Menu = null;
	private Intent intent;
	private Dialog progressDialog;
	private ProgressBar progressbar;
	/**
	 * Bytes finished so far and the total bytes of the selected files; the worker threads and
	 * uploadFile use them to compute the progress percentage.
	 */
	private long progress_now;
	private long total_length;
	/**
	 * goProcess is true while a delete or upload dialog is active; stopprocess is set by that
	 * dialog's Cancel button and checked by the workers.
	 */
	boolean goProcess;
	boolean stopprocess;
	ListView lstPerfer;
	
	/**
	 * Device host read from the "device.address" system property, with a built-in default when it
	 * is unset.
	 */
	private final String socketaddr = System.getProperty("device.address", "192.168.49.73");
	private static final int socketport = 61908;
	
	public Socket socket;
	public DataOutputStream dos;
	public DataInputStream dis;
	/**
	 * Upload chunk size, 128 KiB.
	 */
	private static final int BUFFSIZE_TEMP = 131072;
	/**
	 * Cleared before each per-file step and set again after it, on both the success path and the
	 * exception path.
	 */
	volatile boolean activeflag;

	/**
	 * True while a thumbnail load is running, so each polling tick starts at most one load.
	 */
	boolean image_entry = false;
	/**
	 * Row that the thumbnail now loading belongs to; imageBack stores its result under this index.
	 */
	int pollingCounter = 0;
	public Handler pollingTimer = new Handler();
	
	int REQUEST_CODE = 12;
	SPClass SP = new SPClass();
	/**
	 * Ring cache of 100 thumbnails; photoPath[k] is the source path of the bitmap in photoBuf[k].
	 */
	Bitmap[] photoBuf = new Bitmap[100];
	String[] photoPath = new String[100];
	/**
	 * Visible row window, start inclusive and end exclusive, kept by the scroll listener.
	 */
	int pollingStart, pollingEnd;
	/**
	 * Next ring slot to fill; it wraps from 99 back to 0, so the oldest thumbnail is overwritten.
	 */
	int photo_point = 0;

	LoadImages loadImageTask;


	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wirelesssite);
		
		((TextView) findViewById(R.id.textView0)).setText(getResources().getString(R.string.photo_name));
	    findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);

		// The dialog stays up until the folder scan thread dismisses it.
		p_dialog = ProgressDialog.show(LocalListPhoto.this, "", getString(R.string.msg_datareading), true);
		lstPerfer = (ListView) findViewById(R.id.lv_listView);
		
		list = new ArrayList<HashMap<String, Object>>();
		final File folder = new File(Environment.getExternalStorageDirectory() + "/SkyShare/Photo");
	
		pollingEnd = 0;
		pollingStart = 0;
		// Slots start as empty strings, so no file path matches before a thumbnail has been cached
		// there.
		for(int i = 0; i < photoPath.length; i++) {
			photoPath[i] = "";
		}



		// Scans the folder off the UI thread and only appends to local_files and list; the adapter
		// is built later on the UI thread when message 1 arrives.
		final Thread mThread = new Thread(new Runnable(){
			@Override
			public void run(){
				File[] files = folder.listFiles();
				
				// listFiles returns null when the folder is missing or unreadable, and the loop
				// then adds nothing.
				for(int i = 0; files != null && i < files.length; i++) {
					File file = files[i];
					HashMap<String, Object> map = new HashMap<String, Object>();
					
					String[] filelist = new String[3];
					filelist[0] = file.getAbsolutePath();
					// Name is the text after the last '/', e.g. "/x/Photo/a.jpg" gives "a.jpg".
					String FileName = filelist[0].substring(filelist[0].lastIndexOf("/")+1);
					filelist[1] = FileName;
					long size = file.length();
					filelist[2] = String.valueOf(size);
					local_files.add(filelist);
					
					map.put("name", FileName);
					map.put("time", "");
					map.put("size", filelist[2]);
					map.put("image", Integer.toString(R.drawable.photo_big));
					
					list.add(map);
				}
				p_dialog.dismiss();
				
				// what = 1 tells mainHandler to create the adapter and listeners now that list is
				// filled.
				final Message msg = new Message();
		 		msg.what = 1;
		 		mainHandler.sendMessage(msg);

			}
		});
		mThread.start();
	
		// Default result; uploadThread replaces it after an upload runs.
		intent = getIntent();
		setResult(RESULT_OK, intent);
	}
	
	/**
	 * Shows the delete, upload, mail and play items (indexes 3 to 6) only when at least one row is
	 * selected; the loop stops at the first selected row, and i equals the row count when none is
	 * selected.
	 */
	public void selectItemVerify() {
		int i;
		for(i = 0; i < la.getCount(); i++) {
			if(FileListAdapter.isSelected.get(i) == true) {
				break;
			}
		}
		
		final MenuItem temp = m_Menu.getItem(3);
		
		if(i == la.getCount()) {
			temp.setVisible(false);
			m_Menu.getItem(4).setVisible(false); 
			m_Menu.getItem(5).setVisible(false);
			m_Menu.getItem(6).setVisible(false);
		}
		else {
			temp.setVisible(true);
			m_Menu.getItem(4).setVisible(true);
			m_Menu.getItem(5).setVisible(true);
			m_Menu.getItem(6).setVisible(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is kept so the selection handlers can show and hide items later.
		m_Menu = menu;
		
		menu.add(0, MENU_TOOL, 0, getResources().getText(R.string.msg_tool));
		menu.add(0, MENU_SELECT_ALL, 0, getResources().getText(R.string.msg_selectall));
		menu.add(0, MENU_DESELECT_ALL, 0, getResources().getText(R.string.msg_deselectall));
		menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.msg_delete));
		menu.add(0, MENU_UPLOAD, 0, getResources().getText(R.string.msg_upload));
		menu.add(0, MENU_MAIL, 0, getResources().getText(R.string.msg_mail));
		menu.add(0, MENU_PLAY, 0, getResources().getText(R.string.msg_play));
	 
		// Only the tool item starts out visible; the others appear once tool mode is entered and
		// rows are selected.
		MenuItem temp = m_Menu.getItem(1);
		temp.setVisible(false);
		m_Menu.getItem(2).setVisible(false);
		m_Menu.getItem(3).setVisible(false);
		m_Menu.getItem(4).setVisible(false);
		m_Menu.getItem(5).setVisible(false);
		m_Menu.getItem(6).setVisible(false);
		
		return (super.onCreateOptionsMenu(menu));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
			switch (item.getItemId()) {
					case MENU_TOOL:		
						// Entering tool mode cancels any thumbnail load and stops polling; leaving
						// it restarts polling after 500 ms and hides every selection item.
						if(FileListAdapter.tool_Flag == false) {
							if(loadImageTask != null) {
								loadImageTask.cancel(true);
							}
							pollingTimer.removeCallbacks(pollingSkyShare);
							FileListAdapter.tool_Flag = true;
							clearselect(false);
							MenuItem temp = m_Menu.getItem(0);
							temp.setTitle(getResources().getText(R.string.msg_cancel));
							m_Menu.getItem(1).setVisible(true);
					    }
						else {
							pollingTimer.postDelayed(pollingSkyShare, 500);
							FileListAdapter.tool_Flag = false;
							clearselect(false);
							MenuItem temp = m_Menu.getItem(0);
							temp.setTitle(getResources().getText(R.string.msg_tool));
							m_Menu.getItem(1).setVisible(false);
							m_Menu.getItem(2).setVisible(false);
							m_Menu.getItem(3).setVisible(false);
							m_Menu.getItem(4).setVisible(false);
							m_Menu.getItem(5).setVisible(false);
							m_Menu.getItem(6).setVisible(false);
						}
				        la.notifyDataSetChanged();
				        break;
				    // Select all swaps to showing deselect all, and all four file actions become
				    // available.
				    case MENU_SELECT_ALL:
						clearselect(true);
						m_Menu.getItem(1).setVisible(false);
						m_Menu.getItem(2).setVisible(true);
						m_Menu.getItem(3).setVisible(true);
						m_Menu.getItem(4).setVisible(true);
						m_Menu.getItem(5).setVisible(true);
						m_Menu.getItem(6).setVisible(true);
						la.notifyDataSetChanged();
				        break;
				    case MENU_DESELECT_ALL:
						clearselect(false);
						m_Menu.getItem(1).setVisible(true);
						m_Menu.getItem(2).setVisible(false);
						m_Menu.getItem(3).setVisible(false);
						m_Menu.getItem(4).setVisible(false);
						m_Menu.getItem(5).setVisible(false);
						m_Menu.getItem(6).setVisible(false);
						la.notifyDataSetChanged();
				        break;
				    case MENU_DELETE:
						// Resets the shared progress state before the worker starts; Cancel in the
						// dialog only sets stopprocess while goProcess is true.
						progress_now = 0; total_length = 0;
						goProcess = true;
						stopprocess = false;
						progressDialog = processDialog(this, R.string.msg_deletenow);
						progressDialog.show();
						deleteThread();
				        break;
				    case MENU_UPLOAD:
						progress_now = 0; total_length = 0;
						goProcess = true;
						stopprocess = false;
						progressDialog = processDialog(this, R.string.msg_uploadnow);
						progressDialog.show();	
				    	uploadThread();
				        break;
				    case MENU_MAIL:
				    	mailThread();
				        break;
				    // Polling stops so no thumbnail load runs while the gallery is open;
				    // onActivityResult restarts it.
				    case MENU_PLAY:
				    	if(loadImageTask != null) {
				    		loadImageTask.cancel(true);
				    	}
						pollingTimer.removeCallbacks(pollingSkyShare);
						
						// First pass counts the selected rows to size the playlist; the second
						// pass copies their paths in list order and clears their selection.
						int total_list = 0;
						String[] fileInfo;

						for(int i = 0; i < local_files.size(); i++) {
							if(FileListAdapter.isSelected.get(i) == true) {
								total_list += 1;
							}
						}
				    	String[] playlist = new String[total_list];
				    	int index = 0;

				    	for(int i = 0; i < local_files.size(); i++) {
							if(FileListAdapter.isSelected.get(i) == true) {
								FileListAdapter.isSelected.put(i, false);
								fileInfo = local_files.get(i);
								playlist[index++] = fileInfo[0];
							}
						}
				    	
				    	selectItemVerify();
				    	la.notifyDataSetChanged();
					    
				    	// The gallery starts at position 0 of the selected-file playlist; the
				    	// later request-code check in onActivityResult matches on REQUEST_CODE.
				    	Intent intent = new Intent();
				    	intent.setClass(this, GalleryShow.class);
					    intent.putExtra("position", 0);
					    intent.putExtra("playlist", playlist);
				        startActivityForResult(intent , REQUEST_CODE);
				        break;	        
			}
			
			return (super.onOptionsItemSelected(item));
	}
	
    /**
     * Sets every row's selection flag to the given value; it only writes the map, and callers
     * refresh the list themselves.
     */
    public void clearselect(Boolean flag) {
		for(int i = 0; i < la.getCount(); i++){
			FileListAdapter.isSelected.put(i, flag); 
        } 
    }
    
    /**
     * Builds the progress dialog for delete and upload and stores its bar in progressbar, which
     * the worker threads update.
     */
    public Dialog processDialog(Context context, int displaycode) {
	    View textEntryView = LayoutInflater.from(LocalListPhoto.this).inflate(R.layout.progress_list, null);
		progressbar = (ProgressBar) textEntryView.findViewById(R.id.progressBar1);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    
	    builder.setIcon(R.drawable.skyshare_logo); 
	    
	    builder.setTitle(displaycode);
	    
	    builder.setView(textEntryView);
	    
	    builder.setNegativeButton(R.string.msg_cancel,
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if(goProcess == true) {
	            		stopprocess = true;
	            	}
	            }
	        });
	    
	     return builder.create();
    }
    
    /**
     * Sends each selected file under 16 MiB (16,777,216 bytes) through its own ACTION_SEND
     * chooser, walking the rows from the last to the first.
     */
    public void mailThread() {
	    final Thread mThread = new Thread(new Runnable(){
			@Override
			public void run(){
				String[] filelist;
				
				for (int i = la.getCount() - 1; i >= 0; i--) {
	            	if(FileListAdapter.isSelected.get(i) == true) {
	            		filelist = local_files.get(i);
	            		
	            		// Larger files are skipped but are still deselected below.
	            		if(Long.valueOf(filelist[2]) < (1024 * 1024 * 16)) {
		            		File photoFile = new File(filelist[0]);
		               		if (photoFile.exists()) {
		            	        Intent mailintent = new Intent(Intent.ACTION_SEND);
		            	        mailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, filelist[1]);            	        
		            	        mailintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
		            	        mailintent.setType("application/octet-stream");
		            	        
		            	        try {
									startActivity(mailintent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
										}
									});
								}
		               		}
	            		}
	            		// Every selected row is deselected whether or not it was sent.
	            		FileListAdapter.isSelected.put(i, false);
	            	}
	            }

				// what = 0 makes mainHandler refresh the list so the cleared checkboxes show.
				final Message uploadeMsg = new Message();
				uploadeMsg.what = 0;
				mainHandler.sendMessage(uploadeMsg);	
				
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
              
			}  
		});
		mThread.start();
    }
    
    /**
     * Deletes the selected files on a worker thread, moving the bar by each file's share of the
     * total bytes.
     */
    public void deleteThread() {
	    final Thread mThread = new Thread(new Runnable(){
			@Override
			public void run(){
				progress_now = 0; total_length = 0;
				
		        for(int i = 0; i < la.getCount(); i++) {
		        	if(FileListAdapter.isSelected.get(i) == true) { 
		        		String[] filelist = local_files.get(i);
		 				total_length += Long.valueOf(filelist[2]);
		 			}
		        }
				
				// A total of zero, such as when nothing is selected, skips the loop and only
				// closes the dialog.
				if(total_length != 0){
		            // Runs from the highest index down, so removing row i on the UI thread does
		            // not shift the lower indexes still waiting to be checked.
		            for (int i = la.getCount() - 1; i >= 0; i--) {
		            	if(FileListAdapter.isSelected.get(i) == true) {
		            		String[] filelist = local_files.get(i);
		            		 			            		
		            		try {
			            		activeflag = false;
			            		File myFile =new File(filelist[0]);
			            		if(myFile.delete() == true) {
			            			final int index = i;
			            			// Adapter row and local_files entry are removed at the same
			            			// index on the UI thread to keep them aligned.
			            			runOnUiThread(new Runnable() {
			            				public void run() {
			            					la.delete(index);
			            					local_files.remove(index);
			            					la.notifyDataSetChanged();
			            				}
			            			});
			            		};
			            		activeflag = true;
		            		}
		            		catch (Exception e) {
		            			activeflag = true;
								e.printStackTrace();
							}
		            		
		            		while(activeflag != true);
		            		// Progress advances even when the delete fails; e.g. 3 files of 1, 1
		            		// and 2 MB show 50, 75 and 100 in that downward order.
		            		progress_now += Long.valueOf(filelist[2]);
							progressbar.setProgress((int) (progress_now * 100 / total_length));
							if(stopprocess == true) break;
							
		            	}
		            } 
				} 

				// Runs after the loop ends or is cancelled, then refreshes the list and the menu.
				progressDialog.dismiss();
				goProcess = false;
				final Message deletedMsg = new Message();
				deletedMsg.what = 0;
				mainHandler.sendMessage(deletedMsg);
				
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
			}  
		});
		mThread.start();
    }
    
    /**
     * Uploads each selected file through uploadFile, last row first, and reports progress by bytes
     * across all of them.
     */
    public void uploadThread() {
	    final Thread mThread = new Thread(new Runnable(){
			@Override
			public void run(){
				progress_now = 0; total_length = 0;
				
		        for(int i = 0; i < la.getCount(); i++) {
		        	if(FileListAdapter.isSelected.get(i) == true) { //先計算選取之檔案
		        		String[] filelist = local_files.get(i);
		 				total_length += Long.valueOf(filelist[2]);
		 			}
		        }
				if(total_length != 0){
		            for (int i = la.getCount() - 1; i >= 0; i--) {
		            	if(FileListAdapter.isSelected.get(i) == true) { //選取之檔案
		            		
		            		try {
			            		activeflag = false;
			            		String[] filelist = local_files.get(i);
			            		// Remote path is "SkyShare/Photo/" plus the file name, which
			            		// uploadFile puts in its 256-byte header field.
			            		boolean uploadFlag = uploadFile(filelist[0], "SkyShare/Photo/" + filelist[1]);
			            		// Only rows uploaded successfully are deselected, so failed ones
			            		// stay selected for another attempt.
			            		if(uploadFlag == true)
			            			FileListAdapter.isSelected.put(i, false); 
			            		activeflag = true;
		            		}
		            		catch (Exception e) {
		            			activeflag = true;
								e.printStackTrace();
							}
		            		
		            		while(activeflag != true);
		            		// Adds the whole file size after each file, replacing the within-file
		            		// progress that uploadFile showed.
		            		String[] filelist = local_files.get(i);
		            		progress_now += Long.valueOf(filelist[2]);
		            		progressbar.setProgress((int) (progress_now * 100 / total_length));
							if(stopprocess == true) break;
		            	}
		            }  
				} 
				
				progressDialog.dismiss();
				goProcess = false;
				final Message uploadeMsg = new Message();
				uploadeMsg.what = 0;
				mainHandler.sendMessage(uploadeMsg);	
				
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
				// RESULT_PICTURE_OK tells the caller that an upload ran. onCreate's default is
				// RESULT_OK.
				setResult(LocalHome.RESULT_PICTURE_OK, intent);
			}  
		});
		mThread.start();
    }
   
    /**
     * Returns true only when the file exists, both "OK" replies arrive and at least one chunk is
     * sent; a zero-length file never enters the send loop and returns false.
     */
    public boolean uploadFile(String filePath, String uploadPath) {    	
    	try {    		
    		boolean flag =false;
        	File myFile =new File(filePath);	
        	if(myFile.exists()){
        		long index = 0;
        		socket = new Socket();
    			InetSocketAddress isa = new InetSocketAddress(socketaddr, socketport);
    			// Connect times out after 10 seconds and throws, which lands in the catch below
    			// and returns false.
    			socket.connect(isa, 10000);
    			dis = new DataInputStream(socket.getInputStream());
    			dos = new DataOutputStream(socket.getOutputStream());
        		
    			// Exchange order: send the command, expect "OK", send the 296-byte header, expect
    			// "OK", then stream the raw file bytes.
    			if(SendMessage("UploadFile")) {
    				String ReceiveMsgStr = ReceiveBufMessage();
    				// Only the first two characters of the reply are compared.
    				if (ReceiveMsgStr.regionMatches(0, "OK", 0, 2)) { 
    					// header: 256-byte path, 8-byte little-endian length, then the timestamp
    					byte[] buf = new byte[296];
    					byte[] numbuf = new byte[256];   				
    				
    					Arrays.fill(numbuf,(byte) 0);
    					// The path must fit in the first 256 bytes; bytes it does not use stay
    					// zero, since a new byte array starts zeroed.
    					numbuf = uploadPath.getBytes();
    					for (int i = 0; i < numbuf.length; i++)
    						buf[i] = numbuf[i];
    				
    					long filelength = myFile.length();
    					// Length goes out low byte first; e.g. 1,000,000 (0x0F4240) becomes 40 42
    					// 0F 00 00 00 00 00 at offsets 256 to 263.
    					for (int i = 0; i < 8; ++i)
    						numbuf[i] = (byte)(filelength >> (8 * (i)) & 0xff);
    					for (int i = 0; i < 8; ++i)
    						buf[256+i] = numbuf[i];
    				
    					Calendar cal=Calendar.getInstance();
    					long filetime = myFile.lastModified();
    					// The 19-character time string goes at offset 264, so bytes 283 to 295
    					// stay zero.
    					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss");
    					cal.setTimeInMillis(filetime);
    					String FileTimeStr = formatter.format(cal.getTime());
    								
    					for (int i = 0; i < FileTimeStr.length(); i++)
    						buf[256+8+i] = FileTimeStr.getBytes()[i];
    				
    					if(SendByteMessage(buf, 0, buf.length)) {
    						ReceiveMsgStr = ReceiveBufMessage();
    						if (ReceiveMsgStr.regionMatches(0, "OK", 0, 2)) { 
    							long tempsize = 0;
    							byte[] tempbuf = new byte[BUFFSIZE_TEMP];
    							FileInputStream reader = new FileInputStream(filePath);
    							// Stops at the end of the file or as soon as Cancel sets
    							// stopprocess; a cancelled upload can still return true if one
    							// chunk went out.
    							while(filelength - index > 0 && !stopprocess) {
    								// Each read asks for at most 128 KiB; e.g. a 300,000-byte file
    								// is read as 131,072, 131,072 and 37,856 bytes.
    								if(filelength - index > BUFFSIZE_TEMP)
        								tempsize = BUFFSIZE_TEMP;
        							else {
        								tempsize = filelength - index;
        							}
    						
    								int readerSize = reader.read(tempbuf, 0, (int)tempsize);
        							if (readerSize != -1) {
        								if(!SendByteMessage(tempbuf, 0, readerSize))
        									throw new IOException("the device took no more of the file");
        								index += readerSize;
        						
        								// Percent across all selected files; e.g. 1 MB done before
        								// this file, 1 MB of it sent, 4 MB total gives 50.
        								long progress_current = progress_now + index;
                        				progressbar.setProgress((int) (progress_current * 100 / total_length));
        								flag = true;
        							}
        							else
        								index = filelength;
    							}
    							reader.close();
    						}
    					}
    				}
    			}
    			// Reached after any reply that is not "OK", as well as after a finished transfer.
    			SocketClose();
        	}
        	
        	return flag;
    	} catch (Exception e) {
			e.printStackTrace();
			if(socket != null)	SocketClose();
		}
    	return false;
    }
 
    /**
     * Writes the text in the platform default charset with no terminator; returns false instead of
     * throwing on an I/O error.
     */
    public boolean SendMessage(String message)
	{
		boolean res = false;
		try {
			dos.write(message.getBytes());
			dos.flush();
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	/**
	 * Makes one read of up to 16 characters; unfilled slots stay '\0', and an I/O error returns a
	 * string without "OK", so callers stop.
	 */
	public String ReceiveBufMessage()
	{
		char[] InMessage=new char[16];

		String message="";
		try {
			// A new reader is wrapped around the socket stream on each call.
			BufferedReader in= new BufferedReader(new InputStreamReader(socket.getInputStream()));
			in.read(InMessage);

			message= String.valueOf(InMessage);
			return message;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Writes len bytes from offset and flushes; true only if both succeed.
	 */
	public boolean SendByteMessage(byte[] message, int offset, int len)
	{
		boolean res = false;
		try {
			dos.write(message, offset, len);
			dos.flush();
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	/**
	 * Closes the socket, which also closes its streams; returns false on an I/O error.
	 */
	public boolean SocketClose()
	{
		boolean res = false;
		try {
			socket.close();
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * When the gallery returns RESULT_OK with a data intent, thumbnail polling restarts after 500
	 * ms.
	 */
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		//處理返回資料
		super.onActivityResult(requestCode, resultCode, data);
		
		// With no data intent, polling is not restarted here.
		if(data == null) 	return;
		if(requestCode == REQUEST_CODE){
			switch(resultCode){
				case RESULT_OK:  
					  image_entry = false;
				      // Clearing image_entry lets the next polling tick start a thumbnail load
				      // right away.
				      pollingTimer.postDelayed(pollingSkyShare, 500);
				      break;
			}
		}
	}
	
	/**
	 * UI-thread handler: what 0 refreshes the rows, and what 1 finishes setup after the folder
	 * scan.
	 */
	private Handler mainHandler = new Handler() {
        @SuppressWarnings("deprecation")
		@Override
        public void handleMessage(final Message msg) {
            AdapterView.OnItemClickListener listener; 
            
            switch (msg.what) { 
	        	case 0:   
	        		la.notifyDataSetChanged(); 
	    			break; 
	    		case 1:   
	    			// The adapter is created only after the scan has filled list, which is why it
	    			// is done here and not in onCreate.
	    			la = new FileListAdapter(LocalListPhoto.this, list);
					lstPerfer.setAdapter(la);
	    			
	    			listener = new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// Outside tool mode a tap opens the gallery with every file as the
							// playlist, starting at the tapped row.
							if(FileListAdapter.tool_Flag == false) {
								if(loadImageTask != null) {
									loadImageTask.cancel(true);
								}
								pollingTimer.removeCallbacks(pollingSkyShare);
								
								String[] fileInfo;
								
						    	String[] playlist = new String[local_files.size()];
						    	int index = 0;
		
						    	for(int i = 0; i < local_files.size(); i++) {
									fileInfo = local_files.get(i);
									playlist[index++] = fileInfo[0];
								}
								    			    	
								Intent intent = new Intent();
							    intent.setClass(LocalListPhoto.this, GalleryShow.class);
							    intent.putExtra("position", position);
							    intent.putExtra("playlist", playlist);
								startActivityForResult(intent , REQUEST_CODE);	
						    }
							else {
								// In tool mode a tap toggles the row's checkbox and mirrors it in
								// the shared selection map.
								CheckBox cbx = (CheckBox)v.findViewById(R.id.checkBox1);
								if(cbx.isChecked() == false) {
									cbx.setChecked(true);
					  				FileListAdapter.isSelected.put(position, cbx.isChecked());
					  				int i;
					  				// Checks whether every row is now selected; i reaches the row
					  				// count only if none is unselected.
					  				for(i = 0; i < la.getCount(); i++){
					  					if(!FileListAdapter.isSelected.get(i))  break;
					  				}
					  				
									// All rows selected: select all is hidden and deselect all
									// shown.
									if(i == la.getCount()) {
										m_Menu.getItem(1).setVisible(false);
					  				    m_Menu.getItem(2).setVisible(true);
					  				}
								}
								else {
									// Any row being unselected brings select all back and hides
									// deselect all.
									cbx.setChecked(false);
					  				FileListAdapter.isSelected.put(position, cbx.isChecked());  
					  				m_Menu.getItem(1).setVisible(true);
					  				m_Menu.getItem(2).setVisible(false);
								}

								selectItemVerify();       
							}
						}  
	    			};
	    			lstPerfer.setOnItemClickListener(listener);
	    			
	    			lstPerfer.setOnScrollListener(scroll);

    				// Polling starts 500 ms after the list first appears.
    				pollingTimer.postDelayed(pollingSkyShare, 500);
	    			break;  
            }
        }
    };
    
    /**
     * Reposts itself every 100 ms until removed; each tick may start one thumbnail load for the
     * visible window.
     */
    public Runnable pollingSkyShare = new Runnable() {
		@Override
		public void run() {
			pollingTimer.postDelayed(pollingSkyShare, 100);
			
			// Skips the tick while a load is running; imageBack clears the flag when the load
			// ends.
			if(image_entry == false) {
				image_entry = true;
				boolean nextFlag = false;

	  			// Drops thumbnails for rows outside the visible window, so only rows pollingStart
	  			// to pollingEnd - 1 hold bitmaps.
	  			for(int i = 0; i < pollingStart; i++) {
	  				FileListAdapter.photoPut.put(i, false);
	  				FileListAdapter.photoMap.put(i, null);
	  			}
	  			
	  			for(int i = pollingEnd; i < list.size(); i++) {
	  				
	  				FileListAdapter.photoPut.put(i, false);
	  				FileListAdapter.photoMap.put(i, null);
	  			}
	  			
	  			String[] fileInfo;
	  			
	  			// Rows deleted under an unmoved window leave it past the end of the list.
	  			if (pollingEnd > local_files.size())
	  				pollingEnd = local_files.size();
	  			// Rows with a cached thumbnail are filled at once; scanning stops at the first row
	  			// that needs a load.
	  			for(int i = pollingStart; i < pollingEnd; i++) {	  				
					if(FileListAdapter.photoPut.get(i) == false) {	  					
	  					fileInfo = local_files.get(i);
	  					
	  					int j;
						// Looks the path up in the ring cache; a hit reuses the bitmap without
						// reading the file.
						for(j = 0; j < photoPath.length; j++) {
							if(fileInfo[0].equals(photoPath[j])) {
								FileListAdapter.photoPut.put(i, true);
								FileListAdapter.photoMap.put(i, photoBuf[j]);
								
								final Message Msg1 = new Message();
								Msg1.what = 0;
								mainHandler.sendMessage(Msg1);		
				  			    break;
							}
						}
						
						// Cache miss: records the row and starts LoadImages, keeping image_entry
						// true until imageBack runs.
						if(j == photoPath.length) {
	  						pollingCounter = i;
							String temp = Environment.getExternalStorageDirectory()+"/SkyShare/OneTemp/temp.jpg";
							
							loadImageTask = new LoadImages();
					    	loadImageTask.execute(fileInfo[0], temp);
		  			    	nextFlag = true;
							break;  			 
	                   }
		  			}
	  			}
	  			
	  			// Stays true only when a load was started; otherwise the next tick scans again.
	  			image_entry = nextFlag;
			} 
		}  
	};
	
	/**
	 * Keeps the visible window; e.g. first row 5 with 8 rows visible sets start 5 and end 13.
	 */
	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				                                                        int totalItemCount) {
			// An empty layout pass reports no rows and leaves the window unchanged.
			if(visibleItemCount == 0) {
				return;
			}
			
			// Ignores scroll events that keep the same first row once the window is non-empty.
			if(pollingStart != pollingEnd && firstVisibleItem == pollingStart) {
				return;
			}
			
			pollingStart = firstVisibleItem;
			pollingEnd = firstVisibleItem + visibleItemCount;						
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
	};	
	
	@Override
	public void onClick(View view) {
		view.getId();
	}
	
	/**
	 * Builds one 200x200 thumbnail per run on a background thread and hands it to imageBack; the
	 * first argument is the source photo and the second a temporary file.
	 */
	class LoadImages extends AsyncTask<String, Void, Object> {
	    @Override
	    protected String doInBackground(final String... strFile) {  	
	    	// The path is recorded in the slot before loading, and imageBack fills the bitmap for
	    	// that same slot.
	    	photoPath[photo_point] = strFile[0];
	    	// On a true return the file named by the second argument is decoded; otherwise
	    	// imageBack gets null.
	    	boolean flag = SP.CreateCompressSDPhoto(100, 100, strFile[0], strFile[1]);
	    	if(flag == true) {
	    	 	Bitmap newBitmap = null;
	    	 	Bitmap bitmapA = null;
		    	
		    	try { 
					FileInputStream is = new FileInputStream(new File(strFile[1]));
					BufferedInputStream bis = new BufferedInputStream(is);
				
					// Returns null when the stream cannot be decoded; the size calls then throw,
					// and the outer catch passes null to imageBack.
					Bitmap bitmap = BitmapFactory.decodeStream(bis);	
					int originWidth = bitmap.getWidth();
					int originHeight = bitmap.getHeight();	
			
				    if(bitmap != null) {
				    	// Images at least 200 wide or high are scaled so the shorter side is 200
				    	// and then center-cropped; smaller ones are stretched to 200x200.
				    	if (!(originWidth < 200 && originHeight < 200)) {
							double num;
							// e.g. 800x600: num = 3.0, scaled to 266x200, then cropped from x =
							// 33, y = 0.
							if (originWidth > originHeight) {
								num = originHeight / 200.0;
							}
							else {
								num = originWidth / 200.0;
							}
							
							int height = (int) Math.floor(originHeight / num);
							int width = (int) Math.floor(originWidth / num);
							
							try {
								bitmapA = Bitmap.createScaledBitmap(bitmap, width, height, true);
							}
							catch(OutOfMemoryError e) { 
				    			Log.e("Fail", e.getMessage()); 
				    			imageBack(null);
				    		}

							// Offsets center the 200x200 crop in the scaled bitmap.
							newBitmap = Bitmap.createBitmap(bitmapA, (width - 200) / 2, (height - 200) / 2, 200, 200);
						}
						else {
							try {
								newBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
							}
							catch(OutOfMemoryError e) { 
				    			Log.e("Fail", e.getMessage()); 
				    			imageBack(null);
				    		}
						}
				       
					    // Every path ends in exactly one imageBack call, which lets polling
					    // continue.
					    if (newBitmap != null) {
					    	imageBack(newBitmap);
					    }
					    else {
					    	imageBack(null);
					    }
					}
				    // A 200x200 source comes back from scaling and cropping as itself, and stays shown.
				    if (newBitmap != bitmap)
				    	bitmap.recycle();				    
				} 
		    	catch(Exception e) { 
		    		imageBack(null);
		    	}
	    	}
	    	else {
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
	
	/**
	 * Saves the result for row pollingCounter in the adapter maps and in the ring cache, moves the
	 * ring forward, refreshes the list and frees polling to start the next load.
	 */
	private void imageBack(Bitmap bm) {
		// photoPut is set even for null, so a failed row is not retried while it stays visible.
		FileListAdapter.photoPut.put(pollingCounter, true);
		FileListAdapter.photoMap.put(pollingCounter, bm);
		photoBuf[photo_point] = bm;
		// Wraps after slot 99 back to 0.
		if(photo_point == photoBuf.length - 1) {
			photo_point = 0;
		}
		else {
			photo_point += 1;
		}
		
		final Message Msg = new Message();
		Msg.what = 0;
		mainHandler.sendMessage(Msg);
		image_entry = false;
	}
	
	/**
	 * Stops loading and polling before the cached bitmaps are recycled, so no new thumbnail is put
	 * into a freed slot by polling.
	 */
	@Override
	protected void onDestroy()  
	{ 			
				
		if(loadImageTask != null) {
			loadImageTask.cancel(true);
		}
		
		// The static tool flag is reset, or the next instance would open in selection mode.
		FileListAdapter.tool_Flag = false;
		pollingTimer.removeCallbacks(pollingSkyShare);	
		for(int i = 0; i < photoBuf.length; i++) {
			if(photoBuf[i] != null) {
				photoBuf[i].recycle();		
			}			
		}
		
		// Clears the static list, since onCreate appends to it and would otherwise repeat every
		// file.
		local_files.clear();
		
		super.onDestroy();   
	}
}
