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

public class CatEncoding extends Encoding implements IRSCatEncoding {

	private final List<IRSCatEncodingEntry> entries;

	/** @see Encoding#Encoding(String, String, String, String, IRSDataNode) */
	public CatEncoding(final String _slot, final String _channel, final String _caption, final String _subCaption,
			final IRSDataNode _ref, final List<IRSCatEncodingEntry> _entries) {
		super(_slot, _channel, _caption, _subCaption, _ref);
		entries = _entries == null ? Collections.emptyList() : _entries;
	}

	/**
	 * Makes the encoding of the tuples of a slot's categorical data item: one entry per tuple,
	 * captioned as _kind says and coloured by the palette.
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
					true, false, tuple));
			}
		}
		return new CatEncoding(_slot.getName(), _channel, dataItem == null ? null : dataItem.getCaption(_kind),
			dataItem == null ? null : dataItem.getSubCaption(_kind), dataItem, entries);
	}

	@Override
	public EncodingType getType() {
		return EncodingType.Cat;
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
