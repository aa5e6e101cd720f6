// Stand-in for the Raygun crash reporting client (raygun4android): records and logs the reports,
// sends nothing.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static client: keeps every report in memory (readable through {@link #getReports()}) and logs
 * it; uncaught exceptions are recorded and then handed on to the previous default handler.
 */
public class RaygunClient
{
	private static final String TAG = "Raygun";
	private static final List<Report> sReports = new CopyOnWriteArrayList<>();
	private static String sApiKey;

	/** One recorded report: the error and the tags given with it. */
	public static final class Report
	{
		public final Throwable mError;
		public final List<Object> mTags;

		Report(Throwable error, List<?> tags)
		{
			mError = error;
			mTags = tags == null ? new ArrayList<Object>() : new ArrayList<Object>(tags);
		}
	}

	public static void Init(Context context, String apiKey)
	{
		sApiKey = apiKey;
	}

	public static void Send(Throwable throwable, List<?> tags)
	{
		Log.e(TAG, "report (not sent, key " + sApiKey + ") tags " + tags, throwable);
		sReports.add(new Report(throwable, tags));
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

	/** The reports made so far in this process. */
	public static List<Report> getReports()
	{
		return sReports;
	}
}
