/*
 * Static checks with no stored state: each call asks Android's storage state or Java's network
 * interfaces afresh, so results can change between calls.
 */
package com.briritra.sanfara;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * When the cache may be used. Cached files are kept on external storage, so the cache is enabled
 * while that storage is mounted. Queued downloads start by themselves only while a network is up.
 */
public final class CachePrefs {
	public static boolean isCacheEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoDownloadEnabled() {
		try {
			// getNetworkInterfaces may return null when the device has no interfaces; the loop
			// then ends and the result is false.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface network = interfaces.nextElement();
				// Any interface that is up and is not loopback is enough; a SocketException while
				// listing also gives false.
				if (network.isUp() && !network.isLoopback()) return true;
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
