/*
 * Maps the legacy "donutRadius" property onto "donut.hole.radius", treating the two as complements
 * of 1 in both directions; no property parsers are supplied.
 */
package com.ibm.vida.vizbundles.rave2bundlepie.renderer;

import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Rave2PiePropertyApi implements IRSPropertyApi
{
	/**
	 * Reading: a hole of 0.25 evaluates to donutRadius 0.75. Writing: a donutRadius of 0.6 stores
	 * a hole of 0.4.
	 */
	private static IDeprecatedProperty<Number> donutRadiusProperty = new IDeprecatedProperty<Number>()
	{
		public List<String> getAffectedBy()
		{
			return Arrays.asList(
				"donut.hole.radius"
			);
		}
		public Number evaluate(IRSProperties _properties, Number _currentValue)
		{
			return 1.0 - ((Number) _properties.get("donut.hole.radius").peekValue()).doubleValue();
		}
		public void setValue(IRSProperties _properties, Number _value, Map<String, Object> _result)
		{
			_result.put("donut.hole.radius", 1.0 - _value.doubleValue());
		}
	};
	
	/**
	 * Any name other than "donutRadius" returns null.
	 */
	public IDeprecatedProperty<?> deprecated(String _name)
	{
		switch (_name)
		{
			case "donutRadius":
				return donutRadiusProperty;
			default:
				return null;
		}
	}

	public IPropertyParser<?> parser(String _name)
	{
		return null;
	}

}
