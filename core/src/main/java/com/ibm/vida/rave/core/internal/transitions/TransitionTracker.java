package com.ibm.vida.rave.core.internal.transitions;

import java.util.TreeMap;

/**
 * The transitions of one namespace on a node, by transition id (the lock of a d3 transition).
 */
public final class TransitionTracker extends TreeMap<Integer, TransitionInfo> {

	/**
	 * Ids are Integer keys in order, so headMap(id) gives the transitions with lower ids, in id
	 * order.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the running transition; raised by one half when it is interrupted. */
	public double active;

	/** The number of scheduled and running transitions. */
	public int count;
}
