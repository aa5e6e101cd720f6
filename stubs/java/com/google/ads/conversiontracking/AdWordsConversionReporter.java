// Stand-in for the Google AdWords conversion tracking SDK (com.google.ads.conversiontracking):
// records each conversion, sends nothing.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records conversions instead of pinging AdWords. A non-repeatable conversion is recorded once per
 * install (remembered in SharedPreferences), as the real reporter pings it once.
 */
public class AdWordsConversionReporter
{
	private static final String PREFS = "adwords_conversion_stand_in";
	private static final List<Conversion> sConversions = new CopyOnWriteArrayList<>();

	/** One recorded conversion. */
	public static final class Conversion
	{
		public final String mConversionId;
		public final String mLabel;
		public final String mValue;
		public final boolean mRepeatable;

		Conversion(String conversionId, String label, String value, boolean repeatable)
		{
			mConversionId = conversionId;
			mLabel = label;
			mValue = value;
			mRepeatable = repeatable;
		}
	}

	public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable)
	{
		if (!isRepeatable)
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String key = conversionId + "/" + label;
			if (prefs.getBoolean(key, false))
				return;
			prefs.edit().putBoolean(key, true).apply();
		}
		Log.i("AdWordsConversion", "conversion " + conversionId + " " + label + " value " + value + " (not sent)");
		sConversions.add(new Conversion(conversionId, label, value, isRepeatable));
	}

	/** The conversions reported so far in this process. */
	public static List<Conversion> getReportedConversions()
	{
		return sConversions;
	}
}
