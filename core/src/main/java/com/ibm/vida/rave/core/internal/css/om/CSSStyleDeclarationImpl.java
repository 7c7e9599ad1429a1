package com.ibm.vida.rave.core.internal.css.om;

import com.ibm.vida.rave.core.css.CSSStyleDeclaration;
import com.ibm.vida.rave.core.internal.css.CSSParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The declarations of a style rule: properties in the order they were set, with their values and priorities.
 */
public class CSSStyleDeclarationImpl extends CSSStyleDeclaration {

	/**
	 * Parallel lists: index i of each holds the same property, so every change must touch all
	 * four.
	 */
	private final List<String> properties = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();
	private final List<String> priorities = new ArrayList<String>();
	private final List<CSSValue> parsed = new ArrayList<CSSValue>();

	@Override
	public String getPropertyValue(String property) {
		int i = properties.indexOf(normalize(property));
		return i >= 0 ? values.get(i) : "";
	}

	/**
	 * Sets a property; a later declaration of the same property replaces an earlier one, unless only the earlier one
	 * is important.
	 */
	@Override
	public void setProperty(String property, String value, String priority) {
		String name = normalize(property);
		String p = priority != null ? priority.trim().toLowerCase() : "";
		int i = properties.indexOf(name);
		if (i >= 0) {
			// An important declaration stays against a later normal one. Otherwise the old entry
			// is removed and the new one goes to the end.
			if (priorities.get(i).length() > 0 && p.length() == 0) {
				return;
			}
			properties.remove(i);
			values.remove(i);
			priorities.remove(i);
			parsed.remove(i);
		}
		String v = value != null ? value.trim() : "";
		properties.add(name);
		values.add(v);
		priorities.add(p);
		// Parsed once when set, so each() hands out the parsed value without parsing it again.
		parsed.add(CSSParser.parseValue(name, v));
	}

	@Override
	public String getPropertyPriority(String property) {
		int i = properties.indexOf(normalize(property));
		return i >= 0 ? priorities.get(i) : "";
	}

	@Override
	public String item(int index) {
		return index >= 0 && index < properties.size() ? properties.get(index) : "";
	}

	@Override
	public int length() {
		return properties.size();
	}

	/**
	 * Calls the handler with each property name and its parsed value.
	 */
	public void each(CSSValue.CSSValueHandler handler) {
		for (int i = 0; i < properties.size(); i++) {
			handler.handle(properties.get(i), parsed.get(i), i);
		}
	}

	/**
	 * Names are compared trimmed and lower-cased. Null becomes the empty name.
	 */
	private static String normalize(String property) {
		return property != null ? property.trim().toLowerCase() : "";
	}
}
