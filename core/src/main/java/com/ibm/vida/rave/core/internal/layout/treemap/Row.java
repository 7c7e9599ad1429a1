package com.ibm.vida.rave.core.internal.layout.treemap;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.treemap.TreemapNode;

// Simple array extended with a `area` property.
/**
 * @private
 */
public class Row extends ArrayEx<TreemapNode> {
	/**
	 * Starts at zero; nothing in this class updates it when nodes are added.
	 */
	public double area = 0;
}
