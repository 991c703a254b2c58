/*
 * Lists one folder of the device's share at a time. loadPage fetches the folder's HTML page on a
 * worker thread, readPage turns its table rows into item_Info entries, and mainHandler swaps them
 * into the ListView on the UI thread. A tap opens a subfolder by loading its page, or hands a file
 * to a viewer, the music player or a document download. The options menu toggles a tool mode in
 * which taps mark files and Delete removes them on the device. rootUrl, deviceUrl and pageUrl are
 * shared by all these paths, and pageUrl is set only after a page reads successfully.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.util.NodeList;

/**
 * Browses the device's share folder by folder, starting at the "url" extra, and opens its files
 * as the category screens do.
 */
public class Home extends Activity implements View.OnClickListener {

	/**
	 * Menu ids. onCreateOptionsMenu adds them in this order, and showTools and mainHandler reach
	 * the same items by position 0 to 3.
	 */
	protected static final int MENU_TOOL = Menu.FIRST;
	protected static final int MENU_SELECT_ALL = Menu.FIRST + 1;
	protected static final int MENU_DESELECT_ALL = Menu.FIRST + 2;
	protected static final int MENU_DELETE = Menu.FIRST + 3;

	/**
	 * rootUrl is the share's top page and deviceUrl its scheme and host, used to turn row hrefs
	 * into full URLs. pageUrl is the folder last loaded successfully and stays null until the
	 * first load succeeds.
	 */
	String rootUrl, deviceUrl, pageUrl;
	List<item_Info> items = new ArrayList<item_Info>();
	ItemAdapter ia;
	ListView lstPerfer;
	Button btn_up;
	ProgressDialog p_dialog;
	SPClass SP = new SPClass();
	private Menu m_Menu = null;
	private Intent intent;
	/**
	 * Request code passed when the music player is started with startActivityForResult.
	 */
	int REQUEST_CODE = 30;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_wirelesssite);
		((TextView) findViewById(R.id.textView0)).setText(R.string.home_name);
		findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
		btn_up = (Button) findViewById(R.id.HomeButtonUp);
		btn_up.setText(R.string.up_name);
		btn_up.setOnClickListener(this);

		// The root page is http://<device>/app/SkyShare; folder links are paths on the same host.
		rootUrl = getIntent().getStringExtra("url");
		deviceUrl = rootUrl.substring(0, rootUrl.indexOf("/app/"));
		lstPerfer = (ListView) findViewById(R.id.lv_listView);
		ia = new ItemAdapter(this, items);
		lstPerfer.setAdapter(ia);
		lstPerfer.setOnItemClickListener(listener);

		intent = getIntent();
		// RESULT_OK stands unless deleteThread later replaces it with 6; the same Intent is handed
		// back both times.
		setResult(RESULT_OK, intent);
		loadPage(rootUrl);
	}

	/**
	 * Reads a folder's listing page the way Main reads a category page and shows its rows.
	 */
	public void loadPage(final String url) {
		p_dialog = ProgressDialog.show(Home.this, "", getString(R.string.msg_datareading), true);
		new Thread(new Runnable() {
			public void run() {
				List<item_Info> page = null;
				try {
					page = readPage(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed read leaves pageUrl on the previous folder, so the up button keeps
				// matching the rows still shown.
				if (page != null)
					pageUrl = url;
				// The dialog is dismissed before the message is posted, so it is gone when the
				// handler swaps in the rows.
				p_dialog.dismiss();
				Message msg = new Message();
				msg.what = 0;
				// A null obj tells mainHandler that the read failed, and the handler then keeps
				// the current rows.
				msg.obj = page;
				mainHandler.sendMessage(msg);
			}
		}).start();
	}

	public List<item_Info> readPage(String url) throws Exception {
		// Lines are trimmed and joined with no separator, so whitespace between tags vanishes and
		// the node offsets below stay fixed. The stream is decoded in the platform's default
		// charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
		String result = "";
		String temp;
		while ((temp = reader.readLine()) != null)
			result = result + temp.trim();
		reader.close();

		// Every node in document order, as Main.extractText reads them: the first row is the
		// header, and each later row is read at the same node offsets.
		NodeList nodes = Parser.createParser(result, "utf-8").extractAllNodesThatMatch(new NodeFilter() {
			public boolean accept(Node node) {
				return true;
			}
		});
		List<item_Info> page = new ArrayList<item_Info>();
		boolean passone = true;
		for (int i = 0; i < nodes.size(); i++) {
			// Offsets count from each tr node: the name is at +6 and the type at +10, while the
			// nodes at +5, +13 and +16 fill item_Info's first, fourth and fifth arguments.
			if (!nodes.elementAt(i).getText().equals("tr"))
				continue;
			if (passone) {
				passone = false;
				continue;
			}
			String type = nodes.elementAt(i + 10).getText();
			String name = nodes.elementAt(i + 6).getText();
			// FILE rows get a category from their name, DIR rows keep DIR, and a row with any
			// other type text is dropped.
			if (type.equalsIgnoreCase("FILE"))
				type = fileType(name);
			else if (!type.equalsIgnoreCase("DIR"))
				continue;
			page.add(new item_Info(nodes.elementAt(i + 5).getText(), name, type,
					nodes.elementAt(i + 13).getText(), nodes.elementAt(i + 16).getText()));
		}
		return page;
	}

	/** Music, Video, Photo or Document by the name's ending; other files stay FILE. */
	public String fileType(String name) {
		// The name is lower-cased before it is matched against the resource endings. The lists are
		// tried in this order, so an ending found in both the music and video arrays makes the
		// file Music.
		String lower = name.toLowerCase();
		if (endsWithAny(lower, R.array.fileEndingMusic))
			return "Music";
		if (endsWithAny(lower, R.array.fileEndingVideo))
			return "Video";
		if (endsWithAny(lower, R.array.fileEndingPhoto))
			return "Photo";
		if (endsWithAny(lower, R.array.fileEndingWord) || endsWithAny(lower, R.array.fileEndingExcel)
				|| endsWithAny(lower, R.array.fileEndingPPT) || endsWithAny(lower, R.array.fileEndingPdf))
			return "Document";
		return "FILE";
	}

	/**
	 * Reads the string array on every call and returns true as soon as any entry is a suffix of
	 * name; an empty array gives false.
	 */
	private boolean endsWithAny(String name, int arrayId) {
		for (String end : getResources().getStringArray(arrayId))
			if (name.endsWith(end))
				return true;
		return false;
	}

	/**
	 * Runs on the UI thread. what 0 installs a freshly read page, 1 redraws after a delete, and 2
	 * shows the no-viewer toast for worker threads that cannot show it themselves.
	 */
	private Handler mainHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && msg.obj != null) {
				items.clear();
				items.addAll((List<item_Info>) msg.obj);
				ia = new ItemAdapter(Home.this, items);
				// Tool mode carries over to the new folder: it is read from whether menu item 1,
				// Select all, is showing.
				ia.setFlag(m_Menu != null && m_Menu.getItem(1).isVisible());
				lstPerfer.setAdapter(ia);
				// The up button is hidden at the share's root.
				btn_up.setVisibility(pageUrl.equals(rootUrl) ? View.INVISIBLE : View.VISIBLE);
			} else if (msg.what == 1) {
				ia.notifyDataSetChanged();
			} else if (msg.what == 2) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_noapplication),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			item_Info item = items.get(position);
			String fileUrl = deviceUrl + item.getHref();
			// In tool mode a tap only toggles a file's mark and never opens anything. Folders
			// cannot be marked, so tool mode also blocks moving into them.
			if (ia.isFlag()) {
				if (!item.getType().equals("DIR")) {
					ia.isSelected.put(position, !ia.isSelected.get(position));
					ia.notifyDataSetChanged();
				}
			} else if (item.getType().equals("DIR")) {
				loadPage(fileUrl);
			} else if (item.getType().equals("Photo")) {
				Intent photo = new Intent(Home.this, Home_photo.class);
				photo.putExtra("FileUrl", fileUrl);
				startActivity(photo);
			} else if (item.getType().equals("Music")) {
				// The track joins the play list first, so the list already holds it when
				// MusicPlayer starts.
				addToPlayList(fileUrl, item.getName());
				startActivityForResult(new Intent(Home.this, MusicPlayer.class), REQUEST_CODE);
			} else if (item.getType().equals("Video")) {
				Intent video = new Intent(Intent.ACTION_VIEW);
				video.setDataAndType(Uri.parse(fileUrl), "video/*");
				startViewer(video);
			} else if (item.getType().equals("Document")) {
				openDocument(fileUrl, item.getName());
			}
		}
	};

	/** Adds the file to the PLAY_LIST preferences unless it is there already. */
	public void addToPlayList(String path, String name) {
		// Entries are stored under the indexed keys PLAY_LIST_path_i and PLAY_LIST_name_i plus a
		// count. With a count of 2, a new file is written at index 2 and the count becomes 3. A
		// path already present returns without writing, and commit writes all three keys in one
		// edit.
		SharedPreferences PlayListData = getSharedPreferences("PLAY_LIST", MODE_PRIVATE);
		int count = PlayListData.getInt("PLAY_LIST_COUNT", 0);
		for (int i = 0; i < count; i++)
			if (PlayListData.getString("PLAY_LIST_path_" + i, "").equals(path))
				return;
		PlayListData.edit().putString("PLAY_LIST_path_" + count, path)
				.putString("PLAY_LIST_name_" + count, name)
				.putInt("PLAY_LIST_COUNT", count + 1).commit();
	}

	/**
	 * Called on the UI thread from taps and on a worker thread from openDocument. A missing viewer
	 * is reported through mainHandler, so the toast is always made on the UI thread.
	 */
	private void startViewer(Intent viewer) {
		try {
			startActivity(viewer);
		} catch (ActivityNotFoundException e) {
			mainHandler.sendEmptyMessage(2);
		}
	}

	/** Downloads the document to SkyShare/OneTemp, then opens it by its type. */
	public void openDocument(final String url, final String name) {
		p_dialog = ProgressDialog.show(Home.this, "", getString(R.string.msg_download), true);
		new Thread(new Runnable() {
			public void run() {
				// The folder is not created here. If it does not exist, the FileOutputStream
				// throws and the catch ends the download.
				File folder = new File(Environment.getExternalStorageDirectory() + "/SkyShare/OneTemp");
				// Only the last path part of name is kept, so a name such as a/b.doc is saved as
				// b.doc.
				File file = new File(folder, new File(name).getName());
				try {
					InputStream is = new URL(url).openStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte buf[] = new byte[4096];
					int numread;
					// Copies in 4096-byte chunks until read returns -1. Any exception sets file to
					// null, so nothing is opened.
					while ((numread = is.read(buf)) > 0)
						fos.write(buf, 0, numread);
					fos.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					file = null;
				}
				// The dialog closes on both success and failure, before any viewer is started.
				p_dialog.dismiss();
				if (file == null)
					return;
				// Word is the fallback: any name that does not end as a PDF, Excel or PowerPoint
				// file opens with the Word type.
				String lower = name.toLowerCase();
				if (endsWithAny(lower, R.array.fileEndingPdf))
					startViewer(OpenFiles.getPdfFileIntent(file));
				else if (endsWithAny(lower, R.array.fileEndingExcel))
					startViewer(OpenFiles.getExcelFileIntent(file));
				else if (endsWithAny(lower, R.array.fileEndingPPT))
					startViewer(OpenFiles.getPPTFileIntent(file));
				else
					startViewer(OpenFiles.getWordFileIntent(file));
			}
		}).start();
	}

	public void onClick(View v) {
		// A tap is ignored while pageUrl is still null, that is, before any page has loaded.
		if (v.getId() == R.id.HomeButtonUp && pageUrl != null) {
			// The parent of http://<device>/app/SkyShare/a/b/ is http://<device>/app/SkyShare/a
			String path = pageUrl.endsWith("/") ? pageUrl.substring(0, pageUrl.length() - 1) : pageUrl;
			String parent = path.substring(0, path.lastIndexOf("/"));
			loadPage(parent.length() < rootUrl.length() ? rootUrl : parent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are reached by position: 0 tool, 1 select all, 2 deselect all, 3 delete.
		m_Menu = menu;
		menu.add(0, MENU_TOOL, 0, getResources().getText(R.string.msg_tool));
		menu.add(0, MENU_SELECT_ALL, 0, getResources().getText(R.string.msg_selectall));
		menu.add(0, MENU_DESELECT_ALL, 0, getResources().getText(R.string.msg_deselectall));
		menu.add(0, MENU_DELETE, 0, getResources().getText(R.string.msg_delete));
		// The screen starts outside tool mode, with only item 0 shown.
		showTools(false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Item 0 also serves as the tool toggle, titled Cancel while items 1 to 3 are visible.
	 */
	private void showTools(boolean on) {
		m_Menu.getItem(0).setTitle(getResources().getText(on ? R.string.msg_cancel : R.string.msg_tool));
		for (int i = 1; i < 4; i++)
			m_Menu.getItem(i).setVisible(on);
	}

	/**
	 * Folders are never marked, even by Select all, and a flag of false clears every row.
	 */
	private void selectAll(boolean flag) {
		for (int i = 0; i < items.size(); i++)
			ia.isSelected.put(i, flag && !items.get(i).getType().equals("DIR"));
		ia.notifyDataSetChanged();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TOOL:
			// Entering or leaving tool mode always starts with no row selected.
			ia.setFlag(!ia.isFlag());
			showTools(ia.isFlag());
			selectAll(false);
			break;
		case MENU_SELECT_ALL:
			selectAll(true);
			break;
		case MENU_DESELECT_ALL:
			selectAll(false);
			break;
		case MENU_DELETE:
			deleteThread();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Deletes the selected files on the device; the rows the device refuses stay. Main gets result
	 * 6 so that it drops its cached lists.
	 */
	public void deleteThread() {
		p_dialog = ProgressDialog.show(Home.this, "", getString(R.string.msg_deletenow), true);
		new Thread(new Runnable() {
			public void run() {
				// Walks from the last row down, so removing row i does not shift the rows still to
				// be visited. Each file gets its own ClientSetup and SocketClose. A file is
				// skipped, and its row stays, when ClientSetup returns false; otherwise a result
				// of 0 removes the row.
				for (int i = items.size() - 1; i >= 0; i--) {
					if (!ia.isSelected.get(i))
						continue;
					// The device takes the path below /app/, e.g. SkyShare/Music/a.mp3
					String path = items.get(i).getHref().substring("/app/".length());
					if (SP.ClientSetup()) {
						if (SP.SP_DeleteFile(path) == 0)
							ia.delete(i);
						SP.SocketClose();
					}
				}
				p_dialog.dismiss();
				// Result 6 is set whether or not anything was deleted, replacing the RESULT_OK set
				// in onCreate.
				setResult(6, intent);
				mainHandler.sendEmptyMessage(1);
			}
		}).start();
	}
}
