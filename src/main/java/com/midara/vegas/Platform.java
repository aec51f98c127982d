/*
 * Reports device and network facts through the activity held in ClawActivityCommon.mActivity: the
 * secure Android ID, the Wi-Fi IPv4 address as dotted text, and which link is up, with Wi-Fi
 * checked before mobile.
 */
package com.midara.vegas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.Nornetia.Android.ClawActivityCommon;

public class Platform
{
	public static String GetDeviceId()
	{
		return Settings.Secure.getString(ClawActivityCommon.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String GetIP()
	{
		WifiManager wifiManager = (WifiManager) ClawActivityCommon.mActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		
		// The address arrives low byte first, so 0x0100A8C0 is printed as 192.168.0.1.
		return String.format(
				"%d.%d.%d.%d",
				(ip & 0xff),
				(ip >> 8 & 0xff),
				(ip >> 16 & 0xff),
				(ip >> 24 & 0xff));		
	}
	
	public static boolean IsConnected(NetworkInfo info)
	{
		// A null info gives false, and a link still CONNECTING already counts as up.
		return (info != null && (info.getState() == NetworkInfo.State.CONNECTED || info.getState() == NetworkInfo.State.CONNECTING));
	}
	
	public static String GetNetworkType()
	{
		ConnectivityManager cm = (ConnectivityManager)ClawActivityCommon.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (IsConnected(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)))
		{
			return "wifi";
		}
		
		if (IsConnected(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)))
		{
			return "gsm";
		}
		
		return "none";
	}
}
