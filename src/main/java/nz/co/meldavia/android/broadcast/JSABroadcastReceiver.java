package nz.co.meldavia.android.broadcast;

import android.content.Intent;

/**
 * Interface to allow a receiving object to receive broadcasts.
 * 
 */
public interface JSABroadcastReceiver {

	/**
	 * Called when a broadcast is handled.
	 * 
	 * @param action Contained action of the broadcast.
	 * @param intent Original intent of the broadcast.
	 * @see Context#registerReceiver(BroadcastReceiver, IntentFilter)
	 * @see Intent#getAction()
	 */
	public void onReceiveBroadcast(String action, Intent intent);

}
