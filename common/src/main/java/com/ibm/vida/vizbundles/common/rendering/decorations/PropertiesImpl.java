/*
 * Mutable holder of the layout properties that decorations read: orientation, font, background
 * colour, and whether there is room on the X, Y and second Y axes. Orientation, Y-axis space and
 * Y2-axis space can be changed after construction. Font, background colour and X-axis space are
 * fixed once built.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.Font;

public class PropertiesImpl implements IProperties {
	private boolean isHorizontal;
	private Font font;
	private IRSColor backgroundColor;
	private boolean hasSpaceOnXAxis;
	private boolean hasSpaceOnYAxis;
	private boolean hasSpaceOnY2Axis;
	
	/**
	 * The argument order is orientation, background colour, X-axis space, Y-axis space, then font.
	 * Because the two booleans sit next to each other, swapping them by mistake still compiles.
	 */
	public PropertiesImpl(final boolean _isHorizontal, final IRSColor _backgroundColor,
			final boolean _hasSpaceOnXAxis, final boolean _hasSpaceOnYAxis,
			final Font _font) {
		this.isHorizontal = _isHorizontal;
		this.backgroundColor = _backgroundColor;
		this.hasSpaceOnXAxis = _hasSpaceOnXAxis;
		this.hasSpaceOnYAxis = _hasSpaceOnYAxis;
		// Y2-axis space is not a constructor argument. It starts false and changes only through
		// setHasSpaceOnY2Axis.
		this.hasSpaceOnY2Axis = false;
		this.font = _font;
	}

	@Override
	public boolean isHorizontal() {
		return this.isHorizontal;
	}
	
	public void setHorizontal(final boolean _isHorizontal) {
		this.isHorizontal = _isHorizontal;
	}

	@Override
	public Font getFont() {
		return this.font;
	}
	
	@Override
	public IRSColor getBackgroundColor() {
		return this.backgroundColor;
	}
	
	@Override
	public boolean hasSpaceOnXAxis() {
		return this.hasSpaceOnXAxis;
	}
	
	@Override
	public boolean hasSpaceOnYAxis() {
		return this.hasSpaceOnYAxis;
	}
	
	public void setHasSpaceOnYAxis(final boolean _hasSpaceOnYAxis) {
		this.hasSpaceOnYAxis = _hasSpaceOnYAxis;
	}
	
	@Override
	public boolean hasSpaceOnY2Axis() {
		return this.hasSpaceOnY2Axis;
	}
	
	public void setHasSpaceOnY2Axis(final boolean _hasSpaceOnY2Axis) {
		this.hasSpaceOnY2Axis = _hasSpaceOnY2Axis;
	}
}
