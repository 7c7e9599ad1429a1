package com.ibm.vida.rave.library.framework.meta;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.framework.BundleInfo;

/**
 * One configuration of a bundle: its identity, the parts it enables, and its JSON export.
 */
public interface BundleConfiguration {

	String id();

	@Deprecated
	String name();

	String label();

	String description();

	GenericMetadata meta();

	/**
	 * @return ids of the enabled data models
	 */
	ArrayEx<String> dataModels();

	/**
	 * @return configuration JSON for data-slots (Array of Objects)
	 */
	JSONArray dataSlots();

	/**
	 * @return ids of the enabled actions
	 */
	ArrayEx<String> enabledActions();

	ArrayEx<String> propertyPresentations();

	BundleInfo info();
	
	JSONObject toJSON();
}
