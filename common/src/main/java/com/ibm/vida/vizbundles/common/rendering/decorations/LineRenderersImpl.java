/*
 * Holds up to three line renderers for LineDecorationsController: base, trend and poly-fit. The
 * shorter constructors delegate to the full one with null for the renderers they omit. The
 * controller skips any line type whose renderer is null, so those lines are not drawn.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

public class LineRenderersImpl implements ILineDecorationsControllerRenderers {

    final private IRenderer<LineData> baseLineRenderer;
    final private IRenderer<LineData> trendLineRender;
    final private IRenderer<LineData> polyFitLineRenderer;

    public LineRenderersImpl(IRenderer<LineData> _baseLineRenderer, IRenderer<LineData> _trendLineRender,
            IRenderer<LineData> _polyFitLineRenderer) {

        baseLineRenderer = _baseLineRenderer;
        trendLineRender = _trendLineRender;
        polyFitLineRenderer = _polyFitLineRenderer;

    }

    /**
     * Poly-fit lines get no renderer with this form.
     */
    public LineRenderersImpl(IRenderer<LineData> _baseLineRenderer, IRenderer<LineData> _trendLineRender) {
        this(_baseLineRenderer, _trendLineRender, null);
    }

    /**
     * Only base lines get a renderer with this form.
     */
    public LineRenderersImpl(IRenderer<LineData> _baseLineRenderer) {
        this(_baseLineRenderer, null, null);
    }

    @Override
    public IRenderer<LineData> getBaseLineRenderer() {
        return baseLineRenderer;
    }

    @Override
    public IRenderer<LineData> getTrendLineRenderer() {
        return trendLineRender;
    }

    @Override
    public IRenderer<LineData> getPolyLineRenderer() {
        return polyFitLineRenderer;
    }

}
