/*
 * Collects device identifiers. getIIM reads the device and subscriber IDs from TelephonyManager,
 * which needs READ_PHONE_STATE, and substitutes "unknown" for empty values. It adds the MAC
 * address from getLocalMacAddress and packs all three into a MyDevice. MyDevice is an inner class,
 * so a throwaway DeviceUtils instance is created to construct it.
 */
package com.lorsanor.utils;

import android.Manifest;
import android.content.Context;
import android.support.annotation.RequiresPermission;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.net.SocketException;

public class DeviceUtils {

	static String TAG = "DeviceUtils";

	@RequiresPermission(Manifest.permission.READ_PHONE_STATE)
	@Deprecated
	public static MyDevice getIIM(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Stays null when the telephony service is unavailable.
		MyDevice myDevice = null;
		if (tm != null) {
			String deviceId = tm.getDeviceId();
			String imei = TextUtils.isEmpty(deviceId) ? "unknown" : deviceId;
			String subscriberId = tm.getSubscriberId();
			String imsi = TextUtils.isEmpty(subscriberId) ? "unknown"
					: subscriberId;
			String mac = getLocalMacAddress();

			myDevice = new DeviceUtils().getDeviceInstance();
			myDevice.imei = imei;
			myDevice.imsi = imsi;
			myDevice.mac = mac;
		}
		return myDevice;
	}
	
	public static String getLocalMacAddress() {
		// Tries wlan0, then eth1. If neither exists, the interface has no hardware address, or the
		// lookup throws, the method returns this fixed default string.
		String strMac = "02:00:00:00:00:00";
		StringBuffer buf = new StringBuffer();
		NetworkInterface nif;
		try {
			nif = NetworkInterface.getByName("wlan0");
			if (nif == null) {
				nif = NetworkInterface.getByName("eth1");
			}
			if (nif == null || nif.getHardwareAddress() == null) {
				strMac = "02:00:00:00:00:00";
			} else {
				byte[] macByte = nif.getHardwareAddress();
				for (byte b : macByte) {
					// Each byte becomes two uppercase hex digits and a colon, and the last colon
					// is removed below, so six bytes give "AA:BB:CC:DD:EE:FF".
					buf.append(String.format("%02X:", b));
				}
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				strMac = buf.toString();
			}
		} catch (SocketException e) {
			e.printStackTrace();
			strMac = "02:00:00:00:00:00";
		}
		return strMac;
	}

	public MyDevice getDeviceInstance() {
		return new MyDevice();
	}

	/**
	 * Plain holder. It is non-static, so it needs an enclosing DeviceUtils instance.
	 */
	public class MyDevice {
		public String imei;
		public String imsi;
		public String mac;
	}
}
