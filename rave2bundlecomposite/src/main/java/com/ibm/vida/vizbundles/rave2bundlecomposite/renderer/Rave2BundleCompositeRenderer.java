/*
 * Draws a combined chart through a Rave bundle: categories go on the shared item axis, column
 * values on the primary value axis (y) and line values on the secondary axis (y2). The host calls
 * _init first, which builds the data-bound axis titles, fixed bundle settings and decoration
 * controllers. setData then binds the three slots into the bundle's data model, applies their
 * domains and loads the data points. Each render measures the chart, pushes dirty properties into
 * the bundle and either asks the bundle to render or completes at once. postProcessSceneTree then
 * draws line and marker decorations on the finished scene, reading the same data set, slots and
 * properties that the other methods share.
 */
package com.ibm.vida.vizbundles.rave2bundlecomposite.renderer;

import com.ibm.vida.rave.bundles.components.IntervalDataUtilities;
import com.ibm.vida.rave.bundles.data.PointDataUtilities;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.DataBoundProperty;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vida.vizbundles.common.rendering.decorations.DataItemImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.CompositeDecorationsData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.CompositeBaseLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.FreeMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.PolyFitLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.TrendLineRenderer;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSColorProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;
import com.ibm.vipr.renderingservice.util.CatEncodingEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * _init fills most fields and setData fills the data set and slots, so render, getEncodings and
 * postProcessSceneTree depend on _init having run first.
 */
@SuppressWarnings("nls")
public class Rave2BundleCompositeRenderer extends VidaRaveBundleRenderingServiceBase {

  /** Slot names in the data set */
  private static final String CATEGORIES_SLOT = "categories";
  /**
   * These names are used both to fetch slots from the data set and as keys into each data point in
   * the value label formatter.
   */
  private static final String COLUMN_VALUE_SLOT = "columnValue";
  private static final String LINE_VALUE_SLOT = "lineValue";

  /**
   * getCapabilities reports both limits, so the category slot and the data are each capped at
   * 1000.
   */
  private static final Capability CAPABILITY_CATSIZE = Capability.limit(CATEGORIES_SLOT, 1000);
  private static final Capability CAPABILITY_DATASIZE = Capability.limit("data", 1000);

  /**
   * Width and height limits in the units of raveBundle.getSize, used by _getSizeCategory to pick
   * Small, Medium or Large and by _optimizeVisualizationSize to hide axis labels.
   */
  private static final int SMALL_VISUALIZATION_WIDTH = 240;
  private static final int SMALL_VISUALIZATION_HEIGHT = 180;
  private static final int LARGE_VISUALIZATION_WIDTH = 400;
  private static final int LARGE_VISUALIZATION_HEIGHT = 300;

  /**
   * Both fonts set only a size and are used as the base that Font.merge combines with each user
   * font property; the smaller one is used only in optimized small mode.
   */
  private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);
  private static final Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);

  /**
   * Set once in _init; _processProperties iterates over it and most other methods read current
   * values from it.
   */
  private IRSProperties _properties;
  /**
   * The first data set passed to setData; null until then, which _applyDomains and
   * _updateCustomFormatting check before doing any work.
   */
  private IRSDataSet _dataSet = null;
  /**
   * The property objects are kept rather than their values, so _updateEncodings and _setPalette
   * always read the current colours.
   */
  private IRSColorProperty _columnColor, _lineColor;

  /**
   * Fetched in setData; they stay null before the first data arrives, which _updateEncodings
   * guards against.
   */
  private IRSSlot _categoriesSlot, _columnValueSlot, _lineValueSlot;

  /**
   * Each title starts from a user string property; setData gives it a slot, and render calls
   * update, whose callback writes to the matching bundle axis title.
   */
  private DataBoundProperty _itemAxisTitle, _valueAxisColumnTitle, _valueAxisLineTitle;

  /**
   * Recomputed at the start of every render, before _processProperties reads it to choose
   * small-mode settings.
   */
  private SizeCategory _sizeCategory;

  /**
   * First read in _init and refreshed at the start of every render, so size decisions use the
   * current bundle size.
   */
  private Bounds _chartDimensions;

  /** Color encoding for common series */
  private List<IRSEncoding> _encodings;

  /**
   * Created in _initDecorations; it supplies the line annotation legend entries and draws the
   * lines after each render.
   */
  private LineDecorationsController _lineDecorations;

  /**
   * Created in _initDecorations; it works from the whole data set rather than per-axis items.
   */
  private MarkerDecorationsController _markerDecorations;
  /**
   * Kept so that _initDecorations can pass it to both decoration controllers.
   */
  private IRSHostAPI _hostApi;

  /**
   * Turns a slot into the Label-format caption of its data item for the data-bound axis titles;
   * any input that is not a slot yields an empty string.
   */
  private static DataBoundProperty.ITransform slotLabelCaption = new DataBoundProperty.ITransform() {

    @Override
    public Object transform(Object _slot)
    {
      if (_slot != null && _slot instanceof IRSSlot)
      {
        IRSSlot slot = (IRSSlot) _slot;
        // Checked before reading the data item, so an unmapped slot never reaches combineCaptions.
        if (!slot.isMapped())
          return false;
        return slot.getDataItem().combineCaptions(RSFormatKind.Label);
      }
      return "";
    }
  };

  /**
   * Default constructor.
   */
  public Rave2BundleCompositeRenderer()
  {
    // Passes the library name, renderer name and stylesheet to the base class, which supplies the
    // raveBundle used throughout this class.
    super("rave-library-composite", null, "Rave2BundleCompositeRenderer", "rave2bundlecomposite.css");
  }

  @Override
  public IRSPropertyApi getPropertyApi()
  {
    // A new property API object is returned on every call.
    return new Rave2CompositePropertyApi();
  }

  @Override
  public void _init(final IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources)
  {
    _properties = _params.getProperties();
    this._hostApi = _hostApi;
    // Item axis title maps to the bundle's x axis title; slotLabelCaption derives the text from
    // the categories slot bound later in setData.
    _itemAxisTitle = new DataBoundProperty(_properties.getString("itemAxis.title"), (_value) -> {
      raveBundle.setProperty("axis.x.title.text", _value);
    }, slotLabelCaption);

    // Column value title maps to the primary y axis.
    _valueAxisColumnTitle = new DataBoundProperty(_properties.getString("valueAxis.column.title"),
        (_value) -> {
          raveBundle.setProperty("axis.y.title.text", _value);
        }, slotLabelCaption);

    // Line value title maps to the secondary y2 axis.
    _valueAxisLineTitle = new DataBoundProperty(_properties.getString("valueAxis.line.title"), (_value) -> {
      raveBundle.setProperty("axis.y2.title.text", _value);
    }, slotLabelCaption);

    // Colour properties are read again whenever encodings or palettes are built, so later changes
    // take effect.
    _lineColor = _properties.getColor("color.line");
    _columnColor = _properties.getColor("color.column");

    // Hide all legend
    raveBundle.setProperty("legend.column.display", false);
    raveBundle.setProperty("legend.line.display", false);

    // Starts unsorted; _processProperties overrides it from the "sortX" property only when that
    // property is dirty.
    raveBundle.setProperty("sortX", false);

    // Set basic properties
    raveBundle.setProperty("zoom", "x");
    // Nice scales start on for all three axes; _applyDomains later turns y and y2 off whenever
    // either value slot has an explicit domain.
    raveBundle.setProperty("axis.y.scale.nice", true);
    raveBundle.setProperty("axis.y2.scale.nice", true);
    raveBundle.setProperty("axis.x.scale.nice", true);
    // Taken from the property now and written again by _processProperties whenever that property
    // changes.
    raveBundle.setProperty("effect.duration", _properties.getNumber("effect.duration"));
    raveBundle.setProperty("effect.name", "none");
    raveBundle.setProperty("alignAxes", true);
    raveBundle.setProperty("labelResolution", "Drop Labels");
    raveBundle.setProperty("legend.display", false);
    // Overall layout padding is zeroed here; the chart padding is set on every render by
    // _optimizeVisualizationSize, from user values or zero in small mode.
    raveBundle.setProperty("layout.padding", "0");

    // Disable interactions
    raveBundle.disableAction("highlight");
    // Together with the highlight action disabled above, these turn off the bundle's built-in
    // actions; getInteractivity also returns null.
    raveBundle.disableAction("unhighlight");
    raveBundle.disableAction("toggleSelect");
    raveBundle.disableAction("zoom");
    raveBundle.disableAction("deselectAll");

    // Get chart dimensions initially
    _chartDimensions = raveBundle.getSize();

    // Runs last because the decoration controllers need _hostApi, and the data holder's suppliers
    // read _properties and raveBundle.
    _initDecorations();
  }

  /**
   * The suppliers make each renderer read _dataSet, raveBundle, _properties and the background
   * bounding box at drawing time, not at construction, so later setData calls are seen. Protected,
   * so subclasses can override it.
   */
  protected void _initDecorations()
  {
    // Configure common decorations across all vizbundle types
    CompositeDecorationsData decorationsData = new CompositeDecorationsData(() -> _dataSet, () -> raveBundle,
        () -> _properties, () -> Rave.util.getBBox(raveBundle.getItemsByCssSelector(".background.elements").node()),
        DEFAULT_FONT);

    // Base, trend and polynomial-fit line renderers all share the same decorations data.
    LineRenderersImpl lineRenderers = new LineRenderersImpl(new CompositeBaseLineRenderer(decorationsData),
        new TrendLineRenderer(decorationsData), new PolyFitLineRenderer(decorationsData));

    // Only base lines and trend lines are registered with slots here; each may use any of the
    // three slots.
    _lineDecorations = new LineDecorationsController(lineRenderers, _hostApi);
    _lineDecorations.registerSlots(Decoration.baseLines, Arrays.asList(CATEGORIES_SLOT, COLUMN_VALUE_SLOT, LINE_VALUE_SLOT));
    _lineDecorations.registerSlots(Decoration.trendLines, Arrays.asList(CATEGORIES_SLOT, COLUMN_VALUE_SLOT, LINE_VALUE_SLOT));

    // Marker renderers for data markers and free markers share the same decorations data.
    MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(new DataMarkerRenderer(decorationsData),
        new FreeMarkerRenderer(decorationsData));

    // No slot registration is done for markers; their entries and drawing take the whole data set.
    _markerDecorations = new MarkerDecorationsController(markerRenderers, _hostApi);
  }

  /**
   * Nothing is written to the bundle here; bundle updates happen in _processProperties during
   * render. The switch only adjusts which dependent properties are active and refreshes the
   * encodings when the symbol changes.
   */
  @Override
  public void setProperty(String _name, Object _value)
  {
    // Toggle the properties that depend on the changed one
    switch (_name)
    {
      // Turning value labels off deactivates the contrast colour and shadow options; the cast
      // requires a Boolean value.
      case "valueLabels.visible":
        _properties.get("contrast.label.color").setActive((boolean) _value);
        _properties.get("label.shadow").setActive((boolean) _value);
        break;
      // The tick-label layout mode only applies while bars are vertical.
      case "bar.direction.vertical":
        _properties.get("itemAxis.ticks.labels.layoutMode").setActive((boolean) _value);
        break;
      // The symbol is part of the line series legend entry, so the encodings are rebuilt.
      case "lineWithPoints.symbol":
        _updateEncodings();
        break;
    }
  }

  /**
   * Order matters: slots, then data model slots, titles and domains, then data, then encodings. A
   * null argument leaves all earlier state unchanged.
   */
  @Override
  public void setData(IRenderingServiceData _data)
  {
    if (_data == null)
      return;

    // Only the first data set is used.
    this._dataSet = _data.getDataSetAt(0);

    // Fetch slots which will be shared between two chart types
    this._categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
    this._columnValueSlot = _dataSet.getSlot(COLUMN_VALUE_SLOT);
    this._lineValueSlot = _dataSet.getSlot(LINE_VALUE_SLOT);

    // The cast requires the bundle's data model to be a Rave2BundleDataModel.
    Rave2BundleDataModel dataModel = (Rave2BundleDataModel) raveBundle.getDataModel();

    // Re-create the computed properties
    String columnTitle = _columnValueSlot.getDataItem().combineCaptions(RSFormatKind.Label);
    // Each series' caption becomes its single static colour key, matching the one-colour palettes
    // built in _setPalette.
    String lineTitle = _lineValueSlot.getDataItem().combineCaptions(RSFormatKind.Label);

    // Re-create the slots
    dataModel.setDataSlot("column", "key", "string", Rave2Common.createKeyFn(null));
    // Both series take x from the same categories slot, so columns and line points share category
    // positions.
    dataModel.setDataSlot("column", "x", "string", Rave2Common.createIndexFn(_categoriesSlot));
    // Every column point gets the same colour value, making the column series one colour category.
    dataModel.setDataSlot("column", "color", "string", Rave2Common.createStaticValueFn(columnTitle));
    // The numeric y value is read from each data point under the column value slot name.
    dataModel.setDataSlot("column", "y", "numeric", Rave2Common.createValueFn(COLUMN_VALUE_SLOT));

    // The line series repeats the column layout but reads its y from the line value slot.
    dataModel.setDataSlot("line", "key", "string", Rave2Common.createKeyFn(null));
    dataModel.setDataSlot("line", "x", "string", Rave2Common.createIndexFn(_categoriesSlot));
    dataModel.setDataSlot("line", "color", "string", Rave2Common.createStaticValueFn(lineTitle));
    dataModel.setDataSlot("line", "y", "numeric", Rave2Common.createValueFn(LINE_VALUE_SLOT));

    // Update the data-bound axis titles
    _itemAxisTitle.setData(_categoriesSlot);
    // Binding slots here lets the data-bound titles derive their text on the next update in
    // render.
    _valueAxisColumnTitle.setData(_columnValueSlot);
    _valueAxisLineTitle.setData(_lineValueSlot);

    // Domains are set on the data model slots created above before setData loads the points.
    _applyDomains();

    // Set the data after domains
    dataModel.setData("column", _dataSet.getDataPoints());
    // The same data points feed both series; each reads its own y slot.
    dataModel.setData("line", _dataSet.getDataPoints());

    // Refresh the encodings
    _updateEncodings();

  }

  /**
   * Collect any domain info from the slots and apply.
   *
   * This should be called when the data is set
   */
  private void _applyDomains()
  {
    // Called from setData and from _processProperties when zero origin changes; with no data there
    // are no slots to read.
    if (_dataSet == null)
      return;

    // The same data model cast as in setData.
    Rave2BundleDataModel dataModel = (Rave2BundleDataModel) raveBundle.getDataModel();

    IRSContDomain domain = null;
    // Both start true and may only be turned off below; includeZero starts from the user's
    // zero-origin setting.
    Boolean applyNiceScale = true;
    Boolean zeroOriginActive = true;
    Boolean includeZero = (Boolean) _properties.getBoolean("valueAxis.zeroOrigin").getValue();

    // Process the category domain
    if (_categoriesSlot.isMapped())
    {
      // The same categorical domain goes to both x slots so the two series keep the same category
      // order.
      dataModel.getDataSlot("column", "x").setCategoricalDomain(Rave2Common.createCatDomain(_categoriesSlot));
      dataModel.getDataSlot("line", "x").setCategoricalDomain(Rave2Common.createCatDomain(_categoriesSlot));
    }

    // Process the column values domain
    if (_columnValueSlot.isMapped())
    {
      // The cast requires the mapped column slot to carry a continuous domain.
      domain = (IRSContDomain) _columnValueSlot.getDataItem().asCont().getDomain();
      dataModel.getDataSlot("column", "y").setDomain(domain);
      // Example: an explicit column domain and a non-explicit line domain give applyNiceScale
      // false, zeroOriginActive false and includeZero false for both value axes.
      applyNiceScale = !domain.isExplicit();
      zeroOriginActive = !domain.isExplicit();
      // An explicit domain never forces zero into the scale
      if (domain.isExplicit())
        includeZero = false;
    }

    // Process the line values domain
    if (_lineValueSlot.isMapped())
    {
      domain = (IRSContDomain) _lineValueSlot.getDataItem().asCont().getDomain();
      dataModel.getDataSlot("line", "y").setDomain(domain);
      // Combined with the column result, so an explicit domain on either series disables nice
      // scaling and zero inclusion on both axes.
      applyNiceScale = applyNiceScale && !domain.isExplicit();
      zeroOriginActive = zeroOriginActive && !domain.isExplicit();
      if (domain.isExplicit())
        includeZero = false;
    }

    // Update property UI
    _properties.get("valueAxis.zeroOrigin").setActive(zeroOriginActive);

    // Update the scale properties
    raveBundle.setProperty("axis.y.scale.includeZero", includeZero);
    // Both value axes receive the same includeZero and nice settings even though each series has
    // its own domain.
    raveBundle.setProperty("axis.y2.scale.includeZero", includeZero);
    raveBundle.setProperty("axis.y.scale.nice", applyNiceScale);
    raveBundle.setProperty("axis.y2.scale.nice", applyNiceScale);
  }

  /**
   * Only dirty properties are acted on; palette and formatter updates are deferred behind flags so
   * each runs at most once per pass. _optimizeVisualizationSize runs afterwards and rewrites the
   * axis line, grid line, label and title display settings, so those final values come from it.
   */
  private void _processProperties()
  {
    boolean affectsCustomFormat = false;
    boolean colorsInvalidated = false;

    // Every property is visited; the switch ignores names it does not know.
    for (IRSValueProperty<?> property : this._properties)
    {
      String name = property.getName();
      Object value = property.getValue();

      // Clean properties are skipped, so a value reaches the bundle only in the pass where it is
      // dirty.
      if (property.isDirty())
        switch (name)
        {
          // Transpose is the inverse of vertical; true gives transpose false. The axis sides
          // change, so custom formatters are reassigned.
          case "bar.direction.vertical":
            raveBundle.setProperty("transpose", !(boolean) value);
            affectsCustomFormat = true;
            break;
          case "itemAxis.ticks.labels.layoutMode":
            raveBundle.setProperty("axis.x.labels.layoutMode", value);
            break;
          case "itemAxis.ticks.labels.rotateAngle":
            raveBundle.setProperty("axis.x.labels.rotateAngle", value);
            break;
          case "itemAxis.line.visible":
            raveBundle.setProperty("axis.x.line.display", value);
            break;
          case "itemAxis.line.color":
            // Colour values are passed as their string form; the same pattern is used for every
            // stroke and background colour below.
            raveBundle.setProperty("axis.x.line.style.stroke", value.toString());
            break;
          case "valueAxis.line.visible":
            raveBundle.setProperty("axis.y.line.display", value);
            // The value axis line setting is applied to both y and y2.
            raveBundle.setProperty("axis.y2.line.display", value);
            break;
          case "valueAxis.line.color":
            raveBundle.setProperty("axis.y.line.style.stroke", value.toString());
            raveBundle.setProperty("axis.y2.line.style.stroke", value.toString());
            break;
          case "itemAxis.gridLines.visible":
            raveBundle.setProperty("axis.x.gridlines.display", value);
            break;
          case "valueAxis.gridLines.visible":
            raveBundle.setProperty("axis.y.gridlines.display", value);
            // Grid lines are only drawn for the primary value axis
            raveBundle.setProperty("axis.y2.gridlines.display", false);
            break;
          case "itemAxis.gridLines.color":
            raveBundle.setProperty("axis.x.gridlines.style.stroke", value.toString());
            break;
          case "valueAxis.gridLines.color":
            raveBundle.setProperty("axis.y.gridlines.style.stroke", value.toString());
            break;
          case "itemAxis.gridLines.dashPattern":
            raveBundle.setProperty("axis.x.gridlines.style.stroke-dasharray", value);
            break;
          case "valueAxis.gridLines.dashPattern":
            raveBundle.setProperty("axis.y.gridlines.style.stroke-dasharray", value);
            break;
          case "itemAxis.ticks.visible":
            raveBundle.setProperty("axis.x.ticks.display", value);
            break;
          case "valueAxis.ticks.visible":
            raveBundle.setProperty("axis.y.ticks.display", value);
            raveBundle.setProperty("axis.y2.ticks.display", value);
            break;
          case "itemAxis.ticks.color":
            raveBundle.setProperty("axis.x.ticks.style.stroke", value.toString());
            break;
          case "valueAxis.ticks.color":
            raveBundle.setProperty("axis.y.ticks.style.stroke", value.toString());
            raveBundle.setProperty("axis.y2.ticks.style.stroke", value.toString());
            break;
          case "backgroundColor":
            raveBundle.setProperty("background.chart.color", value.toString());
            break;
          case "backgroundColor.elements":
            raveBundle.setProperty("background.elements.color", value.toString());
            break;
          case "valueLabels.visible":
            raveBundle.setProperty("column.label.display", value);
            raveBundle.setProperty("lineWithPoints.label.display", value);
            break;
          case "contrast.label.color":
            raveBundle.setProperty("column.label.contrastColor", value);
            raveBundle.setProperty("lineWithPoints.label.contrastColor", value);
            break;
          case "label.shadow":
            raveBundle.setProperty("column.label.shadow", value);
            raveBundle.setProperty("lineWithPoints.label.shadow", value);
            break;
          case "effect.duration":
            raveBundle.setProperty("effect.duration", value);
            break;
          case "sortX":
            raveBundle.setProperty("sortX", value);
            break;
          case "alignAxes":
            raveBundle.setProperty("alignAxes", value);
            break;
          case "column.border.color":
            raveBundle.setProperty("column.borderColor", value.toString());
            break;
          case "column.border.width":
            raveBundle.setProperty("column.borderWidth", value);
            break;
          case "lineWithPoints.display":
            raveBundle.setProperty("lineWithPoints.display", value);
            break;
          case "lineWithPoints.symbol":
            raveBundle.setProperty("lineWithPoints.symbol", value);
            break;
          case "swapLineColumn":
            // Swapping moves each series to the other value axis, so formatters must be
            // reassigned.
            raveBundle.setProperty("swapLineColumn", value);
            affectsCustomFormat = true;
            break;
          case "lineWithPoints.interpolate":
            raveBundle.setProperty("lineWithPoints.interpolate", value);
            break;
          case "valueAxis.zeroOrigin":
            // Set the domains again, they will be updated with new zero origin value
            _applyDomains();
            break;
          case "valueAxis.column.tickInterval":
            raveBundle.setProperty("axis.y.scale.tickInterval", value);
            break;
          case "valueAxis.line.tickInterval":
            raveBundle.setProperty("axis.y2.scale.tickInterval", value);
            break;
          case "color.column":
          // Both colour properties share one flag, so one palette rebuild covers a change to
          // either or both.
          case "color.line":
            colorsInvalidated = true;
            break;
          default:
            break;
        }
    }

    // Palettes are rebuilt from the current colour values after the loop.
    if (colorsInvalidated)
      _setPalette();

    // Runs only when orientation or swapping changed during this pass.
    if (affectsCustomFormat)
      _updateCustomFormatting();

    // Optimize the visualization size if needed
    _optimizeVisualizationSize();
  }

  /**
   * Assigns formatters to axis sides by orientation and swapping. Example: vertical and swapped
   * puts the line formatter left, the column formatter right and categories at the bottom, with
   * top removed; horizontal and unswapped puts column on top, line at bottom, categories left,
   * with right removed.
   */
  private void _updateCustomFormatting()
  {
    if (_dataSet == null)
      return;

    // Current values are read, not the dirty flags, so both settings are always applied together.
    boolean isVertical = (boolean) _properties.getBoolean("bar.direction.vertical").getValue();
    boolean isAxisSwapped = (boolean) _properties.getBoolean("swapLineColumn").getValue();

    CustomFormatter columnFormatter = Rave2Common.createValueFormatter(_columnValueSlot, RSFormatKind.Label);
    CustomFormatter lineFormatter = Rave2Common.createValueFormatter(_lineValueSlot, RSFormatKind.Label);
    CustomFormatter axisFormatter = Rave2Common.createTupleFormatter(_categoriesSlot);

    // If bar is vertical, column goes to left and line goes to right. Otherwise column goes to top and line goes to bottom
    if (isVertical)
    {
      CustomFormatter leftAxisFormatter = isAxisSwapped ? lineFormatter : columnFormatter;
      CustomFormatter rightAxisFormatter = isAxisSwapped ? columnFormatter : lineFormatter;
      raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.left, leftAxisFormatter);
      raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.right, rightAxisFormatter);
      raveBundle.removeCustomFormatter(Rave2BundleCustomFormatterTarget.top);
      raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.bottom, axisFormatter);
    }
    else
    {
      CustomFormatter topAxisFormatter = isAxisSwapped ? lineFormatter : columnFormatter;
      CustomFormatter bottomAxisFormatter = isAxisSwapped ? columnFormatter : lineFormatter;

      raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.top, topAxisFormatter);
      raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.bottom, bottomAxisFormatter);
      raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.left, axisFormatter);
      raveBundle.removeCustomFormatter(Rave2BundleCustomFormatterTarget.right);
    }

    // The value label formatter is the same in every layout.
    raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, _createFormattedLabelValue());
  }

  /**
   * Builds one colour encoding with an entry for each bound value slot, plus an annotations
   * encoding when any decoration reports entries.
   */
  private void _updateEncodings()
  {
    List<IRSCatEncodingEntry> entries = new ArrayList<>(2);

    // The slot is null before the first setData, and then no entry is added.
    if (_columnValueSlot != null)
    {
      IRSDataItem dataItem = _columnValueSlot.getDataItem();
      // The column entry carries no symbol; the line entry below adds the current marker symbol.
      entries.add(new CatEncodingEntry(dataItem.combineCaptions(RSFormatKind.Label), (IRSColor) _columnColor.getValue(), null, true, false, dataItem));
    }

    if (_lineValueSlot != null)
    {
      IRSDataItem dataItem = _lineValueSlot.getDataItem();
      // peekValue reads the symbol for the legend entry.
      entries.add(new CatEncodingEntry(dataItem.combineCaptions(RSFormatKind.Label), (IRSColor) _lineColor.getValue(),
          (String) _properties.getEnum("lineWithPoints.symbol").peekValue(), true, false, dataItem));
    }

    // Stays null when neither slot is set, so getEncodings then returns null.
    _encodings = null;
    if (entries.size() > 0)
    {
      _encodings = new ArrayList<>();
      _encodings.add(new CatEncoding(null, "color", null, null, null, entries));

      // Add common lines and markers decorations
      List<IRSCatEncodingEntry> lineEntries = _lineDecorations.getEncodingEntries(createDecorationData());
      // Line entries come from per-axis decoration items; marker entries come from the whole data
      // set.
      List<IRSCatEncodingEntry> markerEntries = _markerDecorations.getEncodingEntries(_dataSet);

      if (!lineEntries.isEmpty() || !markerEntries.isEmpty())
      {
        // Marker entries are appended to the list returned for lines, so both kinds share one
        // annotations encoding.
        lineEntries.addAll(markerEntries);
        CatEncoding lineDecorationsEncoding = new CatEncoding(null, "annotations", "Annotations",
            null, null, lineEntries);
        _encodings.add(lineDecorationsEncoding);
      }
    }
  }

  /**
   * Chooses the label text by role: ROLE_Y1 reads the column value caption from an interval datum,
   * and any other role reads the line value caption from a point datum.
   */
  private static CustomFormatter _createFormattedLabelValue()
  {
    return new CustomFormatter() {

      @Override
      public String getValue(Object _context, Object _value, int _index, int _groupIndex, CustomFormatInfo _info, boolean _simplified)
      {
        if ("ROLE_Y1".equals(_info.role()))
        {
          @SuppressWarnings("unchecked")
          IntervalDataUtilities.IntervalData data = (IntervalDataUtilities.IntervalData) Rave.select((SceneNode) _context).datum();
          IRSDataPoint dataPoint = (IRSDataPoint) data.originalData();
          // The Label-format caption of the column value becomes the label text.
          return ((IRSValue) dataPoint.get(COLUMN_VALUE_SLOT)).getCaption(RSFormatKind.Label);
        }

        @SuppressWarnings("unchecked")
        PointDataUtilities.PointDatum data = (PointDataUtilities.PointDatum) Rave.select((SceneNode) _context).datum();
        IRSDataPoint dataPoint = (IRSDataPoint) data.originalData();
        // Any role other than ROLE_Y1 is treated as the line series.
        return ((IRSValue) dataPoint.get(LINE_VALUE_SLOT)).getCaption(RSFormatKind.Label);
      }
    };
  }

  /**
   * Update the visualization state depending on the visualization size.
   *
   * The value axis visibility settings are applied to both the column and the line value axes.
   */
  private void _optimizeVisualizationSize()
  {
    // User settings are read first; optimized small mode overrides them below.
    boolean showXAxisLabels = (boolean) _properties.getBoolean("itemAxis.ticks.labels.visible").getValue();
    boolean showYAxisLabels = (boolean) _properties.getBoolean("valueAxis.ticks.labels.visible").getValue();
    boolean showXAxisTitle = (boolean) _properties.getBoolean("itemAxis.title.visible").getValue();
    boolean showYAxisTitle = (boolean) _properties.getBoolean("valueAxis.title.visible").getValue();
    boolean showXGridLines = (boolean) _properties.getBoolean("itemAxis.gridLines.visible").getValue();
    boolean showYGridLines = (boolean) _properties.getBoolean("valueAxis.gridLines.visible").getValue();
    boolean showXAxisLine = (boolean) _properties.getBoolean("itemAxis.line.visible").getValue();
    boolean showYAxisLine = (boolean) _properties.getBoolean("valueAxis.line.visible").getValue();
    // Marker sizes are the number's string form with "px" appended; small mode replaces them with
    // fixed sizes.
    String minMarkerSize = String.valueOf((Object) _properties.getNumber("lineWithPoints.size.min").getValue()) + "px";
    String maxMarkerSize = String.valueOf((Object) _properties.getNumber("lineWithPoints.size.max").getValue()) + "px";

    Font defaultFont = DEFAULT_FONT;

    // Example: a 200 by 250 chart is Small; with optimizeSize on, x labels hide because 200 is
    // below 240, y labels stay because 250 is at least 180. At exactly 240 wide the chart is still
    // Small but x labels show.
    if (((boolean) _properties.getBoolean("optimizeSize").getValue()) && _sizeCategory == SizeCategory.Small)
    {
      showXAxisLabels = (_chartDimensions.getWidth() >= SMALL_VISUALIZATION_WIDTH);
      showYAxisLabels = (_chartDimensions.getHeight() >= SMALL_VISUALIZATION_HEIGHT);
      showXAxisTitle = false;
      showYAxisTitle = false;
      showYGridLines = false;
      showXGridLines = false;
      showXAxisLine = false;
      showYAxisLine = false;
      defaultFont = DEFAULT_FONT_SMALL;
      minMarkerSize = "4px";
      maxMarkerSize = "20px";

      // In the small mode, remove the chart padding
      raveBundle.setProperty("layout.chart.padding.left", "0");
      // Small mode zeroes all four chart paddings.
      raveBundle.setProperty("layout.chart.padding.right", "0");
      raveBundle.setProperty("layout.chart.padding.top", "0");
      raveBundle.setProperty("layout.chart.padding.bottom", "0");
    }
    else
    {
      // Set user padding
      raveBundle.setProperty("layout.chart.padding.left", _properties.getString("visualization.padding.left").getValue());
      // Outside small mode each side takes its user padding string.
      raveBundle.setProperty("layout.chart.padding.right", _properties.getString("visualization.padding.right").getValue());
      raveBundle.setProperty("layout.chart.padding.top", _properties.getString("visualization.padding.top").getValue());
      raveBundle.setProperty("layout.chart.padding.bottom", _properties.getString("visualization.padding.bottom").getValue());
    }

    // The size category's string form is appended to the class attribute, so stylesheet rules can
    // target each size.
    raveBundle.setAttribute("class", "Rave2BundleCompositeRenderer " + _sizeCategory);

    // Set styles
    raveBundle.setProperty("axis.x.labels.display", showXAxisLabels);
    // Both value axes share the label and title visibility settings.
    raveBundle.setProperty("axis.y.labels.display", showYAxisLabels);
    raveBundle.setProperty("axis.y2.labels.display", showYAxisLabels);
    raveBundle.setProperty("axis.x.title.display", showXAxisTitle);
    raveBundle.setProperty("axis.y.title.display", showYAxisTitle);
    raveBundle.setProperty("axis.y2.title.display", showYAxisTitle);

    // Each axis font is the user font merged with the default or small default font, plus its
    // colour.
    raveBundle.setProperty("axis.x.labels.style.font", Rave2Common
        .composeFontStylePropertyString(
            Font.merge(defaultFont, (Font) _properties.getFont("itemAxis.ticks.labels.font").getValue()),
            (IRSColor) _properties.getColor("itemAxis.ticks.labels.color").getValue()));

    raveBundle.setProperty("axis.y.labels.style.font", Rave2Common.composeFontStylePropertyString(
        Font.merge(defaultFont, (Font) _properties.getFont("valueAxis.column.ticks.labels.font").getValue()),
        (IRSColor) _properties.getColor("valueAxis.column.ticks.labels.color").getValue()));

    raveBundle.setProperty("axis.y2.labels.style.font", Rave2Common.composeFontStylePropertyString(
        Font.merge(defaultFont, (Font) _properties.getFont("valueAxis.line.ticks.labels.font").getValue()),
        (IRSColor) _properties.getColor("valueAxis.line.ticks.labels.color").getValue()));

    raveBundle.setProperty("axis.x.title.style.font", Rave2Common.composeFontStylePropertyString(
        Font.merge(defaultFont, (Font) _properties.getFont("itemAxis.title.font").getValue()),
        (IRSColor) _properties.getColor("itemAxis.title.color").getValue()));

    raveBundle.setProperty("axis.y.title.style.font", Rave2Common.composeFontStylePropertyString(
        Font.merge(defaultFont, (Font) _properties.getFont("valueAxis.column.title.font").getValue()),
        (IRSColor) _properties.getColor("valueAxis.column.title.color").getValue()));

    raveBundle.setProperty("axis.y2.title.style.font", Rave2Common.composeFontStylePropertyString(
        Font.merge(defaultFont, (Font) _properties.getFont("valueAxis.line.title.font").getValue()),
        (IRSColor) _properties.getColor("valueAxis.line.title.color").getValue()));

    // These writes come after _processProperties, so the bundle ends up with these grid and axis
    // line display values.
    raveBundle.setProperty("axis.y.gridlines.display", showYGridLines);
    raveBundle.setProperty("axis.x.gridlines.display", showXGridLines);
    raveBundle.setProperty("axis.y.line.display", showYAxisLine);
    raveBundle.setProperty("axis.y2.line.display", showYAxisLine);
    raveBundle.setProperty("axis.x.line.display", showXAxisLine);

    // Written every render, so user sizes are restored when small mode no longer applies.
    raveBundle.setProperty("lineWithPoints.size.min", minMarkerSize);
    raveBundle.setProperty("lineWithPoints.size.max", maxMarkerSize);

    // Style the value labels
    String labelFont = Rave2Common.composeFontStylePropertyString(
        Font.merge(defaultFont, (Font) _properties.getFont("valueLabels.font").getValue()),
        (IRSColor) _properties.getColor("valueLabels.color").getValue());

    // Columns and line points share one label font.
    raveBundle.setProperty("column.label.font", labelFont);
    raveBundle.setProperty("lineWithPoints.label.font", labelFont);
  }

  /**
   * Builds a one-colour palette per series and points the bundle at it. The ids end with
   * getUniqueBundleId, giving each renderer instance its own palette ids.
   */
  private void _setPalette()
  {
    String columnPaletteId = "vida.colorpalette.rave2bundlecomposite.column." + getUniqueBundleId();
    String linePaletteId = "vida.colorpalette.rave2bundlecomposite.line." + getUniqueBundleId();

    // One colour per palette matches the single static colour key each series gets in setData.
    raveBundle.createCatPalette(columnPaletteId, Arrays.asList((IRSColor) _columnColor.getValue()));
    raveBundle.createCatPalette(linePaletteId, Arrays.asList((IRSColor) _lineColor.getValue()));

    raveBundle.setProperty("color.palette.column", columnPaletteId);
    raveBundle.setProperty("color.palette.line", linePaletteId);
  }

  /**
   * Order matters: size and size category, then properties, then titles, then the data check.
   * Rendering happens only when data, size, properties or decorations changed; otherwise the
   * notification completes at once.
   */
  public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification)
  {
    // Check if optimizing the visualization size is needed.
    _chartDimensions = raveBundle.getSize();
    // _processProperties needs the fresh category to choose small-mode settings.
    _sizeCategory = _getSizeCategory();

    // Runs before the data check, so property changes reach the bundle even without data.
    _processProperties();

    // Title updates write the axis titles through the callbacks set in _init.
    _itemAxisTitle.update();
    _valueAxisColumnTitle.update();
    _valueAxisLineTitle.update();

    // With no data the notification completes with a "no data" state and the bundle is not
    // rendered.
    if (!raveBundle.getDataModel().hasData())
    {
      // Cannot render without data so send complete with 'no data' state
      _notification.complete("no data", null);
      return;
    }

    // Render if changed and only necessary states otherwise complete the rendering
    if (_invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged()
        || _invalidation.decorationsChanged())
      raveBundle.render(_properties, _notification);
    else
      _notification.complete();
  }

  /**
   * Runs after the bundle render: it sets element opacity, draws decorations into the chart group,
   * then reports completion.
   */
  @Override
  protected void postProcessSceneTree(final RenderCompleteCallback _notification) throws Exception
  {
    // Every node matched by ".element-shape" gets fill opacity 0.9.
    Rave.selectAll(".element-shape").style("fill-opacity", "0.9");
    Selector chart = raveBundle.getItemsByCssSelector("g.chart");

    // Decorations are drawn inside the g.chart group selected above, using the current slots and
    // data set.
    _lineDecorations.update(chart, createDecorationData());
    _markerDecorations.update(chart, _dataSet);

    _notification.renderComplete();
  }

  /**
   * One item per axis, pairing the axis slot with the slot it is plotted against: x with the
   * column slot, y with categories, y2 with categories.
   */
  private DataItemImpl[] createDecorationData()
  {
    DataItemImpl[] decorationData = new DataItemImpl[3];
    decorationData[0] = new DataItemImpl("x", _categoriesSlot, _columnValueSlot);
    decorationData[1] = new DataItemImpl("y", _columnValueSlot, _categoriesSlot);
    decorationData[2] = new DataItemImpl("y2", _lineValueSlot, _categoriesSlot);
    return decorationData;
  }

  /**
   * Example: 300 by 200 is neither small nor at least 400 by 300, so Medium; 500 by 170 is Small
   * since the height is at most 180; 400 by 300 is Large.
   */
  private SizeCategory _getSizeCategory()
  {
    Bounds bounds = _chartDimensions;

    if (bounds.getWidth() <= SMALL_VISUALIZATION_WIDTH || bounds.getHeight() <= SMALL_VISUALIZATION_HEIGHT)
      return SizeCategory.Small;
    else if (bounds.getWidth() >= LARGE_VISUALIZATION_WIDTH && bounds.getHeight() >= LARGE_VISUALIZATION_HEIGHT)
      return SizeCategory.Large;
    else
      return SizeCategory.Medium;
  }

  /**
   * Encodings are rebuilt on every call, so current colours, symbol and decorations are reflected.
   */
  @Override
  public List<IRSEncoding> getEncodings()
  {
    _updateEncodings();

    return _encodings;
  }

  /**
   * A new list is built on each call, holding the two static limits.
   */
  @Override
  public List<IRSCapability> getCapabilities()
  {
    List<IRSCapability> capabilities = new ArrayList<>();

    capabilities.add(CAPABILITY_CATSIZE);
    capabilities.add(CAPABILITY_DATASIZE);

    return capabilities;
  }

  /**
   * No interactivity object is provided.
   */
  @Override
  public IInteractivity getInteractivity()
  {
    return null;
  }
}
