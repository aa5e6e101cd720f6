/*
 * Forwards Wi-Fi connections to the application model: each broadcast checks whether Wi-Fi is
 * connected now, and only then calls the model's wifiConnected; any other state is ignored.
 */
package com.alsanix.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsanix.android.core.MYTApplication;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class MYTWifiConnectedBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// if wifi connected
		if (JSANetworkUtil.isWifiConnected(context)) {
			
			if (MYTApplication.isDebugging()) {
				JSALogUtil.i("MYTWifiConnectedBroadcastReceiver . isWifiConnected");
			}
			
			// notify model
			MYTApplication.getApplicationModel().wifiConnected();
		}
	}

}
