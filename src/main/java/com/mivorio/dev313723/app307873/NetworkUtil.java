/*
 * Reports whether the device has a connected network, and of which kind, by asking
 * ConnectivityManager through the context that AppHooks keeps. Each check reads the active network
 * afresh.
 */
package com.mivorio.dev313723.app307873;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state from ConnectivityManager, through the context kept by AppHooks.
 */
final class NetworkUtil
{
	private static NetworkInfo connected()
	{
		NetworkInfo info = ((ConnectivityManager) AppHooks.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A network that exists but is not connected counts as none, so every check below reads
		// false for it.
		return info != null && info.isConnected() ? info : null;
	}

	static boolean isAvailable()
	{
		return connected() != null;
	}

	static boolean isWifiConnected()
	{
		NetworkInfo info = connected();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static boolean isMobileConnected()
	{
		NetworkInfo info = connected();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
