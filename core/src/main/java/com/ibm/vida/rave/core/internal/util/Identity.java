package com.ibm.vida.rave.core.internal.util;

import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * The identity function: a value function that returns its data.
 */
public final class Identity {

	private Identity() {
	}

	/**
	 * @return a value function returning the data it is given
	 */
	@SuppressWarnings("unchecked")
	public static <C, R> ValueFunction<C, R> create() {
		return new ValueFunction<C, R>() {
			@Override
			public R getValue(C context, Object data, int index, int groupIndex) {
				// This is an unchecked cast. If R does not match the data, the ClassCastException
				// is raised where the caller uses the result.
				return (R) data;
			}
		};
	}
}
