// Stand-in for the Google AdWords conversion tracking SDK (com.google.ads.conversiontracking):
// logs each conversion, sends nothing.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Logs conversions instead of pinging AdWords. A non-repeatable conversion is logged once per
 * install (remembered in SharedPreferences), as the real reporter pings it once.
 */
public class AdWordsConversionReporter
{
	private static final String PREFS = "adwords_conversion_stand_in";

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
	}
}
