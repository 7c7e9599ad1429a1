/*
 * Supplies the canvas Bounds by which FreeMarkerRenderer scales STATIC_PCT fractions.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vipr.renderingservice.util.Bounds;

public interface IFreeMarkerData {

  Bounds getCanvasSize();
}
