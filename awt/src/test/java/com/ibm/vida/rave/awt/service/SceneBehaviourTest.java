/*
 * Tests the data join, transitions and style sheet cascade on scenes rendered through
 * SceneImageTest.render. Each test collects what it observes inside the render callback into lists
 * declared outside it, then asserts on those lists after render returns. The data helper reads the
 * datum bound to each node of a selection, in selection order.
 */
package com.ibm.vida.rave.awt.service;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The engine's rules on real scene nodes (AWTRaveImageService scenes): the data join, transitions reaching their end
 * values, and style sheet rules reaching the computed style.
 */
public class SceneBehaviourTest {

	/** The data bound to the nodes of the selection, in order. */
	private static List<Object> data(final Selector selection) {
		final List<Object> data = new ArrayList<Object>();
		// each passes every node's bound datum as d, in the order of the selection.
		selection.each((node, d, index, group) -> data.add(d));
		return data;
	}

	@Test
	public void dataJoinByKey() {
		final List<List<Object>> seen = new ArrayList<List<Object>>();
		SceneImageTest.render(root -> {
			// The root starts empty, so all three data enter and get new rects bound to 1, 2 and
			// 3.
			seen.add(data(root.selectAll("rect").data(Arrays.asList(1, 2, 3)).enter().append("rect")));
			// The key function returns the datum itself, so nodes match by value: the nodes for 2
			// and 3 are kept, 1 exits, and 4 and 5 enter.
			final Selector update = root.selectAll("rect").data(Arrays.asList(2, 3, 4, 5), (c, d, i, g) -> d);
			seen.add(data(update));
			// The removed exit selection still reports its datum, 1.
			seen.add(data(update.exit().remove()));
			seen.add(data(update.enter().append("rect").attr("class", "new")));
			// After the join the root holds 2 and 3 followed by the appended 4 and 5, and only the
			// last two carry the class "new".
			seen.add(data(root.selectAll("rect")));
			seen.add(data(root.selectAll("rect.new")));
			// without a key, data joins by index: the first node gets the first datum
			seen.add(data(root.selectAll("rect").data(Arrays.asList("a"))));
		});
		assertEquals("entered", Arrays.asList(1, 2, 3), seen.get(0));
		assertEquals("update keeps the nodes whose key is in the new data", Arrays.asList(2, 3), seen.get(1));
		assertEquals("exit", Arrays.asList(1), seen.get(2));
		assertEquals("enter", Arrays.asList(4, 5), seen.get(3));
		assertEquals("appended after the kept nodes", Arrays.asList(2, 3, 4, 5), seen.get(4));
		assertEquals(Arrays.asList(4, 5), seen.get(5));
		assertEquals(Arrays.asList("a"), seen.get(6));
	}

	@Test
	public void transitionReachesItsEndValues() {
		// An array holder lets the lambda store the rect's node for the assertions after render.
		final SceneNode[] node = { null };
		final List<Object> ends = new ArrayList<Object>();
		SceneImageTest.render(root -> {
			final Selector rect = root.append("rect").attr("width", 10).style("opacity", 0.2);
			node[0] = rect.node();
			// The transition starts after 100 ms and runs for 500 ms, and the end callback reads
			// the width at that moment. The assertions below expect the transition to have
			// finished by the time render returns.
			rect.transition().delay(100).duration(500).attr("width", 90).style("opacity", 1).each("end",
					(RunFunction<SceneNode>) (n, args) -> ends.add(n.getAttribute("width")));
		});
		assertEquals("end fires once, with the end value set", Arrays.asList(90.0), numbers(ends));
		assertEquals(90.0, Double.parseDouble(String.valueOf(node[0].getAttribute("width"))), 1e-9);
		assertEquals(1.0, Double.parseDouble(String.valueOf(node[0].getStyle("opacity"))), 1e-9);
	}

	/**
	 * Parses each value's text, so 90, 90.0 and "90" all compare as 90.0.
	 */
	private static List<Double> numbers(final List<Object> values) {
		final List<Double> numbers = new ArrayList<Double>();
		for (final Object v : values) {
			numbers.add(Double.parseDouble(String.valueOf(v)));
		}
		return numbers;
	}

	@Test
	public void styleSheetRulesReachComputedStyle() {
		final List<Object> styles = new ArrayList<Object>();
		SceneImageTest.render(root -> {
			// The sheet has a class rule, an id rule and a type rule. r1 has only the class, r2
			// adds the id, and r3 adds an inline fill, so each rect tests one step of the cascade.
			Rave.css.importCSS(".hot { fill: #ff0000; stroke: #00ff00 } #r2 { fill: #0000ff } rect { stroke-width: 3 }");
			final SceneNode r1 = root.append("rect").attr("class", "hot").node();
			final SceneNode r2 = root.append("rect").attr("class", "hot").attr("id", "r2").node();
			final SceneNode r3 = root.append("rect").attr("class", "hot").style("fill", "#123456").node();
			styles.addAll(Arrays.asList(r1.getComputedStyle("fill"), r1.getComputedStyle("stroke"),
					r1.getComputedStyle("stroke-width"), r2.getComputedStyle("fill"), r3.getComputedStyle("fill")));
		});
		assertEquals("class rule", "#ff0000", styles.get(0));
		assertEquals("class rule", "#00ff00", styles.get(1));
		// The replace accepts a length rendered as 3.0px as well as 3px.
		assertEquals("type rule, a length in px", "3px", String.valueOf(styles.get(2)).replace(".0px", "px"));
		assertEquals("an id rule outranks a class rule", "#0000ff", styles.get(3));
		assertEquals("an inline style outranks the sheet", "#123456", styles.get(4));
	}
}
