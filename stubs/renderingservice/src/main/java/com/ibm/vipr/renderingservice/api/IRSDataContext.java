/*
 * Stand-in (stubs/) for the rendering-service host API type IRSDataContext: the host's context of
 * the data it gives a renderer; a renderer only hands it back (IRSDataPoint.getDataSet,
 * CatEncoding.fromDataSlot).
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSDataContext {
}
