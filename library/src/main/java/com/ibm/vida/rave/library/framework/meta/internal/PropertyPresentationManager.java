/*
 * Keeps the property presentation definitions read from JSON by id, a set of ids marked hidden by
 * configuration passes, and a cached list of the visible ones. populate and configure feed the map
 * and the hidden set. When they run with data they clear the cache, as put does, so the next
 * meta() call rebuilds it from current state.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.meta.PropertyPresentationMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyPresentationManager 
{
	private final OMap<String, PropertyPresentationMetaImpl> _presentations = new OMap<String, PropertyPresentationMetaImpl>();

	private final OSet<String> _hiddenPresentations = new OSet<String>();

	private ArrayEx<PropertyPresentationMeta> _visiblePresentations = null;

	private MessagesRegistry _messagesRegistry;

	public PropertyPresentationManager(MessagesRegistry registry)
	{
		this._messagesRegistry = registry;
	}

	public void populate(JSONObject json)
	{
		Object v = json.get("propertyPresentations");

		if (v != null)
		{
			// One parser instance is created per populate call, and its parse result for each
			// entry is stored under that entry's id.
			PropertyPresentationMetaImpl ppMeta = new PropertyPresentationMetaImpl(this._messagesRegistry);

			JSONArray jppa = (JSONArray)v;

			for (Object o : jppa)
			{
				JSONObject pp = ((JSONObject)o);

				String id = ObjectConverter.asString(pp.get("id"));

				// Entries without an id, or with an id already loaded, are skipped, so the first
				// definition of an id wins; put, by contrast, replaces an existing entry.
				if (id == null || _presentations.containsKey(id))
					continue;

				_presentations.put(id, ppMeta.parse(pp));
			}

			_visiblePresentations = null;
		}		
	}
	
	
	/**
	 * Configuration pass for property presentation data.  
	 * Only the "hidden" attribute is configurable;  
	 * 
	 * @param json
	 */
	public void configure(JSONObject json)
	{
		Object v = json.get("propertyPresentations");
		
		if (v != null)
		{
			JSONArray jppa = (JSONArray) v;

			for (Object o : jppa)
			{
				JSONObject pp = ((JSONObject) o);

				String id = ObjectConverter.asString(pp.get("id"));
				// Only an explicit true hides a presentation; false or a missing flag is ignored,
				// and ids are never removed from the hidden set once added.
				Boolean hidden = pp.get("hidden") != null ? ObjectConverter.toBoolean(pp.get("hidden")) : null;

				if (id != null && hidden != null && hidden)
				{
					_hiddenPresentations.add(id);
				}
			}
			_visiblePresentations = null;
		}
	}
	
	public ArrayEx<PropertyPresentationMeta> meta()
	{
		if (_visiblePresentations == null)
		{
			_visiblePresentations = new ArrayEx<PropertyPresentationMeta>();

			// The visible list follows the map's key order and omits hidden ids; it stays cached
			// until the next populate, configure or put.
			for (String id : _presentations.keySet())
			{
				if (!_hiddenPresentations.contains(id))
				{
					_visiblePresentations.add(_presentations.get(id));
				}
			}
		}

		return _visiblePresentations;
	}

	/**
	 * Directly add a property presentation metadata object.  This will invalidate the internal cache.
	 * 
	 * @param presentation
	 */
	public void put(PropertyPresentationMetaImpl presentation)
	{
		_presentations.put(presentation.id(), presentation);
		_visiblePresentations = null;
	}
}
