/*
 * Adds only a COMPONENT_TYPE key to BundleComponent for Tiledmap components.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

public interface TiledmapComponent extends BundleComponent {
	public static final String COMPONENT_TYPE = "TiledmapComponent";
}
