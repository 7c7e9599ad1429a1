package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for PointComponent
 */
public interface PointComponent extends BundleComponent {
	/**
	 * Type key for point components. Its label, border and layer class setters mirror
	 * IntervalComponent. itemLabelPosition takes a function returning an Integer position for each
	 * datum.
	 */
	public static final String COMPONENT_TYPE = "PointComponent";
	
	/**
	 * default size of the points
	 */
	PointComponent defaultSize(double value);
	
	/**
	 * show or hide the item labels
	 */
	PointComponent itemLabel(boolean value);
	
	/**
	 * whether labels are allowed to overlap
	 */
	PointComponent itemOverlap(boolean value);
	
	/**
	 * the symbol used for the points
	 */
	PointComponent symbol(String value);
	
    /**
     * border width for point component labels
     * @param value - {String} valid svg style string
     */
	PointComponent borderWidth(String value);
	
    /**
     * border color for point component labels
     * @param value - {String} valid svg style string
     */
	PointComponent borderColor(String value);
	
	/**
	 * @param value - class name of label group
	 */
	PointComponent labelLayerClassName(String value);
	
	/**
	 * @param value - class name of element layer group
	 */
	PointComponent elementLayerClassName(String value);
	
	/**
	 * position of the item label
	 */
	PointComponent itemLabelPosition(ValueFunction<Object, Integer> position);

}
