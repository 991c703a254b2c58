/*
 * Lists the photo files handed over in the launching intent, shows them in a ListView, and loads
 * small thumbnails only for the rows on screen. A Handler-driven polling Runnable picks the next
 * visible row without a thumbnail, serves it from a 100-slot ring cache or starts a LoadImages
 * task, and the task reports back through imageBack. In tool mode the user ticks rows and then
 * deletes, downloads, mails or plays them. Delete, download and mail run on worker threads that
 * share progress counters, the Cancel-driven stopprocess flag and the activeflag completion flag,
 * and ask mainHandler to refresh the list. cloud_files holds one {href, name, size} entry per row,
 * in the same order as the adapter rows.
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
import android.graphics.Color;
import android.media.MediaPlayer;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudListPhoto extends Activity implements View.OnClickListener {
	ListView lstPerfer;
	/**
	 * Row data for the adapter, one map per file with keys name, time, size and image; entry i
	 * describes the same file as cloud_files entry i.
	 */
	private List<HashMap<String, Object>> list = null;
	private Menu m_Menu = null;
	private FileListAdapter la;
	private Intent intent;
	private Dialog progressDialog;
	private ProgressBar progressbar;
	/**
	 * Byte counts behind the progress bar percentage: bytes done so far and the total listed size
	 * of the files being processed.
	 */
	private long progress_now, total_length;
	/**
	 * activeflag is cleared before a step starts and set once it finishes, so a waiting thread can
	 * tell when to go on. stopprocess is set by the dialog's Cancel button and checked by the copy
	 * and batch loops. Both are volatile because worker threads and the UI thread write and read
	 * them.
	 */
	volatile boolean activeflag,stopprocess;
	SPClass SP = new SPClass();
	/**
	 * Static, so it outlives any one instance; onCreate appends to it and onDestroy clears it.
	 * Each entry is {href, name, size}, with size parsed with Long.valueOf wherever it is used.
	 */
	public static ArrayList<String[]> cloud_files = new ArrayList<String[]>();
	/**
	 * linkPath is the URL prefix joined with each href; folder is the local subfolder that
	 * downloads go into; photoTempPath is the file from the last single download, empty when there
	 * is none.
	 */
	String linkPath,folder,photoTempPath;
	MediaPlayer mp;
	/**
	 * True while a polling pass is running or a thumbnail is loading; while it is true, later
	 * passes do nothing.
	 */
	boolean image_entry=false;
	/**
	 * Row whose thumbnail LoadImages is fetching; imageBack stores the result under this row.
	 */
	int pollingCounter=0;
	/**
	 * Visible row window, start inclusive and end exclusive, kept by the scroll listener and read
	 * by the polling pass.
	 */
	int pollingStart,pollingEnd;
	LoadImages loadImageTask;
	public Handler pollingTimer = new Handler();
	int REQUEST_CODE = 22;
	//record camera photo buffer
	Bitmap photoBuf[] = new Bitmap[100];
	/**
	 * photoPath and photoBuf form a ring cache: slot k holds a URL and the thumbnail decoded for
	 * it, and photo_point is the next slot to overwrite.
	 */
	String photoPath[] = new String[100];
	int photo_point = 0;

	/**
	 * Item ids run from 1 to 7 in the order they are added, but Menu.getItem takes a position, so
	 * getItem(n) returns the item whose id is n+1. For example, getItem(MENU_DELETE) is the
	 * Download item.
	 */
	protected static final int MENU_TOOL = 1;
	protected static final int MENU_SELECT_ALL = (MENU_TOOL+1);
	protected static final int MENU_DESELECT_ALL = (MENU_TOOL+2);
	protected static final int MENU_DELETE = (MENU_TOOL+3);
	protected static final int MENU_DOWNLOAD = (MENU_TOOL+4);	
	protected static final int MENU_MAIL = (MENU_TOOL+5);	
	protected static final int MENU_PLAY = (MENU_TOOL+6);	

	/**
	 * goProcess is true while a delete, download or mail batch is running; the Cancel button only
	 * sets stopprocess during that time.
	 */
	boolean delete_flag,goProcess;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wirelesssite);

		TextView nameview=(TextView)findViewById(R.id.textView0);
		nameview.setText(R.string.photo_name);
		findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
		
		// The href, name and size arrays are parallel: the loop below runs over href, so name and
		// size must be at least as long.
		linkPath = this.getIntent().getStringExtra("url");
		folder = this.getIntent().getStringExtra("folder");
		String href[] = this.getIntent().getStringArrayExtra("href");
		String name[] = this.getIntent().getStringArrayExtra("name");
		String size[] = this.getIntent().getStringArrayExtra("size");

		lstPerfer = (ListView) findViewById(R.id.lv_listView);
		list = new ArrayList<HashMap<String, Object>>();

		// An empty window makes the first polling passes load nothing until onScroll reports the
		// visible rows.
		pollingEnd = pollingStart = 0;
		// Filling the cache paths with empty strings lets the polling lookup call equals on every
		// slot without meeting null.
		for (int i = 0; i < photoPath.length; i++)
		  photoPath[i] = "";
		
		for (int i = 0; i < href.length; i++) {
			String[] filelist = {href[i],name[i],size[i]};
			cloud_files.add(filelist);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", name[i]);
			map.put("time", "");
			map.put("size", size[i]);
			// The icon is stored as the resource id written out as a string.
			map.put("image", Integer.toString(R.drawable.photo_big));
			list.add(map);
		}

		la = new FileListAdapter(this, list);
		lstPerfer.setAdapter(la);
		lstPerfer.setOnItemClickListener(listener);
		lstPerfer.setOnScrollListener(scroll);
		// Starts the thumbnail polling loop; after its first run it reposts itself every 100 ms
		// until removeCallbacks stops it.
		pollingTimer.postDelayed(pollingSkyShare, 500);

		intent=this.getIntent();
		// Default result. deleteThread replaces it with 3 (Photo) once a deletion pass has run.
		setResult(RESULT_OK, intent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data == null)
			return;  
		if(requestCode == REQUEST_CODE){
			switch (resultCode) { 
				case Activity.RESULT_OK: {
					image_entry = false;
					pollingTimer.postDelayed(pollingSkyShare, 500);
					break;
				}
			}
		}
	}
	
	/**
	 * Finds the first ticked row; when the scan reaches getCount nothing is ticked. By position,
	 * items 3 to 6 are Delete, Download, Mail and Play, and they are shown only while at least one
	 * row is ticked.
	 */
	public void selectItemVerify(){
		int i;

		for(i=0;i<la.getCount();i++){
			if(la.isSelected.get(i)){
				break;
			}
		}

		MenuItem temp = m_Menu.getItem(3);
		if(i==la.getCount()){
			temp.setVisible(false);
			m_Menu.getItem(MENU_DELETE).setVisible(false);
			m_Menu.getItem(MENU_DOWNLOAD).setVisible(false);
			m_Menu.getItem(MENU_MAIL).setVisible(false);
		}
		else{
			temp.setVisible(true);
			m_Menu.getItem(MENU_DELETE).setVisible(true);
			m_Menu.getItem(MENU_DOWNLOAD).setVisible(true);
			m_Menu.getItem(MENU_MAIL).setVisible(true);
		}
	}	

	public void onClick(View v) {
		// Reads the view id and takes no action.
		v.getId();
	}

	public boolean onCreateOptionsMenu(Menu menu){
		m_Menu = menu;
		menu.add(0, MENU_TOOL, 0, this.getResources().getText(R.string.msg_tool));
		menu.add(0, MENU_SELECT_ALL, 0,this.getResources().getText(R.string.msg_selectall));
		menu.add(0, MENU_DESELECT_ALL, 0, this.getResources().getText(R.string.msg_deselectall));
		menu.add(0, MENU_DELETE, 0, this.getResources().getText(R.string.msg_delete));
		menu.add(0, MENU_DOWNLOAD, 0, this.getResources().getText(R.string.msg_download));
		menu.add(0, MENU_MAIL, 0, this.getResources().getText(R.string.msg_mail));
		menu.add(0, MENU_PLAY, 0, this.getResources().getText(R.string.msg_play));

		// Only Tool at position 0 starts visible; positions 1 to 6, Select all through Play, stay
		// hidden until tool mode is turned on.
		MenuItem temp = m_Menu.getItem(1);
		temp.setVisible(false);
		m_Menu.getItem(MENU_SELECT_ALL).setVisible(false);
		m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false);
		m_Menu.getItem(MENU_DELETE).setVisible(false);
		m_Menu.getItem(MENU_DOWNLOAD).setVisible(false);
		m_Menu.getItem(MENU_MAIL).setVisible(false);
		
		return super.onCreateOptionsMenu(menu);	
	}

	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){

		// Toggles tool mode. Turning it on stops thumbnail loading and polling, clears all ticks,
		// retitles position 0 as Cancel and shows Select all. Turning it off restarts polling and
		// hides positions 1 to 6 again.
		case MENU_TOOL:
			if(!la.tool_Flag){
				if (loadImageTask != null)
					loadImageTask.cancel(true);
				pollingTimer.removeCallbacks(pollingSkyShare);
				la.tool_Flag = true;
				clearselect(false);
				MenuItem temp = m_Menu.getItem(0);
				temp.setTitle(this.getResources().getText(R.string.msg_cancel));
				// MENU_TOOL used as a position is 1, the Select all item.
				m_Menu.getItem(MENU_TOOL).setVisible(true);
			}
			else{
				pollingTimer.postDelayed(pollingSkyShare, 500);
				la.tool_Flag = false;
				clearselect(false);
				MenuItem temp = m_Menu.getItem(0);
				temp.setTitle(this.getResources().getText(R.string.msg_tool));
				m_Menu.getItem(MENU_TOOL).setVisible(false);
				m_Menu.getItem(MENU_SELECT_ALL).setVisible(false);
				m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false);
				m_Menu.getItem(MENU_DELETE).setVisible(false);
				m_Menu.getItem(MENU_DOWNLOAD).setVisible(false);
				m_Menu.getItem(MENU_MAIL).setVisible(false);
			}
			la.notifyDataSetChanged();
			break;

		case MENU_SELECT_ALL:
			clearselect(true);
			// Position 1 is Select all; once every row is ticked it is hidden, and Deselect all
			// and the four action items are shown.
			m_Menu.getItem(1).setVisible(false);
			m_Menu.getItem(MENU_SELECT_ALL).setVisible(true);
			m_Menu.getItem(MENU_DESELECT_ALL).setVisible(true);
			m_Menu.getItem(MENU_DELETE).setVisible(true);
			m_Menu.getItem(MENU_DOWNLOAD).setVisible(true);
			m_Menu.getItem(MENU_MAIL).setVisible(true);
			la.notifyDataSetChanged();
			break;

		case MENU_DESELECT_ALL:
			clearselect(false);
			m_Menu.getItem(1).setVisible(true);
			m_Menu.getItem(MENU_SELECT_ALL).setVisible(false);
			m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false);
			m_Menu.getItem(MENU_DELETE).setVisible(false);
			m_Menu.getItem(MENU_DOWNLOAD).setVisible(false);
			m_Menu.getItem(MENU_MAIL).setVisible(false);
			la.notifyDataSetChanged();
			break;

		case MENU_DELETE: {
			// Counters are reset and the dialog is built first, because processDialog sets the
			// progressbar field that deleteThread then updates.
			progress_now = total_length = 0;
			goProcess = true;
			stopprocess = false;
			progressDialog = processDialog(this, R.string.msg_deletenow);
			progressDialog.show();
			deleteThread();
			break;
		}

		case MENU_DOWNLOAD: {
			progress_now = total_length = 0;
			goProcess = true;
			stopprocess = false;
			progressDialog = processDialog(this, R.string.msg_downloadLocal);
			progressDialog.show();
			downloadThread();
			break;
		}

		case MENU_MAIL: {
			// No dialog is created here; mailThread asks mainHandler for a new one for each file
			// it downloads.
			goProcess = true;
			stopprocess = false;
			mailThread();
			break;
		}	 

		case MENU_PLAY: {
			// Collects the URLs of the ticked rows in list order, clears their ticks and opens
			// GalleryShow at the first one. For example, with rows 1 and 3 ticked out of 5, the
			// playlist has two URLs, row 1's first.
			if (loadImageTask != null)
				loadImageTask.cancel(true);
			pollingTimer.removeCallbacks(pollingSkyShare);
			int total_list=0;
			for (int i = 0; i < cloud_files.size(); i++) {
				if(la.isSelected.get(i))
				  total_list++;
			}

			String[] playlist = new String[total_list];
			for (int i = 0,filelist_point=0; i < cloud_files.size(); i++) {
				if(la.isSelected.get(i)){
					la.isSelected.put(i,false);
					String[] filelist = cloud_files.get(i);
					playlist[filelist_point++] = linkPath + "/"
							+ filelist[0];
				}
			}
			selectItemVerify();
			la.notifyDataSetChanged();
			Intent intent = new Intent();
			intent.setClass(this,GalleryShow.class);
			intent.putExtra("position", 0);
			intent.putExtra("playlist",playlist);
			startActivityForResult(intent,REQUEST_CODE);  
			break;
		}	 
		}	 

		// Every case, including ids that match none, ends in the superclass call and returns its
		// result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets every row's tick to flag, so it serves both Select all (true) and clearing (false).
	 */
	public void clearselect(Boolean flag){

		for(int i=0;i<la.getCount();i++){
			la.isSelected.put(i,flag);
		}
	}

	/**
	 * Each call inflates a new layout and points the shared progressbar field at that layout's
	 * bar, so the running worker updates the newest dialog. Cancel sets stopprocess only while
	 * goProcess is true, and the copy loops and batch loops read it.
	 */
	public Dialog processDialog(Context context, int displaycode){

		View textEntryView = LayoutInflater.from(CloudListPhoto.this).inflate(R.layout.progress_list, null);	
		progressbar = (ProgressBar) textEntryView.findViewById(R.id.progressBar1);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.skyshare_logo);					
		builder.setTitle(displaycode);
		builder.setView(textEntryView);
		builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				if(goProcess)
				  stopprocess = true;
			}
		}
		);
		return builder.create();
	}
	
	/**
	 * Worker thread that mails each ticked file listed below 16777216 bytes (16 × 1024 × 1024).
	 * Each one is downloaded to the temp folder and then sent through an ACTION_SEND chooser.
	 * Larger files are not sent, but they are unticked like the rest.
	 */
	public void mailThread(){

		Thread mThread = new Thread(new Runnable() {
			public void run() {

				for (int i = 0; i < la.getCount(); i++) {
					if(la.isSelected.get(i)){

						String[] filelist = cloud_files.get(i);
						if(Long.valueOf(filelist[2])<16777216){

							Message msg = new Message();
							// Message 2 makes mainHandler build and show a progress dialog on the
							// UI thread.
							msg.what = 2;
							mainHandler.sendMessage(msg);

							//call download thread
							activeflag = false;
							// activeflag is cleared first so the wait below cannot pass on a true
							// value left over from an earlier step.
							downloadOneThread(i);
							while(!activeflag); 

							progressDialog.dismiss();

							// An empty path means the download failed, storage was not mounted,
							// the listed size was 0, or the user cancelled; no mail is sent in
							// those cases.
							if(photoTempPath.length()!=0&&!stopprocess){

								File photoFile = new File(photoTempPath);
								if (photoFile.exists()) {
									Intent mailintent = new Intent(Intent.ACTION_SEND);
									mailintent.putExtra(android.content.Intent.EXTRA_SUBJECT,filelist[1]);
									mailintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
									mailintent.setType("application/octet-stream");  
									try {
										startActivity(mailintent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
										// A Toast must be shown from the UI thread, and this code
										// runs on the worker.
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(getApplicationContext(),getString(R.string.msg_noapplication),Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}
							// Cleared after each file, so Cancel skips only the file it was
							// pressed during and the loop carries on with the next one.
							stopprocess = false;
						}
						la.isSelected.put(i,false);
					}
				}
				Message msg = new Message();
				msg.what = 0;
				mainHandler.sendMessage(msg);
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
				goProcess = false;
			}
		}); //mThread
		mThread.start();  
	}	
		
	/**
	 * Worker thread that removes the ticked files on the remote side. It first sums their listed
	 * sizes; if the sum is 0, nothing is deleted and only the dialog is closed. Rows are visited
	 * from last to first, so removing row i does not shift the lower indexes still to visit.
	 */
	public void deleteThread(){

		Thread mThread = new Thread(new Runnable() {
			public void run() {

				progress_now = total_length = 0;

				for (int i = 0; i < la.getCount(); i++) {
					if(la.isSelected.get(i)){

						String[] filelist = cloud_files.get(i);
						total_length += Long.valueOf(filelist[2]);
					}
				}

				if(total_length!=0){
					for (int i = la.getCount()-1; i >= 0; i--) {
						if(la.isSelected.get(i)){

							String[] filelist = cloud_files.get(i);

							try {
								activeflag = false;
								String deletePath = "SkyShare/Photo/"+filelist[0];
								// A connection is set up again for each file, and the delete is
								// tried only when getSocketflag reports it true.
								SP.setSocketflag(SP.ClientSetup());
                                if (SP.getSocketflag()) {
                                	// Only a return value of 0 removes the row, and it is removed
                                	// from the adapter and from cloud_files together so the two
                                	// stay aligned by index.
                                	if (SP.SP_DeleteFile(deletePath) == 0) {
                                		final int index = i;
                                		runOnUiThread(new Runnable() {
                                			public void run() {
                                				la.delete(index);
                                				cloud_files.remove(index);
                                				la.notifyDataSetChanged();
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

							progress_now += Long.valueOf(filelist[2]);
							// Percentage of listed bytes done. For example, with ticked sizes 300
							// and 700, once the 700-byte file is handled the bar shows 700 * 100 /
							// 1000 = 70.
							progressbar.setProgress((int) (progress_now * 100 / total_length));
							// Cancel is checked only between files, so the file in progress is
							// still handled.
							if(stopprocess){
								break;
							}
						}
					}
				}
				progressDialog.dismiss();
				goProcess = false;
				Message msg = new Message();
				msg.what = 0;
				mainHandler.sendMessage(msg);
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
				setResult(3, intent);
			}
		}); //mThread
		mThread.start();  
	}

	/**
	 * Starts a thread that downloads one row for mailing. It sets total_length to that row's
	 * listed size so setOneDataSource can show a percentage. The result comes back through
	 * photoTempPath and activeflag, which mailThread waits on.
	 */
	public void downloadOneThread(int index){

		Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				total_length = 0;
				String[] filelist = cloud_files.get(index);
				total_length += Long.valueOf(filelist[2]);

				if(total_length!=0){
					try {
						activeflag = false;
						setOneDataSource(linkPath + "/"	+ filelist[0],filelist[1]);
					} catch (Exception e) {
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
		}); //downloadThread
		downloadThread.start();  
	}
	
	/**
	 * Opens strPath with a 10-second connect timeout and copies it in 4096-byte chunks to the temp
	 * folder under external storage, under the given name. On success photoTempPath holds the
	 * file's absolute path; on cancel the partial file is deleted and the path stays empty. If
	 * storage is not mounted, nothing is written but activeflag is still set. Exceptions reach the
	 * caller, which sets activeflag itself.
	 */
	private void setOneDataSource(String strPath, String name) throws Exception
	{
	    URL myURL = new URL(strPath);
	    URLConnection conn = myURL.openConnection();
	    conn.setConnectTimeout(10000);
	    conn.connect();
	    InputStream is = conn.getInputStream();
	    // Cleared before copying, so a cancel or unmounted storage leaves no path from an earlier
	    // file.
	    photoTempPath = "";

	    if (is == null) 
	    	throw new RuntimeException("stream is null");

	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){        
	    	// fileInside throws IOException when name leads out of the temp folder, for example
	    	// "../x.jpg"; the caller's catch then reports failure.
	    	File myFile = fileInside(new File(Environment.getExternalStorageDirectory() + "/SkyShare/Temp"), name);
	    	FileOutputStream outStream = new FileOutputStream(myFile);
	    	outStream = new FileOutputStream(myFile);
	    	byte buf[] = new byte[4096];
	    	long progress_current = 0,progress_last = 0;

	    	do {
	    		int numread = is.read(buf);
	    		// read returns -1 at end of stream, and stopprocess is checked each chunk, so
	    		// Cancel takes effect within 4096 bytes.
	    		if (numread <= 0 || stopprocess) {
	    			break;
	    		}
	    		outStream.write(buf, 0, numread);
	    		progress_current += numread;
	    		// The bar is updated only after more than 100000 bytes since the last update. A
	    		// 1,000,000-byte file gets about nine updates in the loop plus the final one
	    		// below.
	    		if((progress_current-progress_last)>100000){
	    			progressbar.setProgress((int) (progress_current * 100 / total_length));
	    			progress_last = progress_current;
	    		}	    	    	
	    	} 
	    	while (true);

	    	// The final update after the loop makes a fully read file show 100, for example
	    	// 1000000 * 100 / 1000000.
	    	progressbar.setProgress((int) (progress_current * 100 / total_length));
	    	outStream.flush();
	    	outStream.close();
	    	is.close();
	    	if(stopprocess){
	    		myFile.delete();
	    	}
	    	else{
	    		myFile.setExecutable(true, false);
			    photoTempPath = myFile.getAbsolutePath().toString(); 
	    	}
	    }  
	    activeflag = true;
	}	
	
	/**
	 * Worker thread that saves each ticked file, in list order, under the local folder in external
	 * storage. Each file that finishes is unticked. If Cancel was pressed during a file, the loop
	 * stops before unticking it and setDataSource has already deleted its partial copy, so that
	 * row stays ticked.
	 */
	public void downloadThread(){

		Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				progress_now = total_length = 0;

				for (int i = 0; i < la.getCount(); i++) {
					if(la.isSelected.get(i)){

						String[] filelist = cloud_files.get(i);
						total_length += Long.valueOf(filelist[2]);
					}
				}

				if(total_length!=0){
					for (int i = 0; i < la.getCount(); i++) {
						if(la.isSelected.get(i)){

							String[] filelist = cloud_files.get(i);

							try {
								activeflag = false;
								setDataSource(linkPath + "/"	+ filelist[0],filelist[1]);
							} catch (Exception e) {
								activeflag = true;
								e.printStackTrace();
								// A file that failed keeps its selection, so it shows as not downloaded.
								continue;
							}
							while(!activeflag);

							// Advanced by the listed size rather than the bytes read, so the next
							// file's bar starts from the sum of the listed sizes already done.
							progress_now += Long.valueOf(filelist[2]);
							if(stopprocess){
								break;
							}

							la.isSelected.put(i, false);
						}
					}
				}
				progressDialog.dismiss();
				goProcess = false;
				Message msg = new Message();
				msg.what = 0;
				mainHandler.sendMessage(msg);
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
			}
		}); //downloadThread
		downloadThread.start();  
	}	
	
	/**
	 * Downloads one file to folder/name under external storage, with both levels checked by
	 * fileInside. Progress counts from progress_now, so the bar covers the whole batch. For
	 * example, with files of 300000 and 700000 bytes, the second file's bar starts at 30 and rises
	 * to 100. The folder must already exist, because FileOutputStream does not create parent
	 * folders.
	 */
	private void setDataSource(String strPath, String name) throws Exception {

		URL myURL = new URL(strPath);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10000);
		conn.connect();
		InputStream is = conn.getInputStream();

		if (is == null) 
			throw new RuntimeException("stream is null");

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){        
			// folder comes from the intent, so it is checked too; a value such as "../.." is
			// rejected before name is checked against it.
			File folderDir = fileInside(new File(Environment.getExternalStorageDirectory() + "/SkyShare"), folder);
			File myFile = fileInside(folderDir, name);
			FileOutputStream outStream = new FileOutputStream(myFile);
			outStream = new FileOutputStream(myFile);
			byte buf[] = new byte[4096];
			long progress_current = progress_now,progress_last = progress_now;

			do {
				int numread = is.read(buf);
				if (numread <= 0 || stopprocess) {
					break;
				}
				outStream.write(buf, 0, numread);
				progress_current += numread;
				if((progress_current-progress_last)>100000){
					progressbar.setProgress((int) (progress_current * 100 / total_length));
					progress_last = progress_current;
				}	    	    	
			} 
			while (true);

			progressbar.setProgress((int) (progress_current * 100 / total_length));
			outStream.flush();
			outStream.close();
			is.close();
			if(stopprocess){
				myFile.delete();
			}
			else{
				myFile.setExecutable(true, false);
			}
		}  
		activeflag = true;
	}	

	/**
	 * Resolves child under base and throws IOException unless the canonical result is base itself
	 * or lies below it. Canonical paths resolve ".." and symbolic links first. Adding the
	 * separator stops a sibling such as /s/baseX from passing as inside /s/base. For example, with
	 * base /s/Temp, "p.jpg" gives /s/Temp/p.jpg and "../p.jpg" throws.
	 */
	private static File fileInside(File base, String child) throws IOException {
		File target = new File(base, child);
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
			throw new IOException("path outside of " + basePath + ": " + child);
		return target;
	}
	
	@Override
	protected void onDestroy(){
		if(loadImageTask != null)
			loadImageTask.cancel(true);
		la.tool_Flag = false;
		pollingTimer.removeCallbacks(pollingSkyShare);
		for (int i = 0; i < photoBuf.length; i++) {
			if(photoBuf[i] != null)
				photoBuf[i].recycle();
		}
		cloud_files.clear();

		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}

	/**
	 * Reposts itself first, so it keeps running until removeCallbacks. A pass runs only when
	 * image_entry is false. It drops the thumbnails of rows outside the window, then handles the
	 * rows in the window that have none. A row whose URL is in the ring cache takes the cached
	 * bitmap and the pass goes on. The first row that misses starts a LoadImages task and ends the
	 * pass with image_entry left true until imageBack clears it.
	 */
	public Runnable pollingSkyShare = new Runnable() {
		  	public void run() {
		  		pollingTimer.postDelayed(pollingSkyShare, 100);
		  		if(!image_entry){
		  			image_entry = true;
		  			boolean nextFlag = false;
		  			// For example, with window [5, 12) in a list of 30 rows, rows 0 to 4 and 12 to
		  			// 29 lose their thumbnails in the adapter, so they are looked up again when
		  			// they scroll back into view.
		  			for (int i = 0; i < pollingStart; i++) {				
		  				la.photoPut.put(i, false);				
		  				la.photoMap.put(i, null);				
		  			}					
		  			for (int i = pollingEnd; i < list.size(); i++) {				
		  				la.photoPut.put(i, false);				
		  				la.photoMap.put(i, null);				
		  			}	
		  			
		  			// Rows deleted under an unmoved window leave it past the end of the list.
		  			if (pollingEnd > cloud_files.size())
		  				pollingEnd = cloud_files.size();
		  			for (int i = pollingStart; i < pollingEnd; i++) {					
		  				if(!la.photoPut.get(i)){					
		  					String[] fileInfo = cloud_files.get(i);					
		  					String strPath = linkPath + "/" + fileInfo[0];					
		  					
		  					int j=0;					
		  					// Linear search of all 100 cache slots for this row's URL.
		  					for (; j < photoPath.length; j++) {					
		  						if(strPath.equals(photoPath[j])){					
		  							la.photoPut.put(i, true);					
		  							la.photoMap.put(i, photoBuf[j]);					
		  							Message msg = new Message();				
		  							msg.what = 0;					
		  							mainHandler.sendMessage(msg);					
		  							break;					
		  						}					
		  						
		  					}	
		  					
		  					if(j==photoPath.length){					
		  						// pollingCounter marks the row imageBack should fill. Every load
		  						// writes to the same temp.jpg, which only works because one load
		  						// runs at a time.
		  						pollingCounter = i;					
		  						String temp = Environment.getExternalStorageDirectory()+"/SkyShare/"+"OneTemp"+"/temp.jpg";					
		  						loadImageTask = new LoadImages();					
		  						loadImageTask.execute(linkPath + "/" + fileInfo[0],temp);					
		  						nextFlag = true;					
		  						break;					
		  					}					
		  				}					
		  				
		  			}						  			
		  			//stay busy only while a thumbnail is loading
		  			image_entry = nextFlag;
				}				  		
		    }  
		};
	
	/**
	 * Called on the task's background thread with the thumbnail, or null on failure. It stores the
	 * bitmap for row pollingCounter and in the ring slot whose URL doInBackground recorded. It
	 * then asks mainHandler to redraw and clears image_entry so the next polling pass can start. A
	 * null result is cached under its URL as well, so the row shows no thumbnail and is not
	 * fetched again while the URL stays in the ring.
	 */
	private void imageBack(Bitmap bm){

		la.photoPut.put(pollingCounter, true);	
		la.photoMap.put(pollingCounter, bm);

		photoBuf[photo_point] = bm;
		// Wraps from slot 99 back to 0; otherwise it moves to the next slot.
		photo_point = (photo_point==photoBuf.length-1)? 0:++photo_point;

		Message msg = new Message();
		msg.what = 0;
		mainHandler.sendMessage(msg);
		image_entry = false;
	}

	/**
	 * Fetches one thumbnail off the UI thread and delivers it by calling imageBack directly; the
	 * return value and onPostExecute are not used.
	 */
	class LoadImages extends AsyncTask<String, Void, Object> {
		@Override
		protected String doInBackground(String... strFile) {
			boolean create_flag = false;

			// The URL is recorded in the current ring slot first; imageBack fills the same slot
			// with the bitmap.
			photoPath[photo_point] = strFile[0];
			// Up to three attempts at SP.CreateCompressUrlPhoto, whose boolean result decides
			// success, with a one-second pause after each failure.
			for(int i=0;i<3;i++){
				create_flag = SP.CreateCompressUrlPhoto(100, 100, strFile[0], strFile[1]);
				if(create_flag)
					break;
				try {
					Thread.sleep(1000);
				}catch (Exception e) {
					e.printStackTrace();
					continue;
				}				
			}

			if(create_flag){
				FileInputStream is = null;
				Bitmap ret = null,resizeBitmap = null;
				try {
					is = new FileInputStream(new File(strFile[1]));
					BufferedInputStream bis = new BufferedInputStream(is);
					Bitmap bitmap = BitmapFactory.decodeStream(bis);

					int originWidth = bitmap.getWidth();
					int originHeight = bitmap.getHeight();
					int requestedSize = 200;
					int newWidth,newHeight;
					double scaleX=0;
					//decode to different size
					if(bitmap != null){
						// An image with either side of at least 200 is scaled so its shorter side
						// becomes 200 and then center-cropped to 200x200. For example, 800x600
						// gives scaleX = 3 and a scaled size of 266x200, cropped from x = 33, y =
						// 0. Smaller images, such as 150x120, are stretched straight to 200x200.
						if(originWidth>=requestedSize || originHeight>=requestedSize){
							if(originWidth>originHeight)
								scaleX = originHeight/(double)requestedSize;
							else
								scaleX = originWidth/(double)requestedSize;
							newHeight = (int)Math.floor(originHeight/scaleX);
							newWidth = (int)Math.floor(originWidth/scaleX);
							try {
								resizeBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
							} catch (OutOfMemoryError e) {
							    Log.e("Fail", e.getMessage());
								imageBack(null);
							}	
							//crop image to standard square size
							ret = Bitmap.createBitmap(resizeBitmap, (newWidth-requestedSize)/2, (newHeight-requestedSize)/2,requestedSize, requestedSize);
						}
						else{
							try {
								ret = Bitmap.createScaledBitmap(bitmap, requestedSize, requestedSize, true);
							} catch (OutOfMemoryError e) {
							    Log.e("Fail", e.getMessage());
								imageBack(null);
							}							
						}	
						imageBack(ret);
					}
					// A 200x200 source comes back from scaling and cropping as itself, and stays shown.
					if (ret != bitmap)
						bitmap.recycle();	

				} catch (Exception ex) {
					imageBack(null);
				}  							
				
			}
			else{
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
	 * Keeps pollingStart and pollingEnd in step with the visible rows.
	 */
	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {  
		  
        public void onScrollStateChanged(AbsListView view, int scrollState) {  
        }  
  
        public void onScroll(AbsListView view, int firstVisibleItem,  
        		                int visibleItemCount, int totalItemCount) {  
  
        	// Calls with no visible rows, such as before layout, leave the window as it is.
        	if(visibleItemCount==0 )
	      	     return;
	      	   
	      	 // The window is reset when it is empty or when the first visible row changes; a
	      	 // change in the visible count alone, with the same first row, keeps the old end.
	      	 if ((pollingStart == pollingEnd) || (firstVisibleItem != pollingStart)) {
	      		 pollingStart = firstVisibleItem;
	      		 pollingEnd = firstVisibleItem + visibleItemCount;
	      	 } 
        } 
    };	
    
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Outside tool mode a tap stops thumbnail work and opens GalleryShow with every row's
			// URL, starting at the tapped position.
			if(!la.tool_Flag){
				if (loadImageTask != null)
					loadImageTask.cancel(true);
				pollingTimer.removeCallbacks(pollingSkyShare);
								
				String[] playlist = new String[cloud_files.size()];
				for (int i = 0; i < cloud_files.size(); i++) {
					String[] fileInfo = cloud_files.get(i);
					playlist[i] = linkPath + "/" + fileInfo[0];
				}
				Intent intent = new Intent();
				intent.setClass(CloudListPhoto.this, GalleryShow.class);
				intent.putExtra("position", position);
				intent.putExtra("playlist",playlist);
				startActivityForResult(intent,REQUEST_CODE);  
			}
			else{
				// In tool mode a tap toggles the row's checkbox and its tick. When every row is
				// ticked, Deselect all (position 2) is shown in place of Select all (position 1);
				// unticking any row swaps them back.
				CheckBox cbx = (CheckBox)v.findViewById(R.id.checkBox1);  
				if(!cbx.isChecked()){					
					cbx.setChecked(true);	
					la.isSelected.put(position,cbx.isChecked()); 
					int i;
					for(i=0;i<la.getCount();i++){
						if(!(la.isSelected.get(i)))
							break;
					}
					if(i==la.getCount()){
						m_Menu.getItem(1).setVisible(false);
						m_Menu.getItem(2).setVisible(true);
					}
			   }
			   else{
				   cbx.setChecked(false); 
				   la.isSelected.put(position,cbx.isChecked());
				   m_Menu.getItem(1).setVisible(true);
				   m_Menu.getItem(2).setVisible(false);
			   }
			   selectItemVerify();
			}
		}
	};

	/**
	 * Created while the activity is constructed, so messages are handled on the UI thread even
	 * when worker threads send them. Message 0 redraws the list, message 2 shows a new mail
	 * download dialog, and anything else is ignored.
	 */
	private Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				   la.notifyDataSetChanged();
				   break;
			}
			case 2:
			{
				progressDialog = processDialog(CloudListPhoto.this, R.string.msg_download);
				progressDialog.show();
				break;
			}

			default:
				break;
			}
		}
	};

}
