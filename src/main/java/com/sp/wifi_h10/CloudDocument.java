/*
 * Lists the documents passed in by the launching Intent as parallel href, name and size arrays,
 * and lets the user open, download, mail or delete them. Tapping a row outside tool mode downloads
 * that one file into a scratch folder on external storage and hands it to a viewer. In tool mode,
 * taps toggle checkboxes whose state is kept in FileListAdapter.isSelected, and the options menu
 * runs delete, download or mail over the checked rows on background threads. Worker threads
 * coordinate through shared fields: activeflag marks the end of a transfer, stopprocess records a
 * cancel press, and fileTempPath holds the path of the last single download. Row i, cloud_files
 * index i and isSelected key i must refer to the same file.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CloudDocument extends Activity implements View.OnClickListener {

	/**
	 * onCreateOptionsMenu adds these in this order, so menu positions 0 to 5 match TOOL through
	 * MAIL. The rest of the class changes visibility through getItem(position), not through these
	 * ids.
	 */
	protected static final int MENU_TOOL = Menu.FIRST;
	protected static final int MENU_SELECT_ALL = Menu.FIRST + 1;
	protected static final int MENU_DESELECT_ALL = Menu.FIRST + 2;
	protected static final int MENU_DELETE = Menu.FIRST + 3;
	protected static final int MENU_DOWNLOAD = Menu.FIRST + 4;
	protected static final int MENU_MAIL = Menu.FIRST + 5;

	/**
	 * Holds one map per row, with keys name, time, size and image, built in onCreate.
	 */
	private List<HashMap<String, Object>> list = null;
	private FileListAdapter la;
	ListView lstPerfer;
	private Menu m_Menu = null;
	/**
	 * Every file is fetched from linkPath + "/" + its href.
	 */
	private String linkPath;
	/**
	 * Menu downloads are saved into a folder of this name under the external storage app folder.
	 */
	private String folder;
	/**
	 * Holds {href, name, size} triples that line up with the rows. Because the field is static, it
	 * outlives any one instance: onCreate appends without clearing it, and onDestroy empties it.
	 */
	public static ArrayList<String[]> cloud_files = (new ArrayList<String[]>());

	private Intent intent;
	SPClass SP = new SPClass();
	/**
	 * Counts the bytes of files already finished in a batch, so that progress keeps rising across
	 * several files.
	 */
	private long progress_now;
	/**
	 * Holds the sum of the listed sizes of the files being handled and is the denominator of every
	 * percentage. downloadOneThread overwrites it with a single file's size.
	 */
	private long total_length;
	/**
	 * The cancel button sets this only while goProcess is true. Loops check it between chunks or
	 * between files.
	 */
	boolean stopprocess;
	boolean goProcess;
	private Dialog progressDialog;
	private ProgressBar progressbar;

	/**
	 * Set to an absolute path only after a single download finishes without a cancel. It is empty
	 * after a failure, a cancel or a zero size.
	 */
	String fileTempPath;
	/**
	 * Volatile because waiting threads spin on it while another thread sets it. It is cleared
	 * before each transfer and set true when the transfer ends, whether it succeeded, failed or
	 * had size 0.
	 */
	volatile boolean activeflag;
	/**
	 * setOneDataSource reads this flag: true saves into Temp for mailing, false saves into OneTemp
	 * for viewing.
	 */
	boolean tempType;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wirelesssite);
		((TextView) findViewById(R.id.textView0)).setText(R.string.document_name);
		findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
		
		linkPath = getIntent().getStringExtra("url");
		folder = getIntent().getStringExtra("folder");
		// href must be non-null, and name and size must be at least as long as href, or the loop
		// below throws.
		String[] href = getIntent().getStringArrayExtra("href");
		String[] name = getIntent().getStringArrayExtra("name");
		String[] size = getIntent().getStringArrayExtra("size");

		lstPerfer = (ListView) findViewById(R.id.lv_listView);
		list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < href.length; i++) {
			String[] filelist = {href[i], name[i], size[i]};
			cloud_files.add(filelist);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", name[i]); // 檔案名字
			map.put("time", ""); // 日期
			map.put("size", size[i]); // 檔案大小
			// Takes the text after the last dot, in lower case. With no dot, lastIndexOf gives -1,
			// so the whole name is used. For example, "Report.XLSX" gives "xlsx".
			String FileExtension = name[i].substring(name[i].lastIndexOf(".")+1).toLowerCase();

			// Comparing three characters makes this a prefix test, so "xlsx" also gets the
			// spreadsheet icon and "docx" the word icon. An extension shorter than three
			// characters matches none of these and gets the default icon.
			if (FileExtension.regionMatches(0, "xls", 0,3)) {
				map.put("image", Integer.toString(R.drawable.xls));
			} else if (FileExtension.regionMatches(0, "doc", 0,3)) {
				map.put("image", Integer.toString(R.drawable.word));
			} else if (FileExtension.regionMatches(0, "pdf", 0,3)) {
				map.put("image", Integer.toString(R.drawable.pdf));
			} else if (FileExtension.regionMatches(0, "ppt", 0,3)) {
				map.put("image", Integer.toString(R.drawable.ppt));
			} else {
				map.put("image", Integer.toString(R.drawable.local1));
			}
			list.add(map);
		}

		la = new FileListAdapter(this, list);
		lstPerfer.setAdapter(la);
		// 註冊監聽器
		lstPerfer.setOnItemClickListener(listener);
		intent = getIntent();
		// The caller gets RESULT_OK with the launching intent unless deleteThread later sets
		// result code 4.
		setResult(RESULT_OK, intent);
	}

	// 實作OnItemClickListener
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		// In tool mode, a tap toggles the row's checkbox and records it in isSelected by position.
		// Otherwise, the tap opens the file.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (FileListAdapter.tool_Flag == true) {
				CheckBox cbx = (CheckBox) v.findViewById(R.id.checkBox1);
				if (cbx.isChecked() == false) {
					cbx.setChecked(true);
					FileListAdapter.isSelected.put(position, cbx.isChecked());
					// Every row has an isSelected entry here, because entering tool mode runs
					// clearselect(false). If the scan finds no unchecked row, i reaches the count,
					// so Select all (position 1) hides and Deselect all (position 2) shows.
					int i = 0;
					for (i = 0; i < la.getCount(); i++) {
						if (FileListAdapter.isSelected.get(i) == false) {
							break;
						}
					}
					if (i == la.getCount()) {
						m_Menu.getItem(1).setVisible(false);
						m_Menu.getItem(2).setVisible(true);
					}
				} else {
					// Unchecking any row means not every row is selected, so the two select items
					// swap back.
					cbx.setChecked(false);
					FileListAdapter.isSelected.put(position, cbx.isChecked());
					m_Menu.getItem(1).setVisible(true);
					m_Menu.getItem(2).setVisible(false);
				}
				selectItemVerify();
			} else {
				boolean go = true;
				String[] fileInfo = cloud_files.get(position);
				// The file name must end with an ending from one of the four resource arrays.
				// Otherwise a toast is shown and nothing is downloaded.
				if (!checkEndsWithInStringArray(fileInfo[1], getResources().getStringArray(R.array.fileEndingPdf)) && 
					!checkEndsWithInStringArray(fileInfo[1], getResources().getStringArray(R.array.fileEndingWord)) && 
					!checkEndsWithInStringArray(fileInfo[1], getResources().getStringArray(R.array.fileEndingExcel)) && 
					!checkEndsWithInStringArray(fileInfo[1], getResources().getStringArray(R.array.fileEndingPPT))) {
					
					go = false;
				}	
				
				if(go) {
					goProcess = true;
					stopprocess = false;
					// The dialog is created and shown here on the UI thread so that viewThread can
					// dismiss it when the download ends.
					progressDialog = processDialog(CloudDocument.this, R.string.msg_download);
					progressDialog.show();
					viewThread(position);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Empties OneTemp, downloads one file there, waits for it, then opens it with a viewer picked
	 * by its ending. The OneTemp folder must already exist as a directory, since listFiles returns
	 * null when it does not.
	 */
	public void viewThread(final int viewPosition) {
		Thread mThread = new Thread(new Runnable() {
			public void run() {				
				File folder = new File(Environment.getExternalStorageDirectory() + "/SkyShare/OneTemp");
				File[] files = folder.listFiles();	
				
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					file.delete();
				}
							
				// activeflag is cleared before the download starts, so the wait below cannot pass
				// on a true value left from an earlier transfer.
				tempType = false;
				activeflag = false;
				downloadOneThread(viewPosition);
				
				// Spins until the download side sets activeflag, which it does on success, failure
				// and zero size alike.
				while (activeflag == false) {
				}
				progressDialog.dismiss();
				// After a cancel the partial file was deleted. After a failure fileTempPath is
				// empty, no ending matches, and nothing opens.
				if(!stopprocess) {
					// Endings are tested in the order PDF, Excel, PPT, Word, and the first match
					// wins. Toasts are posted with runOnUiThread because this code runs on a
					// worker thread.
					if(checkEndsWithInStringArray(fileTempPath, getResources().getStringArray(R.array.fileEndingPdf))) {
						File pdfFile = new File(fileTempPath);	
						if (pdfFile.exists()) {
							Intent intent = OpenFiles.getPdfFileIntent(pdfFile);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else if((checkEndsWithInStringArray(fileTempPath, getResources().getStringArray(R.array.fileEndingExcel)))) {
						File excelFile = new File(fileTempPath);	
						if (excelFile.exists()) {
							Intent intent = OpenFiles.getExcelFileIntent(excelFile);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else if (checkEndsWithInStringArray(fileTempPath, getResources().getStringArray(R.array.fileEndingPPT))) {
						File pptFile = new File(fileTempPath);	
						if (pptFile.exists()) {
							Intent intent = OpenFiles.getPPTFileIntent(pptFile);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else if (checkEndsWithInStringArray(fileTempPath, getResources().getStringArray(R.array.fileEndingWord))) {
						File wordFile = new File(fileTempPath);	
						if (wordFile.exists()) {
							Intent intent = OpenFiles.getWordFileIntent(wordFile);
							try {
								startActivity(intent);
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
				}
			}
		});
		mThread.start();
	}

	/**
	 * endsWith is case-sensitive, so a name only matches an ending written in the same case. An
	 * empty array returns false.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}

	/**
	 * Shows Delete, Download and Mail (positions 3 to 5) only while at least one row is checked. i
	 * reaching the count means none is checked. Needs m_Menu to be set, and runs on the UI thread,
	 * which is why worker threads post it.
	 */
	public void selectItemVerify() {
		int i = 0;
		for (i = 0; i < la.getCount(); i++) {
			if (FileListAdapter.isSelected.get(i) == true) {
				break;
			}
		}
		MenuItem temp = m_Menu.getItem(3);
		if (i == la.getCount()) {
			temp.setVisible(false);
			m_Menu.getItem(4).setVisible(false);
			m_Menu.getItem(5).setVisible(false);			
		} else {
			temp.setVisible(true);
			m_Menu.getItem(4).setVisible(true);
			m_Menu.getItem(5).setVisible(true);
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	// 建立選項表單
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that other methods can change item visibility by position.
		m_Menu = menu;

		menu.add(0, MENU_TOOL, 0, getResources().getText(R.string.msg_tool));
		menu.add(0, MENU_SELECT_ALL, 0, getResources().getText(R.string.msg_selectall));
		menu.add(0, MENU_DESELECT_ALL, 0, getResources().getText(R.string.msg_deselectall));
		menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.msg_delete));
		menu.add(0, MENU_DOWNLOAD, 0, getResources().getText(R.string.msg_download));
		menu.add(0, MENU_MAIL, 0, getResources().getText(R.string.msg_mail));

		// At first only Tool is visible.
		MenuItem temp = m_Menu.getItem(1);
		temp.setVisible(false);
		m_Menu.getItem(2).setVisible(false);
		m_Menu.getItem(3).setVisible(false);
		m_Menu.getItem(4).setVisible(false);
		m_Menu.getItem(5).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TOOL:
			// Tool mode starts only when the list is not empty. Otherwise, or when tool mode is
			// already on, this branch leaves tool mode, clears every selection and hides
			// everything but Tool. Tool's title switches between tool and cancel.
			if (FileListAdapter.tool_Flag == false && la.getCount() != 0) {
				FileListAdapter.tool_Flag = true;
				clearselect(false);
				MenuItem temp = m_Menu.getItem(0);
				temp.setTitle(getResources().getText(R.string.msg_cancel));
				m_Menu.getItem(1).setVisible(true);
			} else {
				FileListAdapter.tool_Flag = false;
				clearselect(false);
				MenuItem temp = m_Menu.getItem(0);
				temp.setTitle(getResources().getText(R.string.msg_tool));
				m_Menu.getItem(1).setVisible(false);
				m_Menu.getItem(2).setVisible(false);
				m_Menu.getItem(3).setVisible(false);
				m_Menu.getItem(4).setVisible(false);
				m_Menu.getItem(5).setVisible(false);
			}
			// Rows are redrawn against the new tool_Flag and selection state.
			la.notifyDataSetChanged();
			break;

		case MENU_SELECT_ALL:
			clearselect(true);
			MenuItem temp1 = m_Menu.getItem(1);
			temp1.setVisible(false);
			m_Menu.getItem(2).setVisible(true);
			m_Menu.getItem(3).setVisible(true);
			m_Menu.getItem(4).setVisible(true);
			m_Menu.getItem(5).setVisible(true);
			la.notifyDataSetChanged();
			break;

		case MENU_DESELECT_ALL:
			clearselect(false);
			MenuItem temp2 = m_Menu.getItem(1);
			temp2.setVisible(true);
			m_Menu.getItem(2).setVisible(false);
			m_Menu.getItem(3).setVisible(false);
			m_Menu.getItem(4).setVisible(false);
			m_Menu.getItem(5).setVisible(false);
			la.notifyDataSetChanged();
			break;
		case MENU_DELETE:
			// Progress is reset and the dialog shown before the worker starts, and the worker
			// dismisses the dialog when it finishes.
			progress_now = 0;
			total_length = 0;
			goProcess = true;
			stopprocess = false;
			progressDialog = processDialog(CloudDocument.this, R.string.msg_deletenow);
			progressDialog.show();
			deleteThread();
			break;
		case MENU_DOWNLOAD:
			progress_now = 0;
			total_length = 0;
			goProcess = true;
			stopprocess = false;
			progressDialog = processDialog(CloudDocument.this, R.string.msg_downloadLocal);
			progressDialog.show();

			downloadThread();
			break;
		// No dialog is shown here. mailThread asks mainHandler to show one for each file it
		// downloads.
		case MENU_MAIL:
			goProcess = true;
			stopprocess = false;
			mailThread();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes flag for every index from 0 to count-1, so afterwards isSelected has an entry for
	 * each row.
	 */
	public void clearselect(Boolean flag) {
		for (int i = 0; i < la.getCount(); i++) {
			FileListAdapter.isSelected.put(i, flag);
		}
	}

	/**
	 * Also stores the dialog's progress bar in progressbar, so the newest dialog's bar is the one
	 * the workers update. Cancel only sets stopprocess while goProcess is true, and the workers
	 * act on it.
	 */
	public Dialog processDialog(Context context, int displaycode) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.progress_list, null);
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
		Dialog adialog = builder.create();
		return adialog;
	}

	/**
	 * Checked rows are mailed one at a time: each is downloaded into Temp, then an ACTION_SEND
	 * intent with the file as EXTRA_STREAM is started. Every visited checked row is unchecked,
	 * whether it was mailed or not.
	 */
	public void mailThread() {
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				tempType = true;
				for (int i = 0; i < la.getCount(); i++) {
					if (FileListAdapter.isSelected.get(i) == true) {
						String[] filelist = cloud_files.get(i);						
						// Only files listed under 16*1024*1024 = 16,777,216 bytes are mailed. A
						// size that is not a number makes Long.valueOf throw, which ends the
						// thread.
						if(Long.valueOf(filelist[2]) < 16*1024*1024) {
							Message msg = new Message();
							// what 1 makes mainHandler build and show a download dialog on the UI
							// thread.
							msg.what = 1;
							mainHandler.sendMessage(msg);
							
							activeflag = false;
							downloadOneThread(i);
							while (activeflag == false) {
							}
							progressDialog.dismiss();					
							
							// An empty fileTempPath means a failed or zero-size download.
							if(fileTempPath.length()!=0 && !stopprocess) {
								File docFile = new File(fileTempPath);
								if (docFile.exists()) {
									Intent mailintent = new Intent(Intent.ACTION_SEND);
									mailintent.putExtra(Intent.EXTRA_SUBJECT, filelist[1]);
									mailintent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(docFile));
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
							// Resetting stopprocess after each file means one cancel skips only
							// the current file.
							stopprocess = false;
						}
						FileListAdapter.isSelected.put(i, false);
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						selectItemVerify();
					}
				});
				// Once goProcess is false, further cancel presses do nothing.
				goProcess = false;
			}
		});
		mThread.start();
	}

	/**
	 * A first pass sums the sizes of the checked rows. If that sum is 0, nothing is deleted. The
	 * second pass walks from the last row to the first, so removing a row does not shift the
	 * indices of rows still to visit.
	 */
	public void deleteThread() {
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				progress_now = 0;
				total_length = 0;
				for (int i = 0; i < la.getCount(); i++) {
					if (FileListAdapter.isSelected.get(i) == true) {
						String[] filelist = cloud_files.get(i);
						total_length += Long.valueOf(filelist[2]);
					}
				}
				if (total_length != 0) {
					for (int i = la.getCount() - 1; i >= 0; i--) {
						if (FileListAdapter.isSelected.get(i) == true) {
							String[] filelist = cloud_files.get(i);
							try {
								activeflag = false;
								// The remote path is built from a fixed folder and the href. A
								// return of 0 from SP_DeleteFile is treated as success.
								String deletePath = "SkyShare/Document/" + filelist[0];
								SP.setSocketflag(SP.ClientSetup());
								if (SP.getSocketflag()) {
									if (SP.SP_DeleteFile(deletePath) == 0) {
										final int index = i;
										runOnUiThread(new Runnable() {
											public void run() {
												// The row is removed from both the adapter and
												// cloud_files at the same index to keep them
												// aligned.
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
							while (activeflag == false) {
							}
							progress_now += Long.valueOf(filelist[2]);							
							// For example, with sizes 300 and 700 the total is 1000. Because the
							// pass runs in reverse, the bar shows 70 after the 700-byte row, then
							// 100.
							progressbar.setProgress((int) ((progress_now * 100) / total_length));
							if (stopprocess)								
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
				// Once a delete pass has run, RESULT_OK set in onCreate is replaced with result
				// code 4.
				setResult(4, intent);
			}
		});
		mThread.start();
	}

	/**
	 * Runs on its own thread while the caller waits on activeflag. total_length becomes this
	 * file's size, so percentages refer to this file alone.
	 */
	public void downloadOneThread(final int index) {
		Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				total_length = 0;
				String[] filelist = cloud_files.get(index);
				total_length += Long.valueOf(filelist[2]);
				if (total_length != 0) {
					try {
						activeflag = false;
						setOneDataSource(linkPath + "/" + filelist[0], filelist[1]);
					} catch (Exception e) {
						activeflag = true;
						fileTempPath="";
						e.printStackTrace();
					}
				} else {
					// A file listed with size 0 gives no file to open or mail.
					fileTempPath="";
					activeflag = true;
				}
			}
		});
		downloadThread.start();
	}
	
	/**
	 * The connect timeout is 10,000 ms, and no read timeout is set. fileTempPath is cleared before
	 * the write, so any exception after that leaves it empty. If storage is not mounted, nothing
	 * is written and activeflag is still set.
	 */
	private void setOneDataSource(String strPath, String name) throws Exception {
		URL myURL = new URL(strPath);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10000);
		conn.connect();
		InputStream is = conn.getInputStream();
		fileTempPath="";
		if (is == null) {
			throw new RuntimeException("stream is null");
		} else {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File myFile;
				if(tempType)
					myFile = childFile(new File(Environment.getExternalStorageDirectory() + "/SkyShare/Temp"), name);
				else
					myFile = childFile(new File(Environment.getExternalStorageDirectory() + "/SkyShare/OneTemp"), name);
				
				FileOutputStream fos = new FileOutputStream(myFile);

				byte buf[] = new byte[4096];
				long progress_current = 0;
				long progress_last = progress_current;
				do {
					int numread = is.read(buf);
					if (numread <= 0) {
						break;
					}
					if (stopprocess) {
						break;
					}
					fos.write(buf, 0, numread);
					progress_current += numread;
					// The bar updates only after more than 100,000 new bytes. For a 1,000,000-byte
					// file, 24 chunks (98,304 bytes) are not enough, but 25 chunks (102,400 bytes)
					// are, and the bar shows 102400*100/1000000 = 10.
					if ((progress_current - progress_last) > 100000) {
						progressbar.setProgress((int) ((progress_current * 100) / total_length));
						progress_last = progress_current;
					}
				} while (true);
				progressbar.setProgress((int) ((progress_current * 100) / total_length));
				fos.flush();
				fos.close();
				is.close();
				// A cancelled partial file is deleted, and fileTempPath stays empty.
				if (stopprocess) {
					myFile.delete();
				} else {
					myFile.setExecutable(true, false);
					fileTempPath = myFile.getAbsolutePath();
				}
			}
			activeflag = true;
		}
	}

	/**
	 * Downloads the checked rows in list order into folder. Each finished file is unchecked. A
	 * cancel breaks out after the current file, so it and later files stay checked.
	 */
	public void downloadThread() {
		Thread downloadThread = new Thread(new Runnable() {
			public void run() {
				progress_now = 0;
				total_length = 0;
				for (int i = 0; i < la.getCount(); i++) {
					if (FileListAdapter.isSelected.get(i) == true) {
						String[] filelist = cloud_files.get(i);
						total_length += Long.valueOf(filelist[2]);
					}
				}
				if (total_length != 0) {
					for (int i = 0; i < la.getCount(); i++) {
						if (FileListAdapter.isSelected.get(i) == true) {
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
							while (activeflag == false) {
							}
							// Progress advances by the listed size, not by the bytes actually
							// read.
							progress_now += Long.valueOf(filelist[2]);
							if (stopprocess)
								break;
							FileListAdapter.isSelected.put(i, false);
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

	/**
	 * Saves into folder. progress_current starts at progress_now, so the bar covers the whole
	 * batch. For example, with a total of 2,000,000 and progress_now at 1,000,000, 102,400 more
	 * bytes give 1102400*100/2000000 = 55.
	 */
	private void setDataSource(String strPath, String name) throws Exception {
		URL myURL = new URL(strPath);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10000);
		conn.connect();
		InputStream is = conn.getInputStream();
		if (is == null) {
			throw new RuntimeException("stream is null");
		} else {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File myFile = childFile(new File(Environment.getExternalStorageDirectory() + "/SkyShare/" + folder), name);
				FileOutputStream fos = new FileOutputStream(myFile);

				byte buf[] = new byte[4096];
				long progress_current = progress_now;
				long progress_last = progress_current;
				do {
					int numread = is.read(buf);
					if (numread <= 0) {
						break;
					}
					if (stopprocess) {
						break;
					}
					fos.write(buf, 0, numread);
					progress_current += numread;
					if ((progress_current - progress_last) > 100000) {
						progressbar.setProgress((int) ((progress_current * 100) / total_length));
						progress_last = progress_current;
					}
				} while (true);
				progressbar.setProgress((int) ((progress_current * 100) / total_length));
				fos.flush();
				fos.close();
				is.close();
				if (stopprocess) {
					myFile.delete();
				} else {
					myFile.setExecutable(true, false);
				}
			}
			activeflag = true;
		}
	}
	
	/**
	 * Rejects names whose canonical path leaves dir. For example, "../x.pdf" resolves to the
	 * parent folder and throws IOException, which the callers catch as a failed transfer. The
	 * trailing separator stops a sibling folder that shares dir's name as a prefix from passing
	 * the test.
	 */
	private static File childFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Created at field initialisation on the UI thread, so messages run there: what 0 refreshes
	 * the list and what 1 shows a new download dialog.
	 */
	private Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				la.notifyDataSetChanged();
				break;
			case 1:
				progressDialog = processDialog(CloudDocument.this, R.string.msg_download);
				progressDialog.show();
			}
		}
	};
	
	/**
	 * tool_Flag and cloud_files are static and would otherwise carry over into the next instance.
	 */
	@Override
	protected void onDestroy() {
		FileListAdapter.tool_Flag = false;		
		cloud_files.clear();
		super.onDestroy();
	}
}
