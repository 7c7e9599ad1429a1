package com.ibm.vida.rave.library.datamodel.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSetDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSlotDescriptor;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

/**
 * The data models a bundle accepts (read from the "dataModels" of its configuration) and,
 * for a bundle instance, the current data model.
 */
public final class BundleDataModels
{
	/**
	 * Kept in the order read; the first entry is the default model, used for a null id and by
	 * dataModel().
	 */
	private final ArrayEx<DataModelDescriptor> _descriptors = new ArrayEx<DataModelDescriptor>();

	private DataModelImpl _dataModel = null;

	/**
	 * Adds the data models described in the "dataModels" array of the JSON; a model whose id is
	 * already known is skipped.
	 */
	public void populate(JSONObject json, MessagesRegistry messages)
	{
		// If present, "dataModels" must be a JSON array, and each non-null element must be a JSON
		// object, or the cast throws ClassCastException.
		JSONArray models = (JSONArray)json.get("dataModels");
		if (models == null)
			return;
		for (Object o : models)
		{
			if (o == null)
				continue;
			ModelDescriptor model = ModelDescriptor.create((JSONObject)o, messages);
			// Models without an id are dropped, so descriptor() can call id() without a null
			// check. For a duplicate id, the first model read wins.
			if (model.id() != null && descriptor(model.id()) == null)
				_descriptors.add(model);
		}
	}

	/**
	 * Makes the data models of a bundle instance: copies of the enabled models (all if enabledIds is
	 * null) whose data slots are configured by the slot configurations.
	 * 
	 * @param slotConfigs objects with the "id" of the slots they configure, optionally restricted by
	 *            "dataSet" and "dataModel" ids (see {@link DataSlotDescriptorImpl#configure(JSONObject)})
	 */
	public BundleDataModels copy(ArrayEx<String> enabledIds, JSONArray slotConfigs)
	{
		BundleDataModels copy = new BundleDataModels();
		for (DataModelDescriptor d : _descriptors)
		{
			// A null enabledIds enables every model. The copies keep the bundle's order, not the
			// order of enabledIds.
			if (enabledIds == null || enabledIds.contains(d.id()))
				copy._descriptors.add(((ModelDescriptor)d).copy(slotConfigs));
		}
		return copy;
	}

	public ArrayEx<DataModelDescriptor> getDataModels()
	{
		// This is the live list, so changes to it also change descriptor lookup and the default
		// model.
		return _descriptors;
	}

	/**
	 * Makes a new, empty data model of the given id the current data model.
	 * 
	 * @return the data model, or null if no model has that id
	 */
	public DataModel createDataModel(String id)
	{
		DataModelDescriptor d = descriptor(id);
		if (d == null)
		{
			// Error 104 when the bundle has no model at all, 105 when it has models but none with
			// this id.
			Library.logError(_descriptors.size() == 0 ? 104 : 105, id);
			return null;
		}
		// Replaces any current model; data and slot entries of the previous one are not carried
		// over.
		_dataModel = new DataModelImpl(d);
		return _dataModel;
	}

	/**
	 * @return the current data model; the first model is created if none was yet
	 */
	public DataModel dataModel()
	{
		// Created lazily from the default model; stays null only when no model was read.
		if (_dataModel == null && _descriptors.size() > 0)
			_dataModel = new DataModelImpl(_descriptors.get(0));
		return _dataModel;
	}

	/** @return the descriptor of that id; for a null id the first (default) one */
	private DataModelDescriptor descriptor(String id)
	{
		// A null id selects the default model, or null when there is none.
		if (id == null)
			return _descriptors.size() > 0 ? _descriptors.get(0) : null;
		for (DataModelDescriptor d : _descriptors)
		{
			if (d.id().equals(id))
				return d;
		}
		return null;
	}

	private static ArrayEx<String> readTags(JSONObject json)
	{
		ArrayEx<String> tags = new ArrayEx<String>();
		JSONArray t = (JSONArray)json.get("tags");
		if (t != null)
		{
			for (Object o : t)
				tags.add(ObjectConverter.toString(o));
		}
		return tags;
	}

	private static ArrayEx<String> translate(ArrayEx<String> strings, MessagesRegistry messages)
	{
		ArrayEx<String> result = new ArrayEx<String>();
		for (String s : strings)
			result.add(messages._nls(s, s));
		return result;
	}

	/*
	 * Descriptor of a data model: {"id", "label", "description", "tags", "dataSets": [...]}
	 */
	private static final class ModelDescriptor implements DataModelDescriptor
	{
		private String _id, _label, _description;
		private ArrayEx<String> _tags;
		private final ArrayEx<DataSetDescriptor> _dataSets = new ArrayEx<DataSetDescriptor>();
		private MessagesRegistry _messages;

		static ModelDescriptor create(JSONObject json, MessagesRegistry messages)
		{
			ModelDescriptor d = new ModelDescriptor();
			d._id = ObjectConverter.asString(json.get("id"));
			d._label = ObjectConverter.asString(json.get("label"));
			d._description = ObjectConverter.asString(json.get("description"));
			d._tags = readTags(json);
			d._messages = messages;
			JSONArray sets = (JSONArray)json.get("dataSets");
			if (sets != null)
			{
				for (Object o : sets)
				{
					if (o != null)
						d._dataSets.add(SetDescriptor.create((JSONObject)o, messages));
				}
			}
			return d;
		}

		ModelDescriptor copy(JSONArray slotConfigs)
		{
			ModelDescriptor d = new ModelDescriptor();
			d._id = _id;
			d._label = _label;
			d._description = _description;
			// The tags list is shared with the template; it is never changed after create, since
			// tags() builds a new list.
			d._tags = _tags;
			d._messages = _messages;
			for (DataSetDescriptor s : _dataSets)
			{
				// The set is copied before being configured, so the template set keeps its default
				// slots.
				SetDescriptor set = (SetDescriptor)s.copy();
				// A null slotConfigs leaves every slot at its defaults.
				if (slotConfigs != null)
					set.configure(_id, slotConfigs);
				d._dataSets.add(set);
			}
			return d;
		}

		public String id()
		{
			return _id;
		}

		public String label()
		{
			return _messages._nls(_label, _label);
		}

		public String description()
		{
			return _messages._nls(_description, _description);
		}

		public ArrayEx<String> tags()
		{
			return translate(_tags, _messages);
		}

		public ArrayEx<DataSetDescriptor> dataSets()
		{
			return _dataSets.slice();
		}
	}

	/*
	 * Descriptor of a data set: {"id", "label", "description", "tags", "icon", "cardinality" ("1" or "0..1"),
	 * "type" ("tabular" or "hierarchy"), "dataSlots": [...]}
	 */
	private static final class SetDescriptor extends DataSetDescriptor
	{
		private String _id, _label, _description, _cardinality, _type;
		private Object _icon;
		private ArrayEx<String> _tags;
		private final ArrayEx<DataSlotDescriptor> _dataSlots = new ArrayEx<DataSlotDescriptor>();
		private MessagesRegistry _messages;

		static SetDescriptor create(JSONObject json, MessagesRegistry messages)
		{
			SetDescriptor d = new SetDescriptor();
			d._id = ObjectConverter.asString(json.get("id"));
			d._label = ObjectConverter.asString(json.get("label"));
			d._description = ObjectConverter.asString(json.get("description"));
			d._tags = readTags(json);
			d._icon = json.get("icon");
			// Any other cardinality, including a missing one, is treated as optional.
			d._cardinality = REQUIRED.equals(ObjectConverter.asString(json.get("cardinality"))) ? REQUIRED : OPTIONAL;
			// Any other type, including a missing one, is treated as tabular.
			d._type = HIERARCHY.equals(ObjectConverter.asString(json.get("type"))) ? HIERARCHY : TABULAR;
			d._messages = messages;
			JSONArray slots = (JSONArray)json.get("dataSlots");
			if (slots != null)
			{
				for (Object o : slots)
				{
					if (o == null)
						continue;
					DataSlotDescriptorImpl slot = DataSlotDescriptorImpl.create((JSONObject)o);
					// The slot gets the registry so its label, description and tags are
					// translated.
					slot.setMessages(messages);
					d._dataSlots.add(slot);
				}
			}
			return d;
		}

		/*
		 * Applies the slot configurations meant for the slots of this set in the given model.
		 */
		void configure(String modelId, JSONArray slotConfigs)
		{
			// Every element must be a JSON object. A configuration without "dataModel" or
			// "dataSet" applies to slots of that id in every set and model. Later configurations
			// override earlier ones.
			for (Object o : slotConfigs)
			{
				JSONObject config = (JSONObject)o;
				String model = ObjectConverter.asString(config.get("dataModel"));
				String set = ObjectConverter.asString(config.get("dataSet"));
				if ((model != null && !model.equals(modelId)) || (set != null && !set.equals(_id)))
					continue;
				String slotId = ObjectConverter.asString(config.get("id"));
				for (DataSlotDescriptor slot : _dataSlots)
				{
					if (slot.id().equals(slotId))
						((DataSlotDescriptorImpl)slot).configure(config);
				}
			}
		}

		public String id()
		{
			return _id;
		}

		public String label()
		{
			return _messages._nls(_label, _label);
		}

		public String description()
		{
			return _messages._nls(_description, _description);
		}

		public ArrayEx<String> tags()
		{
			return translate(_tags, _messages);
		}

		public Object icon()
		{
			return _icon;
		}

		public String cardinality()
		{
			return _cardinality;
		}

		public String type()
		{
			return _type;
		}

		public DataSetDescriptor copy()
		{
			SetDescriptor d = new SetDescriptor();
			d._id = _id;
			d._label = _label;
			d._description = _description;
			d._tags = _tags;
			d._icon = _icon;
			d._cardinality = _cardinality;
			d._type = _type;
			d._messages = _messages;
			// Slot copies start from their defaults, so any configuration applied to this set is
			// not copied.
			for (DataSlotDescriptor slot : _dataSlots)
				d._dataSlots.add(slot.copy());
			return d;
		}

		public ArrayEx<DataSlotDescriptor> dataSlots()
		{
			return _dataSlots.slice();
		}
	}
}
