package com.ibm.vida.rave.core.collections;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.util.Comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * A list with the behaviour of a JavaScript array: it grows when an index past its end is set,
 * reading past its end yields <code>null</code> (undefined), and it has the array methods
 * (push, pop, slice, splice, map, filter, ...).
 *
 * @param <T> the element type
 */
public class ArrayEx<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * The callback of {@link ArrayEx#map}, {@link ArrayEx#filter} and {@link ArrayEx#forEach}.
	 *
	 * @param <T> the element type
	 * @param <R> the result type
	 */
	@FunctionClass("getValue")
	public interface ArrayValueFunction<T, R> {
		R getValue(T currentValue, int index, ArrayEx<T> array);
	}

	/** Creates an empty array. */
	public ArrayEx() {
		super();
	}

	/**
	 * Creates an array of <code>length</code> empty (null) elements, like <code>new Array(length)</code>.
	 *
	 * @param length the length of the array
	 */
	public ArrayEx(int length) {
		// ArrayList(int) only reserves capacity. setLength then fills the array with nulls, so
		// size() equals length. A negative length throws.
		super(length);
		setLength(length);
	}

	/**
	 * Creates an array holding the given elements.
	 *
	 * @param items the elements
	 */
	@SafeVarargs
	public ArrayEx(T... items) {
		super(items.length);
		for (T item : items) {
			add(item);
		}
	}

	/**
	 * Applies <code>fn</code> to each element of <code>list</code>.
	 *
	 * @return the array of the results
	 */
	public static <E, R> ArrayEx<R> map(List<E> list, ArrayValueFunction<E, R> fn) {
		return ObjectConverter.<E>listToArray(list).map(fn);
	}

	/** @return the number of elements */
	public int length() {
		return size();
	}

	/**
	 * Truncates the array, or extends it with null elements, to the given length.
	 *
	 * @param length the new length
	 */
	public void setLength(int length) {
		// Removes the whole tail in one step.
		if (length < size()) {
			subList(length, size()).clear();
		}
		while (size() < length) {
			add(null);
		}
	}

	/** Returns the element at <code>index</code>, or null when the index is outside the array. */
	@Override
	public T get(int index) {
		// Negative or past-end indexes give null instead of throwing.
		return index >= 0 && index < size() ? super.get(index) : null;
	}

	/** Sets the element at <code>index</code>, growing the array when the index is past its end. */
	@Override
	public T set(int index, T element) {
		// Setting index 5 on an array of size 2 grows it to 6, with indexes 2 to 4 null. A
		// negative index still throws.
		if (index >= size()) {
			setLength(index + 1);
		}
		return super.set(index, element);
	}

	/**
	 * Appends the items.
	 *
	 * @return the new length
	 */
	@SafeVarargs
	public final int push(T... items) {
		for (T item : items) {
			add(item);
		}
		return size();
	}

	/** Removes and returns the last element, or null when the array is empty. */
	public T pop() {
		// Null also comes back when the last element itself is null.
		return isEmpty() ? null : remove(size() - 1);
	}

	/** Removes and returns the first element, or null when the array is empty. */
	public T shift() {
		return isEmpty() ? null : remove(0);
	}

	/** @return a copy of the array */
	public ArrayEx<T> slice() {
		return slice(0, size());
	}

	/**
	 * @return a copy of the elements from <code>begin</code> up to but not including <code>end</code>;
	 *         negative indexes count from the end
	 */
	public ArrayEx<T> slice(int begin, int end) {
		int from = clampIndex(begin);
		int to = clampIndex(end);
		ArrayEx<T> result = new ArrayEx<T>();
		if (from < to) {
			result.addAll(subList(from, to));
		}
		return result;
	}

	private int clampIndex(int index) {
		// With size 5: -2 gives 3, -9 gives 0, and 9 gives 5.
		return index < 0 ? Math.max(0, size() + index) : Math.min(index, size());
	}

	/**
	 * Removes <code>deleteCount</code> elements from <code>start</code> and inserts the items there.
	 *
	 * @return the removed elements
	 */
	@SafeVarargs
	public final ArrayEx<T> splice(int start, int deleteCount, T... items) {
		int from = clampIndex(start);
		// A negative deleteCount removes nothing. The count is cut at the end of the array.
		int to = Math.min(size(), from + Math.max(0, deleteCount));
		// subList is a view, so clearing it removes those elements from this array.
		List<T> range = subList(from, to);
		ArrayEx<T> removed = new ArrayEx<T>();
		removed.addAll(range);
		range.clear();
		for (int i = 0; i < items.length; i++) {
			// Items are inserted in order, starting where the removed elements were.
			add(from + i, items[i]);
		}
		return removed;
	}

	/** @return a new array of these elements followed by the elements of each list */
	@SafeVarargs
	public final ArrayEx<T> concat(List<? extends T>... lists) {
		// Starts from a copy, so this array is unchanged.
		ArrayEx<T> result = slice();
		for (List<? extends T> list : lists) {
			result.addAll(list);
		}
		return result;
	}

	/** Joins the string values of the elements with <code>separator</code>; null elements give empty strings. */
	public String join(String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			T item = super.get(i);
			if (item != null) {
				sb.append(ObjectConverter.toString(item));
			}
		}
		return sb.toString();
	}

	/** Reverses the array in place, and returns it. */
	public ArrayEx<T> reverse() {
		java.util.Collections.reverse(this);
		return this;
	}

	/** Sorts the array in place by the string values of its elements (nulls last), and returns it. */
	public ArrayEx<T> sort() {
		// Nulls sort last, and the others compare by string. So 10 sorts before 9, as in
		// JavaScript.
		super.sort((a, b) -> a == null ? (b == null ? 0 : 1)
				: b == null ? -1 : ObjectConverter.toString(a).compareTo(ObjectConverter.toString(b)));
		return this;
	}

	/** Sorts the array in place with the comparator, and returns it. */
	public ArrayEx<T> sort(Comparator<? super T> comparator) {
		super.sort(comparator);
		return this;
	}

	/** @return the array of the results of <code>fn</code> on each element */
	public <R> ArrayEx<R> map(ArrayValueFunction<T, R> fn) {
		int n = size();
		// Pre-filled with n nulls, so set(i) replaces an element instead of growing the array.
		ArrayEx<R> result = new ArrayEx<R>(n);
		for (int i = 0; i < n; i++) {
			result.set(i, fn.getValue(super.get(i), i, this));
		}
		return result;
	}

	/** @return the array of the elements for which <code>fn</code> returns true */
	public ArrayEx<T> filter(ArrayValueFunction<T, Boolean> fn) {
		ArrayEx<T> result = new ArrayEx<T>();
		for (int i = 0; i < size(); i++) {
			T item = super.get(i);
			if (ObjectConverter.toBoolean(fn.getValue(item, i, this))) {
				result.add(item);
			}
		}
		return result;
	}

	/** Calls <code>fn</code> on each element. */
	public void forEach(ArrayValueFunction<T, ?> fn) {
		// size() is read on every pass, so elements that fn appends are visited too.
		for (int i = 0; i < size(); i++) {
			fn.getValue(super.get(i), i, this);
		}
	}
}
