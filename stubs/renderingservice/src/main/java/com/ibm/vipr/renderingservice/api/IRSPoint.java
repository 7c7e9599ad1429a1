/*
 * Stand-in (stubs/) for the rendering-service host API type IRSPoint: a point in view-port pixels.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSPoint {

	double getX();

	double getY();
}
