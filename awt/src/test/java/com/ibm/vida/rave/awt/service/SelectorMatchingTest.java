/*
 * Checks selectAll results against a fixed tree: group a holds r1, r2 and a nested group b1 with
 * r3, and group b2 at the root holds r4. The matches for each selector are joined into a
 * space-separated string of ids inside the render callback. After render returns, each string is
 * compared to the expected one, with the selector as the assertion message.
 */
package com.ibm.vida.rave.awt.service;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.selector.Selector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Selector matching (child combinator, :not, attribute forms) on a scene tree built in an AWTRaveImageService scene.
 */
public class SelectorMatchingTest {

	/** The ids of the nodes the selector matches under the root, in document order. */
	private static String ids(final Selector root, final String selector) {
		final List<Object> ids = new ArrayList<Object>();
		root.selectAll(selector).each((node, data, index, group) -> ids.add(node.getAttribute("id")));
		// Joins the ids with single spaces, so a selector that matches nothing gives an empty
		// string.
		return String.join(" ", ids.stream().map(String::valueOf).toArray(String[]::new));
	}

	@Test
	public void matchesCombinatorsNegationAndAttributes() {
		// For example, rect[name^=al] matches alpha (r1) and alpine (r4), and rect[name!=alpha]
		// also matches r3, which has no name at all.
		final String[][] expected = {
				{ "g.a > rect", "r1 r2" },
				{ "g.a rect", "r1 r2 r3" },
				{ "g.b > rect", "r3 r4" },
				{ "rect:not(.x)", "r2 r3 r4" },
				{ "g.a > :not(rect)", "b1" },
				{ "rect[name]", "r1 r2 r4" },
				{ "rect[name=alpha]", "r1" },
				{ "rect[name^=al]", "r1 r4" },
				{ "rect[name$=ta]", "r2" },
				{ "rect[name*=lp]", "r1 r4" },
				{ "rect[name!=alpha]", "r2 r3 r4" },
				{ ".a > .b > rect, #r4", "r3 r4" } };
		final List<String> actual = new ArrayList<String>();
		SceneImageTest.render(root -> {
			final Selector a = root.append("g").attr("class", "a").attr("id", "a");
			a.append("rect").attr("id", "r1").attr("class", "x").attr("name", "alpha");
			a.append("rect").attr("id", "r2").attr("name", "beta");
			// b1 sits inside a, so r3 is a descendant of a but not its child, which is what
			// separates "g.a rect" from "g.a > rect".
			a.append("g").attr("class", "b").attr("id", "b1").append("rect").attr("id", "r3");
			root.append("g").attr("class", "b").attr("id", "b2").append("rect").attr("id", "r4").attr("class", "y")
					.attr("name", "alpine");
			for (final String[] e : expected) {
				actual.add(ids(root, e[0]));
			}
		});
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], expected[i][1], actual.get(i));
		}
	}
}
