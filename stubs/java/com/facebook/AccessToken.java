// Stand-in for the Facebook SDK's AccessToken: no one can log in here, so there is no current token.
package com.facebook;

import java.util.Set;

/**
 * A Facebook access token and the permissions it grants.
 */
public final class AccessToken
{
	private static volatile AccessToken sCurrentAccessToken;

	private final Set<String> mPermissions;

	AccessToken(Set<String> permissions)
	{
		mPermissions = permissions;
	}

	public static AccessToken getCurrentAccessToken()
	{
		// Never set here, so always null.
		return sCurrentAccessToken;
	}

	public Set<String> getPermissions()
	{
		return mPermissions;
	}
}
