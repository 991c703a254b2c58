/*
 * Lists music files that are reached through URLs built from the "url" extra, fills in each
 * track's duration in the background, and lets the user queue, delete, download or mail the files
 * they select. onCreate copies the href, name and size extras into the static cloud_files rows and
 * the list maps. The pollingSkyShare runnable fires every second and picks the first row in the
 * visible window whose done flag is empty, then starts one LoadFileInfo task for it; file_entry
 * stays true until that task reports through fileInfoBack. Tool mode, switched from the options
 * menu, turns row taps from opening MusicPlayer into checkbox toggles. The delete, download and
 * mail actions run on worker threads that wait on activeflag after each file.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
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

public class CloudMusic extends Activity implements View.OnClickListener {

	Button btn_play;

	/**
	 * linkPath is the base URL, joined with "/" and a row's href to fetch it; folder names the
	 * download subfolder on external storage; musicTempPath holds the last file fetched for mail,
	 * or "" when there is none.
	 */
	String folder, musicTempPath, linkPath;

	private List<HashMap<String, Object>> list = null;
	/**
	 * Each row is {href, name, size parsed with Long.valueOf, done flag}; the flag stays "" until
	 * fileInfoBack sets "1". The list is static, so onCreate appends to whatever is there and
	 * onDestroy has to clear it.
	 */
	public static ArrayList<String[]> cloud_files = new ArrayList<String[]>();
	SPClass SP = new SPClass();
	ListView lstPerfer;
	MediaPlayer mp;

	/**
	 * pollingStart and pollingEnd bound the visible rows, with the end excluded; pollingCounter is
	 * the row that the running LoadFileInfo writes into; REQUEST_CODE tags MusicPlayer launches so
	 * that onActivityResult can restart polling.
	 */
	int pollingCounter = 0, pollingStart, pollingEnd, REQUEST_CODE = 20;
	public Handler pollingTimer = new Handler();

	/**
	 * onCreateOptionsMenu adds these in this order, so m_Menu.getItem(0..6) matches
	 * MENU_TOOL..MENU_PLAY; every getItem(n) call in the class depends on that order.
	 */
	protected static final int MENU_TOOL = Menu.FIRST;
	protected static final int MENU_SELECT_ALL = Menu.FIRST + 1;
	protected static final int MENU_DESELECT_ALL = Menu.FIRST + 2;
	protected static final int MENU_DELETE = Menu.FIRST + 3;
	protected static final int MENU_DOWNLOAD = Menu.FIRST + 4;
	protected static final int MENU_MAIL = Menu.FIRST + 5;
	protected static final int MENU_PLAY = Menu.FIRST + 6;

	private Menu m_Menu = null;
	private ProgressBar progressbar;
	private Dialog progressDialog;
	/**
	 * Shared by the UI thread and worker threads: activeflag turns true when one file operation
	 * ends, stopprocess is raised by the dialog's Cancel while goProcess is true, and file_entry
	 * marks a pending duration lookup.
	 */
	volatile boolean delete_flag, file_entry, activeflag, stopprocess, goProcess;
	/**
	 * total_length is the byte total that progress percentages divide by; progress_now counts the
	 * bytes of files already finished in the current batch.
	 */
	private long total_length, progress_now;
	private FileListAdapter la;
	private Intent intent;
	LoadFileInfo loadInfoTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wirelesssite);

		((TextView) findViewById(R.id.textView0)).setText(R.string.music_name);
		findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
		btn_play = (Button) findViewById(R.id.HomeButtonUp);
		btn_play.setBackgroundResource(R.drawable.music);
		btn_play.setVisibility(View.VISIBLE);
		btn_play.setOnClickListener(this);

		linkPath = getIntent().getStringExtra("url");
		folder = getIntent().getStringExtra("folder");
		String[] filelist;
		String[] href = getIntent().getStringArrayExtra("href");
		String[] name = getIntent().getStringArrayExtra("name");
		String[] size = getIntent().getStringArrayExtra("size");
		lstPerfer = (ListView) findViewById(R.id.lv_listView);

		list = new ArrayList<HashMap<String, Object>>();
		pollingEnd = 0;
		pollingStart = 0;
		// href, name and size must all be non-null, and name and size at least as long as href, or
		// this loop throws.
		for (int i = 0; i < href.length; i++) {
			filelist = new String[4];
			filelist[0] = href[i];
			filelist[1] = name[i];
			filelist[2] = size[i];
			filelist[3] = "";
			cloud_files.add(filelist);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", name[i]);
			map.put("time", "00:00:00");
			map.put("size", size[i]);
			// The image resource id is stored as a String, not as an Integer.
			map.put("image", Integer.toString(R.drawable.music_big));
			list.add(map);

		}
		la = new FileListAdapter(this, list);
		lstPerfer.setAdapter(la);
		lstPerfer.setOnItemClickListener(listener);
		lstPerfer.setOnScrollListener(scroll);
		// The window is 0..0 until the scroll listener reports visible rows, so polls that run
		// before then find nothing to load.
		pollingTimer.postDelayed(pollingSkyShare, 500);
		intent = getIntent(); // save the intent to send back when file delete
		// This is the default result. deleteThread replaces it with 1 (Music) once files may have been
		// removed.
		setResult(RESULT_OK, intent);

	}

	/**
	 * Turns seconds into HH:MM:SS, padding each part to two digits; for example 3725 gives hour 1,
	 * minute 2, second 5, so "01:02:05". Hours above 99 print every digit.
	 */
	private String timeFormat(int size) {
		String str = "";

		int hour = size / 3600;
		int minute = (size % 3600) / 60;
		int second = size % 60;
		if (hour > 9)
			str = str + String.valueOf(hour);
		else
			str = str + "0" + String.valueOf(hour);
		str = str + ":";
		if (minute > 9)
			str = str + String.valueOf(minute);
		else
			str = str + "0" + String.valueOf(minute);
		str = str + ":";
		if (second > 9)
			str = str + String.valueOf(second);
		else
			str = str + "0" + String.valueOf(second);

		return str;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with no data returns here and does not restart polling.
		if (data == null)
			return;

		if (requestCode == REQUEST_CODE) {
			switch (resultCode) {
			case RESULT_OK:
				// The player was opened with polling stopped; a RESULT_OK return cancels any stale
				// lookup and resumes polling after 1 s.
				if (loadInfoTask != null)
					loadInfoTask.cancel(true);
				pollingTimer.postDelayed(pollingSkyShare, 1000);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Returns the playlist index of path, appending path and name when they are absent. The
	 * playlist lives in the PLAY_LIST preferences as PLAY_LIST_path_i and PLAY_LIST_name_i, with
	 * the size in PLAY_LIST_COUNT. For example, with count 3 and no match it writes the _3 keys,
	 * sets the count to 4 and returns 3. A stored path that merely ends with path also counts as a
	 * match.
	 */
	public int Check_Play_List(String path, String name) {
		SharedPreferences PlayListData = getSharedPreferences("PLAY_LIST", MODE_PRIVATE);
		int count = PlayListData.getInt("PLAY_LIST_COUNT", 0);

		boolean file_exist = true;
		if (count > 0) // check if ever added
		{
			String s;
			for (int i = 0; i < count; i++) {
				s = PlayListData.getString("PLAY_LIST_path_" + i, "");
				if (s.endsWith(path)) {
					return i;
				}

			}
			if (file_exist) // if never added then add to list
			{
				PlayListData.edit().putString("PLAY_LIST_path_" + count, path)
						.putString("PLAY_LIST_name_" + count, name)
						.putInt("PLAY_LIST_COUNT", count + 1).commit();
				return count;
			}
		} else // if list is empty then add one
		{
			// An empty playlist gets the entry at index 0, which the return below reports.
			PlayListData.edit().putString("PLAY_LIST_path_0", path)
					.putString("PLAY_LIST_name_0", name)
					.putInt("PLAY_LIST_COUNT", 1).commit();
		}
		return 0;
	}

	private AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The window moves only when it is empty or the top row changes, so a new visible
			// count with the same top row keeps the old end. For example, first 0 with 8 visible
			// gives 0..8.
			if (visibleItemCount != 0)
				if (pollingStart == pollingEnd
						|| firstVisibleItem != pollingStart) {
					pollingStart = firstVisibleItem;
					pollingEnd = firstVisibleItem + visibleItemCount;

				}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// In tool mode a tap toggles the row's checkbox and stores it in isSelected by
			// position. Once every row is checked, Select all (item 1) hides and Deselect all
			// (item 2) shows; unchecking any row swaps them back.
			if (FileListAdapter.tool_Flag == true) {
				CheckBox cbx = (CheckBox) v.findViewById(R.id.checkBox1);
				if (cbx.isChecked() == false) {
					cbx.setChecked(true);
					FileListAdapter.isSelected.put(position, cbx.isChecked());

					int i;
					for (i = 0; i < la.getCount(); i++)
						if (FileListAdapter.isSelected.get(i) == false)
							break;
					if (i == la.getCount()) {
						// m_Menu is only set by onCreateOptionsMenu, which must therefore have run
						// before tool mode can be on.
						MenuItem temp = m_Menu.getItem(1);
						temp.setVisible(false);
						m_Menu.getItem(2).setVisible(true);
					}
				} else {
					cbx.setChecked(false);
					FileListAdapter.isSelected.put(position, cbx.isChecked());
					MenuItem temp = m_Menu.getItem(1);
					temp.setVisible(true);
					m_Menu.getItem(2).setVisible(false);
				}
				selectItemVerify();
			} else {
				// Outside tool mode a tap stops polling, adds the row's full URL to the playlist
				// and opens the player; onActivityResult resumes polling.
				if (loadInfoTask != null)
					loadInfoTask.cancel(true);
				pollingTimer.removeCallbacks(pollingSkyShare);
				Intent intent = new Intent();
				intent.setClass(CloudMusic.this, MusicPlayer.class);
				String[] filelist = cloud_files.get(position);
				Check_Play_List(linkPath + "/" + filelist[0], filelist[1]);
				startActivityForResult(intent, REQUEST_CODE);
			}
		}
	};

	/**
	 * It is created with the activity, so worker threads send it messages to touch views. what 0
	 * redraws the list, 1 advances pollingCounter and polls again 200 ms later while rows remain,
	 * and 2 builds and shows the download dialog.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				la.notifyDataSetChanged();
				break;
			case 1:
				pollingCounter++;
				if (pollingCounter < cloud_files.size())
					pollingTimer.postDelayed(pollingSkyShare, 200);
				break;
			case 2:
				progressDialog = processDialog(CloudMusic.this,
						R.string.msg_download);
				progressDialog.show();
				break;
			}
		}
	};

	/**
	 * Runs on the lookup task's thread. It writes the duration, which MediaPlayer gives in ms,
	 * into row pollingCounter, marks that row done, asks for a redraw and clears file_entry so the
	 * next tick may start another row. For example, 185000 ms becomes "00:03:05", and 0 becomes
	 * "".
	 */
	private void fileInfoBack(int duration) {
		HashMap<String, Object> map = list.get(pollingCounter);
		if (duration != 0)
			map.put("time", timeFormat(duration / 1000));
		else
			map.put("time", "");
		list.set(pollingCounter, map);

		String[] fileInfo = cloud_files.get(pollingCounter);
		fileInfo[3] = "1"; // 1: work already done
		cloud_files.set(pollingCounter, fileInfo);

		Message msg = new Message();
		msg.what = 0;
		mainHandler.sendMessage(msg);
		file_entry = false;
	}

	/**
	 * Prepares a MediaPlayer on the URL only to read the duration, then releases it. A failure
	 * still calls fileInfoBack(0), so the row is marked done and is not tried again.
	 */
	class LoadFileInfo extends AsyncTask<String, Void, Object> {

		@Override
		protected String doInBackground(String... strFile) {

			try {
				mp = new MediaPlayer();
				mp.setDataSource(strFile[0]);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.prepare();
				fileInfoBack(mp.getDuration());
				mp.release();
			} catch (Exception e) {
				e.printStackTrace();
				fileInfoBack(0);
				mp.release();
			}

			return "";
		}

		public void onProgressUpdate(Void... value) {
		}

		@Override
		protected void onPostExecute(Object result) {

		}

	}

	public Runnable pollingSkyShare = new Runnable() {
		public void run() {
			int i;
			// The runnable reschedules itself first, so polling keeps going every second until
			// removeCallbacks runs.
			pollingTimer.postDelayed(pollingSkyShare, 1000);

			if (file_entry == false) {
				file_entry = true;
				// Rows deleted under an unmoved window leave it past the end of the list.
				if (pollingEnd > cloud_files.size())
					pollingEnd = cloud_files.size();
				for (i = pollingStart; i < pollingEnd; i++) {

					String fileInfo[] = cloud_files.get(i);
					if (fileInfo[3].length() == 0) {

						// Set before the task starts, so its result goes to this row.
						pollingCounter = i;
						loadInfoTask = new LoadFileInfo();
						loadInfoTask.execute(linkPath + "/" + fileInfo[0]);

						break;

					}
				}
				// No row in the window is pending, so file_entry is cleared and the next tick
				// scans again.
				if (i == pollingEnd)
					file_entry = false;

			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the player on the saved playlist without adding anything; polling stops here and
		// comes back on a RESULT_OK return.
		case R.id.HomeButtonUp:
			if (loadInfoTask != null)
				loadInfoTask.cancel(true);
			pollingTimer.removeCallbacks(pollingSkyShare);
			Intent intent = new Intent();
			intent.setClass(this, MusicPlayer.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		m_Menu = menu;

		menu.add(0, MENU_TOOL, 0, getResources().getText(R.string.msg_tool));
		menu.add(0, MENU_SELECT_ALL, 0,
				getResources().getText(R.string.msg_selectall));
		menu.add(0, MENU_DESELECT_ALL, 0,
				getResources().getText(R.string.msg_deselectall));
		menu.add(0, MENU_DELETE, 0, getResources()
				.getText(R.string.msg_delete));
		menu.add(0, MENU_DOWNLOAD, 0, getResources().getText(
				R.string.msg_download));
		menu.add(0, MENU_MAIL, 0, getResources().getText(R.string.msg_mail));
		menu.add(0, MENU_PLAY, 0, getResources().getText(R.string.msg_play));
		// At first only Tool (item 0) is visible.
		MenuItem temp = m_Menu.getItem(1);
		temp.setVisible(false);
		m_Menu.getItem(2).setVisible(false);
		m_Menu.getItem(3).setVisible(false); // delete
		m_Menu.getItem(4).setVisible(false);
		m_Menu.getItem(5).setVisible(false);
		m_Menu.getItem(6).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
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
		case MENU_DESELECT_ALL:

			clearselect(false);

			temp = m_Menu.getItem(1);
			temp.setVisible(true);
			m_Menu.getItem(2).setVisible(false);
			m_Menu.getItem(3).setVisible(false);
			m_Menu.getItem(4).setVisible(false);
			m_Menu.getItem(5).setVisible(false);
			m_Menu.getItem(6).setVisible(false);

			la.notifyDataSetChanged();
			break;
		case MENU_TOOL:
			// Entering tool mode needs at least one row. It stops polling, clears selections,
			// retitles Tool as Cancel and shows Select all. Any other case, including an empty
			// list, leaves tool mode and restarts polling after 500 ms.
			if (FileListAdapter.tool_Flag == false && la.getCount() != 0) {
				if (loadInfoTask != null)
					loadInfoTask.cancel(true);
				pollingTimer.removeCallbacks(pollingSkyShare);

				FileListAdapter.tool_Flag = true;
				clearselect(false);

				temp = m_Menu.getItem(0);
				temp.setTitle(getResources().getText(R.string.msg_cancel));
				m_Menu.getItem(1).setVisible(true);
			} else {
				pollingTimer.postDelayed(pollingSkyShare, 500);

				FileListAdapter.tool_Flag = false;
				cancelToolsMode();
			}
			la.notifyDataSetChanged();
			break;
		case MENU_DELETE:

			// The counters are reset and the dialog is built before deleteThread starts, because
			// the thread updates progressbar and dismisses progressDialog.
			progress_now = 0;
			total_length = 0;
			goProcess = true;
			stopprocess = false;
			progressDialog = processDialog(CloudMusic.this,
					R.string.msg_deletenow);
			progressDialog.show();
			deleteThread();

			break;

		case MENU_DOWNLOAD:
			progress_now = 0;
			total_length = 0;
			goProcess = true;
			stopprocess = false;
			progressDialog = processDialog(CloudMusic.this,
					R.string.msg_downloadLocal);
			progressDialog.show();
			downloadThread();

			break;
		// No dialog is built here; mailThread asks mainHandler for one for each file it fetches.
		case MENU_MAIL:
			goProcess = true;
			stopprocess = false;
			mailThread();

			break;
		case MENU_PLAY:

			// Adds every selected file to the playlist in list order and deselects it, then leaves
			// tool mode and opens the player.
			for (int i = 0; i < la.getCount(); i++)
				if (FileListAdapter.isSelected.get(i).booleanValue()) {

					String[] filelist = cloud_files.get(i);

					Check_Play_List(linkPath + "/" + filelist[0], filelist[1]);
					FileListAdapter.isSelected.put(i, false);
				}
			selectItemVerify();
			la.notifyDataSetChanged();
			cancelToolsMode();

			Intent intent = new Intent();
			intent.setClass(this, MusicPlayer.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * cancelToolsMode does not restart polling; the MENU_TOOL branch does that itself, and after
	 * Play the player's return does it.
	 */
	public void cancelToolsMode() {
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

	/**
	 * Delete, Download, Mail and Play (items 3 to 6) show only when some row is selected. The loop
	 * stops at the first selected row, so i equals the count only when none is selected.
	 */
	public void selectItemVerify() {

		int i;
		for (i = 0; i < la.getCount(); i++)
			if (FileListAdapter.isSelected.get(i) == true)
				break;
		MenuItem temp = m_Menu.getItem(3);

		if (i == la.getCount()) {
			temp.setVisible(false);

			m_Menu.getItem(4).setVisible(false);
			m_Menu.getItem(5).setVisible(false);
			m_Menu.getItem(6).setVisible(false);
		} else {
			temp.setVisible(true);
			m_Menu.getItem(4).setVisible(true);
			m_Menu.getItem(5).setVisible(true);
			m_Menu.getItem(6).setVisible(true);
		}
	}

	/**
	 * This changes only isSelected; callers call notifyDataSetChanged so the checkboxes redraw.
	 */
	public void clearselect(Boolean flag) {
		for (int i = 0; i < la.getCount(); i++)
			FileListAdapter.isSelected.put(i, flag);

	}

	/**
	 * Builds the dialog but does not show it, and repoints progressbar at this dialog's bar, so
	 * workers update the bar of the dialog built last. Cancel only raises stopprocess while
	 * goProcess is true; workers check it between chunks or between files.
	 */
	public Dialog processDialog(Context context, int displaycode) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.progress_list, null);
		progressbar = (ProgressBar) textEntryView
				.findViewById(R.id.progressBar1);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.skyshare_logo);
		builder.setTitle(displaycode);
		builder.setView(textEntryView);

		builder.setNegativeButton(R.string.msg_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (goProcess == true) {
							stopprocess = true;
						}
					}
				});
		return builder.create();
	}

	/**
	 * For each selected row, fetches the file into the temp folder, waits on activeflag, then
	 * sends it through ACTION_SEND with the name as subject. Each row is deselected whether it was
	 * mailed or not.
	 */
	public void mailThread() {

		Thread mThread = new Thread(new Runnable() {

			public void run() {
				for (int i = 0; i < la.getCount(); i++) {
					if (FileListAdapter.isSelected.get(i).booleanValue()) {
						String[] filelist = cloud_files.get(i);

						// 1024 * 1024 * 16 is 16777216 bytes, so a size of 20000000 is skipped,
						// but it is still deselected below.
						if (Long.valueOf(filelist[2]) < 1024 * 1024 * 16) {

							Message msg = new Message();
							msg.what = 2;
							mainHandler.sendMessage(msg);
							activeflag = false;
							downloadOneThread(i);
							// Waits here until downloadOneThread or setOneDataSource sets
							// activeflag true.
							while (activeflag != true)
								;
							progressDialog.dismiss();

							// musicTempPath is "" after a failure, a zero size or no mounted
							// storage; stopprocess means this file was cancelled.
							if (musicTempPath.length() != 0 && stopprocess == false) {
								File musicFile = new File(musicTempPath);

								if (musicFile.exists()) {

									Intent mailintent = new Intent(
											android.content.Intent.ACTION_SEND);
									mailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, filelist[1]);
									mailintent
											.putExtra(
													android.content.Intent.EXTRA_STREAM,
													Uri.fromFile(musicFile));
									mailintent.setType("application/octet-stream");
									try {
										startActivity(mailintent);
									} catch (ActivityNotFoundException e) {
										e.printStackTrace();
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(
														getApplicationContext(),
														getString(R.string.msg_noapplication),
														Toast.LENGTH_SHORT).show();
											}
										});
									}

								}

							}

							// Cancel affects only the current file; the remaining selected files
							// are still processed.
							stopprocess = false;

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
				// With goProcess false, later Cancel taps do nothing.
				goProcess = false;
			}
		});
		mThread.start();
	}

	/**
	 * Sums the selected sizes, then goes from the last row to the first, passing each file's path
	 * to SP_DeleteFile. A return of 0 removes the row from the list and from cloud_files on the UI
	 * thread. Going backward keeps the lower indices pointing at the same rows after higher ones
	 * are removed.
	 */
	public void deleteThread() {

		Thread mThread = new Thread(new Runnable() {

			public void run() {
				progress_now = 0;
				total_length = 0;
				for (int i = 0; i < la.getCount(); i++) {

					if (FileListAdapter.isSelected.get(i).booleanValue()) {
						String[] filelist = cloud_files.get(i);
						total_length = total_length + Long.valueOf(filelist[2]);
					}
				}
				// A total of 0 (nothing selected, or only zero sizes) skips the loop, so the
				// percentage below never divides by zero.
				if (total_length != 0)
					for (int i = la.getCount() - 1; i >= 0; i--) {
						if (FileListAdapter.isSelected.get(i).booleanValue()) {
							String[] filelist = cloud_files.get(i);
							try {
								activeflag = false;
								// Built from the href under a fixed Music folder, not from
								// linkPath.
								String deletePath = "SkyShare/Music/"
										+ filelist[0];
								SP.setSocketflag(SP.ClientSetup());
								if (SP.getSocketflag()) {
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
							while (activeflag != true)
								;
							progress_now = progress_now
									+ Long.valueOf(filelist[2]);

							// For example, with selected sizes 300 and 700, the 700 row comes last
							// in list order so it goes first: 700 * 100 / 1000 = 70.
							progressbar.setProgress((int) (progress_now * 100 / total_length));
							if (stopprocess) {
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
				// Result code 1 replaces the RESULT_OK set in onCreate, telling the caller that
				// files may have been removed.
				setResult(1, intent);
			}
		});
		mThread.start();
	}

	/**
	 * Fetches one row into the temp folder on its own thread. total_length is set to this file's
	 * size alone, so setOneDataSource's percentages cover just this file. Every path ends with
	 * activeflag true, which mailThread waits for.
	 */
	public void downloadOneThread(final int index) {

		Thread downloadThread = new Thread(new Runnable() {

			public void run() {
				total_length = 0;

				String[] filelist = cloud_files.get(index);
				total_length = total_length + Long.valueOf(filelist[2]);

				if (total_length != 0) {

					try {
						activeflag = false;
						setOneDataSource(linkPath + "/" + filelist[0],
								filelist[1]);

					} catch (Exception e) {
						activeflag = true;
						musicTempPath = "";
						e.printStackTrace();
					}

				} else {
					// A file listed with size 0 gives no file to mail.
					musicTempPath = "";
					activeflag = true;
				}

			}
		});
		downloadThread.start();
	}

	/**
	 * Streams the URL, with a 10 s connect timeout, into the Temp folder on external storage under
	 * the given name. resolveInside throws when the name leads outside that folder. Cancelling
	 * deletes the partial file and leaves musicTempPath at "".
	 */
	private void setOneDataSource(String strPath, String name) throws Exception {

		URL myURL = new URL(strPath);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10000);
		conn.connect();
		InputStream is = conn.getInputStream();
		// Cleared before writing, so a failure, a cancel or unmounted storage leaves it at "".
		musicTempPath = "";
		if (is == null) {
			throw new RuntimeException("stream is null");
		}
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			File tempDir = new File(Environment.getExternalStorageDirectory()
					+ "/SkyShare/Temp");
			File myFile = resolveInside(tempDir, new File(tempDir, name));

			FileOutputStream fos = new FileOutputStream(myFile);
			byte buf[] = new byte[4096];
			long progress_last;
			long progress_current = 0;
			progress_last = progress_current;
			do {
				int numread = is.read(buf);
				// read returns -1 at end of stream; either that or a cancel ends the copy.
				if (numread <= 0 || stopprocess)
					break;

				fos.write(buf, 0, numread);
				progress_current += numread;
				// With full 4096-byte reads the bar moves once every 25 chunks, since 25 * 4096 =
				// 102400 is over 100000.
				if (progress_current - progress_last > 100000) {
					progressbar.setProgress((int) (progress_current * 100 / total_length));
					progress_last = progress_current;
				}
			} while (true);

			progressbar.setProgress((int) (progress_current * 100 / total_length));

			fos.flush();
			fos.close();
			is.close();
			if (stopprocess) {
				myFile.delete();

			}else{
				// setExecutable(true, false) grants execute permission to every user, not only the
				// owner.
				myFile.setExecutable(true, false);
				musicTempPath = myFile.getAbsolutePath();	
			}
		}
		activeflag = true;
		return;
	}

	/**
	 * Downloads the selected rows in list order into the folder named by folder. progress_now
	 * carries bytes across files, so one bar covers the whole batch. A file that downloads fully
	 * is deselected; a cancel stops after the current file and leaves it and the rest selected.
	 */
	public void downloadThread() {

		Thread downloadThread = new Thread(new Runnable() {

			public void run() {
				progress_now = 0;
				total_length = 0;
				for (int i = 0; i < la.getCount(); i++) {

					if (FileListAdapter.isSelected.get(i).booleanValue()) {
						String[] filelist = cloud_files.get(i);
						total_length = total_length + Long.valueOf(filelist[2]);
					}

				}
				if (total_length != 0)
					for (int i = 0; i < la.getCount(); i++) {
						if (FileListAdapter.isSelected.get(i).booleanValue()) {
							String[] filelist = cloud_files.get(i);

							try {
								activeflag = false;
								setDataSource(linkPath + "/" + filelist[0],
										filelist[1]);

							} catch (Exception e) {
								activeflag = true;
								e.printStackTrace();
								// A file that failed keeps its selection, so it shows as not downloaded.
								continue;
							}
							while (activeflag != true)
								;
							progress_now = progress_now
									+ Long.valueOf(filelist[2]);

							if (stopprocess)
								break;

							FileListAdapter.isSelected.put(i, false);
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

	/**
	 * Like setOneDataSource, but the folder extra is checked to stay inside the top-level folder
	 * and the name to stay inside that folder. progress_current starts at progress_now, so with
	 * total 1000000, 400000 already done and 200000 read here, the bar shows 60.
	 */
	private void setDataSource(String strPath, String name) throws Exception {

		URL myURL = new URL(strPath);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10000);
		conn.connect();
		InputStream is = conn.getInputStream();
		if (is == null) {
			throw new RuntimeException("stream is null");
		}
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			File skyShareDir = new File(
					Environment.getExternalStorageDirectory() + "/SkyShare");
			File folderDir = resolveInside(skyShareDir, new File(
					Environment.getExternalStorageDirectory() + "/SkyShare/"
							+ folder));
			File myFile = resolveInside(folderDir, new File(folderDir, name));

			FileOutputStream fos = new FileOutputStream(myFile);
			byte buf[] = new byte[4096];
			long progress_last;
			long progress_current = progress_now;
			progress_last = progress_current;
			do {
				int numread = is.read(buf);
				if (numread <= 0 || stopprocess)
					break;

				fos.write(buf, 0, numread);
				progress_current += numread;
				if (progress_current - progress_last > 100000) {
					progressbar.setProgress((int) (progress_current * 100 / total_length));
					progress_last = progress_current;
				}
			} while (true);

			progressbar.setProgress((int) (progress_current * 100 / total_length));

			fos.flush();
			fos.close();
			is.close();
			if (stopprocess)
				myFile.delete();
			else
				myFile.setExecutable(true, false);
		}
		// always release the waiting download loop, also when storage is not mounted
		activeflag = true;
	}

	/**
	 * Returns file unchanged when its canonical path is base or lies below base plus the
	 * separator; otherwise it throws IOException. Canonical paths resolve ".." first. The
	 * separator check keeps /a/b from accepting /a/bc.
	 */
	private static File resolveInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (!path.equals(basePath)
				&& !path.startsWith(basePath + File.separator))
			throw new IOException("Path outside of " + basePath + ": " + path);
		return file;
	}

	/**
	 * tool_Flag and cloud_files are static, so they are reset here before the next onCreate;
	 * stopping the task and the poll keeps them from writing into the cleared list.
	 */
	@Override
	protected void onDestroy() {

		if (loadInfoTask != null)
			loadInfoTask.cancel(true);
		FileListAdapter.tool_Flag = false;
		pollingTimer.removeCallbacks(pollingSkyShare);
		cloud_files.clear();
		super.onDestroy();
	}
}
