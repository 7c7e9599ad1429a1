package com.ibm.vida.rave.core.arrays;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.Rave;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** d3.nest, d3.extent, d3.bisectLeft/Right and d3.quantile. */
public class ArraysTest {

	private static Map<String, Object> row(final String region, final String kind, final int v) {
		return Map.of("region", region, "kind", kind, "v", v);
	}

	@Test
	public void nestGroupsByKeysInFirstSeenOrder() {
		final List<Map<String, Object>> rows = Arrays.asList(row("north", "a", 1), row("south", "a", 2),
				row("north", "b", 3), row("north", "a", 4));
		final List<Entry> entries = Rave.nest().key(d -> ((Map<?, ?>) d).get("region"))
				.key(d -> ((Map<?, ?>) d).get("kind")).entries(rows);
		// d3: [{key:"north", values:[{key:"a", values:[r0, r3]}, {key:"b", values:[r2]}]}, {key:"south", ...}]
		assertEquals(2, entries.size());
		assertEquals("north", entries.get(0).key);
		assertEquals("south", entries.get(1).key);
		final List<?> north = (List<?>) entries.get(0).values;
		assertEquals(2, north.size());
		assertEquals("a", ((Entry) north.get(0)).key);
		assertEquals(Arrays.asList(rows.get(0), rows.get(3)), ((Entry) north.get(0)).values);
		assertEquals(Arrays.asList(rows.get(2)), ((Entry) north.get(1)).values);
	}

	@Test
	public void extentBisectAndQuantile() {
		// extent ignores null and NaN
		assertEquals(Arrays.asList(1.0, 7.0), Rave.extent(new Object[] { 3.0, Double.NaN, 1.0, null, 7.0, 2.0 }));
		final List<Object> sorted = Arrays.asList(1, 2, 2, 3);
		assertEquals(1, Rave.bisectLeft.bisect(sorted, 2));
		assertEquals(3, Rave.bisectRight.bisect(sorted, 2));
		assertEquals(0, Rave.bisectLeft.bisect(sorted, 0));
		assertEquals(4, Rave.bisectRight.bisect(sorted, 9));
		// quantile([1,2,3,4], .25) = 1 + .75 * (2 - 1)
		final List<Object> q = Arrays.asList(1, 2, 3, 4);
		assertEquals(1.75, Rave.quantile(q, 0.25).doubleValue(), 1e-12);
		assertEquals(2.5, Rave.quantile(q, 0.5).doubleValue(), 1e-12);
		assertEquals(4, Rave.quantile(q, 1).doubleValue(), 1e-12);
	}
}
