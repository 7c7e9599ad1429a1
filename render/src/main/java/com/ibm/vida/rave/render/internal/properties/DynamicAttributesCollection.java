package com.ibm.vida.rave.render.internal.properties;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;

/**
 * Fixed properties are found by their position in propNames, and their values sit at the same
 * position in propValues. Subclasses must set both arrays, of equal length, before any call. Any
 * other name goes to a map that is created on first use.
 */
public abstract class DynamicAttributesCollection<T> {

	protected String[] propNames;

	/* store values in an array */
	protected T[] propValues;

	private OMap<String, T> dynamicMap;

	protected boolean allowUnknownProperties = true;

	/**
	 * get attribute by property index
	 * 
	 * @param iPropId
	 * @return the attribute value at the given index
	 */
	public final T getByIndex(int iPropId) {
		// There is no bounds check, so an index outside propValues throws
		// ArrayIndexOutOfBoundsException.
		return propValues[iPropId];
	}

	/**
	 * Set the attribute value for the specified property ID
	 * 
	 * @param iPropId
	 * @param value
	 */
	public final void setPropertyValue(int iPropId, T value) {
		propValues[iPropId] = value;
	}

	/**
	 * get attribute by name
	 * 
	 * @param sPropName
	 * @return the attribute value, or null if it is not defined
	 */
	public final T get(String sPropName) {
		int iPropId = getIndex(sPropName);

		if (iPropId == -1) {
			return this.allowUnknownProperties && this.dynamicMap != null ? dynamicMap
					.get(sPropName.toLowerCase())
					: null;
		}

		return propValues[iPropId];

	}

	/**
	 * Returns the fixed index, or -1 when the name was stored in the dynamic map or dropped
	 * because unknown properties are not allowed.
	 */
	public final int put(String name, T value) {
		int idx = this.getIndex(name);
		if (idx == -1) {
			if (this.allowUnknownProperties) {
				if (dynamicMap == null) {
					dynamicMap = new OMap<String, T>();
				}

				dynamicMap.put(name, value);
			}
		} else {
			setPropertyValue(idx, value);
		}

		return idx;
	}

	/**
	 * This is a linear, case-sensitive scan. It returns -1 when no fixed property has this name,
	 * including for a null name.
	 */
	public final int getIndex(String propertyName) {
		int n = propNames.length;
		for (int i = 0; i < n; i++) {
			if (propNames[i].equals(propertyName))
				return i;
		}

		return -1;
	}

	/**
	 * Returns the number of attribute names defined by the receiver.
	 * 
	 * @return the number of attribute names defined by the receiver
	 */
	public final int size() {
		return propNames.length
				+ (this.allowUnknownProperties && this.dynamicMap != null ? this.dynamicMap.keySet()
						.size() : 0);
	}

	/**
	 * returns true if the attribute with the specified name is defined on the receiver
	 * 
	 * @param propertyName
	 * @return true if the attribute is defined
	 */
	public final boolean containsProperty(String propertyName) {
		for (int i = 0; i < propNames.length; i++) {
			if (propNames[i].equals(propertyName))
				return true;
		}

		return this.allowUnknownProperties && this.dynamicMap != null ? dynamicMap
				.containsKey(propertyName) : false;
	}

	private ArrayEx<String> getKeys() {
		ArrayEx<String> result = new ArrayEx<String>();
		for (String name : propNames) {
			result.add(name);
		}
		if (dynamicMap != null) {
			for (String name : dynamicMap.keySet()) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * Writes name="value" pairs separated by single spaces and skips null values. For example, id
	 * "a" and x 5 give id="a" x="5". An empty collection gives "".
	 */
	public String serialize() {
		StringBuilder builder = new StringBuilder();

		for (String key : this.getKeys()) {
			Object val = get(key);
			if (val != null) {
				builder.append(key + "=\"" + val + "\" ");
			}
		}
		return builder.toString().trim();
	}

}
