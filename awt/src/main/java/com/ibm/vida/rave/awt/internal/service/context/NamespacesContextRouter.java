/*
 * Presents the namespace map as an OMap by forwarding each call to the map from
 * NamespaceUtil.getNamespaces(). Unlike the other routers, it reaches its target through
 * NamespaceUtil rather than through the context manager.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.util.NamespaceUtil;

import java.util.Set;

final class NamespacesContextRouter extends OMap<String, String> implements AWTRaveImageServiceContextRouter {
	public void put(String key, String value) {
		NamespaceUtil.getNamespaces().put(key, value);
	}
	public String get(String key) {
		return NamespaceUtil.getNamespaces().get(key);
	}
	public void remove(String key) {
		NamespaceUtil.getNamespaces().remove(key);
	}
	public boolean containsKey(String key) {
		return NamespaceUtil.getNamespaces().containsKey(key);
	}
	public Set<String> keySet() {
		return NamespaceUtil.getNamespaces().keySet();
	}
	/**
	 * The given map's entries go into the target map, not into this router.
	 */
	public void putAll(OMap<String, String> hashMap) {
		NamespaceUtil.getNamespaces().putAll(hashMap);
	}
}
