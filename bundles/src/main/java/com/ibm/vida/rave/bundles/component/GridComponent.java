/*
 * A gridline component with a role and chainable setters for visibility, one style property, color
 * and dash pattern.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

public interface GridComponent extends BundleComponent {
	public static final String COMPONENT_TYPE = "GridComponent";
	
    String role();
	
	/**
	 * show or hide the gridlines
	 */
	GridComponent displayGridlines(boolean value);
	
	/**
	 * Sets one named style property per call.
	 */
	GridComponent gridlineStyle(String property, String value);
	GridComponent gridlineColor(String value);
	
	GridComponent dashArray(String value);
}
