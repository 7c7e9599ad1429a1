package com.ibm.vida.rave.library.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * <code>BundleBower</code> represents the bower.json file in a bundle folder.
 */
public class BundleBower {

	private JSONObject dependencies;
	private String version;
	private String build;

	@InlineStringConstant
	private static final String DEPENDENCIES = "dependencies";

	@InlineStringConstant
	private static final String VERSION = "version";

	@InlineStringConstant
	private static final String BUILD = "build";

	@InlineStringConstant
	private static final String PATH_SEPARATOR = "/";

	@InlineStringConstant
	private static final String JS_EXT = ".js";

	@InlineStringConstant
	private static final String JS_EXT_MIN = ".min.js";
	
	/*
	 * List of bower dependencies that must not be observed in dependency discovery 
	 */
	private final ArrayEx<String> dependencyExceptions = new ArrayEx<String>();

	/**
	 * Names listed here are never returned as dependencies, whatever bower.json lists.
	 */
	public BundleBower() {
		dependencyExceptions.add("rave");
		
		dependencyExceptions.add("rave-library");
	}

	/**
	 * Define this BundleBower object using a raw parsed object.
	 * 
	 * @param bower
	 */
	final void define(final JSONObject bower) {
		// A null bower leaves the fields as they were, so a later getDependenciesPaths returns an
		// empty map if define never succeeded.
		if (bower == null) {
			return;
		}

		// A dependencies value that is not a JSON object throws ClassCastException here.
		dependencies = (JSONObject) bower.get(DEPENDENCIES);
		version = ObjectConverter.toString(bower.get(VERSION));
		build = ObjectConverter.toString(bower.get(BUILD));
	}

	/**
	 * Retrieve the version from the bower.json
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Retrieve the build from the bower.json
	 */
	public String getBuild() {
		return build;
	}

	/**
	 * Parse the bower.json to retrieve the file paths of the bundle's first
	 * level dependencies.
	 * 
	 * @param minified
	 *            if true, return paths to minified JavaScript files instead of
	 *            unminified files.
	 * @param libLocation
	 *            the location in which the bundle's dependencies are housed.
	 * @param loadedPrereqs
	 *            a collection of already loaded prerequisites, keyed by name.
	 * @return map of dependency names to the paths of this bundle's first level dependencies.
	 */
	final OMap<String, String> getDependenciesPaths(final boolean minified, final String libLocation,
			final OMap<String, String> loadedPrereqs) {

		final OMap<String, String> paths = new OMap<String, String>();

		if (dependencies != null) {
			// loadedPrereqs and libLocation must be non-null whenever dependencies is set, or this
			// loop throws.
			final Object[] entries = dependencies.keySet().toArray();
			for (int i = 0; i < entries.length; i++) {
				final String name = ObjectConverter.toString(entries[i]);
				// This method only reads loadedPrereqs; names it returns are not added to that
				// map.
				if (canAddDependency(name, loadedPrereqs)) {
					// For libLocation "lib" and name "d3", the path is "lib/d3.js", or
					// "lib/d3.min.js" when minified.
					final String uri = libLocation.concat(PATH_SEPARATOR + name);
					paths.put(name, uri.concat(minified ? JS_EXT_MIN : JS_EXT));
				}
			}
		}
		return paths;
	}

	/**
	 * Determine if a dependency value can be added to the discovered first
	 * dependency list
	 * @param name - the name of the dependency
	 * @param loadedPrereqs - The names of all discovered dependencies
	 * @return true if the name of the dependency is not present in the discovered dependencies list and the 
	 * name is not an explicit exception 
	 */
	private boolean canAddDependency(final String name, final OMap<String, String> loadedPrereqs) {
	
		//add the dependency only if it:
		// 1. isn't already loaded - loadedPrereqs
		// 2. is not one of the exceptions
		if (!loadedPrereqs.containsKey(name) && !dependencyExceptions.contains(name)) {
			return true;
		}
		return false;

	}
}
