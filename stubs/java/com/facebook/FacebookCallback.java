// Stand-in for the Facebook SDK's FacebookCallback.
package com.facebook;

/**
 * Receives the outcome of a Facebook dialog or login.
 */
public interface FacebookCallback<RESULT>
{
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
