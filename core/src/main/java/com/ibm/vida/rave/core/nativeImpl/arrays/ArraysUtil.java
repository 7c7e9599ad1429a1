package com.ibm.vida.rave.core.nativeImpl.arrays;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * Helpers for Java arrays used where the script code uses arrays.
 */
public final class ArraysUtil {

	private ArraysUtil() {
	}

	/**
	 * Returns the numbers joined by commas, as a script array of numbers is written (e.g. "0.5,0,12").
	 *
	 * @param array the numbers
	 * @return the string
	 */
	public static String toString(final double[] array) {
		// An empty array gives an empty string.
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// No space follows the commas, as in a script array's string form.
			sb.append(ObjectConverter.toString(array[i]));
		}
		return sb.toString();
	}
}
