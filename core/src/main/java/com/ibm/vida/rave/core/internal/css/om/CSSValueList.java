package com.ibm.vida.rave.core.internal.css.om;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of CSS values.
 */
public class CSSValueList extends CSSValue {

	private final List<CSSValue> items = new ArrayList<CSSValue>();

	public CSSValueList() {
		super(null);
	}

	CSSValueList(String name) {
		super(name);
	}

	/** Appends a value to the list. */
	public void append(CSSValue value) {
		items.add(value);
	}

	/** Calls the handler for each value, with the value's name. */
	public void each(CSSValueHandler handler) {
		for (int i = 0; i < items.size(); i++) {
			CSSValue item = items.get(i);
			// Passes each item's own name, so a list of transform functions reports each
			// function's name.
			handler.handle(item.name, item, i);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (CSSValue item : items) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Items are joined by single spaces, with none at either end.
			sb.append(item);
		}
		return sb.toString();
	}
}
