// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): records the initialisation, sends nothing.
package com.facebook;

import android.content.Context;

/**
 * Holds the SDK's initialised state; there is no Facebook connection here.
 */
public final class FacebookSdk
{
	private static volatile Context sApplicationContext;

	public static void sdkInitialize(Context context)
	{
		sApplicationContext = context.getApplicationContext();
	}

	public static boolean isInitialized()
	{
		return sApplicationContext != null;
	}
}
