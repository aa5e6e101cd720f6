package nz.co.meldavia.android.util;

/**
 * Utility class containing various static maths functions
 */
public class JSAMathUtil {

    /**
     * @param n - number to find the log of
     * @return log base 2 of n
     */
    public static double log2(double n) {
        return log(n, 2);
    }

    /**
     * Find the log of a number to an arbitrary base
     * @param n - number to find the log of
     * @param base - base of the log (ie the b in logb(n)
     * @return the result of the log function
     */
    public static double log(double n, double base) {
        return Math.log(n) / Math.log(base);
    }

    /**
     * Convert radians to degrees, 2PI is 360, PI is 180 etc
     * @param radians - radians to convert
     * @return the result in degrees
     */
    public static double toDegrees(double radians) {
        return (180D * radians) / Math.PI;
    }

    /**
     * Convert radians to degrees, 2PI is 360, PI is 180 etc
     * @param radians - radians to convert
     * @return the result in degrees
     */
    public static float toDegrees(float radians) {
        return (float) ((180F * radians) / Math.PI);
    }

    /**
     * Convert degrees to radians, 360 is 2PI, 180 is PI etc
     * @param degrees - degrees to convert
     * @return the result in radians
     */
    public static double toRadians(double degrees) {
        return (Math.PI * degrees) / 180D;
    }

    /**
     * Convert degrees to radians, 360 is 2PI, 180 is PI etc
     * @param degrees - degrees to convert
     * @return the result in radians
     */
    public static float toRadians(float degrees) {
        return (float) ((Math.PI * degrees) / 180D);
    }

    /**
     * Bound a value to a range by wrapping it around the range as on a loop, to give
     * a value within the range [min, max).
     * @param value     - value to be bounded (as discussed above)
     * @param min       - min of range
     * @param max       - max of range
     * @return value within range
     */
    public static double boundCircularValue(double value, double min, double max) {
        // A zero or negative span would make the modulo steps divide by zero or wrap backwards, so
        // the range must be non-empty.
        if(min >= max) {
            throw new IllegalArgumentException();
        }
        if(value < max && value >= min) {
            return value;
        }
        double diff = max - min;
        // The reduction works on the distance from min, so it holds for any min. For example,
        // value 725 with range [0, 360) gives 725 % 360 = 5.
        if(value - min > diff) {
            value = min + (value - min) % diff;
        }
        if(value - min < -diff) {
            // The remainder keeps its sign, so the value stays below min and one shift by the span
            // is left to do. For example, -725 in [0, 360) becomes -5, then 355.
            value = min - ((min - value) % diff);
        }
        if(value < max && value >= min) {
            return value;
        }
        // A single add or subtract of the span is the final step. After the reduction the value
        // lies within one span of the range, so one shift brings it back in.
        if(value >= max) {
            value -= diff;
        } else {
            value += diff;
        }
        return value;
    }


    /**
     * Bound a value to a range by wrapping it around the range as on a loop, to give
     * a value within the range [min, max).
     * @param value     - value to be bounded (as discussed above)
     * @param min       - min of range
     * @param max       - max of range
     * @return value within range
     */
    public static float boundCircularValue(float value, float min, float max) {
        // Widening to double and narrowing back can round the result. A value just below max may
        // round up to max itself.
        return (float) boundCircularValue((double) value, (double) min, (double) max);
    }

    /**
     * Equivalent to a % b but never returns a negative result, whatever the sign of a or b
     * @param a - the int to be moded
     * @param b - the int to mod by
     * @return the result of a mod b
     */
    public static int mod(int a, int b) {
        // A b of zero still throws ArithmeticException from the remainder, and Integer.MIN_VALUE
        // stays negative after Math.abs.
        b = Math.abs(b);
        // Negative a is turned into the distance below the next multiple, and the outer % b maps
        // an exact multiple back to 0. For example, mod(-7, 3) = (3 - 1) % 3 = 2, and mod(-6, 3) =
        // 0.
        return a >= 0 ? a % b : (b - (-a % b)) % b;
    }

    /**
     * @param values a single int or a list of ints
     * @return min value in the set
     */
    public static int minInt(int ... values) {
        if(values.length == 0) {
            throw new IllegalArgumentException();
        }
        if(values.length == 1) {
            return values[0];
        }
        int min = values[0];
        // The loop starts at 0, so values[0] is compared with itself, which is harmless.
        for(int i = 0; i < values.length; i++) {
            min = Math.min(min, values[i]);
        }
        return min;
    }

    /**
     * @param values a single float or a list of floats
     * @return min value in the set
     */
    public static float minFloat(float ... values) {
        if(values.length == 0) {
            throw new IllegalArgumentException();
        }
        if(values.length == 1) {
            return values[0];
        }
        float min = values[0];
        for(int i = 0; i < values.length; i++) {
            // Math.min on floats returns NaN if any element is NaN.
            min = Math.min(min, values[i]);
        }
        return min;
    }

    /**
     * @param values a single double or a list of doubles
     * @return min value in the set
     */
    public static double minDouble(double ... values) {
        if(values.length == 0) {
            throw new IllegalArgumentException();
        }
        if(values.length == 1) {
            return values[0];
        }
        double min = values[0];
        for(int i = 0; i < values.length; i++) {
            min = Math.min(min, values[i]);
        }
        return min;
    }

    /**
     * @param values a single int or a list of ints
     * @return max value in the set
     */
    public static int maxInt(int ... values) {
        if(values.length == 0) {
            throw new IllegalArgumentException();
        }
        if(values.length == 1) {
            return values[0];
        }
        int max = values[0];
        for(int i = 0; i < values.length; i++) {
            max = Math.max(max, values[i]);
        }
        return max;
    }

    /**
     * @param values a single float or a list of floats
     * @return max value in the set
     */
    public static float maxFloat(float ... values) {
        if(values.length == 0) {
            throw new IllegalArgumentException();
        }
        if(values.length == 1) {
            return values[0];
        }
        float max = values[0];
        for(int i = 0; i < values.length; i++) {
            // Math.max on floats returns NaN if any element is NaN.
            max = Math.max(max, values[i]);
        }
        return max;
    }

    /**
     * @param values a single double or a list of doubles
     * @return max value in the set
     */
    public static double maxDouble(double ... values) {
        if(values.length == 0) {
            throw new IllegalArgumentException();
        }
        if(values.length == 1) {
            return values[0];
        }
        double max = values[0];
        for(int i = 0; i < values.length; i++) {
            max = Math.max(max, values[i]);
        }
        return max;
    }

    /**
     * The sign is worked out by comparison rather than subtraction, so the result cannot overflow.
     * For example, subtracting Long.MIN_VALUE from 1 would wrap around.
     */
    public static int compare (long first, long second) {
        return first > second ? 1 : second > first ? -1 : 0;
    }

    public static int compare (int first, int second) {
        return first > second ? 1 : second > first ? -1 : 0;
    }

}
