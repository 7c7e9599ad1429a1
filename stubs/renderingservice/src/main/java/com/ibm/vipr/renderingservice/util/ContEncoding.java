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

public class ContEncoding extends Encoding implements IRSContEncoding {

	private final IRSContDomain domain;
	private final List<IRSColorStop> stops;

	/**
	 * @see Encoding#Encoding(String, String, String, String, IRSDataNode)
	 * @param _stops the colour stops; empty for a size encoding
	 */
	public ContEncoding(final String _slot, final String _channel, final String _caption, final String _subCaption,
			final IRSDataNode _ref, final IRSContDomain _domain, final List<IRSColorStop> _stops) {
		super(_slot, _channel, _caption, _subCaption, _ref);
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
