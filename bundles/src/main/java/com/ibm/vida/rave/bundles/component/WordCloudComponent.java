/*
 * Adds only a COMPONENT_TYPE key to BundleComponent for WordCloud components.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for WordCloudComponent
 */
public interface WordCloudComponent extends BundleComponent {
	
	public static final String COMPONENT_TYPE = "WordCloudComponent";

}
