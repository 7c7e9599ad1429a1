/*
 * Routes every call on this Interpolators object to the Interpolators list of the current rave
 * context, so callers can hold one fixed instance while the active context changes underneath.
 * Each method looks up AWTRaveImageServiceContextManager.getInstance().getRaveContext() afresh,
 * with no caching, so two calls in a row can reach different lists if the context is switched in
 * between. The router keeps no factories of its own. Every method assumes a context is present
 * when it is called.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;
import com.ibm.vida.rave.core.interpolate.Interpolators;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

final class InterpolatorsContextRouter extends Interpolators implements AWTRaveImageServiceContextRouter {
	/**
	 * The lookup of an interpolator for the two values is done entirely by the current context's
	 * Interpolators.
	 */
	public Interpolator<?> getInterpolator(Object value1, Object value2) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().getInterpolator(value1, value2);
	}
	/**
	 * The capacity calls change only the list of the context that is current when they run. A
	 * later context starts from its own capacity.
	 */
	public void trimToSize() {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().trimToSize();
	}
	public void ensureCapacity(int minCapacity) {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().ensureCapacity(minCapacity);
	}
	public int size() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().size();
	}
	public boolean isEmpty() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().isEmpty();
	}
	public boolean contains(Object elem) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().contains(elem);
	}
	public int indexOf(Object elem) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().indexOf(elem);
	}
	public int lastIndexOf(Object elem) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().lastIndexOf(elem);
	}
	/**
	 * Returns the current context's own clone result rather than a new router, so the result is
	 * fixed to that context and does not follow later context switches.
	 */
	public Object clone() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().clone();
	}
	public Object[] toArray() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().toArray();
	}
	/**
	 * Follows the usual List contract of the target list: the given array is filled if large
	 * enough, otherwise a new one is returned.
	 */
	public <T> T[] toArray(T[] a) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().toArray(a);
	}
	public InterpolatorFactory<Object> get(int index) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().get(index);
	}
	/**
	 * Index-based mutators use the indices of the current context's list. An index taken from one
	 * context is only meaningful against that same context.
	 */
	public InterpolatorFactory<Object> set(int index, InterpolatorFactory<Object> element) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().set(index, element);
	}
	public boolean add(InterpolatorFactory<Object> o) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().add(o);
	}
	public void add(int index, InterpolatorFactory<Object> element) {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().add(index, element);
	}
	public InterpolatorFactory<Object> remove(int index) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().remove(index);
	}
	public boolean remove(Object o) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().remove(o);
	}
	public void clear() {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().clear();
	}
	public boolean addAll(Collection<? extends InterpolatorFactory<Object>> c) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().addAll(c);
	}
	public boolean addAll(int index, Collection<? extends InterpolatorFactory<Object>> c) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().addAll(index, c);
	}
	public boolean removeAll(Collection<?> c) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().removeAll(c);
	}
	public boolean retainAll(Collection<?> c) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().retainAll(c);
	}
	/**
	 * The iterators and subList views returned here come from the list of the context current at
	 * call time. They keep working on that list after the context changes, so they should not be
	 * held across a context switch.
	 */
	public ListIterator<InterpolatorFactory<Object>> listIterator(int index) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().listIterator(index);
	}
	public ListIterator<InterpolatorFactory<Object>> listIterator() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().listIterator();
	}
	public Iterator<InterpolatorFactory<Object>> iterator() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().iterator();
	}
	public List<InterpolatorFactory<Object>> subList(int fromIndex, int toIndex) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().subList(fromIndex, toIndex);
	}
	public boolean containsAll(Collection<?> c) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().containsAll(c);
	}
	
	/**
	 * The text describes the current context's list, not this router, which holds no elements.
	 */
	public String toString() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getInterpolators().toString();
	}
}
