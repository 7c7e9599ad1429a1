/*
 * Adds only a COMPONENT_TYPE key to BundleComponent for Dial components.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

public interface DialComponent extends BundleComponent {
	public static final String COMPONENT_TYPE = "DialComponent";
}
