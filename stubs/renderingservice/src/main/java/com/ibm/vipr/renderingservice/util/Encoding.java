/*
 * Stand-in (stubs/): what CatEncoding and ContEncoding have in common.
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.data.IRSDataNode;

abstract class Encoding implements IRSEncoding {

	final String slot;
	final String channel;
	final String caption;
	final String subCaption;
	final IRSDataNode ref;

	/**
	 * @param _slot the name of the slot the encoding is for, or null
	 * @param _channel the channel, e.g. "color", "size" or "annotations"
	 * @param _caption the title
	 * @param _subCaption a second title line, or null
	 * @param _ref the data node (data item) the encoding is for, or null
	 */
	Encoding(final String _slot, final String _channel, final String _caption, final String _subCaption,
			final IRSDataNode _ref) {
		slot = _slot;
		channel = _channel;
		caption = _caption;
		subCaption = _subCaption;
		ref = _ref;
	}

	public String getSlot() {
		return slot;
	}

	@Override
	public String getChannel() {
		return channel;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	public String getSubCaption() {
		return subCaption;
	}

	public IRSDataNode getRef() {
		return ref;
	}
}
