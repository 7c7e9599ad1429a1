/*
 * Stand-in (stubs/) for the rendering-service host API type CatEncoding: an IRSCatEncoding value,
 * made directly or from the categorical data item of a slot (fromDataSlot).
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.api.IRSCatEncoding;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.data.IRSCatDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatEncoding implements IRSCatEncoding {

	private final String slot;
	private final String channel;
	private final String caption;
	private final String subCaption;
	private final IRSDataNode ref;
	private final List<IRSCatEncodingEntry> entries;

	/**
	 * @param _slot the name of the slot the encoding is for, or null
	 * @param _channel the channel, e.g. "color" or "annotations"
	 * @param _caption the title
	 * @param _subCaption a second title line, or null
	 * @param _ref the data node (data item) the encoding is for, or null
	 */
	public CatEncoding(final String _slot, final String _channel, final String _caption, final String _subCaption,
			final IRSDataNode _ref, final List<IRSCatEncodingEntry> _entries) {
		slot = _slot;
		channel = _channel;
		caption = _caption;
		subCaption = _subCaption;
		ref = _ref;
		entries = _entries == null ? Collections.emptyList() : _entries;
	}

	/**
	 * Makes the encoding of the tuples of a slot's categorical data item: one entry per tuple,
	 * captioned as _kind says and coloured by the palette. A tuple's entry is selected unless the
	 * tuple carries the decoration "selected" = false, and highlighted if it carries
	 * "highlighted" = true.
	 * @param _dataItemIndex which data item of the slot
	 * @param _context the host's data context (handed through; the tuples carry what is needed)
	 * @param _shape the symbol shape of the swatches, or null for the default
	 */
	public static CatEncoding fromDataSlot(final IRSSlot _slot, final String _channel, final int _dataItemIndex,
			final RSFormatKind _kind, final IRSCatPaletteProperty _palette, final IRSDataContext _context,
			final String _shape) {
		final IRSDataItem dataItem = _slot.getDataItem(_dataItemIndex);
		final IRSCatDataItem catItem = dataItem == null ? null : dataItem.asCat();
		final List<IRSCatEncodingEntry> entries = new ArrayList<>();
		if (catItem != null) {
			for (final IRSTuple tuple : catItem.getTuples()) {
				entries.add(new CatEncodingEntry(tuple.getCaption(_kind), _palette.getColor(tuple, _dataItemIndex), _shape,
					!Boolean.FALSE.equals(tuple.getDecoration("selected", Boolean.TRUE)),
					Boolean.TRUE.equals(tuple.getDecoration("highlighted", Boolean.FALSE)), tuple));
			}
		}
		return new CatEncoding(_slot.getName(), _channel, dataItem == null ? null : dataItem.getCaption(_kind),
			dataItem == null ? null : dataItem.getSubCaption(_kind), dataItem, entries);
	}

	@Override
	public EncodingType getType() {
		return EncodingType.Cat;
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

	@Override
	public List<IRSCatEncodingEntry> getEntries() {
		return entries;
	}

	@Override
	public String toString() {
		return "CatEncoding[" + channel + ", " + caption + ", " + entries + "]";
	}
}
