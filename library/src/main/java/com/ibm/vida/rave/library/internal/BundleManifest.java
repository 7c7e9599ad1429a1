package com.ibm.vida.rave.library.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * <code>BundleManifest</code> represents the manifest.json file in a bundle folder.
 */
public final class BundleManifest{

	@InlineStringConstant
	private static final String MANIFEST = "manifest";

	@InlineStringConstant
	private static final String PATH = "path";

	@InlineStringConstant
	private static final String ROLE = "role";

	@InlineStringConstant
	private static final String CONFIGURATION = "configuration";

	@InlineStringConstant
	private static final String CSS = "stylesheet";

	@InlineStringConstant
	private static final String PATH_SEPARATOR = "/";
	
	private final ArrayEx<String> configurationPaths = new ArrayEx<String>();
	private final ArrayEx<JSONObject> configurationResources = new ArrayEx<JSONObject>();
	private final ArrayEx<String> stylesheetPaths = new ArrayEx<String>();

	private static final JSONObject EMPTY_OBJECT = new JSONObject();

	BundleManifest() {}

	/**
	 * Define this BundleManifest object using a raw parsed object.
	 * 
	 * @param manifest
	 *            (a.k.a. manifest.json).
	 */
	final void define(final JSONObject manifest) {
		// A null manifest adds nothing; calling define again appends to the lists already filled.
		if (manifest == null) {
			return;
		}

		final JSONArray resources = (JSONArray) manifest.get(MANIFEST);
		if (resources != null) {
			final int size = resources.size();
			for (int i = 0; i < size; i++) {
				// Every manifest entry must be a JSON object; any other entry type throws
				// ClassCastException.
				final JSONObject resource = (JSONObject) resources.get(i);
				final String path = ObjectConverter.asString(resource.get(PATH));
				// Entries without a path or with an empty path are skipped, whatever their role;
				// other roles are ignored too.
				if (path != null && path.length() > 0) {
					final String role = ObjectConverter.toString(resource.get(ROLE));
					if (CSS.equals(role)) {
						stylesheetPaths.add(path);
					} 
					else if (CONFIGURATION.equals(role)) {
						configurationPaths.add(path);
						// One placeholder per configuration path keeps both lists index-aligned,
						// so setConfigurationResource can replace it at the same index.
						configurationResources.add(EMPTY_OBJECT);
						
					}
				}
			}
		}
	}

	/**
	 * Retrieve a list of configuration resource paths from the manifest.
	 */
	final ArrayEx<String> getConfigurationPaths() {
		return configurationPaths;
	}

	/**
	 * cache a configuration resource
	 * 
	 * @param index - position of the resource; ignored if negative
	 * @param resource - configuration resource to cache
	 */
	final void setConfigurationResource(final int index, final JSONObject resource) {
		if (index >= 0) {
			// Null is stored as the shared empty object, so the list never holds null.
			configurationResources.set(index, resource != null ? resource : EMPTY_OBJECT);
		}
	}

	/**
	 * Retrieve a list of configuration resources.
	 */
	public final ArrayEx<JSONObject> getConfigurationResources() {
		return configurationResources;
	}
	
	
	/**
	 * Retrieve a list of stylesheet resource paths from the manifest.
	 */
	final ArrayEx<String> getStylesheetPaths() {
		return stylesheetPaths; 
	}
}
