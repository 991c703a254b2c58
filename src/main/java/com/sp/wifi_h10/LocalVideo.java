/*
 * Lists the videos in the SkyShare/Video folder of external storage as a checkable list and lets
 * the user delete, upload, mail or play the selected ones. onCreate scans the folder on a worker
 * thread into two index-aligned lists: the row maps in list and the static local_files string
 * arrays. It then posts message 1 so that mainHandler builds the FileListAdapter on the main
 * thread. In tool mode, held in FileListAdapter.tool_Flag, taps toggle FileListAdapter.isSelected
 * by row position, and the visibility of the menu items follows that selection. Delete and upload
 * run on worker threads that sum the selected sizes for a progress bar, walk the rows from last to
 * first, and react to the dialog's cancel through stopprocess. Upload sends each file over a TCP
 * socket as a command, a fixed header and then the file bytes, and waits for an "OK" reply before
 * the header and again before the data.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
 * Implements OnClickListener, but onClick handles no view ids; taps on rows go through the
 * listener field below.
 */
public class LocalVideo extends Activity implements View.OnClickListener{
	private Intent intent = null;
	public DataOutputStream dos;
	public DataInputStream  dis;
	public Socket socket;
	private List<HashMap<String, Object>> list = null;
	private Menu m_Menu = null;
	private FileListAdapter la = null;
	/**
	 * Host for the upload socket, read from the device.address system property, with the literal
	 * used when the property is unset.
	 */
	private final String socketaddr = System.getProperty("device.address", "192.168.49.73");
	/**
	 * One entry per row: [0] absolute path, [1] file name, [2] size in bytes as a decimal string,
	 * [3] "" until fileInfoBack sets it to "1". Entry i matches row i of list and of the adapter,
	 * so a removal must use the same index in both. The list is static, so onDestroy clears it.
	 */
	public static ArrayList<String[]> local_files = new ArrayList<String[]>();
	ListView lstPerfer;
	ProgressDialog p_dialog;
	private ProgressBar progressbar = null;
	/**
	 * Sum of the selected files' sizes and the bytes handled so far; the bar shows
	 * progress_now*100/total_length percent.
	 */
	private long total_length;
	private long progress_now;
	private Dialog progressDialog;
	/**
	 * goProcess is true while a delete or upload dialog is running. stopprocess is raised by that
	 * dialog's cancel button and checked between files and between upload chunks.
	 */
	boolean goProcess;
	boolean stopprocess;
	boolean file_entry;
	volatile boolean activeflag;
	int pollingCounter = 0;
	MediaPlayer mp;
	int REQUEST_CODE = 11;
	/**
	 * Ring of the last 100 thumbnails handed to fileInfoBack, indexed by photo_point, kept so that
	 * onDestroy can recycle them.
	 */
	Bitmap[] photoBuf = new Bitmap[100];
	String[] photoPath = new String[100];
	/**
	 * First visible row and one past the last visible row, kept up to date by the scroll listener.
	 */
	int pollingEnd;
	int pollingStart;
	int photo_point = 0;
	/**
	 * onCreateOptionsMenu adds these ids in this order, so the getItem positions 0 to 6 used
	 * throughout match MENU_TOOL through MENU_PLAY.
	 */
	protected static final int MENU_TOOL = Menu.FIRST;
	protected static final int MENU_SELECT_ALL = Menu.FIRST+1;
	protected static final int MENU_DESELECT_ALL = Menu.FIRST+2;
	protected static final int MENU_DELETE = Menu.FIRST+3;
	protected static final int MENU_UPLOAD = Menu.FIRST+4;
	protected static final int MENU_MAIL = Menu.FIRST+5;
	protected static final int MENU_PLAY = Menu.FIRST+6;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wirelesssite);
        TextView title = (TextView)findViewById(R.id.textView0);
        title.setText(R.string.video_name);
        findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
        // Shown until the folder scan finishes; the scanning thread dismisses it.
        p_dialog = ProgressDialog.show(LocalVideo.this, "",getString(R.string.msg_datareading), true);
        lstPerfer = (ListView)findViewById(R.id.lv_listView);
        list = new ArrayList<HashMap<String, Object>>();
        final File folder = new File(Environment.getExternalStorageDirectory() + "/SkyShare/Video");
        pollingEnd = 0;
        pollingStart = 0;
        for(int i=0;i<photoPath.length;i++)
            photoPath[i] = "";	
        // Scans off the main thread. The adapter is built only after message 1 arrives, so list is
        // complete before the ListView sees it.
        Thread mThread = new Thread(new Runnable() 
        {
			@Override
			public void run() {
		        File[] files = folder.listFiles();
		        // listFiles() returns null when the folder does not exist
		        if(files != null)
		        {
				for (int i = 0; i < files.length; i++) 
				{
                   File file = files[i];
                   HashMap<String, Object> map = new HashMap<String, Object>();
                   // Sizes are kept as strings and parsed with Long.valueOf by delete, upload and
                   // mail.
                   String[] filelist = new String[4];
                   filelist[0] = file.getAbsolutePath();
                   // The name is the text after the last '/', e.g. .../SkyShare/Video/clip.mp4
                   // gives clip.mp4.
                   String FileName = filelist[0].substring(filelist[0].lastIndexOf("/")+1);
                   filelist[1] = FileName;
                   long size = file.length();
                   filelist[2] = String.valueOf(size);
                   filelist[3] = "";
                   local_files.add(filelist);
                   map.put("name", FileName);           
                   // Duration stays blank until fileInfoBack fills it in as hh:mm:ss.
                   map.put("time", "");
                   map.put("size", filelist[2]);
                   // The drawable id is stored as a string, not an Integer.
                   map.put("image", Integer.toString(R.drawable.video_big));  

                   list.add(map);
                 }
		        }
				p_dialog.dismiss();
				// mainHandler runs on the main thread, so the adapter is created there and not on
				// this worker.
				Message msg = new Message();
		        msg.what = 1;
		        mainHandler.sendMessage(msg);	
			}
        });
        mThread.start();
        intent = this.getIntent();
		// The caller gets RESULT_OK unless a finished upload run later replaces it.
		setResult(RESULT_OK, intent);	       
    }

	/**
	 * Formats a count of seconds as zero-padded hh:mm:ss, e.g. 3725 is 1 h, 2 min, 5 s and gives
	 * "01:02:05"; hours above 99 simply print more digits.
	 */
	private String timeFormat(int size) { 
		   String str = "";
		   int hour = size/3600; //小時
		   int minute = (size%3600)/60; //分鐘
		   int second = size % 60; //秒
		   if(hour>9)
		     str += String.valueOf(hour);
		   else
			 str += "0" + String.valueOf(hour);
		   str += ":";		   
		   if(minute>9)
		     str += String.valueOf(minute);
		   else
			 str += "0" + String.valueOf(minute);
		   str += ":";	
		   if(second>9)
		     str += String.valueOf(second);
		   else
			 str += "0" + String.valueOf(second);
		   return str; 
	 } 
	
    /**
     * Reads a micro thumbnail and the duration, in milliseconds from a prepared MediaPlayer, of
     * the video path passed as its first argument, and hands both to fileInfoBack. A failure hands
     * over a duration of 0 and no bitmap.
     */
    class LoadFileInfo extends AsyncTask<String, Void, Object> {
		@Override
		protected String doInBackground(String... strFile) 
		{
			// Records the path in the ring slot that fileInfoBack fills with the thumbnail before
			// photo_point moves on.
			photoPath[photo_point]=strFile[0];
			try
			{		
				Bitmap bm = ThumbnailUtils.createVideoThumbnail(strFile[0], MediaStore.Video.Thumbnails.MICRO_KIND);
				mp = new MediaPlayer();
				mp.setDataSource(strFile[0]);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);					
				mp.prepare();
				fileInfoBack(mp.getDuration(), bm);							
				mp.release();			
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				fileInfoBack(0, null);				
				mp.release();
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
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    if(data == null)
		  return;
	    if (requestCode == REQUEST_CODE) 
	    {
	    }
	}
	
	/**
	 * Looks for any selected row. If none is found (i reaches the count), it hides delete, upload,
	 * mail and play; otherwise it shows all four. With no rows the loop ends at once and the four
	 * stay hidden.
	 */
	public void selectItemVerify()
	{
		int i;
        for(i=0;i<la.getCount();i++)
	    {
		  if(FileListAdapter.isSelected.get(i))
			break;
	    }
        MenuItem temp = m_Menu.getItem(3);
        if(i == la.getCount())
    	{
		  temp.setVisible(false);
		  m_Menu.getItem(4).setVisible(false);
		  m_Menu.getItem(5).setVisible(false);
		  m_Menu.getItem(6).setVisible(false);
    	}
        else
        {   
		  temp.setVisible(true);
		  m_Menu.getItem(4).setVisible(true);
		  m_Menu.getItem(5).setVisible(true);
		  m_Menu.getItem(6).setVisible(true);		  
        }
	}
	
	@Override
	public void onClick(View v) 
	{
	  switch(v.getId())
	  {
		 default:
		   break;
	  } 
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
       // Outside tool mode only the tool entry shows; positions 1 to 6 stay hidden until tool mode
       // or a selection reveals them.
       m_Menu = menu;
       menu.add(Menu.NONE, MENU_TOOL, 0, getResources().getText(R.string.msg_tool));
       menu.add(Menu.NONE, MENU_SELECT_ALL, 0, getResources().getText(R.string.msg_selectall));
       menu.add(Menu.NONE, MENU_DESELECT_ALL, 0, getResources().getText(R.string.msg_deselectall));
       menu.add(Menu.NONE, MENU_DELETE, 0, getResources().getText(R.string.msg_delete));
       menu.add(Menu.NONE, MENU_UPLOAD, 0, getResources().getText(R.string.msg_upload));
       menu.add(Menu.NONE, MENU_MAIL, 0, getResources().getText(R.string.msg_mail));
       menu.add(Menu.NONE, MENU_PLAY, 0, getResources().getText(R.string.msg_play));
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
           // Enters tool mode only if it is not already on and the list has rows: the selection is
           // cleared, the tool entry is retitled as cancel and select-all appears. Any other
           // press, including one on an empty list, leaves tool mode.
           case MENU_TOOL:
               if(!FileListAdapter.tool_Flag&&(la.getCount()!=0))
               {              
            	 FileListAdapter.tool_Flag = true;
            	 clearselect(false);
            	 MenuItem temp = m_Menu.getItem(0);
            	 temp.setTitle(getResources().getText(R.string.msg_cancel));
            	 m_Menu.getItem(1).setVisible(true);
               }
               else
               { 
            	 FileListAdapter.tool_Flag = false;
            	 cancelToolsMode();
               }	   	
               // Rows redraw so that their checkboxes follow tool_Flag.
               la.notifyDataSetChanged();
            	
               break;
               // Selecting all swaps select-all for deselect-all and shows the four actions.
               case MENU_SELECT_ALL:
             	clearselect(true);
             	MenuItem temp = m_Menu.getItem(1);
            	temp.setVisible(false);
            	m_Menu.getItem(2).setVisible(true);
            	m_Menu.getItem(3).setVisible(true);
                m_Menu.getItem(4).setVisible(true);
                m_Menu.getItem(5).setVisible(true);
                m_Menu.getItem(6).setVisible(true);
            	la.notifyDataSetChanged();
            	break;
               // The reverse case: with nothing selected, only select-all remains beside the tool
               // entry.
               case MENU_DESELECT_ALL:
              	clearselect(false);
              	MenuItem temp0 = m_Menu.getItem(1);
             	temp0.setVisible(true);
             	m_Menu.getItem(2).setVisible(false);
             	m_Menu.getItem(3).setVisible(false);
                m_Menu.getItem(4).setVisible(false);
                m_Menu.getItem(5).setVisible(false);
                m_Menu.getItem(6).setVisible(false);
             	la.notifyDataSetChanged();
             	break;
               // The counters are reset and the dialog is built before the worker starts, because
               // processDialog assigns the progressbar that the worker updates.
               case MENU_DELETE:
            	progress_now = 0;
   				total_length = 0;
   				goProcess = true;
   				stopprocess = false;
   				progressDialog = processDialog(this,R.string.msg_deletenow);
   				progressDialog.show();
            	deleteThread();
            	break;
               case MENU_UPLOAD:
 	           	progress_now = 0;
 				total_length = 0;
 				goProcess = true;
 				stopprocess = false;
 				progressDialog = processDialog(this,R.string.msg_uploadnow);
 				progressDialog.show();
 				uploadThread();
 	           	break;
               // Mail needs no progress dialog; it only launches send intents.
               case MENU_MAIL:
            	mailThread();
            	break;
               case MENU_PLAY:
            	// Rows are walked from last to first, so play_list holds the selected paths in
            	// reverse row order. Each row is deselected as its path is taken.
            	ArrayList<String> play_list = new ArrayList<String>();    
            	for(int i=la.getCount()-1; i>=0;i--)
 				{
 					if(FileListAdapter.isSelected.get(i))
 				    {
 				       String[] filelist = local_files.get(i);  
 				       play_list.add(filelist[0]);
 				       FileListAdapter.isSelected.put(i, false);
 				    }
 				}
 				// With every selection now cleared, this hides the four action entries before tool
 				// mode is left.
 				selectItemVerify();
 				la.notifyDataSetChanged();  
 				cancelToolsMode();
 				
				// A new list starts at its first video, from the beginning.
				VideoPlayer.play_index = 0;
				VideoPlayer.pro = 0;
				// VideoActivity receives the paths under the "path" extra, and REQUEST_CODE routes
				// its result to onActivityResult.
				Intent intent = new Intent(this, VideoActivity.class);
				intent.putStringArrayListExtra("path", play_list);
				try 
				{  
			        startActivityForResult(intent,REQUEST_CODE);  
			    } 
				catch (ActivityNotFoundException e) 
				{  
			    	Toast.makeText(getApplicationContext(),getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
			    }
            	break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Leaves tool mode: the flag is turned off, all rows are deselected, the first entry is
	 * retitled as tool and positions 1 to 6 are hidden. Callers still notify the adapter
	 * themselves when rows must redraw.
	 */
	public void cancelToolsMode()
	{
		FileListAdapter.tool_Flag = false;
	    clearselect(false);
	    MenuItem temp0 = m_Menu.getItem(0);
	    temp0.setTitle(getResources().getText(R.string.msg_tool));
 	    m_Menu.getItem(1).setVisible(false);
 	    m_Menu.getItem(2).setVisible(false);
        m_Menu.getItem(3).setVisible(false);
        m_Menu.getItem(4).setVisible(false);
        m_Menu.getItem(5).setVisible(false);
        m_Menu.getItem(6).setVisible(false);		
	}
	
	/**
	 * Sets isSelected to flag for every current row position; keys at or beyond la.getCount() are
	 * left untouched.
	 */
	public void clearselect(Boolean flag)
    {
    	for(int i=0;i<la.getCount();i++)
    	{
    		 FileListAdapter.isSelected.put(i, flag);
    	}
    }
    
    /**
     * Builds the progress dialog without showing it, and stores its ProgressBar in progressbar.
     * The delete and upload workers and uploadFile update that bar, so this must run before they
     * start.
     */
    public Dialog processDialog(Context context,int displaycode) 
    { 
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.progress_list, null); 
        progressbar = (ProgressBar) textEntryView.findViewById(R.id.progressBar1); 
        AlertDialog.Builder builder = new AlertDialog.Builder(context); 
        builder.setIcon(R.drawable.skyshare_logo); 
        builder.setTitle(displaycode); 
        builder.setView(textEntryView); 
        // Cancel raises stopprocess only while a run is active. The workers notice it after the
        // current file or chunk, while the dialog itself closes on the press.
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {// 取消按鍵
        	public void onClick(DialogInterface dialog, int whichButton) 
        	{   
        		if(goProcess) 
        		  stopprocess = true;
        	} 
        }); 
        return builder.create();

    } 
    
    /**
     * For each selected file below 0x1000000 bytes (16 MiB) that still exists, starts an
     * ACTION_SEND intent with the file as a stream and its name as the subject; larger or missing
     * files are skipped. Every selected row is deselected either way. The list then refreshes via
     * message 0, and the action entries are rechecked on the main thread.
     */
    public void mailThread()
    {
    	Thread mThread = new Thread(new Runnable() 
        {
			@Override
			public void run() 
			{
				for(int i=la.getCount()-1; i>=0;i--)
				{
					if(FileListAdapter.isSelected.get(i))
					{
						String[] filelist = local_files.get(i);
						if(Long.valueOf(filelist[2])<0x1000000)
						{
					      File videoFile = new File(filelist[0]);					  
					      if(videoFile.exists())
					      {					
						    Intent mailintent = new Intent(Intent.ACTION_SEND);
					        mailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, filelist[1]);					  
					        mailintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
					        mailintent.setType("application/octet-stream");
					        try
					        {
					        	startActivity(mailintent);
					        }
							catch (ActivityNotFoundException e) 
							{  
						        e.printStackTrace();
						        // Toasts must be shown from the main thread, hence runOnUiThread
						        // from this worker.
						        runOnUiThread(new Runnable() {
						        	public void run() {
						        		Toast.makeText(getApplicationContext(),getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
						        	}
						        });
						    }
					      }		
						}
						FileListAdapter.isSelected.put(i, false);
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
			}
        });
        mThread.start();	
    }
    
    public void deleteThread()
    {
    	Thread mThread = new Thread(new Runnable() 
        {
			@Override
			public void run() 
			{
				// The first pass sums the selected sizes. A total of 0, as with no selection or
				// only empty files, skips the deletion pass, which also keeps the percent
				// calculation from dividing by zero.
				total_length = progress_now = 0;
				for(int i=0; i<la.getCount();i++)
				{
					if(FileListAdapter.isSelected.get(i))
				    {
					   String[] filelist = local_files.get(i);  
				       total_length += Long.valueOf(filelist[2]);	     
				    }
				}
				
				if(total_length!=0)
				{
				
					// The second pass goes from the last row to the first, so removing row i does
					// not shift the lower rows still to be visited.
					for(int i=la.getCount()-1; i>=0;i--)
					{
						if(FileListAdapter.isSelected.get(i))
						{
						   String[] filelist = local_files.get(i);					
						   try
						   {
							   activeflag = false;
							   File myFile = new File(filelist[0]);
							   if(myFile.delete()) 
							   {
								 // The adapter row and its local_files entry are removed together
								 // at the same index on the main thread, which keeps list, adapter
								 // and local_files aligned. A failed delete leaves the row in
								 // place.
								 final int index = i;
								 runOnUiThread(new Runnable() {
								 	public void run() {
								 		la.delete(index);
								 		local_files.remove(index);
								 		la.notifyDataSetChanged();
								 	}
								 });
							   }
							   activeflag = true;
						   }
						   catch (Exception e)
						   {
							   activeflag = true;
							   e.printStackTrace();
						   }
							   
						   while(!activeflag)
								   ;
				           // Progress counts a file whether or not its delete succeeded. With
				           // sizes 300 and 100, and the 300-byte file on the later row, the bar
				           // reads 75 and then 100.
				           progress_now += Long.valueOf(filelist[2]);
					       progressbar.setProgress((int)(progress_now*100/total_length));
					       // Cancel takes effect only between files.
					       if(stopprocess)
					    	 break;
						}
					}					
				}
	
				// goProcess turns false after the run, so a later cancel press no longer sets
				// stopprocess.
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
        mThread.start();
    }
    
    /**
     * Uploads each selected file with uploadFile to SkyShare/Video/<name> on the device, using the
     * same two-pass, last-to-first walk as deleteThread.
     */
    public void uploadThread()
    {
    	Thread mThread = new Thread(new Runnable() 
        {
			@Override
			public void run() 
			{
				total_length = progress_now = 0;
				for(int i=0; i<la.getCount();i++)
				{
					if(FileListAdapter.isSelected.get(i))
				    {
					   String[] filelist = local_files.get(i);  
				       total_length += Long.valueOf(filelist[2]);	     
				    }
				}
				
				if(total_length!=0)
				{
				
					for(int i=la.getCount()-1; i>=0;i--)
					{
						if(FileListAdapter.isSelected.get(i))
						{
						   try
						   {
							   activeflag = false;
						       String[] filelist = local_files.get(i);
					         // Only rows whose upload returns true are deselected, so files that
					         // failed stay selected.
					         if(uploadFile(filelist[0],"SkyShare/Video/"+filelist[1]))	
						       FileListAdapter.isSelected.put(i, false);
					         activeflag = true;
						   }					
						   catch (Exception e)
						   {
							   activeflag = true;
							   e.printStackTrace();
						   }

						   while(!activeflag)
							   ;
						   // After each file, progress moves on by the whole file size, replacing
						   // the finer per-chunk values that uploadFile set. For example, a
						   // 400-byte file finished out of a 1000-byte total gives 40%.
						   String[] filelist = local_files.get(i);
				           progress_now += Long.valueOf(filelist[2]);
					       progressbar.setProgress((int)(progress_now*100/total_length));
					       if(stopprocess)
					    	break;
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
	            // RESULT_VIDEO_OK replaces the RESULT_OK set in onCreate once an upload run has
	            // finished.
	            setResult(LocalHome.RESULT_VIDEO_OK, intent);
			}
        });
        mThread.start();
    }
    
	 /**
	  * Opens a new socket for each file and runs one exchange: send UploadFile, expect OK, send
	  * the 296-byte header, expect OK, then stream the file. It returns true once at least one
	  * data chunk has been written. A missing file, a reply other than OK or a zero-length file
	  * gives false, and any exception closes the socket and gives false.
	  */
	 public boolean uploadFile(String filePath,String uploadPath) { 
		 FileInputStream reader;
		 boolean flag = false;		 
		 long filelength,readLength;
		 int realLength,i;
		 String ReceiveMsgStr;			 
	     try
	     {
			File myFile = new File(filePath); 
			if(myFile.exists()) 
			{
				socket = new Socket();
				InetSocketAddress isa = new InetSocketAddress(socketaddr, 61908);
				// The connect waits at most 10 seconds.
				socket.connect(isa, 10 * 1000);
				dis = new DataInputStream(socket.getInputStream());
				dos = new DataOutputStream(socket.getOutputStream());	
				if(SendMessage("UploadFile"))
				{
					ReceiveMsgStr = ReceiveBufMessage();
					// Only the first two characters of the reply are compared, so any text after
					// OK is ignored.
					if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
					{
						// header: 256-byte path, 8-byte length, then the file time
						byte buf[] = new byte[296];
						byte numbuf[] = new byte[256];
						Arrays.fill(numbuf, (byte) 0x00);
						// numbuf is replaced by the path's bytes in the default charset. buf
						// starts zeroed, so path bytes unused up to offset 255 stay 0. The path
						// from uploadThread is at least 15 bytes, so numbuf has room for the 8
						// length bytes written next.
						numbuf = uploadPath.getBytes();
						for(i=0;i<numbuf.length;i++)
							buf[i] = numbuf[i];
						filelength = myFile.length();
						// The length goes out little-endian at offsets 256 to 263, e.g. 300
						// (0x12C) becomes 2C 01 00 00 00 00 00 00.
						for (i = 0; i < 8; ++i)
						  numbuf[i] = (byte)((filelength >> (8 * i)) & 0xff);										
						for(i=0;i<8;i++)
						  buf[i+256] = numbuf[i]; 
						Calendar cal = Calendar.getInstance();
						long filetime = myFile.lastModified();
						// The pattern yields 19 characters, written at offsets 264 to 282; the
						// remaining header bytes stay 0.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss");
		                cal.setTimeInMillis(filetime);
		                String FileTimeStr = formatter.format(cal.getTime());
						for(i=0;i<FileTimeStr.length();i++)
						  buf[i+264] = FileTimeStr.getBytes()[i]; 
						if(SendByteMessage(buf,0,buf.length))
						{
							ReceiveMsgStr = ReceiveBufMessage();
							if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
							{
								// Data is sent in chunks of at most 131072 bytes, e.g. a
								// 300000-byte file goes as 131072, 131072 and 37856 bytes. Cancel
								// is checked before each chunk.
								long readIndex = 0; /*讀取位置*/
								byte[] tempbuf = new byte[131072];
								reader = new FileInputStream(filePath); 
								while(((filelength-readIndex)>0)&&!stopprocess)
								{
									if((filelength-readIndex)>131072) 
										readLength = 131072;
									else 
										readLength = filelength-readIndex;
									realLength = reader.read(tempbuf,0,(int)readLength); /*讀取資料到buf*/
				  				  	// A read of -1 ends the loop early by setting readIndex to
				  				  	// filelength.
				  				  	if(realLength!=-1) 
				  				  	{					  					  
				  				  	    if(!SendByteMessage(tempbuf,0,realLength))
				  				  	    	throw new IOException("the device took no more of the file");
				  				  	    readIndex += realLength;
				  				  	    // The bar shows the bytes of earlier files plus the bytes
				  				  	    // of this file sent so far, against the run total.
				  				  	    long progress_current = progress_now + readIndex;
				  				  	    progressbar.setProgress((int)(progress_current*100/total_length));
					                    flag = true;
				  				    }
				  				 	else 
				  				 		readIndex = filelength; /*讀取完畢*/			            
				  				 }
				  				 reader.close();				  
							}
						   }
						}
					}	
					// The socket is closed after each file, whatever the replies were.
					SocketClose();
				}
	     }
	     catch (Exception e)
		 {
		   e.printStackTrace();
	       if(socket != null)
	         SocketClose();	       
	       return false;
	     }
		 return flag;
	}
	 
	 /**
	  * Writes the string's bytes in the platform default charset with no terminator or length
	  * prefix, and returns false instead of throwing on an IOException.
	  */
	 public boolean SendMessage(String str)
	 {
		 boolean flag = true;
		 try
		 {
		   dos.write(str.getBytes());
		   dos.flush();
		 }
		 catch (IOException e) 
		 {
		   e.printStackTrace();
		   flag = false;
		 }   
		 return flag;
	}
	 
	/**
	 * Reads one chunk of up to 16 characters through a new reader on the socket stream. Slots that
	 * were not filled stay as NUL characters and become part of the string. On an IOException the
	 * result is "", which fails the OK check.
	 */
	public String ReceiveBufMessage()
	 {
	   String receivemessage = "";
	   char[] buf = new char[16]; /*多讀取幾個byte*/
	   try 
		{
		   BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		   in.read(buf);
		   receivemessage = String.valueOf(buf); 
		} 
		catch (IOException e)
		{
		  e.printStackTrace();
		} 
	    return receivemessage;	   
	}

	/**
	 * Works like SendMessage but for a byte range; a false return makes uploadFile throw and give
	 * up on the file.
	 */
	public boolean SendByteMessage(byte[] str,int off,int len)
	 {
		 boolean flag = true;
		 try
		 {
		   dos.write(str,off,len);
		   dos.flush();
		 }
		 catch (IOException e) 
		 {
		   e.printStackTrace();
		   flag = false;
		 }   
		 return flag;
	}
	 
	/**
	 * Closes the current socket, returning false rather than throwing on an IOException.
	 */
	public boolean SocketClose()
	{
	  boolean flag = true;
	  try
	  {
	    socket.close();
	  }
      catch (IOException e)
	  {
	    e.printStackTrace();
	    flag = false;
	  }
	  return flag;
	}
	
	 AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() 
     {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) 
		{
			if(FileListAdapter.tool_Flag)
			{
		       CheckBox cbx = (CheckBox) v.findViewById(R.id.checkBox1);
		       if(!cbx.isChecked())
		       {       
			      cbx.setChecked(true);
			      FileListAdapter.isSelected.put(position, cbx.isChecked());
			      int i;
		          // Stops at the first unselected row; reaching the count means every row is now
		          // selected.
		          for(i=0;i<la.getCount();i++)
			      {
				     if(!FileListAdapter.isSelected.get(i))
					   break;
			      }
                  if(i==la.getCount())
			      {
 	              MenuItem temp = m_Menu.getItem(1);
            	  temp.setVisible(false);
            	  m_Menu.getItem(2).setVisible(true);
			      }
		       }
		       else
		       {     
		      	  cbx.setChecked(false);
			      FileListAdapter.isSelected.put(position, cbx.isChecked());
			      MenuItem temp = m_Menu.getItem(1);
			      temp.setVisible(true);
			      m_Menu.getItem(2).setVisible(false);
		       }
			   selectItemVerify();
			}		
			else
			{
				String[] fileInfo = local_files.get(position); 
				Intent intent = new Intent();	
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// The absolute path is parsed as the Uri, so the Uri carries no scheme.
				intent.setDataAndType(Uri.parse(fileInfo[0]), "video/*"); 
				  try 
				  {  
				        startActivityForResult(intent,REQUEST_CODE);  
				  } 
				  catch (ActivityNotFoundException e) 
				  {  
				    Toast.makeText(getApplicationContext(),getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
				  }
			}
         }			
     };
     
     /**
      * Tracks the visible window: pollingStart is the first visible row and pollingEnd is one past
      * the last. It updates when rows are visible and either the window is still empty (start
      * equals end) or the first visible row has moved. For example, first row 5 with 8 visible
      * gives 5 and 13.
      */
     AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {
    	 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    	 {
    		 if((visibleItemCount != 0)&&((pollingStart==pollingEnd)||(firstVisibleItem!=pollingStart)))
    		 {
    			 pollingStart = firstVisibleItem;
    			 pollingEnd = firstVisibleItem + visibleItemCount;
    		 }
    	 }
    	 public void onScrollStateChanged(AbsListView view, int scrollState) 
    	 {

    	 }
     };
	
	//Main mHandler 
	private Handler mainHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Message 0 only redraws the rows. Message 1, posted once by the scan in onCreate,
			// creates the adapter from list and attaches the tap and scroll listeners; la stays
			// null until it is handled.
			switch (msg.what) 
			{
			case 0:
				la.notifyDataSetChanged();				
				break;
			case 1:
			    la = new FileListAdapter(LocalVideo.this, list);   
		        lstPerfer.setAdapter(la);
		        lstPerfer.setOnItemClickListener(listener);
		        lstPerfer.setOnScrollListener(scroll);
				break;	
			}
		}
	};
	
	@Override
	protected void onDestroy() 
	{
		// tool_Flag and local_files are static and outlive this activity, so they are reset here
		// and the next instance rescans into an empty list.
		FileListAdapter.tool_Flag = false;
		// Bitmaps held in the thumbnail ring are recycled.
		for(int i=0;i<photoBuf.length;i++)	
		{	
			if(photoBuf[i]!=null)
				photoBuf[i].recycle();
		}
		local_files.clear();
	    super.onDestroy();
	}
	 
	/**
	 * Stores the loaded info for row pollingCounter. It marks and caches the bitmap in
	 * FileListAdapter's maps and puts it into the ring at photo_point, which wraps from 99 back to
	 * 0. It sets the row's time from milliseconds, e.g. 65000 gives "00:01:05", flags local_files
	 * entry [3] as "1", and then posts message 0 to redraw.
	 */
	private void fileInfoBack(int duration, Bitmap bm)
	{
    	FileListAdapter.photoPut.put(pollingCounter, true);
    	FileListAdapter.photoMap.put(pollingCounter, bm);
    	photoBuf[photo_point] = bm;
        if(photo_point == (photoBuf.length - 1))
         photo_point = 0;
        else
         photo_point += 1;
	    HashMap<String, Object> map = list.get(pollingCounter);
        map.put("time", timeFormat(duration/1000));            
        list.set(pollingCounter, map);
        String[] fileInfo = LocalVideo.local_files.get(pollingCounter);	
 		fileInfo[3] = "1";
 		LocalVideo.local_files.set(pollingCounter, fileInfo);
        Message msg = new Message();
        msg.what = 0;
        mainHandler.sendMessage(msg);
    	file_entry = false;    		
	}
}
