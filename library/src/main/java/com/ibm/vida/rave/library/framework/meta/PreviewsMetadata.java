package com.ibm.vida.rave.library.framework.meta;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * Looks up preview files by format and tags. BundleConfigurationImpl.toJSON asks for "image" and
 * "svg", one tag at a time, and groups tags by the file returned.
 */
public interface PreviewsMetadata {

	/**
	 * Get the list of all tags that have a preview available. the list includes
	 * all formats
	 * 
	 * @return array of tags that have previews available
	 */
	ArrayEx<String> getAllTags();

	/**
	 * Get a filename for a preview.
	 * 
	 * @param format
	 *            format of the preview
	 * @param tags
	 *            tag list of the preview
	 * @return the file name of the preview
	 */
	String getPreview(String format, ArrayEx<String> tags);

	/**
	 * Get the array of preview images that match the format
	 * 
	 * @param format
	 *            format of the previews
	 * @return the file names of the matching previews
	 */
	ArrayEx<String> getPreviews(String format);

	/**
	 * Configure the meta with the json properties
	 * 
	 * @param json
	 *            the previews object to use for configuration
	 */
	void configure(JSONObject json);
}
