/*
 * Keeps a registry from string ids to extension factories, stored in the current RaveContext's
 * data rather than in this object, so each context has its own registry. The map is created on
 * first access; lookups build a new instance from the factory, and registration keeps the first
 * factory given for an id.
 */
package com.ibm.vida.rave.core;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.internal.collections.OMap;

public class RegistryService {
	
	@InlineStringConstant private static final String REGISTRY_MAP_KEY_SUFFIX = "_REGISTRY_MAP_KEY";
	
	public String getServiceId() {
		return "RegistryService";
	}
	
	private final String registryMapKey;

	{
		// The key is fixed at construction from getServiceId(), so a subclass that overrides it
		// gets its own map.
		registryMapKey = getServiceId() + REGISTRY_MAP_KEY_SUFFIX;
	}
	
	private OMap<String, ExtensionFactory<?>> getRegistryMap() {
		OMap<String, ExtensionFactory<?>> rmap = (OMap)RaveContextManager.INSTANCE.getRaveContext().getData(this.registryMapKey);
		if (rmap == null) {
			rmap = new OMap<String, ExtensionFactory<?>>();
			RaveContextManager.INSTANCE.getRaveContext().putData(this.registryMapKey, rmap);		
		}
		return rmap;
	}
	
	public final Object extension(String id) {
		OMap<String, ExtensionFactory<?>> rmap = getRegistryMap();
		if (rmap.get(id) != null) {
			return rmap.get(id).create();
		}
		
		return null;
	}

	/**
	 * Returns false and leaves the map unchanged when the id already has a factory.
	 */
	public final boolean extension(String id, ExtensionFactory<?> extension) {
		OMap<String, ExtensionFactory<?>> rmap = getRegistryMap();
		if (rmap.get(id) != null) {
			return false;
		}
		rmap.put(id, extension);
		return true;
	}
	
	public boolean isRegistered(String id) {
		return getRegistryMap().containsKey(id);
	}
	
}
