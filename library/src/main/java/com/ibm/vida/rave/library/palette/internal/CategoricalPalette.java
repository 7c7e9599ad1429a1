/*
 * Maps data values to colors through an internal ordinal scale whose range is the palette's
 * "fills" converted to strings, and whose domain is set by the Palette base class through
 * domain(). Each setData call first records a fallback label, the slot's override label, the
 * slot's descriptor label or the data set's label. When the domain is invalid, that label becomes
 * the only domain entry and the lookup value, so every item gets the same color.
 */
package com.ibm.vida.rave.library.palette.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class CategoricalPalette extends Palette
{
	/**
	 * Fallback label, used both as the one-entry domain and as the value looked up when the domain
	 * validity is INVALID_DOMAIN_NULL.
	 */
	private String invalidDomainEntry = "";

	private final OrdinalScale colors;
	public static final String Type = "categorical";

	/**
	 * Creates a categorical palette from its JSON representation.
	 *
	 * @param jsonPalette
	 *            The JSON representation of the palette.
	 */
	public CategoricalPalette(JSONObject jsonPalette)
	{
		super(jsonPalette);
		type = Type;

		// Internal Rave object used to track color assignments.
		colors = Rave.scale.ordinal();

		addAllColors((JSONArray) jsonPalette.get("fills"));
	}

	@Override
	public void addColor(Object color)
	{
		List<Object> range = colors.range();
		range.add(ObjectConverter.toString(color));
		colors.range(range);
	}

	@Override
	public void removeColor(Object color)
	{
		List<Object> range = colors.range();
		// Only the first matching entry is removed, so a color listed twice keeps one copy.
		int index = range.indexOf(ObjectConverter.toString(color));
		if (index != -1)
			range.remove(index);
		colors.range(range);
	}

	@Override
	public void addAllColors(JSONArray colorArray)
	{
		// Builds a fresh list, so this replaces the whole range instead of appending to it.
		List<Object> range = new ArrayEx<Object>();
		for (Object color : colorArray)
		{
			range.add(ObjectConverter.toString(color));
		}
		colors.range(range);
	}

	/**
	 * Internal helper routine to set the domain of the internal Rave colors
	 * object
	 */
	@Override
	protected void domain(List<Object> domain)
	{
		colors.domain(domain);
	}

	/**
	 * Internal routine to return the internal Rave colors object.
	 *
	 * @return (AbstractScale) The internal Rave colors object.
	 */
	@Override
	public AbstractScale<Object, Object> getScale()
	{
		return (AbstractScale) colors;
	}

	@Override
	public final void setData(List<Object> dataModels, DataSet dataSet, String slot)
	{
		// The label is recorded before delegating, so any domain invalidation that follows uses
		// this slot's label.
		setInvalidDomainEntry(dataSet, slot);
		super.setData(dataModels, dataSet, slot);
	}
	
	@Override
	public void setData(DataSet dataSet, String slot)
	{
		setInvalidDomainEntry(dataSet, slot);
		super.setData(dataSet, slot);
	}
	
	private void setInvalidDomainEntry(DataSet dataSet, String slot)
	{
		DataSlot dataSlot = dataSet.slot(slot);
		if (dataSlot != null)
		{
			// A null override label falls back to the slot descriptor's label; a missing slot
			// falls back to the data set's label.
			invalidDomainEntry = dataSlot.overrideLabel();
			if (invalidDomainEntry == null)
				invalidDomainEntry = dataSlot.descriptor().label();
		}
		else
		{
			invalidDomainEntry = dataSet.descriptor().label();
		}
	}

	@Override
	protected void invalidateDomain()
	{
		domain(new ArrayEx<Object>(invalidDomainEntry));
	}

	@Override
	public Object getValue(SceneNode context, Object data, int dataIndex, int groupIndex)
	{
		Object dataValue;
		// With a valid domain the accessor's value is looked up; any state other than VALID_DOMAIN
		// or INVALID_DOMAIN_NULL yields null and so returns nullColor.
		if (getDomainValidity() == VALID_DOMAIN)
			dataValue = ((SingleValueFunction) dataAccessor).getValue(data);
		else if (getDomainValidity() == INVALID_DOMAIN_NULL)
			dataValue = invalidDomainEntry;
		else
			dataValue = null;
		return dataValue != null ? colors.getValue(context, dataValue, dataIndex, groupIndex) : nullColor;
	}

	@Override
	protected boolean canHandleDataType(String type)
	{
		// Any type is accepted, since values are only matched as ordinal keys.
		return true;
	}

}
