/*
 * Lists the audio files found in a Music folder on external storage, fills in each row's play
 * length in the background, and lets the user play, delete, mail or send ticked files to a device
 * over a TCP socket. On create, a worker thread scans the folder into two lists that share
 * indexes: local_files holds path, name, size and a duration-loaded flag, and list holds the
 * adapter rows. mainHandler message 1 then installs the adapter and starts a 500 ms polling loop,
 * while message 0 only refreshes the rows. The polling loop loads one duration at a time for the
 * rows on screen. Tool mode (FileListAdapter.tool_Flag) stops polling and lets the menu act on the
 * rows ticked in FileListAdapter.isSelected, and delete, upload and mail each run on their own
 * thread.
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
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.Button;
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

public class LocalMusic extends Activity implements View.OnClickListener{
	/**
	 * Items are added in this order in onCreateOptionsMenu, so MENU_TOOL to MENU_PLAY sit at menu
	 * indexes 0 to 6, which is what every m_Menu.getItem(n) call in this class relies on.
	 */
	protected static final int MENU_TOOL = Menu.FIRST;
	protected static final int MENU_SELECT_ALL = Menu.FIRST + 1;
	protected static final int MENU_DESELECT_ALL = Menu.FIRST + 2;
	protected static final int MENU_DELETE = Menu.FIRST + 3;
	protected static final int MENU_UPLOAD = Menu.FIRST + 4;
	protected static final int MENU_MAIL = Menu.FIRST + 5;
	protected static final int MENU_PLAY = Menu.FIRST + 6;
	
	/**
	 * Adapter rows, one map per file with keys name, time, size and image; row i describes the
	 * same file as local_files entry i.
	 */
	private List<HashMap<String, Object>> list = null;
	ProgressDialog p_dialog;
	private Menu m_Menu = null;
	private Intent intent = null;
	private FileListAdapter la;
	/**
	 * Static, so it outlives an instance; each entry is {absolute path, file name, size in bytes
	 * as a decimal string, "" or "1" for duration loaded}, and onDestroy clears it so a new scan
	 * starts from empty.
	 */
	static public ArrayList<String[]> local_files = new ArrayList<String[]>();
	Button btn_play;
	MediaPlayer mp;
	private Dialog progressDialog;

	private ProgressBar progressbar;
	/**
	 * total_length is the summed size of the ticked files and progress_now the bytes of files
	 * already finished; progress_now*100/total_length gives the bar's percent.
	 */
	private long total_length, progress_now;
	/**
	 * stopprocess is set by the progress dialog's Cancel button only while goProcess is true, and
	 * the worker loops check it after each file.
	 */
	boolean stopprocess,goProcess;
	/**
	 * The device address comes from the device.address system property, with a fixed default when
	 * it is unset.
	 */
	private final String socketaddr = System.getProperty("device.address", "192.168.49.73");
	public Socket socket;
	public DataInputStream dis;
	public DataOutputStream dos;
	/**
	 * Volatile so the background delete and upload loops see its latest value; it is cleared
	 * before each file and set again after it.
	 */
	volatile boolean activeflag;
	ListView lstPerfer;
	boolean music_entry=false;
	/**
	 * pollingStart and pollingEnd are the visible row window kept by the scroll listener;
	 * pollingCounter is the row whose duration is being loaded.
	 */
	int pollingStart,pollingEnd,pollingCounter=0;
	public Handler pollingTimer=new Handler();
	LoadMusicInfo loadInfoTask;
	/**
	 * Used for every player launch; onActivityResult restarts polling only for this code.
	 */
	int REQUEST_CODE=10;
	
	/**
	 * Reposts itself first, so it ticks every 500 ms until removeCallbacks; music_entry acts as a
	 * busy flag, so at most one LoadMusicInfo started here is running at a time.
	 */
	public Runnable pollingSkyShare = new Runnable() {
		public void run() {
			pollingTimer.postDelayed(pollingSkyShare, 500);
			boolean g= false;
			String[] files;
			if(!music_entry){
				music_entry=true;
				// Scans only the visible rows [pollingStart, pollingEnd) for the first one whose
				// duration is not loaded yet (files[3] empty). pollingCounter records that row so
				// musicBack writes its result to the same index.
				// Rows deleted under an unmoved window leave it past the end of the list.
				if (pollingEnd > local_files.size())
					pollingEnd = local_files.size();
				for(int i=pollingStart;i<pollingEnd;i++){
					files = local_files.get(i);
					if (files[3].length() == 0) {
						pollingCounter=i;
						loadInfoTask= new LoadMusicInfo();
						loadInfoTask.execute(files[0]);
						g = true;
						break;
					}
				}
				// If no visible row needs loading, g stays false and the next tick scans again,
				// for example after a scroll. A started task clears music_entry itself.
				if(!g) music_entry=false;
			}
		}
	};

	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(final AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The window is replaced only when it is empty or the first visible row moved; for
			// example first=5 and count=8 gives [5, 13).
			if (visibleItemCount == 0)
				return;
			else if (pollingStart == pollingEnd
					|| firstVisibleItem != pollingStart) {
				pollingStart = firstVisibleItem;
				pollingEnd = firstVisibleItem + visibleItemCount;
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
			// In tool mode a tap toggles the row's tick and the matching isSelected entry;
			// otherwise the tap plays the file.
			if (FileListAdapter.tool_Flag){
				CheckBox cbx = (CheckBox) v.findViewById(R.id.checkBox1);
				if (cbx.isChecked()== false){
					cbx.setChecked(true);//這樣才能打勾啊
					FileListAdapter.isSelected.put(position, cbx.isChecked());
					int i;
					//驗證是否已全選
					for (i = 0; i < la.getCount(); i++){
						if (FileListAdapter.isSelected.get(i) == false)
							break;
					}
					// Every row is ticked, so Select all (item 1) hides and Deselect all (item 2)
					// shows.
					if (i==la.getCount()){
						m_Menu.getItem(1).setVisible(false);
						m_Menu.getItem(2).setVisible(true);
					}
				}
				else{
					// Unticking any row means the list is no longer fully selected, so Select all
					// comes back.
					cbx.setChecked(false);
					FileListAdapter.isSelected.put(position, cbx.isChecked());
					m_Menu.getItem(1).setVisible(true);
					m_Menu.getItem(2).setVisible(false);
				}
				//驗證效用
				selectItemVerify();
			}
			else {
				// The loader and polling stop before the player opens; onActivityResult restarts
				// polling on return.
				if (loadInfoTask != null)
					loadInfoTask.cancel(true);
				pollingTimer.removeCallbacks(pollingSkyShare);
				String[] filelist = local_files.get(position);
				Intent intent = new Intent(); 
				intent.setClass(LocalMusic.this, MusicPlayer.class);
				// The tapped file is found in or appended to the stored play list before the
				// player starts; the intent itself carries no extras.
				Check_Play_List(filelist[0],filelist[1]);
				startActivityForResult(intent,REQUEST_CODE);
			}
		}
	};

	/**
	 * Prepares a MediaPlayer on the path to read its duration in milliseconds and reports it
	 * through musicBack from the worker thread; any failure reports 0, so the row is still marked
	 * done and polling moves on.
	 */
	class LoadMusicInfo extends AsyncTask<String, Void, Object> {
		@Override
		protected String doInBackground(String... strFile) {
			try {
				mp = new MediaPlayer();
				mp.setDataSource(strFile[0]);
				mp.prepare();
				musicBack(mp.getDuration());
				mp.release();
			} catch (Exception e) {
				e.printStackTrace();
				mp.release();
				musicBack(0);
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
	 * Runs on the loader's worker thread and writes into row pollingCounter; for example 245000 ms
	 * becomes 245 s and then "00:04:05", while 0 leaves the time empty.
	 */
	private void musicBack(int duration) {
		HashMap<String, Object> map = list.get(pollingCounter);
		if (duration != 0) {
			map.put("time", timeFormat(duration / 1000));
		} else {
			map.put("time", "");
		}
		list.set(pollingCounter, map);
		String[] filelist = local_files.get(pollingCounter);
		// The row is marked loaded even when loading failed, so an unreadable file is not tried
		// again on later ticks.
		filelist[3] = "1";
		local_files.set(pollingCounter, filelist);
		// The adapter refresh goes through mainHandler because this method is not on the UI
		// thread.
		Message msg = new Message();
		msg.what = 0;
		mainHandler.sendMessage(msg);
		// Cleared only after the row is marked, so the next tick skips it and may start the next
		// load.
		music_entry = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wirelesssite);
		TextView tt = (TextView) this.findViewById(R.id.textView0);
		tt.setText(R.string.music_name);
		findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
		btn_play = (Button) findViewById(R.id.HomeButtonUp);
		btn_play.setBackgroundResource(R.drawable.music);
		btn_play.setVisibility(View.VISIBLE);
		btn_play.setOnClickListener(this);
		// Stays up until the scan thread has listed the folder.
		p_dialog = ProgressDialog.show(LocalMusic.this, "",getString(R.string.msg_datareading), true);
		lstPerfer = (ListView) findViewById(R.id.lv_listView);
		list = new ArrayList<HashMap<String, Object>>();
		// The window stays empty until the first onScroll, so polling loads nothing before the
		// list is shown.
		pollingEnd = 0;
		pollingStart = 0;
		final java.io.File folder = new java.io.File(
				Environment.getExternalStorageDirectory() + "/SkyShare/Music");
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				java.io.File[] file = folder.listFiles();
				//資料夾不存在時當作空清單
				if (file == null)
					file = new java.io.File[0];
				for (int i = 0; i < file.length; i++) {
					java.io.File filename = file[i];
					HashMap<String, Object> map = new HashMap<String, Object>();
					String[] filelist = new String[4];
					filelist[0] = filename.getAbsolutePath();
					// The display name is the part of the path after the last '/'.
					String FileName = filelist[0].substring(filelist[0].lastIndexOf("/") + 1);
					filelist[1] = FileName;
					long size = filename.length();
					filelist[2] = String.valueOf(size);
					filelist[3] = "";
					local_files.add(filelist);
					map.put("name", FileName);
					// A placeholder shown until musicBack replaces it.
					map.put("time", "00:00:00");
					map.put("size", filelist[2]);
					map.put("image", Integer.toString(R.drawable.music_big));
					list.add(map);
				}
				p_dialog.dismiss();
				Message msg = new Message();
				msg.what = 1;
				// The adapter la is created only when this message is handled on the UI thread;
				// the menu handlers that call la.getCount() need that to have happened.
				mainHandler.sendMessage(msg);
			}
		});
		mThread.start();		
		intent = this.getIntent();
		// uploadThread later replaces RESULT_OK with RESULT_MUSIC_OK.
		this.setResult(RESULT_OK,intent);
	}

	/**
	 * Turns seconds into hh:mm:ss with each part padded to two digits, and hours above 99 printed
	 * in full; for example 3725 gives h=1, m=125/60=2, sec=5, so "01:02:05".
	 */
	private String timeFormat(int size) {
		String str = "";
		int h = (size / 3600);
		int m = (size % 3600) / 60;
		int sec = ((size % 3600) % 60);
		if (h > 9)
			str += String.valueOf(h);
		else
			str += ("0" + String.valueOf(h));
		str += ":";
		if (m > 9)
			str += String.valueOf(m);
		else
			str += ("0" + String.valueOf(m));
		str += ":";
		if (sec > 9)
			str += String.valueOf(sec);
		else
			str += ("0" + String.valueOf(sec));
		return str;
	}		

	/**
	 * The play list lives in the PLAY_LIST preferences as PLAY_LIST_COUNT plus indexed path and
	 * name keys. The method returns the index of the first entry whose path ends with the given
	 * path; otherwise it appends the file at index count and returns it. For example, with a count
	 * of 3 and no match it writes the _3 keys, stores a count of 4 and returns 3.
	 */
	public int Check_Play_List(String path,String name)
	{ 
		int a;
		boolean isNotExist = true;
		SharedPreferences PlayListData = getSharedPreferences("PLAY_LIST",Context.MODE_PRIVATE); 
		int listCount = PlayListData.getInt("PLAY_LIST_COUNT", 0);
		if(listCount > 0) {
			for(int i=0;i<listCount;i++) {
				String CheckPath = PlayListData.getString("PLAY_LIST_path_" + i, ""); 
				// The match uses endsWith rather than equality, so a stored path that ends with
				// the given path also counts.
				if(CheckPath.endsWith(path)) {
					return i;
				} 
			}
			a = 0;
			if(isNotExist) {
				a = listCount;
				PlayListData.edit()
				.putString("PLAY_LIST_path_" + listCount, path)
				.putString("PLAY_LIST_name_" + listCount, name)
				.putInt("PLAY_LIST_COUNT", listCount+1)
				.commit();
			}
		} else {
			// An empty or missing list starts at index 0 with a count of 1.
			PlayListData.edit()
			.putString("PLAY_LIST_path_0", path)
			.putString("PLAY_LIST_name_0", name)
			.putInt("PLAY_LIST_COUNT", 1)
			.commit();
			a = 0;
		}
		return a;
	}

	/**
	 * Polling resumes only when the player returns data with RESULT_OK for REQUEST_CODE; any other
	 * return leaves it stopped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null)
			return;
		else {
			switch (resultCode) {
				case Activity.RESULT_OK:
					if (requestCode == REQUEST_CODE) {
						if (loadInfoTask != null)
							loadInfoTask.cancel(true);
						pollingTimer.postDelayed(pollingSkyShare, 500);
					}
					break;
			}
		}
	}

	public void selectItemVerify(){
		//若工具模式中沒有選擇的話,最後一個menu item不會顯出來
				int i;
				// The loop stops at the first ticked row, so i reaches the count only when nothing
				// is ticked.
				for (i = 0; i < la.getCount(); i++){
					if (FileListAdapter.isSelected.get(i)==true)
						break;
				}
				
				MenuItem temp = m_Menu.getItem(3);//刪除
				if (i==la.getCount()){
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
	/**
	 * The top button opens the player without adding any file to the play list.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.HomeButtonUp:
				if (loadInfoTask != null)
					loadInfoTask.cancel(true);
				pollingTimer.removeCallbacks(pollingSkyShare);
				Intent intent = new Intent(); 
				intent.setClass(LocalMusic.this, MusicPlayer.class);				
				startActivityForResult(intent,REQUEST_CODE);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Menu menu包含了按下的Menu項目，由系統傳入
		m_Menu = menu;
		// Only the Tool item is left visible below; the others appear once tool mode or a
		// selection calls for them.
		menu.add(Menu.NONE, MENU_TOOL, Menu.NONE, getResources().getText(R.string.msg_tool));
		menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, getResources().getText(R.string.msg_selectall));
		menu.add(Menu.NONE, MENU_DESELECT_ALL, Menu.NONE, getResources().getText(R.string.msg_deselectall));
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, getResources().getText(R.string.msg_delete));
		menu.add(Menu.NONE, MENU_UPLOAD, Menu.NONE, getResources().getText(R.string.msg_upload));			
		menu.add(Menu.NONE, MENU_MAIL, Menu.NONE, getResources().getText(R.string.msg_mail));			
		menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, getResources().getText(R.string.msg_play));

		MenuItem temp = m_Menu.getItem(1);//全選
		temp.setVisible(false);
		m_Menu.getItem(2).setVisible(false);//取消選擇
		m_Menu.getItem(3).setVisible(false);//刪除
		m_Menu.getItem(4).setVisible(false);//上傳
		m_Menu.getItem(5).setVisible(false);//郵件
		m_Menu.getItem(6).setVisible(false);//播放
		//動態的MenuItem不會顯示給使用者(是被隱藏起來)，但系統依然保留此op
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_TOOL:
				// Tool mode can be entered only with a non-empty list; otherwise, or when it is
				// already on, the same item leaves tool mode and restarts polling, and its title
				// switches between tool and cancel.
				if (FileListAdapter.tool_Flag == false && la.getCount()!=0){
					if (loadInfoTask != null)
						loadInfoTask.cancel(true);
					pollingTimer.removeCallbacks(pollingSkyShare);
					FileListAdapter.tool_Flag = true;
					this.clearselect(false);
					MenuItem temp = m_Menu.getItem(0);
					temp.setTitle(getResources().getText(R.string.msg_cancel));
					m_Menu.getItem(1).setVisible(true);
				} else {
					pollingTimer.postDelayed(pollingSkyShare, 500);
					FileListAdapter.tool_Flag = false;
					this.cancelToolsMode();
				}
				la.notifyDataSetChanged();
				break;			
			case MENU_SELECT_ALL:
				this.clearselect(true);
				MenuItem temp = m_Menu.getItem(1);
				temp.setVisible(false);
				m_Menu.getItem(2).setVisible(true);
				m_Menu.getItem(3).setVisible(true);
				m_Menu.getItem(4).setVisible(true);
				m_Menu.getItem(5).setVisible(true);
				m_Menu.getItem(6).setVisible(true);
				la.notifyDataSetChanged();
				break;
			case MENU_DESELECT_ALL:
				this.clearselect(false);
				MenuItem menu = m_Menu.getItem(1);
				menu.setVisible(true);
				m_Menu.getItem(2).setVisible(false);
				m_Menu.getItem(3).setVisible(false);
				m_Menu.getItem(4).setVisible(false);
				m_Menu.getItem(5).setVisible(false);
				m_Menu.getItem(6).setVisible(false);
				la.notifyDataSetChanged();
				break;
			// The progress counters and flags are reset before the worker thread starts, so Cancel
			// in the new dialog applies to this run.
			case MENU_DELETE:
				progress_now = 0;
				total_length = 0;
				goProcess=true;
				stopprocess=false;
				progressDialog = processDialog(LocalMusic.this,R.string.msg_deletenow);
				progressDialog.show();
				this.deleteThread();		
				break;
			case MENU_UPLOAD:
				progress_now = 0;
				total_length = 0;
				goProcess=true;
				stopprocess=false;
				progressDialog = processDialog(LocalMusic.this,R.string.msg_uploadnow);
				progressDialog.show();
				this.uploadThread();				
				break;
			case MENU_MAIL:
				this.mailThread();
				break;
			case MENU_PLAY:
				// Each ticked file is added to the play list before the player opens. Polling has
				// been stopped since tool mode began and resumes through onActivityResult.
				int v_Count=la.getCount();
				for (int i = v_Count-1; i >=0; i--) {//無法用增強式的for迴圈,可能用到i
					if (FileListAdapter.isSelected.get(i)) {
						String[] filelist = local_files.get(i);
						Check_Play_List(filelist[0],filelist[1]);
						FileListAdapter.isSelected.put(i, false);//為了隱藏,設定false
					}
				}
				this.selectItemVerify();
				la.notifyDataSetChanged();
				this.cancelToolsMode();
				Intent intent = new Intent(); 
				intent.setClass(LocalMusic.this, MusicPlayer.class);			
				startActivityForResult(intent,REQUEST_CODE);				
				break;
			} 
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does not restart polling; the callers that need it post pollingSkyShare themselves.
	 */
	public void cancelToolsMode(){
		FileListAdapter.tool_Flag = false;
		this.clearselect(false);
		MenuItem temp = m_Menu.getItem(0);
		temp.setTitle(getResources().getText(R.string.msg_tool));
		m_Menu.getItem(1).setVisible(false);
		m_Menu.getItem(2).setVisible(false);
		m_Menu.getItem(3).setVisible(false);
		m_Menu.getItem(4).setVisible(false);
		m_Menu.getItem(5).setVisible(false);		
		m_Menu.getItem(6).setVisible(false);
	}	

	public void clearselect(Boolean flag){//把HashMap的值全設為flag
		for (int i = 0; i < la.getCount(); i++){
			FileListAdapter.isSelected.put(i, flag);
		}
	}
	
	/**
	 * Builds the progress dialog and stores its bar in progressbar, which the delete and upload
	 * threads and uploadFile update.
	 */
	public Dialog processDialog(Context context,int displaycode){
		//建立AlertDialog視窗
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.progress_list, null);
		progressbar = (ProgressBar) textEntryView.findViewById(R.id.progressBar1);
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setIcon(R.drawable.skyshare_logo);//會顯示在左上角	
		builder.setTitle(displaycode);//會顯示在旁邊

		//設定自訂版面
    	builder.setView(textEntryView);
		//建立DialogInterface.OnClickListener的事件聆聽物件
		DialogInterface.OnClickListener listener;
		listener = new DialogInterface.OnClickListener() {
			//覆寫按下按鈕的事件
			public void onClick(DialogInterface dialog,int whichButton) {		
				if (goProcess){
					stopprocess = true;
				}
			}
		};
		//加入AlertDialog上方的按鈕設定
		builder.setNegativeButton(R.string.msg_cancel, listener);		
		return builder.create();
	}
	/**
	 * Walks the rows from last to first and starts one ACTION_SEND intent per ticked file that
	 * exists and is smaller than the limit, with the file attached as a stream. Files that are
	 * skipped are still unticked, and afterwards the list and menu are refreshed.
	 */
	public void mailThread(){
		Thread mThread = new Thread( new Runnable(){
			@Override
			public void run() {
				for (int i = la.getCount()-1; i >= 0; i--) {
					if (FileListAdapter.isSelected.get(i)) {			
						String[] filelist = local_files.get(i);
						if (Long.valueOf(filelist[2]) < 16777216){//只寄送小於16MB的檔案
							File musicFile = new File(filelist[0]);
							if (musicFile.exists()){
							    final Intent mailintent = new Intent(Intent.ACTION_SEND);
							    mailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, filelist[1]);
							    mailintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(musicFile)); 
							    mailintent.setType("application/octet-stream");
							    try {
							        startActivity(mailintent);
							    } catch (ActivityNotFoundException e) {
							        e.printStackTrace();
							        runOnUiThread(new Runnable() {
							        	public void run() {
							        		Toast.makeText(getApplicationContext(),getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
							        	}
							        });
							    }								
							}
						}
						//local端無法刪除,也可設定false
						FileListAdapter.isSelected.put(i, false);
					}
				}
				//刷新介面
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
	 * The first pass sums the ticked sizes, and a total of 0 (nothing ticked, or only empty files)
	 * skips all work. The second pass runs from the last index down, so removing row i does not
	 * shift the lower rows still to be visited. Each successful delete removes the row from the
	 * adapter and local_files on the UI thread.
	 */
	public void deleteThread(){
		Thread mThread = new Thread( new Runnable(){

			@Override
			public void run() {
				total_length = progress_now = 0;
				for (int i = 0; i < la.getCount(); i++){
					if (FileListAdapter.isSelected.get(i)){
						String[] filelist = local_files.get(i);
						total_length += Long.valueOf(filelist[2]);
					}
				}	
				if (total_length != 0){
					for (int i = la.getCount()-1; i >=0; i--) {
						if (FileListAdapter.isSelected.get(i)) {
							String[] filelist = local_files.get(i);
							try {
								activeflag = false;
								File myFile = new File(filelist[0]);
								if (myFile.delete()){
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
							} catch (Exception e) {
								activeflag = true;
								e.printStackTrace();
							}	
							while (activeflag == false)
							;
							// The percent counts sizes, not files; for example, ticked files of
							// 700 and 300 bytes give 70 after the first is handled and 100 after
							// the second.
							progress_now += Long.valueOf(filelist[2]);
							progressbar.setProgress((int) (progress_now*100/total_length));
							// Cancel takes effect only between files, once the current one is
							// done.
							if (stopprocess)
								break;
						}
					}					
				}
				progressDialog.dismiss();
				goProcess = false;
				//刷新介面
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
	 * Uses the same two passes as deleteThread; each ticked file goes to the device under
	 * Music/<name> beneath the same top folder as the local one. A successful upload unticks its
	 * row, so failed files stay selected afterwards.
	 */
	public void uploadThread(){
		Thread mThread = new Thread( new Runnable(){
			@Override
			public void run() {
				total_length = progress_now = 0;
				for (int i = 0; i < la.getCount(); i++){
					if (FileListAdapter.isSelected.get(i)){
						String[] filelist = local_files.get(i);
						total_length += Long.valueOf(filelist[2]);
					}
				}
				if (total_length != 0){
					for (int i = la.getCount()-1; i >=0; i--) {
						if (FileListAdapter.isSelected.get(i)) {
							try {
								activeflag = false;
								String[] filelist = local_files.get(i);
								//設定svae path
								String path = "SkyShare/Music/" + filelist[1];
								if (uploadFile(filelist[0], path)){
									FileListAdapter.isSelected.put(i, false);
								}
								activeflag = true;
							} catch (Exception e) {
								activeflag = true;
								e.printStackTrace();
							}	
							while (activeflag == false)
							;
							String[] filelist = local_files.get(i);
							progress_now += Long.valueOf(filelist[2]);
							// progress_now grows by the file size even when the upload failed, so
							// the bar still reaches 100 at the end.
							progressbar.setProgress((int) (progress_now*100/total_length));
							if (stopprocess)
								break;
						}
					}					
				}
				progressDialog.dismiss();
				goProcess = false;
				//刷新介面
				Message msg = new Message();
				msg.what = 0;
				mainHandler.sendMessage(msg);
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
				// Set whenever the thread finishes, including when nothing was sent or the user
				// cancelled.
				setResult(LocalHome.RESULT_MUSIC_OK,intent);		
			}
		});
		mThread.start();		
	}
	
	/**
	 * Connects to port 61908 with a 10 s timeout, sends the text UploadFile and waits for a reply
	 * starting with OK. It then sends a 296-byte header, waits for OK again and streams the file
	 * in chunks of up to 128 KB. It returns true once at least one chunk has been sent, and false
	 * on any exception, a missing file or a failed handshake step.
	 */
	public boolean uploadFile(String filePath, String uploadPath)
	{
		boolean flag=false;
		
		try {
			File myFile = new File(filePath);
			if (myFile.exists()) {	
				socket = new Socket();
				InetSocketAddress isa = new InetSocketAddress(socketaddr, 61908);
				socket.connect(isa, 10000);
				dis = new DataInputStream(socket.getInputStream());
				dos = new DataOutputStream(socket.getOutputStream());				
				if (this.SendMessage("UploadFile")){
					String ReceiveMsgStr = this.ReceiveBufMessage();
					if (ReceiveMsgStr.regionMatches(0, "OK", 0, 2)) {
						// New byte arrays are zero-filled, so any header bytes not written below
						// stay 0.
						byte [] buf = new byte[296];//前256個放path						
						byte [] numbuf = new byte[256];
						int i;
						Arrays.fill(numbuf, (byte) 0);
						numbuf = uploadPath.getBytes();
						for (i = 0;i<numbuf.length; i++)
							buf[i] = numbuf[i];						
						//第256~256+8個放filesize
						long filelength = myFile.length();
						// The length is written low byte first; for example 300000 (0x493E0)
						// becomes E0 93 04 00 00 00 00 00 at bytes 256 to 263.
						for (i = 0; i<8; i++)
							numbuf[i]=(byte)((filelength >> (8*i)) & 0xff);
						for (i = 0; i<8; i++)
							buf[i+256] = numbuf[i];
						//第264之後放filetime
						Calendar cal = Calendar.getInstance();
						long filetime = myFile.lastModified();
						// This pattern yields 19 characters, so the time fills bytes 264 to 282
						// and bytes 283 to 295 stay zero.
						SimpleDateFormat formatter=new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss");
						cal.setTimeInMillis(filetime);
						String FileTimeStr=formatter.format(cal.getTime());
						for (i = 0;i<FileTimeStr.length();i++)
							buf[i+264] = FileTimeStr.getBytes()[i];
						if (this.SendByteMessage(buf, 0, 296)) {	
							ReceiveMsgStr = this.ReceiveBufMessage();
							if (ReceiveMsgStr.regionMatches(0, "OK", 0, 2)) {							
								long readIndex = 0;
								byte[] tempbuf = new byte[128 * 1024];
								FileInputStream reader = new FileInputStream(filePath);
								int realLength ;
								long readLength,progress_current;
							    // The loop ends when the whole file is sent, when Cancel sets
							    // stopprocess, or when read returns -1, which jumps readIndex to
							    // the end.
							    while ( ((filelength - readIndex) > 0) && !stopprocess){
							    	if (filelength - readIndex > 128 * 1024)
										readLength = 128 * 1024;
									else
										readLength = (filelength - readIndex);
									realLength = reader.read(tempbuf, 0, (int) readLength);								
									if (realLength != -1) {
										if(!this.SendByteMessage(tempbuf, 0, realLength))
											throw new IOException("the device took no more of the file");
										readIndex += realLength;
										// Adds the bytes of earlier files to this file's sent
										// bytes, so the bar moves during a large file.
										progress_current = this.progress_now + readIndex;
										progressbar.setProgress((int) (progress_current*100/total_length));
										// Set after the first chunk, so an upload stopped part way
										// by Cancel still returns true and its row is unticked.
										flag = true;
									}
									else
										readIndex = filelength;
								}
							    reader.close();						    
							}
						}
					}
				}
				// Closes the socket on every path that opened it without an exception.
				SocketClose();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (socket!=null)
				SocketClose();				
			flag = false;			
		}
		return flag;
	}

	/**
	 * Writes the text bytes in the platform default charset with no terminator or length prefix;
	 * returns false on IOException.
	 */
	public boolean SendMessage(String message){
		try {
			dos.write(message.getBytes());
			dos.flush();
		} catch (IOException e) {
		    e.printStackTrace();
		    return false;
		}
		return true;
	}

	/**
	 * Makes one read of up to 16 chars; the slots it does not fill stay '\0', so the returned
	 * string is always 16 chars long, and callers check only its first two. On IOException it
	 * returns "", which fails their OK check.
	 */
	public String ReceiveBufMessage() {
		char[] buf = new char[16];
		String result = "";
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			in.read(buf);
			result = String.valueOf(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends message[start, start+length) and flushes; returns false on IOException.
	 */
	public boolean SendByteMessage(byte[] message, int start, int length) {
		try {
			dos.write(message, start, length);
			dos.flush();
		} catch (IOException e) {
		    e.printStackTrace();
		    return false;
		}
		return true;
	}

	public boolean SocketClose() {
		try {
			socket.close();
		} catch (IOException e) {
		    e.printStackTrace();
		    return false;
		}
		return true;
	}
	
	/**
	 * Stops the loader and polling and resets the static tool flag; clearing the static
	 * local_files keeps the next instance's scan from adding to old entries.
	 */
	protected void onDestroy() {
		if (loadInfoTask!=null)
			loadInfoTask.cancel(true);
		FileListAdapter.tool_Flag=false;
		pollingTimer.removeCallbacks(pollingSkyShare);
		local_files.clear();
       	super.onDestroy();
	}

	/**
	 * Created on the main thread, so handleMessage runs there; message 0 refreshes the rows and
	 * message 1 is sent once by the scan thread to build the adapter.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					la.notifyDataSetChanged();
					break;
				case 1:
					la = new FileListAdapter(LocalMusic.this, list);
					lstPerfer.setAdapter(la);
					lstPerfer.setOnItemClickListener(listener);
					lstPerfer.setOnScrollListener(scroll);
					pollingTimer.postDelayed(pollingSkyShare, 500);			
					break;
			}
		}
	};
}
