package com.ibm.vida.rave.core.arrays;

import com.ibm.vida.rave.core.functions.DoubleValueFunction;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.util.Comparator;

import java.util.List;

/**
 * d3.bisector: binary search in a sorted list, by a comparator or by a value function. The left
 * function finds the insertion point before any elements equal to the value, the right function after them.
 *
 * @param <T> the element type
 */
public class Bisector<T> {

	private interface Compare<T> {
		int compare(T element, Object x);
	}

	/**
	 * Finds the index at which a value is to be inserted in a sorted list to keep it sorted.
	 *
	 * @param <T> the element type
	 */
	public static final class BisectorFunction<T> {
		private final Compare<T> compare;
		private final boolean right;

		private BisectorFunction(Compare<T> compare, boolean right) {
			this.compare = compare;
			this.right = right;
		}

		/** @return the insertion point of <code>x</code> in the whole list */
		public int bisect(List<? extends T> a, Object x) {
			return bisect(a, x, 0, a.size());
		}

		/** @return the insertion point of <code>x</code> in the list between <code>lo</code> and <code>hi</code> */
		public int bisect(List<? extends T> a, Object x, int lo, int hi) {
			while (lo < hi) {
				// The unsigned shift halves the sum correctly even when lo + hi overflows int,
				// since both bounds are never negative.
				int mid = (lo + hi) >>> 1;
				int c = compare.compare(a.get(mid), x);
				// On ties the right search moves past equal elements and the left stops before
				// them: in [1, 2, 2, 3], left gives 1 and right gives 3 for 2.
				if (right ? c <= 0 : c < 0) {
					lo = mid + 1;
				} else {
					hi = mid;
				}
			}
			// lo == hi here; every element before it sorts before x (left) or not after x (right).
			return lo;
		}
	}

	/** Insertion point before elements equal to the value. */
	public final BisectorFunction<T> left;

	/** Insertion point after elements equal to the value. */
	public final BisectorFunction<T> right;

	private Bisector(Compare<T> compare) {
		left = new BisectorFunction<T>(compare, false);
		right = new BisectorFunction<T>(compare, true);
	}

	/** @return a bisector comparing the elements with the value by the comparator */
	@SuppressWarnings("unchecked")
	public static <T> Bisector<T> create(final Comparator<T> comparator) {
		// The value is cast to the element type unchecked, so it must be comparable by the
		// comparator as an element.
		return new Bisector<T>((element, x) -> comparator.compare(element, (T) x));
	}

	/** @return a bisector comparing the value function of the elements with the value, as numbers */
	public static <T> Bisector<T> create(final DoubleValueFunction<T> valueFunction) {
		return new Bisector<T>((element, x) -> {
			double a = valueFunction.getValue(element);
			double b = ObjectConverter.toDouble(x);
			// Any comparison involving NaN is false, so NaN compares as equal here.
			return a < b ? -1 : a > b ? 1 : 0;
		});
	}

	/**
	 * The shared bisect functions search lists sorted by Sort.ascending.
	 */
	private static final Bisector<Object> ascending = create(Sort.ascending);

	public static final BisectorFunction<Object> bisectLeft = ascending.left;

	public static final BisectorFunction<Object> bisectRight = ascending.right;

	/**
	 * bisect is the same object as bisectRight.
	 */
	public static final BisectorFunction<Object> bisect = bisectRight;
}
