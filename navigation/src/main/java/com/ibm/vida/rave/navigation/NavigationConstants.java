package com.ibm.vida.rave.navigation;

/**
 * Constants used in context of navigation.
 * 
 */
public interface NavigationConstants {
	/**
	 * The selector ID for the navigation selection.
	 */
	public static final String SELECTOR_ID = "raveNavigation";

	/**
	 * A property for the modified scene node that tracks it's member position
	 * in a group.
	 */
	public static final String NAVIGATION_INDEX_KEY = "__raveNavigationIndex__";

}
