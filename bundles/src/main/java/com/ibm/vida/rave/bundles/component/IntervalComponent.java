/*
 * An interval component shared by several bundles, with chainable setters for item labels and
 * their position, borders, layer class names and bounds.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * A common interval component, shared by many bundle implementations.
 */
public interface IntervalComponent extends BundleComponent {
	public static final String COMPONENT_TYPE = "IntervalComponent";
	
	IntervalComponent itemLabel(boolean value);
	/**
	 * The position comes from a function returning an integer for each input, not from one fixed
	 * value.
	 */
	IntervalComponent itemLabelPosition(ValueFunction<Object, Integer> position);
	IntervalComponent borderWidth(String value);
	IntervalComponent borderColor(String value);
	IntervalComponent labelLayerClassName(String value);
	IntervalComponent elementLayerClassName(String value);
	IntervalComponent bounds(RectStruct value);
}
