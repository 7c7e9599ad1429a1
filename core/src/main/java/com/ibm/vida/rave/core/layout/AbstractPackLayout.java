package com.ibm.vida.rave.core.layout;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyBase;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyUtil;
import com.ibm.vida.rave.core.util.Comparator;

import java.util.List;

/**
 * Circle packing (d3.layout.pack): each leaf becomes a circle whose area is proportional to its
 * value, siblings are packed tightly around each other and enclosed by the circle of their
 * parent; the whole is scaled to fit the {@link #size(double[]) size}.
 * <p>
 * Subclasses may change how the children of a node are placed by overriding
 * {@link #packSiblings(PackNode)}.
 * 
 * @param <S> the concrete layout type, returned by the chained setters
 */
public abstract class AbstractPackLayout<S extends AbstractPackLayout<S>> extends HierarchyBase<PackNode, S> {

	private double[] size = { 1, 1 };

	protected AbstractPackLayout() {
		// By default siblings are sorted by ascending value, and the packing below places them in
		// that order.
		sort(new Comparator<PackNode>() {
			@Override
			public int compare(PackNode a, PackNode b) {
				return Double.compare(a.value, b.value);
			}
		});
	}

	@Override
	public ArrayEx<PackNode> create(PackNode d) {
		ArrayEx<PackNode> nodes = super.create(d);
		PackNode root = nodes.get(0);
		// Positions are relative to the parent until transform. Here the root sits at the origin.
		root.x = root.y = 0;
		// children first: a parent packs its children once they have their radii
		HierarchyUtil.visitAfter(root, new HierarchyUtil.Visitor<PackNode>() {
			@Override
			public void visit(PackNode node) {
				// The radius √value makes the area proportional to value, and a negative value
				// gives NaN. For a node with children, packSiblings then replaces this radius with
				// that of the enclosing circle.
				node.r = Math.sqrt(node.value);
				packSiblings(node);
			}
		});
		// The scale factor k fits the root's diameter into the tighter dimension. For example,
		// size 200×100 with root radius 10 gives max(0.1, 0.2) = 0.2, so k = 5 and the root's
		// radius 50 fills the height.
		transform(root, size[0] / 2, size[1] / 2, 1 / Math.max(2 * root.r / size[0], 2 * root.r / size[1]));
		return nodes;
	}

	/** The width and height of the layout. */
	public double[] size() {
		return size;
	}

	@SuppressWarnings("unchecked")
	public S size(double[] size) {
		this.size = size;
		return (S) this;
	}

	/**
	 * Places the children of the node, centred on the origin, next to each other (front-chain
	 * packing), and sets the node's radius to that of their enclosing circle.
	 */
	protected void packSiblings(PackNode node) {
		List<PackNode> nodes = node.children;
		int n;
		// A leaf keeps the radius √value set before.
		if (nodes == null || (n = nodes.size()) == 0) {
			return;
		}
		// the front chain, as indexes of the siblings
		int[] next = new int[n], prev = new int[n];
		for (int i = 0; i < n; i++) {
			next[i] = prev[i] = i;
		}
		// The bounds are ordered left, right, top, bottom.
		double[] bounds = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY };
		PackNode first = nodes.get(0);
		// The first two circles touch at the origin, one on each side.
		first.x = -first.r;
		first.y = 0;
		bound(bounds, first);
		if (n > 1) {
			PackNode second = nodes.get(1);
			second.x = second.r;
			second.y = 0;
			bound(bounds, second);
			if (n > 2) {
				int a = 0, b = 1, c = 2;
				place(nodes.get(a), nodes.get(b), nodes.get(c));
				bound(bounds, nodes.get(c));
				// These links form the ring 0 → 2 → 1 → 0, which is the initial front chain.
				insert(next, prev, a, c);
				prev[a] = c;
				insert(next, prev, c, b);
				// Now a = 0 and b = 2, and the next circle is placed against this pair.
				b = next[a];
				for (int i = 3; i < n; i++) {
					c = i;
					PackNode nc = nodes.get(c);
					// Each new circle is placed tangent to the chain pair a and b, then checked
					// against the rest of the chain.
					place(nodes.get(a), nodes.get(b), nc);
					boolean isect = false;
					int s1 = 1, s2 = 1, j, k = a;
					// The search runs forwards from after b to find a chain circle that c
					// overlaps, counting steps in s1.
					for (j = next[b]; j != b; j = next[j], s1++) {
						if (intersects(nodes.get(j), nc)) {
							isect = true;
							break;
						}
					}
					if (isect) {
						// It then searches backwards from before a, stopping short of the overlap
						// found, and counts steps in s2.
						for (k = prev[a]; k != prev[j]; k = prev[k], s2++) {
							if (intersects(nodes.get(k), nc)) {
								break;
							}
						}
						// The nearer overlap replaces b or a, and a tie is settled by radius. This
						// cuts the circles between them out of the chain, and i-- retries the same
						// circle against the new pair.
						if (s1 < s2 || s1 == s2 && nodes.get(b).r < nodes.get(a).r) {
							b = j;
						} else {
							a = k;
						}
						next[a] = b;
						prev[b] = a;
						i--;
					} else {
						// With no overlap, c joins the chain after a and becomes the new b.
						insert(next, prev, a, c);
						b = c;
						bound(bounds, nc);
					}
				}
			}
		}
		enclose(node, bounds);
	}

	/**
	 * Centres the node's children on the bounds (left, right, top, bottom) and sets the node's
	 * radius to that of the circle enclosing them.
	 */
	protected static void enclose(PackNode node, double[] bounds) {
		// The enclosing circle is centred on the middle of the bounding box and reaches the
		// farthest child edge. A single child of radius 3 ends at the origin, and the parent also
		// gets radius 3.
		double cx = (bounds[0] + bounds[1]) / 2, cy = (bounds[2] + bounds[3]) / 2, cr = 0;
		for (PackNode c : node.children) {
			c.x -= cx;
			c.y -= cy;
			cr = Math.max(cr, c.r + Math.sqrt(c.x * c.x + c.y * c.y));
		}
		node.r = cr;
	}

	/** Widens the bounds (left, right, top, bottom) to take in the node's circle. */
	protected static void bound(double[] bounds, PackNode node) {
		bounds[0] = Math.min(node.x - node.r, bounds[0]);
		bounds[1] = Math.max(node.x + node.r, bounds[1]);
		bounds[2] = Math.min(node.y - node.r, bounds[2]);
		bounds[3] = Math.max(node.y + node.r, bounds[3]);
	}

	private static void insert(int[] next, int[] prev, int a, int b) {
		int c = next[a];
		next[a] = b;
		prev[b] = a;
		next[b] = c;
		prev[c] = b;
	}

	private static boolean intersects(PackNode a, PackNode b) {
		double dx = b.x - a.x, dy = b.y - a.y, dr = a.r + b.r;
		// Because of the 0.999 factor, tangent circles, whose centre distance equals dr, do not
		// count as intersecting despite rounding.
		return .999 * dr * dr > dx * dx + dy * dy;
	}

	/** Places c tangent to both a and b. */
	private static void place(PackNode a, PackNode b, PackNode c) {
		double db = a.r + c.r, dx = b.x - a.x, dy = b.y - a.y;
		// If a and c both have radius 0, or a and b share a centre, c is put straight to the right
		// of a at distance db.
		if (db != 0 && (dx != 0 || dy != 0)) {
			double da = b.r + c.r, dc = dx * dx + dy * dy;
			da *= da;
			db *= db;
			// x is c's position along a→b as a fraction of its length, and y is the perpendicular
			// offset. For example, with a at (0,0), b at (2,0) and all radii 1, c goes to (1,
			// -1.732), at distance 2 from both.
			double x = .5 + (db - da) / (2 * dc);
			// Math.max(0, …) stops rounding from taking the square root of a negative number.
			double y = Math.sqrt(Math.max(0, 2 * da * (db + dc) - (db - dc) * (db - dc) - da * da)) / (2 * dc);
			c.x = a.x + x * dx + y * dy;
			c.y = a.y + x * dy - y * dx;
		} else {
			c.x = a.x + db;
			c.y = a.y;
		}
	}

	private static void transform(PackNode node, double x, double y, double k) {
		// x and y accumulate, so each child's absolute position is its parent's absolute position
		// plus k times its offset.
		node.x = x += k * node.x;
		node.y = y += k * node.y;
		node.r *= k;
		if (node.children != null) {
			for (PackNode child : node.children) {
				transform(child, x, y, k);
			}
		}
	}
}
