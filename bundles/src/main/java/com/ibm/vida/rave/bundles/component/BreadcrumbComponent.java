/*
 * Declares only a COMPONENT_TYPE key for Breadcrumb components, adding no methods to
 * BundleComponent.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for BreadcrumbComponent
 */
public interface BreadcrumbComponent extends BundleComponent {
	public static final String COMPONENT_TYPE = "BreadcrumbComponent";
}
