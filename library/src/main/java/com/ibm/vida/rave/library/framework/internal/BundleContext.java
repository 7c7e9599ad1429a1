package com.ibm.vida.rave.library.framework.internal;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.internal.ActionsManager;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.datamodel.internal.BundleDataModels;
import com.ibm.vida.rave.library.framework.ComponentCallback;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.meta.GenericMetadata;
import com.ibm.vida.rave.library.framework.meta.PreviewsMetadata;
import com.ibm.vida.rave.library.framework.meta.internal.PropertyPresentationManager;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;
import com.ibm.vida.rave.library.property.Property;
import com.ibm.vida.rave.library.property.PropertySet;

/**
 * <p>
 * The BundleContext holds shared state like the tags for localization.
 * </p>
 */
public final class BundleContext
{

	//----------------------
	// Bundle context state

	public final GenericMetadata			_metadata;

	public final PreviewsMetadata			_previewsMeta;

	public final PropertySet				properties	= new PropertySet();

	public final ActionsManager				actions		= new ActionsManager();

	public final BundleDataModels			datamodels;

	public final PropertyPresentationManager propertyPresentations;

	public final ContextSize				size		= new ContextSize();

	/**
	 * Unlike most state here, node is public and can be reassigned.
	 */
	public Selector							node		= Rave.selection();

	/**
	 * Not final because removeCustomFormatter("all") swaps in a fresh map. A map obtained earlier
	 * from getCustomFormatters() keeps the old entries.
	 */
	private OMap<String, CustomFormatter>	_customFormatters = new OMap<String, CustomFormatter>();

	public final MessagesRegistry			_messages;

	private ComponentCallback				_preExecuteCallback;

	private RunFunction<Selection<?>> 		_prerenderCallback;

	private RunFunction<Selection<?>> 		_renderCallback;

	private RunFunction<Selection<?>> 		_postrenderCallback;

	private final String					_instanceId;


	public BundleContext (String instanceId
			, MessagesRegistry messages
			, BundleDataModels dataModels
			, GenericMetadata metaData
			, PreviewsMetadata previews)
	{
		_instanceId = instanceId;
		_messages = messages;
		_metadata = metaData;
		_previewsMeta = previews;

		datamodels = dataModels;

		// Built from the same registry as message() and locale(), so presentations share its
		// locale.
		propertyPresentations = new PropertyPresentationManager(_messages);
	}

	public final DataModel getInputDataModel(String id)
	{
		// Each call goes through createDataModel with the given id.
		return datamodels.createDataModel(id);
	}

	public final DataModel dataModel()
	{
		return datamodels.dataModel();
	}

	// ---------------
	// Properties handling

	public Object getPropertyValue(String id)
	{
		Property prop = properties.property(id);

		// Null both for an unknown id and for a registered property whose value is null.
		return prop != null ? prop.value() : null;
	}

	public Object getPropertyDefault(String id)
	{
		Property prop = properties.property(id);

		// Null when no property is registered under this id.
		return prop != null ? prop.meta().defaultValue() : null;
	}

	/*
	 * Custom value formatters
	 */

	/*
	 * If the formatter is null, remove the formatter for that target.
	 */
	protected void addCustomFormatter (String target, CustomFormatter formatter)
	{
		// A null formatter removes the entry, so addCustomFormatter(t, null) acts like
		// removeCustomFormatter(t), except when t is "all".
		if (formatter == null)
			_customFormatters.remove(target);
		else
			_customFormatters.put(target, formatter);
	}

	/**
	 * Returns the live map, so changes made through it affect later lookups.
	 */
	public OMap<String,CustomFormatter> getCustomFormatters()
	{
		return _customFormatters;
	}

	protected void removeCustomFormatter (String target)
	{
		// "all" clears every formatter. A formatter registered under the target "all" therefore
		// cannot be removed on its own this way.
		if ("all".equals(target))
			_customFormatters = new OMap<String,CustomFormatter>();
		else
			_customFormatters.remove(target);
	}

	public static CustomFormatInfo makeCustomFormatInfo (String type, String role, String format, ArrayEx<DataSlotEntry> entries)
	{
		return new CustomFormatInfoImpl(type, role, format, entries);
	}

	/*
	 * This checks if there is a custom formatter registered.
	 * If yes, it returns a new ValueFunction calling that formatter.
	 * Otherwise it returns defaultFunction
	 * @param target: list of targets, in priority order. E.g. ["value"] or ["tick", "all"]
	 * @param format: format information passed to the custom formatter
	 * @param defaultFunction: default value function if no custom formatter. Use null to check that there is no custom formatter for the target.
	 * @param simplified: set to true to not format uncommon facets (e.g. hours in date values)
	 */
	public ValueFunction<Object,String> getCustomFormatterWithFlag (String[] target, final CustomFormatInfo format, ValueFunction<Object,String> defaultFunction, boolean simplified)
	{
		// Targets are tried in order and the first registered formatter wins. For ["label",
		// "all"], a "label" formatter hides an "all" formatter.
		for (String t: target) {
			final CustomFormatter f = _customFormatters.get(t);
			// Copied into a final local so the anonymous function can capture it.
			final boolean flag = simplified;
			if (f != null)
				return new ValueFunction<Object,String>() {
					@SwiftMethodOverload(skipParameters=1)
					public String getValue (Object context, final Object value, int index, int groupIndex)
					{
						return f.getValue(context, value, index, groupIndex, format, flag);
					}
				};
		}
		// Reached only when no target has a formatter. With a null default, a null result tells
		// the caller that no custom formatter exists.
		return defaultFunction;
	}
	
	/*
	 * Returns the custom formatter for the values of data slot entries within element labels.
	 */
	public ValueFunction<Object,String> getCustomFormatterForElementLabels (final DataSlotEntry entry)
	{
		return getCustomFormatterForElementLabels(entry, "ROLE_NONE");
	}

	public ValueFunction<Object,String> getCustomFormatterForElementLabels (final DataSlotEntry entry, final String role)
	{
		// The null default makes the result null unless a "label" or "all" formatter is
		// registered.
		return getCustomFormatterWithFlag (new String[] { "label", "all" }
				, CustomFormatInfoImpl.makeForEntry("element-label", role, "none", entry)
				, null, false);
	}

	// end Custom value formatters

	/**
	 * Look up a translated string message. If the message doesn't have a translated version, the
	 * alternate text will be used.
	 * 
	 * @param key
	 *            message key
	 * @param alt
	 *            alternate text to be used if the message isn't translated
	 * @return the translated message
	 */
	public String message(String key, String alt)
	{
		return _messages._nls(key, alt);
	}

	public String instanceId()
	{

		return _instanceId;
	}

	/**
	 * Get the locale of the current component.
	 * 
	 * @return locale string
	 */
	public String locale()
	{
		return _messages.locale();
	}

	/**
	 * Sets the callback invoked before execution.
	 */
	public final void setPreExecute (ComponentCallback value)
	{
		_preExecuteCallback = value;
	}

	/**
	 * Returns the callback invoked before execution.
	 */
	public final ComponentCallback getPreExecute ()
	{
		return _preExecuteCallback;
	}

	/**
	 * Sets an pre render callback called before the visible rendering occurs.
	 * 
	 * @param j The callback.
	 */
	public final void setPrerenderCallback (RunFunction<Selection<?>>  j)
	{
		_prerenderCallback = j;
	}

	/**
	 * Retrieves a pre render callback called before the visible rendering occurs.
	 * 
	 * @return The callback.
	 */
	public final RunFunction<Selection<?>>  getPrerenderCallback ()
	{
		return _prerenderCallback;
	}

	/**
	 * Sets the render callback.
	 * 
	 * @param j The callback.
	 */
	public final void setRenderCallback (RunFunction<Selection<?>>  j)
	{
		_renderCallback = j;
	}

	/**
	 * Retrieves the render callback.
	 * 
	 * @return The callback.
	 */
	public final RunFunction<Selection<?>>  getRenderCallback ()
	{
		return _renderCallback;
	}

	/**
	 * Sets an post render callback called after the visible rendering occurs.
	 * 
	 * @param j The callback.
	 */
	public final void setPostrenderCallback (RunFunction<Selection<?>>  j)
	{
		_postrenderCallback = j;
	}

	/**
	 * Retrieves a post render callback called after the visible rendering occurs.
	 * 
	 * @return The callback.
	 */
	public final RunFunction<Selection<?>>  getPostrenderCallback ()
	{
		return _postrenderCallback;
	}

	// ---------------
	// Convenience functions

	public final String convertCSSSizeToPixels (Object value)
	{

		// Uses a fixed 100px extent and a 10px font. For example, "50%" becomes "50px" and "2em"
		// becomes "20px".
		return CSSConverter.convertCSSSizeToPixel(value, 100.0, 10.0);
	}

	/**
	 * Return the label for a given property id. If the property value is not defined, this method
	 * will look into the data slot entries for one defining a label and will return that.
	 * 
	 * @param propertyId
	 *            id of the property storing the label
	 * @param entry
	 *            current data slot entry
	 * @return The label as a string, or null.
	 */
	public final String getDataSlotLabel (String propertyId, DataSlotEntry entry)
	{
		// A null entry is allowed, because the lookup loop skips null entries.
		return getDataSlotLabel(propertyId, new ArrayEx<DataSlotEntry>(
				new DataSlotEntry[] { entry }));
	}

	/**
	 * Return the label for a given property id. If the property value is not defined, this method
	 * will look into the data slot entries for one defining a label and will return that.
	 * 
	 * @param propertyId
	 *            id of the property storing the label
	 * @param entries
	 *            array of data slot entries
	 * @return The label as a string, or null.
	 */
	public final String getDataSlotLabel (String propertyId, ArrayEx<DataSlotEntry> entries)
	{
		// A value that toBoolean rejects counts as undefined and falls back to the entries.
		String label = ObjectConverter.asString(getPropertyValue(propertyId));

		if (!ObjectConverter.toBoolean(label)) {
			// try to find it in the entries

			if (entries != null && entries.size() > 0) {
				String entryLabel = null;
				// Stops at the first entry with a usable label. Null entries and entries without a
				// label are skipped.
				for (int i = 0; entryLabel == null && i < entries.size() ; i++) {
					// Find first label and use it
					
					DataSlotEntry e = entries.get(i);
					if (e != null && ObjectConverter.toBoolean(e.label()))
						entryLabel = e.label();
				}
				// If no entry has a label, the result is null even when the property held a value.
				// With null or empty entries, the property value is returned unchanged.
				label = entryLabel;
			}
		}

		return label;
	}

}
