package com.nordeto.jayztopofsong;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// Whether the cache's storage and a network can be used now.
final class DeviceState {
	static boolean isStorageAvailable() {
		// Only storage that is mounted read-write counts.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isNetworkAvailable() {
		try {
			// Any interface that is up and not loopback counts, whether or not it reaches the
			// internet.
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (network.isUp() && !network.isLoopback())
					return true;
		} catch (SocketException | NullPointerException e) {
			// no interfaces to ask
		}
		return false;
	}
}
