/*
 * Shows a five-row local menu that either opens a screen for music, video, photos or documents, or
 * lets the user pick a photo or video and sends it to a device over TCP. A row tap sets flags, and
 * then a picker or child screen returns through onActivityResult. That method records which list
 * the caller should refresh and, for uploads, starts a worker thread. The worker calls uploadFile,
 * which shares the socket, streams, progress bar and stopprocess cancel flag with the dialogs.
 * Failures come back to the main thread through mainHandler and are shown as a message box.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class LocalHome extends Activity implements View.OnClickListener {
	private ListView lstPerfer;
	private LocalListAdapter adapter;
	private List<HashMap<String, Object>> list = null;
	/**
	 * Gates rows 0 to 3: it is cleared when a screen opens and set again by onActivityResult or by
	 * the upload row, so a second tap before a result cannot open a second screen.
	 */
	private boolean local = true;
    private Bitmap mBitmap = null;
	/**
	 * Set by the dialog's photo or video button before the picker opens; onActivityResult reads
	 * them to choose which upload to run, and any row tap clears both.
	 */
	private boolean photo_album;
	private boolean video_album;
	/**
	 * Child screens and both pickers share this request code, so onActivityResult tells them apart
	 * only by resultCode and the album flags.
	 */
	int REQUEST_CODE = 2;
    public Socket socket;
    public DataInputStream dis;
    public DataOutputStream dos;
    /**
     * The device host comes from the device.address system property, with a built-in default when
     * it is unset.
     */
    private final String socketaddr=System.getProperty("device.address", "192.168.49.73");
    /**
     * Holds the launching intent, which is reused as the result intent; the refresh extras are
     * added onto it.
     */
    private Intent intent;
    private Dialog progressDialog;
    private ProgressBar progressbar;
    String uploadPath;
    /**
     * Set by Cancel in either progress dialog and polled by the upload loop and the photo worker;
     * each upload clears it before starting.
     */
    boolean stopprocess;
    /**
     * One slot per list (0 music, 1 video, 2 photo, 3 document), filled with "1" or "2" and
     * returned to the caller under the "refresh" key; slots never set stay null.
     */
    String[] refresh = new String[4];


	   @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	      
	        //視窗名稱
	        setContentView(R.layout.setup_wirelesssite);
	        TextView tv = (TextView) findViewById(R.id.textView0);
	        tv.setText(R.string.local_name);
	        
	        //抓元件,换背景颜色
	        View mainLayout = findViewById(R.id.mainlayout);
	        mainLayout.setBackgroundColor(Color.GRAY);
	        
	        //listView
	        lstPerfer = (ListView)findViewById(R.id.lv_listView);
	        list = new ArrayList<HashMap<String, Object>>();     

	        
	        List<String> itemlist=new ArrayList<String>();
	        itemlist.add(getResources().getText(R.string.music_name).toString());
	        itemlist.add(getResources().getText(R.string.video_name).toString());
	        itemlist.add(getResources().getText(R.string.photo_name).toString());
	        itemlist.add(getResources().getText(R.string.document_name).toString());
	        itemlist.add(getResources().getText(R.string.photo_upload_name).toString());
	        
	        // Each row stores its own index as a string under "bitmap", which LocalListAdapter
	        // parses back to an int to choose the icon; "function" holds the label, and index 4 is
	        // the upload row.
	        for(int i=0;i<itemlist.size();i++){
	        	HashMap<String, Object> map = new HashMap<String, Object>();
	        	map.put("bitmap",Integer.toString(i));
	        	map.put("function", itemlist.get(i));
	        	list.add(map);
	        }
	           
	        adapter = new LocalListAdapter(this,list); 
	        lstPerfer.setAdapter(adapter);
	        lstPerfer.setOnItemClickListener(listener);
	        
	        intent = this.getIntent();
	        // Sets RESULT_OK with the unchanged launching intent up front, so the caller gets that
	        // result if the user leaves before any upload or child screen reports back.
	        this.setResult(RESULT_OK, intent);

	   }
	  
	   
	   public void onClick(View v) {
		   // The id is read but not used; list rows are handled by listener below.
		   v.getId();
	   }
	   
	   private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// When position is 4 and local is true, this block still runs: it clears both
				// album flags and matches no case, and the check below then sets local back to
				// true.
				if(local){
					local = false;
					photo_album = false;
					video_album=false;
					Intent intent=new Intent();
					switch(position){
					case 0:
						//music
						intent.setClass(LocalHome.this,LocalMusic.class);
					    startActivityForResult(intent, REQUEST_CODE);
						break;
					case 1:
						//video
						intent.setClass(LocalHome.this,LocalVideo.class);
					    startActivityForResult(intent, REQUEST_CODE);
						    break;	
					case 2:
						//photo
						intent.setClass(LocalHome.this,LocalListPhoto.class);
					    startActivityForResult(intent, REQUEST_CODE);
						    break;	
					case 3:
						//document
						intent.setClass(LocalHome.this,LocalDocument.class);
					    startActivityForResult(intent, REQUEST_CODE);
						    break;	
					}
				}
				
				// The upload row works whatever local is, and it sets local to true so rows 0 to 3
				// open again after the dialog.
				if(position==4){
					local = true;
					Dialog uploadtype = selectDialog(LocalHome.this);
					uploadtype.show();
				}
				
			
			}
			   
	   };    
	   
	   
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
   			
		    super.onActivityResult(requestCode, resultCode, data);  
		    // Any result lets the rows open a screen again. Results without data are otherwise
		    // ignored.
		    local = true;
		    if(data!=null){
		    if (requestCode == REQUEST_CODE) {
		    	
		        switch (resultCode) {
		        case RESULT_OK:
		        	
		        	
		        	// An upload marks the slot of its list: 1 (Video) after a video pick, 2 (Photo)
		        	// after a photo pick. In both cases the caller is given result code 5.
		        	if(video_album){
		        	  refresh[1] = "2";
	   		          Bundle mBundle = new Bundle();   
	   		          mBundle.putStringArray("refresh", refresh);        
	   		          intent.putExtras(mBundle);                
	   		          this.setResult(5, intent);        

		        		stopprocess = false;
		        		// The path is resolved before the dialog so its last segment can be shown;
		        		// for example "/sdcard/Movies/a.mp4" gives "a.mp4", which is also the name
		        		// used under the remote Video folder.
		        		final String filePath=getRealPathFromURI(data.getData());
		        		final String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
		    		    // Built before the worker starts, so the progress bar that uploadFile
		    		    // updates belongs to this dialog.
		    		    progressDialog = uploadDialog(LocalHome.this,R.string.msg_uploadnow,filename);
		    			progressDialog.show();
		    			
		    	        // The upload runs off the main thread because uploadFile does blocking
		    	        // socket I/O; a false result is reported only when not cancelled, while an
		    	        // exception is reported even after Cancel.
		    	        Thread mThread = new Thread(new Runnable() {				
		    			@Override
		    			public void run() {
		    				try{
		    				if(!uploadFile(filePath,"SkyShare/Video/"+filename)){
		    					if(!stopprocess){
		    					Message msg= new Message();
		    			        msg.what=0;
		    			        mainHandler.sendMessage(msg);	
		    					}
		    				}
		    				
		    				progressDialog.dismiss();
		    				}
		    				catch(Exception ioe)
		    				{
		    					ioe.printStackTrace();
		    					Message msg= new Message();
    			                msg.what=0;
    			                mainHandler.sendMessage(msg);
		    				}
		    			}
		    			});
		    	        mThread.start();
		        		
		        	}
		        	if(photo_album){
		        		
		        		refresh[2] = "1";
	   		          Bundle mBundle = new Bundle();   
	   		          mBundle.putStringArray("refresh", refresh);        
	   		          intent.putExtras(mBundle);                
	   		          this.setResult(5, intent);  
	   		          
	   		          progressDialog = processDialog(LocalHome.this,R.string.msg_uploadnow);
	   		          progressDialog.show();
	   		          final Uri uri =  data.getData();

	   		          stopprocess = false;
	   			      if (mBitmap != null) {
	   			            mBitmap.recycle();
	   			      }
		        	
		    	        // Decodes the picked image and re-encodes it as a full-quality PNG in the
		    	        // Temp folder, named by the current time as yyyy-MM-dd-HH-mm-ss.png. That
		    	        // file is uploaded under the Photo folder with the same name, since both
		    	        // names format the same Calendar instant.
		    	        Thread mThread = new Thread(new Runnable() {
		    	        InputStream in = null;				
		    			@Override
		    			public void run() {
		    				try{
		    					in = getContentResolver().openInputStream(uri);
		    					Bitmap bitmap = BitmapFactory.decodeStream(in);
		    					Calendar cal = Calendar.getInstance();
		    					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		    					// The Temp folder must already exist under external storage;
		    					// otherwise FileOutputStream throws and the failure message is
		    					// shown.
		    					uploadPath = Environment.getExternalStorageDirectory()+"/SkyShare/Temp/"+formatter.format(cal.getTime())+".png";
		    					FileOutputStream fout = new FileOutputStream(uploadPath,true);
		    					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
		    					fout.flush();
		    					fout.close();
		    					// A Cancel pressed while the image was being decoded or written
		    					// skips the upload entirely.
		    					if(!stopprocess){
			    					if(!uploadFile(uploadPath,"SkyShare/Photo/"+formatter.format(cal.getTime())+".png")){
			    						if(!stopprocess){
				    					   Message msg= new Message();
				    			           msg.what=0;
				    			           mainHandler.sendMessage(msg);
			    						}
			    				}
		    					}
		    					progressDialog.dismiss();
		    					
		    				}  					
		    				catch(Exception | OutOfMemoryError ioe)
		    			    {
		    					ioe.printStackTrace();
		    					Message msg= new Message();
    			                msg.what=0;
    			                mainHandler.sendMessage(msg);
		    			    }
		    				finally{
		    					try {
		    	                    // The temp PNG is deleted only when the input stream was
		    	                    // opened.
		    	                    if (in != null) {
		    	                        in.close();	
		    	                        try{
		    	        				File myFile=new File(uploadPath);
		    	        				myFile.delete();		    	                            
		    	        			}
		    	        			catch(Exception e)
		    	        			{
		    	        				e.printStackTrace();
		    	        			}
		    	                    }
		    	                } catch (IOException ioe) {
		    	                    ioe.printStackTrace();
		    	                }
		    				}
		    			}
		    			});
		    	        mThread.start();
		        	}
		            break;
		        case RESULT_MUSIC_OK:
		        case RESULT_DOCUMENT_OK:
		        case RESULT_VIDEO_OK:
		        case RESULT_PICTURE_OK:
	        		// Child result codes 1 to 4 map onto refresh slots 0 to 3; for example,
	        		// RESULT_PICTURE_OK (3) sets refresh[2] to "1", and the caller then gets
	        		// result code 5 with the whole array.
	        		refresh[resultCode-1] = "1";
		            Bundle mBundle = new Bundle();  
		            mBundle.putStringArray("refresh", refresh);              
		            intent.putExtras(mBundle);              
			        this.setResult(5, intent);
			        break;

		        }  
		    }  
		    }   

		}
	   
	   /**
	    * Resolves a content URI to a file path through the media DATA column. On any exception,
	    * such as a missing column or a null cursor, or an empty column, it falls back to the URI's
	    * own path.
	    */
	   public String getRealPathFromURI(Uri contentUri) {
		   String result;
		   try{
	    String [] proj={MediaStore.Images.Media.DATA};
	   // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
	   Cursor cursor = managedQuery(contentUri,proj,null,null,null);
	   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	   cursor.moveToFirst();
	   result = cursor.getString(column_index);
		   }
		   catch(Exception e){
			   result=contentUri.getPath();
		   }
	   if(result==null)
		   result=contentUri.getPath();
	   return result;
	}
	   
	   /**
	    * The positive button picks a photo and the negative button a video; each sets its album
	    * flag before launching the picker, because onActivityResult sees only the shared
	    * REQUEST_CODE.
	    */
	   public Dialog selectDialog(Context context) {
			 LayoutInflater inflater= LayoutInflater.from(this);
			 View textEntryView=inflater.inflate(R.layout.upload,null);
			 AlertDialog.Builder builder=new AlertDialog.Builder(context);
			 builder.setIcon(R.drawable.skyshare_logo);
			 builder.setTitle(R.string.msg_choice);
			 builder.setView(textEntryView);
			 builder.setPositiveButton(R.string.photo_name, new DialogInterface.OnClickListener(){
				 public void onClick(DialogInterface dialog, int whichButton){  	
					 	Intent intent=new Intent(); 
					 	photo_album=true;
			     	    intent.setType("image/*"); 
			     	    intent.setAction(Intent.ACTION_GET_CONTENT); 
			     	   
			     	    startActivityForResult(intent, REQUEST_CODE);   				 	
			 	
			      }
				 }); 
			 builder.setNegativeButton(R.string.video_name, new DialogInterface.OnClickListener(){
				 public void onClick(DialogInterface dialog,int whichButton){
					 	Intent intent=new Intent(); 
					 	video_album=true;
					    intent.setType("video/*"); 
					    intent.setAction(Intent.ACTION_GET_CONTENT); 
			     	   
			     	    startActivityForResult(intent, REQUEST_CODE);   	
				     }
			 });
			 return builder.create();
		 }
	   
	   /**
	    * Building this dialog replaces the progressbar field that uploadFile updates, so it must
	    * be created before the worker starts. setCancelable(false) stops back presses from closing
	    * it, so Cancel is the user's only way out and always sets stopprocess.
	    */
	   public Dialog processDialog(Context context,int displaycode){
			LayoutInflater inflater=LayoutInflater.from(this);
			View textEntryView = inflater.inflate(R.layout.progress_list, null);
			progressbar = (ProgressBar)textEntryView.findViewById(R.id.progressBar1);
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			builder.setIcon(R.drawable.skyshare_logo);
			builder.setTitle(displaycode);
			builder.setView(textEntryView);
			
			builder.setNegativeButton(R.string.msg_cancel,  
			new android.content.DialogInterface.OnClickListener() {  

			public void onClick(DialogInterface dialog,  
			int whichButton) {  
			stopprocess=true;
			}  
			});  
			builder.setCancelable(false);

			return builder.create();
		}
	   
	   /**
	    * Same as processDialog, but it also shows the file name as the message; it is used for
	    * video uploads.
	    */
	   public Dialog uploadDialog(Context context,int displaycode,String filename){
			LayoutInflater inflater=LayoutInflater.from(this);
			View textEntryView = inflater.inflate(R.layout.progress_list, null);
			progressbar = (ProgressBar)textEntryView.findViewById(R.id.progressBar1);
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			builder.setIcon(R.drawable.skyshare_logo);
			builder.setTitle(displaycode);
			builder.setMessage(filename);
			builder.setView(textEntryView);
			builder.setNegativeButton(R.string.msg_cancel,  
			new android.content.DialogInterface.OnClickListener() {  

			public void onClick(DialogInterface dialog,  
			int whichButton) {  
			stopprocess=true;
			}  
			});  
			builder.setCancelable(false);

			return builder.create();
		}
	   
	    /**
	     * Shows an alert whose title and message come from resources; OK only closes it, and the
	     * method is called from mainHandler on the main thread.
	     */
	    public void MessageBox(int title,int status) {
		   new AlertDialog.Builder(this) 
		    .setTitle(getResources().getText(title)) 
		    .setIcon(R.drawable.skyshare_logo)
		    .setMessage(status)
		    .setPositiveButton(R.string.msg_ok,
		    new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialoginterface, int i) {

			          }
			         }) .show();
	    }
	    
	    /**
	     * Sends one file on the fixed port: it connects with a 10 s timeout, sends "UploadFile",
	     * expects a reply starting with "OK", sends a 296-byte header, expects "OK" again, then
	     * streams the file. Returns true once any chunk is written, even if Cancel stops it later.
	     * Returns false when the file is missing (no connection is made), when either reply is not
	     * OK, when the file is empty, or on any exception, which also closes the socket.
	     */
	    public boolean uploadFile(String filePath,String uploadPath){
	        long readIndex=0;
	        long filelength;
	        long readLength;
	        boolean isUploadSuccessful=false;
	        byte[] tempbuf;
	        try{
			   File myFile=new File(filePath);
			   if(myFile.exists())
			   {			   
			   socket = new Socket();
			   InetSocketAddress isa = new InetSocketAddress(this.socketaddr,61908);
	           socket.connect(isa, 10000);
	           dis = new DataInputStream(socket.getInputStream());
	           dos = new DataOutputStream(socket.getOutputStream());
	           if(SendMessage("UploadFile"))
	           {
	         	  String ReceiveMsgStr = ReceiveBufMessage();
	        	  // ReceiveBufMessage returns "" after a read error, so regionMatches fails and a
	        	  // lost reply counts as a refusal.
	        	  if(ReceiveMsgStr.regionMatches(0,"OK",0,2))          //サーバから"OK"が受信
	        	  {
                 	    // Header layout: bytes 0-255 hold the remote path, 256-263 the file length
                 	    // and 264-295 the modification time text; unused bytes stay zero because
                 	    // new arrays are zero-filled.
                 	    byte[] buf =new byte[296];                  //sum=256+8+32
                 	    byte[] numbuf = new byte[256];
                 	    Arrays.fill(numbuf,(byte)0); 
                 	    numbuf = uploadPath.getBytes();                      //送信ファイル名
                 	    int i;
                 	    for(i=0; i<numbuf.length; i++)
                 	    	buf[i] = numbuf[i];
                 	    filelength = myFile.length();                              //取得ファイルサイズ
                 	    // The length goes little-endian, lowest byte first; for example, 300 bytes
                 	    // (0x12C) becomes 2C 01 00 00 00 00 00 00.
                 	    for(i=0; i<8; i++)
                 	    {
                 	    	numbuf[i] = (byte)((int)(filelength>>(i*8))&0xFF);
                 	    }
                 	    for(i=0; i<8; i++)
                 	    	buf[i+256] = numbuf[i];
                 	    Calendar cal = Calendar.getInstance();
                 	    long filetime = myFile.lastModified();
                 	    // The time text in this pattern is 19 characters, so it fills bytes
                 	    // 264-282 and leaves the rest of its 32-byte slot zero.
                 	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss");
                 	    cal.setTimeInMillis(filetime);
                 	    String FileTimeStr = formatter.format(cal.getTime());      //ファイルの時間を取得する
                 	    for(i=0; i< FileTimeStr.length(); i++)
                 	    	buf[i+264] = FileTimeStr.getBytes()[i];                        //ファイルの時間を文字列バッファに加える
                 	    if(SendByteMessage(buf,0,buf.length))                //byte[]型の文字列をサーバに送信
                 	    {
             		    	ReceiveMsgStr = ReceiveBufMessage();
          	        	    if(ReceiveMsgStr.regionMatches(0,"OK",0,2))       //サーバから"OK"が受信
          	        	    {  	            
          	        	    	readIndex = 0;
          	        	    	tempbuf = new byte[131072];
               	            	FileInputStream reader = new FileInputStream(filePath);
               	            	// Sends chunks of at most 131072 bytes and checks stopprocess
               	            	// before each one; for example, a 300000-byte file goes as 131072,
               	            	// 131072 and 37856, with progress 43, 87, then 100.
               	            	while(filelength-readIndex>0 && !stopprocess)                      //ファータ伝送
               	            	{          
               	            		if((filelength-readIndex) > 131072)
               	        	            readLength = 131072;
               	        	        else
               	        	        	readLength = filelength - readIndex;  //読み込むファイルの大きさ
               	            		int mediaLength=reader.read(tempbuf, 0, (int)readLength);
             		        	        if(mediaLength!=-1){
               	        		        if(!SendByteMessage(tempbuf,0,mediaLength))                 //データ送信
               	        		        	throw new IOException("the device took no more of the file");
               	        		        readIndex+=mediaLength;
               	        		        progressbar.setProgress((int) (100*readIndex/filelength));  
               	        		        isUploadSuccessful=true;
             		        	        }
             		        	        else{
             		        	        	// End of file before the expected length ends the loop
             		        	        	// instead of spinning on -1.
             		        	        	readIndex=filelength;
             		        	        }
               	            	}
       	                        reader.close(); 
          	                }	
                       	
                 	    }
                 	}
	           }
	           // Reached on success, refusal or cancel alike; the exception path closes the socket
	           // itself.
	           SocketClose();
			   }
			   
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
			   if(socket!=null){
				    SocketClose();
				    }
			   return false;
		   }
      return isUploadSuccessful;
	}
	    
	    /**
	     * Writes the command as raw bytes in the platform charset, with no terminator or length
	     * prefix, then flushes; returns false on an I/O failure.
	     */
	    public boolean SendMessage(String message) //サーバにメッセージを送る
	    {
 	       try
 	       {
        		   dos.write(message.getBytes());              //送信メッセージの配置
        		   dos.flush();                                         //バッファリソースのクーリング    
        		   return true;
        	 }
        	   catch(IOException e)
        	{
        		   e.printStackTrace();   
        		   return false;
        	}  
	    }
	    
	    /**
	     * Makes a single read of up to 16 chars; a shorter reply leaves the remaining chars as
	     * '\0' in the string, so callers test only its first two characters.
	     */
	    public String ReceiveBufMessage()
	    {
		    char []buf = new char[16];                         //メッセージの受信
		 	String message = "";
			BufferedReader in ;	
	 		try {
	 			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	 			in.read(buf);
				message = String.valueOf(buf);								
			} catch (IOException e) {
				e.printStackTrace();
			}
	        return message;
	    }
	    
	    /**
	     * Writes length bytes of message starting at index fileSize, then flushes; returns false
	     * on an I/O failure.
	     */
	    public boolean SendByteMessage(byte [] message,int fileSize,int length)       //byte[]型の文字列をサーバに送信
	    {
 	       try
        	{
        		   dos.write(message,fileSize,length);  
        		   dos.flush();      
        		   return true;
        	 }
        	   catch(IOException e)
        	{
        		   e.printStackTrace();  
        		   return false;
        	}  
	    }
	    
	    /**
	     * Closing the socket also closes dis and dos; returns false if close throws.
	     */
	    public boolean SocketClose()
	    {
	    	try
	 	    {
	 		     socket.close();
	 		     return true;
	 	    }
	 	    catch(IOException e){
	 		     e.printStackTrace();
	 		     return false;
	 	    }
	    }
	    
	    /**
	     * Result codes that the child screens return; each one minus one is its slot in refresh.
	     */
	    final static int RESULT_MUSIC_OK = 1;
	    final static int RESULT_VIDEO_OK = 2;
	    final static int RESULT_PICTURE_OK = 3;
	    final static int RESULT_DOCUMENT_OK = 4;
	    
	    /**
	     * Created during activity construction on the main thread, so handleMessage runs there and
	     * may show dialogs; what 0, posted by the upload workers on failure, is the only code
	     * handled.
	     */
	    private Handler mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                	MessageBox(R.string.msg_upload,R.string.msg_006);
                    break;
                }
            }
        };

}
