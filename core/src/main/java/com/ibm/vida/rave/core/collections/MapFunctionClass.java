package com.ibm.vida.rave.core.collections;

import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;

/**
 * The map constructor exposed as <code>Rave.map</code>.
 */
public final class MapFunctionClass {

	/**
	 * @return a new empty map
	 */
	public <K, V> ES6Map<K, V> createMap() {
		// A new, unshared map on every call.
		return ES6Map.create();
	}
}
