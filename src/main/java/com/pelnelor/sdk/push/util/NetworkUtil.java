/*
 * Wraps ConnectivityManager and WifiManager lookups so that a failing active-network query reads
 * as no network instead of throwing.
 */
package com.pelnelor.sdk.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public final class NetworkUtil {

	public static final int getNetworkType(Context context) {
		int type = -1;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = null;

		try {
			info = manager.getActiveNetworkInfo();
		} catch (Exception e) {

		}

		if (info != null) {
			type = info.getType();
		}

		// This is -1 when there is no active network or the lookup threw; otherwise it is the
		// ConnectivityManager type constant of the active network.
		return type;
	}

	public static final boolean isNetworkAvailable(Context context) {
		boolean available = false;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = null;
		try {
			info = manager.getActiveNetworkInfo();
		} catch (Exception e) {

		}
		if (info != null && info.isAvailable()) {
			available = true;
		}
		return available;
	}

    /**
     * 获取Mac地址，如果获取不到且Wi-Fi未开启，就先开关一次Wi-Fi再重新获取
     */
    public static String getWifiMacAddress(WifiManager manager) {
        String macAddress = manager.getConnectionInfo().getMacAddress();
        // The toggle leaves Wi-Fi disabled again, and the second read may still return null; when
        // Wi-Fi is already on, no second read happens.
        if (macAddress == null && !manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
            manager.setWifiEnabled(false);
            macAddress = manager.getConnectionInfo().getMacAddress();
        }

        return macAddress;
    }

}
