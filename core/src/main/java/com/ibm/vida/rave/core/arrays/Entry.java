package com.ibm.vida.rave.core.arrays;

/**
 * An entry made by {@link Nest#entries}: a key and the values of the elements having that key
 * (a list of elements at the last level, a list of entries at the levels above).
 */
public class Entry {

	/**
	 * Set by Nest to the string form of the group's key, not the original key object.
	 */
	public Object key;

	public Object values;

	public Entry() {}

	Entry(final Object key, final Object values) {
		this.key = key;
		this.values = values;
	}
}
