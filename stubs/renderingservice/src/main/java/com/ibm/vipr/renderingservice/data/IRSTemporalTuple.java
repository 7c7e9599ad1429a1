/*
 * Stand-in (stubs/) for the rendering-service host API type IRSTemporalTuple: a tuple of a
 * temporal data item, which stands for a point in time.
 */
package com.ibm.vipr.renderingservice.data;

import java.util.Date;

public interface IRSTemporalTuple extends IRSTuple {

	Date getValue();
}
