package com.ibm.vida.vizbundles.extensions.decorations.markers;

import com.ibm.vida.vizbundles.extensions.decorations.AbstractDecoration;
import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;
import com.ibm.vida.vizbundles.extensions.decorations.Position;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.property.LengthUnit;
import com.ibm.vipr.renderingservice.util.ColorUtil;

/**
 * A symbol with an optional caption drawn over a chart.
 * Properties (besides AbstractDecoration's): "shape" (circle; null for a caption only),
 * "shapeSize" (10px), "fillColor" (#4178be), "strokeColor" (null: the style sheet's),
 * "captionPosition" (top).
 */
public abstract class AbstractMarker extends AbstractDecoration {

	private final MarkerShape shape;
	private final Length shapeSize;
	private final IRSColor fillColor;
	private final IRSColor strokeColor;
	private final Position captionPosition;

	protected AbstractMarker(DecorationProperties _properties) {
		super(_properties);
		// Defaults to CIRCLE when "shape" is absent. Per getShape(), a null shape means no symbol,
		// only the caption.
		shape = _properties.getEnum(MarkerShape.class, "shape", MarkerShape.CIRCLE);
		// The symbol's width; 10 px when not given.
		shapeSize = _properties.getLength("shapeSize", new Length(10, LengthUnit.Pixel));
		// The default fill is the RGB triple 0x41, 0x78, 0xbe, which is #4178be.
		fillColor = _properties.getColor("fillColor", ColorUtil.rgb(0x41, 0x78, 0xbe));
		// No default color here, because null means the style sheet's stroke applies.
		strokeColor = _properties.getColor("strokeColor", null);
		// Captions go above the symbol unless another side is given.
		captionPosition = _properties.getEnum(Position.class, "captionPosition", Position.TOP);
	}

	/** @return the symbol, or null for none */
	public MarkerShape getShape() {
		return shape;
	}

	/** @return the width of the symbol */
	public Length getShapeSize() {
		return shapeSize;
	}

	public IRSColor getFillColor() {
		return fillColor;
	}

	public IRSColor getStrokeColor() {
		return strokeColor;
	}

	/** @return the side of the symbol the caption is drawn at */
	public Position getCaptionPosition() {
		return captionPosition;
	}
}
