/*
 * Rectangle (x, y, width, height) carrying one item; Qtree uses it both for stored entries and for
 * a tree's bounds.
 */
package com.ibm.vida.rave.ext.internal.layout.utils;

import com.ibm.rave.codegenerator.annotations.JsonObject;

@JsonObject
public final class QTreeNode<T> {
	public double x;
	public double y;
	public double width;
	public double height;
	public T item;


}
