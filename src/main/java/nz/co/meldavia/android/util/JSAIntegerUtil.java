package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.List;

public class JSAIntegerUtil {

    /**
     * Only null maps to null; any other unparsable text, including an empty string, throws
     * NumberFormatException.
     */
    public static Integer toIntegerOrNull(String integer) {
        if (integer == null) {
            return null;
        }

        return Integer.parseInt(integer);
    }

    /**
     * Attempts to parse the string as an integer. If it cannot be converted a <code>null</code> integer is returned.
     *
     * @param integer The integer value to parse
     * @return An Integer representing the sent integer
     */
    public static Integer toValidIntegerOrNull(String integer) {
        // Stays null for both null input and text that fails to parse, so callers cannot tell the
        // two cases apart.
        Integer convertedInteger = null;

        if (integer != null) {
            try {
                convertedInteger = Integer.parseInt(integer);
            } catch (NumberFormatException e) {
            }
        }

        return convertedInteger;
    }

    /**
     * Attempts to parse the value String as an integer. If that fails, the defaultValue is returned
     *
     * @param value The String value to parse
     * @param defaultValue The default value to return if parsing fails
     */
    public static int toValidIntegerOrDefault(String value, int defaultValue) {
        // Holds the default until a parse succeeds; a value outside the int range also falls back
        // to it, e.g. "3000000000".
        int intValue = defaultValue;
        if (value != null) {
            try {
                intValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return intValue;
    }

    /**
     * Converts an int[] into an ArrayList<Integer>
     *
     * @param values The int array to convert
     * @return An ArrayList of Integers
     */
    public static List<Integer> toArrayList(int[] values) {
        // Null input yields null rather than an empty list; an empty array yields an empty list.
        List<Integer> list = null;

        if (values != null) {
            list = new ArrayList<Integer>();
            for (int value : values) {
                list.add(value);
            }
        }

        return list;
    }

    /**
     * Explicitly for Integer based types that are not supported by the Integer class by default.
     */
    public static int compareTo(int i1, int i2) {
        // Returns exactly -1, 0 or 1, unlike a subtraction-based comparison, which can overflow
        // for int and long.
        return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
    }

    /**
     * Explicitly for Integer based types that are not supported by the Integer class by default.
     */
    public static int compareTo(short i1, short i2) {
        return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
    }

    /**
     * Explicitly for Integer based types that are not supported by the Integer class by default.
     */
    public static int compareTo(long i1, long i2) {
        return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
    }

    /**
     * @return <code>true</code> if {@code clazz} is an integer or floating point number
     */
    public static boolean isNumber(Class<?> clazz) {
        return isInteger(clazz) || isFloatingPoint(clazz);
    }

    /**
     * @return <code>true</code> if {@code clazz} corresponds to any of the integer types (primitive or boxed)
     */
    public static boolean isInteger(Class<?> clazz) {
        // Byte and Character are not counted as integers here, so isNumber is false for them.
        return clazz.equals(Integer.class) || clazz.equals(int.class) ||
                clazz.equals(Short.class) || clazz.equals(short.class) ||
                clazz.equals(Long.class) || clazz.equals(long.class);
    }

    /**
     * @return <code>true</code> if {@code clazz} corresponds to any of the floating point number types (primitive or boxed)
     */
    public static boolean isFloatingPoint(Class<?> clazz) {
        return clazz.equals(Float.class) || clazz.equals(float.class) ||
                clazz.equals(Double.class) || clazz.equals(double.class);
    }

}
