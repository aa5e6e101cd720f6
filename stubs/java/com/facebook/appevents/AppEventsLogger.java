// Stand-in for the Facebook SDK's app events logger: logs each activation, sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Logs the app ids activated in this process.
 */
public class AppEventsLogger
{
	public static void activateApp(Context context, String applicationId)
	{
		Log.i("AppEventsLogger", "activateApp " + applicationId + " (not sent)");
	}
}
