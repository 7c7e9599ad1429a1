/*
 * Stand-in (stubs/) for the rendering-service host API type IRSCapability: something a renderer
 * declares it can do or needs (IRenderingService.getCapabilities), such as a limit on the number
 * of tuples of a slot or the aggregation of a slot's values. Capability is the value class.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSCapability {
}
