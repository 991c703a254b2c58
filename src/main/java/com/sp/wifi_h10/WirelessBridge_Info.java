/*
 * Mutable holder of wireless bridge settings: enable flag, connection state, target SSID, security
 * and encryption types, key, channel, signal level and WEP options. Every field except
 * WirelessBridgeEnable is public, so callers can write the fields directly as well as through the
 * setters.
 */
package com.sp.wifi_h10;

public class WirelessBridge_Info {

	private int WirelessBridgeEnable;
	public int WirelessBridgeConnection;
	/**
	 * Holds 32 zero bytes until setSSID swaps in the string's bytes in the default charset, whose
	 * length matches the text.
	 */
	public byte[] SSID = new byte[32];
	public int SecurityType;
	public int EncryptionType;
	public byte[] SecurityKey = new byte[64];
	public int Channel;
	public int SignalLevel;
	public int WepAuthenticationType;
	public int WepKeyNumber;
	public int WepEncryptionLength;
	/**
	 * Holds 26 zero bytes at first. setWepKey replaces it with an array sized to the given string,
	 * so readers should use the array's length rather than assume 26.
	 */
	public byte[] WepKey = new byte[26];
	public int WepKeyType;

	public int getWirelessBridgeEnable() {
		return WirelessBridgeEnable;
	}

	public void setWirelessBridgeEnable(int wirelessBridgeEnable) {
		WirelessBridgeEnable = wirelessBridgeEnable;
	}

	public int getWirelessBridgeConnection() {
		return WirelessBridgeConnection;
	}

	public void setWirelessBridgeConnection(int wirelessBridgeConnection) {
		WirelessBridgeConnection = wirelessBridgeConnection;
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

	public int getSignalLevel() {
		return SignalLevel;
	}

	public void setSignalLevel(int signalLevel) {
		SignalLevel = signalLevel;
	}

	public int getWepAuthenticationType() {
		return WepAuthenticationType;
	}

	public void setWepAuthenticationType(int wepAuthenticationType) {
		WepAuthenticationType = wepAuthenticationType;
	}

	public int getWepKeyNumber() {
		return WepKeyNumber;
	}

	public void setWepKeyNumber(int wepKeyNumber) {
		WepKeyNumber = wepKeyNumber;
	}

	public int getWepEncryptionLength() {
		return WepEncryptionLength;
	}

	public void setWepEncryptionLength(int wepEncryptionLength) {
		WepEncryptionLength = wepEncryptionLength;
	}

	/**
	 * Returns the stored array itself, so writes to it change this object.
	 */
	public byte[] getWepKey() {
		return WepKey;
	}

	public void setWepKey(String wepKey) {
		WepKey = wepKey.getBytes();
	}

	public int getWepKeyType() {
		return WepKeyType;
	}

	public void setWepKeyType(int wepKeyType) {
		WepKeyType = wepKeyType;
	}

}
