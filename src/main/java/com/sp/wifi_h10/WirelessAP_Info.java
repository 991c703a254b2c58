/*
 * Mutable holder of access point wireless settings: on/off, mode, SSID, security and encryption
 * types, key, channel and channel width, each as a public field with a matching getter and setter.
 */
package com.sp.wifi_h10;

public class WirelessAP_Info {
	public int WirelessEnable;
	public int WirelessMode;
	/**
	 * Starts as 32 zero bytes. setSSID replaces it with the string's bytes in the platform default
	 * charset, so its length then matches the text, not 32.
	 */
	public byte[] SSID = new byte[32];
	public int SecurityType;
	public int EncryptionType;
	/**
	 * Starts as 64 zero bytes and, like SSID, is replaced by setSecurityKey with an array sized to
	 * the string.
	 */
	public byte[] SecurityKey = new byte[64];
	public int Channel;
	public int ChannelWidth;

	public int getWirelessEnable() {
		return WirelessEnable;
	}

	public void setWirelessEnable(int wirelessEnable) {
		WirelessEnable = wirelessEnable;
	}

	public int getWirelessMode() {
		return WirelessMode;
	}

	public void setWirelessMode(int wirelessMode) {
		WirelessMode = wirelessMode;
	}

	public byte[] getSSID() {
		return SSID;
	}

	public void setSSID(String sSID) {
		SSID = sSID.getBytes();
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

	public byte[] getSecurityKey() {
		return SecurityKey;
	}

	public void setSecurityKey(String securityKey) {
		SecurityKey = securityKey.getBytes();
	}

	public int getChannel() {
		return Channel;
	}

	public void setChannel(int channel) {
		Channel = channel;
	}

	public int getChannelWidth() {
		return ChannelWidth;
	}

	public void setChannelWidth(int channelWidth) {
		ChannelWidth = channelWidth;
	}

}
