/*
 * Tree node with layout coordinates; x and y stay NaN until Tree.create assigns them.
 */
package com.ibm.vida.rave.core.layout.tree;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;

@JsonObject
public class TreeNode extends HierarchyNode<TreeNode> {
    public double x = Double.NaN;
    public double y = Double.NaN;
}
