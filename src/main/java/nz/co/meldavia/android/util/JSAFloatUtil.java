/*
 * Converts text to a float; the three methods differ only in how null and unparsable input are
 * handled.
 */
package nz.co.meldavia.android.util;

public class JSAFloatUtil
{
	public static Float toFloatOrNull(String _str)
	{
		if (_str == null)
		{
			return null;
		}
		else
		{
			// Unparsable text such as "x" throws NumberFormatException here, unlike the two
			// methods below.
			return Float.parseFloat(_str);
		}
	}

	public static Float toValidFloatOrNull(String _str)
	{
		Float ret = null;
		try
		{
			if (_str != null)
			{
				ret = Float.parseFloat(_str);
			}
		}
		catch (NumberFormatException e)
		{
		}

		return ret;
	}

	public static float toValidFloatOrDefault(String _str, float _default)
	{
		float ret = _default;
		try
		{
			if (_str != null)
			{
				ret = Float.parseFloat(_str);
			}
		}
		catch (NumberFormatException e)
		{
		}

		return ret;
	}
}
