/*
 * Checks three layouts on small inputs. The pie test checks slice angles and order. The stack test
 * checks the zero, silhouette and expand offsets it writes into layer maps. The treemap test
 * checks tiling: nested nodes are built by hand, laid out in 600 × 400, and every parent is
 * checked to be covered by its children, with no overlap.
 */
package com.ibm.vida.rave.core.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.treemap.TreemapNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** d3.layout.pie angles, d3.layout.stack offsets, d3.layout.treemap tiling. */
public class LayoutTest {

	@Test
	public void pieAnglesFollowDescendingValues() {
		// Values 1, 2, 1 total 4. Sorted descending, the 2 takes [0, π], the first 1 takes [π,
		// 1.5π] and the second [1.5π, 2π]. The slices come back in data order, not sorted order.
		final SliceData[] arcs = Rave.layout.pie().pie(Arrays.asList(1, 2, 1));
		// returned in data order; the largest value starts at 0
		assertEquals(Math.PI, arcs[0].startAngle, 1e-12);
		assertEquals(1.5 * Math.PI, arcs[0].endAngle, 1e-12);
		assertEquals(0, arcs[1].startAngle, 1e-12);
		assertEquals(Math.PI, arcs[1].endAngle, 1e-12);
		assertEquals(1.5 * Math.PI, arcs[2].startAngle, 1e-12);
		assertEquals(2 * Math.PI, arcs[2].endAngle, 1e-12);
		// Each slice keeps its value as a double and its original datum.
		assertEquals(2.0, arcs[1].value, 0);
		assertEquals(2, arcs[1].data);
	}

	/**
	 * Builds a layer with x set to the index and y taken from the arguments, in mutable maps so
	 * the stack layout can write y0 into them.
	 */
	private static ArrayEx<Map<String, Object>> layer(final double... ys) {
		final ArrayEx<Map<String, Object>> layer = new ArrayEx<Map<String, Object>>();
		for (int i = 0; i < ys.length; i++) {
			final Map<String, Object> p = new HashMap<String, Object>();
			p.put("x", i);
			p.put("y", ys[i]);
			layer.add(p);
		}
		return layer;
	}

	private static double get(final ArrayEx<Map<String, Object>> layer, final int i, final String key) {
		return ((Number) layer.get(i).get(key)).doubleValue();
	}

	@Test
	public void stackOffsets() {
		final ArrayEx<Map<String, Object>> a = layer(1, 2), b = layer(3, 6);
		// With the zero offset, layer a sits on 0 and layer b's y0 is a's y at the same x: at x =
		// 1 that is 2.
		Rave.layout.stack().stack(new ArrayEx<Object>(a, b), 0);
		assertEquals(0, get(a, 1, "y0"), 1e-12);
		assertEquals(2, get(b, 1, "y0"), 1e-12);
		// silhouette: sums 4 and 8, baseline (8 - sum) / 2
		Rave.layout.stack().offset("silhouette").stack(new ArrayEx<Object>(a, b), 0);
		assertEquals(2, get(a, 0, "y0"), 1e-12);
		assertEquals(3, get(b, 0, "y0"), 1e-12);
		assertEquals(0, get(a, 1, "y0"), 1e-12);
		assertEquals(2, get(b, 1, "y0"), 1e-12);
		// expand: each x normalised to [0, 1]
		final ArrayEx<Map<String, Object>> c = layer(1, 2), d = layer(3, 6);
		// Fresh layers are used because expand rewrites y. At x = 0: c.y = 1/4. At x = 1: c.y =
		// 2/8 = 0.25, which is d.y0, and d.y = 6/8.
		Rave.layout.stack().offset("expand").stack(new ArrayEx<Object>(c, d), 0);
		assertEquals(0.25, get(c, 0, "y"), 1e-12);
		assertEquals(0.25, get(d, 1, "y0"), 1e-12);
		assertEquals(0.75, get(d, 1, "y"), 1e-12);
	}

	/**
	 * Children are set only when given, so leaves keep a null child list, which the test uses to
	 * tell parents from leaves.
	 */
	private static TreemapNode node(final double value, final TreemapNode... children) {
		final TreemapNode n = new TreemapNode();
		n.value = value;
		if (children.length > 0) {
			n.children = new ArrayEx<TreemapNode>(children);
		}
		return n;
	}

	@Test
	public void treemapTilesItsParent() {
		// Leaf values 6, 2, 1, 1, 2 sum to 12, and the inner node with value 0 gets 4 from its
		// children. Seven nodes in all: the root, three children and three grandchildren.
		final TreemapNode root = node(0, node(6), node(0, node(2), node(1), node(1)), node(2));
		final List<TreemapNode> nodes = Rave.layout.treemap().size(Arrays.asList(600, 400)).create(root);
		assertEquals(7, nodes.size());
		assertEquals(12, root.value, 0);
		// The root must span the whole requested size.
		assertEquals(600 * 400, root.dx * root.dy, 0);
		for (final TreemapNode parent : nodes) {
			if (parent.children == null) {
				continue;
			}
			double area = 0;
			for (int i = 0; i < parent.children.size(); i++) {
				final TreemapNode c = parent.children.get(i);
				area += c.dx * c.dy;
				// Each child rectangle must lie within its parent's bounds.
				assertTrue("inside its parent", c.x >= parent.x && c.y >= parent.y
						&& c.x + c.dx <= parent.x + parent.dx && c.y + c.dy <= parent.y + parent.dy);
				for (int j = 0; j < i; j++) {
					final TreemapNode o = parent.children.get(j);
					// Two rectangles are disjoint when one lies wholly left of, right of, above or
					// below the other.
					assertTrue("no overlap", c.x >= o.x + o.dx || o.x >= c.x + c.dx || c.y >= o.y + o.dy
							|| o.y >= c.y + c.dy);
				}
			}
			// A delta of 0 requires exact cover, so pixel rounding may leave no gaps.
			assertEquals("children cover their parent", parent.dx * parent.dy, area, 0);
		}
		// the leaf of value 6 gets half the area (rounded to pixels)
		assertEquals(120000, root.children.get(0).dx * root.children.get(0).dy, 1000);
	}
}
