package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * d3.set: a set of strings (values are added by their string), kept in insertion order.
 */
public class RaveSet {

	/**
	 * A LinkedHashSet keeps each string once, at the position where it was first added. Adding it
	 * again does not move it.
	 */
	private final LinkedHashSet<String> values = new LinkedHashSet<String>();

	private RaveSet() {}

	/** @return a new empty set */
	public static RaveSet create() {
		return new RaveSet();
	}

	/** @return a new set of the distinct (string) values of the list */
	public static RaveSet create(final List<Object> list) {
		final RaveSet set = new RaveSet();
		for (final Object value : list) {
			set.add(value);
		}
		return set;
	}

	/** Adds the string of the value; returns the value. */
	public Object add(final Object value) {
		// Values whose strings are equal collapse into one entry. The value passed in is returned
		// unchanged, not its string.
		values.add(ObjectConverter.toString(value));
		return value;
	}

	/** @return the values of the set, in insertion order */
	public ArrayEx<String> values() {
		// The result is a new array each call, so changing it does not change the set.
		final ArrayEx<String> result = new ArrayEx<String>();
		result.addAll(values);
		return result;
	}
}
