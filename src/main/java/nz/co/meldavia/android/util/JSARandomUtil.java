/*
 * Produces random character strings and bounded random ints and longs, each drawn from a
 * caller-given or new Random. Bounded values lie in [low, high). The exclude variants redraw until
 * the value is not in the array. Long ranges go through nextLong(Random, n), which draws uniformly
 * below n.
 */
package nz.co.meldavia.android.util;

import java.util.Random;

public class JSARandomUtil {

	private static char[] HEX_CHARACTERS;

	/**
	 * Lazily fills 36 characters, '0' to '9' then 'a' to 'z'. It is synchronized so that
	 * concurrent first calls build the table once.
	 */
	private synchronized static void initialiseHexCharacters() {
		if (HEX_CHARACTERS == null) {
			HEX_CHARACTERS = new char[36];
			
			int i;
			for (i = 0; i < 10; ++i)
				HEX_CHARACTERS[i] = (char) ('0' + i);
			
			for (i = 0; i < 26; ++i)
				HEX_CHARACTERS[10 + i] = (char) ('a' + i);
		}
	}

	public static String randomHexString(int length) {
		return randomHexString(length, new Random());
	}

	public static String randomHexString(int length, Random rng) {
		if (length < 1)
			throw new IllegalArgumentException();
		
		initialiseHexCharacters();

		final char[] characters = new char[length];
        for (int i = 0; i < length; ++i) {
            characters[i] = HEX_CHARACTERS[rng.nextInt(HEX_CHARACTERS.length)];
        }
        
        return new String(characters);
	}

	public static int randomInt(int start, int end) {
		return nextInt(new Random(), start, end);
	}

	public static int randomInt(int start, int end, int[] exclude) {
		return nextInt(new Random(), start, end, exclude);
	}

    /**
     * low is inclusive and high exclusive: low 5, high 8 draws nextInt(3), giving 5, 6 or 7.
     */
    public static int nextInt(Random theRandom, int low, int high) {
    	if (theRandom == null || low >= high)
    		throw new IllegalArgumentException();

    	return theRandom.nextInt(high - low) + low;
    }

    /**
     * This is a rejection loop, so it never returns if exclude covers every value in the range.
     */
    public static int nextInt(Random theRandom, int low, int high, int[] exclude) {
    	if (theRandom == null || low >= high || exclude == null)
    		throw new IllegalArgumentException();

    	int result = nextInt(theRandom, low, high);

    	while (JSAArrayUtil.contains(exclude, result)) {
    		result = nextInt(theRandom, low, high);
    	}

    	return result;
    }

    public static long randomLong(long start, long end) {
		return nextLong(new Random(), start, end);
	}

    public static long randomLong(long start, long end, long[] exclude) {
		return nextLong(new Random(), start, end, exclude);
	}

    public static long nextLong(Random theRandom, long low, long high) {
    	if (theRandom == null || low >= high)
    		throw new IllegalArgumentException();

    	return nextLong(theRandom, high - low) + low;
    }

    public static long nextLong(Random theRandom, long low, long high, long[] exclude) {
    	if (theRandom == null || low >= high || exclude == null)
    		throw new IllegalArgumentException();

    	long result = nextLong(theRandom, low, high);

    	while (JSAArrayUtil.contains(exclude, result)) {
    		result = nextLong(theRandom, low, high);
    	}

    	return result;
    }

    public static long nextLong(Random theRandom, long n) {
	   long bits, val;
	   
	   if (theRandom == null || n <= 0)
	       throw new IllegalArgumentException();

	   do {
	      // Shifting left and then unsigned right clears the sign bit, leaving a non-negative
	      // 63-bit value.
	      bits = (theRandom.nextLong() << 1) >>> 1;
	      val = bits % n;
	   } while (bits-val+(n-1) < 0L);
	   return val;
	}
}
