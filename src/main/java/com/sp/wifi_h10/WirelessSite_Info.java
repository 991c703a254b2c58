/*
 * Serializable record of one scanned site: SSID bytes, security and encryption types and channel.
 */
package com.sp.wifi_h10;

import java.io.Serializable;

public class WirelessSite_Info  implements Serializable  {
	private static final long serialVersionUID = 1L;
	public byte[] SSID = new byte[32];
	public int SecurityType;
   	public int EncryptionType;
   	public int Channel;
	 public byte[] getSSID() {
		return SSID;
	}
	 public void setSSID(String sSID) {
		 
		 // Replaces the initial 32 zero bytes with the string's bytes in the default charset, so
		 // the array is sized to the text.
		 SSID = sSID.getBytes() ;
	
	}
	 public int getSecurityType() {
		return SecurityType;
	}
	 public void setSecurityType(int securityType) {
		SecurityType = securityType;
	}
	 public int getEncryptionType() {
		return EncryptionType;
	}
	 public void setEncryptionType(int encryptionType) {
		EncryptionType = encryptionType;
	}
	 public int getChannel() {
		return Channel;
	}
	 public void setChannel(int channel) {
		Channel = channel;
	}
   	
}
