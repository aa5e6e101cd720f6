// Stand-in for the Facebook SDK's GraphRequest: answers each request with an error,
// since there is no Facebook connection; nothing is sent.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * A Graph API request. {@link #executeAsync()} posts an error response to its
 * callback on the main thread.
 */
public class GraphRequest
{
	private final String mGraphPath;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	/** Receives the response of a request. */
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	/**
	 * Token and parameters are dropped; the real request sends both.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		mGraphPath = graphPath;
		mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		mCallback = callback;
	}

	public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, File file, String caption, Bundle params, Callback callback)
	{
		return new GraphRequest(accessToken, graphPath == null ? "me/photos" : graphPath, params, HttpMethod.POST, callback);
	}

	public void executeAsync()
	{
		final GraphResponse response = new GraphResponse(null, new FacebookRequestError(
				new FacebookException("No Facebook connection: " + mHttpMethod + " " + mGraphPath + " not sent")));
		if (mCallback != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback.onCompleted(response);
				}
			});
		}
	}
}
