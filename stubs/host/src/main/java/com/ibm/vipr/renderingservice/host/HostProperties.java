/*
 * Stand-in (stubs/) for the rendering-service host: the IRSProperties the host gives a renderer, built
 * from the renderer's description (every property with its default), values parsed as the host does.
 */
package com.ibm.vipr.renderingservice.host;

import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSContStops;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSBooleanProperty;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSColorProperty;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSEnumProperty;
import com.ibm.vipr.renderingservice.property.IRSFontProperty;
import com.ibm.vipr.renderingservice.property.IRSLengthProperty;
import com.ibm.vipr.renderingservice.property.IRSNumberProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSStringProperty;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.ColorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostProperties implements IRSProperties {

	private final Map<String, Prop<?>> properties = new LinkedHashMap<>();
	private final IRSPropertyApi propertyApi;

	/**
	 * @param _propertyApi the renderer's property API (parsers, deprecated properties), or null
	 */
	public HostProperties(final RendererDescription _description, final IRSPropertyApi _propertyApi) {
		propertyApi = _propertyApi;
		for (final RendererDescription.Property description : _description.properties)
			properties.put(description.name, create(description));
		for (final Prop<?> property : properties.values())
			property.value = parse(property, property.description.defaultValue);
	}

	/**
	 * Sets a property from its text (or JSON) value, as a user would: parsed by the property's type and
	 * the renderer's parser; a deprecated property sets the current properties it stands for.
	 * @return the names and new values of the properties set
	 */
	public Map<String, Object> set(final String _name, final Object _raw) {
		final Map<String, Object> result = new LinkedHashMap<>();
		final IDeprecatedProperty<?> deprecated = propertyApi == null || properties.containsKey(_name) ? null
			: propertyApi.deprecated(_name);
		if (deprecated != null) {
			setDeprecated(deprecated, _raw, result);
		} else {
			final Prop<?> property = properties.get(_name);
			if (property == null)
				throw new IllegalArgumentException("The renderer has no property " + _name);
			result.put(_name, parse(property, _raw));
		}
		for (final Map.Entry<String, Object> entry : result.entrySet())
			properties.get(entry.getKey()).setValue(entry.getValue());
		return result;
	}

	@SuppressWarnings("unchecked")
	private <T> void setDeprecated(final IDeprecatedProperty<T> _deprecated, final Object _raw, final Map<String, Object> _result) {
		// the deprecated property takes the type of the current ones it stands for
		final Prop<?> first = properties.get(_deprecated.getAffectedBy().get(0));
		_deprecated.setValue(this, (T) parse(first, _raw), _result);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object parse(final Prop<?> _property, final Object _raw) {
		final Object parsed = _raw == null ? null : parseByType(_property.description.type, _raw);
		final IPropertyParser parser = propertyApi == null ? null : propertyApi.parser(_property.getName());
		return parser == null || _raw == null ? parsed : parser.parseValue(parsed, _raw, _property.value);
	}

	private static Object parseByType(final String _type, final Object _raw) {
		final String text = _raw.toString().trim();
		switch (_type) {
		case "boolean":
			return _raw instanceof Boolean ? _raw : Boolean.valueOf(text);
		case "number":
			return _raw instanceof Number ? (Object) ((Number) _raw).doubleValue() : text.isEmpty() ? null : Double.valueOf(text);
		case "string":
		case "enum":
			return _raw.toString();
		case "color":
			return text.isEmpty() ? null : ColorUtil.parse(text);
		case "font":
			return Font.parse(text);
		case "length":
			return text.isEmpty() ? null : Length.parse(text);
		case "catPalette":
		case "contPalette":
			final List<IRSColor> colors = new ArrayList<>();
			for (final Object color : _raw instanceof Collection ? (Collection<?>) _raw : List.of(text.split("[;\\s]+")))
				colors.add(ColorUtil.parse(color.toString()));
			return colors;
		default:
			throw new IllegalArgumentException("Unknown property type " + _type);
		}
	}

	private static Prop<?> create(final RendererDescription.Property _description) {
		switch (_description.type) {
		case "boolean":
			return new BooleanProp(_description);
		case "number":
			return new NumberProp(_description);
		case "string":
			return new StringProp(_description);
		case "enum":
			return new EnumProp(_description);
		case "color":
			return new ColorProp(_description);
		case "font":
			return new FontProp(_description);
		case "length":
			return new LengthProp(_description);
		case "catPalette":
			return new CatPaletteProp(_description);
		case "contPalette":
			return new ContPaletteProp(_description);
		default:
			throw new IllegalArgumentException("Unknown type " + _description.type + " of property " + _description.name);
		}
	}

	/** Clears the dirty state of every property: the host calls it once a render has completed. */
	public void clearDirty() {
		for (final Prop<?> property : properties.values())
			property.dirty = false;
	}

	@Override
	public Iterator<IRSValueProperty<?>> iterator() {
		return new ArrayList<IRSValueProperty<?>>(properties.values()).iterator();
	}

	@Override
	public IRSValueProperty<?> get(final String _name) {
		return properties.get(_name);
	}

	private <P> P typed(final String _name, final Class<P> _type) {
		final Prop<?> property = properties.get(_name);
		return _type.isInstance(property) ? _type.cast(property) : null;
	}

	@Override
	public IRSBooleanProperty getBoolean(final String _name) {
		return typed(_name, IRSBooleanProperty.class);
	}

	@Override
	public IRSColorProperty getColor(final String _name) {
		return typed(_name, IRSColorProperty.class);
	}

	@Override
	public IRSStringProperty getString(final String _name) {
		return typed(_name, IRSStringProperty.class);
	}

	@Override
	public IRSEnumProperty getEnum(final String _name) {
		return typed(_name, IRSEnumProperty.class);
	}

	@Override
	public IRSFontProperty getFont(final String _name) {
		return typed(_name, IRSFontProperty.class);
	}

	@Override
	public IRSNumberProperty getNumber(final String _name) {
		return typed(_name, IRSNumberProperty.class);
	}

	@Override
	public IRSLengthProperty getLength(final String _name) {
		return typed(_name, IRSLengthProperty.class);
	}

	@Override
	public IRSCatPaletteProperty getCatPalette(final String _name) {
		return typed(_name, IRSCatPaletteProperty.class);
	}

	@Override
	public IRSContPaletteProperty getContPalette(final String _name) {
		return typed(_name, IRSContPaletteProperty.class);
	}

	/** A property: dirty from a change of its value until the render after it completed; active until the renderer says not. */
	private abstract static class Prop<T> implements IRSValueProperty<T> {
		final RendererDescription.Property description;
		Object value;
		boolean dirty = true;
		private boolean active = true;

		Prop(final RendererDescription.Property _description) {
			description = _description;
		}

		void setValue(final Object _value) {
			value = _value;
			dirty = true;
		}

		@Override
		public String getName() {
			return description.name;
		}

		@Override
		public T getValue() {
			return peekValue();
		}

		@SuppressWarnings("unchecked")
		@Override
		public T peekValue() {
			return (T) value;
		}

		@Override
		public boolean isDirty() {
			return dirty;
		}

		@Override
		public boolean isActive() {
			return active;
		}

		@Override
		public void setActive(final boolean _active) {
			active = _active;
		}

		@Override
		public String toString() {
			return getName() + "=" + value;
		}
	}

	private static final class BooleanProp extends Prop<Boolean> implements IRSBooleanProperty {
		BooleanProp(final RendererDescription.Property _description) {
			super(_description);
		}
	}

	private static final class NumberProp extends Prop<Number> implements IRSNumberProperty {
		NumberProp(final RendererDescription.Property _description) {
			super(_description);
		}
	}

	private static final class StringProp extends Prop<String> implements IRSStringProperty {
		StringProp(final RendererDescription.Property _description) {
			super(_description);
		}
	}

	private static final class EnumProp extends Prop<String> implements IRSEnumProperty {
		EnumProp(final RendererDescription.Property _description) {
			super(_description);
		}
	}

	private static final class ColorProp extends Prop<IRSColor> implements IRSColorProperty {
		ColorProp(final RendererDescription.Property _description) {
			super(_description);
		}
	}

	private static final class FontProp extends Prop<Font> implements IRSFontProperty {
		FontProp(final RendererDescription.Property _description) {
			super(_description);
		}
	}

	private static final class LengthProp extends Prop<Length> implements IRSLengthProperty {
		LengthProp(final RendererDescription.Property _description) {
			super(_description);
		}
	}

	/** A palette property; its value is the list of its colours. */
	private abstract static class PaletteProp extends Prop<Object> {
		PaletteProp(final RendererDescription.Property _description) {
			super(_description);
		}

		@SuppressWarnings("unchecked")
		List<IRSColor> colors() {
			return (List<IRSColor>) value;
		}

		public String getSlot() {
			return description.slot;
		}
	}

	private static final class CatPaletteProp extends PaletteProp implements IRSCatPaletteProperty {
		CatPaletteProp(final RendererDescription.Property _description) {
			super(_description);
		}

		@Override
		public IRSColor getColor(final IRSTuple _tuple) {
			return getColor(_tuple, 0);
		}

		/** The tuples of a data item take the colours in turn; the next data item starts one colour on. */
		@Override
		public IRSColor getColor(final IRSTuple _tuple, final int _dataItemIndex) {
			final List<IRSColor> colors = colors();
			return colors.get(((_tuple == null ? 0 : _tuple.getIndex()) + _dataItemIndex) % colors.size());
		}
	}

	private static final class ContPaletteProp extends PaletteProp implements IRSContPaletteProperty {
		ContPaletteProp(final RendererDescription.Property _description) {
			super(_description);
		}

		@Override
		public IRSContStops getColorStops(final IRSContDataItem _dataItem) {
			return getColorStops(_dataItem, null);
		}

		/** The colours are evenly spaced stops over the domain, interpolated. */
		@Override
		public IRSContStops getColorStops(final IRSContDataItem _dataItem, final IRSCapability _aggregation) {
			final IRSContDomain domain = _dataItem.getDomain(_aggregation);
			final List<IRSColor> colors = colors();
			final List<IRSColorStop> stops = new ArrayList<>();
			for (int i = 0; i < colors.size(); i++) {
				final double at = colors.size() == 1 ? 0 : i / (colors.size() - 1.0);
				final IRSColor color = colors.get(i);
				final Double stopValue = domain.getMin() + at * (domain.getMax() - domain.getMin());
				stops.add(new IRSColorStop() {
					@Override
					public Number getValue() {
						return stopValue;
					}

					@Override
					public Number getAt() {
						return at;
					}

					@Override
					public IRSColor getColor() {
						return color;
					}
				});
			}
			return new IRSContStops() {
				@Override
				public List<IRSColorStop> getAligned() {
					return stops;
				}

				@Override
				public List<IRSColorStop> getStops() {
					return stops;
				}

				@Override
				public boolean mustInterpolate() {
					return true;
				}
			};
		}
	}
}
