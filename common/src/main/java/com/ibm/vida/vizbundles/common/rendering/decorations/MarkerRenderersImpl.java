/*
 * Holds up to three marker renderers, one each for data markers, free markers and data-point
 * markers. The controller reads them to pick a renderer for each marker. A null slot means markers
 * of that type are skipped when drawing.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

public class MarkerRenderersImpl implements IMarkerDecorationsControllerRenderers {

	private final IRenderer<MarkerData> dataMarkerRenderer;
	private final IRenderer<MarkerData> freeMarkerRender;
	private final IRenderer<MarkerData> pointDataMarkerRenderer;
	
	public MarkerRenderersImpl(final IRenderer<MarkerData> dataMarkerRenderer,
			final IRenderer<MarkerData> _freeMarkerRender, final IRenderer<MarkerData> _pointDataMarkerRenderer) {
		this.dataMarkerRenderer = dataMarkerRenderer;
		this.freeMarkerRender = _freeMarkerRender;
		this.pointDataMarkerRenderer = _pointDataMarkerRenderer;
	}

	/**
	 * Leaves the data-point renderer null, so data-point markers are not drawn.
	 */
	public MarkerRenderersImpl(final IRenderer<MarkerData> dataMarkerRenderer, final IRenderer<MarkerData> _freeMarkerRender) {
		this(dataMarkerRenderer, _freeMarkerRender, null);
	}
	
	/**
	 * Sets only the free-marker renderer, so data markers and data-point markers are both skipped.
	 */
	public MarkerRenderersImpl(final IRenderer<MarkerData>  _freeMarkerRenderer) {
		this(null, _freeMarkerRenderer, null);
	}
	
	@Override
	public IRenderer<MarkerData> getDataMarkerRenderer() {
		return this.dataMarkerRenderer;
	}

	@Override
	public IRenderer<MarkerData> getFreeMarkerRenderer() {
		return this.freeMarkerRender;
	}

	@Override
	public IRenderer<MarkerData> getPointDataMarkerRenderer() {
		return this.pointDataMarkerRenderer;
	}
	

}
