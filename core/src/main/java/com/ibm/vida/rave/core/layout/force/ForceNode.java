package com.ibm.vida.rave.core.layout.force;

import com.ibm.rave.codegenerator.annotations.JsonObject;

/**
 * ForceNode is a fairly untyped helper class used to lay out nodes in a force model. You may
 * attach extra information to these nodes.
 */
@JsonObject
public final class ForceNode {
	// Current and previous position
	public double x = Double.NaN;
	/**
	 * NaN means no position yet. fromJSON leaves it for any coordinate key absent from the input.
	 */
	public double y = Double.NaN;
	public double px = Double.NaN;
	public double py = Double.NaN;

	// Number of links attached to this node
	public int weight;
	
	// Bit flags: 2 is set while dragging, 4 while hovering.
	public int fixed;
	
	/** Index in array of nodes */
	public int index;

	/** Extra data attached to this node. */
	public Object data;
}
