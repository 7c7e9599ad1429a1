/*
 * Generic set wrapper backed by a HashSet, so duplicates are dropped and array order is
 * unspecified; addAll merges another OSet's contents into this one.
 */
package com.ibm.vida.rave.core.internal.collections;

import java.util.HashSet;

public class OSet<E> {
	private HashSet<E> delegate = new HashSet<E>();
	public void add(E object) {
		delegate.add(object);
	}
	public void remove(Object object) {
		delegate.remove(object);
	}
	public boolean contains(Object object) {
		return delegate.contains(object);
	}
	public Object[] toArray() {
		return delegate.toArray();
	}
	public <T> T[] toArray(T[] object) {
		return delegate.toArray(object);
	}
	public void addAll(OSet<E> osetB) {
		delegate.addAll(osetB.delegate);
	}
}
