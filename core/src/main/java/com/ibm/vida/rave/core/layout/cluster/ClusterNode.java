package com.ibm.vida.rave.core.layout.cluster;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;

/** 
 * A node in a cluster layout
 */
@JsonObject
public class ClusterNode extends HierarchyNode<ClusterNode> {
	
	/** 
	 * The node's x-position, scaled depending upon whether {@link Cluster#size()} 
	 * or {@link Cluster#nodeSize()} was specified.
	 */
	public double x = Double.NaN;
	/** 
	 * The node's y-position, scaled depending upon whether {@link Cluster#size()} 
	 * or {@link Cluster#nodeSize()} was specified.
	 */
	public double y = Double.NaN;


}
