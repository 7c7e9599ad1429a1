/*
 * Draws a vertical stack of bullet charts, one per data element. Each has a title and subtitle on
 * the left, a bottom axis, wide range bars, narrower measure bars and vertical marker lines.
 * Callers configure everything through the chaining setters; execute then joins the data to bullet
 * groups, fades out extra groups and hands all groups to chartBuilder. For each bullet,
 * chartBuilder measures the titles, draws the axis twice to learn its spill-over, recomputes
 * margins and plot height, then joins that bullet's ranges, measures and markers. Margins, plot
 * height and clip rectangles are shared fields rewritten per bullet and read by the later
 * clip-path step.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.components.BulletComponentDataUtilities.BulletDatum;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

/**
 * Setters only store configuration; nothing is drawn until execute runs.
 */
public class BulletComponentImpl extends KeyedBundleComponentImpl<BulletComponentImpl>
{

    /**
     * Prefix for the ids of the three clip paths built in chartBuilder, so instances with
     * different ids produce distinct clip-path ids.
     */
    private String _id;

    /**
     * One element per bullet; its length sets how many bullet groups exist and divides the total
     * height between them.
     */
    private Object [] _data = null;

    /**
     * Total width shared by the title area, the plot and the right margin; also the reference size
     * for the title-area width and its 30% fallback.
     */
    private double _width = 0.0;
    /**
     * Total height; each bullet gets an equal slice, e.g. 300 over 3 bullets gives 100.
     */
    private double _height = 0.0;

    /**
     * Read per bullet datum to produce title text when titleText is empty; no title is drawn while
     * this is null.
     */
    private SingleValueFunction<Object, Object> _titleDataAccessor = null;
    /**
     * Produces subtitle text when subtitleText is empty; while null the subtitle element gets no
     * text.
     */
    private SingleValueFunction<Object, Object> _subtitleDataAccessor = null;

    /**
     * Recreated on every chartBuilder call and written into the scene only when _defsNode is set.
     */
    private ClipPathComponentImpl _bulletClippath = null;
    private ClipPathComponentImpl _axisClippath = null;
    private ClipPathComponentImpl _titleClippath = null;
    /**
     * Parent selection that receives the clip paths; null skips clipping entirely.
     */
    private Selector _defsNode = null;

    ValueFunction<SceneNode, ArrayEx<BulletDatum>> _markers;
    ValueFunction<SceneNode, ArrayEx<BulletDatum>> _measures;
    ValueFunction<SceneNode, ArrayEx<BulletDatum>> _ranges2;

    /**
     * Wrapping is turned on only when this is true and automatic title width is off; otherwise
     * labels are only truncated.
     */
    private boolean _wrapLabels = false;
    /**
     * Fetched from Rave capabilities at the start of execute; doLabelWrapping reconfigures it and
     * runs it on titles and subtitles.
     */
    private TextFlow _textFlow;

    /**
     * Line spacing multiplier handed to the text flow.
     */
    private static final double TEXTFLOW_SPACING = 1.2;

    /**
     * Starting values only; chartBuilder replaces both from the axis spill-over and title width
     * before the shapes use them.
     */
    private int _rightMargin = 40;
    private int _leftMargin = 120;

    ValueFunction<Object, String> _tickFormat = null;

    protected String _primaryColor = "black";

    /**
     * Vertical space for the range, measure and marker shapes of one bullet, derived in
     * chartBuilder once the axis height is known.
     */
    private double _plotAreaHeight = 0.0;

    /**
     * Percent of plot height given to measure bars before _bulletSize scaling; the default 0 makes
     * measures zero-height.
     */
    private int _categoryHeight = 0;
    /**
     * Percent of plot height used by range bars; it also scales measures and markers, and 100
     * fills the plot height.
     */
    private int _bulletSize = 100;
    /**
     * Percent of plot height for marker lines before _bulletSize scaling; 50 with bulletSize 100
     * gives lines half the plot height.
     */
    private int _bulletMarkerSize = 50;

    /**
     * CSS stroke width and color applied to measure bars only.
     */
    private String _bulletBorderWidth = null;
    private String _bulletBorderColor = null;

    /**
     * Keyed title and subtitle settings: visibility, text, CSS font, color, size, family, area
     * width and automatic width.
     */
    private OMap<String, Object> _chartTitleProperties = new OMap<String, Object>();

    /**
     * Offset applied to the whole container through a transition in execute.
     */
    private double _x = 0.0;
    private double _y = 0.0;

    /**
     * The outer index matches the bullet index and each inner list holds that bullet's items; a
     * bullet with no entry gets an empty list, so its old shapes are removed.
     */
    private ArrayEx<ArrayEx<BulletDatum>> _processedRangesInfoArray = new ArrayEx<ArrayEx<BulletDatum>>();
    private ArrayEx<ArrayEx<BulletDatum>> _processedMeasuresInfoArray = new ArrayEx<ArrayEx<BulletDatum>>();
    private ArrayEx<ArrayEx<BulletDatum>> _processedMarkersInfoArray = new ArrayEx<ArrayEx<BulletDatum>>();

    /**
     * Maps a datum's label to the fill and stroke color of its shape.
     */
    private OrdinalScale _colorAccessor = null;

    // Y-axis related

    private CoordinateScaleImpl _yAxisScale = null;
    /**
     * Display flags and styling passed straight to AxisComponentImpl each time the axis is drawn.
     */
    private boolean _showYAxisLabels;
    private boolean _showYAxisLine;
    private boolean _showYAxisTicks;
    private boolean _showYAxisTitle;
    private String _yAxisColor;
    private String _yAxisTickColor;
    /**
     * Converted to double for the axis when not null; null is passed on unchanged.
     */
    private Object _yAxisTickInterval;
    private ValueFunction<Object, String> _yAxisTickFormat;
    /**
     * Mutable map that the three-argument yAxisLabelStyle writes into.
     */
    private OMap<String, Object> _yAxisLabelStyle = new OMap<String, Object>();

    /**
     * Hold the rectangles of the most recent bullet laid out; the clip-path step in chartBuilder
     * reads them.
     */
    private RectStruct _bulletRect;
    private RectStruct _bulletAxisRect;
    private RectStruct _bulletTitleRect;

    /**
     * The id only feeds the clip-path ids.
     */
    public BulletComponentImpl(String id)
    {
        _id = id;
    }

    /**
     * Type name reported for this component.
     */
    @Override
    public String type()
    {
        return "BulletComponent";
    }

    /**
     * Moves the container to (_x, _y) and joins _data to '.bullet' groups under
     * '.bullet-elements'. Exiting groups fade to zero opacity before removal. Each new group
     * starts transparent with a 'bulletContent' child. chartBuilder then lays out every bound
     * group and fades it in.
     */
    @Override
    protected void execute(final Selector container)
    {
        // Must be fetched before chartBuilder, because doLabelWrapping dereferences it.
        _textFlow = (TextFlow) Rave.capabilities.extension("textflow");

        Rave.transition((Selection) container, "container.transition")
                .attr("transform", "translate(" + _x + "," + _y + ")");

        final Selector bullets = container.selectAll(".bullet-elements").selectAll(".bullet")
                .data(_data);

        // Exiting bullets fade out before removal instead of vanishing at once.
        Rave.transition((Selection) bullets.exit(), "bulletExit.transition").attr("opacity", 0).remove();

        // ENTER
        final Selector bulletsEnter = bullets.enter().append("g").attr("class", "bullet").attr(
                "opacity", 0);

        // chartBuilder iterates over these 'bulletContent' children, so each bullet needs one.
        bulletsEnter.append("g").attr("class", "bulletContent");

        // UPDATE
        chartBuilder(bullets);

    }

    /**
     * Creates or updates the title and subtitle text in a shared 'bulletTextContent' group,
     * removes either one when hidden, and returns the width to reserve for titles. With
     * titleAutoAreaWidth true and a text group present, the width is the measured box width plus
     * 6, matching the 6 px gap used when the text is placed. Otherwise it is titleAreaWidth
     * converted against _width, or 30% of _width when the conversion gives null, e.g. 500 gives
     * 150.
     */
    @SuppressWarnings("unchecked")
    private double buildTitles(final Selector bullet)
    {
        final BulletComponentImpl self = this;
        Boolean autoTitleAreaWidth = ObjectConverter.toBoolean(_chartTitleProperties.get("titleAutoAreaWidth"));

        final FontChecker fontChecker = (FontChecker) Rave.capabilities.extension("fontchecker");

        Selector bulletTextContent = bullet.selectAll(".bulletTextContent");

        // Reuses the group on later renders so titles are not duplicated.
        if (bulletTextContent.empty())
        {
            bulletTextContent = bullet.append("g").attr("class", "bulletTextContent");
        }

        Selector title = bulletTextContent.select(".title");
        Selector subtitle = bulletTextContent.select(".subtitle");

        boolean titleVisible = ObjectConverter.toBoolean(_chartTitleProperties.get("titleVisible"));
        // The title needs both the visibility flag and an accessor; otherwise any earlier title is
        // removed.
        if (titleVisible && _titleDataAccessor != null)
        {
            if (title.size() == 0)
            {
                // End anchoring makes the text finish at the x set in chartBuilder, just left of
                // the plot.
                title = bulletTextContent.append("text").attr("class", "title").style(
                        "text-anchor", "end");
            }

            // CSS Font attribute takes computational precedence over the other
            // 3 attributes.
            String titleFont = ObjectConverter.asString(_chartTitleProperties.get("titleFont"));

            // Without a shorthand font the three separate properties apply; a non-empty titleFont
            // is parsed into a style map instead.
            if (titleFont == null || titleFont.length() == 0)
            {
                title.style("fill", _chartTitleProperties.get("titleColor"));
                title.style("font-size", _chartTitleProperties.get("titleFontSize"));
                title.style("font-family", _chartTitleProperties.get("titleFontFamily"));

            }
            else
            {
                // Parse the css font value into its sub-parts

                OMap<String, Object>fontProperties = (OMap<String, Object>) FontPropertyParser
                        .parseCSSFont(titleFont);

                // Applies every sub-property the parser returned in one call.
                title.style(fontProperties);
            }

            // A non-empty titleText overrides the per-datum accessor; fontChecker then runs on the
            // resulting text selection.
            title.text(new ValueFunction<Object, Object>() {
                @Override
                public Object getValue(Object scope, Object d, int i, int j)
                {
                    Object title = self._chartTitleProperties.get("titleText");
                    return ((title == null) || title.toString().isEmpty()) ?
                            self._titleDataAccessor.getValue(d) : title;
                }
            }).call((RunFunction) fontChecker);
        }
        else
        {
            bulletTextContent.selectAll(".title").remove();
        }

        // Subtitle visibility does not depend on an accessor; without one the element is created
        // and styled but gets no text.
        if (ObjectConverter.toBoolean(_chartTitleProperties.get("subtitleVisible")))
        {
            if (subtitle.size() == 0)
            {
                subtitle = bulletTextContent.append("text").attr("class", "subtitle").style(
                        "text-anchor", "end");
            }

            // CSS Font attribute takes computational precedence over the other
            // 3 attributes.
            String subTitleFont = ObjectConverter.asString(_chartTitleProperties.get("subtitleFont"));

            if (subTitleFont == null || subTitleFont.length() == 0)
            {
                subtitle.style("fill", _chartTitleProperties.get("subtitleColor"));
                subtitle.style("font-size", _chartTitleProperties.get("subtitleFontSize"));
                subtitle.style("font-family", _chartTitleProperties.get("subtitleFontFamily"));
            }
            else
            {
                // Parse the css font value into its sub-parts
                OMap<String, Object>fontProperties = (OMap<String, Object>) FontPropertyParser
                        .parseCSSFont(subTitleFont);

                subtitle.style(fontProperties);
            }

            if (_subtitleDataAccessor != null)
            {
                // A dy of 1em drops the subtitle one line below a visible title; with the title
                // hidden, null is passed so no downward shift is requested.
                subtitle.attr("dy", titleVisible ? "1em" : null).text(
                        new ValueFunction<Object, Object>() {
                            @Override
                            public Object getValue(Object b, Object d, int index, int groupIndex)
                            {
                                Object subtitle = self._chartTitleProperties.get("subtitleText");
                                return ((subtitle == null) || subtitle.toString().isEmpty()) ?
                                        self._subtitleDataAccessor.getValue(d) : subtitle;
                            }
                        }).call((RunFunction) fontChecker);
            }
        }
        else
        {
            bulletTextContent.selectAll(".subtitle").remove();
        }

        // The width string is converted with _width as the reference size; a null result means it
        // could not be converted.
        String titleAreaWidth = ObjectConverter.toString(_chartTitleProperties.get("titleAreaWidth"));
        Double leftMarginPropValue = CSSConverter.convertCSSSizeToPixelNumber(titleAreaWidth, _width, 10.0);

        if (leftMarginPropValue == null)
        {
            leftMarginPropValue = _width * 0.3;

        }

        if (autoTitleAreaWidth && (bulletTextContent.empty() == false))
        {
            return Rave.util.getBBox(bulletTextContent.node()).width + 6;
        }
        else
        {
            return leftMarginPropValue;
        }
    }

    /**
     * Lays out every bullet. It returns early for empty data, splits _height equally, and creates
     * the three clip paths. A per-bullet callback then sizes the margins, axis and plot area and
     * joins the shapes for bullet i. When _defsNode is set, the clip rectangles are registered
     * afterwards.
     */
    private void chartBuilder(final Selector bullets)
    {
        final BulletComponentImpl self = this;

        int numberOfBullets = _data.length;

        // Returning here also leaves the clip paths and rectangles as the previous render left
        // them.
        if (numberOfBullets == 0)
        {
            // return to avoid divide by 0
            return;
        }

        final double overallWidth = _width;

        // Equal share per bullet, e.g. height 300 with 3 bullets gives 100 each.
        final double singleBulletHeight = _height / numberOfBullets;

        // Ids derive from _id, e.g. id 'b1' gives 'b1clipBullet', 'b1clipbottom' and
        // 'b1clipBulletTitle'.
        _bulletClippath = new ClipPathComponentImpl(_id + "clipBullet");

        _axisClippath = new ClipPathComponentImpl(_id + "clip" + "bottom");

        _titleClippath = new ClipPathComponentImpl(_id + "clipBulletTitle");

        Rave.transition((Selection) bullets.select(".bulletContent"), "bulletContent.transition")
                .each(new CallbackFunction<SceneNode>() {
                    @Override
                    public void run(SceneNode context, Object d, int i, int index)
                    {
                        // i is the bullet's position in the data; missing entries fall back to
                        // empty lists, so the joins below remove any old shapes.
                        final ArrayEx<BulletDatum> markers =
                                i < self._processedMarkersInfoArray.size() ?
                                        self._processedMarkersInfoArray.get(i) : new ArrayEx<BulletDatum>();

                        final ArrayEx<BulletDatum> ranges =
                                i < self._processedRangesInfoArray.size() ?
                                        self._processedRangesInfoArray.get(i) : new ArrayEx<BulletDatum>();

                        final ArrayEx<BulletDatum> measures =
                                i < self._processedMeasuresInfoArray.size() ?
                                        self._processedMeasuresInfoArray.get(i) : new ArrayEx<BulletDatum>();

                        // Titles are built on the whole bullets selection, giving one shared
                        // width. From it come the title clip box and a provisional axis box a
                        // tenth of the slice tall, as wide as what titles leave, e.g. 500 - 150 =
                        // 350.
                        double titlesWidth = buildTitles(bullets);

                        // use this for clipping or titles
                        self._bulletTitleRect = new RectStruct(0.0, 0.0, titlesWidth,
                                singleBulletHeight);

                        // use this for clipping for the axis
                        RectStruct axisBounds = new RectStruct(0.0, 0.0, overallWidth - titlesWidth,
                                singleBulletHeight * 0.1);

                        // The axis group hangs off the bullets selection and is created only once.
                        Selector axisParentNode = bullets.select(".bulletAxis");

                        if (axisParentNode.empty())
                        {
                            axisParentNode = bullets.append("g").attr("class", "bulletAxis");
                        }

                        // A new axis per bullet, configured from the axis fields; the tick
                        // interval stays null when unset.
                        AxisComponentImpl yAxis = new AxisComponentImpl();

                        yAxis
                                .orient("bottom")
                                .scale(self._yAxisScale)
                                .bounds(axisBounds)
                                .displayTickLabels(self._showYAxisLabels)
                                .displayAxisLine(self._showYAxisLine)
                                .displayTicks(self._showYAxisTicks)
                                .displayAxisTitle(self._showYAxisTitle)
                                .axisColor(self._yAxisColor)
                                .labelStyle(self._yAxisLabelStyle)
                                .tickInterval(
                                        self._yAxisTickInterval != null ? ObjectConverter
                                                .toDouble(self._yAxisTickInterval) : null)
                                .tickColor(self._yAxisTickColor)
                                .tickFormat(self._yAxisTickFormat);

                        // The first draw uses the provisional bounds so the axis can report how
                        // far its labels spill past its edges.
                        axisParentNode.call(yAxis);

                        // Check for axis label/LabelTitle space requirements and if they
                        // exceed left margin then allocate that space

                        self._leftMargin = ObjectConverter.toInt(yAxis.getSpillOverSize() > titlesWidth ?
                                yAxis.getSpillOverSize() : titlesWidth);

                        // The left margin is the larger of spill-over and title width, and the
                        // right margin is the spill-over alone; e.g. spill-over 12 and titles 150
                        // give left 150 and right 12.
                        self._rightMargin = ObjectConverter.toInt(yAxis.getSpillOverSize());

                        // With width 500 and those margins the scale spans 0 to 338 pixels.
                        self._yAxisScale.range(0.0, overallWidth - self._leftMargin -
                                self._rightMargin,
                                0.0, 0.0);

                        // Redraws so that ticks and labels match the narrowed range.
                        axisParentNode.call(yAxis);

                        // Stacked bullets keep 10% of their slice as a gap; a lone bullet uses its
                        // whole slice.
                        boolean applyMargin = numberOfBullets > 1L;

                        // Example: slice 100 and axis preferred size 20 give 100 * 0.9 - 20 = 70
                        // with several bullets, or 80 with one.
                        self._plotAreaHeight = applyMargin
                                ? singleBulletHeight * 0.9 - yAxis.getPreferredSize() : singleBulletHeight - yAxis.getPreferredSize();

                        // Runs only after the margin and plot height are known, because the wrap
                        // box depends on both.
                        self.doLabelWrapping(bullets.selectAll(".bulletTextContent"),
                                ObjectConverter.toBoolean(self._chartTitleProperties.get("titleAutoAreaWidth")));

                        // The plot and axis share the width between the margins; these rectangles
                        // feed the clip paths.
                        self._bulletAxisRect = new RectStruct(0.0, 0.0, overallWidth -
                                self._leftMargin - self._rightMargin, yAxis.getPreferredSize());

                        self._bulletRect = new RectStruct(0.0, 0.0,
                                overallWidth - self._leftMargin - self._rightMargin,
                                self._plotAreaHeight);

                        // The axis sits directly under the plot area, shifted right by the left
                        // margin.
                        axisParentNode.attr("transform", "translate(" + self._leftMargin + ","
                                + self._plotAreaHeight + ")");

                        // the labels are vertically centered, so translate y;
                        // needs a small adjustment based on the yAxis font-size
                        // (0.5em)

                        // We know that the font-size is half an em
                        double fontHeight = CSSConverter.convertCSSSizeToPixelNumber("0.5em", 0.0, 10.0);

                        // Half the plot height plus the converted '0.5em' offset places the text
                        // baseline near the plot's vertical middle.
                        final double bulletTextPosition = (self._plotAreaHeight / 2) + fontHeight;

                        // updates the bullet text with a valid y co-ordinate
                        Selector bulletTextContent = bullets.selectAll(".bulletTextContent");
                        bulletTextContent
                                .attr("height", singleBulletHeight)
                                .transition();

                        // Six pixels left of the plot, the same gap added to an auto-measured
                        // title width.
                        bulletTextContent.select(".title")
                                .attr("x", self._leftMargin - 6.0)
                                .attr("y", bulletTextPosition);

                        bulletTextContent.select(".subtitle")
                                .attr("x", self._leftMargin - 6.0)
                                .attr("y", bulletTextPosition);

                        // Each bullet moves down by its index times the slice height, e.g. index 2
                        // with slice 100 sits at y 200, and fades in from the opacity 0 set on
                        // entry.
                        Rave.transition((Selection) bullets, "bullets.transition")
                                .attr("transform", new ValueFunction<Object, Object>() {

                                    @Override
                                    public Object getValue(Object context, Object data, int bulletIndex,
                                            int groupIndex)
                                    {
                                        return "translate(0," + (singleBulletHeight * bulletIndex) + ")";
                                    }
                                })
                                .attr("width", self._width + self._leftMargin + self._rightMargin)
                                .attr("opacity", 1)
                                .selectAll(".bulletContent")
                                .attr("height", singleBulletHeight);

                        // context is this bullet's 'bulletContent' node; its shapes start at the
                        // left margin.
                        final Selector group = Rave.select(context);

                        group.attr("transform", "translate(" + self._leftMargin + "," + 0 + ")");

                        Selector rangeGroup = group.select(".rangeGroup");

                        if (rangeGroup.empty())
                        {
                            rangeGroup = group.append("g").attr("class", "rangeGroup");
                        }

                        // Ranges are joined by position within this bullet's list.
                        Selector range = rangeGroup.selectAll("rect.range")
                                .data(ranges.toArray());

                        // New ranges start at zero width on their base so the update transition
                        // grows them. Each bar is _bulletSize percent of plot height and centred:
                        // plot 70 with size 100 gives height 70 at y 35 - 35 = 0, while size 50
                        // gives height 35 at y 17.5.
                        range.enter().append("rect")
                                .attr("width", 0)
                                .attr("y",
                                        self._plotAreaHeight
                                                / 2
                                                - (0.5 * self._plotAreaHeight * self.
                                                        _bulletSize) / 100)
                                .attr("x", self.rectBase(self._yAxisScale))
                                .attr("height",
                                        (self._plotAreaHeight * self._bulletSize) / 100)
                                .style("stroke", self.shapeColor())
                                .style("fill", self.shapeColor());

                        // Exiting ranges shrink to zero width at the same centred y before
                        // removal; this y form equals the one used on entry.
                        Rave.transition((Selection) range.exit(), "rangeExit.transition")
                                .attr("width", 0)
                                .attr("y",
                                        self._plotAreaHeight / 2 * (1 - self._bulletSize / 100.0))
                                .attr("height",
                                        (self._plotAreaHeight * self._bulletSize) / 100)
                                .attr("x", self.xPosition(self._yAxisScale)).remove();

                        // The update moves every range to its base and width, refreshes its color
                        // and sets its classes to 'range' plus its label.
                        Rave.transition((Selection) range, "range.transition")
                                .attr("x", self.rectBase(self._yAxisScale))
                                .attr("width", self.rectWidth(self._yAxisScale))
                                .attr("y",
                                        self._plotAreaHeight
                                                / 2
                                                - (0.5 * self._plotAreaHeight * self.
                                                        _bulletSize) / 100)
                                .attr("height",
                                        (self._plotAreaHeight * self._bulletSize) / 100)
                                .style("fill", self.shapeColor())
                                .style("stroke", self.shapeColor())
                                .attr("class", new ValueFunction<Object, Object>() {

                                    @Override
                                    public Object getValue(Object context, Object data, int classIndex,
                                            int groupIndex)
                                    {
                                        return "range" + " " + ((BulletDatum) data).label;
                                    }
                                });

                        // measure

                        Selector measureGroup = group.select(".measureGroup");

                        if (measureGroup.empty())
                        {
                            measureGroup = group.append("g").attr("class", "measureGroup");
                        }

                        // Measures use the same positional join within this bullet.
                        Selector measure = measureGroup.selectAll("rect.measure").data(
                                measures.toArray());

                        // Entering measures start at zero width; class, color and border are set
                        // here and refreshed by the update below.
                        measure.enter().append("rect")
                                .attr("width", 0)
                                .attr("class", new ValueFunction<Object, Object>() {

                                    @Override
                                    public Object getValue(Object context, Object data, int classIndex,
                                            int groupIndex)
                                    {
                                        return "measure" + " " + ((BulletDatum) data).label;
                                    }
                                })
                                .style("fill", self.shapeColor())

                                .style("stroke", self._bulletBorderColor)
                                .style("stroke-width", self._bulletBorderWidth);

                        // NOTE: _CategoryHeight is in units of percent so for
                        // all our "measure" we want to set the height to a
                        // percentage of the Plot Height

                        Object height = ((self._plotAreaHeight *
                                self._categoryHeight) / 100) * self._bulletSize / 100;
                        // With the height above, measures take _categoryHeight percent of the
                        // plot, scaled by _bulletSize and centred like ranges: plot 70, category
                        // 50 and size 100 give height 35 at y 35 - 17.5 = 17.5.
                        Object y = self._plotAreaHeight / 2
                                - (0.5 * ((self._plotAreaHeight * self._categoryHeight) / 100)
                                        * self._bulletSize / 100);

                        Rave.transition((Selection) measure, "measure.transition")
                                .attr("width", self.rectWidth(self._yAxisScale))
                                .attr("height", height)
                                .attr("x", self.rectBase(self._yAxisScale))
                                .attr("y", y)
                                .style("fill", self.shapeColor())
                                .style("stroke", self._bulletBorderColor)
                                .style("stroke-width", self._bulletBorderWidth);

                        // Exiting measures keep their computed geometry while the transition
                        // removes them.
                        Rave.transition((Selection) measure.exit(), "measureExit.transition")
                                .attr("width", self.rectWidth(self._yAxisScale))
                                .attr("height", height)
                                .attr("x", self.rectBase(self._yAxisScale))
                                .attr("y", y)
                                .remove();

                        Selector markerGroup = group.select(".markerGroup");

                        if (markerGroup.empty())
                        {
                            markerGroup = group.append("g").attr("class", "markerGroup");
                        }

                        // Markers use the same positional join within this bullet.
                        Selector marker = markerGroup.selectAll("line.marker")
                                .data(markers.toArray());

                        // New marker lines start on the axis baseline: the pixel of 0, or of the
                        // domain's first value on a logarithmic scale, since zero has no
                        // logarithm. The update then slides them to their value.
                        marker.enter().append("line")
                                .attr("x1", new ValueFunction<Object, Object>() {
                                    @Override
                                    public Object getValue(Object context, Object data, int markerIndex,
                                            int groupIndex)
                                    {
                                        if (self._yAxisScale.isLogarithmic())
                                            return ObjectConverter.toDouble(self._yAxisScale.scale().getValue(null,
                                                    ObjectConverter.toDouble(self._yAxisScale.scale().domain().get(0)), 0, 0));
                                        else
                                            return ObjectConverter.toDouble(self._yAxisScale.scale().getValue(null, 0,
                                                    0, 0));
                                    }
                                }).attr("x2", new ValueFunction<Object, Object>() {
                                    @Override
                                    public Object getValue(Object context, Object data, int markerIndex,
                                            int groupIndex)
                                    {
                                        if (self._yAxisScale.isLogarithmic())
                                            return ObjectConverter.toDouble(self._yAxisScale.scale().getValue(null,
                                                    ObjectConverter.toDouble(self._yAxisScale.scale().domain().get(0)), 0, 0));
                                        else
                                            return ObjectConverter.toDouble(self._yAxisScale.scale().getValue(null, 0,
                                                    0, 0));
                                    }
                                }).attr("class", new ValueFunction<Object, Object>() {
                                    @Override
                                    public Object getValue(Object context, Object data, int markerIndex,
                                            int groupIndex)
                                    {
                                        return "marker" + " " + ((BulletDatum) data).label;
                                    }
                                }).style("stroke", self.shapeColor())
                                .style("stroke-width", "4px");

                        // Marker lines span _bulletMarkerSize percent of plot height, scaled by
                        // _bulletSize and centred: plot 70, marker 50 and size 100 give y1 17.5
                        // and y2 52.5.
                        Object y1 = self._plotAreaHeight / 2
                                - (0.5 * ((self._plotAreaHeight * self._bulletMarkerSize) / 100) *
                                self._bulletSize / 100);
                        Object y2 = self._plotAreaHeight / 2
                                + (0.5 * ((self._plotAreaHeight * self._bulletMarkerSize) /
                                        100) * self._bulletSize / 100);

                        // Both ends go to the value's pixel, so each marker is a vertical line.
                        Rave.transition((Selection) marker, "marker.transition")
                                .attr("x1", self.xPosition(self._yAxisScale))
                                .attr("x2", self.xPosition(self._yAxisScale))
                                .attr("y1", y1)
                                .attr("y2", y2)
                                .style("stroke", self.shapeColor());

                        Rave.transition((Selection) marker.exit(), "markerExit.transition")
                                .attr("x1", self.xPosition(self._yAxisScale))
                                .attr("x2", self.xPosition(self._yAxisScale))
                                .attr("y1", y1)
                                .attr("y2", y2)
                                .remove();
                    }
                });

        // calculate the clipping box for the main bullet, its axis and its titles

        if (_defsNode != null)
        {
            // The clip rectangles come from the fields set in the per-bullet callback; each clip
            // path is written under _defsNode and applied to its matching selection.
            _bulletClippath.clipRect(self._bulletRect)
                    .applyTo(bullets.selectAll(".bulletContent"))
                    .run((Selection) _defsNode);

            _axisClippath.clipRect(self._bulletAxisRect)
                    .applyTo(bullets.selectAll(".bullet.axis"))
                    .run((Selection) _defsNode);

            _titleClippath.clipRect(self._bulletTitleRect)
                    .applyTo(bullets.selectAll(".bulletTextContent"))
                    .run((Selection) _defsNode);
        }
    }

    /**
     * Fits titles and subtitles into the title area with the shared text flow. It wraps only when
     * _wrapLabels is on and automatic title width is off, always truncates with '...', and has
     * dropTextOnFail enabled. The box is _leftMargin wide and 30% of the plot height tall,
     * truncated to int, e.g. a plot of 70 gives 21.
     */
    private void doLabelWrapping(Selector group, Boolean _autoTitleAreaWidth)
    {
        _textFlow.dropTextOnFail(true);
        _textFlow.wrap(_wrapLabels && _autoTitleAreaWidth == false)
                .truncate(true)
                .textTruncateIndicator("...")
                .extent(_leftMargin, ObjectConverter.toInt(_plotAreaHeight * 0.6 / 2))
                .spacing(BulletComponentImpl.TEXTFLOW_SPACING);

        group.selectAll(".title").call((RunFunction) _textFlow);
        group.selectAll(".subtitle").call((RunFunction) _textFlow);

        _textFlow.extent(40, ObjectConverter.toInt(_plotAreaHeight * 0.4 - 1));

    }

    /**
     * Bar width is the absolute pixel distance between the datum's value and the base from
     * rectBase; e.g. domain 0..100 mapped to 0..400 with value 50 gives |200 - 0| = 200.
     */
    private final ValueFunction<Object, Object> rectWidth(final CoordinateScaleImpl x)
    {
        final BulletComponentImpl self = this;

        return new ValueFunction<Object, Object>() {
            @Override
            public Object getValue(Object b, Object d, int i, int j)
            {
                return Math.abs(ObjectConverter.toDouble(x.scale().getValue(null,
                        ((BulletDatum) d).value,
                        i, j)) -
                        ObjectConverter.toDouble(self.rectBase(x).getValue(b, d, i, j)));
            }
        };
    }

    /**
     * Left edge of a bar: for negative values the value's own pixel, otherwise the pixel of 0, or
     * of the domain's first value on a logarithmic scale.
     */
    private final ValueFunction<Object, Object> rectBase(final CoordinateScaleImpl x)
    {
        return new ValueFunction<Object, Object>() {
            @Override
            public Object getValue(Object b, Object d, int i, int j)
            {
                if (((BulletDatum) d).value < 0)
                    return ObjectConverter.toDouble(x.scale().getValue(null, ((BulletDatum) d).value, i, j));
                else {
                    if (x.isLogarithmic())
                        return ObjectConverter.toDouble(x.scale().getValue(null, ObjectConverter.toDouble(x.scale().domain().get(0)), 0, 0));
                    else
                        return ObjectConverter.toDouble(x.scale().getValue(null, 0, 0, 0));
                }
            }
        };
    }

    /**
     * Pixel position of the datum's value on the given scale, used for marker ends and range
     * exits.
     */
    private ValueFunction<Object, Object> xPosition(final CoordinateScaleImpl x)
    {
        return new ValueFunction<Object, Object>() {

            @Override
            public Object getValue(Object b, Object d, int i, int j)
            {
                return ObjectConverter.toDouble(x.scale().getValue(null,
                        ((BulletDatum) d).value,
                        i, j));
            }
        };
    }

    /**
     * Color per datum from _colorAccessor keyed by the datum label, so items with the same label
     * share a color; _colorAccessor must be set before drawing.
     */
    private final ValueFunction<Object, Object> shapeColor()
    {
        final BulletComponentImpl self = this;

        return new ValueFunction<Object, Object>() {

            @Override
            public Object getValue(Object b, Object d, int i, int j)
            {
                return self._colorAccessor.getValue(
                        (SceneNode) b,
                        ((BulletDatum) d).label,
                        i, j);

            }
        };
    }

    /* ********************************************************* PUBLIC METHODS
     * ********************************************************* */

    public BulletComponentImpl data(Object [] data)
    {
        // Each element becomes one bullet; bullets whose index lies beyond the info lists get no
        // shapes.
        _data = data;
        return this;
    }

    /**
     * Percent of plot height; see the field for how it scales all three shape kinds.
     */
    public BulletComponentImpl bulletSize(int bulletSize)
    {
        _bulletSize = bulletSize;
        return this;
    }

    public BulletComponentImpl bulletMarkerSize(int bulletMarkerSize)
    {
        _bulletMarkerSize = bulletMarkerSize;
        return this;
    }

    public BulletComponentImpl bulletBorderWidth(String width)
    {
        _bulletBorderWidth = width;
        return this;
    }

    public BulletComponentImpl bulletBorderColor(String color)
    {
        _bulletBorderColor = color;
        return this;
    }

    /**
     * Replaces the whole map rather than merging into it.
     */
    public BulletComponentImpl chartTitleProperties(OMap<String, Object> chartTitleProperties)
    {
        _chartTitleProperties = chartTitleProperties;
        return this;
    }

    /**
     * Also the reference size for the title-area width conversion.
     */
    public BulletComponentImpl width(double w)
    {
        _width = w;
        return this;
    }

    /**
     * Percent of plot height for measure bars.
     */
    public BulletComponentImpl categoryHeight(int catHeight)
    {
        _categoryHeight = catHeight;
        return this;
    }

    public BulletComponentImpl height(double h)
    {
        _height = h;
        return this;
    }

    public BulletComponentImpl x(double x)
    {
        _x = x;
        return this;
    }

    public BulletComponentImpl y(double y)
    {
        _y = y;
        return this;
    }

    public BulletComponentImpl titleDataAccessor(
            SingleValueFunction<Object, Object> titleDataAccessor)
    {
        _titleDataAccessor = titleDataAccessor;
        return this;
    }

    public BulletComponentImpl subtitleDataAccessor(
            SingleValueFunction<Object, Object> subtitleDataAccessor)
    {
        _subtitleDataAccessor = subtitleDataAccessor;
        return this;
    }

    // this is data filled
    public BulletComponentImpl markersInfo(
            ArrayEx<ArrayEx<BulletDatum>> processedMarkersInfoArray)
    {
        // The outer list is indexed by bullet position.
        _processedMarkersInfoArray = processedMarkersInfoArray;
        return this;
    }

    public BulletComponentImpl rangesInfo(
            ArrayEx<ArrayEx<BulletDatum>> processedRangesInfoArray)
    {
        _processedRangesInfoArray = processedRangesInfoArray;
        return this;
    }

    public BulletComponentImpl measuresInfo(
            ArrayEx<ArrayEx<BulletDatum>> processedMeasuresInfoArray)
    {
        _processedMeasuresInfoArray = processedMeasuresInfoArray;
        return this;
    }

    /**
     * The scale is queried with each datum's label.
     */
    public BulletComponentImpl colorAccessor(OrdinalScale colorScale)
    {
        _colorAccessor = colorScale;
        return this;
    }

    /**
     * Used as the axis tick format.
     */
    public BulletComponentImpl yAxisLabelFormatter(ValueFunction<Object, String> _formatter)
    {
        _yAxisTickFormat = _formatter;
        return this;
    }

    /**
     * Must be set before execute, because chartBuilder calls range on it for every bullet.
     */
    public BulletComponentImpl yAxisScale(CoordinateScaleImpl _scale)
    {
        _yAxisScale = _scale;
        return this;
    }

    public BulletComponentImpl yAxisTickColor(String tickColor)
    {
        _yAxisTickColor = tickColor;
        return this;
    }

    public BulletComponentImpl yAxisColor(String color)
    {
        _yAxisColor = color;
        return this;
    }

    /**
     * Any value ObjectConverter can turn into a double; null is passed to the axis as null.
     */
    public BulletComponentImpl yAxisTickInterval(Object tickInterval)
    {
        _yAxisTickInterval = tickInterval;
        return this;
    }

    public BulletComponentImpl showYAxisLabels(boolean showLabels)
    {
        _showYAxisLabels = showLabels;
        return this;
    }

    public BulletComponentImpl showYAxisLine(boolean showLine)
    {
        _showYAxisLine = showLine;
        return this;
    }

    public BulletComponentImpl showYAxisTicks(boolean showTicks)
    {
        _showYAxisTicks = showTicks;
        return this;
    }

    public BulletComponentImpl showYAxisTitle(boolean showTitle)
    {
        _showYAxisTitle = showTitle;
        return this;
    }

    public BulletComponentImpl yAxisLabelStyle(OMap<String, Object> labelStyle)
    {
        _yAxisLabelStyle = labelStyle;
        return this;
    }

    /**
     * Writes into the current label style map, which may be one passed in through the other
     * overload.
     */
    public BulletComponentImpl yAxisLabelStyle(String fill, String fontSize, String fontFamily)
    {
        _yAxisLabelStyle.put("fill", fill);
        _yAxisLabelStyle.put("font-size", fontSize);
        _yAxisLabelStyle.put("font-family", fontFamily);
        return this;
    }

    /**
     * While this stays null, no clip paths are created.
     */
    public BulletComponentImpl defsNode(Selector _defsNode)
    {
        this._defsNode = _defsNode;
        return this;
    }

}
