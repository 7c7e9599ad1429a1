/*
 * Stand-in (stubs/) for the rendering-service host: loads a renderer's description (its class, data
 * slots and properties), which the host reads to build the renderer's IRSProperties and data.
 */
package com.ibm.vipr.renderingservice.host;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vipr.renderingservice.api.IRenderingService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A renderer's description, loaded from the resource /renderers/SHORT.json of the renderer's module
 * (SHORT is the renderer's short name, e.g. bar). Format, a JSON object:
 * <pre>
 * {
 *   "renderer": "com.ibm.vida.vizbundles.rave2bundlebar.renderer.Rave2BundleBarRenderer",  // class name
 *   "slots": [                       // the data slots of the data set "data", in order
 *     {"name": "categories", "type": "categorical"},   // type: "categorical", "continuous" or "any"
 *     {"name": "values", "type": "continuous"}         //   ("any": continuous if every cell is a number)
 *   ],
 *   // or, for a renderer of several data sets, instead of "slots":
 *   // "dataSets": [{"id": "column", "slots": [...]}, {"id": "line", "slots": [...]}],
 *   "properties": [                  // every property the renderer reads, with its default
 *     {"name": "stacked", "type": "boolean", "default": false},
 *     {"name": "colors.categories", "type": "catPalette", "slot": "color", "default": ["#4178be", "#9b82f3"]}
 *   ],
 *   "nls": {"key": "text"}           // optional: the texts IRSNls.get gives, by key (else the key itself)
 * }
 * </pre>
 * Property types: boolean, number, string, enum, color (CSS colour text), font (CSS font shorthand),
 * length ("12px", "0.75em", "20%"), catPalette and contPalette (an array of CSS colours; "slot" names the
 * slot the palette colours). A missing or null "default" is a property without value.
 * Example data is a CSV file whose header names the slots (a header "slot:Caption" gives the column a
 * caption; a slot named by several columns gets one data item per column). Each row is a data point of
 * every data set, holding the columns of that data set's slots.
 * <p>Decorations (RaveHost --decorations FILE.json) are a JSON object: each key names the data nodes
 * that carry them ("dataSet": the data set; a row number, 0 the first: that data point; else a slot
 * name: the slot's data items), its value maps a decoration name, as the renderer asks for it with
 * getDecoration (e.g. "baseLines", "trendLines", "polyFitLines" on a slot, "markers" on the data set
 * or a data point), to a list of decorations, each a property map whose "type" names its class
 * (BaseLine, TrendLine, PolyFitLine, DataMarker, DataPointMarker, FreeMarker; the other properties
 * are the class's):
 * <pre>
 * {"values": {"trendLines": [{"type": "TrendLine", "points": [[0, 120], [1, 150], [2, 170]], "color": "#dc267f"}]}}
 * </pre>
 */
public class RendererDescription {

	/** The short names of the renderers, each with its description /renderers/NAME.json. */
	public static final List<String> SHORT_NAMES = Collections.unmodifiableList(Arrays.asList("bar", "area", "bubble",
		"boxplot", "composite", "compositev2", "packedbubble", "pie", "radar", "radialbar", "waterfall", "heat", "line"));

	/** One data slot of the description. */
	public static class Slot {
		public final String name;
		/** "categorical", "continuous" or "any" */
		public final String type;

		Slot(final String _name, final String _type) {
			name = _name;
			type = _type;
		}
	}

	/** One data set of the description: its id and slots. */
	public static class DataSet {
		public final String id;
		public final List<Slot> slots = new ArrayList<>();

		DataSet(final String _id, final JSONArray _slots) {
			id = _id;
			for (final Object slot : _slots) {
				final JSONObject entry = (JSONObject) slot;
				slots.add(new Slot((String) entry.get("name"), (String) entry.get("type")));
			}
		}

		/** @return the slot of that name, or null */
		public Slot slot(final String _name) {
			for (final Slot slot : slots) {
				if (slot.name.equals(_name))
					return slot;
			}
			return null;
		}
	}

	/** One property of the description. */
	public static class Property {
		public final String name;
		public final String type;
		/** the default as the JSON has it (Boolean, Number, String, a list of colours, or null) */
		public final Object defaultValue;
		/** the slot of a palette property, else null */
		public final String slot;

		Property(final String _name, final String _type, final Object _default, final String _slot) {
			name = _name;
			type = _type;
			defaultValue = _default;
			slot = _slot;
		}
	}

	public final String shortName;
	public final String rendererClass;
	public final List<DataSet> dataSets = new ArrayList<>();
	public final List<Property> properties = new ArrayList<>();
	public final Map<String, Object> nls;

	private RendererDescription(final String _shortName, final JSONObject _json) {
		shortName = _shortName;
		rendererClass = (String) _json.get("renderer");
		if (_json.get("dataSets") == null) {
			dataSets.add(new DataSet("data", (JSONArray) _json.get("slots")));
		} else {
			for (final Object dataSet : (JSONArray) _json.get("dataSets"))
				dataSets.add(new DataSet((String) ((JSONObject) dataSet).get("id"), (JSONArray) ((JSONObject) dataSet).get("slots")));
		}
		for (final Object property : (JSONArray) _json.get("properties")) {
			final JSONObject entry = (JSONObject) property;
			properties.add(new Property((String) entry.get("name"), (String) entry.get("type"), entry.get("default"),
				(String) entry.get("slot")));
		}
		final Object nlsJson = _json.get("nls");
		nls = nlsJson == null ? Collections.emptyMap() : (JSONObject) nlsJson;
	}

	/**
	 * @param _renderer a short name (e.g. "bar") or a renderer's class name
	 * @return the renderer's description
	 * @throws IllegalArgumentException if no description is found
	 */
	public static RendererDescription load(final String _renderer) throws Exception {
		final RendererDescription byShortName = loadShort(_renderer);
		if (byShortName != null)
			return byShortName;
		for (final String shortName : SHORT_NAMES) {
			final RendererDescription description = loadShort(shortName);
			if (description != null && _renderer.equals(description.rendererClass))
				return description;
		}
		throw new IllegalArgumentException("No renderer description for " + _renderer + " (short names: " + SHORT_NAMES + ")");
	}

	/** @return the description /renderers/SHORT.json, or null if there is none */
	private static RendererDescription loadShort(final String _shortName) throws Exception {
		final InputStream in = RendererDescription.class.getResourceAsStream("/renderers/" + _shortName + ".json");
		if (in == null)
			return null;
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return new RendererDescription(_shortName, (JSONObject) JSON.parse(reader));
		}
	}

	/** @return a new instance of the described renderer */
	public IRenderingService newRenderer() throws ReflectiveOperationException {
		return (IRenderingService) Class.forName(rendererClass).getDeclaredConstructor().newInstance();
	}
}
