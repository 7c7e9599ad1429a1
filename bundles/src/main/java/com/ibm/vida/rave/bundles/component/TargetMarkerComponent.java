package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.library.framework.BundleComponent;
import com.ibm.vida.rave.library.framework.CoordinateScale;

public interface TargetMarkerComponent extends BundleComponent {
	/**
	 * Type key for target markers. Each entry of data is read through the independent, dependent
	 * and color accessors, then mapped by the matching scale. The coordinate scales are expected
	 * to be linear, and transpose swaps which axis holds the independent values.
	 */
	public static final String COMPONENT_TYPE = "TargetMarkerComponent";
	
	/**
	 * the data to be plotted for this component
	 */
	TargetMarkerComponent data(Object[] value);
	
    /**
     * whether the independent axis is transposed
     * @param value
     */
	TargetMarkerComponent transpose(boolean value);
	
	/**
	 * Coordinate scale for the x values of the data points (should be linear)
	 */
	TargetMarkerComponent independentScale(CoordinateScale value);
	
    /**
     * Manually set accessor for the x values of the data points
     * @param value
     */
	TargetMarkerComponent independentAccessor(SingleValueFunction<Object, Object> value);
	
    /**
     * Manually set accessor for the y values of the data points
     * @param value
     */
	TargetMarkerComponent dependentAccessor(SingleValueFunction<Object, Object> value);
	
    /**
     * Coordinate scale for the y values of the data points (should be linear)
     * @param value
     */
	TargetMarkerComponent dependentScale(CoordinateScale value);
	
    /**
     * Manually set accessor for the color categorical values of the data points
     * @param value
     */
	TargetMarkerComponent colorAccessor(SingleValueFunction<Object, Object> value);
	
    /**
     * Color scale for the color categorical values of the data points
     * @param value
     */
	TargetMarkerComponent colorScale(OrdinalScale value);
}
