/*
 * Walks a GeoJSON value and reports its content to a StreamListener as sphere, point, line and
 * polygon events, recursing through feature collections and geometry collections. A polygon sends
 * polygonStart, then lineStart, its points and lineEnd for each ring, then polygonEnd. The private
 * constructor leaves INSTANCE as the instance to use, and it holds no state.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;
import java.util.Map;

/**
 * Streams a GeoJSON object (Feature, FeatureCollection or geometry) to a stream listener
 * (d3.geo.stream). Polygon rings are streamed without their closing point.
 */
public final class Stream {

	public static final Stream INSTANCE = new Stream();

	private Stream() {}

	public void stream(JSONObject object, StreamListener listener) {
		// A null object gives a null type and falls through to streamGeometry, which ignores
		// anything that is not a Map, so nothing is streamed.
		Object type = object == null ? null : object.get("type");
		if ("Feature".equals(type)) {
			streamGeometry(object.get("geometry"), listener);
		} else if ("FeatureCollection".equals(type)) {
			// Each feature is cast to a Map; a feature without a geometry streams nothing.
			for (Object feature : (List<?>) object.get("features"))
				streamGeometry(((Map<?, ?>) feature).get("geometry"), listener);
		} else {
			streamGeometry(object, listener);
		}
	}

	private void streamGeometry(Object object, StreamListener listener) {
		if (!(object instanceof Map))
			return;
		Map<?, ?> geometry = (Map<?, ?>) object;
		Object type = geometry.get("type");
		Object coordinates = geometry.get("coordinates");
		// Unrecognised or missing types stream nothing, and Sphere ignores its coordinates.
		if ("Sphere".equals(type)) {
			listener.sphere();
		} else if ("Point".equals(type)) {
			streamPoint(coordinates, listener);
		} else if ("MultiPoint".equals(type)) {
			for (Object point : (List<?>) coordinates)
				streamPoint(point, listener);
		} else if ("LineString".equals(type)) {
			streamLine((List<?>) coordinates, listener, 0);
		} else if ("MultiLineString".equals(type)) {
			for (Object line : (List<?>) coordinates)
				streamLine((List<?>) line, listener, 0);
		} else if ("Polygon".equals(type)) {
			streamPolygon((List<?>) coordinates, listener);
		} else if ("MultiPolygon".equals(type)) {
			for (Object polygon : (List<?>) coordinates)
				streamPolygon((List<?>) polygon, listener);
		} else if ("GeometryCollection".equals(type)) {
			for (Object child : (List<?>) geometry.get("geometries"))
				streamGeometry(child, listener);
		}
	}

	private static double coordinate(List<?> point, int index) {
		// Missing coordinates become NaN, so a two-value position reports z as NaN.
		if (index >= point.size())
			return Double.NaN;
		Object value = point.get(index);
		// Numbers are read directly; any other value goes through ObjectConverter.
		return value instanceof Number ? ((Number) value).doubleValue() : ObjectConverter.toDouble(value);
	}

	private static void streamPoint(Object coordinates, StreamListener listener) {
		List<?> point = (List<?>) coordinates;
		listener.point(coordinate(point, 0), coordinate(point, 1), coordinate(point, 2));
	}

	private static void streamLine(List<?> coordinates, StreamListener listener, int closed) {
		// closed = 1 drops the last position, which is the ring's repeat of its first: a ring [a,
		// b, c, a] streams a, b, c.
		int n = coordinates.size() - closed;
		// lineStart and lineEnd are sent even when no point is, as for an empty line.
		listener.lineStart();
		for (int i = 0; i < n; ++i)
			streamPoint(coordinates.get(i), listener);
		listener.lineEnd();
	}

	private static void streamPolygon(List<?> coordinates, StreamListener listener) {
		listener.polygonStart();
		for (Object ring : coordinates)
			streamLine((List<?>) ring, listener, 1);
		listener.polygonEnd();
	}

}
