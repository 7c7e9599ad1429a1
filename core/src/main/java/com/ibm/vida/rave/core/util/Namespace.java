/*
 * Singleton that holds a map of namespace prefixes and turns qualified names into either a
 * namespaced QName or a plain local name.
 */
package com.ibm.vida.rave.core.util;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.util.NamespaceUtil;

public final class Namespace {

    private static final OMap<String, String> dummy_prefix = NamespaceUtil.getNamespaces();

	public static final Namespace INSTANCE = new Namespace();
	public OMap<String, String> prefix = NamespaceUtil.getNamespaces();
	
	private Namespace(){}
	
	public Object qualify(String qualifiedName){
		QName qName = NamespaceUtil.getQName(qualifiedName);
		// Callers get one of two types: the QName when a namespace space was resolved, otherwise
		// just the local string.
		return (qName.space!=null) ? qName : qName.local;
	}
}
