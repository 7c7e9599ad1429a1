/*
 * Each test builds its scales through the Rave entry points with fixed inputs and checks exact
 * expected numbers. Numeric lists go through one shared helper that compares them element by
 * element.
 */
package com.ibm.vida.rave.core.scales;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.time.Time;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** d3.scale.linear (nice, ticks, invert), d3.time's UTC intervals and d3.scale.ordinal (implicit domain, bands). */
public class ScalesTest {

	/**
	 * The size check prints the actual list on failure. The elements are compared as doubles with
	 * a 1e-9 tolerance, so an integer 5 matches 5.0.
	 */
	private static void assertNumbers(final List<?> expected, final List<?> actual) {
		assertEquals(actual.toString(), expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(((Number) expected.get(i)).doubleValue(), ((Number) actual.get(i)).doubleValue(), 1e-9);
		}
	}

	@Test
	public void linearNiceTicksInvert() {
		final LinearScale x = Rave.scale.linear().domain(Arrays.asList(0.201479, 0.996679))
				.range(Arrays.asList(0, 100)).nice();
		// nice() widens the domain outward to round values: 0.201479 becomes 0.2 and 0.996679
		// becomes 1.0.
		assertNumbers(Arrays.asList(0.2, 1.0), x.domain());
		assertNumbers(Arrays.asList(0.2, 0.4, 0.6, 0.8, 1.0), x.ticks.getValue(5));
		// 0.6 sits halfway along the niced domain 0.2..1.0, since (0.6 - 0.2) / 0.8 = 0.5, so it
		// maps to 50 on 0..100.
		assertEquals(50.0, ((Number) x.getValue(null, 0.6, 0, 0)).doubleValue(), 1e-9);
		assertEquals(0.6, ((Number) x.invert(50)).doubleValue(), 1e-9);
		// a reversed range inverts too; out of the domain it extrapolates
		final LinearScale y = Rave.scale.linear().domain(Arrays.asList(0, 10)).range(Arrays.asList(200, 100));
		// With the reversed range, 175 lies (175 - 200) / (100 - 200) = 0.25 of the way along, and
		// 0.25 * 10 = 2.5.
		assertEquals(2.5, ((Number) y.invert(175)).doubleValue(), 1e-9);
		// 12 is 1.2 of the domain, so 200 + 1.2 * (100 - 200) = 80.
		assertEquals(80.0, ((Number) y.getValue(null, 12, 0, 0)).doubleValue(), 1e-9);
		// For -7..16 the tick step is 5, and ticks stay inside the domain: from ceil(-7 / 5) * 5 =
		// -5 up to floor(16 / 5) * 5 = 15.
		assertNumbers(Arrays.asList(-5, 0, 5, 10, 15), Rave.scale.linear().domain(Arrays.asList(-7, 16)).ticks.getValue(4));
	}

	@Test
	public void utcIntervalStepsTheDateItIsGiven() {
		final Date date = new Date(0L);
		Time.getInstance().day.utc.step(date, 2);
		// step changes the date it is given: epoch plus two days.
		assertEquals(2 * 86400000L, date.getTime());
	}

	@Test
	public void ordinalBands() {
		final OrdinalScale colours = Rave.scale.ordinal().range(Arrays.asList("red", "blue"));
		// Without a set domain, each new value joins the domain in order of first use and takes
		// the range entry at its index modulo 2, so z (index 2) gets red again.
		assertEquals("red", colours.getValue(null, "x", 0, 0));
		assertEquals("blue", colours.getValue(null, "y", 0, 0));
		assertEquals("red", colours.getValue(null, "z", 0, 0));
		// A value already seen keeps its colour and is not added twice.
		assertEquals("blue", colours.getValue(null, "y", 0, 0));
		assertEquals(Arrays.asList("x", "y", "z"), colours.domain());

		// step = 120 / (3 - .2 + 2 * .1) = 40; first band at .1 * step; band = step * (1 - .2)
		final OrdinalScale bands = Rave.scale.ordinal().domain(Arrays.asList("a", "b", "c"))
				.rangeBands(Arrays.asList(0, 120), 0.2, 0.1);
		assertNumbers(Arrays.asList(4, 44, 84), bands.range());
		assertEquals(32.0, bands.rangeBand.getValue().doubleValue(), 1e-9);
		assertEquals(44.0, ((Number) bands.getValue(null, "b", 0, 0)).doubleValue(), 1e-9);
		// round bands: step = floor(100 / 3) = 33, the leftover 1 split before the first band
		final OrdinalScale round = Rave.scale.ordinal().domain(Arrays.asList("a", "b", "c"))
				.rangeRoundBands(Arrays.asList(100, 0), 0, 0);
		// The bands are laid out ascending on 0..100 as 1, 34, 67 and then reversed to follow the
		// descending range.
		assertNumbers(Arrays.asList(67, 34, 1), round.range());
		assertEquals(33.0, round.rangeBand.getValue().doubleValue(), 1e-9);
	}
}
