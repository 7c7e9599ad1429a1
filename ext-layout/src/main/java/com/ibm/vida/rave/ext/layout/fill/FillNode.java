package com.ibm.vida.rave.ext.layout.fill;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.ext.layout.DataNode;

/**
 * A node of a {@link FillLayout}: a box of {@link #width} by {@link #height} that the layout places at its top left
 * corner ({@link #x}, {@link #y}).
 */
@JsonObject
public class FillNode extends DataNode {
	/**
	 * Read once to find the largest node, then replaced by the cell size function before placing.
	 */
	public double width;
	public double height;
}
