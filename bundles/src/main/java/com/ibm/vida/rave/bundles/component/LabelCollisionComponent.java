/*
 * Adds only a COMPONENT_TYPE key to BundleComponent for LabelCollision components.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for LabelCollisionComponent
 */
public interface LabelCollisionComponent extends BundleComponent{
	public static final String COMPONENT_TYPE = "LabelCollisionComponent";
}
