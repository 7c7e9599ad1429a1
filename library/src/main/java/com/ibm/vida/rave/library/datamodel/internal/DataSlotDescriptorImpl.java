/*
 * Builds a data slot definition from JSON and lets visualization entries overlay settings on it.
 * Each overridable property is stored twice, as a current value and a default. configure changes
 * the current values, clearConfiguration restores the defaults, and copy starts from the defaults
 * only. Cardinality drives isMultiple and isRequired, while dataTypes, which isValidType uses,
 * prefers the configured subset over the supported list. With a messages registry set, label,
 * description and tags are translated on each read.
 */
package com.ibm.vida.rave.library.datamodel.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.datamodel.DataSlotDescriptor;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public final class DataSlotDescriptorImpl extends DataSlotDescriptor
{

	final String _id;
	/**
	 * Properties with a Default twin can be overridden by configure, and the final twin keeps the
	 * value from creation so that clearConfiguration and copy can recover it.
	 */
	private String _label;
	private final String _labelDefault;
	final String _description;
	ArrayEx<String> _tags;
	private final ArrayEx<String> _tagsDefault;
	final String _imageIcon;
	private String _svgIcon;
	private final String _svgIconDefault;
	private String _cardinality;
	private final String _cardinalityDefault;

	// Can be configured by visualization entries
	boolean _hidden = false;

	// DataTypes supported by this DataSlot
	final ArrayEx<String> _dataTypes;

	// DataTypes requested by visualization entries
	ArrayEx<String> _configDataTypes;
	
	// i18n
	private MessagesRegistry _messages;
	
	/**
	 * Current and default fields start equal. The current tag list starts as a slice of tags, and
	 * the default holds the passed list itself; configure appends to _tags, which starts as that
	 * slice.
	 */
	private DataSlotDescriptorImpl(String id, String label, String description, ArrayEx<String> tags, String imageIcon, String svgIcon, String cardinality, ArrayEx<String> dataTypes)
	{
		_id = id;
		_label = label;
		_labelDefault = label;
		_description = description;
		_tags = tags.slice();
		_tagsDefault = tags;
		_imageIcon = imageIcon;
		_svgIcon = svgIcon;
		_svgIconDefault = svgIcon;
		_cardinality = cardinality;
		_cardinalityDefault = cardinality;
		_dataTypes = dataTypes;
	}

	
	public static DataSlotDescriptorImpl create(JSONObject json)
	{
		final String id = ObjectConverter.asString(json.get("id"));
		final String label = ObjectConverter.asString(json.get("label"));
		final String description = ObjectConverter.asString(json.get("description"));
		
		final ArrayEx<String> tags = new ArrayEx<String>();
		JSONArray t = (JSONArray)json.get("tags");
		if (t != null)
		{
			int l = t.size();
			for (int i = 0; i < l; i++)
			{
				tags.add(ObjectConverter.toString(t.get(i)));
			}
		}

		String imageIcon = null;
		String svgIcon = null;
		JSONObject icon = (JSONObject)json.get("icon");
		if (icon != null)
		{
			imageIcon = (String)icon.get("image");
			svgIcon = (String)icon.get("svg");
		}
		
		String cardinality = ObjectConverter.toString(json.get("cardinality"));
		// Only the four known cardinality forms are kept, and anything else, for example "2" or
		// "many", becomes "0..1".
		if (!("0..1".equals(cardinality)) &&
			!("1".equals(cardinality)) &&
			!("0..n".equals(cardinality)) &&
			!("1..n".equals(cardinality))
		)
		{
			cardinality = "0..1";
		}

		final ArrayEx<String> dataTypes = new ArrayEx<String>();
		t = (JSONArray)json.get("datatypes");
		if (t != null)
		{
			int l = t.size();
			for (int i = 0; i < l; i++)
			{
				String s = ObjectConverter.toString(t.get(i));
				// Unknown type names are dropped, so ["numeric", "int", "date"] becomes
				// ["numeric", "date"].
				if ("numeric".equals(s) ||
					"string".equals(s) ||
					"date".equals(s) ||
					"object".equals(s) ||
					"array".equals(s)
				)
				{
					dataTypes.add(s);
				}
			}
		}

		return new DataSlotDescriptorImpl(id, label, description, tags, imageIcon, svgIcon, cardinality, dataTypes);
	}
	
	
	/**
	 * Undoes every effect of configure: hidden and the data type subset are cleared, and label,
	 * SVG icon, cardinality and tags return to their defaults. Call it before configure so that
	 * settings from an earlier configuration do not stack.
	 */
	public final DataSlotDescriptorImpl clearConfiguration()
	{
		_hidden = false;
		_configDataTypes = null;
		_label = _labelDefault;
		_svgIcon = _svgIconDefault;
		_cardinality = _cardinalityDefault;
		_tags = _tagsDefault.slice();
		return this;
	}
	
	public final DataSlotDescriptorImpl configure(JSONObject slotConfig)
	{
		_hidden = ObjectConverter.toBoolean(slotConfig.get("hidden"));
		JSONArray configDataTypes = (JSONArray)slotConfig.get("dataTypes");
		if (configDataTypes != null)
		{
			_configDataTypes = new ArrayEx<String>();
			for (Object dataTypeObj : configDataTypes)
			{
				String dataType = (String)dataTypeObj;
				// Requested types outside the supported list are ignored. With supported [numeric,
				// string] and requested [string, date], the result is [string]. If none match, the
				// subset is empty and isValidType rejects every type.
				if (_dataTypes.contains(dataType))
				{
					_configDataTypes.add(dataType);
				}
			}
		}
		
		String cardinality = (String)slotConfig.get("cardinality");
		if (cardinality != null)
		{
			_cardinality = cardinality;
		}
		
		String label = (String)slotConfig.get("label");
		if (label != null)
		{
			_label = label;
		}
		
		String svgIcon = (String)slotConfig.get("svgIcon");
		if (svgIcon != null)
		{
			_svgIcon = svgIcon;
		}
		
		JSONArray configTags = (JSONArray)slotConfig.get("tags");

		// Tags are appended and ones already present are skipped, so repeated calls accumulate
		// tags until clearConfiguration runs.
		for (int i=0; configTags!=null && i<configTags.size() ; i++)
		{
			String tag = (String)configTags.get(i);
			if (_tags.indexOf(tag) == -1)
			{
				_tags.add(tag);
			}
		}

		return this;
	}
	
	public final void setMessages(MessagesRegistry messages)
	{
		_messages = messages;
	}

	public final String id()
	{
		return _id;
	}

	public final String label()
	{
		if (_messages == null)
			return _label;
		return _messages._nls(_label, _label);
	}

	public final String description()
	{
		if (_messages == null)
			return _description;
		return _messages._nls(_description,_description);
	}

	public final ArrayEx<String> tags()
	{
		// Without a registry the live tag list is returned; with one, a new list of translated
		// tags is built on each call.
		if (_messages == null)
			return _tags;
		ArrayEx<String> msgTags = new ArrayEx<String>();
		for (String tag : _tags) {
			msgTags.add(_messages._nls(tag,tag));
		}
		return msgTags;
	}

	public final String icon(String type)
	{
		if ("image".equals(type))
		{
			return _imageIcon;
		}
		else
		{
			return _svgIcon;
		}
	}

	public final String cardinality()
	{
		return _cardinality;
	}

	public final boolean isMultiple()
	{
		// Cardinality mapping: "0..1" is neither multiple nor required, "1" is required only,
		// "0..n" is multiple only, and "1..n" is both.
		return _cardinality.equals("0..n")	|| _cardinality.equals("1..n");
	}

	public final boolean isRequired()
	{
		return _cardinality.equals("1") || _cardinality.equals("1..n");
	}

	public final ArrayEx<String> dataTypes()
	{
		if (_configDataTypes != null)
		{
			return _configDataTypes;
		}
		else
		{
			return _dataTypes;
		}
	}
	
	public boolean isHidden()
	{
		return _hidden;
	}

	
	/* package */boolean isValidType(String type)
	{
		// Checks against dataTypes(), so the answer changes when configure or clearConfiguration
		// alters the configured subset.
		for (String s : dataTypes())
		{
			if (s.equals(type))
			{
				return true;
			}
		}
		return false;
	}

	
	@Override
	public DataSlotDescriptorImpl copy()
	{
		// Built from the defaults, so overrides from configure are not carried over; only the
		// messages registry is shared.
		DataSlotDescriptorImpl slot = new DataSlotDescriptorImpl(_id, _labelDefault, _description, _tagsDefault, _imageIcon, _svgIconDefault, _cardinalityDefault, _dataTypes);
		slot._messages = _messages;
		slot._configDataTypes = null;
		slot._hidden = false;
		return slot;
	}

}
