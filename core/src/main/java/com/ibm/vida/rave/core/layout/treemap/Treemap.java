package com.ibm.vida.rave.core.layout.treemap;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.layout.treemap.Row;
import com.ibm.vida.rave.core.internal.layout.treemap.TreemapRect;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyBase;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyUtil;

import java.util.List;

/**
 * Treemap layout (d3.layout.treemap): recursively subdivides the area of the root into
 * rectangles whose areas are proportional to the values of the nodes.
 * <p>
 * The mode chooses the subdivision: "squarify" (default, rectangles close to the golden ratio),
 * "slice" (horizontal rows), "dice" (vertical columns) or "slice-dice" (alternating by depth).
 * A sticky treemap keeps the arrangement of its first layout and only resizes it on later ones.
 */
public class Treemap extends HierarchyBase<TreemapNode, Treemap> {

	private double[] size = { 1, 1 };
	private double[] padding;
	private boolean sticky = false;
	private ArrayEx<TreemapNode> stickies;
	private String mode = "squarify";
	/**
	 * The golden ratio, about 1.618; worst() weighs aspect ratios by it so squarify favours
	 * rectangles of that shape over exact squares.
	 */
	private final double ratio = .5 * (1 + Math.sqrt(5));

	@Override
	public ArrayEx<TreemapNode> create(TreemapNode d) {
		// Once an arrangement is kept, the argument is ignored and the nodes of the first layout
		// are laid out again.
		ArrayEx<TreemapNode> nodes = stickies != null ? stickies : super.create(d);
		TreemapNode root = nodes.get(0);
		root.x = root.y = 0;
		// A zero or NaN root value gives an empty root rectangle, so every descendant gets zero
		// size.
		if (root.value != 0 && !Double.isNaN(root.value)) {
			root.dx = size[0];
			root.dy = size[1];
		} else {
			root.dx = root.dy = 0;
		}
		if (stickies != null) {
			HierarchyUtil.revalue(root, this);
		}
		ArrayEx<TreemapNode> rootRow = new ArrayEx<TreemapNode>();
		rootRow.push(root);
		// This sets root.area to the full area, e.g. a 100 by 50 root gets area 5000 whatever its
		// value.
		scale(rootRow, root.dx * root.dy / root.value);
		if (stickies != null) {
			stickify(root);
		} else {
			squarify(root);
		}
		if (sticky) {
			stickies = nodes;
		}
		return nodes;
	}

	private static void scale(List<TreemapNode> children, double k) {
		for (TreemapNode child : children) {
			// A negative factor counts as 0, and NaN or non-positive areas become 0, so worst()
			// and position() can skip such nodes.
			double area = child.value * (k < 0 ? 0 : k);
			child.area = Double.isNaN(area) || area <= 0 ? 0 : area;
		}
	}

	private void squarify(TreemapNode node) {
		ArrayEx<TreemapNode> children = node.children;
		if (children == null || children.isEmpty()) {
			return;
		}
		TreemapRect rect = pad(node);
		Row row = new Row();
		// Copied so that popping leaves node.children intact; children are taken from the end.
		ArrayEx<TreemapNode> remaining = children.slice();
		double best = Double.POSITIVE_INFINITY, score = 0;
		// u is the side the current row runs along: the width for slice, the height for dice,
		// alternating by depth parity for slice-dice, the shorter side for squarify.
		double u = "slice".equals(mode) ? rect.dx
				: "dice".equals(mode) ? rect.dy
						: "slice-dice".equals(mode) ? ((node.depth & 1) != 0 ? rect.dy : rect.dx) : Math.min(rect.dx, rect.dy);
		scale(remaining, rect.dx * rect.dy / node.value);
		int n;
		while ((n = remaining.size()) > 0) {
			TreemapNode child = remaining.get(n - 1);
			row.push(child);
			row.area += child.area;
			// Only squarify closes a row early; the other modes put all children in one row. A
			// child stays in the row while the worst aspect ratio does not grow.
			if (!"squarify".equals(mode) || (score = worst(row, u)) <= best) {
				remaining.pop();
				best = score;
			} else {
				// The child that made the row worse is taken back; it is still in remaining, so it
				// starts the next row.
				row.area -= row.pop().area;
				position(row, u, rect, false);
				// After the first row every mode runs rows along the shorter side.
				u = Math.min(rect.dx, rect.dy);
				row.clear();
				row.area = 0;
				best = Double.POSITIVE_INFINITY;
			}
		}
		if (!row.isEmpty()) {
			// The last row is flushed so it fills the rest of the rectangle.
			position(row, u, rect, true);
		}
		for (TreemapNode child : children) {
			squarify(child);
		}
	}

	/** Lays the children out again in the rows of the previous layout. */
	private void stickify(TreemapNode node) {
		ArrayEx<TreemapNode> children = node.children;
		if (children == null || children.isEmpty()) {
			return;
		}
		TreemapRect rect = pad(node);
		ArrayEx<TreemapNode> remaining = children.slice();
		Row row = new Row();
		scale(remaining, rect.dx * rect.dy / node.value);
		TreemapNode child;
		while ((child = remaining.pop()) != null) {
			row.push(child);
			row.area += child.area;
			// z marks the last child of each row of the previous layout, so rows are rebuilt at
			// the same points and in the same direction; the last one is flushed.
			if (child.z != null) {
				position(row, child.z ? rect.dx : rect.dy, rect, remaining.isEmpty());
				row.clear();
				row.area = 0;
			}
		}
		for (TreemapNode c : children) {
			stickify(c);
		}
	}

	/** The worst aspect ratio of the row's rectangles, laid along a side of length u. */
	private double worst(Row row, double u) {
		double s = row.area, rmax = 0, rmin = Double.POSITIVE_INFINITY;
		for (TreemapNode node : row) {
			double r = node.area;
			if (r == 0 || Double.isNaN(r)) {
				continue;
			}
			rmin = Math.min(rmin, r);
			rmax = Math.max(rmax, r);
		}
		s *= s;
		u *= u;
		// For a lone child of area 100 along u = 10 this gives max(1.618, 0.618) = 1.618. A row of
		// zero area scores infinity, so it is never preferred.
		return s != 0 ? Math.max(u * rmax * ratio / s, s / (u * rmin * ratio)) : Double.POSITIVE_INFINITY;
	}

	/**
	 * Lays the row along the side u of the rectangle (along x when u is its width, else along y), and takes its
	 * space off the rectangle.
	 */
	private static void position(Row row, double u, TreemapRect rect, boolean flush) {
		final boolean h = u == rect.dx;
		final double end = h ? rect.x + rect.dx : rect.y + rect.dy, depth = h ? rect.dy : rect.dx;
		// v is the row's thickness, rounded to whole units: area 120 along u = 40 gives 3.
		double at = h ? rect.x : rect.y, v = u != 0 ? Math.round(row.area / u) : 0;
		// A flushed row, or one thicker than the space left, takes all the remaining depth.
		if (flush || v > depth) {
			v = depth;
		}
		TreemapNode o = null;
		for (TreemapNode node : row) {
			o = node;
			// Each length is rounded and capped at what is left of the side.
			double length = Math.min(end - at, v != 0 ? Math.round(o.area / v) : 0);
			o.x = h ? at : rect.x;
			o.y = h ? rect.y : at;
			o.dx = h ? length : v;
			o.dy = h ? v : length;
			at += length;
		}
		// The last node takes the rounding remainder so the row exactly fills the side; z records
		// the direction for sticky layouts.
		o.z = h;
		if (h) {
			o.dx += end - at;
			rect.y += v;
			rect.dy -= v;
		} else {
			o.dy += end - at;
			rect.x += v;
			rect.dx -= v;
		}
	}

	/** The rectangle of the node, less its padding (top, right, bottom, left). */
	private TreemapRect pad(TreemapNode node) {
		TreemapRect rect = new TreemapRect();
		rect.x = node.x;
		rect.y = node.y;
		rect.dx = node.dx;
		rect.dy = node.dy;
		if (padding != null) {
			rect.x += padding[3];
			rect.y += padding[0];
			rect.dx -= padding[1] + padding[3];
			rect.dy -= padding[0] + padding[2];
			// Padding wider than the rectangle leaves zero width at its centre: dx 4 with padding
			// 3 and 3 gives x shifted by 2 and dx 0.
			if (rect.dx < 0) {
				rect.x += rect.dx / 2;
				rect.dx = 0;
			}
			if (rect.dy < 0) {
				rect.y += rect.dy / 2;
				rect.dy = 0;
			}
		}
		return rect;
	}

	/** Set the width and height of the layout. */
	public Treemap size(List<? extends Number> size) {
		this.size = new double[] { size.get(0).doubleValue(), size.get(1).doubleValue() };
		return this;
	}

	/** Set the same padding on every side of each parent's children. */
	public Treemap padding(double padding) {
		// Order is top, right, bottom, left, as read by pad().
		this.padding = new double[] { padding, padding, padding, padding };
		return this;
	}

	/** Set whether later layouts keep the arrangement of the first. */
	public Treemap sticky(boolean sticky) {
		this.sticky = sticky;
		// Changing stickiness drops any kept arrangement.
		this.stickies = null;
		return this;
	}

	/** Set the subdivision mode: "squarify", "slice", "dice" or "slice-dice". */
	public Treemap mode(String mode) {
		this.mode = mode;
		return this;
	}
}
