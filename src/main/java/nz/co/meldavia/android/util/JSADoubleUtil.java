package nz.co.meldavia.android.util;

/**
 * Convenience utility for Strings and Primitive double Data Types.
 *
 */
public class JSADoubleUtil
{

    /**
     * Attempt to parse specified String into it's assumed Double representation. Returns null if the String is null, otherwise the Double
     * value represented by the String; if the String is not a parsable Double a NumberFormatException is thrown.
     *
     * @param str
     *            the String that should be a parsable Double
     * @return a valid Double or null
     */
    public static Double toDoubleOrNull(String str)
    {
        if (str == null) { return null; }
        // Unlike the methods below, a malformed string propagates NumberFormatException to the
        // caller.
        return Double.parseDouble(str);
    }

    /**
     * Attempt to parse specified String into it's assumed Double representation. May be null. Returns the Double value represented by the
     * String if there are no errors parsing it, otherwise return null.
     *
     * @param str
     *            a String that may (or may not) be a parsable Double
     * @return a valid Double value or null
     */
    public static Double toValidDoubleOrNull(String str)
    {
        Double value = null;
        try {
            // Both null input and an unparsable string produce null, so the caller cannot tell
            // which happened.
            value = (str != null) ? Double.parseDouble(str) : null;
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * Attempt to parse specified String into it's assumed double representation. May be null. Returns the double value represented by the given
     * String if there are no errors parsing it, otherwise defaultValue.
     *
     * @param value
     *            a String that may (or may not) be a parsable double
     * @param defaultValue
     *            the default double value
     * @return a valid double value or the defaultValue
     */
    public static double toValidDoubleOrDefault(String value, double defaultValue)
    {
        double asDouble = defaultValue;
        try {
            // Null input and unparsable text both give defaultValue; strings like "NaN" or
            // "Infinity" parse and are returned as is.
            asDouble = (value != null) ? Double.parseDouble(value) : defaultValue;
        } catch (NumberFormatException ignored) {
        }
        return asDouble;
    }
    
}
