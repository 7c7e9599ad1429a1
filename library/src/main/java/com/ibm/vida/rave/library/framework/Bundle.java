package com.ibm.vida.rave.library.framework;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.datamodel.internal.BundleDataModels;
import com.ibm.vida.rave.library.framework.internal.AbstractController;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.meta.ActionMeta;
import com.ibm.vida.rave.library.framework.meta.GenericMetadata;
import com.ibm.vida.rave.library.framework.meta.PreviewsMetadata;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.framework.meta.internal.BundleConfigurationImpl;
import com.ibm.vida.rave.library.framework.meta.internal.BundleConfigurationManager;
import com.ibm.vida.rave.library.framework.meta.internal.GenericMetadataImpl;
import com.ibm.vida.rave.library.framework.meta.internal.PreviewsMetadataImpl;
import com.ibm.vida.rave.library.i18n.Messages;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

/**
 * The base of every bundle. A bundle is described by the JSON objects given to
 * {@link #initialize(JSONObject)} (metadata, previews, properties, property presentations, actions,
 * data models and configurations) and makes {@link Controller}s, each rendering an instance of it.
 */
public abstract class Bundle
{
	private final MessagesRegistry _messages = new MessagesRegistry();

	// the bundle description; each controller gets its own copy of it
	private final BundleContext _template;

	// the JSON objects given to initialize, for the property presentations of each controller
	private final ArrayEx<JSONObject> _descriptions = new ArrayEx<JSONObject>();

	private final BundleConfigurationManager _configurations = new BundleConfigurationManager();

	private BundleInfo _info = null;

	protected Bundle()
	{
		GenericMetadataImpl meta = new GenericMetadataImpl();
		meta.setMessages(_messages);
		// The template has its own id; each controller gets a fresh id in create().
		_template = new BundleContext(Library._generateId(), _messages, new BundleDataModels(), meta, new PreviewsMetadataImpl());
		// This runs inside the constructor, so getName() must not rely on subclass fields, which
		// are not yet initialized.
		_configurations.setBundleInfo(this, info());
	}

	/**
	 * @return the name of the bundle, e.g. "columnBundle"
	 */
	protected abstract String getName();

	/**
	 * @return the view drawing an instance of the bundle in the given context
	 */
	protected abstract AbstractView createView(BundleContext ctx);

	/**
	 * Adds to the bundle description what the JSON holds: "genericMeta", "previews", "properties",
	 * "propertyPresentations", "actions", "dataModels" and "configurations" (each optional).
	 */
	public void initialize(JSONObject json)
	{
		// Each JSON is kept so every controller can rebuild its own property presentations from
		// it.
		_descriptions.add(json);
		((GenericMetadataImpl)_template._metadata).populate(json);
		if (json.get("previews") != null)
			((PreviewsMetadataImpl)_template._previewsMeta).populate(json);
		JSONObject properties = (JSONObject)json.get("properties");
		if (properties != null)
			_template.properties.populate(properties, _messages, false);
		JSONArray actions = (JSONArray)json.get("actions");
		if (actions != null)
			_template.actions.populate(actions, _messages);
		_template.propertyPresentations.populate(json);
		_template.datamodels.populate(json, _messages);
		_configurations.populate(json, _messages);
	}

	public void setMessageCatalog(String locale, JSONObject catalog)
	{
		_messages.add(locale, Messages.createFromCatalog(catalog, locale));
	}

	public String locale()
	{
		return _messages.locale();
	}

	/**
	 * @return the description of the bundle; changes to its property meta apply to the controllers created later
	 */
	public BundleInfo info()
	{
		if (_info == null)
			_info = new AbstractController(getName(), _template, null).info();
		return _info;
	}

	/**
	 * @return a new instance of the bundle with its view
	 */
	public Controller create()
	{
		return create(null, true);
	}

	/**
	 * Creates an instance of the bundle.
	 * 
	 * @param configId id of the configuration to apply, or null for none
	 * @param withView false to make an instance without view, that only describes the bundle
	 * @return the controller, or null if there is no configuration of that id
	 */
	public Controller create(String configId, boolean withView)
	{
		BundleConfigurationImpl config = null;
		if (configId != null)
		{
			config = (BundleConfigurationImpl)_configurations.configuration(configId);
			if (config == null)
			{
				// Error 204: the bundle has no configuration with this id.
				Library.logError(204, configId, getName());
				return null;
			}
		}
		JSONObject json = config != null ? config.json() : null;

		GenericMetadata meta = _template._metadata;
		PreviewsMetadata previews = _template._previewsMeta;
		if (json != null)
		{
			// Copied before configure() so the template stays as read. Previews are copied only
			// when the configuration has "previews"; otherwise the template's are shared.
			meta = ((GenericMetadataImpl)meta).copy();
			meta.configure(json);
			if (json.get("previews") != null)
			{
				previews = ((PreviewsMetadataImpl)previews).copy();
				previews.configure(json);
			}
		}
		// Without a configuration, every model is enabled and no slot is configured.
		BundleDataModels dataModels = config != null
				? _template.datamodels.copy(config.dataModels(), config.dataSlots())
				: _template.datamodels.copy(null, null);

		BundleContext ctx = new BundleContext(Library._generateId(), _messages, dataModels, meta, previews);
		// Only root properties are passed; nested ones are reached through them.
		ctx.properties.populate(topLevelProperties());
		ctx.actions.populate(_template.actions.meta());
		for (JSONObject description : _descriptions)
			ctx.propertyPresentations.populate(description);

		// Configuration runs after populate, so its values override the descriptions.
		if (json != null)
		{
			ctx.properties.configure(json);
			ctx.propertyPresentations.configure(json);
			ArrayEx<String> enabled = config.enabledActions();
			for (ActionMeta action : _template.actions.meta())
			{
				// Actions missing from the configuration's enabled list are not auto-bound. The
				// list must be non-null whenever a configuration is used.
				if (!enabled.contains(action.id()))
					ctx.actions.action(action.id()).autoBind(false);
			}
		}

		return new AbstractController(getName(), ctx, withView ? createView(ctx) : null);
	}

	/*
	 * The meta of the top level properties of the bundle (object properties hold the others).
	 */
	private ArrayEx<PropertyMeta> topLevelProperties()
	{
		ArrayEx<PropertyMeta> roots = new ArrayEx<PropertyMeta>();
		for (PropertyMeta meta : _template.properties.meta())
		{
			PropertyMeta root = meta;
			// Walk up to the root of nested properties.
			while (root.parent() != null)
				root = root.parent();
			// Siblings share a root, so each root is added once.
			if (!roots.contains(root))
				roots.add(root);
		}
		return roots;
	}
}
