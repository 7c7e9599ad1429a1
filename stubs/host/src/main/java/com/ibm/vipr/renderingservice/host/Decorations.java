/*
 * Stand-in (stubs/) for the rendering-service host: the decorations (base, trend and poly-fit lines,
 * data, data point and free markers) the host puts on the data nodes it gives a renderer, read from a
 * JSON file whose format RendererDescription's class comment gives.
 */
package com.ibm.vipr.renderingservice.host;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.vizbundles.extensions.decorations.lines.BaseLine;
import com.ibm.vida.vizbundles.extensions.decorations.lines.PolyFitLine;
import com.ibm.vida.vizbundles.extensions.decorations.lines.TrendLine;
import com.ibm.vida.vizbundles.extensions.decorations.markers.DataMarker;
import com.ibm.vida.vizbundles.extensions.decorations.markers.DataPointMarker;
import com.ibm.vida.vizbundles.extensions.decorations.markers.FreeMarker;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class Decorations {

	/** The decoration classes, by the name a decoration's "type" gives; each is built from its property map. */
	private static final Map<String, Function<Map<String, ?>, Object>> TYPES = Map.of("BaseLine", BaseLine::new,
		"TrendLine", TrendLine::new, "PolyFitLine", PolyFitLine::new, "DataMarker", DataMarker::new,
		"DataPointMarker", DataPointMarker::new, "FreeMarker", FreeMarker::new);

	private Decorations() {
	}

	/** Reads the decorations file and puts each list of decorations on the data nodes it names. */
	static void apply(final Path _json, final CsvData _data) throws IOException {
		final JSONObject json;
		try (Reader reader = Files.newBufferedReader(_json, StandardCharsets.UTF_8)) {
			json = (JSONObject) JSON.parse(reader);
		}
		for (final Map.Entry<?, ?> target : ((Map<?, ?>) json).entrySet()) {
			for (final Map.Entry<?, ?> named : ((Map<?, ?>) target.getValue()).entrySet()) {
				final List<Object> decorations = new ArrayList<>();
				for (final Object decoration : (List<?>) named.getValue())
					decorations.add(create((JSONObject) decoration));
				_data.decorate(target.getKey().toString(), named.getKey().toString(), decorations);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Object create(final JSONObject _properties) {
		final Function<Map<String, ?>, Object> type = TYPES.get(String.valueOf(_properties.get("type")));
		if (type == null)
			throw new IllegalArgumentException("Decoration type " + _properties.get("type") + " is none of " + TYPES.keySet());
		return type.apply(_properties);
	}
}
