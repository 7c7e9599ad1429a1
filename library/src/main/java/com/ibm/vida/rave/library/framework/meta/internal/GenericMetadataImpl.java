/*
 * Holds a component's generic metadata: plain key/value strings and a deduplicated tag list read
 * from a genericMeta JSON object. Display text is translated through the messages registry each
 * time it is read. populate and configure both feed the same merging pass; configure differs only
 * in keeping the existing id. Later passes overwrite matching keys and append new tags but never
 * remove anything. setMessages must be called before ids, id or tags, which all go through the
 * registry.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.meta.GenericMetadata;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

import java.util.List;

public class GenericMetadataImpl implements GenericMetadata 
{
	@InlineStringConstant
	public static final String GENERIC_META	= "genericMeta";
	
	@InlineStringConstant
	public static final String ID 	= "id";
	
	@InlineStringConstant
	public static final String NAME	= "name";
	
	@InlineStringConstant
	public static final String LABEL	= "label";
	
	@InlineStringConstant
	public static final String DESCRIPTION	= "description";

	private ES6Map<String,String> metadataInfo 	= ES6Map.create();
	private ArrayEx<String> 	metadataTags; 	
	
	private MessagesRegistry _messages;

	public GenericMetadataImpl()
	{
		metadataTags	= new ArrayEx<String>();
	}
	
	@Override
	public String[] ids()
	{
		// Each stored key is passed to the registry with itself as the default text.
		List<String> keys = metadataInfo.keys();
		String[] keyArray = keys.toArray(new String[keys.size()]);
		
		for (int i=0; i < keyArray.length; i++) 
		{
			// Return translated language string.
			keyArray[i] = _messages._nls(keyArray[i], keyArray[i]);
		}
		return keyArray;
	}

	@Override
	public final String id(String id)
	{
		String str = metadataInfo.get(id);
		// Only name, label and description values are translated; any other key, id included, is
		// returned as stored.
		if (GenericMetadataImpl.NAME.equals(id) || GenericMetadataImpl.LABEL.equals(id) || GenericMetadataImpl.DESCRIPTION.equals(id))
		{
			str = _messages._nls(str, str);
		}
		return str;
	}

	@Override
	public final ArrayEx<String> tags()
	{
		ArrayEx<String> newTags = new ArrayEx<String>();
		for (String tag : metadataTags) 
		{
			// Return translated language string.
			newTags.add(_messages._nls(tag, tag));
		}
		return newTags;
	}
	
	public final void populate(JSONObject json)
	{
		process(json, true);
	}
	
	@Override
	public final void configure(JSONObject json)
	{
		process(json, false);
	}

	public final void setMessages(MessagesRegistry messages)
	{
		_messages = messages;
	}	
	
	public final MessagesRegistry getMessages()
	{
		return _messages;
	}	
	
	private final void process(JSONObject json, boolean isPopulate)
	{
		JSONObject genericMeta = (JSONObject) json.get(GENERIC_META);
		
		if (genericMeta != null)
		{
			String key;
			
			for (Object k : genericMeta.keySet())
			{
				key = ObjectConverter.asString(k);
				// Tags are merged, not replaced: a configure pass with tags [a, c] over existing
				// [a, b] yields [a, b, c].
				if (key.equals("tags"))
				{
					JSONArray tagsArray = (JSONArray) genericMeta.get(key);
					if (tagsArray != null)
					{
						int l = tagsArray.size();
						for (int i = 0; i < l; i++)
						{
							String tag = ObjectConverter.toString(tagsArray.get(i));
							if (!metadataTags.contains(tag))
							{
								metadataTags.add(tag);
							}
						}
					}
					continue;
				}
				
				if (!isPopulate && ID.equals(key))
				{
					// do not overwrite id when configuring
					continue;
				}
				
				Object v = genericMeta.get(key);
				// A null value leaves any earlier value for that key unchanged; any other value is
				// stored as its string form.
				if (v != null)
				{
					metadataInfo.set(key, ObjectConverter.toString(v));
				}
			}
		}
	}
	
	/**
	 * The copy gets its own key/value map and tag list, so configuring it does not alter this
	 * instance, but it shares the same messages registry.
	 */
	public GenericMetadataImpl copy()
	{
		GenericMetadataImpl c = new GenericMetadataImpl();
		for (String key : metadataInfo.keys())
		{
			c.metadataInfo.set(key, metadataInfo.get(key));
		}
		
		for (String t : metadataTags)
		{
			c.metadataTags.add(t);
		}
		
		c.setMessages(_messages);
		return c;
	}		
}
