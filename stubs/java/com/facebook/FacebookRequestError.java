// Stand-in for the Facebook SDK's FacebookRequestError.
package com.facebook;

/**
 * The error of a Graph request.
 */
public final class FacebookRequestError
{
	private final FacebookException mException;

	FacebookRequestError(FacebookException exception)
	{
		mException = exception;
	}

	public FacebookException getException()
	{
		return mException;
	}

	@Override
	public String toString()
	{
		return "FacebookRequestError: " + mException.getMessage();
	}
}
