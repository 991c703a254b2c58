/*
 * Lists remote videos passed in through the launching Intent and lets the user play, download,
 * mail or delete them. onCreate fills the static cloud_files table and the adapter's row maps from
 * parallel href, name and size arrays. Every later action finds a row's remote path and size by
 * its position in both. A Tool menu item switches the adapter into a selection mode, and the other
 * items act on the rows marked in FileListAdapter.isSelected. Download, mail and delete run on
 * worker threads that report progress to a dialog's bar and hand list refreshes back to the UI
 * thread through mainHandler or runOnUiThread, with stopprocess carrying a cancel request and
 * activeflag marking the end of one transfer.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Row position is the shared key: list entry i, cloud_files entry i and FileListAdapter.isSelected
 * key i all describe the same video, so a removal has to be made in each of them together.
 */
public class CloudVideo extends Activity implements View.OnClickListener {
	/**
	 * Row maps shown by the adapter, keyed "name", "time", "size" and "image"; "time" starts empty
	 * and is filled by fileInfoBack.
	 */
	private List<HashMap<String, Object>> list = null;
	private FileListAdapter la;
	ListView lstPerfer;
	private Menu m_Menu = null;
    /**
     * Items are added in this order in onCreateOptionsMenu, so getItem(0) is Tool through
     * getItem(6) Play, and the rest of the class shows and hides items by that position.
     */
    protected static final int MENU_TOOL = (Menu.FIRST+0);
    protected static final int MENU_SELECT_ALL = (Menu.FIRST+1);
    protected static final int MENU_DESELECT_ALL = (Menu.FIRST+2);
    protected static final int MENU_DELETE = (Menu.FIRST+3);
    protected static final int MENU_DOWNLOAD = (Menu.FIRST+4);
    protected static final int MENU_MAIL = (Menu.FIRST+5);
    protected static final int MENU_PLAY = (Menu.FIRST+6);
    SPClass SP = new SPClass();
    /**
     * Static, so it outlives the activity instance; each entry is {href, name, size in bytes as
     * text, info flag}. onCreate appends to it and onDestroy clears it.
     */
    public static ArrayList<String[]> cloud_files = new ArrayList<String[]>();
    String linkPath, folder;
	/**
	 * pollingStart and pollingEnd hold the visible row window set in onScroll; pollingCounter is
	 * the row that fileInfoBack writes to.
	 */
	int pollingStart, pollingEnd, pollingCounter;
    private ProgressBar progressbar;
    private Dialog progressDialog;
    /**
     * total_length is the byte sum of the rows being processed and the denominator of every
     * progress percentage; progress_now counts the bytes of files already finished in the run.
     */
    private long total_length, progress_now;
    /**
     * Read and written by both the UI and worker threads, hence volatile. goProcess is true while
     * a worker runs, stopprocess carries a Cancel press from the dialog, and activeflag is set
     * when one transfer or delete step ends.
     */
    volatile boolean goProcess, stopprocess, activeflag, delete_flag;
    private Intent intent;
	/**
	 * Used for both the external player and VideoActivity; onActivityResult takes no action on
	 * either result.
	 */
	int REQUEST_CODE = 21;
	/**
	 * Ring of 100 bitmap slots indexed by photo_point, recycled in onDestroy.
	 */
	Bitmap[] photoBuf = new Bitmap[100];
	String[] photoPath = new String[100];
	int photo_point = 0;
	MediaPlayer mp;
	boolean file_entry;
	/**
	 * Absolute path of the last file saved by setOneDataSource, or empty when that download
	 * failed, was cancelled or found no mounted storage.
	 */
	String videoTempPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wirelesssite);
        pollingCounter = 0;
        ((TextView)findViewById(R.id.textView0)).setText(R.string.video_name);
        findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
        linkPath = getIntent().getStringExtra("url");
        folder = getIntent().getStringExtra("folder");
        // href, name and size are parallel arrays; name and size must be at least as long as href,
        // which sets the row count.
        String[] href = getIntent().getStringArrayExtra("href");
        String[] name = getIntent().getStringArrayExtra("name");
        String[] size = getIntent().getStringArrayExtra("size");
        // prepare filelist
    	lstPerfer = (ListView)findViewById(R.id.lv_listView);
        list = new ArrayList<HashMap<String, Object>>();
        pollingEnd=0;
        pollingStart=0;
        for (int i=0; i<photoPath.length; i++)
        	photoPath[i] = "";
        for(int inx=0; inx<href.length; inx++) {
        	// The fourth slot is the info flag, empty until fileInfoBack sets it to "1".
        	String[] filelist = {href[inx],name[inx],size[inx],""};
        	cloud_files.add(filelist);
        	HashMap<String, Object> map = new HashMap<String, Object>();
        	map.put("name", name[inx]);
        	map.put("time", "");
        	map.put("size", size[inx]);
    		// The image is stored as the drawable id in text form.
    		map.put("image", Integer.toString(R.drawable.video_big));
    		list.add(map);
        }

        // list view setting
        la = new FileListAdapter(this, list);
        lstPerfer.setAdapter(la);
        lstPerfer.setOnItemClickListener(listener);
        lstPerfer.setOnScrollListener(scroll);
    	intent = getIntent();
    	// The result defaults to RESULT_OK; deleteThread later replaces it with code 2.
    	setResult( RESULT_OK, intent );
    }

    /**
     * Formats seconds as HH:MM:SS, padding each part below 10 with a zero; for example 3725 gives
     * hour 1, min 2, s 5, so "01:02:05". Hours above 99 print all their digits.
     */
    private String timeFormat(int sec) {
    	String strTemp = "";
    	int hour = sec / 3600;
    	int min = (sec % 3600) / 60;
    	int s = sec % 60;
    	if (hour>9)
    		strTemp = strTemp + String.valueOf(hour);
    	else
    		strTemp = strTemp + "0" + String.valueOf(hour);
    	strTemp = strTemp + ":";
    	if (min>9)
    		strTemp = strTemp + String.valueOf(min);
    	else
    		strTemp = strTemp + "0" + String.valueOf(min);
    	strTemp = strTemp + ":";
    	if (s>9)
    		strTemp = strTemp + String.valueOf(s);
    	else
    		strTemp = strTemp + "0" + String.valueOf(s);
    	return strTemp;
    }

    private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView arg0, int first, int visibleItemCount, int totalItemCount) {
			// Records the visible row window [pollingStart, pollingEnd). It is refreshed while the
			// window is still empty (start equals end, as on creation) or when the first visible
			// row moved; e.g. first 5 with 4 visible gives 5 to 9. Calls with no visible rows are
			// ignored.
			if (visibleItemCount!=0) {
				if ((pollingStart==pollingEnd) || (first!=pollingStart)) {
					pollingStart=first;
					pollingEnd=first+visibleItemCount;
				}
			}
		}
		@Override
		public void onScrollStateChanged( AbsListView arg0, int scrollState ) {
		}
    };

    private AdapterView.OnItemClickListener listener =
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // In tool mode a tap toggles the row's check box instead of opening the video.
                if(FileListAdapter.tool_Flag){
                	CheckBox cbx = (CheckBox)v.findViewById(R.id.checkBox1);
                    if(!cbx.isChecked()){
                    	cbx.setChecked(true);
                    	FileListAdapter.isSelected.put(position, cbx.isChecked());
                    	int inx;
                    	// Stops at the first unselected row; reaching the end means every row is
                    	// selected, so Select All is hidden and Deselect All shown.
                    	for(inx=0;inx<la.getCount();inx++) {
                    		if(!FileListAdapter.isSelected.get(inx)) {
                    			break;
                    		}
                    	}
                    	if(inx == la.getCount()) {
                    		MenuItem temp = m_Menu.getItem(1);
                            temp.setVisible(false);
                            temp = m_Menu.getItem(2);
                            temp.setVisible(true);
                    	}
                    }
                    else{
                    	// Once a row is unchecked not all rows are selected, so Select All comes
                    	// back and Deselect All goes.
                    	cbx.setChecked(false);
                    	FileListAdapter.isSelected.put(position, cbx.isChecked());
                    	MenuItem temp = m_Menu.getItem(1);
                        temp.setVisible(true);
                        temp = m_Menu.getItem(2);
                        temp.setVisible(false);
                    }
                    // Recomputes Delete, Download, Mail and Play for the new selection.
                    selectItemVerify();
                } 
                else {
                	String[] fileInfo = cloud_files.get(position);
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					Uri uri = Uri.parse(linkPath + "/" + fileInfo[0]);
					intent.setDataAndType(uri, "video/*");
					try {
						startActivityForResult(intent,REQUEST_CODE);  
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.msg_noapplication), Toast.LENGTH_SHORT);
						toast.show();
					}	
                	
                }
            }
    };

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Both branches only break, so returning from the player or VideoActivity changes nothing
    // here.
    switch (resultCode) {
    case RESULT_OK:
    	break;
    default:    break;
    }
	}

	// shows the item actions only while at least one item is selected
	public void selectItemVerify(){
        // The loop stops at the first selected row, so inx equals the count only when no row is
        // selected.
        int inx;
        for(inx=0;inx<la.getCount();inx++){
			if(FileListAdapter.isSelected.get(inx)){
				break;
			}
		}
        MenuItem temp = m_Menu.getItem(3);
        if(inx == la.getCount()){
            temp.setVisible(false);
			m_Menu.getItem(4).setVisible(false);
			m_Menu.getItem(5).setVisible(false);
			m_Menu.getItem(6).setVisible(false);
        }
        else{
            temp.setVisible(true);
			m_Menu.getItem(4).setVisible(true);
			m_Menu.getItem(5).setVisible(true);
			m_Menu.getItem(6).setVisible(true);
        }
	}

	@Override
    public void onClick(View v) {
    	int id = v.getId();
    	// No view ids are handled, so every click falls to the empty default.
    	switch(id){
    	default:
    			break;
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is kept so other methods can change item visibility and titles by position.
    m_Menu = menu;
	menu.add(0, MENU_TOOL, 0, getResources().getText(R.string.msg_tool));
	menu.add(0, MENU_SELECT_ALL, 0, getResources().getText(R.string.msg_selectall));
	menu.add(0, MENU_DESELECT_ALL, 0, getResources().getText(R.string.msg_deselectall));
    menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.msg_delete));
    menu.add(0, MENU_DOWNLOAD, 0, getResources().getText(R.string.msg_download));
    menu.add(0, MENU_MAIL, 0, getResources().getText(R.string.msg_mail));
    menu.add(0, MENU_PLAY, 0, getResources().getText(R.string.msg_play));

    // At start only Tool is visible; the other items appear through tool mode and selection.
    MenuItem temp = m_Menu.getItem(1);
    temp.setVisible(false);
    m_Menu.getItem(2).setVisible(false);
    m_Menu.getItem(3).setVisible(false);
    m_Menu.getItem(4).setVisible(false);
    m_Menu.getItem(5).setVisible(false);
    m_Menu.getItem(6).setVisible(false);
    
	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
    switch ( item.getItemId() ) {
    case MENU_TOOL:
        // Tool enters selection mode only when it is off and the list has rows; pressed again, or
        // on an empty list, it leaves tool mode.
        if((FileListAdapter.tool_Flag==false) && (la.getCount()!=0)) {
    		FileListAdapter.tool_Flag = true;
    		clearselect(false);
    		MenuItem temp = m_Menu.getItem(0);
    		// While in tool mode the first item reads Cancel.
    		temp.setTitle(getResources().getText(R.string.msg_cancel));
            temp = m_Menu.getItem(1);
            temp.setVisible(true);
        } 
        else{
        	FileListAdapter.tool_Flag = false;
        	cancelToolsMode();
        }
   		la.notifyDataSetChanged();
        break;
    case MENU_SELECT_ALL:
        // With every row selected, every action applies, so all items except Tool and Select All
        // are shown.
        clearselect(true);
        {
        	MenuItem temp = m_Menu.getItem(1);
        	temp.setVisible(false);
        	m_Menu.getItem(2).setVisible(true);
        	m_Menu.getItem(3).setVisible(true);
        	m_Menu.getItem(4).setVisible(true);
        	m_Menu.getItem(5).setVisible(true);
        	m_Menu.getItem(6).setVisible(true);
        }
        la.notifyDataSetChanged();
        break;
    case MENU_DESELECT_ALL:
        // With nothing selected, only Tool and Select All stay visible.
        clearselect(false);
        {
        	MenuItem temp = m_Menu.getItem(1);
        	temp.setVisible(true);
        	m_Menu.getItem(2).setVisible(false);
        	m_Menu.getItem(3).setVisible(false);
        	m_Menu.getItem(4).setVisible(false);
        	m_Menu.getItem(5).setVisible(false);
        	m_Menu.getItem(6).setVisible(false);
        }
        la.notifyDataSetChanged();
        break;
    case MENU_DELETE:
        // Counters are reset and the dialog is built before the worker starts, because
        // processDialog sets the progressbar field the worker writes to.
        total_length = 0;
        progress_now = 0;
        goProcess = true;
        stopprocess = false;
        progressDialog = processDialog(this, R.string.msg_deletenow);
        progressDialog.show();
        deleteThread();
		break;
    case MENU_DOWNLOAD:
        total_length = 0;
        progress_now = 0;
        goProcess = true;
        stopprocess = false;
        progressDialog = processDialog(this, R.string.msg_downloadLocal);
        progressDialog.show();
        downloadThread();
		break;
    case MENU_MAIL:
        // No dialog is built here; mailThread asks mainHandler to show one for each file it
        // downloads.
        goProcess = true;
        stopprocess = false;
        mailThread();
		break;
    case MENU_PLAY:
    {
		// Play is shown only while a row is selected, so play_list has at least one entry. All
		// selected URLs are gathered, their selections cleared, and VideoActivity plays them.
		ArrayList<String> play_list = new ArrayList<String>();
        for(int inx=0; inx<la.getCount(); inx++){
    		if(FileListAdapter.isSelected.get(inx)){
                String[] filelist = cloud_files.get(inx);
            	play_list.add(linkPath+"/"+filelist[0]);
            	FileListAdapter.isSelected.put(inx, false);
    		}
    	}        
        selectItemVerify();
		la.notifyDataSetChanged();
    	cancelToolsMode();
			// A new list starts at its first video, from the beginning.
			VideoPlayer.play_index = 0;
			VideoPlayer.pro = 0;
			Intent intent = new Intent(this, VideoActivity.class);
			intent.putStringArrayListExtra("path", play_list);
			try {
				startActivityForResult(intent,REQUEST_CODE);  
			} catch (ActivityNotFoundException e) {
				Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.msg_noapplication), Toast.LENGTH_SHORT);
				toast.show();
			}	
		break;
    }
    }
    // Every case ends with the superclass result.
    return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaves selection mode: clears every selection, restores the Tool title and hides items 1 to
	 * 6.
	 */
	public void cancelToolsMode(){
    	FileListAdapter.tool_Flag = false;
    	clearselect(false);//clears all selections
		MenuItem temp = m_Menu.getItem(0);
		temp.setTitle(getResources().getText(R.string.msg_tool));
        m_Menu.getItem(1).setVisible(false);
        m_Menu.getItem(2).setVisible(false);
        m_Menu.getItem(3).setVisible(false);
        m_Menu.getItem(4).setVisible(false);
        m_Menu.getItem(5).setVisible(false);
        m_Menu.getItem(6).setVisible(false);
	}

    /**
     * Sets the same flag at every row position from 0 up to the adapter count; callers redraw the
     * list themselves.
     */
    public void clearselect(Boolean flag){
        for(int inx=0; inx<la.getCount();inx++){
            FileListAdapter.isSelected.put(inx, flag);
        }
	}

    // use threads for processing
	private Handler mainHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {   
		switch (msg.what) {
		case 0:
			la.notifyDataSetChanged();
			break;
		case 1:
			// Building a new dialog also replaces the progressbar field, so later progress goes to
			// this dialog's bar.
			progressDialog = processDialog(CloudVideo.this, R.string.msg_download);
			progressDialog.show();
			break;
	        }
		}
	};

    /**
     * Builds a progress dialog and stores its bar in progressbar for the workers to update. Cancel
     * only sets stopprocess while goProcess is true; each worker decides where it stops.
     */
    public Dialog processDialog(Context context, int displaycode){
    	View textEntryView = LayoutInflater.from(this).inflate(R.layout.progress_list, null);
    	progressbar = (ProgressBar)textEntryView.findViewById(R.id.progressBar1);
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.skyshare_logo);
        builder.setTitle(displaycode);
        builder.setView(textEntryView);
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	if(goProcess) {
            		stopprocess = true;
            	}
            }
        });
        return builder.create();
    }

	/**
	 * Mails selected videos one at a time by downloading each into the temp folder and offering it
	 * through ACTION_SEND.
	 */
	public void mailThread(){    
		Thread mThread = new Thread(new Runnable(){
            @Override
            public void run() {
            	int i;
            	for (i=0; i<la.getCount(); i++){
            		if(FileListAdapter.isSelected.get(i)){
            			String[] filelist = cloud_files.get(i);
            			// 16*1024*1024 is 16,777,216 bytes; larger rows are skipped but still
            			// deselected below.
            			if(Long.valueOf(filelist[2])<16*1024*1024) { // Only files less than 16MB can be sent by mail
            				Message msg = new Message();
            				msg.what = 1;
            				mainHandler.sendMessage(msg);
            				activeflag = false;
            				// downloadOneThread runs on its own thread; this loop spins until that
            				// download sets activeflag, so files are fetched strictly one after
            				// another.
            				downloadOneThread(i);
            				while(!activeflag) {}
            				progressDialog.dismiss();
            				// An empty videoTempPath means the download failed, was cancelled or
            				// had no storage, and no mail is started.
            				if(videoTempPath.length()!=0&&!stopprocess) {
            					File videoFile = new File(videoTempPath);
            					if(videoFile.exists()){
            						Intent mailintent = new Intent(Intent.ACTION_SEND);
            						mailintent.putExtra(android.content.Intent.EXTRA_SUBJECT,filelist[1]);
            						mailintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
            						mailintent.setType("application/octet-stream");
            						try {
            							startActivity(mailintent);
            						} catch (ActivityNotFoundException e) {
            							e.printStackTrace();
            							runOnUiThread(new Runnable() {
            								public void run() {
            									Toast toast = Toast.makeText(getApplicationContext(), 
            											getString(R.string.msg_noapplication), Toast.LENGTH_SHORT);
            									toast.show();
            								}
            							});
            						}
            					}
            				}
            				// Cancel applies only to the current file; the loop then goes on with
            				// the next selected row.
            				stopprocess = false;
            			}
            			FileListAdapter.isSelected.put(i, false);
            		}
            	}
            	// Each selected row was deselected above, so after the redraw selectItemVerify
            	// hides the action items.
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
        });
	    mThread.start();
	}

	/**
	 * Deletes the selected videos through SP, reporting progress by their byte sizes.
	 */
	public void deleteThread(){
		Thread mThread = new Thread(new Runnable(){
            @Override
            public void run() {
            	int i;
            	progress_now = 0;
            	total_length = 0;
            	// total_length sums only selected sizes; when it is 0 nothing is deleted, which
            	// also avoids dividing by it below.
            	for (i=0; i<la.getCount(); i++){
            		if(FileListAdapter.isSelected.get(i)){
            			String[] filelist = cloud_files.get(i);
            			total_length += Long.valueOf(filelist[2]);
            		}
            	}            		
            	if(total_length != 0){
            		// Walks from the last row down, so removing row i never shifts the positions
            		// of lower rows still to be visited.
            		for (i=(la.getCount()-1); i>=0; i--){
            			if(FileListAdapter.isSelected.get(i)){
            				String[] filelist = cloud_files.get(i);
            				try{
            					activeflag = false;
                        		// The remote path is SkyShare/Video/ plus the href.
                        		String deletePath = "SkyShare/"+"Video/"+filelist[0];
            					SP.setSocketflag(SP.ClientSetup());
                    			if(SP.getSocketflag()) {
                        			// A return of 0 is taken as a deleted file; the row is then
                        			// removed from the adapter and cloud_files on the UI thread.
                        			if(SP.SP_DeleteFile(deletePath) == 0){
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
            				} catch(Exception e){
            					activeflag = true;
            					e.printStackTrace();
            				}
            				while(!activeflag){}
        					progress_now+=Long.valueOf(filelist[2]);
        					// Percentage of selected bytes handled so far; e.g. 3,000,000 of
        					// 12,000,000 gives 25.
        					progressbar.setProgress((int)(100*progress_now/total_length));
            				// Cancel is checked only between files, so a delete that has started
            				// always finishes.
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
        		// Code 2 replaces the RESULT_OK set in onCreate once a delete run ends.
        		setResult(2, intent);
            }
        });
	    mThread.start();
	}

	/**
	 * Downloads one row into the temp folder for mailThread and sets activeflag on success, on a
	 * caught failure or for a size of 0, so the waiting loop can go on.
	 */
	public void downloadOneThread(final int index) {
		Thread downloadThread = new Thread(new Runnable(){
            @Override
            public void run() {
            	// Here total_length is this one file's size, the denominator for
            	// setOneDataSource's progress.
            	total_length = 0;
            	String[] filelist = cloud_files.get(index);
    			total_length += Long.valueOf(filelist[2]);
            		if(total_length != 0){
            			{
            				try{
            					activeflag = false;
            					setOneDataSource(linkPath+"/"+filelist[0], filelist[1]);
            				} catch(Exception e){
            					activeflag = true;
            					videoTempPath = "";
            					e.printStackTrace();
            				}
            			}
            		} else {
            			// A file listed with size 0 gives no file to mail.
            			videoTempPath = "";
            			activeflag = true;
            		}
            }
        });
	    downloadThread.start();
		
	}
    ///////////////////////////////////////////////////////// file download
	private void setOneDataSource(String strPath, String name) throws Exception {
		URL myURL = new URL(strPath);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10000);
		conn.connect();
		InputStream is = conn.getInputStream();
		is = conn.getInputStream();
		// Cleared first so an early exit leaves no stale path from an earlier file.
		videoTempPath = "";
		if(is == null){
			throw new RuntimeException("stream is null");
		}
		if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			File tempDir = new File(Environment.getExternalStorageDirectory()+"/SkyShare/Temp");
			File myFile=new File(tempDir,name);
			// Rejects names that resolve outside the temp folder, such as ones with ../ parts.
			if(!isInside(tempDir, myFile)) {
				is.close();
				throw new IOException("invalid file name: " + name);
			}
			FileOutputStream fos = new FileOutputStream(myFile);
			byte buf[] = new byte[4096];
        	long progress_current=0, progress_last = 0;
			do{
				int numread = is.read(buf);
				// A read of 0 or less, or a Cancel, ends the copy.
				if(numread <= 0 || stopprocess){
					break;
				}
				else{
					fos.write(buf,0,numread);
					progress_current+=numread;
					// E.g. with total_length 2,000,000, reaching 500,000 bytes sets 25; smaller
					// steps wait until another 100,000 bytes arrive.
					if((progress_current-progress_last)>100000) {
						progressbar.setProgress((int)(100*progress_current/total_length));
						progress_last = progress_current;
					}
				}
			}while(true);
			progressbar.setProgress((int)(100*progress_current/total_length));
			fos.flush();
			fos.close();
		   	is.close();
		   	// A cancelled copy is partial, so it is deleted and videoTempPath stays empty.
		   	if(stopprocess) {
		   		myFile.delete();
		   	}
		   	else {
		   		myFile.setExecutable(true, false);
		   		videoTempPath = myFile.getAbsolutePath();
		   	}
		}
	   	// Signals the waiting thread; when storage is not mounted this is reached with no file
	   	// written.
	   	activeflag = true;
		
	}
	

	/**
	 * Downloads every selected row into SkyShare/<folder> one after another, with one bar covering
	 * the whole run.
	 */
	public void downloadThread() {
		Thread downloadThread = new Thread(new Runnable(){
            @Override
            public void run() {
        		int i;
            	progress_now = 0;
            	total_length = 0;
            	for (i=0; i<la.getCount(); i++){
            		if(FileListAdapter.isSelected.get(i)){
            			String[] filelist = cloud_files.get(i);
            			total_length += Long.valueOf(filelist[2]);
            		}
            	}            		
            	if(total_length != 0){
            		for (i=0; i<la.getCount(); i++){
            			if(FileListAdapter.isSelected.get(i)){
            				String[] filelist = cloud_files.get(i);
            				{
                				try{
                					activeflag = false;
                    				setDataSource(linkPath+"/"+filelist[0], filelist[1]);
                				} catch(Exception e){
                					activeflag = true;
                					e.printStackTrace();
                					// A file that failed keeps its selection, so it shows as not downloaded.
                					continue;
                				}
            				}
            				// Waits for setDataSource's completion flag before adding the file's
            				// size to progress_now.
            				while(!activeflag){}
            				progress_now+=Long.valueOf(filelist[2]);
            				// On Cancel the current row keeps its selection, as do the rows not
            				// yet reached.
            				if(stopprocess){
            					break;
            				}
            				else{
            					FileListAdapter.isSelected.put(i, false);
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
            }
        });
	    downloadThread.start();
		
	}
    ///////////////////////////////////////////////////////// file download
	private void setDataSource(String strPath, String name) throws Exception {
		URL myURL = new URL(strPath);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10000);
		conn.connect();
		InputStream is = conn.getInputStream();
		is = conn.getInputStream();
		if(is == null){
			throw new RuntimeException("stream is null");
		}
		if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			File rootDir = new File(Environment.getExternalStorageDirectory()+"/SkyShare");
			File targetDir = new File(Environment.getExternalStorageDirectory()+"/SkyShare/"+folder);
			File myFile=new File(targetDir,name);
			// Both checks are needed because folder comes from the launching Intent and could
			// itself lead outside SkyShare.
			if(!isInside(rootDir, myFile) || !isInside(targetDir, myFile)) {
				is.close();
				throw new IOException("invalid file name: " + name);
			}
			FileOutputStream fos = new FileOutputStream(myFile);
			byte buf[] = new byte[4096];
        	long progress_current=progress_now, progress_last = progress_current;
			do{
				int numread = is.read(buf);
				if(numread <= 0 || stopprocess){
					break;
				}
				else{
					fos.write(buf,0,numread);
					progress_current+=numread;
					if((progress_current-progress_last)>100000) {
						progressbar.setProgress((int)(100*progress_current/total_length));
						progress_last = progress_current;
					}
				}
			}while(true);
			progressbar.setProgress((int)(100*progress_current/total_length));
			fos.flush();
			fos.close();
	   		is.close();
		   	// Cancelled partial files are removed.
		   	if(stopprocess){
		   		myFile.delete();
		   	}
	   		else {
		   		myFile.setExecutable(true, false);
	   		}
		}
	   	activeflag = true;
	}

	/**
	 * Compares canonical paths, so ./ and ../ parts are resolved first. The separator is appended
	 * so a sibling such as /SkyShare/Temp2 does not pass as inside /SkyShare/Temp.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
    @Override
    protected void onDestroy() {
    	// tool_Flag and cloud_files are static and outlive this activity, so they are reset here;
    	// otherwise the next onCreate would append rows to the old table.
    	FileListAdapter.tool_Flag = false;
    	// Releases every bitmap slot that was filled.
    	for (int i=0; i<photoBuf.length; i++) {
    		if (photoBuf[i]!=null)
    			photoBuf[i].recycle();
    	}
    	cloud_files.clear();
    	super.onDestroy();
    }

	/**
	 * Reads a video's duration with MediaPlayer in the background and passes it to fileInfoBack;
	 * no thumbnail is made, so the bitmap passed is always null.
	 */
	class LoadFileInfo extends AsyncTask<String, Void, Object> {
		@Override
		protected String doInBackground(String... strFile) {
			// Stores the path in the current ring slot; photo_point advances later in
			// fileInfoBack.
			photoPath[photo_point] = strFile[0];
			Bitmap bm = null;
			try {
				mp = new MediaPlayer();
				mp.setDataSource(strFile[0]);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.prepare();
				fileInfoBack(mp.getDuration(), bm);
				mp.release();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the row is still filled in, with duration 0 shown as 00:00:00.
				fileInfoBack(0, null);
				mp.release();
			}
			return "";
		}

		@Override
		public void onProgressUpdate(Void... value) {
		}
		@Override
		protected void onPostExecute(Object result) {}
	}

	/**
	 * Writes a result to row pollingCounter: the adapter's photo maps, the row's time text and its
	 * info flag, then asks mainHandler for a redraw.
	 */
	private void fileInfoBack(int duration, Bitmap bm) {
		
		FileListAdapter.photoPut.put(pollingCounter, true); 
		FileListAdapter.photoMap.put(pollingCounter, bm); 
		photoBuf[photo_point] = bm;
		// photo_point wraps from 99 back to 0, so the 101st result reuses slot 0.
		if (photo_point==photoBuf.length-1)
			photo_point = 0;
		else 
			photo_point += 1;
		HashMap<String, Object> map = list.get(pollingCounter); 
		// Duration is in milliseconds; e.g. 125000 becomes 125 seconds, shown as 00:02:05.
		map.put("time", timeFormat(duration/1000));
		list.set(pollingCounter, map);
		String[] fileInfo = cloud_files.get(pollingCounter);
		// Marks the row's info as loaded.
		fileInfo[3] = "1";
		cloud_files.set(pollingCounter, fileInfo);
		Message msg = new Message();
    	msg.what = 0;
    	mainHandler.sendMessage(msg);
    	file_entry=false;
	}
}
