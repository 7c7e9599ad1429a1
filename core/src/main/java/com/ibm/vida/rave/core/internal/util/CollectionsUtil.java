package com.ibm.vida.rave.core.internal.util;

import java.util.List;

/**
 * Helpers for collections.
 */
public final class CollectionsUtil {

	private CollectionsUtil() {
	}

	/**
	 * Removes the first occurrence of the item from the list.
	 * 
	 * @param list
	 *            the list, may be null
	 * @return whether the item was found and removed
	 */
	public static <T> boolean remove(List<T> list, T item) {
		// A null list counts as not holding the item. List.remove(Object) removes only the first
		// element equal to the item.
		return list != null && list.remove(item);
	}
}
