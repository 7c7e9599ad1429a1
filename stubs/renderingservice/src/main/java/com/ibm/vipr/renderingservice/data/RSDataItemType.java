/*
 * Stand-in (stubs/) for the rendering-service host API type RSDataItemType: whether a data item
 * (and the datums it yields) is categorical (tuples) or continuous (values).
 */
package com.ibm.vipr.renderingservice.data;

public enum RSDataItemType {
	Cat,
	Cont
}
