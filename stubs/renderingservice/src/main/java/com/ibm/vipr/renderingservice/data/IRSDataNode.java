/*
 * Stand-in (stubs/) for the rendering-service host API type IRSDataNode: a node of the data the
 * host gives a renderer (data set, slot, data item, tuple, data point ...), as referred to by
 * encodings and image maps. Every node can carry decorations.
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSDataNode extends IRSDecorated {
}
