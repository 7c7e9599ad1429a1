/*
 * Exposes one bundle configuration, built from its JSON description on top of the bundle's shared
 * BundleInfo. The constructor reads id, label and description from "genericMeta", and every other
 * view is built on first call and cached. With no bundle, label, description and meta come from
 * this JSON. With a bundle, info() creates a controller for this configuration once, and those
 * values come from its info. The id lists start from the bundle info's lists and drop ids that the
 * JSON marks as hidden or disabled. toJSON writes the whole description out as a nested JSON tree.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSetDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSlotDescriptor;
import com.ibm.vida.rave.library.framework.Bundle;
import com.ibm.vida.rave.library.framework.BundleInfo;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.meta.ActionMeta;
import com.ibm.vida.rave.library.framework.meta.BundleConfiguration;
import com.ibm.vida.rave.library.framework.meta.GenericMetadata;
import com.ibm.vida.rave.library.framework.meta.PresentationItems;
import com.ibm.vida.rave.library.framework.meta.PreviewsMetadata;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.framework.meta.PropertyPresentationMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

import java.util.Map;

//Characteristics of a bundle configuration, read from its JSON description

public class BundleConfigurationImpl<S> implements BundleConfiguration {
	/**
	 * Configuration-level JSON; it is passed to the metadata and previews copies and read by the
	 * id-list views.
	 */
	private final String _id;
	private final String _label;
	private final String _description;
	private final JSONObject _json;
	@SwiftWeak
	private final Bundle _bundle;
	private final BundleInfo _bundleInfo;
	
	/**
	 * Controller created by info() on first use and reused afterwards.
	 */
	private Controller _configInstance;
	private GenericMetadata _meta;
	private PreviewsMetadata _previewsMeta;
	private ArrayEx<String> _propertyPresentations;
	private ArrayEx<String> _dataModels;
	private JSONArray _dataSlots;
	private ArrayEx<String> _enabledActions;
	private MessagesRegistry _messages;
	
	BundleConfigurationImpl(Bundle bundle, BundleInfo bundleInfo, JSONObject json, MessagesRegistry messages) {
		_json = json;
		_bundle = bundle;
		_bundleInfo = bundleInfo;
		_messages = messages;
		
		// The JSON must contain a "genericMeta" object; without it meta is null and the next line
		// throws.
		JSONObject meta = (JSONObject)json.get("genericMeta");
		_id = ObjectConverter.asString(meta.get("id"));
		_label = ObjectConverter.asString(meta.get("label"));
		_description = ObjectConverter.asString(meta.get("description"));
		
		_configInstance = null;
		_meta = null;
		_previewsMeta = null;
		_propertyPresentations = null;
		_dataModels = null;
		_enabledActions = null;
	}
	
	public final String id() {
		return _id;
	}

	/**
	 * @deprecated use label instead
	 */
	@Deprecated
	public final String name() {
		return label();
	}

	public final String label() {
		// With a bundle this goes through info(), so the first call may create the controller.
		return _bundle == null ? _label : info().meta().id("label");
	}

	public final String description() {
		return _bundle == null ? _description : info().meta().id("description");
	}

	public final JSONObject json() {
		return _json;
	}

	/**
	 * Needs a non-null bundle, since both _bundle and the result of info() are dereferenced.
	 */
	public final JSONObject toJSON() {
		GenericMetadata meta = meta();
		BundleInfo info = info();
		
		JSONObject json = new JSONObject();
		
		// Taken from the bundle's own info, while the rest of the output uses the configuration's
		// info.
		json.put("bundleId", _bundle.info().meta().id("id"));
		
		String[] ids = meta.ids();
		for(int i = 0; i < ids.length; i++) {
			json.put(ids[i], meta.id(ids[i]));
		}
				
		json.put("tags", convertStringArrayEx(meta.tags()));
		
		PreviewsMetadata preview = info.previews();
		ES6Map<String, JSONArray> imageMap= ES6Map.create();
		ES6Map<String, JSONArray> svgMap = ES6Map.create();
		ArrayEx<String> singleTag = new ArrayEx<String>();
		// Groups tags by the file each one resolves to, one tag at a time and per format. If tags
		// a and b both resolve to x.png, the images entry becomes file x.png with tags [a, b].
		// singleTag is reused and cleared on each pass.
		for(String s : preview.getAllTags()) {
			singleTag.clear();
			singleTag.add(s);

			String path = preview.getPreview("image", singleTag);
			if(!imageMap.has(path)) {
				imageMap.set(path, new JSONArray());
			}
			imageMap.get(path).add(s);

			path = preview.getPreview("svg", singleTag);
			if(!svgMap.has(path)) {
				svgMap.set(path, new JSONArray());
			}
			svgMap.get(path).add(s);
		}

		JSONObject jPreviews = new JSONObject();
		json.put("previews", jPreviews);
		JSONArray images = new JSONArray();
		JSONArray svg = new JSONArray();
		jPreviews.put("images", images);
		jPreviews.put("svg", svg);
		for( Map.Entry<String, JSONArray> entry : imageMap.entries() ) {
			 JSONObject imageJson = new JSONObject();
			 images.add(imageJson);
			 imageJson.put("file", entry.getKey());
			 imageJson.put("tags", entry.getValue());
		}
		for( Map.Entry<String, JSONArray> entry : svgMap.entries() ) {
			 JSONObject svgJson = new JSONObject();
			 svg.add(svgJson);
			 svgJson.put("file", entry.getKey());
			 svgJson.put("tags", entry.getValue());
		}

		JSONArray jDataModels = new JSONArray();
		json.put("dataModels", jDataModels);

		for (DataModelDescriptor dm : info.dataModels()) {
			JSONObject jDm = new JSONObject();
			jDataModels.add(jDm);
			jDm.put("id", dm.id());
			jDm.put("label", dm.label());
			jDm.put("description", dm.description());
			jDm.put("tags", convertStringArrayEx(dm.tags()));
			
			JSONArray jDss = new JSONArray();
			jDm.put("dataSets", jDss);
			for (DataSetDescriptor ds : dm.dataSets()) {
				JSONObject jDs = new JSONObject();
				jDss.add(jDs);
				jDs.put("id", ds.id());
				jDs.put("label", ds.label());
				jDs.put("description", ds.description());
				jDs.put("cardinality", ds.cardinality());
				jDs.put("type", ds.type());
				jDs.put("tags", convertStringArrayEx(ds.tags()));
				
				JSONArray jDataSlots = new JSONArray();
				jDs.put("dataSlots", jDataSlots);
				ArrayEx<DataSlotDescriptor> slots = ds.dataSlots();
				for(DataSlotDescriptor dsD : slots) {
					JSONObject jSlot = new JSONObject();
					jDataSlots.add(jSlot);
					jSlot.put("id", dsD.id());
					jSlot.put("label", dsD.label());
					jSlot.put("description", dsD.description());
					jSlot.put("cardinality", dsD.cardinality());
					JSONObject iconJson = new JSONObject();
					jSlot.put("icon", iconJson);
					iconJson.put("image", dsD.icon("image"));
					iconJson.put("svg", dsD.icon("svg"));
					jSlot.put("dataTypes", convertStringArrayEx(dsD.dataTypes()));
					jSlot.put("tags", convertStringArrayEx(dsD.tags()));
				}
			}
		}
		
		// Indexes properties by id for the presentation lookup; a later property with a duplicate
		// id replaces the earlier one.
		ArrayEx<PropertyMeta> allProperties = info.properties();
		ES6Map<String, PropertyMeta> properties = ES6Map.create();
		for(PropertyMeta p : allProperties) {
			properties.set(p.id(), p);
		}

		JSONArray jPps = new JSONArray();
		json.put("propertyPresentations", jPps);

		for (PropertyPresentationMeta pp : info.propertyPresentations()) {
			
			JSONObject presentationJson = new JSONObject();
			jPps.add(presentationJson);
			presentationJson.put("id", pp.id());
			presentationJson.put("name", pp.name());
			presentationJson.put("description", pp.description());
			presentationJson.put("tags", convertStringArray(pp.tags()));
			
			toJsonPresentationItems(properties, presentationJson, pp.presentationItems());
		}
		
		return json;
	}

	/**
	 * Recursive. A "reference" item gets a property block only when its id matches a known
	 * property. A "group" item gets a propertyGroup holding its children. Any other type leaves an
	 * empty object in the array. An empty item array adds no "presentationItems" key, and a null
	 * array throws.
	 */
	private final void toJsonPresentationItems(ES6Map<String, PropertyMeta> properties, JSONObject parent, PresentationItems[] items) {
		if(items.length > 0) {
			JSONArray array = new JSONArray();
			parent.put("presentationItems", array);

			for(int i = 0; i < items.length; i++) {
				JSONObject object = new JSONObject();
				array.add(object);
				// The literals match PresentationItems.REFERENCE and GROUP.
				if(items[i].type().compareTo("reference") == 0) {
					PropertyMeta p = properties.get(items[i].id());

					if(p != null) {
						JSONObject property = new JSONObject();
						object.put("property", property);
						property.put("id", items[i].id());
						property.put("name", p.name());
						property.put("description", p.description());
						property.put("type", p.type());
						property.put("defaultValue", p.defaultValue());
						property.put("required", p.required());
						property.put("resetView", p.resetView());
						property.put("tags", convertStringArrayEx(p.tags()));
					}
				} else if(items[i].type().compareTo("group") == 0) {
					JSONObject group = new JSONObject();
					object.put("propertyGroup", group);
					group.put("id", items[i].id());
					group.put("name", items[i].name());
					group.put("description", items[i].description());
					group.put("tags", convertStringArray(items[i].tags()));
					
					toJsonPresentationItems(properties, group, items[i].presentationItems());
				}
			}
		}
	}

	/**
	 * Without a bundle, builds a copy of the bundle info's metadata once, overlays this JSON on it
	 * and gives it the same messages registry. With a bundle, reads the controller's metadata on
	 * each call.
	 */
	public final GenericMetadata meta() {
		if(_bundle == null) {
			if(_meta == null) {
				_meta = ((GenericMetadataImpl)_bundleInfo.meta()).copy();
				((GenericMetadataImpl)_meta).populate(_json);
				((GenericMetadataImpl)_meta).setMessages(((GenericMetadataImpl)_bundleInfo.meta()).getMessages());
			}
			return _meta;
		} else {
			return info().meta();
		}
	}

	public final PreviewsMetadata previews() {
		if(_previewsMeta == null) {
			// Always starts from the bundle info's previews, with or without a bundle, and then
			// overlays this JSON.
			_previewsMeta = ((PreviewsMetadataImpl)_bundleInfo.previews()).copy();
			_previewsMeta.configure(_json);
		}
		return _previewsMeta;
	}
	
	
	public final ArrayEx<String> propertyPresentations() {
		if(_propertyPresentations == null) {
			_propertyPresentations = new ArrayEx<String>();
			// Keeps the bundle info's order. For example, the entries [{id: p2, hidden: true}]
			// applied to presentations p1, p2, p3 give [p1, p3].
			OSet<String> hidden = makeIdSet((JSONArray)_json.get("propertyPresentations"), "hidden", true);
			for(PropertyPresentationMeta pp : _bundleInfo.propertyPresentations()) {
				if(!hidden.contains(((PropertyPresentationMetaImpl)pp).id())) {
					_propertyPresentations.add(((PropertyPresentationMetaImpl)pp).id());
				}
			}
		}
		return _propertyPresentations;
	}

	public final ArrayEx<String> dataModels() {
		if(_dataModels == null) {
			_dataModels = new ArrayEx<String>();
			// The key here is "datamodels", all lower case, unlike "dataSlots" and
			// "propertyPresentations".
			OSet<String> hidden = makeIdSet((JSONArray)_json.get("datamodels"), "hidden", true);
			for(DataModelDescriptor dmd : _bundleInfo.dataModels()) {
				if(!hidden.contains(dmd.id())) {
					_dataModels.add(dmd.id());
				}
			}
		}
		return _dataModels;
	}

	public final JSONArray dataSlots() {
		if(_dataSlots == null) {
			// Stored as read; if the key is absent it stays null and the lookup repeats on each
			// call.
			_dataSlots = (JSONArray)_json.get("dataSlots");
		}
		return _dataSlots;
	}

	public final ArrayEx<String> enabledActions() {
		if(_enabledActions == null) {
			_enabledActions = new ArrayEx<String>();
			// Inverted rule: only entries with enabled set to false are removed, so an action with
			// no entry or no "enabled" key stays enabled.
			OSet<String> disabled = makeIdSet((JSONArray)_json.get("actions"), "enabled", false);
			for(ActionMeta a : _bundleInfo.actions()) {
				if(!disabled.contains(a.id())) {
					_enabledActions.add(a.id());
				}
			}
		}
		return _enabledActions;
	}
	
	/**
	 * Collects the ids of entries whose key converts to the given boolean. Null entries, entries
	 * without an id and entries without the key are skipped. Each non-null entry must be a JSON
	 * object, or the cast throws.
	 */
	private static OSet<String> makeIdSet(JSONArray array, String key, boolean value) {
		OSet<String> result = new OSet<String>();
		if(array != null) {
			for(Object o : array) {
				if(o != null) {
					String id = ObjectConverter.asString(((JSONObject)o).get("id"));
					Boolean v = ((JSONObject)o).get(key) != null ? ObjectConverter.toBoolean(((JSONObject)o).get(key)) : null;
					if(id != null && v != null && v.booleanValue() == value ) {
						result.add(id);
					}
				}
			}
		}
		return result;
	}
	/**
	 * Returns null without a bundle. Otherwise it creates the controller for this configuration id
	 * on the first call, with false as the second argument, and reads info from it each time.
	 */
	public BundleInfo info() {
		if(_bundle == null) {
			return null;
		}
		
		if(_configInstance == null) {
			_configInstance = _bundle.create(_id, false);
		}
		
		return _configInstance.info();
	}

	/**
	 * A null argument throws NullPointerException in the for-each; null elements are copied as
	 * they are.
	 */
	private JSONArray convertStringArrayEx(ArrayEx<String> values) {
		JSONArray result = new JSONArray();

		for(String s : values) {
			result.add(s);
		}

		return result;
	}

	/**
	 * Same as convertStringArrayEx, for plain arrays.
	 */
	private JSONArray convertStringArray(String[] values) {
		JSONArray result = new JSONArray();

		for(String s : values) {
			result.add(s);
		}

		return result;
	}
	
}
