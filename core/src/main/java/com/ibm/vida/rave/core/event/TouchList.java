package com.ibm.vida.rave.core.event;

import java.util.ArrayList;

/**
 * A list of touch points.
 */
public class TouchList extends ArrayList<Touch> {

	/**
	 * Declared because ArrayList is Serializable. The class adds no behaviour of its own.
	 */
	private static final long serialVersionUID = 1L;
}
