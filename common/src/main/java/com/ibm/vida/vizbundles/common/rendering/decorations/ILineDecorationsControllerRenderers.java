/*
 * Supplies one renderer per line type; LineDecorationsController skips a type whose renderer is
 * null.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

public interface ILineDecorationsControllerRenderers {

    IRenderer<LineData> getBaseLineRenderer();

    IRenderer<LineData> getTrendLineRenderer();

    IRenderer<LineData> getPolyLineRenderer();
}
