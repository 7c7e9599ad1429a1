package com.ibm.vida.rave.library.framework;

/**
 * A building block of a bundle view (axis, legend, marks...).
 */
public interface BundleComponent
{
	/**
	 * @return the type of the component (the COMPONENT_TYPE of its interface)
	 */
	public String type();
}
