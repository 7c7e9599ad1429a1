package com.ibm.vida.rave.library.palette.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Palette that gives fixed colors to listed values. Each fill names a color and the values it
 * applies to. Values are matched by their string form, so 1 and "1" get the same color.
 */
public class ConditionalPalette extends Palette
{
	private static final String INVALID_DOMAIN = "";

	private final OrdinalScale colors;
	private final OMap<Object, String> paletteMap;
	public static final String Type = "conditional";

	/**
	 * Creates a conditional palette from its JSON representation.
	 *
	 * @param jsonPalette
	 *            The JSON representation of the palette.
	 */
	public ConditionalPalette(JSONObject jsonPalette)
	{
		super(jsonPalette);
		type = Type;
		paletteMap = new OMap<Object, String>();
		// Internal Rave object used to track color assignments.
		colors = Rave.scale.ordinal();

		addAllColors((JSONArray) jsonPalette.get("fills"));
	}

	@Override
	public Object getValue(SceneNode context, Object data, int dataIndex, int groupIndex)
	{
		Object dataValue;
		// With a valid domain the datum's value is looked up. With INVALID_DOMAIN_NULL the lookup
		// uses the INVALID_DOMAIN key, and any other state gives nullColor.
		if (getDomainValidity() == VALID_DOMAIN)
			dataValue = ((SingleValueFunction) dataAccessor).getValue(data);
		else if (getDomainValidity() == INVALID_DOMAIN_NULL)
			dataValue = INVALID_DOMAIN;
		else
			dataValue = null;
		return dataValue != null ? paletteMap.get(ObjectConverter.toString(dataValue)) : nullColor;
	}

	@Override
	public void addAllColors(JSONArray fills)
	{
		List<Object> domain = new ArrayEx<Object>();
		List<Object> range = new ArrayEx<Object>();
		for (Object fill : fills)
		{
			String color = ObjectConverter.toString(((JSONObject) fill).get("fill"));
			JSONArray values = (JSONArray) ((JSONObject) fill).get("values");
			for (Object value : values)
			{
				// The first fill that lists a value keeps it, and later fills naming the same
				// value are skipped. paletteMap is not cleared here, so values mapped by an
				// earlier call are skipped as well.
				if (!paletteMap.containsKey(ObjectConverter.toString(value)))
				{
					String strVal = ObjectConverter.toString(value);
					paletteMap.put(strVal, color);
					domain.add(strVal);
					range.add(color);
				}
			}
		}
		colors.domain(domain);
		colors.range(range);
	}

	/**
	 * Set range and domain of the internal Rave color object.
	 *
	 * @param domain
	 * @param range
	 */
	private void setupColorScale(List<Object> domain, List<Object> range)
	{
		colors.domain(domain).range(range);
	}

	/**
	 * Add a fill, given as a JSON object with a color and the values it
	 * applies to. Values that already have a color are skipped; the others are
	 * appended to the domain and range of the internal colors object.
	 *
	 * @param color
	 *            The fill to add.
	 */
	@Override
	public void addColor(Object color)
	{
		List<Object> domain = colors.domain();
		List<Object> range = colors.range();
		addColorImpl((JSONObject)color, domain, range);

		// Update the color palette
		setupColorScale(domain, range);
	}

	private void addColorImpl(JSONObject jsonColor, List<Object> domain, List<Object> range)
	{
		String color = ObjectConverter.toString(jsonColor.get("fill"));
		JSONArray values = (JSONArray) jsonColor.get("values");
		for (Object value : values)
		{
			if (!paletteMap.containsKey(ObjectConverter.toString(value)))
			{
				String strVal = ObjectConverter.toString(value);
				paletteMap.put(strVal, color);
				domain.add(strVal);
				range.add(color);
			}
		}
	}

	/**
	 * Remove a color from the array.
	 *
	 * @param colorObj
	 *            to remove
	 */
	@Override
	public void removeColor(Object colorObj)
	{
		List<Object> domain = colors.domain();
		List<Object> range = colors.range();

		JSONObject jsonColor = (JSONObject) colorObj;
		String color = ObjectConverter.toString(jsonColor.get("fill"));
		JSONArray values = (JSONArray) jsonColor.get("values");
		for (Object value : values)
		{
			int ind = domain.indexOf(ObjectConverter.toString(value));
			// A value is removed only when its current color is the given fill. Values with
			// another color or with no entry are left as they are.
			if (ind > -1 && ObjectConverter.toString(range.get(ind)).equals(color))
			{
				paletteMap.remove(ObjectConverter.toString(value));
				domain.remove(ind);
				range.remove(ind);
			}
		}
		setupColorScale(domain, range);
	}

	/**
	 * Does nothing; the domain comes from the values of the palette's fills.
	 */
	@Override
	protected void domain(List<Object> domain)
	{
	}

	/**
	 * Internal routine to return the Rave color object.
	 *
	 * @return The internal Rave colors object.
	 */
	@Override
	public AbstractScale<Object, Object> getScale()
	{
		return (AbstractScale) colors;
	}

	/**
	 * Nothing to reset, since the domain is fixed by the fills.
	 */
	@Override
	protected void invalidateDomain()
	{
	}

	@Override
	protected boolean canHandleDataType(String type)
	{
		// Any data type is accepted, since values are compared as strings.
		return true;
	}

}
