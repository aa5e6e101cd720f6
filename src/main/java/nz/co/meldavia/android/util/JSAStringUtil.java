package nz.co.meldavia.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Locale;

public class JSAStringUtil {

	/**
	 * Remove all occurances of a given pattern from a given source string.
	 * <p>
	 * Warning! Use Pattern.compile(str).split() for pattern splitting (use
	 * matcher() for full regex matching)
	 * 
	 * @param pattern
	 *            to remove
	 * @param string
	 *            to remove from
	 * @return modified string.
	 */
	public static String remove(String pattern, String string) {
		// The pattern is a regex, so remove(".", "a.b") returns "". Quote literal text with
		// Pattern.quote.
		return string.replaceAll(pattern, "");
	}

	/**
	 * String like a single character element to a string a given (positive)
	 * number of times.
	 * 
	 * @param character
	 *            to repeat.
	 * @param times
	 *            to repeat.
	 * @return a string with a single character repeated a set number of times.
	 */
	public static String repeat(Character character, int times) {
		// Zero times gives an empty string, and a negative count throws.
		if (character == null || times < 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < times; i++) {
			stringBuilder.append(character);
		}
		return stringBuilder.toString();
	}

	/**
	 * String like a single character element to a string a given (positive)
	 * number of times.
	 * 
	 * @param string
	 *            to repeat.
	 * @param times
	 *            to repeat.
	 * @return a string with a element repeated a set number of times.
	 */
	public static String repeat(String string, int times) {
		if (string == null || times < 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < times; i++) {
			stringBuilder.append(string);
		}
		return stringBuilder.toString();
	}

	/**
	 * String like a single character element to a string a given (positive)
	 * number of times.
	 * <p>
	 * with separator
	 * 
	 * @param character
	 *            to repeat.
	 * @param times
	 *            to repeat.
	 * @return a string with a single character repeated a set number of times.
	 */
	public static String repeat(Character character, Character separator, int times) {
		if (character == null || separator == null || times < 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < times; i++) {
			stringBuilder.append(character);

			// The separator goes only between items: repeat('a', ',', 3) gives "a,a,a", and zero
			// times gives "".
			if (i != times - 1) {
				stringBuilder.append(separator);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * String like a single character element to a string a given (positive)
	 * number of times.
	 * <p>
	 * with separator
	 * 
	 * @param string
	 *            to repeat.
	 * @param times
	 *            to repeat.
	 * @return a string with a element repeated a set number of times.
	 */
	public static String repeat(String string, String separator, int times) {
		if (string == null || separator == null || times < 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < times; i++) {
			stringBuilder.append(string);

			if (i != times - 1) {
				stringBuilder.append(separator);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * A null stream yields "" plus a warning. Anything else is read as UTF-8 and then closed.
	 */
	public static String convertInputStreamToString(InputStream inputStream) throws UnsupportedEncodingException, IOException {
		String str;

		if (inputStream == null) {
			JSALogUtil.w("null input stream, returning empty string. do not rely on this functionality. subject to change.");
			str = "";
		} else {
			str = convertInputStreamToString(inputStream, "UTF-8", true);
		}

		return str;
	}

	/**
	 * An unknown encoding throws UnsupportedEncodingException inside the try, so the stream is
	 * still closed when closeInputStream is set.
	 */
	public static String convertInputStreamToString(InputStream inputStream, String encoding, boolean closeInputStream) throws UnsupportedEncodingException, IOException {

		if (inputStream == null) {
			throw new IllegalArgumentException();
		} else if (encoding == null) {
			throw new IllegalArgumentException();
		}

		Writer writer = new StringWriter();

		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			if (closeInputStream)
				inputStream.close();
		}

		String result = writer.toString();
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T decodeString(String string, Class<T> type) {
		Object value = string;

		// primitive conversions
		if (type.equals(String.class)) {
			value = string;
		} else if (type.equals(Boolean.class)) {
			value = Boolean.parseBoolean(string);
		} else if (type.equals(boolean.class)) {
			value = Boolean.parseBoolean(string);
		} else if (type.equals(Integer.class)) {
			value = Integer.parseInt(string);
		} else if (type.equals(int.class)) {
			value = Integer.parseInt(string);
		} else if (type.equals(Float.class)) {
			value = Float.parseFloat(string);
		} else if (type.equals(float.class)) {
			value = Float.parseFloat(string);
		} else if (type.equals(Double.class)) {
			value = Double.parseDouble(string);
		} else if (type.equals(double.class)) {
			value = Double.parseDouble(string);
		} else if (type.equals(Short.class)) {
			value = Short.parseShort(string);
		} else if (type.equals(short.class)) {
			value = Short.parseShort(string);
		} else if (type.equals(Long.class)) {
			value = Long.parseLong(string);
		} else if (type.equals(long.class)) {
			value = Long.parseLong(string);
		} else {
			value = null;
			string = null;
		}

		return (T) value;
	}

	/**
	 * Get the string alternative for an Enum item.
	 */
	public static String enumToString(Enum<?> enumItem) {
		if (enumItem == null) {
			throw new IllegalArgumentException();
		}

		// Uses name() rather than toString(), so the result round-trips through Enum.valueOf even
		// when toString is overridden.
		return enumItem.name();
	}

	/**
	 * Get the string for an array of Enums in the format (item1,item2).
	 */
	public static String enumArrayToString(Enum<?>[] enumArray) {
		if (enumArray == null) {
			throw new IllegalArgumentException();
		}

		final String jsaJoinStr = ",";
		final JSAArrayUtil.MapFunction<Enum<?>, String> jsaMapFunction = new JSAArrayUtil.MapFunction<Enum<?>, String>() {
			@Override
			public String map(Enum<?> item) {
				return enumToString(item);
			}
		};

		return JSAArrayUtil.join(enumArray, jsaJoinStr, jsaMapFunction);
	}

	/**
	 * Get an Enum type for the string and class representation.
	 */
	public static <T extends Enum<T>> T stringToEnum(String string, Class<T> enumType) {
		if (enumType == null) {
			throw new IllegalArgumentException();
		} else if (string == null) {
			throw new IllegalArgumentException();
		}

		// Matching is exact and case-sensitive. An unknown or space-padded name throws
		// IllegalArgumentException.
		return Enum.valueOf(enumType, string);
	}

	/**
	 * Get an Enum type for the string and class representation. If the string
	 * value is null or invalid, then it will return the default value.
	 */
	public static <T extends Enum<T>> T stringToEnum(String string, T defaultValue, Class<T> enumType) {
		if (enumType == null) {
			throw new IllegalArgumentException();
		}

		if (string == null) {
			return defaultValue;
		}

		try {
			return Enum.valueOf(enumType, string);
		} catch (IllegalArgumentException enumException) {
			return defaultValue;
		}
	}

	/**
	 * Get an Enum array type for the string and class representation (in format
	 * (item1,item2)).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> T[] stringToEnumArray(String string, final Class<T> enumType) {
		if (enumType == null) {
			throw new IllegalArgumentException();
		} else if (string == null) {
			throw new IllegalArgumentException();
		}

		// split drops trailing empty strings, so "A,B," gives two items. An inner or sole empty
		// item, as in "A,,B" or "", reaches stringToEnum and throws.
		String[] enumSplitItems = string.split(",");

		return JSAArrayUtil.toArray(JSAArrayUtil.map(enumSplitItems, new JSAArrayUtil.MapFunction<String, T>() {
			@Override
			public T map(String item) {
				return stringToEnum(item, enumType);
			}
		}), enumType);
	}

	/**
	 * Get an Enum array type for the string and class representation (in format
	 * (item1,item2)). Items with an invalid value are replaced by the default
	 * item value.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> T[] stringToEnumArray(String string, final T defaultItemValue, final Class<T> enumType) {
		if (enumType == null) {
			throw new IllegalArgumentException();
		} else if (string == null) {
			throw new IllegalArgumentException();
		}

		// Empty or unknown items here, as in "A,,B", become the default value instead of throwing.
		String[] enumSplitItems = string.split(",");

		return JSAArrayUtil.toArray(JSAArrayUtil.map(enumSplitItems, new JSAArrayUtil.MapFunction<String, T>() {
			@Override
			public T map(String item) {
				return stringToEnum(item, defaultItemValue, enumType);
			}
		}), enumType);
	}

	public static String capitalizeFirst(String string) {
		if (string == null) {
			throw new IllegalArgumentException();
		}

		// The rest of the string is lower-cased, so "hELLO wORLD" becomes "Hello world". Locale.US
		// keeps the casing independent of the device locale.
		return string.length() != 0 ? string.substring(0, 1).toUpperCase(Locale.US) + string.substring(1).toLowerCase(Locale.US) : string;
	}

}
