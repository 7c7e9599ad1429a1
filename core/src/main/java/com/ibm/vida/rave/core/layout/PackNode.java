package com.ibm.vida.rave.core.layout;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;

/**
 * A node of a pack layout: a circle of radius {@link #r} centred at ({@link #x}, {@link #y}).
 */
@JsonObject
public class PackNode extends HierarchyNode<PackNode> {
	/**
	 * NaN until a pack layout positions the node; x and y are the centre and r the radius.
	 */
	public double x = Double.NaN;
	public double y = Double.NaN;
	public double r = Double.NaN;
}
