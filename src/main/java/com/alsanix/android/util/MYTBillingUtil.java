/*
 * Rebuilds the billing public key from a multi-line string resource and maps the store's
 * billing-type strings to an enum.
 */
package com.alsanix.android.util;

import android.content.Context;

import com.alsanix.android.R;

import java.io.IOException;

import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTBillingUtil
{
	public static String getApplicationPublicKey(Context context) throws IOException
	{
		// the key is stored as reversed lines; rebuild it by reversing and joining with "+"
		String[] encodedApiArray = context.getString(R.string.iab_licence_key).split("\n");
		String[] reversed = JSAArrayUtil.reverse(encodedApiArray, String.class);
		return JSAArrayUtil.join(reversed, "+");
	}

	public enum BillingType
	{
		IN_APP_PURCHASE("inapp"),
		SUBSCRIPTION("subs");

		private final String mValue;

		private BillingType(String value)
		{
			this.mValue = value;
		}

		public static BillingType getByValue(String value)
		{
			// Exact, case-sensitive match against inapp or subs; any other value throws rather
			// than returning null.
			for (BillingType i : values())
			{
				if (i.mValue.equals(value))
					return i;
			}

			throw new IllegalArgumentException("unknown billing type value: " + value);
		}
	}
}
