/*
 * Stand-in (stubs/) for the rendering-service host API type ContEncoding: an IRSContEncoding
 * value, made directly or from the continuous data item of a slot (fromDataSlot).
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSContEncoding;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;

import java.util.Collections;
import java.util.List;

public class ContEncoding implements IRSContEncoding {

	private final String slot;
	private final String channel;
	private final String caption;
	private final String subCaption;
	private final IRSDataNode ref;
	private final IRSContDomain domain;
	private final List<IRSColorStop> stops;

	/**
	 * @param _slot the name of the slot the encoding is for, or null
	 * @param _channel the channel, e.g. "color" or "size"
	 * @param _ref the data node (continuous data item) the encoding is for, or null
	 * @param _stops the colour stops; empty for a size encoding
	 */
	public ContEncoding(final String _slot, final String _channel, final String _caption, final String _subCaption,
			final IRSDataNode _ref, final IRSContDomain _domain, final List<IRSColorStop> _stops) {
		slot = _slot;
		channel = _channel;
		caption = _caption;
		subCaption = _subCaption;
		ref = _ref;
		domain = _domain;
		stops = _stops == null ? Collections.emptyList() : _stops;
	}

	/**
	 * Makes the encoding of a slot's continuous data item, captioned as _kind says.
	 * @param _dataItemIndex which data item of the slot
	 * @param _domain the domain to show, or null for the data item's domain
	 * @param _palette the colour palette, whose stops aligned to the data item are the encoding's
	 *        stops; null for none
	 */
	public static ContEncoding fromDataSlot(final IRSSlot _slot, final String _channel, final int _dataItemIndex,
			final RSFormatKind _kind, final IRSContDomain _domain, final IRSContPaletteProperty _palette) {
		final IRSDataItem dataItem = _slot.getDataItem(_dataItemIndex);
		final IRSContDataItem contItem = dataItem == null ? null : dataItem.asCont();
		final IRSContDomain domain = _domain != null || contItem == null ? _domain : contItem.getDomain();
		final List<IRSColorStop> stops = _palette == null || contItem == null ? null
			: _palette.getColorStops(contItem).getAligned();
		return new ContEncoding(_slot.getName(), _channel, dataItem == null ? null : dataItem.getCaption(_kind),
			dataItem == null ? null : dataItem.getSubCaption(_kind), dataItem, domain, stops);
	}

	@Override
	public EncodingType getType() {
		return EncodingType.Cont;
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

	@Override
	public String getSubCaption() {
		return subCaption;
	}

	@Override
	public IRSDataNode getRef() {
		return ref;
	}

	@Override
	public IRSContDomain getDomain() {
		return domain;
	}

	@Override
	public List<IRSColorStop> getStops() {
		return stops;
	}

	@Override
	public String toString() {
		return "ContEncoding[" + channel + ", " + caption + ", " + domain + ", " + stops.size() + " stops]";
	}
}
