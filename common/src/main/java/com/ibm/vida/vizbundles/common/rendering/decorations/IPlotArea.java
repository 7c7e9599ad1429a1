/*
 * Single-method accessor returning the plot area as a Bounds value.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vipr.renderingservice.util.Bounds;

@FunctionalInterface
public interface IPlotArea {
    Bounds getPlotAreaBounds();
}
