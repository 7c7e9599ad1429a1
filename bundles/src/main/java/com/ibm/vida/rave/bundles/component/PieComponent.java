package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for PieComponent
 */
public interface PieComponent extends BundleComponent {
	/**
	 * Type key for pie components. Border width and color take SVG style strings; labelLocation
	 * takes a location name.
	 */
	public static final String COMPONENT_TYPE = "PieComponent";
	
	/**
	 * label location
	 */
	PieComponent labelLocation(String value);
	
    /**
     * border width for pie component labels
     * @param value - {String} valid svg style string
     */
	PieComponent borderWidth(String value);
	
    /**
     * border color for pie component labels
     * @param value - {String} valid svg style string
     */
	PieComponent borderColor(String value);

}
