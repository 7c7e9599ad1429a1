/*
 * Checks SmallBundle's controller properties: the configured defaults, values set through chained
 * setters, and values of the wrong type. Wrong values keep the earlier value and report codes to a
 * handler that Library.onError installs for the test.
 */
package com.ibm.vida.rave.library.framework;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.library.Library;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A bundle's properties: defaults from its configuration, set values, and values of the wrong type rejected and
 * reported through the error dispatcher.
 */
public class BundlePropertiesTest {

	@After
	public void removeReporter() {
		// The handler is registered on Library itself, so clearing it stops later tests from
		// adding to this test's list.
		Library.onError(null);
	}

	@Test
	public void defaultsSetValuesAndWrongTypes() throws Exception {
		final List<Integer> errors = new ArrayList<Integer>();
		Library.onError(error -> errors.add(error.code()));
		final Controller controller = new SmallBundle().create();

		// Compared as doubles because the stored number may be an integer or a double.
		assertEquals(10.0, ((Number) controller.property("bar.width")).doubleValue(), 0);
		assertEquals("Hello", controller.property("title.text"));
		assertEquals(Boolean.TRUE, controller.property("legend.visible"));

		controller.property("bar.width", 42).property("title.text", "World").property("legend.visible", false);
		assertEquals(42.0, ((Number) controller.property("bar.width")).doubleValue(), 0);
		assertEquals("World", controller.property("title.text"));
		assertEquals(Boolean.FALSE, controller.property("legend.visible"));
		// All three values had the right type, so nothing has been reported yet.
		assertEquals("[]", errors.toString());

		controller.property("bar.width", "wide").property("legend.visible", "yes");
		// Both rejected values leave 42 and false in place.
		assertEquals(42.0, ((Number) controller.property("bar.width")).doubleValue(), 0);
		assertEquals(Boolean.FALSE, controller.property("legend.visible"));
		assertEquals("[16, 17]", errors.toString()); // not a number, not a boolean
	}
}
