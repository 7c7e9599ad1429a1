/*
 * Presentation item that only names a property by its ID. type() always returns "reference", which
 * PropertyPresentationMetaImpl tests to tell references from groups, and every other descriptive
 * accessor returns null.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.vida.rave.library.framework.meta.PresentationItems;

public class PropertyReferenceMeta implements PresentationItems {

	private String propertyID;

	public String id() {
		return propertyID;
	}

	public String type() {
		return "reference";
	}

	public String name() {
		return null;
	}

	public String description() {
		return null;
	}

	public String[] tags() {
		return null;
	}

	public String icon() {
		return null;
	}

	public PresentationItems[] presentationItems() {
		return null;
	}

	public void setID(final String id) {
		propertyID = id;
	}

}
