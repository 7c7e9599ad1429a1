/*
 * Stand-in (stubs/) for the rendering-service host API type IRSTemporalDataItem: a categorical
 * data item whose tuples are points in time (IRSTemporalTuple).
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSTemporalDataItem extends IRSCatDataItem {
}
