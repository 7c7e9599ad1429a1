/*
 * Supplies the three renderers that draw markers, each consuming a MarkerData record.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

public interface IMarkerDecorationsControllerRenderers {

    IRenderer<MarkerData> getDataMarkerRenderer();

    IRenderer<MarkerData> getFreeMarkerRenderer();

    IRenderer<MarkerData> getPointDataMarkerRenderer();
}
