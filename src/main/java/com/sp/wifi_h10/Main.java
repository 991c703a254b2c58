/*
 * Home screen that keeps checking whether a fixed host answers a TCP ping and enables the remote
 * category buttons only while it does, then fetches and parses that host's HTML file listings over
 * HTTP. Polling is a loop on the main thread: pollingSkyShare starts a pollingSocket task, whose
 * background ping (ClientSetup, SendMessage, ReceiveBufMessage, SocketClose) posts a message to
 * mainHandler, which updates the buttons through wifiStatus and schedules pollingSkyShare again. A
 * category tap stops that loop by clearing wifiSocket, then scanSkyShare either reuses a cached
 * list or downloads the page and fills it through extractText, and skyShareEntry opens the
 * browsing activity. onActivityResult sets wifiSocket again, restarts polling and, depending on
 * the result code, clears the skyshareflag cache marks so the next tap downloads again.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.util.NodeList;

public class Main extends Activity
{
	private static final String TAG = "Sky Share";

	protected static final int MENU_REFRESH = Menu.FIRST;
	private Button btnHome, btnMusic, btnVideo, btnPhoto, btnDocument, btnLocal, btnSetup, btnHelp;
	public Socket socket;
	public DataInputStream dis;
	public DataOutputStream dos;
	/**
	 * Gate shared by polling and clicks: while true, each run of pollingSkyShare starts a ping and
	 * taps are accepted; a tap sets it false, so the next scheduled run does nothing and the loop
	 * ends until onActivityResult or a failed fetch sets it true again.
	 */
	public boolean wifiSocket = true;
	/**
	 * Delay in ms before the next poll; written on the background thread (10000 after a good ping,
	 * 3000 after a failed one) and read by mainHandler on the main thread.
	 */
	public int timerPolling = 3000;
	pollingSocket pollingSocketTask;
	int REQUEST_CODE = 1;
	/**
	 * The host comes from the system property "device.address" with a built-in fallback, and it is
	 * used for both the socket ping and the HTTP base URL below.
	 */
	private final String socketaddr = System.getProperty("device.address", "192.168.49.73");
	private final int port = 61908;
	ProgressDialog p_dialog;
	String MyVersionName;
	/**
	 * Base listing URL; the category pages add "/Music", "/Video", "/Photo" or "/Document".
	 */
	String skyShareUrl = "http://" + socketaddr + "/app/SkyShare";
	
	public Handler pollingTimer = new Handler();
	SPClass SP = new SPClass();

	/**
	 * One cache mark per entryID: 0 Music, 1 Video, 2 Photo, 3 Document, 4 Home. When true,
	 * scanSkyShare opens the list it already holds and does not download it again.
	 */
	boolean[] skyshareflag = new boolean[5];
	/**
	 * Each entry is a String[4] of {href, name, date, size} built by extractText; static, so the
	 * lists outlive a single Main instance within the process.
	 */
	public static ArrayList<String[]> music_files = new ArrayList<String[]>();
	public static ArrayList<String[]> video_files = new ArrayList<String[]>();
	public static ArrayList<String[]> photo_files = new ArrayList<String[]>();
	public static ArrayList<String[]> document_files = new ArrayList<String[]>();

	private Menu m_Menu = null;
	
	/**
	 * Starts one ping only while wifiSocket is true; it does not reschedule itself, because
	 * mainHandler posts the next run once the task reports.
	 */
	public Runnable pollingSkyShare = new Runnable()
	{
		public void run()
		{
			Log.e(TAG, "polling in");
			if(wifiSocket)
			{
				Log.e(TAG, "time in");
				pollingSocketTask = new pollingSocket();
				pollingSocketTask.execute("","");
			}  
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);

		// Logs disk and network access on the main thread; the VM policy kills the process if a
		// SQLite object is leaked.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
				.detectNetwork().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
				.penaltyDeath().build());
		
		//set background color
		findViewById(R.id.mainlayout).setBackgroundColor(Color.GRAY);
		
		// Each label gets three leading spaces before its string resource.
		btnHome = (Button)findViewById(R.id.btnHome);
		btnHome.setText("   "+getResources().getText(R.string.home_name));
		btnMusic = (Button)findViewById(R.id.btnMusic);
		btnMusic.setText("   "+getResources().getText(R.string.music_name));
		btnVideo = (Button) findViewById(R.id.btnVideo);
		btnVideo.setText("   "+getResources().getText(R.string.video_name));
		btnPhoto = (Button)findViewById(R.id.btnPhoto);
		btnPhoto.setText("   "+getResources().getText(R.string.photo_name));
		btnDocument = (Button)findViewById(R.id.btnDocument);
		btnDocument.setText("   "+getResources().getText(R.string.document_name));
		btnLocal = (Button)findViewById(R.id.btnLocal);
		btnLocal.setText("   "+getResources().getText(R.string.local_name));
		btnSetup = (Button)findViewById(R.id.btnSetup);
		btnSetup.setText("   "+getResources().getText(R.string.setup_name));
		btnHelp  = (Button)findViewById(R.id.btnHelp);
		btnHelp .setText("   "+getResources().getText(R.string.help_name));
		
		// version info
		try
		{
			// The version shown in the header comes from the package manager, with the fixed
			// string below used if the package cannot be found.
			PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			MyVersionName = packageinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			MyVersionName = "1.0.00";
		}
		TextView headView = (TextView)findViewById(R.id.textView10);
		headView.setText(getResources().getText(R.string.version)+" "+MyVersionName);
		
		// The remote buttons start disabled until the first ping succeeds; wifiStatus never
		// touches Local and Help, so those stay usable.
		wifiStatus(false);
		// First ping one second after start.
		pollingTimer.postDelayed(pollingSkyShare, 1000);

		btnHome.setOnClickListener(BtnListener);
		btnMusic.setOnClickListener(BtnListener);
		btnVideo.setOnClickListener(BtnListener);
		btnPhoto.setOnClickListener(BtnListener);
		btnDocument.setOnClickListener(BtnListener);
		btnLocal.setOnClickListener(BtnListener);
		btnSetup.setOnClickListener(BtnListener);
		btnHelp.setOnClickListener(BtnListener);

		// Every category starts uncached, so its first tap downloads the listing.
		for(int i=0; i<skyshareflag.length;i++)
			skyshareflag[i] = false;

		// create directory
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Builds the SkyShare folder tree under external storage. If storage is not mounted, a
			// dialog is shown instead, and its OK button closes the activity.
			File folder = new File(Environment.getExternalStorageDirectory()+"/SkyShare");
			if(!folder.exists())
				createFolder("/SkyShare");
			
			File folder2 = new File(Environment.getExternalStorageDirectory()+"/SkyShare/Temp");
			if(folder2.exists())
			{
				// Temp is emptied on every start; only its direct entries are deleted, and
				// File.delete fails on a directory that is not empty.
				File[] deleteFiles = folder2.listFiles();
				for(int i=0; i<deleteFiles.length;i++) 
				{
					File tempfile = deleteFiles[i];
					tempfile.delete();				
				}
 			}
			else
			{
			    createFolder("/SkyShare/Temp");
			}
			
			File folder6 = new File(Environment.getExternalStorageDirectory()+"/SkyShare/OneTemp");
			if(!folder6.exists())
				createFolder("/SkyShare/OneTemp");

			File folder3 = new File(Environment.getExternalStorageDirectory()+"/SkyShare/Music");
			if(!folder3.exists())
				createFolder("/SkyShare/Music");

			File folder4 = new File(Environment.getExternalStorageDirectory()+"/SkyShare/Video");
			if(!folder4.exists())
				createFolder("/SkyShare/Video");

			File folder5 = new File(Environment.getExternalStorageDirectory()+"/SkyShare/Photo");
			if(!folder5.exists())
				createFolder("/SkyShare/Photo");

			File folder7 = new File(Environment.getExternalStorageDirectory()+"/SkyShare/Document");
			if(!folder7.exists())
				createFolder("/SkyShare/Document");

			File folder8 = new File(Environment.getExternalStorageDirectory()+"/SkyShare/Others");
			if(!folder8.exists())
				createFolder("/SkyShare/Others");
			
			// The PLAY_LIST preferences are wiped on every start.
			SharedPreferences PlayListData = getSharedPreferences("PLAY_LIST", MODE_PRIVATE); 
			PlayListData.edit().clear().commit();
		}
		else
			MessageBox(R.string.msg_finish);
	}

	/**
	 * Shows a dialog titled with the given string resource; pressing OK finishes the activity.
	 */
	public void MessageBox(int titleID)
	{
		new AlertDialog.Builder(this)
		.setTitle(getResources().getText(titleID))
		.setIcon(R.drawable.skyshare_logo)
		.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				finish();
			}
		}).show();
	}

	/**
	 * The path is relative to the external storage root and must start with "/". mkdir creates
	 * only the last level, which is why /SkyShare is created before its subfolders.
	 */
	public void createFolder(String folder)
	{
		File newfolder = new File(Environment.getExternalStorageDirectory()+ folder);
		newfolder.mkdir();
	}

	class pollingSocket extends AsyncTask<String, Void, Object> //<Params, Progress, Result>
	{
		@Override
		protected String doInBackground(String... strFile)
		{
		   	// The ping runs here because it does socket I/O; the outcome is passed to the main
		   	// thread as message 0 (reachable) or 1 (not reachable).
		   	if(ClientSetup())
			{
				timerPolling = 10000;
				Message msg = new Message(); 
				msg.what = 0; 
				mainHandler.sendMessage(msg);  
     		}
			else
			{
				timerPolling = 3000;
				Message msg = new Message(); 
				msg.what = 1; 
				mainHandler.sendMessage(msg);  				
			}
			// The socket is closed after every ping, whatever the result, so each poll opens a new
			// connection.
			SocketClose();
			return "";
		}

		public void onProgressUpdate(Void... value)
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may change views. Both cases
	 * schedule the next poll, so the loop goes on until pollingSkyShare finds wifiSocket false.
	 */
	private Handler mainHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{ 
			switch(msg.what)
			{ 
			case 0:
				wifiStatus(true);                
				pollingTimer.postDelayed(pollingSkyShare, timerPolling);
				break; 
			case 1:
				wifiStatus(false);                      
				pollingTimer.postDelayed(pollingSkyShare, timerPolling);
				break;
			} 
		} 
	};

	/**
	 * true gives black, enabled buttons and false gives white, disabled ones, for the six buttons
	 * that need the host.
	 */
	public void wifiStatus(boolean flag)
	{
		if(flag)
		{
			btnHome.setTextColor(Color.BLACK);
			btnHome.setEnabled(true);
			btnMusic.setTextColor(Color.BLACK);
			btnMusic.setEnabled(true);
			btnVideo.setTextColor(Color.BLACK);
			btnVideo.setEnabled(true);
			btnPhoto.setTextColor(Color.BLACK);
			btnPhoto.setEnabled(true);
			btnDocument.setTextColor(Color.BLACK);
			btnDocument.setEnabled(true);
			btnSetup.setTextColor(Color.BLACK);
			btnSetup.setEnabled(true);
		}
		else
		{
			btnHome.setTextColor(Color.WHITE);
			btnHome.setEnabled(false);
			btnMusic.setTextColor(Color.WHITE);
			btnMusic.setEnabled(false);
			btnVideo.setTextColor(Color.WHITE);
			btnVideo.setEnabled(false);
			btnPhoto.setTextColor(Color.WHITE);
			btnPhoto.setEnabled(false);
			btnDocument.setTextColor(Color.WHITE);
			btnDocument.setEnabled(false);
			btnSetup.setTextColor(Color.WHITE);
			btnSetup.setEnabled(false);
		}
	}

	/**
	 * Opens a new socket (10 s connect timeout), sends the raw bytes "Ping" with no terminator,
	 * and counts the host as reachable only if the reply starts with "OK". Any IOException gives
	 * false. The socket is kept in the field so SocketClose can close it.
	 */
	public boolean ClientSetup()
	{
		boolean success = false;
		Log.e(TAG,"Client Setup");
		socket = new Socket();
		InetSocketAddress isa = new InetSocketAddress(socketaddr, port);
		try
		{
			socket.connect(isa,10000);
			dis = new DataInputStream(socket.getInputStream());
			dos = new DataOutputStream(socket.getOutputStream());
			if(SendMessage("Ping"))
			{
				String test = ReceiveBufMessage(socket);
				// ReceiveBufMessage returns "" after a read error, and regionMatches on "" is
				// false, so a failed read counts as unreachable.
				if(test.regionMatches(0, "OK", 0, 2))
				{
					Log.e(TAG,"ok");
					success = true;
				}
			}
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "fail");
			ioe.printStackTrace();
		}

		return success;
	}

	public boolean SocketClose()
	{
		boolean success;
		try
		{
			socket.close();
			success = true;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Writes the string's bytes in the platform default charset and flushes; returns false on
	 * IOException.
	 */
	public boolean SendMessage(String message)
	{
		boolean success;
		try
		{
			dos.write(message.getBytes());
			dos.flush();
			success = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Does one read into a 16-char buffer. String.valueOf keeps the unfilled slots, so the reply
	 * "OK" becomes "OK" followed by 14 NUL chars. A longer reply, or one split across reads, is
	 * cut short.
	 */
	public String ReceiveBufMessage(Socket sock)
	{  
		char[] buf = new char[16]; 
		String received="";

		if(sock.isConnected()) 
		{
			try 
			{  
				BufferedReader in = new BufferedReader(
				new InputStreamReader(sock.getInputStream()));  
				in.read(buf);

				received = String.valueOf(buf);
			}
			catch(IOException e)
			{
				Log.e(TAG,"ReceiveBufMessage error");
				e.printStackTrace();  
			}  
		}
		return received;
	}

	/**
	 * Acts only while wifiSocket is true and clears it first, so polling stops and further taps
	 * are ignored until the opened activity returns or the fetch fails.
	 */
	private View.OnClickListener BtnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(wifiSocket)
			{
				Intent intent = new Intent();
				wifiSocket = false;   
				switch(v.getId())
				{
				case R.id.btnHome:
					String urlhome = skyShareUrl;
					// Home is marked cached before the scan, so it never downloads: it opens Home
					// at once with the current music_files contents.
					skyshareflag[4] = true;
					scanSkyShare(urlhome, 4, music_files);
					break;    				
				case R.id.btnMusic:
					String url = skyShareUrl+"/Music";
					scanSkyShare(url, 0, music_files);
					break;
				case R.id.btnVideo:
					String urlvideo = skyShareUrl+"/Video";
					scanSkyShare(urlvideo, 1, video_files);
					break;
				case R.id.btnPhoto:
					String urlphoto = skyShareUrl+"/Photo";
					scanSkyShare(urlphoto, 2, photo_files);
					break;
				case R.id.btnDocument:
					String urldoc = skyShareUrl+"/Document";
					scanSkyShare(urldoc, 3, document_files);
					break;
				case R.id.btnLocal:
					// Local, Setup and Help are started for a result as well, so onActivityResult
					// restarts polling when they return.
					intent.setClass(Main.this, LocalHome.class);
					startActivityForResult(intent, REQUEST_CODE);
					break;
				case R.id.btnSetup:
					intent.setClass(Main.this, Setup.class);
					startActivityForResult(intent, REQUEST_CODE);
					break;
				case R.id.btnHelp:
					intent.setClass(Main.this, Help.class);
					startActivityForResult(intent, REQUEST_CODE);
					break;
				}
			}
		}
	};

	/**
	 * If the category is cached, opens it at once. Otherwise it shows a progress dialog, clears
	 * the list and downloads the page on a new thread (10 s connect and read timeouts). On HTTP
	 * 200 it parses, marks the category cached and opens it. On any other code or any exception it
	 * dismisses the dialog, sets wifiSocket true and restarts polling after 1 s.
	 */
	public void scanSkyShare(final String url, final int entryID, final ArrayList<String[]> list)
	{
		wifiSocket = false;
		if(skyshareflag[entryID])
			skyShareEntry(entryID, list);
		else
		{
			p_dialog = ProgressDialog.show(Main.this, "", getString(R.string.msg_datareading),true);
			list.clear();
			Thread mThread = new Thread(new Runnable() 
			{
				public void run() 
				{
					String result = "";  
					try
					{
						URL urllink = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) urllink.openConnection();

						conn.setConnectTimeout(10*1000);   
						conn.setReadTimeout(10*1000);

						if(conn != null)
						{
							if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
							{
								InputStream inputStream = conn.getInputStream();
								InputStreamReader isr = new InputStreamReader(inputStream);
								BufferedReader reader = new BufferedReader(isr);

								String temp="";
								// readLine drops line endings; each line is trimmed and joined
								// with "\n", and the replaceAll below removes those again, so
								// "<tr>\n  <td>" ends up as "<tr><td>".
								while((temp = reader.readLine())!=null)
									result = result + temp.trim() + "\n";

								result = result.replaceAll("\r\n|\n\r|\r|\n", "");

								extractText(result,list,entryID);

								// Marked cached only after parsing succeeds; an exception in
								// extractText jumps to the catch, and the next tap downloads
								// again.
								skyshareflag[entryID] = true;

								p_dialog.dismiss();

								skyShareEntry(entryID, list);
							}
							else
							{
								p_dialog.dismiss();
								wifiSocket = true;
								// Removing before posting keeps a single pending copy of the poll
								// in the queue.
								pollingTimer.removeCallbacks(pollingSkyShare);
								pollingTimer.postDelayed(pollingSkyShare, 1000);
							}
						}
					}          		      
					catch (Exception e)
					{
						p_dialog.dismiss();
						wifiSocket = true;
						pollingTimer.removeCallbacks(pollingSkyShare);
						pollingTimer.postDelayed(pollingSkyShare, 1000);
					}  
				}
			});
			mThread.start();
		}
	}

	/**
	 * Splits the cached entries into four parallel arrays in which index i is the same file, and
	 * adds the listing URL and, for categories 0–3, the folder name. An entryID outside 0..4
	 * builds the bundle but opens nothing.
	 */
	public void skyShareEntry(int entryID, ArrayList<String[]> list)
	{
		String[] href = new String[list.size()];
		String[] name = new String[list.size()];
		String[] date = new String[list.size()];
		String[] size = new String[list.size()];
		Bundle mBundle = new Bundle(); 
		final Intent intent = new Intent();

		for(int i=0;i<list.size();i++)
		{
			String[] file = list.get(i);
			href[i] = file[0];
			name[i] = file[1];
			date[i] = file[2];
			size[i] = file[3];
		}

		mBundle.putStringArray("href", href);
		mBundle.putStringArray("name", name);
		mBundle.putStringArray("date", date);
		mBundle.putStringArray("size", size);
		
		switch(entryID)
		{
		case 0:
			mBundle.putString("url", skyShareUrl+"/Music");
			mBundle.putString("folder", "Music");
			intent.setClass(Main.this, CloudMusic.class);
			intent.putExtras(mBundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case 1:
			mBundle.putString("url",skyShareUrl+"/Video");
			mBundle.putString("folder", "Video");
			intent.setClass(Main.this, CloudVideo.class);
			intent.putExtras(mBundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case 2:
			mBundle.putString("url",skyShareUrl+"/Photo");
			mBundle.putString("folder", "Photo");
			intent.setClass(Main.this, CloudPhoto.class);
			intent.putExtras(mBundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case 3:
			mBundle.putString("url",skyShareUrl+"/Document");
			mBundle.putString("folder", "Document");
			intent.setClass(Main.this, CloudDocument.class);
			intent.putExtras(mBundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case 4:
			mBundle.putString("url", skyShareUrl);
			intent.setClass(Main.this, Home.class);
			intent.putExtras(mBundle);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		}

	}

	static NodeList nodes;

	/**
	 * Flattens the parsed HTML into a node list in document order (the filter accepts every node).
	 * Each table row after the first is read at fixed offsets from its "tr" tag node, and the row
	 * is kept only if its type is FILE and its extension fits the category.
	 */
	public static void extractText(String inputHtml, ArrayList<String[]> list, int entryID) throws Exception
	{
		// Re-decodes the string's default-charset bytes as UTF-8 before parsing.
		Parser parser = Parser.createParser(new String (inputHtml.getBytes(), "utf-8"), "utf-8");

		nodes = parser.extractAllNodesThatMatch(
			new NodeFilter ()
		{
        	public boolean accept (Node node)
			{
        		return true;
            }
        }
		);

		// Cleared here too, so a parse always replaces the list and never appends to it.
		list.clear();
		// the first table row is the header and is skipped
		boolean passone = true;
		for(int i=0;i<nodes.size();i++)
		{
			if(nodes.elementAt(i).getText().equals("tr") && passone)
				passone = false;
			else if(nodes.elementAt(i).getText().equals("tr"))
			{
				String href = nodes.elementAt(i+5).getText();
				String name = nodes.elementAt(i+6).getText();
				String type = nodes.elementAt(i+10).getText();
				String date = nodes.elementAt(i+13).getText();
				String size = nodes.elementAt(i+16).getText();
				href = href.substring(href.lastIndexOf("/")+1);

				// Only rows whose type text equals FILE, ignoring case, are kept.
				if(type.equalsIgnoreCase("FILE"))
				{
					String[] file = {href.substring(0,href.length()-1),name,date,size};
					
					// The extension is the text after the last dot, lower-cased; "Song.MP3" gives
					// "mp3", and a name with no dot gives the whole name. regionMatches compares
					// only the first 3 or 4 characters, so a longer extension starting with a
					// listed one also matches, while a shorter one never does.
					String FileExtension = name.substring(name.lastIndexOf(".")+1).toLowerCase();

					switch(entryID)
					{
					case 0:
						if(FileExtension.regionMatches(0, "mp3", 0, 3) ||
						FileExtension.regionMatches(0, "m4a", 0, 3) || 
						FileExtension.regionMatches(0, "wma", 0, 3) ||
						FileExtension.regionMatches(0, "wav", 0, 3) ||
						FileExtension.regionMatches(0, "aac", 0, 3))
							list.add(file);
						break;
					case 1:
						if(FileExtension.regionMatches(0, "mp4", 0, 3) ||
						FileExtension.regionMatches(0, "3gp", 0, 3) || 
						FileExtension.regionMatches(0, "avi", 0, 3) ||
						FileExtension.regionMatches(0, "mkv", 0, 3) ||
						FileExtension.regionMatches(0, "mpg", 0, 3) ||
						FileExtension.regionMatches(0, "wmv", 0, 3) || 
						FileExtension.regionMatches(0, "mov", 0, 3) ||
						FileExtension.regionMatches(0, "rmvb", 0, 4) ||
						FileExtension.regionMatches(0, "divx", 0, 4) ||
						FileExtension.regionMatches(0, "xvid", 0, 4) ||
						FileExtension.regionMatches(0, "m4v", 0, 3))
							list.add(file);	
						break;
					case 2:
						if(FileExtension.regionMatches(0, "jpg", 0, 3) ||
						FileExtension.regionMatches(0, "png", 0, 3) || 
						FileExtension.regionMatches(0, "bmp", 0, 3))
							list.add(file);
						break;
					// Documents keep every FILE row; entryID 4 has no case, so nothing is added
					// for it.
					case 3:
							list.add(file);
						break;
					}
				}
			}
		}     
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that carry a data Intent and the shared request code are handled.
		if((data!=null) && (requestCode == REQUEST_CODE)) 
		{
			wifiSocket = true;
			switch(resultCode)
			{
			// Every handled code restarts polling after 1 s.
			case RESULT_OK:
				pollingTimer.postDelayed(pollingSkyShare, 1000);
				break;
			case RESULT_CANCELED:
				// A cancel also disables the remote buttons until the next ping succeeds.
				wifiStatus(false);
				pollingTimer.postDelayed(pollingSkyShare, 1000);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			{
				// Result codes 1 to 4 name the category (Music, Video, Photo, Document) whose cache
				// is cleared.
				skyshareflag[resultCode-1] = false; 
				pollingTimer.postDelayed(pollingSkyShare, 1000);
			}
			break;
			case 5:
			{
				// Index i being non-null marks category i stale; indices 0–3 are read, so the
				// array needs at least four entries.
				String[] refresh = data.getExtras().getStringArray("refresh");
				for(int i=0;i<4;i++)
				{
					if(refresh[i]!=null)
					{
						skyshareflag[i] = false;
					}
				}
				pollingTimer.postDelayed(pollingSkyShare, 1000);
				break;
			}
			case 6:
			{
				// Clears all four category marks; index 4 (Home) is left set.
				for(int i=0;i<4;i++)
					skyshareflag[i] = false;
				pollingTimer.postDelayed(pollingSkyShare, 1000);
				break;
			}
			}
		}
	}

	/**
	 * Adds a single Refresh item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		m_Menu = menu;
		m_Menu.add(0, MENU_REFRESH, 0, getResources().getText(R.string.msg_refresh));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_REFRESH :
			// Refresh only clears the category marks; nothing is downloaded until the next tap.
			for(int i=0;i<4;i++)
				skyshareflag[i] = false; 
		break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onStop()
	{
		super.onStop();
		Log.e(TAG,"onStop");
	}

	protected void onDestroy()
	{
		super.onDestroy();
		Log.e(TAG,"onDestroy");
		// MediaPlayerService is stopped only when its static field is non-null.
		if(MediaPlayerService.mp!=null)
		{
			Intent intent = new Intent(this, MediaPlayerService.class);
			stopService(intent);
		}

		// Removes pending polls so none runs after the activity is destroyed; a poll still in
		// flight then posts one that does nothing.
		wifiSocket = false;
		if(pollingTimer != null)
			pollingTimer.removeCallbacks(pollingSkyShare);
	}
}
