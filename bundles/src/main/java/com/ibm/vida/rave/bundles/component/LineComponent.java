package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for LineComponent
 */
public interface LineComponent extends BundleComponent {
	/**
	 * Type key for line components. The interpolate names are the same list as
	 * AreaComponent.interpolate, so keep both lists in step. step-before starts each step with a
	 * vertical segment and step-after with a horizontal one. The closed variants join the last
	 * point back to the first.
	 */
	public static final String COMPONENT_TYPE = "LineComponent";
	
	/**
	 * specify the method for interpolation for the line component
	 * 
	 * ======================================================================================
	 * [unordered-list]
	 * * **linear**: piecewise linear segments, as in a polyline.
	 * * **linear-closed**: close the linear segments to form a polygon.
	 * * **step**: alternate between horizontal and vertical segments, as in a step function.
	 * * **step-before**: alternate between vertical and horizontal segments, as in a step function.
	 * * **step-after**: alternate between horizontal and vertical segments, as in a step function.
	 * * **basis**: a B-spline, with control point duplication on the ends.
	 * * **basis-open**: an open B-spline; may not intersect the start or end.
	 * * **basis-closed**: a closed B-spline, as in a loop.
	 * * **bundle**: equivalent to basis, except the tension parameter is used to straighten the spline.
	 * * **cardinal**: a Cardinal spline, with control point duplication on the ends.
	 * * **cardinal-open**: an open Cardinal spline; may not intersect the start or end, but will intersect other control points.
	 * * **cardinal-closed**: a closed Cardinal spline, as in a loop.
	 * * **monotone**: cubic interpolation that preserves monotonicity in y.
	 * [/unordered-list]
	 * ======================================================================================
	 * @param value {String} valid svg interpolation type
	 */
	LineComponent interpolate(String value);

}
