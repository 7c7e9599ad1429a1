package com.ibm.vida.rave.ext.layout.fill;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * Fills a rectangle of the given {@link #size(double[]) size} with boxes, in order, line by line: along rows (left to
 * right, then top to bottom) when the {@link #direction(String) direction} is "row", along columns (top to bottom,
 * then left to right) when it is "column".
 * <p>
 * With the "grid" {@link #method(String) method} the boxes form a grid: each column is as wide as its widest box and
 * each row as tall as its tallest. The number of boxes per line is the number of {@link #columns(int) columns} (or
 * {@link #rows(int) rows} for "column"), as set, or worked out from the number of lines, or else the most that fit
 * across. With the "packed" method each line takes as many boxes as fit across, each as wide (or tall) as itself, up to
 * the set number of columns (rows); lines are as thick as their thickest box. The set number of rows (columns) limits
 * the number of lines.
 * <p>
 * A box is placed at the top left of its cell, or in its middle or at its end as {@link #halign(String) halign} and
 * {@link #valign(String) valign} say. {@link #layout(ArrayEx)} returns the boxes up to the first one whose cell does
 * not fit in the rectangle.
 *
 * @param <T> the type of the nodes
 */
public class FillLayout<T extends FillNode> {

	@InlineStringConstant
	private static final String ROW = "row";
	@InlineStringConstant
	private static final String PACKED = "packed";
	@InlineStringConstant
	private static final String MIDDLE = "middle";
	@InlineStringConstant
	private static final String END = "end";

	/** Allowance for rounding when checking that cells fit. */
	private static final double EPSILON = 1e-6;

	/**
	 * Width then height, as size() takes them; the default fills a unit square.
	 */
	private double[] size = { 1, 1 };
	private String direction = ROW;
	private String method = "grid";
	private int rows = 0;
	private int columns = 0;
	private String halign = "start";
	private String valign = "start";

	/** The size of the largest node of the current layout, the size the default cell size function gives. */
	private double largestWidth, largestHeight;
	/**
	 * Reads the largest size that layout() works out before it calls this, so every cell gets that
	 * size.
	 */
	private SetValueFunction<T> cellSize = new SetValueFunction<T>() {
		public void set(T node) {
			node.width = largestWidth;
			node.height = largestHeight;
		}
	};

	private int horizontalCells = 0;
	private int verticalCells = 0;

	/**
	 * Sets the function called on every node, before it is placed, to give it its width and height. By default every
	 * node gets the size of the largest one, so all cells are alike.
	 */
	public FillLayout<T> cellSize(SetValueFunction<T> cellSize) {
		this.cellSize = cellSize;
		return this;
	}

	/** Sets the width and height of the rectangle to fill. */
	public FillLayout<T> size(double[] size) {
		this.size = size;
		return this;
	}

	/** Sets the direction lines are filled in: "row" (the default) or "column". */
	public FillLayout<T> direction(String direction) {
		this.direction = direction;
		return this;
	}

	/** Sets the layout method: "grid" (the default) or "packed". */
	public FillLayout<T> method(String method) {
		this.method = method;
		return this;
	}

	/** Sets the number of rows; 0 (the default) works it out. */
	public FillLayout<T> rows(int rows) {
		this.rows = rows;
		return this;
	}

	/** Sets the number of columns; 0 (the default) works it out. */
	public FillLayout<T> columns(int columns) {
		this.columns = columns;
		return this;
	}

	/** Sets where a node sits across its cell: "start" (the default), "middle" or "end". */
	public FillLayout<T> halign(String halign) {
		this.halign = halign;
		return this;
	}

	/** Sets where a node sits down its cell: "start" (the default), "middle" or "end". */
	public FillLayout<T> valign(String valign) {
		this.valign = valign;
		return this;
	}

	/** The number of columns holding a node in the last layout. */
	public int numberOfHorizontalCells() {
		return horizontalCells;
	}

	/** The number of rows holding a node in the last layout. */
	public int numberOfVerticalCells() {
		return verticalCells;
	}

	/**
	 * Sizes the nodes with the {@link #cellSize(SetValueFunction) cell size} function and sets their positions.
	 *
	 * @return the nodes that fit, from the first one on, in the order given
	 */
	public ArrayEx<T> layout(ArrayEx<T> nodes) {
		int n = nodes.size();
		// Reset on each call so a smaller set of nodes does not keep an earlier, larger maximum.
		largestWidth = largestHeight = 0;
		for (T node : nodes) {
			largestWidth = Math.max(largestWidth, node.width);
			largestHeight = Math.max(largestHeight, node.height);
		}
		// Runs after the largest size is known and before any width or height is read for placing,
		// since it may replace both.
		for (T node : nodes) {
			cellSize.set(node);
		}

		// work along lines (the main axis) and across them (the cross axis)
		boolean row = ROW.equals(direction);
		double[] along = new double[n], across = new double[n];
		for (int i = 0; i < n; i++) {
			T node = nodes.get(i);
			along[i] = row ? node.width : node.height;
			across[i] = row ? node.height : node.width;
		}
		double length = row ? size[0] : size[1], breadth = row ? size[1] : size[0];
		int perLine = row ? columns : rows, maxLines = row ? rows : columns;

		int[] line = new int[n], slot = new int[n];
		double[] start = new double[n], cell = new double[n];
		int lines;
		if (PACKED.equals(method)) {
			lines = packLines(along, length, perLine, line, slot, start, cell);
		} else {
			if (perLine <= 0) {
				// With a set number of lines, the nodes are spread evenly over them. For example,
				// 10 nodes in 3 rows gives ceil(10 / 3) = 4 per row.
				perLine = maxLines > 0 ? (int) Math.ceil((double) n / maxLines) : fittingSlots(along, length);
			}
			// At least one slot per line, so i / perLine never divides by zero. This matters with
			// no nodes and a set number of lines, where ceil(0 / 3) is 0.
			lines = gridLines(along, Math.max(1, perLine), line, slot, start, cell);
		}

		// line thicknesses and offsets across
		double[] thickness = new double[lines], offset = new double[lines];
		for (int i = 0; i < n; i++) {
			thickness[line[i]] = Math.max(thickness[line[i]], across[i]);
		}
		for (int l = 1; l < lines; l++) {
			offset[l] = offset[l - 1] + thickness[l - 1];
		}

		String alignAlong = row ? halign : valign, alignAcross = row ? valign : halign;
		ArrayEx<T> placed = new ArrayEx<T>();
		int linesUsed = 0, slotsUsed = 0;
		for (int i = 0; i < n; i++) {
			int l = line[i];
			// Line offsets only grow, so the loop stops at the first miss. The result is always a
			// leading run of the input, even if a later node would have fitted.
			boolean fits = (maxLines <= 0 || l < maxLines) && start[i] + cell[i] <= length + EPSILON
					&& offset[l] + thickness[l] <= breadth + EPSILON;
			if (!fits) {
				break;
			}
			double a = start[i] + align(alignAlong, cell[i] - along[i]);
			double b = offset[l] + align(alignAcross, thickness[l] - across[i]);
			T node = nodes.get(i);
			node.x = row ? a : b;
			node.y = row ? b : a;
			placed.add(node);
			// Nodes come in line order, so the last placed node's line gives the count.
			linesUsed = l + 1;
			slotsUsed = Math.max(slotsUsed, slot[i] + 1);
		}
		horizontalCells = row ? slotsUsed : linesUsed;
		verticalCells = row ? linesUsed : slotsUsed;
		return placed;
	}

	/** The most grid columns (along the lines) whose widest nodes fit in the length. */
	private static int fittingSlots(double[] along, double length) {
		for (int k = along.length; k > 1; k--) {
			double total = 0;
			for (double w : longest(along, k)) {
				total += w;
			}
			if (total <= length + EPSILON) {
				return k;
			}
		}
		return 1;
	}

	/**
	 * Puts node i in line i / perLine, slot i % perLine of a grid whose slots are as long as their longest node; sets
	 * the start and length of each node's cell along the line. Returns the number of lines.
	 */
	private static int gridLines(double[] along, int perLine, int[] line, int[] slot, double[] start, double[] cell) {
		int n = along.length;
		double[] longest = longest(along, perLine);
		double[] slotStart = new double[perLine];
		for (int s = 1; s < perLine; s++) {
			slotStart[s] = slotStart[s - 1] + longest[s - 1];
		}
		for (int i = 0; i < n; i++) {
			line[i] = i / perLine;
			slot[i] = i % perLine;
			start[i] = slotStart[slot[i]];
			cell[i] = longest[slot[i]];
		}
		// Ceiling division: 7 nodes at 3 per line make 3 lines, and no nodes make 0.
		return (n + perLine - 1) / perLine;
	}

	/** The length of the longest node in each of the perLine slots of a grid (node i in slot i % perLine). */
	private static double[] longest(double[] along, int perLine) {
		// Slots beyond the number of nodes keep length 0.
		double[] longest = new double[perLine];
		for (int i = 0; i < along.length; i++) {
			longest[i % perLine] = Math.max(longest[i % perLine], along[i]);
		}
		return longest;
	}

	/**
	 * Puts the nodes one after the other along lines, starting a new line when the next node does not fit in the
	 * length or the line holds perLine nodes (if more than 0). Returns the number of lines.
	 */
	private static int packLines(double[] along, double length, int perLine, int[] line, int[] slot, double[] start,
			double[] cell) {
		int n = along.length, l = 0, s = 0;
		double position = 0;
		for (int i = 0; i < n; i++) {
			// The first node of a line is always taken (s > 0), even when longer than the length,
			// so this loop never stalls; layout() drops it if it does not fit.
			if (s > 0 && (position + along[i] > length + EPSILON || (perLine > 0 && s >= perLine))) {
				l++;
				s = 0;
				position = 0;
			}
			line[i] = l;
			slot[i] = s++;
			start[i] = position;
			cell[i] = along[i];
			position += along[i];
		}
		// No nodes means no lines, not one empty line.
		return n > 0 ? l + 1 : 0;
	}

	/** The offset of a node in a cell with the given room to spare. */
	private static double align(String align, double room) {
		if (MIDDLE.equals(align)) {
			return room / 2;
		}
		// Any value other than "middle" or "end", null included, places the node at the start.
		return END.equals(align) ? room : 0;
	}
}
