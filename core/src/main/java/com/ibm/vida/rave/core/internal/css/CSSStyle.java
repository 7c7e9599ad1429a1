package com.ibm.vida.rave.core.internal.css;

/**
 * The value of one style property of a node, as the style manager of the renderer keeps it.
 */
public final class CSSStyle {

	/** The index of the property. */
	public final int id;

	/** The name of the property. */
	public final String name;

	/** Whether children inherit the property. */
	public final boolean inheritable;

	/** The value, converted for rendering. */
	public Object value;

	/** The value as it was set. */
	public Object rawValue;

	/** Whether the value has the !important priority. */
	public boolean important;

	/** Whether the value comes from a presentation attribute rather than a style. */
	public boolean fromAttribute;

	/** The node (or marker object) that owns the value. */
	public Object owner;

	/**
	 * Only the id, name and inheritable flag are fixed here. The value, raw value, priority,
	 * attribute flag and owner start as null or false and are set later.
	 */
	public CSSStyle(int id, String name, boolean inheritable) {
		this.id = id;
		this.name = name;
		this.inheritable = inheritable;
	}
}
