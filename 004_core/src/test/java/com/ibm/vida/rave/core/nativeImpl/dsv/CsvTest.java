package com.ibm.vida.rave.core.nativeImpl.dsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.vida.rave.core.Rave;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** d3.csv.parse (RFC 4180 quoting) and d3.csv.format. */
public class CsvTest {

	@Test
	public void parseQuotedFields() {
		final List<Map<String, String>> rows = Rave.csv
				.parse("name,note\r\nA,\"x, \"\"y\"\"\"\nB,\"two\nlines\"\nC\n");
		assertEquals(3, rows.size());
		assertEquals("A", rows.get(0).get("name"));
		assertEquals("x, \"y\"", rows.get(0).get("note"));
		assertEquals("two\nlines", rows.get(1).get("note"));
		assertNull(rows.get(2).get("note"));
		assertEquals("name,note\nA,\"x, \"\"y\"\"\"", Rave.csv.format(rows.subList(0, 1)));
	}
}
