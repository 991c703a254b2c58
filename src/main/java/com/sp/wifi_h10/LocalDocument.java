/*
 * Lists the files in the SkyShare/Document folder on external storage and lets the user open,
 * mail, delete or upload them. onCreate scans the folder on a worker thread, filling the static
 * local_files table and the row maps in the same order, then posts message 1 so mainHandler builds
 * the FileListAdapter on the UI thread. List position, local_files index and
 * FileListAdapter.isSelected key must stay aligned throughout. The options menu toggles a
 * selection mode shared through FileListAdapter.tool_Flag, and the delete, upload and mail actions
 * each walk the selected rows on their own thread, reporting through a progress dialog and
 * mainHandler.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class LocalDocument extends Activity implements View.OnClickListener {
	
	private Intent intent;
	private List<HashMap<String, Object>> list = null;
	private FileListAdapter la;
	private Menu m_Menu = null;
	/**
	 * True from the start of a delete or upload until its worker thread finishes; the dialog's
	 * cancel button only raises stopprocess while this is set.
	 */
	boolean goProcess;
	/**
	 * Checked after each file in the delete and upload loops and between chunks in uploadFile, so
	 * cancelling cuts the current transfer short and skips the remaining files.
	 */
	boolean stopprocess;
	/**
	 * Cleared before each file operation and set again once it returns or throws; the worker waits
	 * on it before counting that file's bytes.
	 */
	volatile boolean activeflag;
	public Socket socket;
    public DataOutputStream dos;
    public DataInputStream dis;
    private Dialog progressDialog;
	private ProgressBar progressbar;
	/**
	 * Bytes of selected files already handled in the running job; together with total_length, the
	 * sum of all selected sizes, it gives the percentage progress_now*100/total_length.
	 */
	private long progress_now;
	private long total_length;
	/**
	 * Read from the system property device.address with a built-in default; uploadFile connects to
	 * this host.
	 */
	private final String socketaddr=System.getProperty("device.address", "192.168.49.73");
	private AdapterView.OnItemClickListener listener;
	ProgressDialog p_dialog;
	/**
	 * Each row is {absolute path, file name, size in bytes as a decimal string}. Being static it
	 * outlives the activity instance, so onDestroy clears it; onCreate only appends.
	 */
	public static ArrayList<String[]> local_files = new ArrayList<String[]>();
	
    /**
     * These ids serve as item ids in onOptionsItemSelected, but m_Menu.getItem takes a position;
     * since Tool sits at position 0, getItem(MENU_X) returns the item added after MENU_X, e.g.
     * getItem(MENU_TOOL) is Select all and getItem(MENU_UPLOAD) is Mail.
     */
    protected static final int MENU_TOOL = 1;
    protected static final int MENU_SELECT_ALL = 2;
    protected static final int MENU_DESELECT_ALL = 3;
    protected static final int MENU_DELETE = 4;
    protected static final int MENU_UPLOAD = 5;
    protected static final int MENU_MAIL = 6;
    
    ListView lstPerfer;
        
	/**
	 * The click listener is built here and attached only when mainHandler creates the adapter;
	 * fields such as la and m_Menu are read at click time.
	 */
	public LocalDocument(){
		listener = new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	// In tool mode a click toggles the row's checkbox instead of opening the file.
		    	if(FileListAdapter.tool_Flag)
		    	{
		    		CheckBox cbx = (CheckBox) v.findViewById(R.id.checkBox1);
		    		if(!cbx.isChecked()){
						cbx.setChecked(true);
						FileListAdapter.isSelected.put(position, cbx.isChecked());
						// Stops at the first unselected row; if i reaches getCount every row is
						// selected. Example: three rows with 0 and 2 selected, clicking row 1 lets
						// i run to 3, so Select all is hidden and Deselect all shown.
						int i=0;
						for(i=0;i<la.getCount();i++)
						{
							if(FileListAdapter.isSelected.get(i)==false)
							{
								break;
							}
						}
						if(i==la.getCount())
						{
				    		MenuItem temp=m_Menu.getItem(MENU_TOOL);
				    		temp.setVisible(false);
				    		m_Menu.getItem(MENU_SELECT_ALL).setVisible(true);
						}
			    	}else{
						// Unchecking means not every row is selected, so Select all returns and
						// Deselect all goes away.
						cbx.setChecked(false);
						FileListAdapter.isSelected.put(position, cbx.isChecked());
			    		m_Menu.getItem(MENU_TOOL).setVisible(true);
			    		m_Menu.getItem(MENU_SELECT_ALL).setVisible(false);
			    	}
		    		// Updates Delete, Upload and Mail visibility from the new selection.
		    		selectItemVerify();
		    	}else{
		    		// The row position indexes local_files directly, relying on both being filled
		    		// in the same order.
		    		String[] fileInfo = local_files.get(position);
	    	        // Suffixes are tried in the order PDF, Excel, PowerPoint, Word; the first
	    	        // match picks the OpenFiles intent builder. A matched file that no longer
	    	        // exists is ignored silently, and a name with no match shows the
	    	        // no-application toast.
	    	        if (checkEndsWithInStringArray(fileInfo[1], getResources().getStringArray(R.array.fileEndingPdf))) {
	    	            File pdfFile = new File(fileInfo[0]);
	    	            if (pdfFile.exists()) {
	    	                Intent intent = OpenFiles.getPdfFileIntent(pdfFile);
	    	                try {
	    	                	startActivity(intent);
	    	                } catch (ActivityNotFoundException e) {
	    	                	e.printStackTrace();
	    	                	Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
	    	                }
	    	            }
	    	        }else if(checkEndsWithInStringArray(fileInfo[1], getResources().getStringArray(R.array.fileEndingExcel))) {
	    	            File excelFile = new File(fileInfo[0]);
	    	            if (excelFile.exists()) {
	    	                Intent intent = OpenFiles.getExcelFileIntent(excelFile);
	    	                try {
	    	                	startActivity(intent);
	    	                } catch (ActivityNotFoundException e) {
	    	                	e.printStackTrace();
	    	                	Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
	    	                }
	    	            }
	    	        }else if(checkEndsWithInStringArray(fileInfo[1], getResources().getStringArray(R.array.fileEndingPPT))) {
	    	            File pptFile = new File(fileInfo[0]);
	    	            if (pptFile.exists()) {
	    	                Intent intent = OpenFiles.getPPTFileIntent(pptFile);
	    	                try {
	    	                	startActivity(intent);
	    	                } catch (ActivityNotFoundException e) {
	    	                	e.printStackTrace();
	    	                	Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
	    	                }
	    	            }
	    	        }else if(checkEndsWithInStringArray(fileInfo[1], getResources().getStringArray(R.array.fileEndingWord))) {
	    	            File wordFile = new File(fileInfo[0]);
	    	            if (wordFile.exists()) {
	    	                Intent intent = OpenFiles.getWordFileIntent(wordFile);
	    	                try {
	    	                	startActivity(intent);
	    	                } catch (ActivityNotFoundException e) {
	    	                	e.printStackTrace();
	    	                	Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
	    	                }
	    	            }
	    	        }else {
	    	        	Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
	    	        }
		    	}
		    }
		};
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wirelesssite);
		TextView tv=(TextView)findViewById(R.id.textView0);
		tv.setText(R.string.document_name);
		
        findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
        
        // Stays up until the loading thread dismisses it after the scan.
        p_dialog = ProgressDialog.show(this, "", getString(R.string.msg_datareading), true);

        lstPerfer = (ListView)findViewById(R.id.lv_listView);
		
		// Filled by the worker thread and handed to the adapter only after message 1 arrives.
		this.list = new ArrayList<HashMap<String, Object>>();
		final File f = new File(Environment.getExternalStorageDirectory() + "/SkyShare/Document");
		Thread mThread=new Thread(new Runnable(){
			public void run() {
				// listFiles returns null when the folder is missing or unreadable; the loop
				// condition treats that as empty, so the dialog is still dismissed and an empty
				// adapter is built.
				File[] allFiles = f.listFiles();
		
			    for (int i=0; allFiles != null && i < allFiles.length; i++) {
			        File file = allFiles[i];
			        HashMap<String, Object> map = new HashMap<String, Object>();
			        String[] filelist=new String[3];
			        filelist[0]=file.getAbsolutePath();
			        // Keeps the text after the last '/', e.g. ".../SkyShare/Document/report.pdf"
			        // gives "report.pdf".
			        String FileName=filelist[0].substring(filelist[0].lastIndexOf("/") + 1);
			        filelist[1]=FileName;
			        long size = file.length();
			        filelist[2]=String.valueOf(size);
			        // local_files and list are appended together so index i refers to the same
			        // file in both.
			        local_files.add(filelist);
					map.put("name", FileName);
					map.put("time", "");
					map.put("size", filelist[2]);
					// The icon is chosen by suffix and its drawable id stored as a string under
					// "image"; "time" is left empty.
					if(checkEndsWithInStringArray(FileName,getResources().getStringArray(R.array.fileEndingExcel)))
					{
						map.put("image", Integer.toString(R.drawable.xls));
					}else 
						if(checkEndsWithInStringArray(FileName,getResources().getStringArray(R.array.fileEndingWord)))
					{
						map.put("image", Integer.toString(R.drawable.word));
					}else 
						if(checkEndsWithInStringArray(FileName,getResources().getStringArray(R.array.fileEndingPdf)))
					{
						map.put("image", Integer.toString(R.drawable.pdf));
					}else 
						if(checkEndsWithInStringArray(FileName,getResources().getStringArray(R.array.fileEndingPPT)))
					{
						map.put("image", Integer.toString(R.drawable.ppt));
					}else
					{
						map.put("image", Integer.toString(R.drawable.local1));
					}
					list.add(map);
			    }
			    p_dialog.dismiss();
			    // what=1 makes mainHandler create and attach the adapter on the UI thread.
			    Message msg=new Message();
				msg.what=1;
				mainHandler.sendMessage(msg);
			}
		});
		mThread.start();

		intent = getIntent();
    	// The default result is OK. A finished upload changes it to RESULT_DOCUMENT_OK.
    	setResult(RESULT_OK, intent);
    }
    
    /**
     * Case-sensitive suffix match returning on the first hit; an empty endings array gives false.
     */
    private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
        for (String aEnd : fileEndings) {
            if (checkItsEnd.endsWith(aEnd))
                return true;
        }
        return false;
    }
    
    /**
     * If no row is selected, i reaches getCount and positions 3 to 5 (Delete, Upload, Mail) are
     * hidden; otherwise they are shown.
     */
    public void selectItemVerify(){
    	int i=0;
		for(i=0;i<la.getCount();i++)
		{
			if(FileListAdapter.isSelected.get(i)==true)
			{
				break;
			}
		}
		MenuItem temp=m_Menu.getItem(MENU_DESELECT_ALL);
		if(i==la.getCount())
		{
			temp.setVisible(false);
			m_Menu.getItem(MENU_DELETE).setVisible(false);
			m_Menu.getItem(MENU_UPLOAD).setVisible(false);
		}else
		{
			temp.setVisible(true);
			m_Menu.getItem(MENU_DELETE).setVisible(true);
			m_Menu.getItem(MENU_UPLOAD).setVisible(true);
		}
    }
	
	public void onClick(View v) {
    	v.getId();
    }
    
    /**
     * m_Menu is kept for the other methods. After setup only the Tool item at position 0 is
     * visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {  
    	m_Menu=menu;
    	menu.add(Menu.NONE, MENU_TOOL, Menu.NONE, getResources().getText(R.string.msg_tool));    	
        menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, getResources().getText(R.string.msg_selectall));  
        menu.add(Menu.NONE, MENU_DESELECT_ALL, Menu.NONE, getResources().getText(R.string.msg_deselectall));
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, getResources().getText(R.string.msg_delete));
        menu.add(Menu.NONE, MENU_UPLOAD, Menu.NONE, getResources().getText(R.string.msg_upload));
        menu.add(Menu.NONE, MENU_MAIL, Menu.NONE, getResources().getText(R.string.msg_mail));
        
		// Positions 1 to 5 are Select all, Deselect all, Delete, Upload and Mail.
		MenuItem temp=m_Menu.getItem(MENU_TOOL);
		temp.setVisible(false);
		temp=m_Menu.getItem(MENU_SELECT_ALL);
		temp.setVisible(false);
		m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false);
		
		m_Menu.getItem(MENU_DELETE).setVisible(false);
		m_Menu.getItem(MENU_UPLOAD).setVisible(false);
		
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
	        case MENU_TOOL:
	        	// Tool mode is entered only when rows exist; otherwise, or when already in tool
	        	// mode, the else branch leaves it and hides every other item.
	        	if (!FileListAdapter.tool_Flag && la.getCount()!=0 ) {
	        		FileListAdapter.tool_Flag = true;
	        		clearselect(false);
	        		// Position 0 is the Tool item, whose title alternates between Tool and Cancel.
	        		MenuItem temp=m_Menu.getItem(0);
					temp.setTitle(getResources().getText(R.string.msg_cancel));
					// Position 1 is Select all.
					m_Menu.getItem(MENU_TOOL).setVisible(true);
	        	} else {
	        		FileListAdapter.tool_Flag = false;
	        		clearselect(false);
	        		MenuItem temp=m_Menu.getItem(0);
					temp.setTitle(getResources().getText(R.string.msg_tool));
					m_Menu.getItem(MENU_TOOL).setVisible(false);
					m_Menu.getItem(MENU_SELECT_ALL).setVisible(false);
					m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false);
					m_Menu.getItem(MENU_DELETE).setVisible(false);
					m_Menu.getItem(MENU_UPLOAD).setVisible(false);
	        	}
	        	// Redraws rows so checkboxes follow tool_Flag and the cleared selection.
	        	la.notifyDataSetChanged();
	            break;
	        case MENU_SELECT_ALL:
	        	clearselect(true);
	        	// After selecting everything, Select all is hidden while Deselect all, Delete,
	        	// Upload and Mail (positions 2 to 5) are shown.
	        	MenuItem temp=m_Menu.getItem(MENU_TOOL);
	        	temp.setVisible(false);
	        	m_Menu.getItem(MENU_SELECT_ALL).setVisible(true);
	        	m_Menu.getItem(MENU_DESELECT_ALL).setVisible(true);
	        	m_Menu.getItem(MENU_DELETE).setVisible(true);
				m_Menu.getItem(MENU_UPLOAD).setVisible(true);
	        	la.notifyDataSetChanged();
	            break;
	        case MENU_DESELECT_ALL:
	        	clearselect(false);
	        	temp=m_Menu.getItem(MENU_TOOL);
	        	temp.setVisible(true);
	        	m_Menu.getItem(MENU_SELECT_ALL).setVisible(false);
	        	m_Menu.getItem(MENU_DESELECT_ALL).setVisible(false);
	        	m_Menu.getItem(MENU_DELETE).setVisible(false);
				m_Menu.getItem(MENU_UPLOAD).setVisible(false);
	        	la.notifyDataSetChanged();
	            break;
	        case MENU_DELETE:
	        	// processDialog must run before the worker starts, because the worker updates the
	        	// progressbar field it sets and dismisses progressDialog.
	        	progress_now=0;
	        	total_length=0;
	        	goProcess=true;
				stopprocess=false;
				progressDialog = processDialog(this,R.string.msg_deletenow);
				progressDialog.show();
	        	deleteThread();
	            break;
	        case MENU_UPLOAD:
				progress_now=0;
				total_length=0;
				goProcess=true;
				stopprocess=false;
				progressDialog = processDialog(this,R.string.msg_uploadnow);
				progressDialog.show();
				uploadThread();
	            break;
	        case MENU_MAIL:
	        	mailThread();
	            break;
		    default:
		    	break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Writes the flag for every row index from 0 to getCount-1.
     */
    public void clearselect(Boolean flag){
    	for(int i=0;i<la.getCount();i++)
		{
    		FileListAdapter.isSelected.put(i, flag);
		}
    }
    
    
	/**
	 * The inflated ProgressBar is stored in the progressbar field that the worker threads update.
	 */
	public Dialog processDialog(Context context, int displaycode) {
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.progress_list, null);
		progressbar = (ProgressBar)textEntryView.findViewById(R.id.progressBar1);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.skyshare_logo);
		builder.setTitle(displaycode);
		builder.setView(textEntryView);
		builder.setNegativeButton(R.string.msg_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Cancel only has effect while a delete or upload is running.
						if(goProcess)
							stopprocess=true;
					}
				});
		return builder.create();
	}

	/**
	 * Walks from the last row; each selected row whose recorded size is under 16 MiB (16,777,216
	 * bytes) and whose file exists gets a send intent with the file as stream. Every selected row
	 * is deselected whether or not it was sent, then menu visibility is refreshed on the UI
	 * thread.
	 */
	public void mailThread(){
		Thread mThread=new Thread(new Runnable(){
			public void run() {
				for(int i=la.getCount()-1;i>=0;i--)
				{
					if(FileListAdapter.isSelected.get(i)==true)
					{
						String[] filelist=local_files.get(i);
						// Uses the size recorded at load time, not the file's current length.
						if(Long.valueOf(filelist[2])<(1024 * 1024 * 16)){
							File documentFile = new File(filelist[0]);
							if (documentFile.exists()) {
				                Intent mailintent = new Intent(Intent.ACTION_SEND);
				                mailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, filelist[1]);
				                mailintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(documentFile));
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
						FileListAdapter.isSelected.put(i, false);
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
			}
		});
		mThread.start();
	}
    
    public void deleteThread(){
		Thread mThread=new Thread(new Runnable(){
			public void run() {
				progress_now=0;
				total_length=0;
				// First pass sums the selected sizes; a zero total (nothing selected, or only
				// empty files) skips straight to dismissal.
				for(int i=0;i<la.getCount();i++)
				{
					if(FileListAdapter.isSelected.get(i)==true)
					{
						String[] filelist=local_files.get(i);
						total_length=total_length+Long.valueOf(filelist[2]);
					}
				}
				if(total_length!=0){
					// Runs from the highest index down, so removing a row does not shift the
					// indices of lower rows still to be visited.
					for(int i=la.getCount()-1;i>=0;i--)
					{
						if(FileListAdapter.isSelected.get(i)==true)
						{
							String[] filelist=local_files.get(i);
							try {
					            activeflag=false;
					            File myFile = new File(filelist[0]);
					            if(myFile.delete()) {
					            	// The index is copied into a final for the UI-thread runnable,
					            	// which removes the same position from the adapter and
					            	// local_files to keep them aligned.
					            	final int index = i;
					            	runOnUiThread(new Runnable() {
					            		public void run() {
					            			la.delete(index);
					            			local_files.remove(index);
					            			la.notifyDataSetChanged();
					            		}
					            	});
					            }
					            activeflag=true;
							}catch (Exception e) {
								activeflag=true;
					            e.printStackTrace();
					        }
							while(activeflag!=true);
							// Counted whether or not the delete succeeded. Example: sizes 700 and
							// 300, total 1000; after the 700-byte file the bar shows 70.
							progress_now+=Long.valueOf(filelist[2]);
			                progressbar.setProgress((int) (progress_now * 100 /total_length));
							if(stopprocess)
								break;
						}
					}
				}
				// Reached after the last file or a cancel: the dialog closes, goProcess is
				// cleared, message 0 refreshes the list and the menu is rechecked.
				progressDialog.dismiss();
				goProcess=false;
				Message msg=new Message();
				msg.what=0;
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
    
	public void uploadThread(){
		Thread mThread=new Thread(new Runnable(){
			public void run() {
				progress_now=0;
				total_length=0;
				for(int i=0;i<la.getCount();i++)
				{
					if(FileListAdapter.isSelected.get(i)==true)
					{
						String[] filelist=local_files.get(i);
						total_length+=Long.valueOf(filelist[2]);
					}
				}
				if(total_length!=0){
					for(int i=la.getCount()-1;i>=0;i--){
						if(FileListAdapter.isSelected.get(i)==true){
							try {
					            activeflag=false;
					            String[] filelist=local_files.get(i);
					            // Remote path is "SkyShare/Document/" plus the file name. Only a
					            // successful upload deselects its row, so failed files stay
					            // selected.
					            if(uploadFile(filelist[0],"SkyShare/Document/"+filelist[1]))
					            {
					            	FileListAdapter.isSelected.put(i, false);
					            }
					            activeflag=true;
							}catch (Exception e) {
								activeflag=true;
					            e.printStackTrace();
					        }
							while(activeflag!=true);
							// Advances by the whole file size, giving uploadFile the base it adds
							// its in-file offset to.
							String[] filelist=local_files.get(i);
							progress_now+=Long.valueOf(filelist[2]);
							progressbar.setProgress((int)(progress_now*100/total_length));
							if(stopprocess)
								break;
						}
					}
				}
				progressDialog.dismiss();
				goProcess=false;
				Message msg=new Message();
				msg.what=0;
				mainHandler.sendMessage(msg);
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
				setResult(LocalHome.RESULT_DOCUMENT_OK,intent);
			}
		});
		mThread.start();
    }
	
    /**
     * Handler is created with the activity on the UI thread, so handleMessage runs there; 0
     * refreshes rows, 1 installs the adapter.
     */
    private Handler mainHandler = new Handler()
    {   
        public void handleMessage(Message msg) { 
	        switch (msg.what){
		    	case 0:
		    		la.notifyDataSetChanged();
		    		break;
		    	case 1:
		    		// la is assigned only here, once loading has finished.
		    		la= new FileListAdapter(LocalDocument.this, list);
		    		lstPerfer.setAdapter(la); 
		    		lstPerfer.setOnItemClickListener(listener); 	    		
		    	    break;
	        }   
        }
    };
    
    /**
     * One connection per file: connect with a 10-second timeout, send "UploadFile", expect a reply
     * starting with OK, send a 296-byte header, expect OK again, then stream the file. Returns
     * true once any chunk has been written, so a zero-length file yields false; any exception
     * closes the socket and returns false.
     */
    public boolean uploadFile(String filePath, String uploadPath) {
		try {
	        boolean result = false;
	        File myFile = new File(filePath);
	        if(myFile.exists()) {
	        	socket = new Socket();
	        	InetSocketAddress isa = new InetSocketAddress(socketaddr, 61908);
	        	socket.connect(isa, 10 * 1000);
	        	dis = new DataInputStream(socket.getInputStream());
	        	dos = new DataOutputStream(socket.getOutputStream());
				if(SendMessage("UploadFile")){
					String ReceiveMsgStr=ReceiveBufMessage();
					if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2)){
						// Header layout: path bytes from offset 0 within 256 bytes, 8-byte length
						// at 256, timestamp text from 264, the rest zero; 256+16+24 = 296.
						byte[] buf=new byte[256+16+24];
						byte[] numbuf=new byte[256];
						Arrays.fill(numbuf, (byte) 0);
						// numbuf is replaced by the path bytes in the platform default charset and
						// copied into the start of buf.
						numbuf = uploadPath.getBytes();
						for(int i=0;i<numbuf.length;i++){
							buf[i]=numbuf[i];
						}
						long filelength = myFile.length();
						// Length is written least significant byte first. Example: 300000 is
						// 0x493E0, giving E0 93 04 00 00 00 00 00.
						for(int i=0;i<8;i++){
							numbuf[i]=(byte)(filelength >> (i*8) & 0x00FF );
						}
						for(int i=0;i<8;i++){
							buf[i+256]=numbuf[i];
						}
						Calendar cal = Calendar.getInstance();
						long filetime = myFile.lastModified();
					    // The 19-character local-time stamp fills offsets 264 to 282.
					    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd/HH:mm:ss");
					    cal.setTimeInMillis(filetime);
						String FileTimeStr=formatter.format(cal.getTime());
						for(int i=0;i<FileTimeStr.length();i++){
							buf[i+256+8]=FileTimeStr.getBytes()[i];
						}
						if(SendByteMessage(buf,0,256+16+24)){
							ReceiveMsgStr=ReceiveBufMessage();
							long readIndex = 0;
							long progress_current;
							if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2)){
								byte[] tempbuf = new byte [1024*128];
								FileInputStream reader = new FileInputStream(filePath);
								// Reads in chunks of at most 128 KiB. Example: 300000 bytes go as
								// 131072, 131072 and 37856.
								while(filelength - readIndex > 0 && !stopprocess) {
									long readLength;
									if(filelength - readIndex > 1024*128) {
										readLength = 1024*128;
									} else {
										readLength = filelength - readIndex;
									}
									int realLength = reader.read(tempbuf, 0, (int) readLength);
									// read returns -1 at end of file; setting readIndex to
									// filelength ends the loop.
									if(realLength != -1) {
										if(!SendByteMessage(tempbuf, 0, realLength))
											throw new IOException("the device took no more of the file");
										readIndex += realLength;
										// Adds the offset within this file to bytes finished in
										// earlier files, so the bar reflects the whole job.
										progress_current=progress_now+readIndex;
										progressbar.setProgress((int)(progress_current * 100 / total_length));
										result = true; 
									} else {
										readIndex = filelength;
									}
								}
								reader.close();
							}
						}
					}
				}
				// Closed after the exchange whether or not each step succeeded.
				SocketClose();
	        }        
	        return result;
	 
	    } catch (Exception e) {
	        e.printStackTrace();
	        if(socket!=null)
	        {
	        	SocketClose();
	        }
	        return false;
	    }
	}
    
    /*Send message to server*/
	public boolean SendMessage(String message){
		try{
			dos.write(message.getBytes());
			dos.flush();
		}catch (IOException e){
		    e.printStackTrace();
		    return false;
		}
		return true;
	}
	
	/*Receive Buffer message*/
	public String ReceiveBufMessage(){
		char[] buf = new char[16];
		String received = "";
        try {
        	BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			in.read(buf);
			received = String.valueOf(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return received;
	}
	
	/*Send Byte message to server*/
	public boolean SendByteMessage(byte[] data,int offset,int count){
		try{
			dos.write(data,offset,count);
			dos.flush();
		}catch (IOException e){
		    e.printStackTrace();
		    return false;
		}
		return true;
	}
	
	/*Socket close*/
	public boolean SocketClose(){
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Resets the static tool mode and file table, since both would otherwise carry into the
		// next instance and onCreate only appends to local_files.
		FileListAdapter.tool_Flag=false;
		local_files.clear();
		super.onDestroy();
	}
}
