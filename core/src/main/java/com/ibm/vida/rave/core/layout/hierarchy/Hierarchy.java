/*
 * Ready-to-use hierarchy layout over any node type, adding in-place revaluation of an already
 * laid-out tree.
 */
package com.ibm.vida.rave.core.layout.hierarchy;

public class Hierarchy<T extends HierarchyNode<T>> extends HierarchyBase<T, Hierarchy<T>> {
    public T revalue(T root) {
        return HierarchyUtil.revalue(root, this);
    }
}
