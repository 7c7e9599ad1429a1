/*
 * Draws a box plot by feeding a Rave bundle from rendering-service data. _init sets up the axis
 * and palette property wrappers, fixes several bundle settings, disables user actions and builds
 * the line and marker decoration controllers. setData binds the first data set's categories, color
 * and values slots. It defines the bundle's key, x, y and color data slots as per-point functions,
 * applies domains and axis formatters, and then loads the points. render refreshes the size
 * category and pushes dirty properties. It then completes at once or asks the bundle to render,
 * and postProcessSceneTree draws decorations afterwards. The slots and data set stored by setData
 * are read later by the caption formatter, the palette, the decorations and the legend encodings.
 */
package com.ibm.vida.vizbundles.rave2bundleboxplot.renderer;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.AxisRole;
import com.ibm.vida.vizbundles.common.CommonUtils;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.groupproperties.AxisProperty;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataSlot;
import com.ibm.vida.vizbundles.common.rendering.decorations.DataItemImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.BoxPlotDecorationsData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.BaseLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataPointMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.FreeMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.PolyFitLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.TrendLineRenderer;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.api.PaletteType;
import com.ibm.vipr.renderingservice.data.IRSCatDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Rave2BundleBoxPlotRenderer extends VidaRaveBundleRenderingServiceBase
{
  // region private constants

  private static final String CATEGORIES_SLOT = "categories";
  private static final String COLOR_SLOT = "color";
  private static final String VALUES_SLOT = "values";
  private static final String KEY_SLOT = "key";

  /**
   * Size thresholds read by _getSizeCategory. A chart is Small when either side is at or below 240
   * by 180, Large only when both sides reach 400 by 300, and Medium otherwise.
   */
  private static final int SMALL_VISUALIZATION_WIDTH = 240;
  private static final int SMALL_VISUALIZATION_HEIGHT = 180;

  private static final int LARGE_VISUALIZATION_WIDTH = 400;
  private static final int LARGE_VISUALIZATION_HEIGHT = 300;

  // endregion

  // region private members

  private   IRSCatPaletteProperty   _colorCatPalette;

  /**
   * Refreshed from the bundle at every render, before the size category is derived from it.
   */
  private Bounds _chartDimensions;
  /**
   * Holds a SizeCategory value. It is compared by reference in _optimizeVisualizationSize and
   * appended to the bundle's CSS class.
   */
  private Object _sizeCategory;

  /**
   * First data set from the last non-null setData. It stays null until then, and _setPalette and
   * _applyDomains return early while it is null.
   */
  private IRSDataSet _dataSet;

  private IRSSlot _categoriesSlot;
  private IRSSlot _colorSlot;
  private IRSSlot _valuesSlot;

  private AxisScaleProperty _valueAxisScaleProperty = null;

  private IRSDataContext _dataContext;

  private LineDecorationsController _lineDecorations;
  private MarkerDecorationsController _markerDecorations;

  private IRSHostAPI _hostApi;

  private AxisProperty _itemAxisProperty;
  private AxisProperty _valueAxisProperty;

  /**
   * Passes the Rave library bundle name, the renderer name and its stylesheet to the base class.
   */
  public Rave2BundleBoxPlotRenderer()
  {
    super("rave-library-boxplot", null, "Rave2BundleBoxPlotRenderer", "Rave2BundleBoxPlotRenderer.css");
  }

  // region overriden methods

  @Override
  public void _init(
       IRSInitializationParameters _params,
       IRSHostAPI _hostApi,
       Map<String, Object> _resources)
  {
    // Stored before _initDecorations runs, because both decoration controllers are built with this
    // host API.
    this._hostApi = _hostApi;

    // The axis wrappers read properties under the "itemAxis" and "valueAxis" prefixes; their data
    // slots are attached later in setData.
    _itemAxisProperty = new AxisProperty("itemAxis", _properties);
    _valueAxisProperty = new AxisProperty("valueAxis", _properties);

    // scale properties of the value axis
    _valueAxisScaleProperty = new AxisScaleProperty("valueAxis", _properties);

    // Applied to the bundle in _processProperties whenever this palette property is dirty.
    _colorCatPalette = _properties.getCatPalette("colors.color");

    _dataContext = _params.getDataContext();

    // disable legend
    raveBundle.setProperty("legend.display", false);

    // Fixed defaults: no animation, a nice y scale and no layout padding. Later, dirty properties
    // may overwrite effect.duration, and _applyDomains overwrites axis.y.scale.nice from the scale
    // property.
    raveBundle.setProperty("effect.duration", 0);
    raveBundle.setProperty("effect.name", "none");
    raveBundle.setProperty("axis.y.scale.nice", true);
    raveBundle.setProperty("layout.padding", "0");

    // disable user interaction
    raveBundle.disableAction("highlight");
    raveBundle.disableAction("unhighlight");
    raveBundle.disableAction("toggleSelect");
    raveBundle.disableAction("zoom");

    // Initial size only; render reads it again on every call.
    _chartDimensions = this.raveBundle.getSize();

    // Runs last because the decoration controllers need _hostApi, which is set above.
    _initDecorations();
  }

  /***
   * Register decoration components
   */
  protected void _initDecorations()
  {
    // Suppliers are passed instead of values, so the renderers see the current data set, bundle
    // and properties when they draw. The bounding box of the elements background is measured from
    // the scene on each call.
    BoxPlotDecorationsData decorationsData = new BoxPlotDecorationsData(
      () -> _dataSet,
      () -> raveBundle,
      () -> _properties,
      () -> Rave.util.getBBox(raveBundle.getItemsByCssSelector(".background.elements").node()));

    // register line renderers
    LineRenderersImpl lineRenderers = new LineRenderersImpl(
      new BaseLineRenderer(decorationsData),
      new TrendLineRenderer(decorationsData),
      new PolyFitLineRenderer(decorationsData));

    // register line decorations
    _lineDecorations = new LineDecorationsController(lineRenderers, _hostApi);
    // Base lines and trend lines are tied to the categories and values slots; the marker
    // controller gets no slot registration here.
    _lineDecorations.registerSlots(Decoration.baseLines, Arrays.asList(CATEGORIES_SLOT, VALUES_SLOT));
    _lineDecorations.registerSlots(Decoration.trendLines, Arrays.asList(CATEGORIES_SLOT, VALUES_SLOT));

    // register markerRenderers
    MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(
      new DataMarkerRenderer(decorationsData),
      new FreeMarkerRenderer(decorationsData),
      new DataPointMarkerRenderer(decorationsData));

    // register marker decorations
    _markerDecorations = new MarkerDecorationsController(markerRenderers, _hostApi);
  }

  @Override
  public void setData( IRenderingServiceData _data)
  {
    // Null input is ignored, so the previous data set, slots and bundle data stay in place.
    if (_data == null)
      return;

    List<IRSDataPoint> data = new ArrayList<>();

    Rave2BundleDataModel dataModel = this.raveBundle.getDataModel();

    // Only the first data set is used; any further data sets are ignored.
    this._dataSet = _data.getDataSetAt(0);

    this._categoriesSlot = this._dataSet.getSlot(CATEGORIES_SLOT);
    this._colorSlot = this._dataSet.getSlot(COLOR_SLOT);
    this._valuesSlot = this._dataSet.getSlot(VALUES_SLOT);

    data = this._dataSet.getDataPoints();

    this._itemAxisProperty.setSlot(_categoriesSlot);
    this._valueAxisProperty.setSlot(_valuesSlot);

    this.raveBundle.setProperty("effect.name", "none");

    // Each bundle slot gets a function evaluated per data point. The key comes from the shared key
    // function, x from the category tuple key, y from the continuous value and color from the
    // color tuple key.
    dataModel.setDataSlot("data", KEY_SLOT, "string", Rave2Common.createKeyFn(null));
    dataModel.setDataSlot("data", "x", "string", this.createCatKeyFn(CATEGORIES_SLOT));
    dataModel.setDataSlot("data", "y", "numeric", this.createValueFn());
    dataModel.setDataSlot("data", "color", "string", this.createCatKeyFn(COLOR_SLOT));

    // The scale state is adjusted first because the value tick formatter reads this scale
    // property's logarithmic flag. Domains and formatters are all configured before the points
    // reach the data model.
    adjustValueAxisScalePropertyState();

    _updateCustomFormatting();

    this._applyDomains();
    dataModel.setData("data", data);
  }

  /**
   * Reads each point's entry in the values slot as a continuous value, which becomes the box
   * plot's y.
   */
  private SingleValueFunction<Object, Object> createValueFn()
  {
    return new SingleValueFunction<Object, Object>()
    {
      public Object getValue(Object _data)
      {
        IRSDataPoint dataPoint = (IRSDataPoint) _data;
        return dataPoint.get(VALUES_SLOT).asCont().getValue();
      }
    };
  }

  /**
   * Returns the key of the point's tuple in the named slot. createCatDomain builds domains from
   * the same tuple keys, so each point lines up with a domain entry.
   */
  private SingleValueFunction<Object, Object> createCatKeyFn(String _slotName)
  {
    return new SingleValueFunction<Object, Object>()
    {
      public Object getValue(Object _data)
      {
        IRSDataPoint dataPoint = (IRSDataPoint) _data;
        return dataPoint.get(_slotName).asCat().getKey();
      }
    };
  }

  /**
   * Creates the tuple caption formatter function.
   *
   * @return {Function} - formatter function
   * @private
   */
  private CustomFormatter _createTupleCaptionFormatter()
  {
    return new CustomFormatter()
    {
      public String getValue(
           Object _context,
           Object _key,
           int _index,
           int _groupIndex,
           CustomFormatInfo _info,
           boolean _simplified
      )
      {
        // The bottom axis passes category keys, which are mapped back to their tuple to get the
        // label caption. A key with no matching tuple yields an empty label.
        IRSTuple tuple = Rave2Common.findTuple(_categoriesSlot, _key);

        if (tuple != null)
        {
          return tuple.getCaption(RSFormatKind.Label);
        }
        else
        {
          return "";
        }
      }
    };
  }

  /**
   * Only the five value-axis scale keys trigger work here: they re-derive the scale property state
   * from the current value domain. Other keys need no action in this method.
   */
  @Override
  public void setProperty(String _key, Object _value)
  {
    switch (_key)
    {
      case "valueAxis.zeroOrigin":
      case "valueAxis.logarithmic":
      case "valueAxis.niceScaling":
      case "valueAxis.minValue":
      case "valueAxis.maxValue":
        adjustValueAxisScalePropertyState();
        break;
    }
  }

  // update the state of the value axis scale properties (zero origin, nice scaling, ...)
  private void adjustValueAxisScalePropertyState()
  {
    // The domain is null while no values slot is bound; true is always passed as the first
    // argument.
    IRSContDomain domain = (_valuesSlot ==null) ? null : _valuesSlot.getDataItem().asCont().getDomain();

    this._valueAxisScaleProperty.adjustPropertyState(true, domain);
  }

  private void _updateCustomFormatting()
  {
    // Without a values slot, no formatters are installed and any earlier ones stay on the bundle.
    if (_valuesSlot == null)
      return;

    // The left axis carries the values, formatted from the slot's data items and the logarithmic
    // flag. The bottom axis carries categories, shown by their captions.
    CustomFormatter valueFormatter = CommonUtils.tickFormat(_valuesSlot.getDataItems(),
      _valueAxisScaleProperty.logarithmic());

    this.raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.left, valueFormatter);
    this.raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.bottom, this._createTupleCaptionFormatter());
  }

  @Override
  public IRSPropertyApi getPropertyApi()
  {
    // A fresh property API instance is returned on each call.
    return new Rave2BundleBoxPlotPropertyApi();
  }

  @Override
  public void render( IRSRenderInvalidation _invalidation,
                      IRSRenderNotification _notification)
  {
    // Size and size category are refreshed first because _processProperties, through
    // _optimizeVisualizationSize, reads both.
    this._chartDimensions = this.raveBundle.getSize();
    this._sizeCategory = this._getSizeCategory();

    // Properties are pushed even when there is no data, so the bundle settings stay current for
    // the next render.
    _processProperties(_invalidation);

    // With no data loaded, rendering completes immediately with a "no data" message.
    if (!raveBundle.getDataModel().hasData())
    {
      _notification.complete("no data", null);
      return;
    }
    // avoid redraw if nothing was changed
    if (!_invalidation.dataChanged()
      && !_invalidation.sizeChanged()
      && !_invalidation.propertiesChanged()
      && !_invalidation.decorationsChanged())
    {
      // When data, size, properties and decorations are all unchanged, the scene is left as is and
      // completion is reported at once.
      _notification.complete();
    }
    else
    {
      this.raveBundle.render(_properties, _notification);
    }
  }

  @Override
  protected void postProcessSceneTree(RenderCompleteCallback _notification) throws Exception
  {
    // Lowers the fill opacity of every shape matching the element-shape class to 0.9.
    Rave.selectAll(".element-shape").style("fill-opacity", "0.9");

    // Decorations are drawn into the chart group, and completion is reported only after both
    // controllers have updated.
    Selector chart = raveBundle.getItemsByCssSelector("g.chart");

    _lineDecorations.update(chart, this.createDecorationData());
    _markerDecorations.update(chart, _dataSet);
    _notification.renderComplete();
  }

  private DataItemImpl[] createDecorationData()
  {
    // Two entries: x pairs categories with values, and y pairs values with categories. The same
    // array serves drawing and legend encodings.
    DataItemImpl[] decorationData = new DataItemImpl[2];

    decorationData[0] = new DataItemImpl("x", this._categoriesSlot, this._valuesSlot);
    decorationData[1] = new DataItemImpl("y", this._valuesSlot, this._categoriesSlot);

    return decorationData;
  }

  // endregion

  // region private methods

  private Object  _getSizeCategory()
  {
    // Example: a 300 by 200 chart is not Small (300 > 240 and 200 > 180) and not Large (300 <
    // 400), so it is Medium. A 240 by 500 chart is Small because the width test uses <=.
    if (_chartDimensions.getWidth() <= SMALL_VISUALIZATION_WIDTH
      || _chartDimensions.getHeight() <= SMALL_VISUALIZATION_HEIGHT)
    {
      return SizeCategory.Small;
    }
    else if (_chartDimensions.getWidth() >= LARGE_VISUALIZATION_WIDTH
      && _chartDimensions.getHeight() >= LARGE_VISUALIZATION_HEIGHT)
    {
      return SizeCategory.Large;
    }
    else
    {
      return SizeCategory.Medium;
    }
  }

  private void _processProperties(IRSRenderInvalidation _invalidation)
  {
    // Only dirty properties are forwarded. Colors go through colorToString, stroke widths and box
    // size through toString, and the rest pass unchanged. Keys not listed are ignored.
    for (IRSValueProperty<?> _property : _properties)
    {
      String  key = _property.getName();
      Object  value = _property.getValue();

      if (_property.isDirty())
      {
        switch (key)
        {
          // outer background
          case "backgroundColor":
            this.raveBundle.setProperty("background.chart.color", Rave2Common.colorToString(value));
            break;
          case "backgroundColor.elements":
            this.raveBundle.setProperty("background.elements.color", Rave2Common.colorToString(value));
            break;
          case "data.handling":
            this.raveBundle.setProperty("data.handling", value);
            break;
          case "effect.duration":
            this.raveBundle.setProperty("effect.duration", value);
            break;
          case "boxplot.mean.style.stroke":
            this.raveBundle.setProperty("boxplot.mean.style.stroke", Rave2Common.colorToString(value));
            break;
          case "boxplot.mean.style.stroke-width":
            this.raveBundle.setProperty("boxplot.mean.style.stroke-width", value.toString());
            break;
          case "boxplot.median.style.stroke":
            this.raveBundle.setProperty("boxplot.median.style.stroke", Rave2Common.colorToString(value));
            break;
          case "boxplot.median.style.stroke-width":
            this.raveBundle.setProperty("boxplot.median.style.stroke-width", value.toString());
            break;
          case "boxplot.style.fill":
            this.raveBundle.setProperty("boxplot.style.fill", Rave2Common.colorToString(value));
            break;
          case "boxplot.style.stroke":
            this.raveBundle.setProperty("boxplot.style.stroke", Rave2Common.colorToString(value));
            break;
          case "boxplot.style.stroke-width":
            this.raveBundle.setProperty("boxplot.style.stroke-width", value.toString());
            break;
          case "boxplot.whisker.style.stroke":
            this.raveBundle.setProperty("boxplot.whisker.style.stroke", Rave2Common.colorToString(value));
            break;
          case "boxplot.whisker.style.stroke-width":
            this.raveBundle.setProperty("boxplot.whisker.style.stroke-width", value.toString());
            break;
          case "boxplot.outlier.style.fill":
            this.raveBundle.setProperty("boxplot.outlier.style.fill", Rave2Common.colorToString(value));
            break;
          case "boxplot.outlier.style.stroke":
            this.raveBundle.setProperty("boxplot.outlier.style.stroke", Rave2Common.colorToString(value));
            break;
          case "boxplot.outlier.style.stroke-width":
            this.raveBundle.setProperty("boxplot.outlier.style.stroke-width", value.toString());
            break;
          case "boxplot.extremum.style.fill":
            this.raveBundle.setProperty("boxplot.extremum.style.fill", Rave2Common.colorToString(value));
            break;
          case "boxplot.extremum.style.stroke":
            this.raveBundle.setProperty("boxplot.extremum.style.stroke", Rave2Common.colorToString(value));
            break;
          case "boxplot.extremum.style.stroke-width":
            this.raveBundle.setProperty("boxplot.extremum.style.stroke-width", value.toString());
            break;
          case "boxplot.applysize":
            this.raveBundle.setProperty("boxplot.applysize", value);
            break;
          case "boxplot.size":
            this.raveBundle.setProperty("boxplot.size", value.toString());
            break;

        }
      }
    }

    // palettes

    if (this._colorCatPalette.isDirty())
      this._setPalette(this._colorCatPalette, PaletteType.Cat);

    // The palette is rebuilt only when it is dirty. Size optimisation, axis mapping and formatting
    // rerun on data, size or property changes, but not on decoration-only changes.
    if (_invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged())
    {
      // Runs before the axis properties are mapped, so the small flags it sets on them are already
      // in place when the bundle reads them.
      this._optimizeVisualizationSize();

      raveBundle.mapAxisScaleProperties(AxisRole.Y1, _valueAxisScaleProperty);
      raveBundle.mapAxisProperties(AxisRole.X1, _itemAxisProperty);
      raveBundle.mapAxisProperties(AxisRole.Y1, _valueAxisProperty);

      this._updateCustomFormatting();
    }
  }

  private void _setPalette(IRSPaletteProperty _palette, PaletteType _paletteType)
  {
    List<IRSColor> colorValues = new ArrayList<>();

    if (this._dataSet == null)
      return;

    // The palette names its own slot. One color is produced per tuple in tuple order, so color i
    // belongs to the slot's tuple i.
    IRSSlot   dataSlot = this._dataSet.getSlot(_palette.getSlot());

    // When the slot is missing, has no items or its first item is null, the palette is created
    // with an empty color list.
    IRSCatDataItem  dataItem = ((dataSlot != null)
            && (dataSlot.getDataItemCount() != 0)
            && (dataSlot.getDataItem(0) != null) ? dataSlot.getDataItem().asCat() : null);

    if (null != dataItem)
    {
      List<IRSTuple> tuples = dataItem.getTuples();

      for (IRSTuple tuple : tuples)
        colorValues.add(((IRSCatPaletteProperty)_palette).getColor(tuple));
    }

    // Adding the bundle's unique id gives each bundle instance its own palette name.
    String uniquePaletteId = "vida.colorpalette.rave2bundleboxplot." + getUniqueBundleId();


    this.raveBundle.createCatPalette(uniquePaletteId, colorValues);
    this.raveBundle.setProperty("color.palette", uniquePaletteId);
  }

  private void _optimizeVisualizationSize()
  {
    // Small needs both optimizeSize on and the Small category. The per-side flags use strict <,
    // unlike the <= of the category. Example: at 240 by 500, small is true, but smallWidth (240 <
    // 240) and smallHeight are both false.
    boolean small = ((Boolean) _properties.getBoolean("optimizeSize").getValue()
      && (Object) this._sizeCategory == SizeCategory.Small);
    boolean smallHeight = (small && this._chartDimensions.getHeight() < SMALL_VISUALIZATION_HEIGHT);
    boolean smallWidth = (small && this._chartDimensions.getWidth() < SMALL_VISUALIZATION_WIDTH);

    // The item axis gets the width flag and the value axis gets the height flag, matching the
    // horizontal categories and vertical values.
    this._itemAxisProperty.setSmall(smallWidth, small);

    this._valueAxisProperty.setSmall(smallHeight, small);
    this._valueAxisScaleProperty.setSmall(smallHeight);

    // The mean line width comes from its property, except in small mode where it is forced to 1px.
    Length meanWidth = (Length)_properties.getLength("boxplot.mean.style.stroke-width").getValue();

    if (small) {
      this.raveBundle.setProperty("layout.chart.padding.left", "0");
      this.raveBundle.setProperty("layout.chart.padding.right", "0");
      this.raveBundle.setProperty("layout.chart.padding.top", "0");
      this.raveBundle.setProperty("layout.chart.padding.bottom", "0");
      meanWidth = Length.parse("1px");
    } else {
      // Outside small mode, chart padding follows the four visualization.padding properties as
      // strings.
      this.raveBundle.setProperty("layout.chart.padding.left", _properties.get("visualization.padding.left").getValue().toString());
      this.raveBundle.setProperty("layout.chart.padding.right", _properties.get("visualization.padding.right").getValue().toString());
      this.raveBundle.setProperty("layout.chart.padding.top", _properties.get("visualization.padding.top").getValue().toString());
      this.raveBundle.setProperty("layout.chart.padding.bottom", _properties.get("visualization.padding.bottom").getValue().toString());
    }

    // The class combines the renderer name with the size category, so the stylesheet can style
    // each size.
    this.raveBundle.setAttribute("class", "Rave2BundleBoxPlotRenderer " + this._sizeCategory);
    // This is set on every pass and replaces the mean stroke width that _processProperties
    // forwarded earlier in the same call.
    this.raveBundle.setProperty("boxplot.mean.style.stroke-width", meanWidth);
  }

  private void _applyDomains()
  {
    if (this._dataSet == null)
      return;

    Rave2BundleDataSlot   dataSlot;

    Rave2BundleDataModel  dataModel = this.raveBundle.getDataModel();

    dataSlot = dataModel.getDataSlot("data", "x");

    // The x domain lists category tuple keys in tuple order, which fixes the order of the boxes
    // along the item axis.
    if ((dataSlot != null) && this._categoriesSlot.isMapped())
      dataSlot.setCategoricalDomain(this.createCatDomain(this._categoriesSlot));

    dataSlot = dataModel.getDataSlot("data", "color");

    if ((dataSlot != null) && this._colorSlot.isMapped())
      dataSlot.setCategoricalDomain(this.createCatDomain(this._colorSlot));

    dataSlot = dataModel.getDataSlot("data", "y");

    // The y domain is the continuous domain of the values data item.
    if ((dataSlot != null) && this._valuesSlot.isMapped())
    {
      IRSContDomain domain = this._valuesSlot.getDataItem().asCont().getDomain();

      // map value domain to rave slot
      dataSlot.setDomain(domain);
    }

    // update RAVE zero and nice scale from our scale properties
    this.raveBundle.setProperty("axis.y.scale.includeZero", this._valueAxisScaleProperty.zeroOrigin());
    // Zero inclusion and nice scaling follow the scale property, replacing the nice-scale default
    // set in _init.
    this.raveBundle.setProperty("axis.y.scale.nice", this._valueAxisScaleProperty.niceScale());
  }

  private List<Object> createCatDomain(IRSSlot _slot)
  {
    // Keys are taken in tuple order and have the same form as those produced by createCatKeyFn.
    return _slot.getDataItem().asCat().getTuples().stream().map(
      _tuple -> _tuple.asCat().getKey()).collect(Collectors.toList());
  }

  // endregion

  //  region rendering service API

  @Override
  public List<IRSEncoding> getEncodings()
  {
    List<IRSEncoding> encodings = new ArrayList<>();

    // A color legend is added only when the color slot is mapped.
    if ((_colorSlot != null) && _colorSlot.isMapped())
      encodings.add(CatEncoding.fromDataSlot(_colorSlot, COLOR_SLOT, 0, RSFormatKind.Label, _colorCatPalette, _dataContext, null));

    // Line and marker entries are merged into the line list, and a single Annotations encoding is
    // added only when at least one entry exists.
    List<IRSCatEncodingEntry> lineEntries = _lineDecorations.getEncodingEntries(this.createDecorationData());
    List<IRSCatEncodingEntry> markerEntries = _markerDecorations.getEncodingEntries(_dataSet);

    if(!lineEntries.isEmpty() || !markerEntries.isEmpty()){
      lineEntries.addAll(markerEntries);
    

      CatEncoding lineDecorationsEncoding = new CatEncoding(null, "annotations", "Annotations", null, null, lineEntries);
      encodings.add(lineDecorationsEncoding);
    }

    return encodings;
  }

  @Override
  public List<IRSCapability> getCapabilities()
  {
    ArrayList<IRSCapability> capabilities = new ArrayList<>();

    // Data limits: 500 categories, 200 colors and 500 keys.
    capabilities.add(Capability.limit(CATEGORIES_SLOT, 500));
    capabilities.add(Capability.limit(COLOR_SLOT,      200));
    capabilities.add(Capability.limit(KEY_SLOT,        500));

    return capabilities;
  }

  @Override
  public IInteractivity getInteractivity()
  {
    // Null is returned, so this renderer offers no interactivity object.
    return null;
  }

  // endregion
}
