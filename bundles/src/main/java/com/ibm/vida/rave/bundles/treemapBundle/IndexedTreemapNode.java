package com.ibm.vida.rave.bundles.treemapBundle;

import com.ibm.vida.rave.core.layout.treemap.TreemapNode;

/**
 * Treemap node that remembers its index
 */
public class IndexedTreemapNode extends TreemapNode {

	/**
	 * The index of this node in the list of nodes
	 */
	public int _index;

}
