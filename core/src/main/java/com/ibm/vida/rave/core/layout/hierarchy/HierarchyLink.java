/*
 * Parent-to-child pair: source is the parent and target one of its children.
 */
package com.ibm.vida.rave.core.layout.hierarchy;

import com.ibm.rave.codegenerator.annotations.JsonObject;

@JsonObject
public class HierarchyLink<T> {
    public T target;
    public T source;
}
