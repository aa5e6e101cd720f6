/*
 * Looks up a fragment by tag, returning null both when none matches and when the lookup throws,
 * including for a null manager.
 */
package nz.co.meldavia.android.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class JSAFragmentUtil
{
	public static Fragment findFragmentByTag(FragmentManager _manager, String _tag)
	{

		Fragment f = null;
		try
		{
			f = _manager.findFragmentByTag(_tag);
		}
		catch (Exception e)
		{
			// ignore
		}

		return f;
	}
}
