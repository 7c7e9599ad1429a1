package com.ibm.vida.rave.library.framework.meta;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * Generic metadata describing a bundle. Property values are looked up by id.
 */
public interface GenericMetadata {

	/**
	 * Gets a list of the ids available
	 * 
	 * @return the property identifiers that are available for use
	 */
	String[] ids();

	/**
	 * Gets the value of the property with the given identifier
	 * 
	 * @param id
	 *            the identifier
	 * @return the property value
	 */
	String id(String id);

	/**
	 * Retrieves the tags from underlying properties
	 * 
	 * @return a array of the values of the properties tags
	 */
	ArrayEx<String> tags();

	/**
	 * Configure the meta with the json properties
	 * 
	 * @param json
	 *            the properties from which to retrieve data
	 */
	void configure(JSONObject json);
}
