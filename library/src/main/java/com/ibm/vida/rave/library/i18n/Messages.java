package com.ibm.vida.rave.library.i18n;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public class Messages {
	/**
	 * default root of catalog 
	 */
	public static final String DEFAULT = "root";

	/**
	 * message catalog for default
	 */
	public static final Messages EMPTY_MESSAGES= new Messages();
	
	private JSONObject catalog = new JSONObject();
	private String language;
	
	/**
	 * Get the message for the key locale
	 * @param key - the message catalog key
	 * @param alt - alternate string if message isn't found for key in the catalog
	 * @return string
	 */
	public String _nls(final String key, final String alt) {
		// When the catalog holds no string for the key, alt is returned instead, so alt decides
		// what is shown for missing keys.
		final String value = ObjectConverter.asString(catalog.get(key));
		return value == null ? alt : value; 
	}
	
	public String locale() {
		return language;
	}
	
	/**
	 * Creates a new Messages for a given JSONObject with messages and for a given language
	 * @param messagesCatalog
	 * @param locale
	 * @return the new Messages
	 */
	public static Messages createFromCatalog(final JSONObject messagesCatalog, final String locale) {
		final Messages messages = new Messages();
		// The given catalog object is kept by reference, not copied; a null catalog makes later
		// _nls calls throw.
		messages.catalog = messagesCatalog;
		messages.language = locale;
		return messages;
	}

	

}
