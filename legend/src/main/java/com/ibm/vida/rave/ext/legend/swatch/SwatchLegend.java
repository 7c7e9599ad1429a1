/*
 * Draws a legend of coloured shape swatches with text labels into each group of a selection,
 * fitting as many entries as the legend area allows. For each group, legend() builds the entry
 * selections and measures every shape and label. It then searches for candidate grids, tries each
 * candidate by wrapping the labels, runs the fill layout and checks the result for overflow or
 * overlap. When not every entry fits, it drops the last shown entry and adds a truncation
 * indicator, then positions shapes, labels and the title. LegendEntryBBoxes is shared by these
 * steps and is rewritten after wrapping, so every later step sees the wrapped label sizes.
 * _spaceUsed is reset for each group and then grows during layout.
 */
package com.ibm.vida.rave.ext.legend.swatch;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.ext.layout.fill.FillLayout;
import com.ibm.vida.rave.ext.layout.fill.FillNode;
import com.ibm.vida.rave.ext.layout.fill.SetValueFunction;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.rave.ext.legend.ExtraLegendEntry;
import com.ibm.vida.rave.ext.text.internal.wrap.FontStyleStruct;
import com.ibm.vida.rave.ext.text.internal.wrap.TextData;
import com.ibm.vida.rave.ext.text.internal.wrap.TextOperation;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;

import java.util.List;

/**
 * The fluent setters below only store options. Every option is read again on each legend() call,
 * so a change takes effect on the next render.
 */
public class SwatchLegend extends AbstractLegend<SwatchLegend> {

	private static final int MIN_DATA_COUNT = 1; // minimum number of data items allowed to render a swatch legend

	/**
	 * Used as slack in verifyResults when checking overflow and overlap, and in
	 * adjustFailedGridDescr as the smallest cell growth that counts as progress.
	 */
	private static final int TOLERANCE_PIXELS = 1; // a tolerance which will allow for minor differences between calculations

	/**
	 * Also sets how many leading entries legend() tests for absolute failure, and the lowest entry
	 * count adjustFailedGridDescr will search down to.
	 */
	private static final int MIN_ADJUSTED_NODE_COUNT = 2; // minimum node count for grid descriptor replacement
	
	private static final double DEFAULT_SWATCH_SIZE = 400; // default size for swatches
	
	/**
	 * Applied by the constructor and also whenever shape() gets a value that
	 * ObjectConverter.toBoolean treats as false.
	 */
	@InlineStringConstant
	private static final String DEFAULT_SHAPE = "square";
	
	@InlineStringConstant
	private static final String PACKED = "packed";
	
	@InlineStringConstant
	private static final String GRID = "grid";
	
	// default value for labelVAlign in a swatch legend
	@InlineStringConstant
	private static final String DEFAULT_LABEL_VALIGN = "middle";
	
	// default value for labelHAlign in a swatch legend
	@InlineStringConstant
	private static final String DEFAULT_LABEL_HALIGN = "start";
	
	/**
	 * Computed-style attribute names that createFontStruct reads from the first label node to
	 * build the font for text measurement.
	 */
	@InlineStringConstant
	private static final String FONT_STYLE = "font-style";
	@InlineStringConstant
	private static final String FONT_VARIANT = "font-variant";
	@InlineStringConstant
	private static final String FONT_WEIGHT = "font-weight";
	@InlineStringConstant
	private static final String FONT_SIZE = "font-size";
	@InlineStringConstant
	private static final String LINE_HEIGHT = "line-height";
	@InlineStringConstant
	private static final String FONT_FAMILY = "font-family";

	/**
	 * Selections for the entry groups and their path and text children. handleFailedLayout
	 * replaces all three after it rebinds fewer data items.
	 */
	private static class LegendEntrySelectors {
		Selector legendEntry;
		Selector shape;
		Selector text;
	}
	
	/**
	 * Parallel lists indexed by entry position. applyTextWrapping overwrites the label box and
	 * label text of each entry it reflows.
	 */
	private static class LegendEntryBBoxes {
		ArrayEx<RaveRect> shapeBboxes;
		ArrayEx<RaveRect> labelBboxes;
		ArrayEx<String> labelTexts;
		
		LegendEntryBBoxes() {
			shapeBboxes = new ArrayEx<RaveRect>();
			labelBboxes = new ArrayEx<RaveRect>();
			labelTexts = new ArrayEx<String>();
		}
	}

	/**
	 * For each column, the entry index with the widest shape, and for each row, the entry index
	 * with the tallest shape. The callers use these entries to size whole columns and rows.
	 */
	private static class ColumnRowLists {
		ArrayEx<Integer> columnListShapes;
		ArrayEx<Integer> rowListShapes;
		
		ColumnRowLists() {
			columnListShapes = new ArrayEx<Integer>();
			rowListShapes = new ArrayEx<Integer>();
		}
	}

	/**
	 * nodes holds one fill node per entry. elements holds what the fill layout actually placed,
	 * and may be shorter after layout, verifyResults or handleFailedLayout.
	 */
	private static class LayoutResults {
		int numCols;
		int numRows;
		FillLayout<FillNode> layout;
		ArrayEx<FillNode> nodes;
		ArrayEx<FillNode> elements;
		ColumnRowLists crl;
		TextResult textResult;
	}

	/**
	 * One candidate grid with equal-sized cells. numColumnsUsed and numRowsUsed count the columns
	 * and rows that hold entries, and these can be fewer than numColumns and numRows.
	 */
	private static class GridDescr {
		GridDescr(int numColumns, int numRows, int numColumnsUsed, int numRowsUsed, int firstFailureIndex,
				double cellWidth, double cellHeight,
				ArrayEx<Double> widthAvailableForTextPerColumn,
				ArrayEx<Double> heightAvailableForTextPerRow) {
			this.numColumns = numColumns;
			this.numRows = numRows;
			this.numColumnsUsed = numColumnsUsed;
			this.numRowsUsed = numRowsUsed;
			this.firstFailureIndex = firstFailureIndex;
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;
			this.widthAvailableForTextPerColumn = widthAvailableForTextPerColumn;
			this.heightAvailableForTextPerRow = heightAvailableForTextPerRow;
		}
		
		int numColumnsUsed;
		int numRowsUsed;
		int numColumns;
		int numRows;
		/**
		 * Smallest entry index whose shape-plus-label cannot fit its cell. It equals the node
		 * count given to createGridDescr when every entry fits.
		 */
		int firstFailureIndex;
		double cellWidth;
		double cellHeight;
		ArrayEx<Double> widthAvailableForTextPerColumn;
		ArrayEx<Double> heightAvailableForTextPerRow;
	}

	private static class TextResult {
		TextResult(int entriesCount, int noTruncation, GridDescr gridDescr) {
			this.entriesCount = entriesCount;
			this.noTruncation = noTruncation;
			this.gridDescr = gridDescr;
		}
		
		/**
		 * Number of labels applyTextWrapping checked before it stopped. When the result is chosen,
		 * only this many labels are reflowed.
		 */
		int entriesCount;
		/**
		 * Count of checked labels that measured without clipping, over-height or truncation. An
		 * empty label also counts.
		 */
		int noTruncation;
		GridDescr gridDescr;
	}

	/**
	 * Passed as the layout's cellSize callback. Its set() does nothing, so the node sizes built
	 * here are not changed through that callback.
	 */
	final private static SetValueFunction<FillNode> _NULL_SETVALUE_FN = new SetValueFunction<FillNode>() {
		public void set(FillNode n) { }
	};
	
	// Swatch legend options
	private boolean _wrapLabels = true;
	/**
	 * Zero or a negative value means no limit, because createLayout and buildGridDescrs apply
	 * _rows and _columns only when they are greater than 0.
	 */
	private int _rows = 0;
	private int _columns = 0;
	/**
	 * Holds either a Symbol or a shape name string; getShapeSymbol branches on which one it is.
	 */
	private Object _shape;
	/**
	 * Holds either a ValueFunction or a constant; getSwatchSizeFunction turns it into a function
	 * at render time.
	 */
	private Object _swatchSize;
	private String _layoutMethod = GRID;

	/**
	 * Sets a data minimum of one item and gives every legend a square shape and a constant swatch
	 * size before any option is set.
	 */
	public SwatchLegend() {
		minDataLen(MIN_DATA_COUNT);

		shape(DEFAULT_SHAPE);
		swatchSize(DEFAULT_SWATCH_SIZE);
	}

	// Gets the shape of the swatches to be used in the legend.
	public Object shape() {
		return _shape;
	}

	// Sets the shape of the swatches to be used in the legend.
	// @param shape a string that specifies the name of the shape, or a symbol
	@SwiftMethodOverload(overloads = "String")
	public SwatchLegend shape(Object shape) {
		// A value that ObjectConverter.toBoolean treats as false, such as an empty input, falls
		// back to the square shape rather than being stored.
		_shape = ObjectConverter.toBoolean(shape) ? shape : DEFAULT_SHAPE;
		return this;
	}

	// Gets the size of the swatches in the legend.
	public Object swatchSize() {
		return _swatchSize;
	}

	// Sets the size of the swatches in the legend.
	// @param size the size, either as a computed value based on a SceneNode or as
	// a fixed number. The size corresponds to the "size" attribute on the symbolType passed to the
	// shape(size) function.
	@SwiftMethodOverload(skipOverloads = "Bool")
	public SwatchLegend swatchSize(Object size) {
		// Stored as given with no conversion. getSwatchSizeFunction later decides whether it is a
		// per-entry function or a constant.
		_swatchSize = size;
		return this;
	}

	// Gets the property that indicates whether labels in the legend should wrap.
	public boolean wrapLabels() {
		return _wrapLabels;
	}

	// Sets the property that indicates whether labels in the legend should wrap.
	public SwatchLegend wrapLabels(boolean wrapLabels) {
		_wrapLabels = wrapLabels;
		return this;
	}

	// Gets the property that specifies the number of rows to use
	// in the arrangement of entries.
	public int rows() {
		return _rows;
	}

	// Sets the property that specifies the number of rows to use
	// in the arrangement of entries.
	@SwiftMethodOverload(skipOverloads = "Bool")
	public SwatchLegend rows(Object rows) {
		// The value is converted with ObjectConverter.toInt. For example, rows(3) caps the grid at
		// 3 rows, and rows(0) removes the cap.
		_rows = ObjectConverter.toInt(rows);
		return this;
	}

	// Gets the property that specifies the number of columns to use
	// in the arrangement of entries.
	public int columns() {
		return _columns;
	}

	// Sets the property that specifies the number of columns to use
	// in the arrangement of entries.
	@SwiftMethodOverload(skipOverloads = "Bool")
	public SwatchLegend columns(Object columns) {
		_columns = ObjectConverter.toInt(columns);
		return this;
	}

	public String layoutMethod() {
		return _layoutMethod;
	}

	/**
	 * Only the exact string "packed" selects packed layout. Null and every other string select
	 * grid.
	 */
	public SwatchLegend layoutMethod(String layoutMethod) {
		// Use "packed" in the special case....
		if (PACKED.equals(layoutMethod)) {
			_layoutMethod = PACKED;
		} else {
			_layoutMethod = GRID;
		}
		return this;
	}

	/**
	 * A ValueFunction is used as is. Any other value is converted once to a Double, and a function
	 * is built that returns that same size for every entry.
	 */
	private ValueFunction<Object, ? extends Number> getSwatchSizeFunction() {
		ValueFunction<Object, ? extends Number> swatchSizeFn;
		if (_swatchSize instanceof ValueFunction) {
			swatchSizeFn = (ValueFunction<Object, ? extends Number>) _swatchSize;
		} else {
			// Create a function that returns the same size for the given swatch
			// everytime it is called.
			final Double swatchSize = ObjectConverter.toDouble(_swatchSize);
			swatchSizeFn = new ValueFunction<Object, Double>() {
				public Double getValue(Object context, Object data, int index, int groupIndex) {
					return swatchSize;
				}
			};
		}
		return swatchSizeFn;
	}

	/**
	 * A Symbol gets its size set from swatchSizeFn. Otherwise _shape is cast to String and used as
	 * the type of a new symbol.
	 */
	private Symbol getShapeSymbol(ValueFunction<Object, ? extends Number> swatchSizeFn) {
		Symbol shapeSymbol;
		if (_shape instanceof Symbol) {
			shapeSymbol = ((Symbol)_shape).size(swatchSizeFn);
		} else {
			shapeSymbol = Rave.svg.symbol().size(swatchSizeFn).type((String) _shape);
		}
		return shapeSymbol;
	}

	/**
	 * Builds one entry group per data item, plus a path and a text element inside each group. Keys
	 * of extra legend entries that are not already present are appended to swatchsData itself. The
	 * caller's list therefore grows, and handleFailedLayout later indexes that same longer list.
	 */
	private LegendEntrySelectors getLegendEntrySelectors(Selector gSelection, List<Object> swatchsData, final Symbol shapeSymbol, Object labelFormat) {
		final SwatchLegend self = this;

		final LegendEntrySelectors es = new LegendEntrySelectors();

		if (!self._extraLegendEntries.empty()) {
			List<String> keys = self._extraLegendEntries.keys();
			for (int i = 0; i < keys.size(); ++i) {
				if (!swatchsData.contains(keys.get(i))) {
					swatchsData.add(keys.get(i));
				}
			}
		}

		// Only entering data creates groups, so each data item, including the appended extra keys,
		// gets exactly one legendEntry group.
		es.legendEntry = gSelection.selectAll(".legendEntry").data(swatchsData.toArray()).enter()
			.append("g").attr("class", "legendEntry");

		// Path data comes from shapeSymbol, except for entries that have an ExtraLegendEntry.
		es.shape = es.legendEntry.append("path").attr("class", "legendShape").attr("d", new ValueFunction<SceneNode, String>() {
			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public String getValue(SceneNode context, Object data, int index,
					int groupIndex) {
				/*
				 * limitation: if an extraLegendEntry exists for an entry that also
				 * resides in the dataSet, the legend will have only one entry for
				 * that data value, and the other values that map to that data will
				 * be shown with the remap value. If the dataset has no value that
				 * references unmatched legend items, the resulting set will
				 * reflect shape and swatch remaps for the respective items, i.e.
				 * 1, 2, 3: 1 and 2 have same shape, but 2 has differing color, it
				 * will only show two entries but one entry for 2 will be
				 * different
				 * */

				ExtraLegendEntry ele = self._extraLegendEntries.get(ObjectConverter.asString(data));

				// For an extra entry, a size or shape that is already set wins. Otherwise the
				// value is computed from shapeSymbol for this datum and written back into the
				// entry, so later calls reuse it.
				if (ele != null) {
					double extraSymbolSize = 0.0;
					String extraSymbolShape = null;

					if (ele.sizeSet()) {
						extraSymbolSize = ele.size();
					} else {
						extraSymbolSize = ObjectConverter.asDouble(shapeSymbol.size()
								.getValue(context, data, index, groupIndex));
						ele.size(extraSymbolSize);
					}

					if (ele.shapeSet()) {
						extraSymbolShape = ele.shape();
					} else {
						extraSymbolShape = (String) shapeSymbol.type()
								.getValue(context, data, index, groupIndex);
						ele.shape(extraSymbolShape);
					}

					Symbol extraLegendEntrySymbol = Rave.svg.symbol().size(extraSymbolSize).type(extraSymbolShape);
					return extraLegendEntrySymbol.getValue(context, data, index, groupIndex);

				}

				return shapeSymbol.getValue(context, data, index, groupIndex);
			}
		}).style("fill", new ValueFunction<SceneNode, Object>() {

			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public Object getValue(SceneNode context, Object data, int index,
					int groupIndex) {
				Object customColor = null;

				ExtraLegendEntry ele = self._extraLegendEntries.get(ObjectConverter.asString(data));

				// The scale colour is always computed first. An extra entry without its own colour
				// stores this colour as a string, and an extra entry with its own colour returns
				// that colour instead.
				customColor = self.scale().getValue(context, data, index, groupIndex);

				if (ele != null) {
					if (ele.colorSet()) {
						return self._extraLegendEntries.get(ObjectConverter.asString(data)).color();
					} else {
						ele.color(ObjectConverter.asString(customColor));
					}
				}

				return customColor;
			}
		});;


		// Labels are added after the shapes so that both selections keep the same entry order that
		// getLegendEntryBBoxes depends on.
		es.text = es.legendEntry.append("text").attr("class", "legendLabel");

		if (entryFontStyle() != null) {
			es.text.style(entryFontStyle());
		}

		// A ValueFunction label format gives each entry its own text. Any other value is passed
		// through as a single text value.
		if (labelFormat instanceof ValueFunction) {
			es.text.text((ValueFunction) labelFormat);
		} else {
			es.text.text(labelFormat);
		}

		// A stroke is added only when shapeBorderColor is truthy, and the colour is normalised
		// through Rave.rgb.
		if (ObjectConverter.toBoolean(shapeBorderColor())) {
			es.shape.attr("stroke", Rave.rgb(shapeBorderColor()).toString());
		}

		return es;

	}

	/**
	 * Measures the rendered label and shape boxes of every entry, in selection order, so index i
	 * in each list refers to the same entry. These are the pre-wrapping sizes that all later
	 * fitting starts from.
	 */
	private LegendEntryBBoxes getLegendEntryBBoxes(LegendEntrySelectors es) {
		final LegendEntryBBoxes eb = new LegendEntryBBoxes();

		// Label texts are stored along with the boxes so applyTextWrapping can measure them again
		// without reading the nodes.
		es.text.each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				RaveRect labelBbox = context.getBBox();
				eb.labelBboxes.add(labelBbox);
				eb.labelTexts.add(context.getText());
			}
		});

		es.shape.each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				eb.shapeBboxes.add(context.getBBox());
			}
		});

		return eb;
	}

	/**
	 * Configures the fill layout in the legend's direction and area, aligned to the start.
	 * layoutLegendEntries may later override rows and columns with the counts of the chosen grid.
	 */
	private FillLayout<FillNode> createLayout(final boolean isHorizontal, double availableWidth, double availableHeight) {
		FillLayout<FillNode> layout = (FillLayout<FillNode>) Rave.layout.extension("fill");
		layout.cellSize(_NULL_SETVALUE_FN).
			direction(isHorizontal ? "row" : "column").
			size(new double[] { availableWidth, availableHeight }).
			method(_layoutMethod).
			valign("start").
			halign("start");

		// Packed uses one row when horizontal or one column when vertical. Grid applies the user's
		// rows and columns only when they are positive.
		if (PACKED.equals(_layoutMethod)) {
			if (isHorizontal) {
				layout.rows(1);
			} else {
				layout.columns(1);
			}
		} else {
			if (_rows > 0) {
				layout.rows(_rows);
			}
			if (_columns > 0) {
				layout.columns(_columns);
			}
		}

		return layout;
	}

	/**
	 * Builds one layout node per entry, sized to hold the shape, the current label, the entry
	 * insets and the padding. For example, a 20x20 shape, a 60x14 label, insets of 2 on each side
	 * and padding 5 give a node 89 wide and 24 high.
	 */
	private ArrayEx<FillNode> buildFillNodes(double swatchPadding, LegendEntryBBoxes eb) {
		final Insets entryInsets = entryInsets();
		ArrayEx<FillNode> nodes = new ArrayEx<FillNode>();
		for (int i = 0; i < eb.shapeBboxes.size(); ++i) {
			FillNode fillNode = new FillNode();
			RaveRect shapeBbox = eb.shapeBboxes.get(i);
			RaveRect labelBbox = eb.labelBboxes.get(i);
			// Shape and label sit side by side, so the height is the taller of the two plus the
			// vertical insets.
			fillNode.height = Math.max(shapeBbox.height, labelBbox.height) + (entryInsets.top + entryInsets.bottom);

			fillNode.width = shapeBbox.width + labelBbox.width + entryInsets.left
					+ entryInsets.right + swatchPadding;
			fillNode.data = i;
			nodes.add(fillNode);
		}
		return nodes;
	}

	/**
	 * Lists candidate grids for the entries, from the most columns (horizontal) or most rows
	 * (vertical) down to one. Each candidate is scored by how many leading entries fit in its
	 * equal-sized cells. Grid layouts keep only the best-scoring candidates, and each partial one
	 * may first be improved by adjustFailedGridDescr.
	 */
	private ArrayEx<GridDescr> buildGridDescrs(final boolean isHorizontal, LegendEntryBBoxes eb, double swatchPadding,
			double availableWidth, double availableHeight) {
		final Insets entryInsets = entryInsets();
		int numEntries = eb.shapeBboxes.size();

		ArrayEx<FillNode> fillNodes = new ArrayEx<FillNode>();

		for (int i = 0; i < numEntries; ++i) {
			FillNode fillNode = new FillNode();
			RaveRect shapeBbox = eb.shapeBboxes.get(i);
			// only the entry insets and the shape are counted here; the label is added per cell later
			fillNode.height = entryInsets.top + entryInsets.bottom;
			fillNode.width = shapeBbox.width + entryInsets.left
					+ entryInsets.right + swatchPadding;
			fillNode.data = i;
			fillNodes.add(fillNode);
		}


		// With no option limiting them, rows and columns may each go up to the number of entries.
		int maxRows = numEntries;
		int maxColumns = numEntries;

		boolean packed = PACKED.equals(_layoutMethod);

		if (packed) {
			if (isHorizontal) {
				maxRows = 1;
			} else {
				maxColumns = 1;
			}
		} else {
			if (_rows > 0) {
				maxRows = _rows;
			}

			if (_columns > 0) {
				maxColumns = _columns;
			}
		}


		// Estimates how many columns fit by adding entries left to right until their total width
		// passes availableWidth. Each entry adds its node width plus the first label's height as
		// the minimum text width.
		if (isHorizontal) {
			if (maxColumns > 1) {
				int calculatedMaxCol = maxColumns;
				double totWidth = 0;
				FillNode fillNode;
				// For example, availableWidth 200 and node widths of 40 with a label height of 10
				// add 50 per entry. The fifth entry reaches 250, so the column limit becomes 4. If
				// even the first entry overflows, the limit becomes 0 and no candidates are
				// produced.
				double firstLabelBboxHeight = eb.labelBboxes.get(0).height;
				for (int i = 0; i < numEntries; i++) {
					fillNode = fillNodes.get(i);
					totWidth += fillNode.width + firstLabelBboxHeight;
					if (availableWidth < totWidth) {
						calculatedMaxCol = i;
						break;
					}
				}

				maxColumns = Math.min(maxColumns, calculatedMaxCol);
			}
		} else {
			// Estimates the row limit in the same way, adding each entry's insets plus the taller
			// of its label and shape until the total passes availableHeight.
			if (maxRows > 1) {
				int calculatedMaxRow = maxRows;
				double totHeight = 0;
				FillNode fillNode;
				for (int i = 0; i < numEntries; i++) {
					fillNode = fillNodes.get(i);
					RaveRect shapeBbox = eb.shapeBboxes.get(i);
					RaveRect labelBbox = eb.labelBboxes.get(i);
					totHeight += fillNode.height + Math.max(labelBbox.height, shapeBbox.height);
					if (availableHeight < totHeight) {
						calculatedMaxRow = i;
						break;
					}
				}

				maxRows = Math.min(maxRows, calculatedMaxRow);
			}
		}

		// Entries beyond rows times columns cannot be placed, so candidates are built for at most
		// this many.
		int maxNumNodes = Math.min(numEntries, maxRows * maxColumns);
		int maxIteration = isHorizontal ? maxColumns : maxRows;

		ArrayEx<GridDescr> gridDescrs = new ArrayEx<GridDescr>();

		int lastSeenNumColumns = -1;
		int lastSeenNumRows = -1;

		GridDescr gridDescr;

		int largestSeenFailureIndex = 0;

		// For example, with 7 nodes, horizontal and i = 3, the candidate has 3 columns and ceil(7
		// / 3) = 3 rows.
		for (int i = maxIteration; i > 0; --i) {
			int numColumns, numRows;

			if (isHorizontal) {
				numColumns = i;
				numRows = (int)Math.ceil(((double)maxNumNodes / (double)numColumns));
			} else {
				numRows = i;
				numColumns = (int)Math.ceil(((double)maxNumNodes / (double)numRows));
			}

			// this configuration is not possible
			if ((numColumns > maxColumns) || (numRows > maxRows)) {
				continue;
			}

			// Trims counts that exceed the node count and recomputes the other dimension from the
			// trimmed one.
			numColumns = getMaxColumn(isHorizontal, maxNumNodes, numColumns, numRows);
			numRows = getMaxRow(isHorizontal, maxNumNodes, numColumns, numRows);

			// Only the previous candidate is compared, so the same grid reached on consecutive
			// iterations is measured once.
			if ((numColumns != lastSeenNumColumns) || (numRows != lastSeenNumRows)) {
				ColumnRowLists crl = buildColumnRowLists(isHorizontal, numColumns, numRows, fillNodes, maxNumNodes, eb);
				
				lastSeenNumColumns = numColumns;
				lastSeenNumRows = numRows;

				// Cells split the whole area equally, so fewer rows or columns give larger cells.
				double cellHeight = availableHeight / (double) numRows;
				double cellWidth = availableWidth / (double) numColumns;

				gridDescr = createGridDescr(numColumns, numRows, cellHeight, cellWidth, eb, fillNodes, maxNumNodes, crl.columnListShapes, crl.rowListShapes);

				// Packed keeps every distinct candidate, and applyTextWrapping ranks them.
				if (packed) {
					gridDescrs.add(gridDescr);
				} else if (maxNumNodes > largestSeenFailureIndex) {
					if (gridDescr.firstFailureIndex > largestSeenFailureIndex) {
						largestSeenFailureIndex = gridDescr.firstFailureIndex;
					}

					// On a partial fit, the failing entry's column and row are looked up. The
					// minimum cell needed is computed from the widest-shape entry in that column
					// and the tallest-shape entry in that row, and a smaller grid with bigger
					// cells is then tried.
					if (gridDescr.firstFailureIndex < maxNumNodes) {
						int rowIndex = determineRow(isHorizontal, gridDescr.firstFailureIndex, gridDescr.numColumns, gridDescr.numRows);
						int colIndex = determineColumn(isHorizontal, gridDescr.firstFailureIndex, gridDescr.numColumns, gridDescr.numRows);

						Integer columnListIndex = crl.columnListShapes.get(colIndex);
						RaveRect labelBbox = eb.labelBboxes.get(columnListIndex);
						FillNode colFillNode = fillNodes.get(columnListIndex);
						// The label height is used as the minimum width that text needs beside the
						// shape.
						double minCellWidth = colFillNode.width + labelBbox.height;

						Integer rowListIndex = crl.rowListShapes.get(rowIndex);
						labelBbox = eb.labelBboxes.get(rowListIndex);
						RaveRect shapeBbox = eb.shapeBboxes.get(rowListIndex);
						FillNode rowFillNode = fillNodes.get(rowListIndex);
						double minCellHeight = rowFillNode.height + Math.max(labelBbox.height, shapeBbox.height);

						GridDescr gridDescr2 = adjustFailedGridDescr(gridDescr, fillNodes, maxNumNodes, isHorizontal, eb,
								availableWidth, availableHeight, minCellWidth, minCellHeight,
								largestSeenFailureIndex);

						if (gridDescr2 != null) {
							gridDescr = gridDescr2;

							if (gridDescr.firstFailureIndex > largestSeenFailureIndex) {
								largestSeenFailureIndex = gridDescr.firstFailureIndex;
							}
						}
					}

					// A candidate is kept only if it fits at least one entry and fits no fewer
					// entries than the best seen so far.
					if ((gridDescr.firstFailureIndex > 0) && (gridDescr.firstFailureIndex >= largestSeenFailureIndex)) {
						gridDescrs.add(gridDescr);
					}
				} else {
					// Reached only after some candidate fit all maxNumNodes entries, so only other
					// complete fits are added.
					if (maxNumNodes == gridDescr.firstFailureIndex) {
						gridDescrs.add(gridDescr);
					}
				}
			}
		}

		return gridDescrs;
	}

	/**
	 * Horizontal order is row-major, so columns are capped at the node count. Vertical order is
	 * column-major, so columns are ceil(nodes / rows). For example, 5 nodes over 2 rows need 3
	 * columns.
	 */
	private int getMaxColumn(boolean isHorizontal, int numNodes, int numCols, int numRows) {
		if (isHorizontal) {
			if (numNodes >= numCols) {
				return numCols;
			}
			return numNodes;
		}
		return (int)Math.ceil((double)numNodes / numRows);
	}

	/**
	 * Mirror of getMaxColumn. Horizontal rows are ceil(nodes / columns), and vertical rows are
	 * capped at the node count.
	 */
	private int getMaxRow(boolean isHorizontal, int numNodes, int numCols, int numRows) {
		if (isHorizontal) {
			return (int)Math.ceil((double)numNodes / numCols);
		}
		if (numNodes >= numRows) {
			return numRows;
		}
		return numNodes;

	}
	/**
	 * Tries to turn a partial grid into one whose cells meet minCellWidth and minCellHeight by
	 * placing fewer entries in fewer, larger cells. Only one dimension is grown, so it returns
	 * null when both are too small. Otherwise it returns the candidate with the highest failure
	 * index it found, or null if it found none.
	 */
	private GridDescr adjustFailedGridDescr(GridDescr gridDescr, ArrayEx<FillNode> fillNodes, int numNodes,
			boolean isHorizontal, LegendEntryBBoxes eb, double availableWidth, double availableHeight,
			double minCellWidth, double minCellHeight, int largestSeenFailureIndex) {
		ArrayEx<FillNode> _fillNodes = fillNodes;
		GridDescr bestGridDescr = null;

		double lastSeenCellWidth = gridDescr.cellWidth;
		double lastSeenCellHeight = gridDescr.cellHeight;
		// Each flag is true when that cell dimension falls short of the failing entry's minimum.
		boolean increaseWidth = (lastSeenCellWidth < minCellWidth);
		boolean increaseHeight = (lastSeenCellHeight < minCellHeight);

		if (increaseWidth && increaseHeight) {
			return null;
		}

		// The search never goes below two entries, or below the best failure index already found.
		int minNodeCount = Math.max(MIN_ADJUSTED_NODE_COUNT, largestSeenFailureIndex);

		double availableLength;
		double lastSeenlength;
		double minIncrease;
		int numRowCol, _numNodes = numNodes;

		// A horizontal grid whose cells are too short grows their height by using fewer rows, so
		// the node count is rows times columns. Otherwise it grows the width with one entry per
		// step. Vertical grids mirror this.
		if (isHorizontal) {
			if (increaseHeight) {
				numRowCol = gridDescr.numColumns;
				availableLength = availableHeight;
				lastSeenlength = lastSeenCellHeight;
				minIncrease = Math.max((double)TOLERANCE_PIXELS, minCellHeight - lastSeenCellHeight);
			} else {
				numRowCol = 1;
				availableLength = availableWidth;
				lastSeenlength = lastSeenCellWidth;
				minIncrease = Math.max((double)TOLERANCE_PIXELS, minCellWidth - lastSeenCellWidth);
			}
		} else {
			if (increaseWidth) {
				numRowCol = gridDescr.numRows;
				availableLength = availableWidth;
				lastSeenlength = lastSeenCellWidth;
				minIncrease = Math.max((double)TOLERANCE_PIXELS, minCellWidth - lastSeenCellWidth);
			} else {
				numRowCol = 1;
				availableLength = availableHeight;
				lastSeenlength = lastSeenCellHeight;
				minIncrease = Math.max((double)TOLERANCE_PIXELS, minCellHeight - lastSeenCellHeight);
			}
		}

		// For example, availableHeight 100, cell height 20, minCellHeight 24 and 4 columns give a
		// minimum increase of 4. floor(100 / 24) * 4 = 16 nodes, which means 4 rows of height 25.
		_numNodes = ((int)Math.floor(availableLength / (lastSeenlength + minIncrease))) * numRowCol;
		
		// After the first jump, which is sized by the actual shortfall, later steps ask for only
		// one more pixel.
		minIncrease = (double)TOLERANCE_PIXELS;

		// minNodeCount rises as better candidates are found, so the search shrinks the node count
		// only while it can still beat the best one.
		while (_numNodes >= minNodeCount) {
			int numColumns = getMaxColumn(isHorizontal, _numNodes, gridDescr.numColumns, gridDescr.numRows);
			int numRows = getMaxRow(isHorizontal, _numNodes, gridDescr.numColumns, gridDescr.numRows);

			// Grids the same shape as the input or as the current best are skipped.
			if (((numRows != gridDescr.numRows) || (numColumns != gridDescr.numColumns)) &&
					((bestGridDescr == null) || (numRows != bestGridDescr.numRows) || (numColumns != bestGridDescr.numColumns))) {

				double cellHeight = availableHeight / (double)numRows;
				double cellWidth = availableWidth / (double)numColumns;

				// A new cell size is accepted only if some dimension grew by at least minIncrease,
				// and lastSeenlength then follows the dimension being grown.
				if (((cellHeight - lastSeenCellHeight) >= minIncrease) ||
						((cellWidth - lastSeenCellWidth) >= minIncrease)) {
					lastSeenCellHeight = cellHeight;
					lastSeenCellWidth = cellWidth;
					lastSeenlength = increaseHeight ? lastSeenCellHeight : lastSeenCellWidth;

					// Entries are measured only when both minimums are met. The input grid's
					// column and row counts are kept, but with the enlarged cell sizes and the
					// first _numNodes entries.
					if ((cellHeight >= minCellHeight) && (cellWidth >= minCellWidth)) {
						ColumnRowLists crl = buildColumnRowLists(isHorizontal, gridDescr.numColumns, gridDescr.numRows, _fillNodes, _numNodes, eb);

						GridDescr gridDescr2 = createGridDescr(gridDescr.numColumns, gridDescr.numRows, cellHeight, cellWidth, eb, _fillNodes, _numNodes, crl.columnListShapes, crl.rowListShapes);

						// A candidate replaces the best only if it fits more entries and is no
						// worse than the largest failure index seen by the caller.
						if ((gridDescr2.firstFailureIndex >= largestSeenFailureIndex) && ((bestGridDescr == null) ||
								(bestGridDescr.firstFailureIndex < gridDescr2.firstFailureIndex))) {
							bestGridDescr = gridDescr2;
							
							// pad the per-row and per-column text space lists up to the grid size
							for (int j = crl.rowListShapes.size(); j < gridDescr.numRows; ++j) {
								// Unused rows and columns get the same 4-pixel floor that
								// createGridDescr uses, so lookups by row or column index always
								// find a value.
								bestGridDescr.heightAvailableForTextPerRow.add(4D); // some "small" number if none exists
							}
							
							for (int j = crl.columnListShapes.size(); j < gridDescr.numColumns; ++j) {
								bestGridDescr.widthAvailableForTextPerColumn.add(4D); // some "small" number if none exists
							}

							// Every considered entry fits, so nothing larger can be found.
							if (bestGridDescr.firstFailureIndex == _numNodes) {
								return bestGridDescr;
							}

							if (bestGridDescr.firstFailureIndex > minNodeCount) {
								minNodeCount = bestGridDescr.firstFailureIndex;
							}
						}
					}
				}
			}

			_numNodes = ((int)Math.floor(availableLength / (lastSeenlength + minIncrease))) * numRowCol;
		}

		return bestGridDescr;
	}

	/**
	 * Scores one grid by checking the representative entry of each column and each row against the
	 * cell size. It records the room left for text per column and per row, floored at 4. It also
	 * records the smallest representative index that does not fit.
	 */
	private GridDescr createGridDescr(int numColumns, int numRows, double cellHeight, double cellWidth,
			LegendEntryBBoxes eb, ArrayEx<FillNode> fillNodes, int nodeCount,
			ArrayEx<Integer> columnListShapes, ArrayEx<Integer> rowListShapes) {

		ArrayEx<Double> widthAvailableForTextPerColumn = new ArrayEx<Double>();
		ArrayEx<Double> heightAvailableForTextPerRow = new ArrayEx<Double>();

		// Starts at nodeCount, meaning everything fits, and only moves down.
		int firstFailureIndex = nodeCount;
		
		FillNode colFillNode;
		
		// For example, cellWidth 100 and a node width of 30 leave 70 for text, which is enough for
		// a label 12 high. With cellWidth 40, only 10 is left, which is less than 12, so that
		// column's entry becomes a failure.
		for (int j = 0; j < columnListShapes.size(); ++j) {
			Integer columnListIndex = columnListShapes.get(j);
			RaveRect labelBbox = eb.labelBboxes.get(columnListIndex);
			colFillNode = fillNodes.get(columnListIndex);
			double widthAvailableForText = cellWidth - colFillNode.width;

			// The label height is used as the minimum text width, matching the estimate in
			// buildGridDescrs.
			if ((widthAvailableForText < labelBbox.height) && (columnListIndex < firstFailureIndex)) {
				firstFailureIndex = columnListIndex;
			}

			// The floor of 4 keeps text extents positive even when the cell is too small.
			widthAvailableForTextPerColumn.add((widthAvailableForText > 4D) ? widthAvailableForText : 4D);
		}
		
		FillNode rowFillNode;
		
		// Node heights here hold only the insets, so this subtracts the insets and compares the
		// rest with the taller of the label and the shape.
		for (int k = 0; k < rowListShapes.size(); ++k) {
			Integer rowListIndex = rowListShapes.get(k);
			RaveRect shapeBbox = eb.shapeBboxes.get(rowListIndex);
			RaveRect labelBbox = eb.labelBboxes.get(rowListIndex);
			rowFillNode = fillNodes.get(rowListIndex);
			double heightAvailableForText = cellHeight - rowFillNode.height;

			if ((heightAvailableForText < Math.max(labelBbox.height, shapeBbox.height)) && (rowListIndex < firstFailureIndex)) {
				firstFailureIndex = rowListIndex;
			}

			heightAvailableForTextPerRow.add((heightAvailableForText > 4D) ? heightAvailableForText : 4D);
		}

		return new GridDescr(numColumns, numRows, columnListShapes.size(), rowListShapes.size(),
				firstFailureIndex, cellWidth, cellHeight, widthAvailableForTextPerColumn, heightAvailableForTextPerRow);
	}

	/**
	 * Sorts the candidate grids by failure index and tries the labels in each candidate's cells
	 * with a text operation. It stops at the first grid where every label fits untouched, and
	 * otherwise keeps the best partial result. The chosen grid's cell sizes are then applied to
	 * the real label nodes through textFlow, and the stored label boxes are replaced. Returns null
	 * when there are no candidates.
	 */
	private TextResult applyTextWrapping(final boolean isHorizontal, final TextFlow textFlow, final LegendEntryBBoxes eb, final LegendEntrySelectors es,
			double swatchPadding, double availableWidth, double availableHeight) {

		TextResult bestFailedResult = null;

		// Measured before sorting; an empty list skips wrapping entirely.
		ArrayEx<GridDescr> gridDescrs = buildGridDescrs(isHorizontal, eb, swatchPadding, availableWidth, availableHeight);

		if (gridDescrs.size() > 0) {
			if (gridDescrs.size() > 1) {
				// Sorted by most entries fitting first. Ties go to grids using more columns when
				// horizontal, or more rows when vertical.
				gridDescrs.sort(new Comparator<GridDescr>() {
					@Override
					public int compare(GridDescr obj1, GridDescr obj2) {
						int result = obj2.firstFailureIndex - obj1.firstFailureIndex;
						if (result == 0) {
							// go through the largest row or column counts first
							if (isHorizontal) {
								return obj2.numColumnsUsed - obj1.numColumnsUsed;
							}
							return obj2.numRowsUsed - obj1.numRowsUsed;
						}
						return result;
					}
				});
			}

			TextData result;

			// Wrap mode is 1 when label wrapping is on and 0 otherwise, and labelTruncationText
			// supplies the truncation text.
			byte wrapMode = _wrapLabels ? (byte) 1 : (byte) 0;
			TextOperation text_operation = TextOperation.getOperation(wrapMode, labelTruncationText());
			// The font comes from the computed style of es.text.node(), so every label is measured
			// with that one node's font.
			text_operation.font(createFontStruct(es.text.node().getComputedStyles()));
			text_operation.em(1.0d);

			TextResult bestSuccessResult = null;

			int numEntries = eb.shapeBboxes.size();
			for (int i = 0; i < gridDescrs.size(); ++i) {
				boolean success = true;
				int noTruncation = 0;
				GridDescr gridDescr = gridDescrs.get(i);

				// A candidate is skipped if it fits fewer entries than the best failure, or if its
				// cells are exactly the same size as the best failure's.
				if ((bestFailedResult != null) &&
						((gridDescr.firstFailureIndex < bestFailedResult.gridDescr.firstFailureIndex) ||
						((gridDescr.firstFailureIndex >= bestFailedResult.gridDescr.firstFailureIndex) &&
						((gridDescr.cellHeight == bestFailedResult.gridDescr.cellHeight) &&
						(gridDescr.cellWidth == bestFailedResult.gridDescr.cellWidth))))) {
					continue;
				}

				int j = 0;
				// Only entries before the grid's failure index are tried, because later ones are
				// already known not to fit.
				for (; j < gridDescr.firstFailureIndex; ++j) {
					RaveRect labelBbox = eb.labelBboxes.get(j);
					int rowIndex = determineRow(isHorizontal, j, gridDescr.numColumns, gridDescr.numRows);
					int colIndex = determineColumn(isHorizontal, j, gridDescr.numColumns, gridDescr.numRows);
					// Row and column come from the entry's position in the grid, and indexes past
					// the recorded lists fall back to 4.
					double width = colIndex < gridDescr.widthAvailableForTextPerColumn.size() ? gridDescr.widthAvailableForTextPerColumn.get(colIndex) : 4D; // fallback arbitrary value
					double height = rowIndex < gridDescr.heightAvailableForTextPerRow.size() ? gridDescr.heightAvailableForTextPerRow.get(rowIndex) : 4D; // fallback arbitrary value

					// A text area smaller than the label height in either direction cannot hold
					// even one line, so the candidate fails at once.
					if ((width < labelBbox.height) || (height < labelBbox.height)) {
						success = false;
						break;
					}

					text_operation.size(width, height);
					// Reset the font size so that it will match the previously reported bounding-box height
					// on the selection.
					text_operation.fontSize(labelBbox.height);

					String text = eb.labelTexts.get(j);
					// An empty label counts as untruncated but also ends the scan, so j stops at
					// that entry.
					if (!text.isEmpty()) {
						text_operation.text(text);

						result = text_operation.run();
						// Clipped, too-tall or truncated text fails the candidate but the scan
						// continues. Only a result with no lines stops it.
						if ((result.lines.size() == 0) || result.clipped || result.tooTall || result.truncated) {
							success = false;

							if (result.lines.size() == 0) {
								break;
							}
						} else {
							noTruncation++;
						}
					} else {
						noTruncation++;
						break;
					}
				}

				// Success requires all entries to be in the grid and every checked label to fit;
				// the first such grid wins.
				if (success && (gridDescr.firstFailureIndex == numEntries)) {
					bestSuccessResult = new TextResult(numEntries, noTruncation, gridDescr);
					break;
				}

				// A partial result is ranked by grid failure index, then by how many labels were
				// checked, then by untruncated count.
				if ((bestFailedResult == null) ||
						((gridDescr.firstFailureIndex > bestFailedResult.gridDescr.firstFailureIndex) ||
						((gridDescr.firstFailureIndex == bestFailedResult.gridDescr.firstFailureIndex) &&
						(j > bestFailedResult.entriesCount)) ||
						(((gridDescr.firstFailureIndex == bestFailedResult.gridDescr.firstFailureIndex) &&
						(j == bestFailedResult.entriesCount)) && (noTruncation > bestFailedResult.noTruncation)))) {

					bestFailedResult = new TextResult(j, noTruncation, gridDescr);
				}
			}

			// A full success is preferred, and otherwise the best partial result is used, which
			// may be null.
			final TextResult textResult = (bestSuccessResult != null) ? bestSuccessResult : bestFailedResult;
			if (textResult != null) {
				// The wrap setting is applied whether or not any labels are reflowed.
				textFlow.wrap(_wrapLabels);
				
				if (textResult.entriesCount > 0) {
					final SwatchLegend self = this;
					es.text.each(new CallbackFunction<SceneNode>() {
						public void run(SceneNode context, Object data, int index, int groupIndex) {
							// Only the first entriesCount labels are reflowed; labels after them
							// keep their measured size.
							if (index < textResult.entriesCount) {

								int rowIndex = self.determineRow(isHorizontal, index, textResult.gridDescr.numColumns, textResult.gridDescr.numRows);
								int colIndex = self.determineColumn(isHorizontal, index, textResult.gridDescr.numColumns, textResult.gridDescr.numRows);

								double width = colIndex < textResult.gridDescr.widthAvailableForTextPerColumn.size() ? textResult.gridDescr.widthAvailableForTextPerColumn.get(colIndex) : 4D; // fallback arbitrary value
								double height = rowIndex < textResult.gridDescr.heightAvailableForTextPerRow.size() ? textResult.gridDescr.heightAvailableForTextPerRow.get(rowIndex) : 4D; // fallback arbitrary value
								
								// The text extent is truncated to whole pixels before flowing, so
								// a 70.8-wide area becomes 70.
								textFlow.extent((int)width, (int)height);

								textFlow.flow(Rave.select(context));

								String text = context.getText();
								RaveRect labelBbox = context.getBBox();
								// The stored box and text are replaced with the wrapped ones, so
								// buildFillNodes and the checks that follow use the new label
								// sizes.
								eb.labelBboxes.set(index, labelBbox);
								eb.labelTexts.set(index, text);
							}
						}
					});
				}
			}

			return textResult;
		}

		return null;
	}

	/**
	 * Wraps the labels first, then builds the layout and sizes its nodes from the wrapped boxes.
	 * For grid layouts it also updates _spaceUsed and may force the chosen grid's row and column
	 * counts. It runs the fill layout and keeps the larger of two placements when fewer entries
	 * than expected were placed. It returns everything later steps need, including the
	 * representative lists for the placed elements.
	 */
	private LayoutResults layoutLegendEntries(final boolean isHorizontal, TextFlow textFlow, final LegendEntryBBoxes eb,
			final LegendEntrySelectors es, double swatchPadding, double availableWidth, double availableHeight) {
		// Must run before buildFillNodes, because it rewrites the label boxes that the nodes are
		// sized from.
		TextResult textResult = applyTextWrapping(isHorizontal, textFlow, eb, es, swatchPadding, availableWidth, availableHeight);

		LayoutResults lr = new LayoutResults();
		lr.textResult = textResult;

		lr.layout = createLayout(isHorizontal, availableWidth, availableHeight);

		// Without a text result, firstFailureIndex stays at the node count and the retry further
		// down is skipped.
		lr.nodes = buildFillNodes(swatchPadding, eb);

		int firstFailureIndex = lr.nodes.size();

		double entrySpaceUsed = 0D;
		
		// if we have a failure (options have failed grid descriptor solution) adjust the legend
		// size accordingly if the calculated layout does not get adjusted
		if ((textResult != null) && !PACKED.equals(_layoutMethod)) {
			// Packed layouts and runs with no text result leave _spaceUsed and the layout's counts
			// alone.
			Insets entryInsets = entryInsets();
			
			// Node sizes are tracked only over the entries that wrapping checked. Vertical legends
			// measure space used by width and all others by height.
			boolean isVertical = orient().equals("vertical");
			int entriesCount = textResult.entriesCount;
			firstFailureIndex = textResult.gridDescr.firstFailureIndex;
			
			double largestWidth = -1;
			double largestHeight = -1;
			for (int i = 0; i < entriesCount; ++i) {
				FillNode node = lr.nodes.get(i);
				if (node.width > largestWidth) {
					largestWidth = node.width;
					if (isVertical) {
						entrySpaceUsed = largestWidth;
					}
				}
				if (node.height > largestHeight) {
					largestHeight = node.height;
					if (!isVertical) {
						entrySpaceUsed = largestHeight;
					}
				}
			}

			// For example, a vertical legend with a largest width of 80, 2 columns used and insets
			// of 2 on each side gives 164. A vertical legend keeps the larger value, while any
			// other orientation adds to _spaceUsed.
			if (isVertical) {
				entrySpaceUsed *= lr.textResult.gridDescr.numColumnsUsed;
				entrySpaceUsed += entryInsets.left + entryInsets.right;
				if (entrySpaceUsed > _spaceUsed) {
					_spaceUsed = entrySpaceUsed;
				}
			} else {
				entrySpaceUsed *= lr.textResult.gridDescr.numRowsUsed;
				entrySpaceUsed += entryInsets.top + entryInsets.bottom;
				_spaceUsed += entrySpaceUsed;
			}

			// The chosen grid's rows and columns are forced only when it fit every entry and its
			// cells hold the largest node.
			if ((textResult.entriesCount == lr.nodes.length()) && (firstFailureIndex == lr.nodes.length())) {
				if ((textResult.gridDescr.cellHeight >= largestHeight) && (textResult.gridDescr.cellWidth >= largestWidth)) {
					lr.layout.rows(lr.textResult.gridDescr.numRowsUsed);
					lr.layout.columns(lr.textResult.gridDescr.numColumnsUsed);
				}
			}
		}

		// The placed elements may be fewer than the nodes when the fill layout cannot place them
		// all.
		lr.elements = lr.layout.layout(lr.nodes);

		lr.numCols = lr.layout.numberOfHorizontalCells();
		lr.numRows = lr.layout.numberOfVerticalCells();

		// if fewer elements were laid out than the best solution allows (firstFailureIndex),
		// lay out only the entries before firstFailureIndex and keep that layout if it shows more elements
		if ((firstFailureIndex != lr.nodes.size()) && (lr.elements.size() < firstFailureIndex) && !PACKED.equals(_layoutMethod)) {
			// Laying out only the entries that fit may place more of them than the full set did.
			ArrayEx<FillNode> elements = lr.layout.layout(lr.nodes.slice(0, firstFailureIndex));
			if (elements.size() > lr.elements.size()) {
				lr.elements = elements;
				lr.numCols = lr.layout.numberOfHorizontalCells();
				lr.numRows = lr.layout.numberOfVerticalCells();
			}
		}

		// Representatives are rebuilt for what was actually placed, using the layout's reported
		// cell counts.
		lr.crl = buildColumnRowLists(isHorizontal, lr.numCols, lr.numRows, lr.elements, lr.elements.size(), eb);

		return lr;
	}

	/**
	 * Walks the first nodeCount nodes in order and maps each node's entry index (its data) to a
	 * column and a row. For each column it keeps the entry with the widest shape, and for each row
	 * the entry with the tallest shape.
	 */
	private ColumnRowLists buildColumnRowLists(boolean isHorizontal, int numCols, int numRows,
			ArrayEx<FillNode> fillNodes, int nodeCount, LegendEntryBBoxes eb) {

		ColumnRowLists crl = new ColumnRowLists();

		FillNode node;

		// When nodes come in entry order, each new column or row number is one past the current
		// list length, which is how set() is called to add it.
		for (int i = 0; i < nodeCount; ++i) {
			node = fillNodes.get(i);
			// Positions come from the node's entry index, not from its place in the list.
			Integer currentNodeIndex = (Integer)node.data;
			int currentColumnNumber = determineColumn(isHorizontal, currentNodeIndex, numCols, numRows);

			if (currentColumnNumber < crl.columnListShapes.size()) {
				Integer curColIndex = crl.columnListShapes.get(currentColumnNumber);
				RaveRect currentShape = eb.shapeBboxes.get(currentNodeIndex);
				RaveRect curColShape = eb.shapeBboxes.get(curColIndex);

				if (currentShape.width > curColShape.width) {
					crl.columnListShapes.set(currentColumnNumber, currentNodeIndex);
				}
			} else {
				crl.columnListShapes.set(currentColumnNumber, currentNodeIndex);
			}

			int currentRowNumber = determineRow(isHorizontal, currentNodeIndex, numCols, numRows);

			if (currentRowNumber < crl.rowListShapes.size()) {
				Integer curRowIndex = crl.rowListShapes.get(currentRowNumber);
				RaveRect currentShape = eb.shapeBboxes.get(currentNodeIndex);
				RaveRect curRowShape = eb.shapeBboxes.get(curRowIndex);

				if (currentShape.height > curRowShape.height) {
					crl.rowListShapes.set(currentRowNumber, currentNodeIndex);
				}
			} else {
				crl.rowListShapes.set(currentRowNumber, currentNodeIndex);
			}
		}

		return crl;
	}

	/**
	 * Called when not every entry was placed. It drops the last placed entry, shrinks the entry
	 * selections to the ones still placed, and draws a truncation indicator where the dropped
	 * entry was. Returns false, after removing all entries and drawing a legend-wide indicator,
	 * when nothing would remain.
	 */
	private boolean handleFailedLayout(boolean isHorizontal, Selector gSelection, LayoutResults lr, LegendEntrySelectors es,
			LegendEntryBBoxes eb, List<Object> swatchsData, double availableWidth, double availableHeight,
			double titleVerticalShift, TextFlow textFlow) {

		FillNode removedFillNode = null;

		// pop() removes the last element from lr.elements itself, so its count is now the number
		// of entries kept.
		if (lr.elements.size() > 0) {
			removedFillNode = lr.elements.pop();
		}

		// With no entries left, the whole entry set is removed and the indicator covers the area.
		if ((lr.elements.size() == 0) || (removedFillNode == null)) {
			gSelection.selectAll(".legendEntry").remove();
			addTruncationIndicator(gSelection, titleVerticalShift, availableWidth, availableHeight, textFlow);
			return false;
		}

		// Re-layout with one item less
		Object[] newSwatchsData = new Object[lr.elements.size()];

		// Keeps the leading data items, which include any extra-entry keys appended by
		// getLegendEntrySelectors.
		for (int i = 0; i < lr.elements.size(); ++i) {
			newSwatchsData[i] = swatchsData.get(i);
		}

		// Rebinding fewer items and removing the exit selection deletes the trailing entry groups.
		// The path and text selections are then taken again from the remaining groups.
		es.legendEntry = gSelection.selectAll(".legendEntry").data(newSwatchsData);
		es.legendEntry.exit().remove();
		es.shape = es.legendEntry.select("path");
		es.text = es.legendEntry.select("text");

		lr.crl = buildColumnRowLists(isHorizontal, lr.numCols, lr.numRows, lr.elements, lr.elements.size(), eb);

		// Column and row counts now come from the representative lists, and so count only the
		// columns and rows that hold entries.
		lr.numCols = lr.crl.columnListShapes.size();
		lr.numRows = lr.crl.rowListShapes.size();

		Selector truncationSelector = gSelection.append("g").attr("class", "legendTruncationEntry");
		
		// The dropped entry's position equals the number of entries kept.
		int removedFillNodeIndex = lr.elements.size();
		int rowVal = determineRow(isHorizontal, removedFillNodeIndex, lr.numCols, lr.numRows);
		
		// The indicator is centred in the space from the dropped entry's x position to the right
		// edge.
		double width = availableWidth - removedFillNode.x;
		double height = availableHeight - removedFillNode.y;
		double midHorizontalPoint = removedFillNode.x + entryInsets().left + insets().left + (width / 2D);
		
		double yShift;
		
		// Entries in the first or last row subtract only the bottom inset, while middle rows
		// subtract both insets.
		if ((rowVal == 0) || (rowVal == lr.numRows - 1)) {
			yShift = removedFillNode.height - entryInsets().bottom; 
		} else {
			yShift = removedFillNode.height - entryInsets().bottom - entryInsets().top;
		}
		
		// The y position follows transformShapes: it adds the title shift, subtracts the legend's
		// bottom inset and adds half of the entry content height.
		addTruncationIndicator(truncationSelector, midHorizontalPoint,
				removedFillNode.y + titleVerticalShift - insets().bottom + (yShift / 2D),
				width, height, textFlow, true);
		
		return true;
	}
		
	/**
	 * Lines up every entry in a column to the widest shape in that column. Shapes move right by
	 * half that width, and labels start after that width plus the padding.
	 */
	private void alignLabelsShapes(final boolean isHorizontal, final LegendEntryBBoxes eb, final LegendEntrySelectors es, final LayoutResults lr, final double swatchPadding) {
		final SwatchLegend self = this;
		// Shifting by half the column's widest shape width puts the shape's left edge at the
		// entry's left edge when the path is centred on its origin.
		es.shape.attr("transform", new ValueFunction<SceneNode, String>() {
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				int val = self.determineColumn(isHorizontal, index, lr.numCols, lr.numRows);
				RaveRect shapeBbox = eb.shapeBboxes.get(lr.crl.columnListShapes.get(val));
				return "translate(" + (shapeBbox.width / 2D) + ",0)";
			}
		});

		// All labels in a column get the same x, so they line up even when shape sizes differ.
		es.text.each(new CallbackFunction<SceneNode>() {
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				Selector textSelection = Rave.select(context);
				int val = self.determineColumn(isHorizontal, index, lr.numCols, lr.numRows);

				// Determine the text shift
				RaveRect shapeBbox = eb.shapeBboxes.get(lr.crl.columnListShapes.get(val));
				// For example, padding 5 and a widest shape 20 wide in the column put the label at
				// x 25.
				double x = swatchPadding + shapeBbox.width;
				textSelection.attr("x", x).
					attr("text-anchor", DEFAULT_LABEL_HALIGN).
					attr("dy", self.getTextDyPlacement(context));
				// Handle the variable sized tspan
				textSelection.selectAll("tspan").attr("x", x).attr("width", null);
				// The first tspan loses its own x and dy, so it follows the text element's
				// position, while later wrapped lines keep x so they line up.
				textSelection.select("tspan").attr("x", null).attr("dy", null); // top-level
			}
		});
	}

	/**
	 * For each row, records the entry index of the tallest placed node, which transformShapes uses
	 * to centre the row vertically.
	 */
	private ArrayEx<Integer> buildRowListFillNodes(boolean isHorizontal, int numCols, int numRows, ArrayEx<FillNode> fillNodes) {
		ArrayEx<Integer> rowListFillNodes = new ArrayEx<Integer>();
		FillNode node;

		for (int i = 0; i < fillNodes.size(); i++) {
			node = fillNodes.get(i);
			Integer currentNodeIndex = (Integer)node.data;
			int currentRowNumber = determineRow(isHorizontal, currentNodeIndex, numCols, numRows);

			if (currentRowNumber < rowListFillNodes.size()) {
				Integer curRowIndex = rowListFillNodes.get(currentRowNumber);
				// Looking up by entry index works only because verifyResults truncates elements
				// wherever an element's data differs from its position.
				FillNode curRowNode = fillNodes.get(curRowIndex);

				if (node.height > curRowNode.height) {
					rowListFillNodes.set(currentRowNumber, currentNodeIndex);
				}
			} else {
				rowListFillNodes.set(currentRowNumber, currentNodeIndex);
			}
		}

		return rowListFillNodes;
	}

	/**
	 * Moves each entry group to its laid-out cell, offset by the entry insets, the legend's left
	 * inset and the title shift. Entries are centred on their row's tallest node.
	 */
	private void transformShapes(final boolean isHorizontal, final LegendEntrySelectors es, final LayoutResults lr,
			final double titleVerticalShift) {
		final SwatchLegend self = this;
		final Insets entryInsets = entryInsets();
		final Insets legendInsets = insets();
		// Built from the placed elements, so rows are measured only over entries that are drawn.
		final ArrayEx<Integer> rowListFillNodes = buildRowListFillNodes(isHorizontal, lr.numCols, lr.numRows, lr.elements);

		// Runs per entry index, so lr.elements must hold at least as many nodes as there are bound
		// entries.
		es.legendEntry.attr("transform", new ValueFunction<SceneNode, String>() {
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				FillNode fillNode = lr.elements.get(index);
				int val = self.determineRow(isHorizontal, index, lr.numCols, lr.numRows);
				// The row's tallest node sets the height, so shorter entries sit at the same
				// centre line.
				double nodeHeight = lr.elements.get(rowListFillNodes.get(val)).height;
				double height = nodeHeight - entryInsets.bottom - entryInsets.top;

				double x = fillNode.x + entryInsets.left +
						legendInsets.left;
				// For example, node y 30, insets of 2 on top and bottom and a row node 24 high
				// give a content height of 20. The y position is then 30 + 2 + title shift −
				// legend bottom inset + 10.
				double y = fillNode.y + entryInsets.top + titleVerticalShift -
						legendInsets.bottom + (height / 2D);
				return "translate(" + x + "," + y + ")";
			}
		});
	}

	/**
	 * Copies the six font properties by name from the computed style map into the struct used by
	 * the text operation.
	 */
	static private FontStyleStruct createFontStruct(OMap<String /* attrName */, String /* value */> style) {
		FontStyleStruct struct = new FontStyleStruct();
		struct.fontStyle = style.get(FONT_STYLE);
		struct.fontVariant = style.get(FONT_VARIANT);
		struct.fontWeight = style.get(FONT_WEIGHT);
		struct.fontSize = style.get(FONT_SIZE);
		struct.lineHeight = style.get(LINE_HEIGHT);
		struct.fontFamily = style.get(FONT_FAMILY);
		return struct;
	}

	/**
	 * Walks the placed elements in order and stops at the first one that breaks a rule. The rules
	 * are: its data differs from its position, it overflows the area by more than the tolerance,
	 * it overflows once widened to its column's widest shape, or it overlaps the entry to its left
	 * in the same row. Elements from the first failure onward are dropped, and the representatives
	 * and counts are rebuilt.
	 */
	private void verifyResults(final boolean isHorizontal, final LegendEntryBBoxes eb, LayoutResults lr,
			double availableWidth, double availableHeight) {
		// verify no overlap of items occurred
		ArrayEx<ArrayEx<Double>> columnNodesHorizontalExtent = new ArrayEx<ArrayEx<Double>>();

		// One list per row gathers the right edges of that row's entries, in column order.
		for (int row = 0; row < lr.numRows; row++) {
			ArrayEx<Double> column = new ArrayEx<Double>();
			columnNodesHorizontalExtent.add(column);
		}

		int firstFailure = -1;

		for (int i = 0; i < lr.elements.size(); i++) {
			FillNode fillNode = lr.elements.get(i);

			// A node out of entry order would break every lookup by index that follows, so it ends
			// the valid run.
			if ((Integer)fillNode.data != i) {
				firstFailure = i;
				break;
			}

			// For example, availableWidth 200 and a node at x 150, 51.5 wide, overflow by 1.5,
			// which exceeds the 1-pixel tolerance.
			if ((fillNode.x + fillNode.width - availableWidth) > TOLERANCE_PIXELS) {
				firstFailure = i;
				break;
			}

			if ((fillNode.y + fillNode.height - availableHeight) > TOLERANCE_PIXELS) {
				firstFailure = i;
				break;
			}

			// Entries are drawn widened to their column's widest shape, so the check uses that
			// widened width.
			int colIndex = determineColumn(isHorizontal, i, lr.numCols, lr.numRows);
			int columnListIndex = lr.crl.columnListShapes.get(colIndex);

			RaveRect currentShapeBbox = eb.shapeBboxes.get(i);
			RaveRect shapeBbox = eb.shapeBboxes.get(columnListIndex);
			// Swaps this entry's shape width for the column's widest shape width.
			double width = fillNode.width - currentShapeBbox.width + shapeBbox.width;

			double horizontalExtent = fillNode.x + width;

			if ((horizontalExtent - availableWidth) > TOLERANCE_PIXELS) {
				firstFailure = i;
				break;
			}

			int rowIndex = determineRow(isHorizontal, i, lr.numCols, lr.numRows);
			ArrayEx<Double> columnsPerRow = columnNodesHorizontalExtent.get(rowIndex);
			columnsPerRow.add((Double)horizontalExtent);

			// The right edge of the entry to the left is read by column index, which assumes each
			// row's entries arrive left to right.
			if (colIndex > 0) {
				double precedingNodeExtent = columnsPerRow.get(colIndex-1);
				if ((precedingNodeExtent - fillNode.x) > TOLERANCE_PIXELS) {
					firstFailure = i;
					break;
				}
			}
		}

		// An empty prefix is kept when the very first element fails.
		if (firstFailure != -1) {
			lr.elements = lr.elements.slice(0, firstFailure);

			lr.crl = buildColumnRowLists(isHorizontal, lr.numCols, lr.numRows, lr.elements, lr.elements.size(), eb);

			lr.numCols = lr.crl.columnListShapes.size();
			lr.numRows = lr.crl.rowListShapes.size();
		}
	}

	/**
	 * Centres the title over the real legend width: the furthest right edge among entries in the
	 * last column, each widened to that column's widest shape. The title's own width is used when
	 * it is wider.
	 */
	private void alignSwatchLegendTitleHorizontally(final boolean isHorizontal, Selector titleSelector, LegendEntryBBoxes eb,
			LayoutResults lr) {
		if (titleSelector != null) {

			double legendProperWidth = 0;

			// Assumes at least one column has been placed, because the last column's
			// representative is read here.
			int lastColIndex = lr.numCols - 1;
			int columnListIndex = lr.crl.columnListShapes.get(lastColIndex);
			RaveRect shapeBbox = eb.shapeBboxes.get(columnListIndex);

			for (int i = 0; i < lr.elements.size(); i++) {
				int colIndex = determineColumn(isHorizontal, i, lr.numCols, lr.numRows);

				if (colIndex == lastColIndex) {
					FillNode fillNode = lr.elements.get(i);

					RaveRect currentShapeBbox = eb.shapeBboxes.get(i);
					double fillNodeWidth = fillNode.width - currentShapeBbox.width + shapeBbox.width;

					double horizontalExtent = fillNode.x + fillNodeWidth;

					if (horizontalExtent > legendProperWidth) {
						legendProperWidth = horizontalExtent;
					}
				}
			}

			// With no positive width, for example when no entry lies in the last column, the
			// default title alignment is used.
			if (legendProperWidth > 0) {
				RaveRect titleBbox = titleSelector.node().getBBox();
				double w = Math.max(titleBbox.width, legendProperWidth);
				alignTitleHorizontally(titleSelector, w);
			} else {
				alignTitleHorizontally(titleSelector);
			}
		}
	}

	/**
	 * Horizontal legends fill row by row, and vertical ones fill column by column. For example,
	 * index 7 with 3 columns horizontally is column 1, and index 7 with 3 rows vertically is
	 * column 2.
	 */
	private int determineColumn(boolean isHorizontal, int index, int numCols, int numRows) {
		if (isHorizontal) {
			return index % numCols;
		} else {
			return ObjectConverter.toInt(index / numRows);
		}
	}

	/**
	 * Partner of determineColumn. For example, index 7 with 3 columns horizontally is row 2, and
	 * index 7 with 3 rows vertically is row 1.
	 */
	private int determineRow(boolean isHorizontal, int index, int numCols, int numRows) {
		if (isHorizontal) {
			return ObjectConverter.toInt(index / numCols);
		} else {
			return index % numRows;
		}
	}

	/**
	 * Renders each group in turn. The order of steps matters: entries are measured, then laid out
	 * with wrapping, then verified, then trimmed if needed, and only then moved into place. Each
	 * early return still aligns the title, except when the title node has been detached.
	 */
	@Override
	public void legend(Selector g) {
		final SwatchLegend self = this;

		g.each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				// Space used restarts at zero for each group, because layoutLegendEntries adds to
				// it.
				self._spaceUsed = 0.0d;
				
				Selector gSelection = self.prepareLegendGroup(context);
				self.prepareLegendBounds(gSelection);

				Object labelFormat = self.getLabelFormat();

				ValueFunction<Object, ? extends Number> swatchSizeFn = self.getSwatchSizeFunction();

				final Symbol shapeSymbol = self.getShapeSymbol(swatchSizeFn);

				TextFlow textFlow = self.createTextFlowComponent();
				Selector titleSelector = self.prepareLegendTitle(gSelection, textFlow);

				// stop if the title node has been detached
				if ((titleSelector != null) && (titleSelector.node().getParentNode() == null)) {
					// A detached title means the group can no longer be rendered, so nothing else
					// is done.
					return;
				}

				double titleVerticalShift = self.calculateTitleVerticalShift(titleSelector);

				// Width excludes the left and right legend insets, while height excludes only the
				// title shift.
				double availableWidth = self.size().getWidth() - self.insets().left - self.insets().right;
				double availableHeight = self.size().getHeight() - titleVerticalShift;


				// titles may get truncated, but we don't bother handling it in this case
				if ((availableHeight <= 0) || (availableWidth <= 0)) {
					// With no room for entries, only the title is aligned.
					self.alignTitleHorizontally(titleSelector);
					return;
				}

				// Without a scale there is no colour for swatches, so no entries are built.
				if (!ObjectConverter.toBoolean(self.scale())) {
					// No scale set.
					self.alignTitleHorizontally(titleSelector);
					// No more operations needed as there is no scale and data to layout.
					return;
				}

				List<Object> swatchsData = self.getData();

				if (swatchsData == null) {
					self.alignTitleHorizontally(titleSelector);
					return;
				}

				// This call may append extra-entry keys to swatchsData, and the longer list is the
				// one used from here on.
				final LegendEntrySelectors es = self.getLegendEntrySelectors(gSelection, swatchsData, shapeSymbol, labelFormat);

				final LegendEntryBBoxes eb = self.getLegendEntryBBoxes(es);

				// No shapes means nothing was bound, so there is nothing to lay out.
				if (eb.shapeBboxes.size() == 0) {
					// No shapes selected, no further adjustments will be made
					self.alignTitleHorizontally(titleSelector);
					return;
				}

				// The padding between shape and label, taken from labelPadding.
				double swatchPadding = ObjectConverter.toDouble(self.labelPadding());

				for (int i = 0; i < Math.min(eb.labelBboxes.size(), MIN_ADJUSTED_NODE_COUNT); i++) {
					RaveRect labelBBox = eb.labelBboxes.get(i);
					RaveRect shapeBBox = eb.shapeBboxes.get(i);

					// check for absolute failure...looking at the first two elements
					// if the first two items don't fit, add to the messaging to the
					// legend that there was truncation
					boolean test1 = (availableHeight < Math.max(labelBBox.height, shapeBBox.height));
					// For example, a label 14 high, a shape 20 wide, insets of 2 each and padding
					// 5 need at least 7 + 20 + 4 + 5 = 36 pixels of width.
					boolean test2 = (availableWidth < ((labelBBox.height / 2D) + shapeBBox.width +
							self.entryInsets().left + self.entryInsets().right + swatchPadding));

					if (test1 ||	test2) {
						es.legendEntry.remove();
						self.addTruncationIndicator(gSelection, titleVerticalShift, availableWidth, availableHeight, textFlow);
						self.alignTitleHorizontally(titleSelector);
						return;
					}
				}

				// Only the exact string "horizontal" gives row-major order; any other orientation
				// is laid out column by column.
				boolean isHorizontal = "horizontal".equals(self.orient());

				// This call also wraps the labels and updates the label boxes in eb.
				LayoutResults lr = self.layoutLegendEntries(isHorizontal, textFlow, eb, es, swatchPadding, availableWidth, availableHeight);

				// Must run before handleFailedLayout so that overflowing or overlapping elements
				// are already dropped.
				self.verifyResults(isHorizontal, eb, lr, availableWidth, availableHeight);

				// Not all entries fit: drop the last shown entry and add a truncation indicator.
				if ((lr.nodes.size() != lr.elements.size())) {
					if (!self.handleFailedLayout(isHorizontal, gSelection, lr, es, eb, swatchsData, availableWidth, availableHeight, titleVerticalShift, textFlow)) {
						self.alignTitleHorizontally(titleSelector);
						return;
					}
				}

				// Uses lr as trimmed by the steps above, so labels and shapes align to the columns
				// that are actually shown.
				self.alignLabelsShapes(isHorizontal, eb, es, lr, swatchPadding);

				// The entry group transforms are computed from the placed elements after any
				// trimming.
				self.transformShapes(isHorizontal, es, lr, titleVerticalShift);

				// Align the legend title
				self.alignSwatchLegendTitleHorizontally(isHorizontal, titleSelector, eb, lr);
			}
		});
	}
	
}
