package com.ibm.vida.rave.core.internal.css.om;

/**
 * A single CSS value, such as a length, a number or an identifier, as written.
 */
public class CSSPrimitiveValue extends CSSValue {

	public final String value;

	public CSSPrimitiveValue(String value) {
		super(null);
		// Null becomes empty and surrounding whitespace is dropped, so value is never null.
		this.value = value != null ? value.trim() : "";
	}

	@Override
	public String toString() {
		return value;
	}
}
