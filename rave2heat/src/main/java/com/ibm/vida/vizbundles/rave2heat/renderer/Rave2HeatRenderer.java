/*
 * Draws a heat map on a Rave SVG surface for the rendering-service host: each row and column pair
 * becomes a cell group holding squares whose fill follows a continuous palette and whose size can
 * follow a size slot. init builds the layer tree and scales, setData only stores the host data,
 * and render does the work. On a data change render rebuilds HeatMapData and the scale domains,
 * then applies dirty properties and the color range; on any data, size or property change it
 * recomputes the size category, padding, axis layout and plot bounds, then binds grid lines, cells
 * and squares. Two drawing modes share the cell layout: heat squares scaled inside each band, or
 * point squares placed by PointRangeData with optional overflow labels. The scale map, the two
 * axis components and the mapped color and size stored on each HeatDataPointInfo are the state the
 * helpers share.
 */
package com.ibm.vida.vizbundles.rave2heat.renderer;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.Color;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.axis.AxisComponentUtil;
import com.ibm.vida.rave.ext.axis.RaveAxis;
import com.ibm.vida.vizbundles.common.DataBoundProperty;
import com.ibm.vida.vizbundles.common.Rect;
import com.ibm.vida.vizbundles.common.Size;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.groupproperties.AxisProperty;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRenderingServiceLegendBase;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSContStops;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.api.IRenderingService;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.ContEncoding;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class Rave2HeatRenderer extends VidaRenderingServiceLegendBase
{
   /**
    * Data-size limits reported to the host through getCapabilities, one each for categories,
    * series and data.
    */
   private static final Capability CAPABILITY_CATSIZE = Capability.limit("categories", 1000);
   private static final Capability CAPABILITY_SERIESSIZE = Capability.limit("series", 10000);
   private static final Capability CAPABILITY_DATASIZE = Capability.limit("data", 5000);

   /**
    * Keys into the scale map; x and y hold ordinal scales and color and size hold linear scales,
    * which getOrdinalScale and getLinearScale rely on when they cast.
    */
   private static final String SCALE_SIZE = "size";
   private static final String SCALE_X = "x";
   private static final String SCALE_Y = "y";
   private static final String SCALE_COLOR = "color";
   
   /**
    * Pixels taken off every square's width and height by adjustForBorder, whatever border.width is
    * set to.
    */
   private static final double DEFAULT_BORDER = 2;
   
   /**
    * Thresholds for the size category chosen in _setBounds and for the small-layout checks in
    * _optimizeVisualizationSize.
    */
   private static final double MIN_VISUALIZATION_WIDTH = 180;
   private static final double MIN_VISUALIZATION_HEIGHT = 90;
   private static final int SMALL_VISUALIZATION_WIDTH = 260;
   private static final int SMALL_VISUALIZATION_HEIGHT = 200;
   private static final int LARGE_VISUALIZATION_WIDTH = 420;
   private static final int LARGE_VISUALIZATION_HEIGHT = 320;
   
   private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);
   private static final Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);
   
   /**
    * Latest data handed over by setData; it is only turned into _renderData when render sees a
    * data change.
    */
   private IRenderingServiceData _currentData;
   /**
    * Data derived from _currentData by processData, which the binding and axis code read slots,
    * maps and cross data from.
    */
   private HeatMapData _renderData;

   private IRSProperties _properties;
   /**
    * Space around the chart in pixels, rebuilt on each _setBounds; it stays zero when the small
    * layout is in use.
    */
   private Rect _visualizationPadding;
   /**
    * Whether the x axis is drawn above the plot; it is read at init and refreshed whenever
    * itemAxis.alignment is dirty.
    */
   private boolean _xAxisAlignmentTop;
   
   private Selector chartArea;
   private Selector clip;
   private Selector background;
   private Selector elementsBackground;
   private Selector elements;
   private Selector labelsLayer;
   private Selector _xAxis;
   private Selector _yAxis;
   /**
    * Scales by name, shared by the axis components, the grid lines and the square updaters, so
    * replacing an entry changes what every later lookup sees.
    */
   private Map<String, AbstractScale<Object, Object>> scale;
   @SuppressWarnings("rawtypes")
   private AxisComponentUtil _xAxisComponent;
   @SuppressWarnings("rawtypes")
   private AxisComponentUtil _yAxisComponent;
   
   private IRSContPaletteProperty _heatPalette;
   /**
    * Set by _setBounds and read when deciding whether overflow labels are drawn.
    */
   private SizeCategory _sizeCategory;

   /**
    * Border settings taken from the border.color and border.width properties in _processProperties
    * and used on every square's stroke.
    */
   private Color _borderColor = null;
   private double _borderWidth;
   private AxisProperty _itemAxisProperty;
   private AxisProperty _valueAxisProperty;
   
   /**
    * Builds the surface and its layers in painting order: chart background, then inside chartArea
    * the elements background, the clipped squares layer, the clipped grid-line layer and the two
    * axis groups. Any throwable is passed to _initFailed and the method returns, so _initComplete
    * is called only when every step succeeded.
    */
   @Override
   public void init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources,
         IRenderingService.IInitCompleteCallback _initComplete, IRenderingService.IInitFailedCallback _initFailed)
   {
      try
      {
         _properties = _params.getProperties();
         _visualizationPadding = new Rect(0, 0, 0, 0);
         _xAxisAlignmentTop = _properties.getEnum("itemAxis.alignment").getValue().equals("top");
         _heatPalette = _properties.getContPalette("colors.color");

         initRaveSurface(_params.getRenderSurface(), _params.getFormat(), Arrays.asList(new String[]
         { "rave2heat.css" }));

         Selector root = getBundleRoot();
         background = root.append("rect").attr("class", "background chart").attr("fill", "transparent");
         chartArea = root.append("g");
         elementsBackground = chartArea.append("rect").attr("class", "background elements").attr("fill", "transparent");
         // The squares layer and the grid-line layer use the same clip reference, so both are cut
         // to the plot area whose size _setBounds writes onto clip.
         elements = chartArea.append("g").attr("clip-path",
               Rave2Common.svgRef("chartClip" + getUniqueBundleId()));
         labelsLayer = chartArea.append("g").attr("clip-path",
               Rave2Common.svgRef("chartClip" + getUniqueBundleId()));
         clip = root.select("clipPath");
         _xAxis = chartArea.append("g").attr("class", "layoutAxis-bottom");
         _yAxis = chartArea.append("g").attr("class", "layoutAxis-left");
         
         _createScales();
         _itemAxisProperty = new AxisProperty("itemAxis", _properties);
         _valueAxisProperty = new AxisProperty("valueAxis", _properties);
      }
      catch (Throwable thr)
      {
         _initFailed.call(thr);
         return;
      }
      _initComplete.call();
   }

   @Override
   public IRSPropertyApi getPropertyApi()
   {
      return new Rave2HeatPropertyApi();
   }

   /**
    * Only stores the data; processing waits for render so it happens once per render call that
    * reports a data change.
    */
   @Override
   public void setData(IRenderingServiceData _data)
   {
      _currentData = _data;
   }

   @Override
   public List<IRSCapability> getCapabilities()
   {
      return Arrays.asList(new IRSCapability[] { CAPABILITY_CATSIZE, CAPABILITY_SERIESSIZE, CAPABILITY_DATASIZE });
   }

   /**
    * Rebuilds the render data and points each axis property at its slot (columns for the item
    * axis, rows for the value axis) before the domains are set.
    */
   private void processData()
   {
      if (_currentData == null)
         return;

      _renderData = new HeatMapData(_currentData);
      _itemAxisProperty.setSlot(_renderData.columnSlot);
      _valueAxisProperty.setSlot(_renderData.rowSlot);

      _updateDomain();
   }

   /**
    * Sets the domain of every scale from the current render data. The color scale is replaced by a
    * new linear scale whose domain is the palette's aligned stop values; the new scale has no
    * range until _updateColorScale runs, which render makes sure of, since a data change calls
    * processData and then _processProperties, which calls _updateColorScale.
    */
   private void _updateDomain()
   {
      IRSDataItem dataItem = _renderData.colorSlot.getDataItem();
      IRSContStops colorStops = _heatPalette.getColorStops(dataItem.asCont());

      @SuppressWarnings({ "rawtypes", "unchecked" })
      List<Object> domainStops = (List)colorStops.getAligned().stream().map(_stop -> _stop.getValue()).collect(Collectors.toList());
      
      scale.put(SCALE_COLOR, Rave.scale.linear().domain(domainStops));

      // With a size slot the domain is the slot's min and max, rounded by nice() only when they
      // differ; without one it is [1, 1], which createHeatSquareUpdater reads as equal ends and
      // gives every square the same size.
      if (_renderData.useSize)
      {
         IRSContDomain domain = _renderData.sizeSlot.getDataItem().asCont().getDomain();
         if (domain.getMin() == domain.getMax())
         {
            getLinearScale(SCALE_SIZE).domain(Arrays.asList(new Object[] { domain.getMin(), domain.getMax() }));
         }
         else
         {
            getLinearScale(SCALE_SIZE).domain(Arrays.asList(new Object[] { domain.getMin(), domain.getMax() })).nice();
         }
      }
      else
      {
         getLinearScale(SCALE_SIZE).domain(Arrays.asList(new Object[] { 1, 1 }));
      }

      // Rows and columns map through their tuple keys, in the order the category data item lists
      // them.
      getOrdinalScale(SCALE_Y).domain(_renderData.rowSlot.getDataItem().asCat().getTuples().stream().map(_tuple -> _tuple.getKey()).collect(Collectors.toList()));
      getOrdinalScale(SCALE_X).domain(_renderData.columnSlot.getDataItem().asCat().getTuples().stream().map(_tuple -> _tuple.getKey()).collect(Collectors.toList()));
   }

   @Override
   public void setProperty(String _name, Object _value)
   {
   }

   @Override
   protected IRSProperties getProperties()
   {
      return _properties;
   }

   @Override
   protected double getMinimalVisualizationWidth()
   {
      return MIN_VISUALIZATION_WIDTH;
   }

   @Override
   protected double getMinimalVisualizationHeight()
   {
      return MIN_VISUALIZATION_HEIGHT;
   }

   /**
    * Completes at once, drawing nothing, when there is no data or either dimension is zero.
    * Otherwise data is processed first, so domains and axis slots are current when properties are
    * applied and bounds are laid out.
    */
   @Override
   public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification)
   {
      Dimension renderDim = getDimension();
      if (_currentData == null || Double.compare(renderDim.getHeight(), 0) == 0
            || Double.compare(renderDim.getWidth(), 0) == 0)
      {
         _notification.complete();
         return;
      }

      if (_invalidation.dataChanged())
      {
         processData();
      }
      _processProperties(_invalidation);

      // No cross data means nothing to lay out, so the notification is completed without touching
      // bounds or bindings.
      if (_renderData.crossData == null)
      {
         _notification.complete();
         return;
      }

      // Layout and binding run only for data, size or property changes; any other invalidation
      // just completes.
      if (_invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged())
      {
         _setBounds();
         _bind();
      }

      _notification.complete();
   }

   /**
    * Joins three sets of data to SVG elements: column keys to horizontal-class grid lines, row
    * keys to vertical-class grid lines, and cross data entries to cell groups keyed by
    * createCellKeyLambda, so a cell keeps its element across updates. Nothing is rebound when the
    * cross data is empty.
    */
   private void _bind()
   {
      if (_renderData.crossData != null && _renderData.crossData.size() > 0)
      {
         Selector xlines = labelsLayer.selectAll(".gridLines.horizontal").data(_renderData.columnSlot.getDataItem().asCat().getTuples().stream().map(_tuple -> _tuple.getKey()).collect(Collectors.toList()));
         Selector ylines = labelsLayer.selectAll(".gridLines.vertical").data(_renderData.rowSlot.getDataItem().asCat().getTuples().stream().map(_tuple -> _tuple.getKey()).collect(Collectors.toList()));

         Selector cells = elements.selectAll(".cell").data(_renderData.crossData, createCellKeyLambda());
         // New grid lines take their stroke color and dash pattern from the axis properties only
         // when they are created; lines that already exist keep what they had.
         xlines.enter().append("line").attr("class", "gridLines horizontal").style("stroke", _properties.getColor("itemAxis.gridLines.color").getValue().toString()).style("stroke-dasharray", _properties.getString("itemAxis.gridLines.dashPattern").getValue().toString());
         ylines.enter().append("line").attr("class", "gridLines vertical").style("stroke", _properties.getColor("valueAxis.gridLines.color").getValue().toString()).style("stroke-dasharray", _properties.getString("valueAxis.gridLines.dashPattern").getValue().toString());

         // The update runs after the enter appends and before the exits are removed, which is the
         // order the squares and overflow labels follow as well.
         _updateGrid(xlines, true);
         _updateGrid(ylines, false);

         xlines.exit().remove();
         ylines.exit().remove();

         cells.enter().append("g").attr("class", "cell");

         _updateCells(cells);

         cells.exit().remove();
      }
   }

   /**
    * Moves each cell group to its column and row band, then binds that cell's values to squares
    * keyed by each value's point. With points the squares are placed by PointRangeData; otherwise
    * one heat square per value is scaled inside the band and any overflow labels left from points
    * mode are removed.
    */
   private void _updateCells(Selector _cells)
   {
      _cells.attr("transform", createCellTransformationLambda(getOrdinalScale(SCALE_X), getOrdinalScale(SCALE_Y)));

      Selector squares = _cells.selectAll(".square").data(createSquareDataLambda(), createSquareDataIndexLambda());

      if (_renderData.usePoints)
      {
         squares.enter().append("rect").attr("class", "square selectable element");
         PointRangeData rangeData = _updatePoints(squares);
         // In the small size category the label data is still bound, but nothing is entered, so
         // the exit pass clears labels drawn at a larger size.
         boolean small = _sizeCategory == SizeCategory.Small;
         Selector overflowLabels = _cells.selectAll(".overflowlabel").data(createOverflowLabelDataLambda(rangeData, small));
         if (!small)
         {
            overflowLabels.enter().append("text").attr("class", "overflowlabel");
            _updateoverflowLabel(overflowLabels, rangeData);
         }
         overflowLabels.exit().remove();
      }
      else
      {
         squares.enter().append("rect").attr("class", "square selectable element");
         squares.call(
               createHeatSquareUpdater(getOrdinalScale(SCALE_X), getOrdinalScale(SCALE_Y), getLinearScale(SCALE_SIZE), getLinearScale(SCALE_COLOR), _borderColor, _borderWidth));
         _cells.selectAll(".overflowlabel").remove();
      }

      squares.exit().remove();
   }
   
   /**
    * Shrinks a dimension by the stroke width without going below one pixel; for example 40 with
    * stroke 2 gives 38, and 1.5 with stroke 2 gives 1.
    */
   private static double adjustForBorder(double _dimension, double _strokeWidth)
   {
      return Math.max(_dimension - _strokeWidth, 1);
   }
   
   /**
    * Writes text, position, font size and display for each overflow label. The fill is the last
    * entry of the color scale's range, or null when that range is empty.
    */
   private void _updateoverflowLabel(Selector _selection, PointRangeData _rangeData)
   {
      List<Object> colorRange = scale.get(SCALE_COLOR).range();
      int colorRangeSize = colorRange.size();
      Object textColor;

      if (scale.get(SCALE_COLOR) != null && colorRangeSize > 0)
      {
         textColor = colorRange.get(colorRangeSize - 1);
      }
      else
      {
         textColor = null;
      }

      _selection.text(createOverflowLabelTextLambda(_rangeData)).attr("class", "overflowlabel").attr("x", createOverflowLabelXLambda(_rangeData)).attr("y", createOverflowLabelYLambda(_rangeData)).style("font-size", createTextPixelSizeLambda(_rangeData)).style("display", createOverflowLabelDisplayLambda(_rangeData)).attr("fill", textColor);
   }
   
   /**
    * Lays out point squares inside each cell. PointRangeData is computed from both band widths and
    * the per-cell and largest value counts, and its min and max become the size scale's range.
    * Each square's side is then the square root of its mapped value, so the range is treated as an
    * area: a mapped 100 gives a side of 10, drawn as 8 after the border.
    */
   private PointRangeData _updatePoints(Selector _squares)
   {
      double scaleXRange = getOrdinalScale(SCALE_X).rangeBand.getValue().doubleValue();
      double scaleYRange = getOrdinalScale(SCALE_Y).rangeBand.getValue().doubleValue();

      PointRangeData rangeData = PointRangeData.calculatePointRangeData(scaleXRange, scaleYRange, _renderData.getCellCounts(), _renderData.getMaxCellCount());
      getLinearScale(SCALE_SIZE).range(Arrays.asList(new Object[] { rangeData.minRange, rangeData.maxRange }));

      _squares.each(createSquareColorSizeLambda(getLinearScale(SCALE_SIZE), getLinearScale(SCALE_COLOR), _renderData.useSize))
         .attr("x", createSquareXcoordinateLambda(rangeData)).attr("width", createSquareSizeLambda()).attr("height", createSquareSizeLambda())
         .attr("y", createSquareYcoordinateLambda(rangeData)).attr("stroke-width", createSquareStrokeWidthLambda(_borderWidth)).attr("display", createSquareDisplayAttLambda(rangeData))
         .attr("fill", createSquareDataFillColor()).attr("stroke", createSquareStrokeAttLambda(getLinearScale(SCALE_COLOR)));

      return rangeData;
   }

   /**
    * Places one line per band for one axis. For x each line sits at the band's far edge (start
    * plus band width) and runs across the full y extent; for y it sits at the band start and runs
    * across the x extent.
    */
   private void _updateGrid(Selector _items, boolean _xDir)
   {
      String aAxis = _xDir ? "x" : "y";
      String bAxis = _xDir ? "y" : "x";
      OrdinalScale aScale = _xDir ? getOrdinalScale(SCALE_X) : getOrdinalScale(SCALE_Y);
      OrdinalScale bScale = _xDir ? getOrdinalScale(SCALE_Y) : getOrdinalScale(SCALE_X);
      boolean visibleProp = _xDir ? _itemAxisProperty.showGridLines() : _valueAxisProperty.showGridLines();
      String clazz = _xDir ? ".gridLines.horizontal" : ".gridLines.vertical";
         
     
      // Lines fade on narrow bands: a band of 25 px gives opacity 0.5, 50 px or wider gives 1, and
      // under 5 px the opacity falls below 0.1 and the lines are hidden whatever the gridLines
      // setting.
      double opacity = Math.min(1.0, ((Double)aScale.getRangeBand().getValue()).doubleValue() / 50);
      String visibility = visibleProp && !(opacity < 0.1) ? "inline" : "none";
      
      _items
         .attr(aAxis+1, createGridlineCoordinateALambda(_xDir, aScale))
         .attr(bAxis+1, createGridlineCoordinateBLambda(bScale, 0))
         .attr(aAxis+2, createGridlineCoordinateALambda(_xDir, aScale))
         .attr(bAxis+2, createGridlineCoordinateBLambda(bScale, 1));
      
      // Opacity and display are set on every element of this class under the bundle root, not only
      // on the bound selection.
      getBundleRoot().selectAll(clazz).style("opacity", opacity).style("display", visibility);
   }
   
   /**
    * Plot area inside the padded chart, with each axis capped at half the chart. For example a 400
    * by 300 chart with a y axis preferring 250 and an x axis preferring 40 gives x 200, width 200,
    * height 260, and a top of 40 only when the x axis is aligned to the top.
    */
   private Bounds _getPlotAreaBounds()
   {
      Size chartSize = _getChartSize();
      
      double yAxisWidth = Math.min(_yAxisComponent.getPreferredSize(), (chartSize.w/2.0));
      double xAxisHeight = Math.min(_xAxisComponent.getPreferredSize(), (chartSize.h/2.0));
      return Bounds.fromXYWH(yAxisWidth,
                             _xAxisAlignmentTop ? xAxisHeight : 0,
                             chartSize.w-yAxisWidth,
                             chartSize.h-xAxisHeight);
   }
   
   /**
    * Surface size minus padding, clamped at zero so a padding larger than the surface cannot give
    * a negative size.
    */
   private Size _getChartSize()
   {
      Dimension bounds = getDimension();
      return new Size(Math.max(bounds.width-_visualizationPadding.l-_visualizationPadding.r, 0),
                      Math.max(bounds.height-_visualizationPadding.t-_visualizationPadding.b, 0));
   }
   
   /**
    * Picks the size category, then padding, then axes, and only then the plot area, since each
    * step reads what the one before it set. Both sides must exceed 260 by 200 to leave Small, and
    * both must reach 420 by 320 to be Large: 300 by 250 and 500 by 250 are Medium, 260 by 300 is
    * Small. With optimizeSize off the category is always Large.
    */
   private void _setBounds()
   {
      Dimension bounds = getDimension();
      
      if (!((Boolean)_properties.getBoolean("optimizeSize").getValue()))
      {
         _sizeCategory = SizeCategory.Large;
      }
      else if (bounds.width > SMALL_VISUALIZATION_WIDTH && bounds.height > SMALL_VISUALIZATION_HEIGHT)
      {
         if (bounds.width >= LARGE_VISUALIZATION_WIDTH && bounds.height >= LARGE_VISUALIZATION_HEIGHT)
         {
            _sizeCategory = SizeCategory.Large;
         }
         else
         {
            _sizeCategory = SizeCategory.Medium;
         }
      }
      else
      {
         _sizeCategory = SizeCategory.Small;
      }
      
      _optimizeVisualizationSize();
      _updateAxes();
      
      Selector root = getBundleRoot();
      // The surface's parent element is stretched absolutely over its container so the SVG sizes
      // fill it.
      Rave.select(root.node().getParentNode())
         .style("width", "100%")
         .style("height", "100%")
         .style("left", "0px")
         .style("top", "0px")
         .style("position", "absolute");
      // The category name becomes a class on the root, so stylesheet rules can vary by size.
      root.attr("class", "Rave2HeatRenderer surface " + _sizeCategory).attr("width", (int)bounds.width).attr("height", (int)bounds.height);
      background.attr("width", (int)bounds.width).attr("height", (int)bounds.height);
      chartArea.attr("transform", "translate(" + _visualizationPadding.l + "," + _visualizationPadding.t + ")");
      Bounds plotArea = _getPlotAreaBounds();
      // Both the clip region and the elements background follow the plot area; the background is
      // narrowed by the x axis spill-over.
      clip.attr("y", plotArea.getTop()).attr("x", plotArea.getLeft()).attr("width", plotArea.getWidth()).attr("height", plotArea.getHeight());
      elementsBackground.attr("x", plotArea.getLeft()).attr("y", plotArea.getTop())
         .attr("width", plotArea.getWidth() - _xAxisComponent.layoutSpillOver()).attr("height", plotArea.getHeight());
      
   }
   
   /**
    * Lays the two axes out in turns, because each one's preferred size shrinks the plot area the
    * other is scaled to. The x axis is first measured against the full chart width, the y axis is
    * then fitted to the plot area that results, and both are fitted once more before the axis
    * groups are moved to the final plot edges. A changed alignment clears the x axis group so it
    * is redrawn in its new orientation.
    */
   private void _updateAxes()
   {
      if (_properties.get("itemAxis.alignment").isDirty())
      {
         _xAxis.selectAll("*").remove();
      }
      
      Size chartSize = _getChartSize();
      // Each axis may take up to half the chart in its own direction, matching the cap in
      // _getPlotAreaBounds.
      RectStruct axisBounds = new RectStruct(0, 0, chartSize.w, chartSize.h/2);
      getOrdinalScale(SCALE_X).rangeBands(Arrays.asList(0, chartSize.w), 0, 0);
      _xAxisComponent
         .orient(_xAxisAlignmentTop ? "top" : "bottom")
         .scale(getOrdinalScale(SCALE_X))
         .tickFormat(createTickFormatterLambda(_renderData.seriesMap, _itemAxisProperty.showTickLabels()))
         .axisTitleClass("axis-title.selectable")
         .axisLabelClass("axis-label.selectable")
         .bounds(axisBounds)
         .displayTickLabels(_itemAxisProperty.showTickLabels())
         .displayAxisTitle(_itemAxisProperty.showTitle())
         .displayTicks(_itemAxisProperty.showTicks())
         .displayAxisLine(_itemAxisProperty.showLine())
         .axisTitle(_itemAxisProperty.title())
         .mode(_itemAxisProperty.tickLabelMode())
         .rotateAngle(_itemAxisProperty.tickLabelRotateAngle())
         .allowAutomaticAxisLayoutToChangeOrientation(true)
         .axisColor(_itemAxisProperty.lineColor())
         .tickColor(_itemAxisProperty.tickColor())
         .labelStyle(_itemAxisProperty.tickLabelFont())
         .titleStyle(_itemAxisProperty.titleFont());
      
      _xAxis.call(_xAxisComponent);
      
      axisBounds = new RectStruct(0, 0, chartSize.w/2, chartSize.h);
      Bounds plotArea = _getPlotAreaBounds();
      getOrdinalScale(SCALE_Y).rangeBands(Arrays.asList(plotArea.getTop(), plotArea.getHeight() + plotArea.getTop()), 0, 0);
      _yAxisComponent
         .scale(getOrdinalScale(SCALE_Y))
         .tickFormat(createTickFormatterLambda(_renderData.categoriesMap, _valueAxisProperty.showTickLabels()))
         .axisTitleClass("axis-title.selectable")
         .axisLabelClass("axis-label.selectable")
         .bounds(axisBounds)
         .displayTickLabels(_valueAxisProperty.showTickLabels())
         .displayAxisTitle(_valueAxisProperty.showTitle())
         .displayTicks(_valueAxisProperty.showTicks())
         .displayAxisLine(_valueAxisProperty.showLine())
         .axisTitle(_valueAxisProperty.title())
         .allowAutomaticAxisLayoutToChangeOrientation(true)
         .axisColor(_valueAxisProperty.lineColor())
         .tickColor(_valueAxisProperty.tickColor())
         .labelStyle(_valueAxisProperty.tickLabelFont())
         .titleStyle(_valueAxisProperty.titleFont());
      _yAxis.call(_yAxisComponent);
      
      plotArea = _getPlotAreaBounds();
      getOrdinalScale(SCALE_X).rangeBands(Arrays.asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft()), 0, 0);
      _xAxisComponent.scale(getOrdinalScale(SCALE_X));
      _xAxis.call(_xAxisComponent);
      
      plotArea = _getPlotAreaBounds();
      getOrdinalScale(SCALE_Y).rangeBands(Arrays.asList(plotArea.getTop(), plotArea.getHeight() + plotArea.getTop()), 0, 0);
      _yAxisComponent.scale(getOrdinalScale(SCALE_Y));
      _yAxis.call(_yAxisComponent);
      
      plotArea = _getPlotAreaBounds();
      
      // A top axis is moved down by the plot's top, which equals the x axis height; a bottom axis
      // is moved to the plot height, the bottom edge of the plot area.
      double xAxisTranslate = _xAxisAlignmentTop ? plotArea.getTop() : plotArea.getHeight();
      
      _xAxis.attr("transform", "translate( 0 , " + xAxisTranslate + ")");
      _yAxis.attr("transform", "translate( " + plotArea.getLeft() + ", 0 )");
   }

   /**
    * Small layout applies only with optimizeSize on and the Small category. The item axis is told
    * whether the width is below 260 and the value axis whether the height is below 200, and the
    * small layout drops all padding. Otherwise each side's padding Length is turned into pixels
    * against the surface width or height.
    */
   private void _optimizeVisualizationSize()
   {
      Dimension bounds = getDimension();
      boolean isSmallViz = (Boolean)_properties.getBoolean("optimizeSize").getValue() && _sizeCategory == SizeCategory.Small;
      boolean isSmallHeight = isSmallViz && bounds.getHeight() < SMALL_VISUALIZATION_HEIGHT;
      boolean isSmallWidth = isSmallViz && bounds.getWidth() < SMALL_VISUALIZATION_WIDTH;

      _itemAxisProperty.setSmall(isSmallWidth, isSmallViz);
      _valueAxisProperty.setSmall(isSmallHeight, isSmallViz);

      if (isSmallViz)
      {
         _visualizationPadding = new Rect(0, 0, 0, 0);
      }
      else
      {
         _visualizationPadding = new Rect(
               ((Length)_properties.getLength("visualization.padding.left").getValue()).calculatePx(bounds.width, 10),
               ((Length)_properties.getLength("visualization.padding.top").getValue()).calculatePx(bounds.height, 10),
               ((Length)_properties.getLength("visualization.padding.right").getValue()).calculatePx(bounds.width, 10),
               ((Length)_properties.getLength("visualization.padding.bottom").getValue()).calculatePx(bounds.height, 10)
         );
      }
   }
   
   /**
    * Applies only properties flagged dirty, in the order the property set iterates them.
    * Background fills go straight to the existing rects, while alignment and border values are
    * stored for the layout and square updates that follow in the same render.
    */
   private void _processProperties(IRSRenderInvalidation _invalidation)
   {
      Selector root = getBundleRoot();
      for (IRSValueProperty<?> _property : _properties)
      {
         String key = _property.getName();
         Object value = _property.getValue();
         
         if (_property.isDirty())
         {
            switch (key)
            {
               case "backgroundColor":
                  root.selectAll(".background.chart").style("fill", value.toString());
                  break;
               case "backgroundColor.elements":
                  root.selectAll(".background.elements").style("fill", value.toString());
                  break;
               case "itemAxis.alignment":
                  _xAxisAlignmentTop = value.equals("top");
                  break;
               case "border.width":
                  _borderWidth = ((Length)value).calculatePx(0.0, 10.0);
                  break;
               case "border.color":
                  _borderColor = Rave.rgb(value);
                  break;
            }
         }
      }
      
      // The color range is rebuilt whenever the data changes, which also covers the new color
      // scale that _updateDomain created without a range.
      if (_invalidation.dataChanged() || _heatPalette.isDirty())
      {
         _updateColorScale();
      }
   }
   
   /**
    * Rebuilds the color scale from the palette stops aligned to the color slot's data in a single
    * pass, so stop i's color is range entry i and its value is domain entry i. Does nothing before
    * any data has been processed.
    */
   private void _updateColorScale()
   {
      if (_renderData == null)
         return;
      
      @SuppressWarnings({"rawtypes", "unchecked"})
      List<Object> colorPalette = new ArrayList();
      IRSContDataItem dataItem = _renderData.colorSlot.getDataItem().asCont();
      IRSContStops colorStops = _heatPalette.getColorStops(dataItem);
      
      @SuppressWarnings({ "rawtypes", "unchecked" })
      List<Object> domainStops = (List)colorStops.getAligned().stream().map(_stop -> {
         colorPalette.add(_stop.getColor().toString());
         return _stop.getValue();
      }).collect(Collectors.toList());
      
      LinearScale colorScale = getLinearScale(SCALE_COLOR);
      colorScale.range(colorPalette);
      colorScale.domain(domainStops);
   }

   
   @Override
   protected void _initRaveExtensions()
   {
      RaveAxis.init();
   }

   /**
    * Drops both data references so a later render without new data completes without drawing.
    */
   @Override
   protected void _destroy()
   {
      _currentData = null;
      _renderData = null;
   }

   /**
    * Creates the four scales and two separate axis components, both categorical; the y axis is set
    * to the left here, while the x orientation is set on each _updateAxes from the alignment.
    */
   private void _createScales()
   {
      scale = new HashMap<String, AbstractScale<Object, Object>>();
      scale.put(SCALE_X, Rave.scale.ordinal());
      scale.put(SCALE_Y, Rave.scale.ordinal());
      scale.put(SCALE_COLOR, Rave.scale.linear());
      scale.put(SCALE_SIZE, Rave.scale.linear());
      
      _xAxisComponent = ((RaveAxis)Rave.capabilities.extension("axis")).axisComponentUtil();
      _yAxisComponent = ((RaveAxis)Rave.capabilities.extension("axis")).axisComponentUtil();
      _yAxisComponent.orient("left").isNumericAxis(false);
      
      _xAxisComponent.isNumericAxis(false);
   }

   /**
    * The casts assume the key holds the matching kind of scale; x and y are ordinal and color and
    * size are linear.
    */
   @SuppressWarnings("unchecked")
   private OrdinalScale getOrdinalScale(String _name)
   {
      return (OrdinalScale)scale.get(_name);
   }

   @SuppressWarnings("unchecked")
   private LinearScale getLinearScale(String _name)
   {
      return (LinearScale)scale.get(_name);
   }

   protected static Consumer<Object> createAxisTitleSetterLambda(AxisComponentUtil _axisComponent)
   {
      return _title -> _axisComponent.axisTitle((String)_title);
   }
   
   /**
    * Maps a tick's key to its caption through the given map; when labels are hidden or there is no
    * map, every tick gets empty text.
    */
   protected static ValueFunction<Object, String> createTickFormatterLambda(Map<String, TupleCache> _map, boolean _showLabels)
   {
      if (_showLabels && _map != null)
         return (_context, _data, _index, _groupIndex) -> _map.get(_data).caption;
      else
         return (_context, _data, _index, _groupIndex) -> "";
   }

   /**
    * Translates a cell group to the start of its column and row bands.
    */
   protected static ValueFunction<SceneNode, ?> createCellTransformationLambda(OrdinalScale _xScale, OrdinalScale _yScale)
   {
      return (_context, _data, _index, _groupIndex) ->
      {
         Object dx, dy;
         CrossDataEntry d = (CrossDataEntry)_data;

         // fall back to the first range value when the cell has no column or row
         dx = (d.column != null) ? _xScale.getValue(_context, d.column, _index, _groupIndex) : _xScale.range().get(0);
         dy = (d.row != null) ? _yScale.getValue(_context, d.row, _index, _groupIndex) : _yScale.range().get(0);

         return "translate(" + dx + "," + dy + ")";
      };
   }

   /**
    * Draws heat-mode squares centered in each cell. The size scale maps onto a half-band fraction,
    * fixed at 0.5 when the size domain ends are equal and from 0.05 to 0.5 otherwise. With band
    * 40, a fraction of 0.5 gives x 1 and width 38, and a fraction of 0.05 gives x 19 and width 2.
    * Missing sizes and colors take the first range value.
    */
   protected static RunFunction<Selector> createHeatSquareUpdater(OrdinalScale _xScale, OrdinalScale _yScale, LinearScale _sizeScale, LinearScale _colorScale, Color _borderColor, double _borderWidth)
   {
      return (_selection, _args) ->
      {
         double xRangeBand = _xScale.rangeBand.getValue().doubleValue();
         double yRangeBand = _yScale.rangeBand.getValue().doubleValue();

         if (_sizeScale.domain().get(0).equals(_sizeScale.domain().get(1)))
         {
            // The range is written onto the shared size scale, so it stays in place after this
            // updater returns.
            _sizeScale.range(Arrays.asList(new Object[] { 0.5, 0.5 }));
         }
         else
         {
            _sizeScale.range(Arrays.asList(new Object[] { 0.05, 0.5 }));
         }

         _selection.each((_context, _data, _index, _groupIndex) ->
         {
            HeatDataPointInfo d = (HeatDataPointInfo)_data;
            // The mapped size is stored on the data point so the position and size functions below
            // can reuse it without asking the scale again.
            d._mappedSize = (Double)((d.size != null) ? _sizeScale.getValue(_context, d.size, _index, _groupIndex) : _sizeScale.range().get(0));
         }).attr("x", (_context, _data, _index, _groupIndex) ->
         {
            HeatDataPointInfo d = (HeatDataPointInfo)_data;
            return 1 + (0.5 - d._mappedSize) * xRangeBand;
         }).attr("width", (_context, _data, _index, _groupIndex) ->
         {
            HeatDataPointInfo d = (HeatDataPointInfo)_data;
            return adjustForBorder(2 * d._mappedSize * xRangeBand, DEFAULT_BORDER);
         }).attr("y", (_context, _data, _index, _groupIndex) ->
         {
            HeatDataPointInfo d = (HeatDataPointInfo)_data;
            return 1 + (0.5 - d._mappedSize) * yRangeBand;
         }).attr("stroke-width", createSquareStrokeWidthLambda(_borderWidth)).attr("height", (_context, _data, _index, _groupIndex) ->
         {
            HeatDataPointInfo d = (HeatDataPointInfo)_data;
            return adjustForBorder(2 * d._mappedSize * yRangeBand, DEFAULT_BORDER);
         }).each((_context, _data, _index, _groupIndex) ->
         {
            HeatDataPointInfo d = (HeatDataPointInfo)_data;
            // The color scale returns a color string, which is parsed once here and reused as the
            // fill.
            String color = (String)_colorScale.getValue(_context, d.color, _index, _groupIndex);
            if (color == null)
               color = (String)_colorScale.range().get(0);

            d._mappedColor = Rave.rgb(color);
         }).attr("display", "inline").attr("fill", (_context, _data, _index, _groupIndex) ->
         {
            return ((HeatDataPointInfo)_data)._mappedColor;
         }).attr("stroke", _borderColor).attr("stroke-width", _borderWidth + "px");

         return null;
      };
   }
   
   /**
    * Gives a cell zero or one label: the entry itself only when rendering is not small, the labels
    * fit and the cell has values.
    */
   protected static ValueFunction<Object, ? super Object[]> createOverflowLabelDataLambda(PointRangeData _rangeData, boolean _smallRendering)
   {
      return (_context, _data, _index, _groupIndex) -> 
      {
         CrossDataEntry d = (CrossDataEntry)_data;
         return !_smallRendering && _rangeData.labelsFit() && d.values.length > 0 ? new Object[]{d} : new Object[]{};
      };
   }
   protected static ValueFunction<SceneNode, ?> createOverflowLabelTextLambda(PointRangeData _rangeData)
   {
      return (_context, _data, _index, _groupIndex) ->  _rangeData.overflowLabel((CrossDataEntry)_data);
   }
   protected static ValueFunction<SceneNode, ?> createOverflowLabelXLambda(PointRangeData _rangeData)
   {
      return (_context, _data, _index, _groupIndex) -> _rangeData.textx((CrossDataEntry)_data);
   }
   protected static ValueFunction<SceneNode, ?> createOverflowLabelYLambda(PointRangeData _rangeData)
   {
      return (_context, _data, _index, _groupIndex) -> _rangeData.texty((CrossDataEntry)_data);
   }
   protected static ValueFunction<SceneNode, ?> createOverflowLabelDisplayLambda(PointRangeData _rangeData)
   {
      return (_context, _data, _index, _groupIndex) -> _rangeData.textDisplay((CrossDataEntry)_data);
   }
   /**
    * Label size is the floor of the largest point dimension, raised to at least the minimum label
    * height and capped at 14; for example a max dimension of 9.7 gives 9 px if that is not below
    * the minimum.
    */
   protected static ValueFunction<SceneNode, ?> createTextPixelSizeLambda(PointRangeData _rangeData)
   {
      return (_context, _data, _index, _groupIndex) ->
      {
         double pxSize = Math.min(14, Math.max(Math.floor(_rangeData.maxDimension), PointRangeData.minSquareData.labelHeight));
         return pxSize + "px";
      };
   }
   
   /**
    * Cells are keyed by the cross data entry key, so updates match existing groups to the same row
    * and column pair.
    */
   protected static ValueFunction<Object, Object> createCellKeyLambda()
   {
      return (_context, _data, _index, _groupIndex) -> 
                 {
                   CrossDataEntry dataPointInfo = (CrossDataEntry)_data; 
                   return dataPointInfo.key;
                 };
   }
   
   /**
    * A cell's squares are its entry's values, keyed by each value's point in
    * createSquareDataIndexLambda.
    */
   protected static ValueFunction<Object, ? super Object[]> createSquareDataLambda()
   {
      return (_context, _data, _index, _groupIndex) -> ((CrossDataEntry)_data).values;
   }
   
   protected static ValueFunction<Object, Object> createSquareDataIndexLambda()
   {
      return (_context, _data, _index, _groupIndex) -> ((HeatDataPointInfo)_data).point;
   }
   
   /**
    * Stores each point's fill color and side length. A missing color value takes the first range
    * color. Without a size slot every point uses the range maximum, and the side is the square
    * root of the mapped area.
    */
   protected static CallbackFunction<SceneNode> createSquareColorSizeLambda(LinearScale _sizeScale, LinearScale _colorScale, boolean _useSize)
   {
      return (_context, _data, _index, _groupIndex) ->
      {
         HeatDataPointInfo d = (HeatDataPointInfo)_data;
         d._mappedColor = Rave.rgb(d.color == null ? _colorScale.range().get(0) : _colorScale.getValue(_context, d.color, _index, _groupIndex));

         double mappedArea = (Double)((_useSize) ? _sizeScale.getValue(_context, d.size, _index, _groupIndex) : _sizeScale.range().get(1));
         d._mappedPointSize = Math.sqrt(mappedArea);
      };
   }
   
   /**
    * Positions come from PointRangeData for the point's index, shifted by one pixel like the heat
    * squares.
    */
   protected static ValueFunction<SceneNode, ?> createSquareXcoordinateLambda(PointRangeData rangeData)
   {
      return (_context, _data, _index, _groupIndex) ->  1+(Double)rangeData.x(_data, _index);
   }
   
   /**
    * The stroke uses the same color mapping as the fill, with the first range color for a missing
    * value.
    */
   protected static ValueFunction<SceneNode, ?> createSquareStrokeAttLambda(LinearScale _colorScale)
   {
      return (_context, _data, _index, _groupIndex) ->
      {
         Double color = ((HeatDataPointInfo)_data).color;
         if (color == null)
            return _colorScale.range().get(0);

         return _colorScale.getValue(_context, color, _index, _groupIndex);
      };
   }
   
   protected static ValueFunction<SceneNode, ?> createSquareDisplayAttLambda(PointRangeData rangeData)
   {
      return (_context, _data, _index, _groupIndex) -> rangeData.display(_data, _index);
   }
   
   protected static ValueFunction<? super SceneNode, ?> createSquareDataFillColor()
   {
      return (_context, _data, _index, _groupIndex) -> ((HeatDataPointInfo)_data)._mappedColor;
   }
   
   protected static ValueFunction<SceneNode, ?> createSquareStrokeWidthLambda(double _borderWidth)
   {
      return (_context, _data, _index, _groupIndex) -> _borderWidth + "px";
   }
   
   protected static ValueFunction<SceneNode, ?> createSquareYcoordinateLambda(PointRangeData rangeData)
   {
      return (_context, _data, _index, _groupIndex) ->  (Double)rangeData.y(_data, _index)+1;
   }
   
   protected static ValueFunction<SceneNode, ?> createSquareSizeLambda()
   {
      return (_context, _data, _index, _groupIndex) ->  
      {
         HeatDataPointInfo d = (HeatDataPointInfo)_data;
         return adjustForBorder(d._mappedPointSize, DEFAULT_BORDER);
      };
   }
   
   /**
    * Grid-line position along the line's own axis: band start plus the band width for x lines,
    * band start alone for y lines.
    */
   protected static ValueFunction<SceneNode, ?> createGridlineCoordinateALambda(boolean _xDir, OrdinalScale _scale)
   {
      return (_context, _data, _index, _groupIndex) ->
         {
            Number scaleValue = (Number)_scale.getValue(_context, _data, _index, _groupIndex);
            Number rangeValue = _xDir ? _scale.getRangeBand().getValue() : 0;
            return scaleValue.doubleValue() + rangeValue.doubleValue();
         };
   }
   
   /**
    * Index 0 and 1 of the other scale's extent give the line's two end points, so it spans the
    * whole other axis.
    */
   protected static ValueFunction<SceneNode, ?> createGridlineCoordinateBLambda(OrdinalScale _scale, int _rangeIndex)
   {
      return (_context, _data, _index, _groupIndex) -> _scale.rangeExtent.getValue().get(_rangeIndex);
   }

   /**
    * Reports a continuous encoding for each mapped size or color slot in the first dataset, both
    * built with the heat palette. The list is empty when no data has been set.
    */
   @Override
   public List<IRSEncoding> getEncodings()
   {
      ArrayList<IRSEncoding> encodings = new ArrayList<IRSEncoding>();
      if (_currentData != null)
      {
         IRSDataSet dataset = _currentData.getDataSetAt(0);
         IRSSlot sizeSlot = dataset.getSlot("size");
         IRSSlot colorSlot = dataset.getSlot("color");

         if (sizeSlot != null && sizeSlot.isMapped())
         {
            encodings.add(ContEncoding.fromDataSlot(sizeSlot, "size", 0, RSFormatKind.Label, 
                  null, _heatPalette));
         }
            
         if (colorSlot != null && colorSlot.isMapped())
         {
            encodings.add(ContEncoding.fromDataSlot(colorSlot, "color", 0, RSFormatKind.Label, 
                  null, _heatPalette));
         }
      }
      
      return encodings;
   }

   /**
    * Caption of a slot's data item in label format, or empty text for a null or unmapped slot.
    */
   protected static final DataBoundProperty.ITransform slotLabelCaption = _slot -> { IRSSlot slot = (IRSSlot)_slot; return slot == null || !slot.isMapped() ? "" : slot.getDataItem().combineCaptions(RSFormatKind.Label); };
}
