/*
 * Exposes the symbol type names as a List by forwarding each List method to the list returned by
 * Symbol.getSymbolTypes(). That list is fetched on every call, so the router holds no elements of
 * its own.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.svg.Symbol;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

final class SymbolTypesContextRouter implements List<String>, AWTRaveImageServiceContextRouter {
	public int size() {
		return Symbol.getSymbolTypes().size();
	}
	public boolean isEmpty() {
		return Symbol.getSymbolTypes().isEmpty();
	}
	/**
	 * Membership and index lookups use that list's own equality, so they match its rules for null
	 * and duplicate names.
	 */
	public boolean contains(Object o) {
		return Symbol.getSymbolTypes().contains(o);
	}
	/**
	 * Iterators, list iterators and subList views are obtained from the list current at call time.
	 * They do not follow a different list returned by a later call to Symbol.getSymbolTypes().
	 */
	public Iterator<String> iterator() {
		return Symbol.getSymbolTypes().iterator();
	}
	public Object[] toArray() {
		return Symbol.getSymbolTypes().toArray();
	}
	public <T> T[] toArray(T[] a) {
		return Symbol.getSymbolTypes().toArray(a);
	}
	/**
	 * Adding and removing names changes the list returned by Symbol.getSymbolTypes(), so the
	 * change is visible to every other reader of that list.
	 */
	public boolean add(String element) {
		return Symbol.getSymbolTypes().add(element);
	}
	public boolean remove(Object o) {
		return Symbol.getSymbolTypes().remove(o);
	}
	public boolean containsAll(Collection<?> c) {
		return Symbol.getSymbolTypes().containsAll(c);
	}
	public boolean addAll(Collection<? extends String> c) {
		return Symbol.getSymbolTypes().addAll(c);
	}
	public boolean addAll(int index, Collection<? extends String> c) {
		return Symbol.getSymbolTypes().addAll(index, c);
	}
	public boolean removeAll(Collection<?> c) {
		return Symbol.getSymbolTypes().removeAll(c);
	}
	public boolean retainAll(Collection<?> c) {
		return Symbol.getSymbolTypes().retainAll(c);
	}
	public void clear() {
		Symbol.getSymbolTypes().clear();
	}
	public String get(int index) {
		return Symbol.getSymbolTypes().get(index);
	}
	public String set(int index, String element) {
		return Symbol.getSymbolTypes().set(index, element);
	}
	/**
	 * Index bounds and exceptions are those of the list returned by Symbol.getSymbolTypes(). The
	 * router adds no checks of its own.
	 */
	public void add(int index, String element) {
		Symbol.getSymbolTypes().add(index, element);
	}
	public String remove(int index) {
		return Symbol.getSymbolTypes().remove(index);
	}
	public int indexOf(Object o) {
		return Symbol.getSymbolTypes().indexOf(o);
	}
	public int lastIndexOf(Object o) {
		return Symbol.getSymbolTypes().lastIndexOf(o);
	}
	public ListIterator<String> listIterator() {
		return Symbol.getSymbolTypes().listIterator();
	}
	public ListIterator<String> listIterator(int index) {
		return Symbol.getSymbolTypes().listIterator(index);
	}
	public List<String> subList(int fromIndex, int toIndex) {
		return Symbol.getSymbolTypes().subList(fromIndex, toIndex);
	}
}
