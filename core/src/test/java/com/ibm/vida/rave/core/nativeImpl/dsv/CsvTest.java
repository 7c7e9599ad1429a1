/*
 * Checks CSV parsing and writing in memory, and loading from a file URL. Parsing covers quoting
 * and mixed line endings. Loading completes a future from the load callback so the test thread can
 * wait for the asynchronously delivered rows.
 */
package com.ibm.vida.rave.core.nativeImpl.dsv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.vida.rave.core.Rave;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** d3.csv.parse (RFC 4180 quoting) and d3.csv.format. */
public class CsvTest {

	@Test
	public void parseQuotedFields() {
		// The input mixes a CRLF and LF line ends and quotes a field holding a comma and doubled
		// quotes. It also quotes a field spanning two lines and ends with a row of one field.
		final List<Map<String, String>> rows = Rave.csv
				.parse("name,note\r\nA,\"x, \"\"y\"\"\"\nB,\"two\nlines\"\nC\n");
		assertEquals(3, rows.size());
		assertEquals("A", rows.get(0).get("name"));
		assertEquals("x, \"y\"", rows.get(0).get("note"));
		assertEquals("two\nlines", rows.get(1).get("note"));
		// A row shorter than the header yields null for the missing column, not an empty string.
		assertNull(rows.get(2).get("note"));
		// Formatting writes the header and the row with LF line ends and quotes the field again
		// because it holds a comma and quotes.
		assertEquals("name,note\nA,\"x, \"\"y\"\"\"", Rave.csv.format(rows.subList(0, 1)));
	}

	@Test
	public void loadFromFileUrl() throws Exception {
		final File file = File.createTempFile("rave", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), "x,y\nA,1\nB,2\n".getBytes(StandardCharsets.UTF_8));
		// Turns the callback into a future: an error becomes an AssertionError carrying its status
		// text, and the wait is capped at 10 seconds.
		final CompletableFuture<List<Map<String, String>>> loaded = new CompletableFuture<List<Map<String, String>>>();
		Rave.csv.create(file.toURI().toString(), (error, rows) -> {
			if (error != null) {
				loaded.completeExceptionally(new AssertionError(error.statusText));
			} else {
				loaded.complete(rows);
			}
		});
		final List<Map<String, String>> rows = loaded.get(10, TimeUnit.SECONDS);
		assertEquals(2, rows.size());
		// Parsed values stay strings, so y reads "2", not a number.
		assertEquals("2", rows.get(1).get("y"));
	}
}
