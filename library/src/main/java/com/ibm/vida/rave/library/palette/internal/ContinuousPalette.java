package com.ibm.vida.rave.library.palette.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Palette that maps numeric values to colors. The colors are given as stops
 * ("at" and "fill"), either at absolute data values or at normalized positions
 * between 0 and 1. A continuous palette interpolates between the stops, a
 * discrete palette uses the stops as thresholds.
 */

public class ContinuousPalette extends Palette
{
	@InlineStringConstant
	public static final String CONTINUOUS_TYPE = "continuous";
	
	@InlineStringConstant
	public static final String DISCRETE_TYPE = "discrete";
	
	@InlineStringConstant
	private static final String DATATYPE_NUMERIC = "numeric";
	
	/** 
	 * Domain used when the domain is invalid. The mid value is used as the data
	 * value in that case, so that a color from the middle of the palette is picked.
	 */
	private static final double INVALID_DOMAIN_START = 0.0;
	private static final double INVALID_DOMAIN_MID = 0.5;
	private static final double INVALID_DOMAIN_END = 1.0;
	
	@InlineStringConstant
	private static final String NORMALIZED_VALUE_TYPE = "normalized";
	
	@InlineStringConstant
	private static final String ABSOLUTE_VALUE_TYPE = "absolute";
	
	private final AbstractScale<Object, Object> colorScale;

	private String valueType = ABSOLUTE_VALUE_TYPE;
	private String fillType = CONTINUOUS_TYPE;
	/**
	 * The bounds start reversed, so the first absolute stop sets both of them.
	 */
	private double minValue = Double.MAX_VALUE;
	private double maxValue = -Double.MAX_VALUE;

	/**
	 * Color used for values above the maximum.
	 */
	private String upper = null;

	/**
	 * Color used for values below the minimum (continuous palettes only).
	 */
	private String lower = null;

	// Normalized stop positions, rescaled to the data range when the domain is set.
	private final List<Object> normalizedValues = new ArrayEx<Object>();
	
	/**
	 * Creates the palette from its JSON representation.
	 *
	 * @param jsonPalette
	 *            The colors data.
	 */
	public ContinuousPalette(JSONObject jsonPalette)
	{
		super(jsonPalette);
		
		// set the fillType for the palette. Can be either `continuous` or `discrete`. Default is `continuous`.
		// discrete - threshold scale returning the fills of the palette.
		// continuous - linear scale returning colors interpolated between the fills.
		String fType = ObjectConverter.toString(jsonPalette.get("fillType"));
		// Any other fillType, or none, keeps continuous.
		if (DISCRETE_TYPE.equals(fType) || CONTINUOUS_TYPE.equals(fType))
			fillType = fType;
		type = fillType;
		if (DISCRETE_TYPE.equals(fillType))
			colorScale = (AbstractScale) Rave.scale.threshold();
		else
			colorScale = (AbstractScale) Rave.scale.linear();

		// Any non-null valueType replaces absolute. Only absolute stops are sorted and widen
		// minValue and maxValue.
		String vType = ObjectConverter.asString(jsonPalette.get("valueType"));
		if (vType != null)
			this.valueType = vType;
		if (colorScale != null)
			addAllColors((JSONArray) jsonPalette.get("fills"));
	}

	/**
	 * Get the value type of the colors palette.
	 *
	 * @return "normalized" - for colors positions given as 0 <= value <= 1 or
	 *         "absolute" - for colors positions with actual values like
	 *         [85.2, 200, 6]
	 */
	public String getValueType()
	{
		return valueType;
	}

	/**
	 * Sets the range and domain of the color scale.
	 */
	private void setupColorScale(List<Object> domain, List<Object> range)
	{
		colorScale.range(range);
		colorScale.domain(domain);
	}

	/**
	 * Add a color stop, given as a JSON object with "at" and "fill". An "at"
	 * of "lower" or "upper" sets the color used outside the bounds instead.
	 *
	 * @param color
	 *            The color stop to add.
	 */
	@Override
	public void addColor(Object color)
	{
		List<Object> domain = colorScale.domain();
		List<Object> range = colorScale.range();
		
		addColorImpl((JSONObject)color, domain, range);
		
		// Update the color palette
		setupColorScale(domain, range);
	}
	
	private void addColorImpl(JSONObject jsonColor, List<Object> domain, List<Object> range)
	{
		Object atValue = jsonColor.get("at");
		// A string "at" other than lower or upper is ignored.
		if (atValue instanceof String)
		{
			if ("lower".equals(atValue))
				lower = ObjectConverter.toString(jsonColor.get("fill"));
			else if ("upper".equals(atValue))
				upper = ObjectConverter.toString(jsonColor.get("fill"));
		}
		else
		{
			final Double doubleAtValue = ObjectConverter.toDouble(jsonColor.get("at"));
			if (valueType.equals(ABSOLUTE_VALUE_TYPE))
			{
				minValue = Math.min(minValue, doubleAtValue);
				maxValue = Math.max(maxValue, doubleAtValue);
				// Find where to insert the color in the palette.
				int previousIndex = 0;
				// Stops are kept sorted by "at", and a stop equal to existing ones goes after
				// them. Domain [0, 10, 20] with at 10 gives [0, 10, 10, 20], and with at 15 gives
				// [0, 10, 15, 20].
				for (Object o : domain)
				{
					final double domainValue = ObjectConverter.toDouble(o);
					if (doubleAtValue < domainValue)
						break;
					++previousIndex;
				}
				range.add(previousIndex, jsonColor.get("fill"));
				domain.add(previousIndex, doubleAtValue);
			}
			else
			{
				// Any valueType other than absolute lands here. Stops are appended in the given
				// order and also kept in normalizedValues for domain() to rescale.
				range.add(jsonColor.get("fill"));
				domain.add(doubleAtValue);

				normalizedValues.add(doubleAtValue);
			}
		}
	}
	
	/**
	 * Add additional colors to the range (and corresponding domain value) of
	 * this colors object.
	 *
	 * @param colors
	 *            colors array like [ { "at": 20, "fill": "#AAA000" }, { "at":
	 *            30, "fill": "#AABCDE"} ] or for normalized, [ { "at": 0.16,
	 *            "fill": "#FEDCBA" }, { "at": 0.2, "fill": "#ABCDEF"} ]
	 */
	@Override
	public void addAllColors(JSONArray colors)
	{
		ArrayEx<Object> domain = new ArrayEx<Object>();
		ArrayEx<Object> range = new ArrayEx<Object>();
		// The lists start empty, so these stops replace the scale's earlier ones. minValue,
		// maxValue and normalizedValues are not reset.
		for (Object color : colors)
			addColorImpl((JSONObject)color, domain, range);
		setupColorScale(domain, range);
	}

	/**
	 * Remove a color from the array.
	 *
	 * @param color
	 *            the color stop to delete
	 */
	@Override
	public void removeColor(Object color)
	{
		List<Object> domain = colorScale.domain();
		List<Object> range = colorScale.range();
		
		JSONObject jsonColor = (JSONObject) color;
		Object atValue = jsonColor.get("at");
		if ("lower".equals(atValue))
		{
			lower = null;
		}
		else if ("upper".equals(atValue))
		{
			upper = null;
		}
		else
		{
			int atIndex;
			if (valueType.equals(ABSOLUTE_VALUE_TYPE))
			{
				// Only a stop at exactly this value is found. An unknown "at" removes nothing.
				atIndex = domain.indexOf(ObjectConverter.toDouble(atValue));
			}
			else
			{
				final Double value = ObjectConverter.toDouble(atValue);
				atIndex = domain.indexOf(minValue + (value * (maxValue - minValue)));
			}
			if (atIndex != -1)
			{			
				domain.remove(atIndex);
				range.remove(atIndex);
				if (valueType.equals(NORMALIZED_VALUE_TYPE))
					normalizedValues.remove(atIndex);
				
				// The bounds are recomputed from the remaining stops.
				minValue = ObjectConverter.toDouble(Rave.min(domain));
				maxValue = ObjectConverter.toDouble(Rave.max(domain));
				setupColorScale(domain, range);
			}
		}
	}

	@Override
	public Object getValue(SceneNode context, Object data, int dataIndex, int groupIndex)
	{
		Object dataValue =  dataAccessor != null ? ((SingleValueFunction) dataAccessor).getValue(data) : null;
		
		// INVALID_DOMAIN_NULL maps every datum to the middle color and INVALID_DOMAIN_EMPTY gives
		// nullColor. INVALID_DOMAIN_DATATYPE gives the middle color unless the datum is null and a
		// nullColor is set.
		if (getDomainValidity() == Palette.INVALID_DOMAIN_NULL)
			dataValue = INVALID_DOMAIN_MID;
		else if (getDomainValidity() == Palette.INVALID_DOMAIN_EMPTY)
			dataValue = null;
		else if (getDomainValidity() == Palette.INVALID_DOMAIN_DATATYPE)
			dataValue = dataValue != null || nullColor == null ? INVALID_DOMAIN_MID : null;
		
		if (dataValue != null)
		{
			// The checks run in order. The lower color applies only to continuous palettes, while
			// upper applies to both. A discrete palette returns its last fill for any value at or
			// above maxValue: with stops at 0, 10 and 20, both 20 and 25 give the fill at 20.
			boolean isContinuous = CONTINUOUS_TYPE.equals(fillType);
			final double doubleValue = ObjectConverter.toDouble(dataValue);
			// Outside the bounds of the data, use the lower or upper colors
			// if they are set.

			if (doubleValue < minValue && lower != null && isContinuous)
			{
				return lower;
			}
			else if (doubleValue > maxValue && upper != null)
			{
				return upper;
			}
			else if (doubleValue >= maxValue && !isContinuous)
			{
				return colorScale.range().get(colorScale.range().size() - 1);
			}

			// Clamp values outside the bounds so that the continuous scale
			// returns the color at the nearest bound.

			if (isContinuous && doubleValue > maxValue)
			{
				// Continuous values outside the stops take the color at the nearest bound.
				return colorScale.getValue(context, maxValue, dataIndex, groupIndex);
			}
			else if (isContinuous && doubleValue < minValue)
			{
				return colorScale.getValue(context, minValue, dataIndex, groupIndex);
			}
			else
			{
				return colorScale.getValue(context, doubleValue, dataIndex, groupIndex);
			}
		}
		else
		{
			
			return nullColor;
		}
	}

	@Override
	protected void domain(List<Object> domain)
	{
		// The data bounds replace the stop bounds. For normalized stops, each position p maps to
		// min + p × (max − min): with data from 10 to 50, a stop at 0.25 lands at 20.
		minValue = ObjectConverter.toDouble(Rave.min(domain));
		maxValue = ObjectConverter.toDouble(Rave.max(domain));
		if (valueType.equals(NORMALIZED_VALUE_TYPE))
		{
			List<Object> dm = new ArrayEx<Object>();
			final double dmRange = maxValue - minValue;
			for (int i = 0; i < normalizedValues.size(); i++)
			{
				final double domainValue = ObjectConverter.toDouble(normalizedValues.get(i));
				dm.set(i, minValue + (domainValue * dmRange));
			}
			colorScale.domain(dm);
		}
	}

	@Override
	public AbstractScale<Object, Object> getScale()
	{
		return colorScale;
	}
	
	protected void invalidateDomain()
	{
		// The domain [0, 1] puts INVALID_DOMAIN_MID in the middle, so the middle color is picked.
		ArrayEx<Object> domain = new ArrayEx<Object>();
		domain.add(INVALID_DOMAIN_START);
		domain.add(INVALID_DOMAIN_END);
		domain(domain);
	}

	@Override
	protected boolean canHandleDataType(String type)
	{
		// Values are numeric
		return DATATYPE_NUMERIC.equals(type);
	}
}
