/*
 * A component with a readable, settable background color; the setter returns the component for
 * chaining.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

public interface BackgroundComponent extends BundleComponent {
	public static final String COMPONENT_TYPE = "BackgroundComponent";
	
	String backgroundColor();
	BackgroundComponent backgroundColor(String value);
}
