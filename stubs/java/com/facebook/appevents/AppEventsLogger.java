// Stand-in for the Facebook SDK's app events logger: records each activation, sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the app ids activated in this process.
 */
public class AppEventsLogger
{
	private static final List<String> sActivatedAppIds = new CopyOnWriteArrayList<>();

	public static void activateApp(Context context, String applicationId)
	{
		Log.i("AppEventsLogger", "activateApp " + applicationId + " (not sent)");
		sActivatedAppIds.add(applicationId);
	}

	public static List<String> getActivatedAppIds()
	{
		return sActivatedAppIds;
	}
}
