package com.ibm.vida.rave.core.layout.treemap;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;

/**
 * A node of a treemap layout: the rectangle at ({@link #x}, {@link #y}) of size {@link #dx} by
 * {@link #dy}.
 */
@JsonObject
public class TreemapNode extends HierarchyNode<TreemapNode> {
	/**
	 * x and y are the corner of the rectangle and dx, dy its width and height; all four are set by
	 * Treemap's layout.
	 */
	public double x;
	public double y;
	public double dx;
	public double dy;
	/** The area of the node, scaled to the area of its parent */
	public double area;
	/** Whether the node ends a row laid out horizontally (true), vertically (false) or no row (null); kept for sticky layouts */
	public Boolean z;
}
