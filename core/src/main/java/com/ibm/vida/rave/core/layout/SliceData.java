package com.ibm.vida.rave.core.layout;

import com.ibm.vida.rave.core.svg.ArcData;

/**
 * A slice of a pie layout: the arc angles of one datum, ready for an arc generator.
 */
public class SliceData extends ArcData {
	/** The datum of the slice */
	public Object data;
	/** The value of the datum, as the pie's value accessor gives it */
	public double value;
}
