/*
 * Adds only a COMPONENT_TYPE key to BundleComponent, with no methods of its own.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for BoxplotComponent
 */
public interface BoxplotComponent extends BundleComponent {
	public static final String COMPONENT_TYPE = "BoxplotComponent";
}
