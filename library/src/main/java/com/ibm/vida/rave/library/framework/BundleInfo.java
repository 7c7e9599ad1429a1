package com.ibm.vida.rave.library.framework;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.framework.meta.ActionMeta;
import com.ibm.vida.rave.library.framework.meta.GenericMetadata;
import com.ibm.vida.rave.library.framework.meta.PreviewsMetadata;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.framework.meta.PropertyPresentationMeta;

/**
 * Describes a bundle: its metadata, properties, property presentations, actions, data models and previews.
 */
public interface BundleInfo
{
	/**
	 * Generic metadata of the bundle, as opposed to its properties and actions.
	 */
	public GenericMetadata meta();

	/**
	 * @return the meta of the visible (non-object) properties
	 */
	public ArrayEx<PropertyMeta> properties();

	public ArrayEx<PropertyPresentationMeta> propertyPresentations();

	public ArrayEx<ActionMeta> actions();

	public ArrayEx<DataModelDescriptor> dataModels();

	public PreviewsMetadata previews();

	/**
	 * @return the first svg preview
	 */
	public String getPreview();

	/**
	 * @return the first preview of the given format ("svg" or "image")
	 */
	public String getPreview(String format);

	/**
	 * @return the preview of the given format best matching the tags
	 */
	public String getPreview(String format, ArrayEx<String> tags);

	/**
	 * Tags that getPreview(format, tags) can match against.
	 */
	public ArrayEx<String> getPreviewTags();

	/**
	 * @return the svg previews
	 */
	public ArrayEx<String> getPreviews();

	/**
	 * All previews of the given format ("svg" or "image"). getPreview(format) returns the first of
	 * them.
	 */
	public ArrayEx<String> getPreviews(String format);
}
