// Stand-in for the Facebook SDK's LoginResult.
package com.facebook.login;

/**
 * The result of a successful Facebook login; the stand-in never logs in, so none is made.
 */
public class LoginResult
{
	LoginResult()
	{
	}
}
