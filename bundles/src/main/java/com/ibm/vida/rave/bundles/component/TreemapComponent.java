package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for TreemapComponent, with controls for its labels
 */
public interface TreemapComponent extends BundleComponent {
	/**
	 * Type key for treemap components.
	 */
	public static final String COMPONENT_TYPE = "TreemapComponent";
	
	TreemapComponent itemLabel(boolean value);
	
	/**
	 * lead label display and layout (will display labels on the treemap
	 * nodes at the level beneath the leads). In other words, if 
	 * itemlabellevel is set to 1, then all labels at level 1, along with
	 * label entries (if leadLabel is on) for those items at level 2 will be
	 * shown
	 */
	TreemapComponent leadLabel(boolean value);
	/**
	 * With a level of 1, labels at level 1 are shown, plus lead label entries for level 2 items
	 * when leadLabel is on.
	 */
	TreemapComponent itemLabelLevel(int value);
	TreemapComponent labelFont(String value);
}
