// Stand-in for the Raygun crash reporting client (raygun4android): logs the reports,
// sends nothing.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Static client: logs every report; uncaught exceptions are logged and then handed on to the previous default handler.
 */
public class RaygunClient
{
	private static final String TAG = "Raygun";
	private static String sApiKey;

	public static void Init(Context context, String apiKey)
	{
		sApiKey = apiKey;
	}

	public static void Send(Throwable throwable, List<?> tags)
	{
		Log.e(TAG, "report (not sent, key " + sApiKey + ") tags " + tags, throwable);
	}

	public static void AttachExceptionHandler(final List<?> tags)
	{
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				Send(ex, tags);
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}
}
