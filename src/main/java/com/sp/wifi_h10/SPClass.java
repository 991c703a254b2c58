/*
 * Speaks a request/reply protocol with a networked device over one TCP socket. Each SP_ method
 * writes a command name, then reads either a NUL-terminated text reply or a fixed-size binary
 * record, and maps the reply to a boolean or a numeric code. Binary records use little-endian
 * 4-byte ints and fixed-width NUL-padded strings, which the byte helpers pack and unpack; results
 * land in WirelessAPInfo, WirelessBridgeInfo, the WirelessSiteInfo list and the cached strings.
 * ClientSetup must succeed before any exchange, because it creates the socket and streams every
 * call shares. Replies carry no request tag, so exchanges must not interleave. Display dp/px
 * conversion and JPEG fetch-and-downscale helpers sit alongside.
 */
package com.sp.wifi_h10;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.net.SocketFactory;

public class SPClass extends Activity {
 /**
  * Numeric command ids paired by name with the s_ strings below; the SP_ methods send the strings,
  * not these ids.
  */
 public int RESTART = 1;
 public int SHUTDOWN = 2;
 public int RESET = 3;
 public int UPGRADE = 4;
 public int Get_WIRELESSINFO = 5;
 public int Set_WIRELESSINFO = 6;
 public int GETWIRELESSBRIDGESETTING = 7;
 public int SETWIRELESSBRIDGESETTING = 8;
 public int WIRELESSSITESURVEY = 9;
 public int GETWIRELESSSITE = 10;
 public int ENABLEWIRELESSBRIDGE = 11;
 public int DISABLEWIRELESSBRIDGE = 12;
 public int UPLOADFILE = 13;
 public int GETFIRMWAREVERSION = 14;
 public int PING = 15;
 public int GETWIRELESSCLIENTNUMBER = 16;
 public int GETSAMBASHARENAME = 17;
 public int SETSAMBASHARENAME = 18;
 public int DELETEFILE = 19;
 public int READFILE = 20;
 	
 /**
  * Command names go out as the raw bytes of the string, with no terminator or length prefix.
  */
 public String s_Restart = "System_Restart";
 public String s_Shutdown = "System_Shutdown";
 public String s_Reset = "System_Reset";
 public String s_Upgrade = "System_Upgrade";
 public String s_GetWirelessInfo = "GetWirelessAP_Setting";
 public String s_SetWirelessInfo = "SetWirelessAP_Setting";
 public String s_GetWirelessBridgeSetting = "GetWirelessBridge_Setting";
 public String s_SetWirelessBridgeSetting = "SetWirelessBridge_Setting";
 public String s_WirelessSiteSurvey = "WirelessSiteSurvey";
 public String s_GetWirelessSite = "GetWirelessSite";
 public String s_EnableWirelessBridge = "EnableWirelessBridge";
 public String s_DisableWirelessBridge = "DisableWirelessBridge";
 public String s_UploadFile = "UploadFile";
 public String s_GetFirmwareVersion = "GetFirmwareVersion";
 public String s_Ping = "Ping";
 public String s_GetWirelessClientNumber = "GetWirelessClientNumber";
 public String s_GetSambaShareName = "GetSambaShareName";
 public String s_SetSambaShareName = "SetSambaShareName";
 public String s_DeleteFile = "DeleteFile";
 public String s_ReadFile = "ReadFile"; 
 /**
  * Text results cached by SP_GetFirmwareVersion, SP_GetWirelessClientNumber and
  * SP_GetSambaShareName; SambaShareNameStr is also what SP_SetSambaShareName sends. Each starts
  * empty.
  */
 String FirmwareVersionStr = new String ();
 String ClientNumberStr = new String ();
 String SambaShareNameStr = new String ();
/**
 * Decoded records; the matching SP_Set methods serialize their current contents, so callers fill
 * these before a set call.
 */
public WirelessAP_Info WirelessAPInfo = new WirelessAP_Info();
public WirelessBridge_Info WirelessBridgeInfo = new WirelessBridge_Info();

 public boolean socketflag = false;
 /**
  * Site count from the last "Site number is" reply; after a successful SP_GetWirelessSite it
  * equals the size of WirelessSiteInfo.
  */
 public int WirelessSiteAmount = 0;
 public List<WirelessSite_Info> WirelessSiteInfo = new ArrayList<WirelessSite_Info>();
 
 public boolean getSocketflag()
 {
	 return socketflag;
 }  
 public void setSocketflag(boolean socketflag)
 {
	 this.socketflag = socketflag;
 }
 public int getWirelessSiteAmount()
 {
	 return WirelessSiteAmount;
 }  
 public void setWirelessSiteAmount(int wirelessSiteAmount)
 {
	 WirelessSiteAmount = wirelessSiteAmount;
 }
 
  /**
   * Multiplies by screen density and adds 0.5 before truncating, which rounds positive values to
   * nearest: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
   */
  public int dip2px(Context context, float dpValue) 
 {
     final float scale = context.getResources().getDisplayMetrics().density;
     return (int) (dpValue * scale + 0.5f);
 }
 /**
  * Inverse of dip2px with the same rounding: 28 px at density 2.75 gives 10.18 + 0.5, truncated to
  * 10 dp.
  */
 public int px2dip(Context context, float pxValue)
 {
     final float scale = context.getResources().getDisplayMetrics().density;
     return (int) (pxValue / scale + 0.5f);
 }
 
 
 /**
  * Connection state shared by every send and receive; null until ClientSetup runs.
  */
 Socket socket;
 DataInputStream dis;
 DataOutputStream dos;
 /**
  * Host comes from the "device.address" system property, with a built-in default when it is unset.
  */
 private final String socketaddr=System.getProperty("device.address", "192.168.49.73");	
	
 /**
  * Connects to the fixed port with a 10-second connect timeout and wraps both socket streams; any
  * I/O failure is printed and reported as false.
  */
 public boolean ClientSetup()
 {
	try {
		socket =SocketFactory.getDefault().createSocket();
		SocketAddress remoteaddr = new InetSocketAddress(socketaddr,61908); 
		socket.connect(remoteaddr, 10000);
		dis = new DataInputStream(socket.getInputStream());
		dos = new DataOutputStream(socket.getOutputStream());	
		return true;
	} catch (IOException ioe){
		ioe.printStackTrace();
		return false;
	 }
 }
 /**
  * Encodes with the platform default charset and flushes at once so the device sees the command
  * without waiting for more output.
  */
 public boolean SendMessage(String msg)
 {
	 try {
		dos.write(msg.getBytes());
		dos.flush();
		return true;
	} catch (IOException e) {
		e.printStackTrace();
		return false;
	}
 }
 
 /**
  * Sends len bytes starting at off, flushed immediately; used for binary records and file data.
  */
 public boolean SendByteMessage(byte[] buf,int off,int len)
 {
	 try {
		dos.write(buf,off,len);
		dos.flush();
		return true;
	} catch (IOException e) {
		e.printStackTrace();
		return false;
	}
 }

 /**
  * One read of up to 128 chars; the text before the first NUL is the reply. The array starts
  * zeroed, so a short read such as "OK" with no NUL still stops at index 2 and yields "OK". Only a
  * full 128-char read with no NUL, or an I/O error, gives "".
  */
 public String ReceiveStrMessage()
 {
		int sizeMax = 128;
	 	String ReceiveMsgStr = "";
	    char[] buffer = new char[sizeMax];
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			in.read(buffer);
			for (int i = 0; i<sizeMax;i++)
			{
				if(buffer[i] == 0x00)
				{
					ReceiveMsgStr = String.valueOf(buffer,0,i);
					break;  //only extract 0-i of the string
				}
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ReceiveMsgStr;
		
 }
 
 /**
  * Reads a binary record of bufSize bytes, one char per byte (ISO-8859-1), so that getBytes with
  * the same charset gives the bytes back. A record cut short by the connection gives "".
  */
 public String ReceiveBufMessage(int bufSize)
 {
	 	String ReceiveMsgStr = "";
	    byte[] line = new byte[bufSize];
		try {
			// readFully blocks until all bufSize bytes arrive; an early end of stream throws
			// EOFException, an IOException, so the caller gets "".
			dis.readFully(line);
			ReceiveMsgStr = new String(line, StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ReceiveMsgStr;
		
 }
 
 /**
  * Closing the socket also closes dis and dos; ClientSetup is needed before any further exchange.
  */
 public boolean SocketClose()
 {
	 try {
		socket.close();
		return true;
	} catch (IOException e) {
		e.printStackTrace();
		return false;
	}
 }
 
 /**
  * Little-endian: byte Start is the lowest 8 bits. Bytes 01 02 00 00 give 0x0201 = 513; a top byte
  * of 0x80 makes the result negative. Start+3 must lie inside the array.
  */
 public int ByteArrayToInt(byte[] bArray,int Start)
 {
	 int Data = 0;
	
	 for (int i = 0; i < 4; i++)
	 {
	  Data += (bArray[i + Start] & 0x000000FF) << (8 * i);
	  //转换为int时&0x000000FF的目的在于将高于8bit的内容消去
	  //<<(8*i)表示的是从低到高相应8位的数据（与开始位置无关）
	 }	
	return Data;
 }
 
 /**
  * Scans at most Len bytes for a NUL, then decodes only the bytes before it with the platform
  * default charset. "abc" followed by a NUL in a 32-byte field gives "abc"; a field with no NUL is
  * decoded in full.
  */
 public String ByteArrayToString(byte[] bArray,int Start,int Len)
 {
	 String ReceiveMsgStr = "";
     int i = 0;
	 for (i = 0; i < Len; i++)
	 {
		if(bArray[i+Start] == 0x00)
		{
			break;
		}
	 }
	  
	 byte[] temp = new byte[i];
	 for (int j = 0; j < i; j++)
	 {
	  temp[j] = bArray[j+Start];
	 }            	
	 ReceiveMsgStr = new String(temp);
	 
	return ReceiveMsgStr;
 }
 /**
  * Inverse of ByteArrayToInt: 513 becomes {0x01, 0x02, 0x00, 0x00}, low byte first.
  */
 public byte[] IntToByte(int input)
 {
  byte[] a = new byte[4];
 
  a[3] = (byte)((input >>> 24) & 0xFF); 
  a[2] = (byte)((input >>> 16) & 0xFF); 
  a[1] = (byte)((input >>> 8)  & 0xFF); 
  a[0] = (byte)((input >>> 0)  & 0xFF); 

  return a;
 }
 
 /**
  * Eight-byte little-endian form, low byte at index 0; used for the file length in the upload
  * header.
  */
 public byte[] LongToByte(long a)
 {
  byte[] bt=new byte[8];
  for (int i=0;i<8;i++)
  {
   bt[i]=(byte)(a>>(i*8)&0XFF);    
  }
  return bt;
 }
  
 
 /**
  * True only when the reply begins with "OK"; regionMatches is false for a reply shorter than two
  * chars, so an empty reply from a failed read gives false.
  */
 public boolean SP_RestartSystem()
 {
	String ReceiveMsgStr = "";
	boolean ErrCode = false;
	SendMessage(s_Restart);
	ReceiveMsgStr = ReceiveStrMessage();
	if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	{	
		ErrCode = true;
	}
	return ErrCode;
 }
 
 public boolean SP_ShutdownSystem()
 {
	String ReceiveMsgStr = "";
	boolean ErrCode = false;
	SendMessage(s_Shutdown);
	ReceiveMsgStr = ReceiveStrMessage();
	if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	{	
		ErrCode = true;
	}
	return ErrCode;
 }
 
 public boolean SP_ResetSystem()
 {
	String ReceiveMsgStr = "";
	boolean ErrCode = false;
	SendMessage(s_Reset);
	ReceiveMsgStr = ReceiveStrMessage();
	if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	{	
		ErrCode = true;
	}
	return ErrCode;
 }
 /**
  * Returns 0 for "OK", 2 for "Invalid Firmware", and 1 for "No Firmware" or any other reply, empty
  * included.
  */
 public int SP_UpgradeSystem()
 {
	 String ReceiveMsgStr = "";
	 int ErrCode = 0;
	 SendMessage(s_Upgrade);	
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(!ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	 {	
		 if(ReceiveMsgStr.regionMatches(0, "No Firmware", 0, 11))
		 {
			 ErrCode = 1;
		 }
		 else if (ReceiveMsgStr.regionMatches(0, "Invalid Firmware", 0, 16))
		 {
			 ErrCode = 2;			 
		 }
		 else
		 {
			 ErrCode = 1;
		 }
	}
	 return ErrCode;
 }

 public boolean SP_PingDevice()
 {
	 String ReceiveMsgStr = "";
	 boolean Flag = false;
	 SendMessage(s_Ping);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	 {	
		 Flag = true;
	 }	 
	 return Flag;
 }
 
 /**
  * Reads a 120-byte record: enable at 0, mode at 4, SSID in 32 bytes at 8, security type at 40,
  * encryption type at 44, key in 64 bytes at 48, channel at 112, channel width at 116. The length
  * check rejects the "" that a cut-short read gives. The ISO-8859-1 round trip restores the exact
  * bytes.
  */
 public boolean SP_GetWirelessAP()
 {
	 String ReceiveMsgStr = "";
	 boolean ErrCode = false;
	 int Data = 0;
	 String StrData;
	 SendMessage(s_GetWirelessInfo);
	 ReceiveMsgStr = ReceiveBufMessage(120); //receive 120 bytes
	 if(ReceiveMsgStr.length() == 120)
	 {
	  
		byte[] revbytetem = ReceiveMsgStr.getBytes(StandardCharsets.ISO_8859_1);
		Data = ByteArrayToInt(revbytetem,0);
		WirelessAPInfo.setWirelessEnable(Data);
		
		Data = ByteArrayToInt(revbytetem,4);
		WirelessAPInfo.setWirelessMode(Data);		
			
		StrData = ByteArrayToString(revbytetem,8,32);
		WirelessAPInfo.setSSID(StrData);		
		
		Data = ByteArrayToInt(revbytetem,40);
		WirelessAPInfo.setSecurityType(Data);
		
		Data = ByteArrayToInt(revbytetem,44);
		WirelessAPInfo.setEncryptionType(Data);
		
		StrData = ByteArrayToString(revbytetem,48,64);
		WirelessAPInfo.setSecurityKey(StrData);		
		
		Data = ByteArrayToInt(revbytetem,112);
		WirelessAPInfo.setChannel(Data);
		
		Data = ByteArrayToInt(revbytetem,116);
		WirelessAPInfo.setChannelWidth(Data);
			
		
		// The "OK" acknowledgement goes out only after a complete record; a short read sends
		// nothing back.
		SendMessage("OK");
		ErrCode = true;	
		 
	 }
	 return ErrCode;
 }
 
 /**
  * Two-step exchange: the device must answer "OK" to the request before the 120-byte record, in
  * the same layout SP_GetWirelessAP reads, is sent. The final reply gives 0 for OK, 1 for
  * Error(001), 2 for Error(002), and 3 for any other reply or a refused request.
  */
 public int SP_SetWirelessAP()
 {
	String ReceiveMsgStr = "";
	int ErrCode = 0; //0:ok 1:Error(001) 2:Error(002) 3:other
	SendMessage(s_SetWirelessInfo);
	ReceiveMsgStr = ReceiveStrMessage();
	if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))	
	{	
	 int Off = 0;
	 // New Java arrays are zero-filled, so SSID and key bytes shorter than their fields end up
	 // NUL-padded, as ByteArrayToString expects on the other side.
	 byte[] sendbytetem = new byte[0x78]; //120
	 byte[] temprecbyte = new byte[64];
	 Arrays.fill(temprecbyte,(byte)0);
	 //wirelessenable
	 temprecbyte = IntToByte(WirelessAPInfo.getWirelessEnable());
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off+i] = temprecbyte[i];
	 }
	 Off += 4; //=4
	 
	 //wirelessmode
	 temprecbyte = IntToByte(WirelessAPInfo.getWirelessMode());
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off+i] = temprecbyte[i];
	 }
	 Off += 4; //=8

	 
	 //ssid
	 temprecbyte = WirelessAPInfo.getSSID();
	 // getSSID must yield at most 32 bytes to stay inside its field; longer input spills into the
	 // security and encryption fields that follow.
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off + i] = temprecbyte[i];
	 }
	 Off += 32; //=40
	 
	 //securitytype
	 temprecbyte = IntToByte(WirelessAPInfo.getSecurityType());
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off +i] = temprecbyte[i];
	 }
	 Off += 4; //=44
	 
	 //encryptiontype
	 temprecbyte = IntToByte(WirelessAPInfo.getEncryptionType());
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off +i] = temprecbyte[i];
	 }
	 Off += 4; //=48

	 
	 //securitykey
	 temprecbyte = WirelessAPInfo.getSecurityKey();
	 // The key field holds 64 bytes; getSecurityKey must not return more.
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off+i] = temprecbyte[i];
	 }
	 Off += 64; //=112
	 
	 //channel
	 temprecbyte = IntToByte(WirelessAPInfo.getChannel());
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off + i] = temprecbyte[i];
	 }
	 Off += 4; //=116

	 //channelwidth
	 temprecbyte = IntToByte(WirelessAPInfo.getChannelWidth());
	 for (int i = 0; i < 4; i++)
	 {
		 sendbytetem[Off + i] = temprecbyte[i]; 
	 }
	 Off += 4; //=120

		
	 SendByteMessage(sendbytetem,0,120);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))	
	 {	
		ErrCode = 0; 
	 }	
	 else if(ReceiveMsgStr.regionMatches(0, "Error(001)", 0, 10)) //match the first 10 chars
	 {
		ErrCode = 1;
	 }
	 else if(ReceiveMsgStr.regionMatches(0, "Error(002)", 0, 10))
	 {
			ErrCode = 2;
	 }
	 else 
	 {
		ErrCode = 3;
	 }
	}
	else
	{
		ErrCode = 3;
	}
	return ErrCode;
 }
 
  
 /**
  * Reads a 162-byte record: enable at 0, connection at 4, SSID in 32 bytes at 8, security type at
  * 40, encryption type at 44, key in 64 bytes at 48, channel at 112, signal level at 116, WEP
  * authentication type at 120, WEP key number at 124, WEP encryption length at 128, WEP key in 26
  * bytes at 132, WEP key type at 158, ending at byte 161.
  */
 public boolean SP_GetWirelessBridgeSetting()
 {
	 String ReceiveMsgStr = "";
	 boolean ErrCode = false;
	 int Data = 0;
	 String StrData;
	 SendMessage(s_GetWirelessBridgeSetting);
	 ReceiveMsgStr = ReceiveBufMessage(162); //receive 162 bytes
	 if(ReceiveMsgStr.length() == 162)
	 {
	  
		byte[] revbytetem = ReceiveMsgStr.getBytes(StandardCharsets.ISO_8859_1);
		Data = ByteArrayToInt(revbytetem,0);
		WirelessBridgeInfo.setWirelessBridgeEnable(Data);
		
		Data = ByteArrayToInt(revbytetem,4);
		WirelessBridgeInfo.setWirelessBridgeConnection(Data);		
			
		StrData = ByteArrayToString(revbytetem,8,32);
		WirelessBridgeInfo.setSSID(StrData);		
		
		Data = ByteArrayToInt(revbytetem,40);
		WirelessBridgeInfo.setSecurityType(Data);
		
		Data = ByteArrayToInt(revbytetem,44);
		WirelessBridgeInfo.setEncryptionType(Data);
		
		StrData = ByteArrayToString(revbytetem,48,64);
		WirelessBridgeInfo.setSecurityKey(StrData);		
		
		Data = ByteArrayToInt(revbytetem,112);
		WirelessBridgeInfo.setChannel(Data);
		
		Data = ByteArrayToInt(revbytetem,116);
		WirelessBridgeInfo.setSignalLevel(Data);
		
		Data = ByteArrayToInt(revbytetem,120);
		WirelessBridgeInfo.setWepAuthenticationType(Data);
		
		Data = ByteArrayToInt(revbytetem,124);
		WirelessBridgeInfo.setWepKeyNumber(Data);
		
		Data = ByteArrayToInt(revbytetem,128);
		WirelessBridgeInfo.setWepEncryptionLength(Data);
		
		StrData = ByteArrayToString(revbytetem,132,26);
		WirelessBridgeInfo.setWepKey(StrData);	

		Data = ByteArrayToInt(revbytetem,158);
		WirelessBridgeInfo.setWepKeyType(Data);
		
		SendMessage("OK");
		ErrCode = true;	
		 
	 }
	 return ErrCode;
 }
 
 /**
  * Sends a 150-byte record laid out differently from the one SP_GetWirelessBridgeSetting reads:
  * SSID in 32 bytes at 0, security type at 32, encryption type at 36, key in 64 bytes at 40,
  * channel at 104, and zeros from 108 to 149. Returns 0 for OK, 20 to 22 for Error(020) to
  * Error(022), 1 for other replies and 2 if the request is refused.
  */
 public int SP_SetWirelessBridgeSetting()
 {
	String ReceiveMsgStr = "";
	int ErrCode = 0; //0:ok 20-22:device errors 1:other reply 2:request refused
	SendMessage(s_SetWirelessBridgeSetting);
	ReceiveMsgStr = ReceiveStrMessage();
	if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))	
	{	
	 int Off = 0;
	 byte[] sendbytetem = new byte[0x96]; //150
	 byte[] temprecbyte = new byte[64];
	 Arrays.fill(temprecbyte,(byte)0);
	 Arrays.fill(sendbytetem,(byte)0);

	 //ssid
	 temprecbyte = WirelessBridgeInfo.getSSID();
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 // Off is still 0 here, so writing at i places the SSID at the start of the record.
		 sendbytetem[i] = temprecbyte[i];
	 }
	 Off += 32; //=32
	 
	 //securitytype
	 if(WirelessBridgeInfo.getSecurityType() != 4)
	 {
		 temprecbyte = IntToByte(WirelessBridgeInfo.getSecurityType());
	 }
	 else //security type 4 is sent as 3
	 {
		 temprecbyte = IntToByte(3);
	 }

	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off +i] = temprecbyte[i];
	 }
	 Off += 4; //=36
	 
	 //encryptiontype
	 if(WirelessBridgeInfo.getEncryptionType() != 0)
	 {
		 temprecbyte = IntToByte(WirelessBridgeInfo.getEncryptionType());
	 }
	 else //encryption type 0 is sent as 2
	 {
		 temprecbyte = IntToByte(2);
	 }
	 
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off +i] = temprecbyte[i];
	 }
	 Off += 4; //=40

	 
	 //securitykey
	 temprecbyte = WirelessBridgeInfo.getSecurityKey();
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off+i] = temprecbyte[i];
	 }
	 Off += 64; //=104
	 
	 //channel
	 temprecbyte = IntToByte(WirelessBridgeInfo.getChannel());
	 
	 for (int i = 0; i < temprecbyte.length; i++)
	 {
		 sendbytetem[Off + i] = temprecbyte[i];
	 }
	 Off += 4; //=108		
	 // All 150 bytes go out; the Arrays.fill above keeps the unused tail at zero.
	 SendByteMessage(sendbytetem,0,150);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))	
	 {	
		ErrCode = 0; 
	 }	
	 else if(ReceiveMsgStr.regionMatches(0, "Error(020)", 0, 10)) //match the first 10 chars
	 {
		ErrCode = 20;
	 }
	 else if(ReceiveMsgStr.regionMatches(0, "Error(021)", 0, 10))
	 {
			ErrCode = 21;
	 }
	 else if(ReceiveMsgStr.regionMatches(0, "Error(022)", 0, 10))
	 {
			ErrCode = 22;
	 }
	 else
	 {
		ErrCode = 1;
	 }
	}
	else
	{
		ErrCode = 2;
	}
	return ErrCode;
 }
 
 /**
  * Expects "Site number is N", replies "ACK", then reads N records of 44 bytes each: SSID in 32
  * bytes, then security type, encryption type and channel as 4-byte ints. For N = 3 it reads 132
  * bytes and site 2 starts at offset 88. Error(010) and other replies return false with the list
  * untouched.
  */
 public boolean SP_GetWirelessSite()
 {
	 String ReceiveMsgStr = "";
	 boolean ErrCode = false;
	 int Data = 0;
	 String StrData = "";
	 SendMessage(s_GetWirelessSite);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "Site number is ", 0, 15))
	 {
		// Integer.parseInt does not trim, so a trailing space or newline after the number makes it
		// throw and the call fails.
		String AmountStr = ReceiveMsgStr.substring(15, ReceiveMsgStr.length());
		int SiteAmount;
		try {
			SiteAmount = Integer.parseInt(AmountStr);
		} catch (NumberFormatException e) {
			return ErrCode;
		}
		// Capping N at Integer.MAX_VALUE / 44 keeps N*44 from overflowing int.
		if(SiteAmount < 0 || SiteAmount > Integer.MAX_VALUE / 44)
		{
			return ErrCode;
		}
		// The count is stored before the data arrives, so if the read below fails the count can
		// differ from the list size.
		setWirelessSiteAmount(SiteAmount);
		// Each scan replaces the sites of the one before, so index i is this scan's site i.
		WirelessSiteInfo.clear();
		SendMessage("ACK");
		byte[] revbytetem;
		try {
			revbytetem = ReceiveBufMessage(SiteAmount*44).getBytes(StandardCharsets.ISO_8859_1);
		} catch (OutOfMemoryError e) {
			return ErrCode;
		}
		// A failed readFully gives "", so this catches a record cut short by the connection.
		if(revbytetem.length < SiteAmount*44)
		{
			return ErrCode;
		}
		int offset = 0;
	    for(int i = 0;i < getWirelessSiteAmount();i++)
	    {
			WirelessSite_Info SiteInfo = new WirelessSite_Info();			
			StrData = ByteArrayToString(revbytetem,offset,32);
			SiteInfo.setSSID(StrData);	
			offset += 32;
			Data = ByteArrayToInt(revbytetem,offset);
			SiteInfo.setSecurityType(Data);
			offset += 4;
			Data = ByteArrayToInt(revbytetem,offset);
			// Encryption type 0 is stored as 2, the same mapping SP_SetWirelessBridgeSetting
			// applies when sending.
			if(Data == 0)
			{
				Data = 2;
			}
			SiteInfo.setEncryptionType(Data);
			offset += 4;
			Data = ByteArrayToInt(revbytetem,offset);
			SiteInfo.setChannel(Data);
			offset += 4; //44 bytes per site
			WirelessSiteInfo.add(SiteInfo);
	    }
		
		SendMessage("OK");
		ErrCode = true;		
	 }
	 else if(ReceiveMsgStr.regionMatches(0, "Error(010)", 0, 10))
	 {		
		
	 }
	 return ErrCode;
 }
 public List<WirelessSite_Info> getWirelessSiteInfo()
 {
	 return WirelessSiteInfo;
 }
 public void setWirelessSiteInfo(List<WirelessSite_Info> WirelessSiteInfo)
 {
	 this.WirelessSiteInfo = WirelessSiteInfo;
 }
 
 /**
  * Only reports whether the device accepted the survey; the site list itself is read by
  * SP_GetWirelessSite.
  */
 public boolean SP_WirelessSiteSurvey()
 {
	 String ReceiveMsgStr = "";
	 boolean Flag = false;
	 SendMessage(s_WirelessSiteSurvey);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	 {	
		Flag = true;
	 }	 
	 return Flag;
 }
 
 /**
  * Error(030) and any other reply both give false.
  */
 public boolean SP_EnableWirelessBridge()
 {
	 String ReceiveMsgStr = "";
	 boolean Flag = false;
	 SendMessage(s_EnableWirelessBridge);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	 {	
		Flag = true;
	 }
	 else if(ReceiveMsgStr.regionMatches(0, "Error(030)", 0, 10))
	 {	
	 }
	 return Flag;
 }
 
 /**
  * Error(040) and any other reply both give false.
  */
 public boolean SP_DisableWirelessBridge()
 {
	 String ReceiveMsgStr = "";
	 boolean Flag = false;
	 SendMessage(s_DisableWirelessBridge);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	 {	
		Flag = true;
	 }
	 else if(ReceiveMsgStr.regionMatches(0, "Error(040)", 0, 10))
	 {	
	 }
	 return Flag;
 }
 
 /**
  * Any non-empty reply is taken verbatim as the version text, an error text included.
  */
 public boolean SP_GetFirmwareVersion()
 {
	 String ReceiveMsgStr = "";
	 boolean ErrCode = false;
	 SendMessage(s_GetFirmwareVersion);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.length()!= 0)
	 {	
		setFirmwareVersionStr(ReceiveMsgStr);
		SendMessage("OK");
		ErrCode = true;
	 }
	 return ErrCode;
 }
 public String getFirmwareVersionStr()
 {
	 return FirmwareVersionStr;
 }
 public void setFirmwareVersionStr(String FirmwareVersionStr)
 {
	 this.FirmwareVersionStr = FirmwareVersionStr;
 }
 /**
  * Takes the text between "Client number is " and the last '\n': "Client number is 3\n" gives "3".
  * A reply with no '\n' makes lastIndexOf return -1, and substring then throws
  * StringIndexOutOfBoundsException.
  */
 public boolean SP_GetWirelessClientNumber()
 {
	 String ReceiveMsgStr = "";
	 boolean ErrCode = false;
	 SendMessage(s_GetWirelessClientNumber);
	 ReceiveMsgStr = ReceiveStrMessage();
	 
	 if(ReceiveMsgStr.regionMatches(0, "Client number is ", 0, 17))
	 {		
		String AmountStr = ReceiveMsgStr.substring(17, ReceiveMsgStr.lastIndexOf('\n'));
		setClientNumberStr(AmountStr);
		SendMessage("OK");
		ErrCode = true;
	 }
	 return ErrCode;
 }
 public String getClientNumberStr()
 {
	 return ClientNumberStr;
 }
 public void setClientNumberStr(String ClientNumberStr)
 {
	 this.ClientNumberStr = ClientNumberStr;
 }
 
 /**
  * Like SP_GetFirmwareVersion, any non-empty reply is stored as the share name.
  */
 public boolean SP_GetSambaShareName()
 {
	 String ReceiveMsgStr = "";
	 boolean ErrCode = false;
	 SendMessage(s_GetSambaShareName);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.length()!= 0)
	 {	
		setSambaShareNameStr(ReceiveMsgStr);
		SendMessage("OK");
		ErrCode = true;
	 }
	 return ErrCode;
 }
 
 /**
  * After the device's "OK", sends the cached name and then "OK" as two writes with no separator,
  * and returns true without reading a final reply.
  */
 public boolean SP_SetSambaShareName()
 {
	 String ReceiveMsgStr = "";
	 boolean Flag = false;
	 SendMessage(s_SetSambaShareName);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	 {	
		SendMessage(getSambaShareNameStr());
		SendMessage("OK");
		Flag = true;
	 }
	 return Flag;
 }
 
 public String getSambaShareNameStr()
 {
	 return SambaShareNameStr;
 }
 public void setSambaShareNameStr(String SambaShareNameStr)
 {
	 this.SambaShareNameStr = SambaShareNameStr;
 }

 /**
  * Returns 0 on success and 50 when the device rejects the header. Error(051) and Error(052) after
  * the data give 51 and 52, and any other reply, or a source file that can't be read, gives 1.
  */
 public int SP_UploadFile(String SourcePath,String TargetPath)
 {
	 String ReceiveMsgStr = "";
	 int Flag = 0;
	 SendMessage(s_UploadFile);
	 ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	 {	
		File file =new File(SourcePath);
		
		// A 296-byte header: target path NUL-padded in 256 bytes at 0, file length as 8
		// little-endian bytes at 256, and the modification time as 19 chars at 264. The remaining
		// bytes stay zero.
		byte[] sendbytetem = new byte[0x128]; //296
		byte[] temprecbyte=new byte[256];
		Arrays.fill(temprecbyte,(byte) 0);
		 int Off = 0;
		
		// The target path's bytes in the default charset must fit in 256, or the copy overruns
		// into the length field.
		temprecbyte = TargetPath.getBytes();
		for (int i = 0; i < temprecbyte.length; i++)
		{
			sendbytetem[Off + i] = temprecbyte[i];
		}
		Off += 256; //=256
		
		Arrays.fill(temprecbyte,(byte) 0);
		// File.length gives 0 for a missing file, so the header is still sent; the FileInputStream
		// below then fails and the call returns 1.
		long filelength = file.length();
		temprecbyte = LongToByte(filelength);
		for (int i = 0; i < temprecbyte.length; i++)
		{
			sendbytetem[Off + i] = temprecbyte[i];
		}
		Off += 8; //=264
		
		Calendar cal = Calendar.getInstance();
		long filetime = file.lastModified();
		// Formats in the device's default time zone; the result is always 19 chars, such as
		// 2000/01/31/23:59:59.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss");
		cal.setTimeInMillis(filetime);
		String FileTimeStr = formatter.format(cal.getTime()); //19 bytes
		for (int i = 0; i < FileTimeStr.length(); i++)
		{
			sendbytetem[Off + i] = FileTimeStr.getBytes()[i];
		}
	
		SendByteMessage(sendbytetem,0,296);
		ReceiveMsgStr = ReceiveStrMessage();
		if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
		{
			try {
				byte[] pkg=new byte[1024*1024];
				FileInputStream reader=new FileInputStream(SourcePath);	
				int readIndex;
				int len = 0;
				// While 500 KiB or more remain, each read takes up to 1 MiB and sends what
				// arrived. Once less than 500 KiB remain, the rest is read in one go, sent, and
				// the loop ends. A 1,258,291-byte file goes as 1,048,576 bytes, then 209,715.
				while(filelength - len > 0)
				{
					if((filelength - len)<500*1024)
					{
						readIndex=reader.read(pkg,0,(int) (filelength - len));
						if(readIndex != -1)
						{
							reader.close();
							SendByteMessage(pkg,0,(int) (filelength - len));
							break;
						}					
					}
					else
					{
						readIndex=reader.read(pkg,0,1024*1024);
					    if(readIndex != -1)
					    {
					    	SendByteMessage(pkg,0,readIndex);
					   	    len += readIndex;
					    }
					}
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return 1;
			} catch (IOException e) {
				e.printStackTrace();
				return 1;
			}

		    // The device's verdict on the whole transfer arrives only after the last data bytes.
		    ReceiveMsgStr = ReceiveStrMessage();
		    if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	        {			

		        Flag = 0;			
	        }
		    else if(ReceiveMsgStr.regionMatches(0, "Error(051)", 0, 10))
	        {
		        Flag = 51;	
	        }
		    else if(ReceiveMsgStr.regionMatches(0, "Error(052)", 0, 10))
	        {
		        Flag = 52;	
	        }
		    else
		    {
		        Flag = 1;
		    }
		}
		else if(ReceiveMsgStr.regionMatches(0, "Error(050)", 0, 10))
		{
			Flag = 50;
		}
		else
		{
	        Flag = 1;	
		}
	 }
	 else
	 {
		Flag = 1;	 
	 }
	 return Flag;
 }
 
 /**
  * Sends the path after the device's "OK". Returns 0 for OK, 61 to 63 for Error(061) to
  * Error(063), and 1 for any other reply or a refused request.
  */
 public int SP_DeleteFile(String TargetPath)
 {
	 String ReceiveMsgStr = "";
	 int Flag = 0;
	 SendMessage(s_DeleteFile);
     ReceiveMsgStr = ReceiveStrMessage();
	 if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
	 {	
		SendMessage(TargetPath);
        ReceiveMsgStr = ReceiveStrMessage();
   		if(ReceiveMsgStr.regionMatches(0, "OK", 0, 2))
        {			

	        Flag = 0;			
        }
		else if(ReceiveMsgStr.regionMatches(0, "Error(061)", 0, 10))
	    {
		    Flag = 61;	
        }
	    else if(ReceiveMsgStr.regionMatches(0, "Error(062)", 0, 10))
        {
	        Flag = 62;	
        }
	    else if(ReceiveMsgStr.regionMatches(0, "Error(063)", 0, 10))
        {
	        Flag = 63;	
        }
	    else
	    {
	        Flag = 1;
	    }
	 }
	 else
	 {
		Flag = 1;	 
	 }
	 return Flag;
 }
 
 /**
  * Gives a list holding the external storage root when storage is mounted, otherwise an empty
  * list.
  */
 public List<String> getSDPath()
 { 
 	 List<String> SdDir = new ArrayList<String>();
     boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
     
     if(sdCardExist)
     {                               
         String Str = Environment.getExternalStorageDirectory().toString();//获取根目录
         SdDir.add(Str);       
     }  
    
     return SdDir;                 
 }
  
 /**
  * Creates the directory and any missing parent directories when the path does not exist.
  */
 public void isExist(String path)
 {
   File file=new File(path);
   
   if(!file.exists()){
     //如果文件夹不存在，则创建新的的文件夹
     file.mkdirs();
   }
 }
 
	/**
	 * Downloads SourcePath to a fixed temporary file, then scales that file into TargetPath. Every
	 * call overwrites the same temp file, so calls must not overlap. A malformed URL or an I/O
	 * failure returns false.
	 */
	boolean CreateCompressUrlPhoto(int ViewHeight,int ViewWidth,String SourcePath,String TargetPath)
	{//原图路径 生成图路径   				
		HttpURLConnection conn=null;
		try{//URL服务器地址
			URL myFileUrl=new URL(SourcePath);
			conn=(HttpURLConnection)myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(3*1000);//设置网络连接超时时间 3 seconds
			conn.connect();
			InputStream is=conn.getInputStream();
			
			byte[] data = new byte[1024];
			int len = 0;
			// The SkyShare/Temp directory must already exist, or FileOutputStream throws and the
			// call returns false; isExist can create it.
			String tempPath = Environment.getExternalStorageDirectory() + "/SkyShare/Temp/test.jpg";
			FileOutputStream outStream = new FileOutputStream(tempPath);
			// Copies until read returns -1; a read of 0 bytes writes nothing and the loop
			// continues.
			do {
				len = is.read(data);
				if(len > 0){
					outStream.write(data, 0, len);
				}
			} while (len != -1);
			outStream.close();
			conn.disconnect();
			is.close();			
		}catch(MalformedURLException e){
			if(conn != null){
				conn.disconnect();
			}
			return false;
		}
		catch(IOException e){
			if(conn != null){
				conn.disconnect();
			}
			return false;
		}
		// The scaling reads the temp file just written, so the download must finish before this
		// step.
		return CreateCompressSDPhoto(ViewHeight,ViewWidth,Environment.getExternalStorageDirectory() + "/SkyShare/Temp/test.jpg",TargetPath);
	}
 
	/**
	 * Decodes twice: first only the bounds, to choose a sample factor, then the pixels at reduced
	 * size. The result is scaled to exactly w/be by h/be and saved as a JPEG at quality 50.
	 * Returns false when the image can't be decoded, memory runs out, or the write fails.
	 */
	boolean CreateCompressSDPhoto(int ViewHeight,int ViewWidth,String SourcePath,String TargetPath)
	{//原图路径 生成图路径   		

	    BitmapFactory.Options options = new BitmapFactory.Options(); 
	    options.inJustDecodeBounds = true; //only read the image size
	    // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
	    // outHeight; those are -1 for an unreadable file, and the later decode then gives null.
	    Bitmap bm=BitmapFactory.decodeFile(SourcePath, options); //设置了此属性一定要记得将值设置为false 
	    options.inJustDecodeBounds = false;

	    int h = options.outHeight;  
	    int w = options.outWidth;  
	    double be = 1.0;//be=1表示不缩放  
	    
	   
	    if (h > ViewHeight || w > ViewWidth)   
	    {   	   
	        // The longer side picks the factor, rounding up unless the remainder is 5 px or less.
	        // A 3000x2000 image with ViewHeight 800 gives 3000 % 800 = 600, so be = 3 + 1 = 4;
	        // 1604 gives a remainder of 4 and be = 2.
	        if (h > w)   
	        {     
	        	if(h%ViewHeight>5){     		
	        		be=h/ViewHeight+1;   		
	        	}
	        	else{    		
	        		be=h/ViewHeight;   		
	        	}  
	        } 
	        else   
	        { 
	        	if(w%ViewWidth>5){  
	        		be=w/ViewWidth+1;
	        	}
	        	else{        		
	        		be=w/ViewWidth;
	        	}
	        }  		  		       
	    }  
	    // An image within both limits keeps be = 1, and this also turns a 0 factor into 1, so
	    // inSampleSize is never 0.
	    if ((int)be <= 0) be = 1;  
	   
	    options.inJustDecodeBounds = false;   
	    options.inSampleSize = (int)be; 
	    Log.i("SkyShare","CreateCompressSDPhoto Path=" + SourcePath);
	    // The decoder rounds inSampleSize down to a power of two, so be = 3 may decode at half
	    // size; createScaledBitmap below still brings it to w/3 by h/3.
	    bm = BitmapFactory.decodeFile(SourcePath, options);   
	           
		if(bm == null)
		{//未能取得图像
			return false;
		}
		int Width = 0;
		int Height = 0;	
		// The exact target size comes from the original bounds, not the sampled bitmap: 3000x2000
		// with be = 4 gives 500 by 750.
		Width =(int)(w/be);
		Height =(int)(h/be);
		Bitmap creatbm=null;
		try{
			 creatbm = Bitmap.createScaledBitmap(bm, Width, Height, true);
		}catch(OutOfMemoryError e){
			bm.recycle();
		    return false;
		}	
		//储存图片
		OutputStream obj=null;
		File bmpfile = new File(TargetPath);
		try{
			obj=new FileOutputStream(bmpfile);
			creatbm.compress(Bitmap.CompressFormat.JPEG,50,obj);
			obj.flush();
			obj.close();
			bm.recycle();
			bm=null;
			creatbm.recycle();
			
		}catch(Exception e){
			e.printStackTrace();
			bm.recycle();
			creatbm.recycle();
			return false;
		}
		return true;
	}
}
