/*
 * Keeps one Messages catalog per locale plus a current catalog, which _nls consults. A new
 * registry starts at "en" with the empty catalog. add replaces the current catalog when its locale
 * matches, and locale(String) switches only to locales that have already been added.
 */
package com.ibm.vida.rave.library.i18n;

import com.ibm.vida.rave.core.internal.collections.OMap;

public class MessagesRegistry {
	private String _locale;
	private Messages _currentMessages;
	
	private final OMap<String, Messages> registry;
	
	private static MessagesRegistry _emptyRegistry;
	
	static {
		_emptyRegistry = new MessagesRegistry();
	}
	
	/**
	 * Every caller gets the same shared instance, so add or locale calls made through it affect
	 * all holders, such as objects created by PropertyPresentationMetaImpl.copy.
	 */
	public static MessagesRegistry EmptyRegistry() {
		synchronized(_emptyRegistry) {
			if (_emptyRegistry.registry.keySet().size() == 0) {
				_emptyRegistry.add("en", Messages.EMPTY_MESSAGES);
			}
		}
		return _emptyRegistry;
	}
	
	public MessagesRegistry () {
		_locale = "en";
		_currentMessages = Messages.EMPTY_MESSAGES;
		registry = new OMap<String, Messages>();
	}
	
	public void add (final String locale, final Messages catalog) {
		registry.put(locale, catalog);
		// Re-adding the current locale swaps the active catalog immediately.
		if (_locale.equals(locale)) { 
				_currentMessages = catalog;
		}
	}

	/**
	 * Returns false, leaving the current locale and catalog unchanged, when no catalog is
	 * registered for the locale.
	 */
	public boolean locale(final String locale) {
				final Messages current = get(locale);
				if (current != null) {
					_locale = locale;
					_currentMessages = current;
					return true;
				}
				return false;
	}
	
	public String locale() {
		return _locale;
	}
	
	public Messages get(final String locale) {
		return registry.get(locale);
	}

	public String _nls(final String key, final String alt) {
		return _currentMessages._nls(key, alt);
	}
}
