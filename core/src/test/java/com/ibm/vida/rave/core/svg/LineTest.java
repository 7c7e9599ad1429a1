package com.ibm.vida.rave.core.svg;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.Rave;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** d3.svg.line: the path of points, gaps at undefined points, step interpolation. */
public class LineTest {

	@Test
	public void linePath() {
		final List<List<Integer>> points = Arrays.asList(Arrays.asList(0, 0), Arrays.asList(10, 20),
				Arrays.asList(30, 5), Arrays.asList(40, 8));
		assertEquals("M0,0L10,20L30,5L40,8", Rave.svg.line.create().getValue(null, points, 0, 0));
		// step-after moves horizontally to the next x, then vertically to its y.
		assertEquals("M0,0H10V20H30V5H40V8",
				Rave.svg.line.create().interpolate("step-after").getValue(null, points, 0, 0));
		// The point with x 10 is undefined, which splits the line into [0,0] alone and [30,5] to
		// [40,8]; equals(10) works because the coordinates are Integers.
		final LinePathGenerator gaps = Rave.svg.line.create()
				.defined((c, d, i, g) -> ((List<?>) d).get(0).equals(10) == false);
		// d3 v3 closes a one-point segment: "M0,0Z"
		assertEquals("M0,0ZM30,5L40,8", gaps.getValue(null, points, 0, 0));
	}
}
