/*
 * Bundles the chart's four scales, X, Y, second X and second Y, each wrapped in a Scale or null
 * when absent. An instance can be built from ready-made Scales, from a bundle wrapper's coordinate
 * scales looked up by role, or from raw scales. The invert method returns a new instance with the
 * X and Y axes swapped.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;

public class ScalesImpl implements IScales {
	private final Scale xScale;
	private final Scale yScale;
	private final Scale x2Scale;
	private final Scale y2Scale;
	
	public ScalesImpl(final Scale _xScale, final Scale _yScale, final Scale _x2Scale, final Scale _y2Scale) {
		this.xScale = _xScale;
		this.yScale = _yScale;
		this.x2Scale = _x2Scale;
		this.y2Scale = _y2Scale;
	}
	
	public ScalesImpl(final IRave2BundleWrapper _bundleWrapper) {
		// Each scale is looked up under a fixed role name. A role with no coordinate scale leaves
		// the matching field null, so callers must check the getter's result.
		final CoordinateScale xCoordScale = _bundleWrapper.getCoordinateScale("ROLE_X1");
		final CoordinateScale yCoordScale = _bundleWrapper.getCoordinateScale("ROLE_Y1");
		final CoordinateScale x2CoordScale = _bundleWrapper.getCoordinateScale("ROLE_X2");
		final CoordinateScale y2CoordScale = _bundleWrapper.getCoordinateScale("ROLE_Y2");

		// Wrapping the coordinate scale lets Scale decide whether it is categorical from the
		// ordinal and clustered flags.
		this.xScale = (xCoordScale != null) ? new Scale(xCoordScale) : null;
		this.yScale = (yCoordScale != null) ? new Scale(yCoordScale) : null;
		this.x2Scale = (x2CoordScale != null) ? new Scale(x2CoordScale) : null;
		this.y2Scale = (y2CoordScale != null) ? new Scale(y2CoordScale) : null;
	}
	
	public ScalesImpl(final AbstractScale<?, Object> _xScale, final AbstractScale<?, Object> _yScale,
			final AbstractScale<?, Object> _x2Scale, final AbstractScale<?, Object> _y2Scale) {
		// A raw scale has no coordinate scale, so the Scale built here decides categorical by
		// whether a range extent is set.
		this.xScale = _xScale != null ? new Scale(_xScale) : null;
		this.yScale = _yScale != null ? new Scale(_yScale) : null;
		this.x2Scale = _x2Scale != null ? new Scale(_x2Scale) : null;
		this.y2Scale = _y2Scale != null ? new Scale(_y2Scale) : null;
	}
	
	@Override
	public ScalesImpl invert() {
		// X swaps with Y and X2 with Y2. For example, getXScale on the result returns this
		// object's Y scale. The Scale objects are shared, not copied, and inverting twice restores
		// the original arrangement.
		return new ScalesImpl(this.yScale, this.xScale, this.y2Scale, this.x2Scale);
	}
	
	@Override
	public Scale getXScale() {
		return this.xScale;
	}
	
	@Override
	public Scale getYScale() {
		return this.yScale;
	}
	@Override
	public Scale getX2Scale() {
		return this.x2Scale;
	}
	@Override
	public Scale getY2Scale() {
		return this.y2Scale;
	}
}
