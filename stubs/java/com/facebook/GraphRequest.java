// Stand-in for the Facebook SDK's GraphRequest: records each request and answers it with an error,
// since there is no Facebook connection; nothing is sent.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Graph API request. {@link #executeAsync()} records it and posts an error response to its
 * callback on the main thread.
 */
public class GraphRequest
{
	private static final List<GraphRequest> sExecuted = new CopyOnWriteArrayList<>();

	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	/** Receives the response of a request. */
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		mGraphPath = graphPath;
		mParameters = parameters == null ? new Bundle() : parameters;
		mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		mCallback = callback;
	}

	public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, File file, String caption, Bundle params, Callback callback)
	{
		Bundle parameters = params == null ? new Bundle() : new Bundle(params);
		parameters.putString("picture", file.getAbsolutePath());
		if (caption != null)
			parameters.putString("caption", caption);
		return new GraphRequest(accessToken, graphPath == null ? "me/photos" : graphPath, parameters, HttpMethod.POST, callback);
	}

	public void executeAsync()
	{
		sExecuted.add(this);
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

	public String getGraphPath()
	{
		return mGraphPath;
	}

	public Bundle getParameters()
	{
		return mParameters;
	}

	/** The requests executed so far in this process. */
	public static List<GraphRequest> getExecutedRequests()
	{
		return sExecuted;
	}
}
