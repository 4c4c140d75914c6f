/*
 * Asks the system ConnectivityManager for the active network and reports true only when one exists
 * and is connected.
 */
package it.selnenex.youfind.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class NetworkManager {

	public static boolean is_network_available(Context context) {
		ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = connectivity_manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, so the null check must
		// come first.
		return network_info != null && network_info.isConnected();
	}
}
