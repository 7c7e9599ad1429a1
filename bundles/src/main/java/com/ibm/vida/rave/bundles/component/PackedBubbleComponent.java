/*
 * A PackedBubble component with chainable setters for item labels, border width and color, and the
 * class names of its label and element layers.
 */
package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

public interface PackedBubbleComponent extends BundleComponent {
	public static final String COMPONENT_TYPE = "PackedBubbleComponent";
	
	PackedBubbleComponent itemLabel(boolean value);
	PackedBubbleComponent borderWidth(String value);
	PackedBubbleComponent borderColor(String value);
	PackedBubbleComponent labelLayerClassName(String value);
	PackedBubbleComponent elementLayerClassName(String value);
}
