// Stand-in for the Facebook SDK's LoginManager: no Facebook login exists here, so each login
// attempt is answered with an error.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * The single login manager. A login request posts onError to the registered callback on the main
 * thread.
 */
public class LoginManager
{
	private static final LoginManager sInstance = new LoginManager();

	private volatile FacebookCallback<LoginResult> mCallback;

	private LoginManager()
	{
	}

	public static LoginManager getInstance()
	{
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		// Kept here, not in callbackManager as in the real SDK.
		mCallback = callback;
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions)
	{
		final FacebookCallback<LoginResult> callback = mCallback;
		if (callback != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					callback.onError(new FacebookException("Facebook login not available"));
				}
			});
		}
	}
}
