/*
 * Forwards each received broadcast to trackUpgrade, which sends an Update event when the app
 * version grew.
 */
package com.cylevik.pxl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpgradeBroadcastReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        CylevikTracker.trackUpgrade(context);
    }
}
