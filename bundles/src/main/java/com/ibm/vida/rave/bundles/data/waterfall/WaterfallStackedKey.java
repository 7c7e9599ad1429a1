/*
 * Represents a multi-level waterfall key as an ordered list of sub-keys, one per level. A key is
 * built either from a list (marked stacked) or from one string (a one-level key). The string form
 * is cached at construction and used by toString and keyToString. Keys are compared level by level
 * on the string form of each sub-key. parentKey and getGroups build prefix keys of a key as new
 * stacked keys.
 */
package com.ibm.vida.rave.bundles.data.waterfall;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

public class WaterfallStackedKey {
	final List<?> _subKeys;
	final public int depth;
	WaterfallStackedKey _deltaKey;
	private boolean _isStacked;
	/**
	 * Computed once in the constructor, which stores the caller's list without copying it; later
	 * changes to that list leave this string out of date.
	 */
	private String _asString;
	
	private WaterfallStackedKey(List<?> subKeys) {
		_subKeys = subKeys;
		depth = subKeys.size();
		_asString = keyToString(_subKeys);
	}
	
	public static WaterfallStackedKey createFromStack(List<?> subKeys) {
		WaterfallStackedKey key = new WaterfallStackedKey(subKeys);
		key._isStacked = true;
		return key;
	}
	
	public static WaterfallStackedKey createFromString(String key) {
		ArrayEx<Object> asList = new ArrayEx<Object>();
		asList.add(key);
		WaterfallStackedKey wKey = new WaterfallStackedKey(asList);
		wKey._isStacked = false;
		return wKey;
	}
	
	/**
	 * Lists become stacked keys; any other value is turned into a string and wrapped as a key of
	 * depth 1.
	 */
	public static WaterfallStackedKey createFromObject(Object key) {
		if(key instanceof List)
			return createFromStack((List) key);
		else
			return createFromString(ObjectConverter.asString(key));
	}

	public String toString() {
		return _asString;
	}
	
	/**
	 * Joins the sub-keys after bridgeLevel; with depth 4 and bridgeLevel 1, levels 2 and 3 are
	 * used, and bridgeLevel at or past depth-1 gives an empty string.
	 */
	String deltaKeyMapKey(int bridgeLevel) {
		ArrayEx<Object> mapKey = new ArrayEx<Object>(); 
		for(int i = (bridgeLevel+1); i < depth; i++)
			mapKey.add(_subKeys.get(i));
		return keyToString(mapKey);
	}
	
	public WaterfallStackedKey deltaKey() {
		return _deltaKey;
	}
	
	/**
	 * Sub-keys whose string forms are equal count as the same, whatever their types.
	 */
	public boolean isSame(List<?> otherKey) {
		final int myLen = this._subKeys.size();
		if (otherKey.size() != myLen)
			return false;
		for (int i=0; i < myLen; i++)
			if (!ObjectConverter.asString(this._subKeys.get(i)).equals(ObjectConverter.asString(otherKey.get(i))))
				return false;
		return true;
	}

	public boolean isSame(WaterfallStackedKey otherKey) {
		return isSame(otherKey._subKeys);
	}
	
	/**
	 * No range check here, so level must be valid for both keys.
	 */
	public boolean isSame(WaterfallStackedKey otherKey, int level) {
		return(ObjectConverter.asString(this._subKeys.get(level))).equals(
				ObjectConverter.asString(otherKey._subKeys.get(level)));
	}
	
	/**
	 * Returns the first ofLevel levels as a new stacked key, or null when ofLevel is zero or less.
	 */
	public WaterfallStackedKey parentKey(int ofLevel) {
		if(ofLevel <=0)
			return null;
		ArrayEx<Object> _subKeys = new ArrayEx<Object>();
		for(int level = 0; level < ofLevel; level++) {
			_subKeys.add(this._subKeys.get(level));
		}
		return createFromStack(_subKeys);
	}
	static String keyToString(List<?> keys) {
		if(keys == null)
			return null;
		StringBuilder builder = new StringBuilder();
		final int l = keys.size();
		for(int i = 0; i < l; i++) {
			// Sub-keys are joined with a separator character.
			if (i > 0)
				builder.append("\u00d7");
			builder.append(ObjectConverter.asString(keys.get(i)));
		}
		return builder.toString();
	}
	
	static String keyToString(WaterfallStackedKey wKey) {
		if(wKey == null)
			return null;
		return wKey._asString;
	}

	/**
	 * Returns the ancestor keys of this key, starting at the given level and
	 * going towards the root; in bridge mode only the key at the given level.
	 */
	public ArrayEx<WaterfallStackedKey> getGroups(int ancestorLevel, boolean bridgeMode) {
		ArrayEx<WaterfallStackedKey> groups = new ArrayEx<WaterfallStackedKey>();
		if(ancestorLevel < 0)
			return groups;
		// With ancestorLevel 2 and no bridge mode, this loop adds prefixes of length 3, 2 and 1;
		// in bridge mode it adds only the length-3 prefix.
		int stopAt = bridgeMode ? ancestorLevel : 0;
		for(int level = ancestorLevel; level >= stopAt; level--) {
			groups.add(parentKey(level+1));
		}
		return groups;
	}

	public Object subKeyAt(int level) {
		// Out-of-range levels give null rather than an error.
		if(level < 0 || level >= depth)
			return null;
		return _subKeys.get(level);
	}
	

	
	public Object asStacked() {
		return _subKeys;
	}
	
	public String defaultLabel() {
		// Stacked keys are labelled with " | " between levels; single-string keys use the cached
		// string.
		if(_isStacked) {
			// show key separated by (|) character
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < depth; i++) {
				if(i > 0) sb.append(" | ");
				sb.append(_subKeys.get(i));
			}
			return sb.toString();
		}
		return _asString;
	}
	
	public boolean isStacked() {
		return _isStacked;
	}
}
