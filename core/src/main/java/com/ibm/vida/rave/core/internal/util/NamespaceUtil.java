package com.ibm.vida.rave.core.internal.util;

import com.ibm.vida.rave.core.context.RaveContext;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.util.QName;

/**
 * The namespace prefixes of the current Rave context (d3.ns.prefix) and the qualification of names with them.
 */
public final class NamespaceUtil {

	/**
	 * The prefix map is stored in the context data under this key.
	 */
	private static final String NAMESPACES_KEY = "NAMESPACES_KEY";

	private NamespaceUtil() {
	}

	/**
	 * Returns the map from namespace prefix to namespace URI of the current Rave context, creating it
	 * with the standard prefixes (svg, xhtml, xlink, xml, xmlns) when the context has none yet.
	 *
	 * @return the prefix map
	 */
	@SuppressWarnings("unchecked")
	public static OMap<String, String> getNamespaces() {
		final RaveContext context = RaveContextManager.INSTANCE.getRaveContext();
		// Each context has its own map, created on first use, so prefixes put in one context do
		// not show in another.
		OMap<String, String> namespaces = (OMap<String, String>) context.getData(NAMESPACES_KEY);
		if (namespaces == null) {
			namespaces = new OMap<String, String>();
			namespaces.put("svg", "http://www.w3.org/2000/svg");
			namespaces.put("xhtml", "http://www.w3.org/1999/xhtml");
			namespaces.put("xlink", "http://www.w3.org/1999/xlink");
			namespaces.put("xml", "http://www.w3.org/XML/1998/namespace");
			namespaces.put("xmlns", "http://www.w3.org/2000/xmlns/");
			context.putData(NAMESPACES_KEY, namespaces);
		}
		return namespaces;
	}

	/**
	 * Qualifies a name like d3.ns.qualify: for "prefix:local" the local part is split off (except for the
	 * prefix xmlns), and the namespace URI of a known prefix is looked up. A name without a known prefix
	 * gives a null space.
	 *
	 * @param name the name, possibly prefixed
	 * @return the qualified name
	 */
	public static QName getQName(final String name) {
		// Without a colon, the whole name is both the prefix and the local part, so "svg" alone
		// gets the svg namespace URI.
		String local = name;
		String prefix = name;
		// The name must not be null.
		final int i = name.indexOf(':');
		if (i >= 0) {
			prefix = name.substring(0, i);
			// For "xmlns:foo" the whole name stays the local part, while the space is that of the
			// prefix xmlns.
			if (!"xmlns".equals(prefix)) {
				local = name.substring(i + 1);
			}
		}
		final QName qname = new QName();
		qname.space = getNamespaces().get(prefix);
		qname.local = local;
		return qname;
	}
}
