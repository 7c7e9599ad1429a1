/*
 * Holds the presentation metadata for a set of properties: an id, a localized label and
 * description, tags, an icon, and an ordered list of presentation items. parse builds a new
 * instance from JSON. That instance shares this object's MessagesRegistry, and each item is either
 * a PropertyReferenceMeta or a PropertyGroupMeta that parses its own nested items. copy produces
 * an independent tree tied to the empty registry. validateProperties then removes references to
 * hidden properties, recursing into groups.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.meta.PresentationItems;
import com.ibm.vida.rave.library.framework.meta.PropertyPresentationMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;
import com.ibm.vida.rave.library.property.PropertyImpl;
import com.ibm.vida.rave.library.property.PropertySet;

public class PropertyPresentationMetaImpl implements PropertyPresentationMeta {

	private String _id;
	private String _name;
	private String _description;
	private String[] _tags;
	private String _icon;
	private MessagesRegistry messagesRegistry;
	private ArrayEx<PresentationItems> _presentationItems;

	public PropertyPresentationMetaImpl(MessagesRegistry registry) {
		messagesRegistry = registry;
	}


	public String id() {
		return _id;
	}

	public String name() {
		// The stored label serves as both the catalog key and the fallback, so a label with no
		// catalog entry is shown unchanged.
		return messagesRegistry._nls(_name, _name);
	}

	public String description() {
		return messagesRegistry._nls(_description, _description);
	}

	public String[] tags() {
		return _tags;
	}

	
	public String icon() {
		return _icon;
	}
	
	/**
	 * Requires that parse found a presentationItems array, since the field is left null otherwise.
	 */
	public PresentationItems[] presentationItems() {
		// returns a new array on every call
		final PresentationItems[] presentationItems = new PresentationItems[_presentationItems.size()];
		int i = 0;
		for (PresentationItems item : _presentationItems ) {
			presentationItems[i++] = item;
		}
		return presentationItems;
	}
	
	/**
	 * Leaves this object untouched and uses it only for its registry.
	 */
	public PropertyPresentationMetaImpl parse (final JSONObject json) {
		final PropertyPresentationMetaImpl pp = new PropertyPresentationMetaImpl(messagesRegistry);

		pp._id = ObjectConverter.toString(json.get("id")); //$NON-NLS-1$
		pp._name = ObjectConverter.toString(json.get("label")); //$NON-NLS-1$
		pp._description = ObjectConverter.toString(json.get("description")); //$NON-NLS-1$
		// A tags value that is present but not a JSON array fails this cast with a
		// ClassCastException.
		final JSONArray pTags = (JSONArray) json.get("tags"); //$NON-NLS-1$
		if (pTags != null) {
			final int len = pTags.size();
			pp._tags = new String[len];
			for (int i = 0; i < len; i++) {
				pp._tags[i] = ObjectConverter.asString(pTags.get(i));
			}
		} else {
			pp._tags = null;
		}
		pp._icon = ObjectConverter.asString(json.get("icon")); //$NON-NLS-1$
		// A missing array leaves the items null, which later calls to presentationItems, copy and
		// validateProperties cannot iterate.
		final JSONArray pItems = (JSONArray) json.get("presentationItems"); //$NON-NLS-1$
		if (pItems != null) {
			final int len = pItems.size();
			pp._presentationItems = new ArrayEx<PresentationItems>();
			for (int i=0; i<len; i++) {
				final JSONObject item = (JSONObject) pItems.get(i);
				// An item carrying a propertyID becomes a reference. Any other item must carry a
				// propertyGroup object, whose fields are read without a null check.
				final String propertyRef = ObjectConverter.asString(item.get("propertyID"));
				if (propertyRef != null) {
					//Property Ref
					final PropertyReferenceMeta property = new PropertyReferenceMeta();
					property.setID(propertyRef);
					pp._presentationItems.add(property);
				} else {
					//PropertyGroup
					final PropertyGroupMeta propertyGroup = new PropertyGroupMeta(messagesRegistry);
					final JSONObject propertyGroupMeta = (JSONObject) item.get("propertyGroup");
					propertyGroup.setID(ObjectConverter.asString(propertyGroupMeta.get("id")));
					propertyGroup.setGroupName(ObjectConverter.asString(propertyGroupMeta.get("label")));
					propertyGroup.setGroupDescription(ObjectConverter.asString(propertyGroupMeta.get("description")));
					propertyGroup.setGroupIcon(ObjectConverter.asString(propertyGroupMeta.get("icon")));
					final JSONArray groupTags = (JSONArray) propertyGroupMeta.get("tags");
					if (groupTags != null) {
						final int glen = groupTags.size();
						final String [] groupTagsArray = new String[glen];
						for (int j=0; j<glen; j++) {
							groupTagsArray[j] = ObjectConverter.asString(groupTags.get(j));
						}
						propertyGroup.setGroupTags(groupTagsArray);
					} else {
						propertyGroup.setGroupTags(null);
					}
					final JSONArray groupPItems = (JSONArray)propertyGroupMeta.get("presentationItems");
					// The group parses its own nested presentationItems, so groups can nest to any
					// depth the JSON gives.
					propertyGroup.parse(groupPItems);
					pp._presentationItems.add(propertyGroup);
				}
			}
		} else {
			pp._presentationItems = null;
		}
		return pp;
	}
	
	public PropertyPresentationMetaImpl copy() {
		// Because the empty registry's catalog has no entries, the copy's name() and description()
		// return the raw stored strings, not translations.
		final PropertyPresentationMetaImpl pp = new PropertyPresentationMetaImpl(MessagesRegistry.EmptyRegistry());
		pp._id = this._id;
		pp._name = this._name;
		pp._description = this._description;
		// Allocates a fresh array so that later edits to the copy's tags do not reach the
		// original. The elements are filled in below.
		pp._tags = _tags == null ? null : new String[_tags.length];
		pp._presentationItems = _presentationItems == null ? null : new ArrayEx<PresentationItems>();
		pp._icon = this._icon;
		int i = 0;
		if (_tags != null) {
			for (final String tag : _tags) {
				pp._tags[i++] = tag;
			}
		}
		
		if (_presentationItems != null) {
			for (final PresentationItems item : _presentationItems) {
				// References are shared between the original and the copy. Groups are copied
				// through their own copy method, so pruning a copied group does not touch the
				// original.
				if (item.type().equals("reference")) {
					pp._presentationItems.add(item);
				} else {
					pp._presentationItems.add(((PropertyGroupMeta)item).copy());
				}
			}
		}
		return pp;
	}
	
	/**
	 * Every reference id must resolve to a PropertyImpl in the given set, because the hidden()
	 * call on the looked-up property is not guarded against null.
	 */
	public void validateProperties(final PropertySet properties) {
		// Hidden references are collected first and removed after the loop, so the list is not
		// changed while it is being iterated.
		ArrayEx<PresentationItems> itemsToRemove = null;
		for (final PresentationItems item : _presentationItems) {
			if (item.type().equals("reference")) {
				final PropertyImpl p = (PropertyImpl)properties.property(item.id());
				if (p.hidden()) {
					if (itemsToRemove == null) {
						itemsToRemove = new ArrayEx<PresentationItems>();
					}
					itemsToRemove.add(item);
				}
			} else {
				((PropertyGroupMeta)item).validateProperties(properties);
			}
		}
		if (itemsToRemove != null) {
			for (final PresentationItems item: itemsToRemove){
				// Removes by position. If the same item object appears twice, each pass removes
				// its first remaining occurrence.
				final int index = _presentationItems.indexOf(item);
				_presentationItems.remove(index);
			}
		}
	}


}
