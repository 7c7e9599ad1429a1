/*
 * Adds only a COMPONENT_TYPE key to BundleComponent for Radar components, with no methods.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for RadarComponent
 */
public interface RadarComponent extends BundleComponent {
	
	public static final String COMPONENT_TYPE = "RadarComponent";
}
