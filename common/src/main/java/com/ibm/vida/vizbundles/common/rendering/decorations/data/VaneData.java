/*
 * Wraps a baseline decoration's vane for rendering and pairs it with a position. It exposes vane
 * attributes with fallbacks for unset values. The id joins the vane's caption, colours, shape and
 * size, so two vanes with equal attributes share an id.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.vizbundles.common.rendering.decorations.LineData;
import com.ibm.vida.vizbundles.extensions.decorations.Position;
import com.ibm.vida.vizbundles.extensions.decorations.lines.BaseLine;
import com.ibm.vida.vizbundles.extensions.decorations.lines.Vane;
import com.ibm.vida.vizbundles.extensions.decorations.lines.VaneShape;
import com.ibm.vipr.renderingservice.property.Length;

public class VaneData {
	private LineData _lineData;
	private BaseLine _baseLine;
	private Vane vane;
	private Position position;

	public VaneData( final LineData _lineData, final Position _position ) {
		this._lineData = _lineData;
		this.position = _position;
		// The decoration is cast to BaseLine, so any other decoration type throws
		// ClassCastException here.
		this._baseLine = ( BaseLine ) this._lineData.getDecoration();
		this.vane = this._baseLine.getVane();
	}

	public String getId() {
		final String caption = this.vane.getCaption() != null ? this.vane.getCaption() : "";
		final String fillColor = this.vane.getFillColor() != null ? this.vane.getFillColor().toString() : "";
		final String shape = this.vane.getShape() != null ? this.vane.getShape().toString() : "";
		final Length size = this.vane.getSize();
		final String stroke = this.vane.getStrokeColor() != null ? this.vane.getStrokeColor().toString() : "";

		// A null caption, colour or shape becomes an empty string, and size is printed with six
		// decimals: caption "Max", size 4 and nothing else set give "Max4.000000".
		return String.format( "%s%s%s%f%s", caption, fillColor, shape, size.value, stroke );
	}

	public Vane getVane() {
		return vane;
	}

	public Position getPosition() {
		return this.position;
	}

	public VaneShape getShape() {
		// An unset shape falls back to RECT.
		return this.vane.getShape() != null ? this.vane.getShape() : VaneShape.RECT;
	}

	public boolean hasGrabber() {
		// true when the base line has no grabber set
		return this._baseLine.getGrabber() == null;
	}

	public Length getLineWidth() {
		return this._baseLine.getLineWidth();
	}

}
