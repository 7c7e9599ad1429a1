/*
 * Base node state shared by hierarchy layouts: depth, summed value, parent, children and the bound
 * data object, which create and the layouts fill in.
 */
package com.ibm.vida.rave.core.layout.hierarchy;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;

@JsonObject
public class HierarchyNode<T extends HierarchyNode<T>> {
    public int depth;
    public double value;
    @SwiftWeak
    public T parent;
    public ArrayEx<T> children;
    public Object data;
}
