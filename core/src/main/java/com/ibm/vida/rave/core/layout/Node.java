package com.ibm.vida.rave.core.layout;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;

/**
 * A plain node of a hierarchy: its data, value, depth, parent and children.
 */
@JsonObject
public class Node extends HierarchyNode<Node> {
}
