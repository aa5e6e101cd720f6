/*
 * Provides two kinds of hash helper. The first gives int hash codes for primitive values using the
 * boxed types' hashCode formulas, with 0 for null objects. The second gives message digests of
 * strings, files or byte ranges as lowercase hex. Each method that computes a digest creates a
 * fresh MessageDigest for the named algorithm, feeds it the input, and renders the digest bytes
 * through toHex or, in hashString, an equivalent inline loop. The MD5 methods only fix the
 * algorithm name and delegate.
 */
package nz.co.meldavia.android.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class JSAHashUtil
{
	/**
	 * Standard algorithm names passed to MessageDigest.getInstance.
	 */
	public static final String HASH_ALGORITHM_MD5 = "MD5";
	public static final String HASH_ALGORITHM_SHA1 = "SHA-1";
	public static final String HASH_ALGORITHM_SHA256 = "SHA-256";

	public static int hashCode(boolean _b)
	{
		// from boolean.hashCode
		return _b ? 1231 : 1237;
	}

	public static int hashCode(double _d)
	{
		// from double.hashCode
		long f = Double.doubleToLongBits(_d);
		// Folds the 64 raw bits into an int with the long formula below.
		return hashCode(f);
	}

	public static int hashCode(float _f)
	{
		// from float.hashCode
		return Float.floatToIntBits(_f);
	}

	public static int hashCode(long _l)
	{
		// from long.hashCode
		return (int) (_l ^ (_l >>> 32));
	}

	public static int safeHashCode(Object _o)
	{
		return (_o != null) ? _o.hashCode() : 0;
	}

	public static String MD5HexNoException(final String _message)
	{
		// A null message still throws IllegalArgumentException; only a missing algorithm is logged
		// and turned into a null result.
		if (_message == null)
		{
			throw new IllegalArgumentException();
		}

		String ret;
		try
		{
			ret = MD5Hex(_message);
		}
		catch (NoSuchAlgorithmException e)
		{
			JSALogUtil.e("error creating md5 hash", e, JSAHashUtil.class);
			ret = null;
		}

		return ret;
	}

	public static String MD5Hex(final String _message) throws NoSuchAlgorithmException
	{
		return hashHex(_message, HASH_ALGORITHM_MD5);
	}

	public static String MD5Hex(File _file) throws NoSuchAlgorithmException, IOException
	{
		return hashHex(_file, HASH_ALGORITHM_MD5);
	}

	public static String MD5Hex(byte[] _bytes) throws NoSuchAlgorithmException, IOException
	{
		return hashHex(_bytes, HASH_ALGORITHM_MD5);
	}

	public static String MD5Hex(byte[] _bytes, int _offset, int _length) throws NoSuchAlgorithmException, IOException
	{
		return hashHex(_bytes, _offset, _length, HASH_ALGORITHM_MD5);
	}

	public static String MD5String(final String _message) throws NoSuchAlgorithmException
	{
		return hashString(_message, HASH_ALGORITHM_MD5);
	}

	public static String hashHex(final String _message, String _algorithm) throws NoSuchAlgorithmException
	{
		if (_message == null || _algorithm == null)
		{
			throw new IllegalArgumentException();
		}

		MessageDigest md = MessageDigest.getInstance(_algorithm);
		// getBytes uses the platform default charset, so text outside ASCII can hash differently
		// where defaults differ.
		byte[] bytes = _message.getBytes();
		md.update(bytes, 0, bytes.length);
		String ret = toHex(md.digest());

		return ret;
	}

	public static String hashHex(File _file, String _algorithm) throws NoSuchAlgorithmException, IOException
	{
		if (_file == null || _algorithm == null)
		{
			throw new IllegalArgumentException();
		}

		MessageDigest md = MessageDigest.getInstance(_algorithm);

		// add the file contents to the digest via a DigestInputStream
		InputStream in = new FileInputStream(_file);
		// The FileInputStream is opened before try, so a missing file throws FileNotFoundException
		// with nothing to close; inside, in is replaced by the wrapper, whose close also closes
		// the file stream.
		try
		{
			in = new DigestInputStream(in, md);

			byte[] buf = new byte[1024];
			// The loop only drives reads; each byte read through the DigestInputStream updates md,
			// and the buffer contents are discarded.
			while (in.read(buf) != -1)
			{
				//
			}
		}
		finally
		{
			in.close();
		}

		// return the hash as a hex string
		String ret = toHex(md.digest());

		return ret;
	}

	public static String hashHex(byte[] _bytes, String _algorithm) throws NoSuchAlgorithmException, IOException
	{
		if (_bytes == null || _algorithm == null)
		{
			throw new IllegalArgumentException();
		}

		return hashHex(_bytes, 0, _bytes.length, _algorithm);
	}

	public static String hashHex(byte[] _bytes, int _offset, int _length, String _algorithm) throws NoSuchAlgorithmException,
			IOException
	{
		if (_bytes == null || _algorithm == null)
		{
			throw new IllegalArgumentException();
		}

		MessageDigest md = MessageDigest.getInstance(_algorithm);

		// add the bytes to the digest via a DigestInputStream
		InputStream in = new ByteArrayInputStream(_bytes, _offset, _length);
		// Only the bytes from _offset for _length are streamed into the digest.
		try
		{
			in = new DigestInputStream(in, md);

			byte[] buf = new byte[1024];
			while (in.read(buf) != -1)
			{
				//
			}
		}
		finally
		{
			in.close();
		}

		// return the hash as a hex string
		String ret = toHex(md.digest());

		return ret;
	}

	public static String hashString(final String _message, String _algorithm) throws NoSuchAlgorithmException
	{
		if (_message == null || _algorithm == null)
		{
			throw new IllegalArgumentException();
		}

		MessageDigest md = MessageDigest.getInstance(_algorithm);
		byte[] bytes = _message.getBytes();
		md.update(bytes, 0, bytes.length);
		byte[] array = md.digest();

		int length = array.length;
		// Each byte becomes two characters, so the builder is sized at twice the digest length.
		StringBuilder builder = new StringBuilder(length << 1);
		for (int i = 0; i < length; i++)
		{
			// Writes the high then low nibble; byte 0xA5 gives 'a' then '5', matching what toHex
			// produces.
			builder.append(Character.forDigit((array[i] & 0xf0) >> 4, 16));
			builder.append(Character.forDigit(array[i] & 0x0f, 16));
		}

		return builder.toString();
	}

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String toHex(byte[] data)
	{
		return toHex(data, false);
	}

	public static String toHex(byte[] data, boolean upper)
	{
		char[] chars = new char[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			// The shift happens before the mask, and the mask drops sign extension: byte 0xFF
			// shifts to -1 and masks to 15, giving 'f'.
			chars[i * 2] = HEX_DIGITS[data[i] >> 4 & 0x0f];
			chars[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0f];
		}
		String s = new String(chars);
		// A fixed locale keeps uppercasing independent of the device locale.
		return upper ? s.toUpperCase(Locale.ENGLISH) : s;
	}
}
