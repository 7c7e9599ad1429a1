/*
 * Checks geographic projections, path strings and areas. Mercator and Albers are checked as round
 * trips: project to pixels, compare, then invert back to degrees. The path generator is checked
 * without a projection, as a planar square and a point. Spherical area uses great arcs, and an
 * equirectangular line across the antimeridian must be cut into two segments.
 */
package com.ibm.vida.rave.core.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** d3.geo projections (mercator, albers and their inverses), d3.geo.path, antimeridian clipping. */
public class GeoTest {

	/**
	 * Copies the first two coordinates into a primitive array for assertArrayEquals.
	 */
	private static double[] array(final List<Double> p) {
		return new double[] { p.get(0), p.get(1) };
	}

	/**
	 * Checks both directions in one call: the projected pixel within 1e-6, then that inverting
	 * that pixel recovers the longitude and latitude.
	 */
	private static void assertRoundTrip(final InvertibleProjection projection, final double lon, final double lat,
			final double x, final double y) {
		final ArrayEx<Double> p = projection.project(new ArrayEx<Double>(lon, lat));
		assertArrayEquals(new double[] { x, y }, array(p), 1e-6);
		assertArrayEquals(new double[] { lon, lat }, array(projection.invert(p)), 1e-6);
	}

	/**
	 * The Mercator case works as follows: x = 480 + 150 · π/2 = 715.619…; y = 250 − 150 · ln
	 * tan(67.5°) = 250 − 150 · 0.88137 = 117.794.
	 */
	@Test
	public void mercatorAndAlbers() {
		// mercator: scale 150, translate [480, 250]; x = 480 + 150 λ, y = 250 - 150 ln tan(π/4 + φ/2)
		assertRoundTrip((InvertibleProjection) Rave.geo.mercator.create(), 90, 45, 715.6194490192345,
				117.79396194706857);
		// albers: conic equal-area, parallels 29.5° and 45.5°, rotate 96°, center [-0.6°, 38.7°], scale 1070
		final ConicProjection albers = Rave.geo.albers();
		// The Albers centre lies at longitude −96.6, which is the rotation of 96° plus the centre
		// offset of −0.6°, and latitude 38.7. It lands on the translate point [480, 250].
		assertRoundTrip(albers, -96.6, 38.7, 480, 250);
		assertRoundTrip(albers, -122.4194, 37.7749, 107.42689983179503, 214.1430985239486);
	}

	/**
	 * Builds a minimal GeoJSON geometry object with only type and coordinates.
	 */
	private static JSONObject geometry(final String type, final Object coordinates) {
		final JSONObject o = new JSONObject();
		o.put("type", type);
		o.put("coordinates", coordinates);
		return o;
	}

	/**
	 * Pairs consecutive values into [x, y] lists, so the argument count must be even.
	 */
	private static List<Object> points(final double... xy) {
		final List<Object> ring = new ArrayList<Object>();
		for (int i = 0; i < xy.length; i += 2) {
			final List<Object> p = new ArrayList<Object>();
			p.add(xy[i]);
			p.add(xy[i + 1]);
			ring.add(p);
		}
		return ring;
	}

	@Test
	public void polygonPathAndArea() {
		final List<Object> rings = new ArrayList<Object>();
		rings.add(points(0, 0, 0, 10, 10, 10, 10, 0, 0, 0)); // clockwise on a north-up map: the small side
		final JSONObject square = geometry("Polygon", rings);
		// With a null projection the coordinates pass through unchanged, as the expected path
		// string shows.
		final GeoPathGenerator path = Rave.geo.path().projection(null);
		assertEquals("M0,0L0,10L10,10L10,0Z", path.getValue(null, square, 0, 0));
		// The planar area of the 10 × 10 square is 100.
		assertEquals(100, path.area(square), 1e-9);
		// a point is a circle of the point radius (4.5)
		final List<Object> point = points(1, 2);
		// The point is drawn as a circle of radius 4.5. The path moves to the point, steps down by
		// the radius, then draws two half arcs up 9 and back down 9.
		assertEquals("M1,2m0,4.5a4.5,4.5 0 1,1 0,-9a4.5,4.5 0 1,1 0,9z",
				path.getValue(null, geometry("Point", point.get(0)), 0, 0));
		// on the sphere (steradians), edges are great arcs: the solid angles of triangles (0,0)(0,10)(10,10) and
		// (0,0)(10,10)(10,0) add to 0.0303821566746024 (a lat-lon box would be π/18 · sin 10° = 0.03030732)
		assertEquals(0.0303821566746024, Rave.geo.area(square), 1e-12);
	}

	@Test
	public void lineCrossingTheAntimeridianIsCut() {
		// A scale of 180/π and a zero translate make the output coordinates equal to the input
		// degrees. The expected cut points can therefore be written as ±180.
		final Projection plate = Rave.geo.equirectangular.create().scale(180 / Math.PI)
				.translate(new ArrayEx<Double>(0., 0.));
		final Object d = Rave.geo.path().projection(plate).getValue(null,
				geometry("LineString", points(170, 0, -170, 0)), 0, 0);
		// d3: "M170,0L180,0M-180,0L-170,0"
		final Matcher m = Pattern.compile("([ML])(-?[\\d.e-]+),(-?[\\d.e-]+)").matcher((String) d);
		final double[][] expected = { { 170, 0 }, { 180, 0 }, { -180, 0 }, { -170, 0 } };
		final String commands = "MLML";
		int i = 0;
		// The counter i indexes the expected commands and points, and the final check demands
		// exactly four matches.
		for (; m.find(); i++) {
			assertEquals(d.toString(), commands.charAt(i), m.group(1).charAt(0));
			assertArrayEquals(d.toString(), expected[i],
					new double[] { Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)) }, 1e-9);
		}
		assertEquals(d.toString(), 4, i);
	}
}
