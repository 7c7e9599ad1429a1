/*
 * Coordinates the four axes and their gridlines for a chart. It keeps one scale, axis component
 * and grid component per role (X1, X2, Y1, Y2), and one selector and bounds rectangle per screen
 * position (bottom, top, left, right). Roles and positions are mapped to each other through the
 * transpose and swap flags. Callers configure it with chained setters and the useDefault* methods,
 * which read chart properties from the bundle context, and then call draw. draw renders each
 * position's axis and grid, applies transitions and clip paths, and records the selectors it used
 * so that redraw can re-run the same components while panning. preLayout runs a measuring draw
 * into temporary groups, shrinks the shared element rectangle by each axis's preferred size, and
 * then restores the real selectors and duration.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

import java.util.List;

/**
 * Manage axis and gridlines in Rave
 */
public class AxesManager
{
    /**
     * Source of the chart node to select groups from, of property values, of the render and
     * pre-execute hooks, and of custom formatters.
     */
    private final BundleContext _context;
    /**
     * Checked in the transition tests of drawAxis and drawGrid, and reset to false at the end of
     * each draw.
     */
    private boolean _firstDraw = false;

    private boolean _visible = true;
    private int _duration = 0;
    /**
     * Selection of the defs element that receives one clip path per drawn axis; while null,
     * drawAxis applies no clipping.
     */
    private Selector _defs = null;
    /**
     * Read by positionToRole, roleToPosition and setScaleRangePadded, so changing it moves roles
     * to other positions and also changes which scales run horizontally.
     */
    private boolean _transpose = false;
    /**
     * When set, axis and grid groups are translated by an extra 0.5 pixel and clip rectangles are
     * rounded to whole pixels.
     */
    private boolean _pixAlign = false;
    /**
     * Passed to every scale range call; it also enables the one-pixel range shrink in
     * setScaleRangePadded.
     */
    private boolean _scaleRound = false;
    private boolean _swapX = false;
    private boolean _swapY = false;

    // Role identifiers for axes and grid lines
    public final static int X1 = 0;
    public final static int X2 = 1;
    public final static int Y1 = 2;
    public final static int Y2 = 3;

    /**
     * Role names handed to the axis and grid components' setRole, indexed by role constant.
     */
    private final static String[] ROLES = {"ROLE_X1", "ROLE_X2", "ROLE_Y1", "ROLE_Y2"};
    /**
     * Formatter lookup keys indexed by role; setTickFormatterList passes them to the context ahead
     * of the position keys.
     */
    private final static String[] ROLE_FORMATTERS = {"ROLE_X1", "ROLE_X2", "ROLE_Y1", "ROLE_Y2"};
    /**
     * The next seven arrays are indexed by role (X1..Y2), not by screen position.
     */
    private final CoordinateScaleImpl _scales[] = new CoordinateScaleImpl[4];
    private final boolean _suppressPanLabels[] = new boolean[4];
    private final boolean _drawAxisLabels[] = new boolean[4];
    private final AxisComponentImpl _axisComponents[] = new AxisComponentImpl[4];
    /**
     * Filled by drawAxis with the selector each role was last drawn into, and cleared at the start
     * of every draw; redraw re-runs only the roles found here.
     */
    private final Selector _lastAxisDrawSelectors[] = new Selector[4];
    private final GridComponentImpl _gridComponents[] = new GridComponentImpl[4];
    private final Selector _lastGridDrawSelectors[] = new Selector[4];
    /**
     * One shared empty axis, given a null scale and called on any position that should show
     * nothing.
     */
    private final AxisComponentImpl _clearAxis = new AxisComponentImpl();
    private final GridComponentImpl _clearGrid = new GridComponentImpl();

    // Position identifiers for axes and grid lines
    public final static int BOTTOM = 0;
    public final static int TOP = 1;
    public final static int LEFT = 2;
    public final static int RIGHT = 3;

    /**
     * Position names indexed by position constant; they build the layout group names, the orient
     * passed to components and the clip path ids.
     */
    private final static String[] ORIENTATIONS = {"bottom", "top", "left", "right"};
    private final static String[] FORMATTERS = {"bottom", "top", "left", "right"};
    /**
     * The arrays from here down to _lastGridDrew are indexed by screen position, not by role.
     */
    private final Selector _axisSelectors[] = new Selector[4];
    private final Selector _gridSelectors[] = new Selector[4];
    private final RectStruct _axisRects[] = new RectStruct[4];
    /**
     * Plot area that excludes the axes; grids use it as their bounds and scale ranges are computed
     * from it. preLayout shrinks it in place as each axis takes space.
     */
    private RectStruct _elementRect = new RectStruct(0, 0, 0, 0);
    /**
     * Whether the axis at each position rendered shapes last time; drawAxis and drawGrid animate
     * only when this is true, so an axis that appears for the first time is drawn without a
     * transition.
     */
    private final boolean _lastAxisDrew[] = new boolean[4];
    private final boolean _lastGridDrew[] = new boolean[4];

    /**
     * One list of data slot entries per role; drawAxis attaches it to the axis titles and the
     * useDefault* methods build the title text from it.
     */
    private ArrayEx<ArrayEx<DataSlotEntry>> _dataSlotEntries = new ArrayEx<ArrayEx<DataSlotEntry>>();

    // Axes layout information
    private boolean _layoutInProgress = false;
    /**
     * Order in which positions are drawn during preLayout, most important first; set only while a
     * layout pass is in progress.
     */
    private int _layoutAxisOrder[] = new int[4];
    /**
     * Upper limits on the space one axis may take from the element rectangle during layout, as
     * computed in preLayout.
     */
    double _layoutMaxWidth = 0;
    double _layoutMaxHeight = 0;

    /**
     * Padding settings stored by preLayout so that preDrawAxis can set each scale's range against
     * the shrinking element rectangle.
     */
    private double _xPadding;
    private double _xOuterPadding;
    private double _yPadding;
    private double _yOuterPadding;
    private int _xPixelPad;
    private int _yPixelPad;

    /**
     * Starts with no scales, components or selectors. Each position gets its own zero rectangle
     * and each role gets an empty data slot list.
     */
    public AxesManager(BundleContext context)
    {
        _context = context;

        // Set initial values
        for (int i = 0; i < 4; ++i)
        {
            _scales[i] = null;
            _suppressPanLabels[i] = false;
            _axisComponents[i] = null;
            _lastAxisDrawSelectors[i] = null;
            _gridComponents[i] = null;
            _lastGridDrawSelectors[i] = null;
            _axisSelectors[i] = null;
            _gridSelectors[i] = null;
            // Each position needs its own rectangle object, because setRect later copies values
            // into these objects instead of replacing them.
            _axisRects[i] = new RectStruct(0, 0, 0, 0);
            _lastAxisDrew[i] = false;
            _lastGridDrew[i] = false;

            // Initialize data slot list
            _dataSlotEntries.set(i, new ArrayEx<DataSlotEntry>());
        }
    }

    /**
     * Prelayout for the axes.
     * Reserves space for the axes elements in the layout component so that other elements can be laid out without overlap.
     * This function creates temporary selectors using a group called 'g.axes-layout' so that it can create valid objects to lay out,
     * using 'g.layoutAxis-xxx' and 'g.layoutGrid-xxx' groups where 'xxx' is bottom, top, left, and right.
     * The temporary groups are removed and the previous selectors restored when complete.
     * 
     * @param layoutComponent The layout component to adjust
     * @param axesBeforeLegend Whether the axes are to the right of the legend
     * @param xPadding Padding to add around the X axis min and max
     * @param xOuterPadding Outer padding to add around the X axis min and max
     * @param xPixelPad Pixels padding used at end of scale before overflow rule applied for X axis
     * @param yPadding Padding to add around the Y axis min and max
     * @param yOuterPadding Outer padding to add around the Y axis min and max
     * @param yPixelPad Pixels padding used at end of scale before overflow rule applied for Y axis
     * @return AxesManager interface for chaining
     */
     public AxesManager preLayout(ChartLayoutComponentImpl layoutComponent, boolean axesBeforeLegend, double xPadding, double xOuterPadding, int xPixelPad, double yPadding, double yOuterPadding, int yPixelPad)
    {
        // These values are kept for preDrawAxis, which applies them once per axis during the
        // measuring draw started below.
        _xPadding = xPadding;
        _xOuterPadding = xOuterPadding;
        _xPixelPad = xPixelPad;

        _yPadding = yPadding;
        _yOuterPadding = yOuterPadding;
        _yPixelPad = yPixelPad;

        _layoutInProgress = true;
        // The real duration is restored after the measuring draw, so the layout draw never starts
        // transitions.
        int layoutDuration = _duration;
        _duration = 0;

        // Ensure the groups exist
        String[] children =
        {
            "g.layoutAxis-" + ORIENTATIONS[BOTTOM],
            "g.layoutAxis-" + ORIENTATIONS[TOP],
            "g.layoutAxis-" + ORIENTATIONS[LEFT],
            "g.layoutAxis-" + ORIENTATIONS[RIGHT],
    
            "g.layoutGrid-" + ORIENTATIONS[BOTTOM],
            "g.layoutGrid-" + ORIENTATIONS[TOP],
            "g.layoutGrid-" + ORIENTATIONS[LEFT],
            "g.layoutGrid-" + ORIENTATIONS[RIGHT]
        };
        // Makes sure the eight temporary axis and grid groups exist under g.axes-layout, so the
        // redirected selectors below are not empty.
        AbstractView.createGroupStructure(_context.node.select("g.axes-layout"), children);

        // Save current settings
        Selector layoutAxisSelectors[] = new Selector[4];
        Selector layoutGridSelectors[] = new Selector[4];
        boolean layoutLastAxisDrew[] = new boolean[4];

        // Create components for layout
        for (int position = 0; position < 4; ++position)
        {
            // Drops cached layout so each axis measures itself again in this pass.
            if (_axisComponents[position] != null)
                _axisComponents[position].invalidateLayout();

            // Keep the current selectors
            layoutAxisSelectors[position] = _axisSelectors[position];
            // Both selectors and draw flags are saved because draw overwrites _lastAxisDrew and
            // the redirect below replaces the selectors.
            layoutGridSelectors[position] = _gridSelectors[position];
            layoutLastAxisDrew[position] = _lastAxisDrew[position];

            // Override current position with layout positions
            if (_axisSelectors[position] != null)
                axisSelector(position, _context.node.select("g.layoutAxis-" + ORIENTATIONS[position]));
            // Only positions that currently have a selector are redirected, so missing axes stay
            // missing during the measurement.
            if (_gridSelectors[position] != null)
                gridSelector(position, _context.node.select("g.layoutGrid-" + ORIENTATIONS[position]));
        }

        // Layout the elements so we have remaining rectangle to work with
        layoutComponent.preLayout(axesBeforeLegend, true);
        // The layout component's element rectangle becomes the starting area that each axis will
        // cut space from.
        setRect(_elementRect, layoutComponent.elementRect());

        // Scoring: smaller is more important
        int countHorz = 0;
        int countVert = 0;
        ArrayEx<AxisLayout> axes = new ArrayEx<AxisLayout>();
        for (int position = 0; position < 4; ++position)
        {
            // Allow axes anchor to be swapped
            int role = positionToRole(position);

            boolean isHorz = (position == BOTTOM || position == TOP);
            // Scores sort ascending: numeric vertical 1, categorical vertical 2, numeric
            // horizontal 3, categorical horizontal 4, missing 5. Vertical axes are therefore
            // measured first, and their widths come off before horizontal axes are sized.
            if (_axisSelectors[position] == null || _scales[role] == null)
            {
                // Lowest priority for axes not available
                axes.add(new AxisLayout(position, 5));
            }
            else
            {
                // Count the available axes
                if (isHorz)
                    ++countHorz;
                else
                    ++countVert;
                if (_scales[role].isOrdinal() || _scales[role].isClustered())
                {
                    int score = isHorz ? 4 : 2;
                    axes.add(new AxisLayout(position, score));
                }
                else
                {
                    // High priority for numeric axes
                    int score = isHorz ? 3 : 1;
                    axes.add(new AxisLayout(position, score));
                }
            }
        }
        // Sorts the candidates by score alone.
        axes.sort(new Comparator<AxisLayout>()
        {
            public int compare(AxisLayout a1, AxisLayout a2)
            {
                int a1value = a1.score;
                int a2value = a2.score;
                return a1value < a2value ? -1 : (a1value > a2value ? +1 : 0);
            }
        });
        // Maps each drawing index to the position that draws at that step; getPositionToDraw,
        // preDrawAxis and postDrawAxis read it.
        _layoutAxisOrder = new int[4];
        for (int i=0; i<4; ++i)
            _layoutAxisOrder[i] = axes.get(i).position;

        // Set up the maximum layout area
        _layoutMaxWidth = _elementRect.width * (countVert > 1 ? 0.5 : 0.4);
        // One axis per direction may take 40% of the element size, two may take 50%. For example,
        // a width of 800 with one vertical axis gives a limit of 320.
        _layoutMaxHeight = _elementRect.height * (countHorz > 1 ? 0.5 : 0.4);

        // Preset the axis rectangles to the element rectangle
        for (int index = 0; index < 4; ++index)
        {
            int position = _layoutAxisOrder[index];
            // Each axis starts from the full element rectangle, since the real bounds are not
            // known before measuring.
            setRect(_axisRects[position], _elementRect);
        }

        // Do the draw
        draw();

        // Restore the saved settings and clear the selections
        _duration = layoutDuration;
        // Removes the temporary layout groups' contents so the measuring draw leaves no visible
        // output.
        _context.node.select("g.axes-layout").selectAll("*").remove();
        for (int position = 0; position < 4; ++position)
        {
            // _lastGridDrew and the rectangles are not restored here; _elementRect keeps the area
            // left after every axis took its share.
            _lastAxisDrew[position] = layoutLastAxisDrew[position];
            _axisSelectors[position] = layoutAxisSelectors[position];
            _gridSelectors[position] = layoutGridSelectors[position];
        }
        _layoutInProgress = false;

        return this;
    }

    /**
     * During layout the drawing index goes through the priority order; otherwise index and
     * position are the same.
     */
    private int getPositionToDraw(int index)
    {
        return _layoutInProgress ? _layoutAxisOrder[index]: index;
    }

    /**
     * Only during layout: sets the axis scale's range to the current, already shrunk element
     * rectangle, so that the axis measures labels against the space actually left. It also allows
     * the axis to change label orientation.
     */
    private void preDrawAxis(int index)
    {
        if (_layoutInProgress)
        {
            int position = _layoutAxisOrder[index];
            int role = positionToRole(position);

            // X roles use the independent, non-dependent range with the X padding; Y roles use the
            // dependent range with the Y padding.
            if (role == X1 || role == X2)
                setScaleRangePadded(_scales[role], false, _xPadding, _xOuterPadding, _xPixelPad);
            else
                setScaleRangePadded(_scales[role], true, _yPadding, _yOuterPadding, _yPixelPad); // Dependent axes/charts have padding applied on Y axis

            _axisComponents[role].allowAutomaticAxisLayoutToChangeOrientation(true);
        }
    }

    /**
     * Only during layout: takes the axis's preferred size off the element rectangle. Top and left
     * axes also move the rectangle's origin, so the remaining area stays next to them.
     */
    private void postDrawAxis(int index)
    {
        if (_layoutInProgress)
        {
            int position = _layoutAxisOrder[index];
            int role = positionToRole(position);
            AxisComponentImpl axis = _axisComponents[role];
            double size = axis.getPreferredSize();

            boolean horizontal = (position == BOTTOM || position == TOP);
            if (horizontal)
            {
                // For example, a preferred height of 60 with a limit of 40 removes only 40 from
                // the height.
                if (size > _layoutMaxHeight)
                    size = _layoutMaxHeight;
                _elementRect.height -= size;
                if (position == TOP)
                    _elementRect.y += size; // Move the top of the rectangle down
            }
            else
            {
                if (size > _layoutMaxWidth)
                    size = _layoutMaxWidth;
                _elementRect.width -= size;
                if (position == LEFT)
                    _elementRect.x += size; // Move the left of the rectangle right
            }

            // Orientation changes are allowed only while this axis is measured in layout.
            _axisComponents[role].allowAutomaticAxisLayoutToChangeOrientation(false);
        }
    }

    // Axes manager draw
    public void draw()
    {
        // Clearing these first means redraw only touches roles that were actually drawn in this
        // pass.
        for (int role = 0; role < 4; ++role)
        {
            _lastAxisDrawSelectors[role] = null;
            _lastGridDrawSelectors[role] = null;
        }

        for (int index = 0; index < 4; ++index)
        {
            // The role decides which scale and component are used; the position decides the
            // selector, bounds and orientation.
            int position = getPositionToDraw(index);

            // Allow axes anchor to be swapped
            int role = positionToRole(position);

            // If no axes selector or range, or invisible, set axis to empty. Gridlines are not drawn when there is no range.
            if (!_visible || _axisSelectors[position] == null || _scales[role] == null)
            {
                // Hidden or unconfigured positions are drawn empty, and their draw flags are
                // reset.
                clearAxis(position);
                clearGrid(position);
            }
            else
            {
                // Axis drawing is wrapped by the layout hooks, which do nothing outside preLayout.
                // The grid is drawn after postDrawAxis, so during layout it uses the rectangle
                // after this axis's space has been removed.
                preDrawAxis(index); // Layout independent space because of axis width
                drawAxis(position, role);
                postDrawAxis(index);
                if (_gridSelectors[position] != null)
                    drawGrid(position, role);
            }
        }

        _firstDraw = false;
    }

    /**
     * Re-applies the context's render callback to every axis group, with the name "axis"; it does
     * nothing when no callback is set.
     */
    public void executeRenderCallbacks()
    {
        if (_context.getRenderCallback() == null)
            return;
        for (int index = 0; index < 4; ++index)
        {
            int position = getPositionToDraw(index);
            if (_axisSelectors[position] != null)
            {
                Selector axisGroup = _axisSelectors[position];
                axisGroup.call(_context.getRenderCallback(), "axis"); // Rebind render callback
            }
        }
    }

    /**
     * True if any role hides its tick labels while panning.
     */
    public boolean hideAnyPanZoom()
    {
        return _suppressPanLabels[X1] || _suppressPanLabels[X2] || _suppressPanLabels[Y1] || _suppressPanLabels[Y2];
    }

    /**
     * Re-runs the last drawn axis and grid components on their recorded selectors, without new
     * layout or transforms.
     */
    public void redraw(boolean panning)
    {
        for (int role = 0; role < 4; ++role)
        {
            // Display tick labels - first draw sets it correctly
            if (_axisComponents[role] != null && _lastAxisDrawSelectors[role] != null)
            {
                _axisComponents[role].displayTickLabels(_drawAxisLabels[role]);
                // Tick labels stay visible unless this is a pan and the role asked to hide them
                // while panning.
                _axisComponents[role].showPanZoomTickLabels(!panning || !_suppressPanLabels[role]);
                _lastAxisDrawSelectors[role].call(_axisComponents[role]);
            }
            if (_gridComponents[role] != null && _lastGridDrawSelectors[role] != null)
                _lastGridDrawSelectors[role].call(_gridComponents[role]);
        }
    }
    
    // Disables staggered and 45 degree rotated axis labels
    boolean _preventStaggerRotate45 = false;
    /**
     * When true, drawAxis turns off staggered and 45 degree labels, whatever the properties say;
     * 90 degree rotation is not affected.
     */
    public void preventStaggerRotate45(boolean preventStaggerRotate45)
    {
        _preventStaggerRotate45 = preventStaggerRotate45;
    }

    // Draw Axis
    private void drawAxis(int position, int role)
    {
        // Set up the axis
        Selector axisGroup = _axisSelectors[position];
        _lastAxisDrawSelectors[role] = axisGroup;
        // Creates the component for this role on first use.
        AxisComponentImpl comp = axisComponent(role);

        // Check if any properties need converting from string
        
        String layoutModeID = 
            role == LEFT ? "axis.y.labels.layoutMode":
            role == RIGHT ? "axis.y2.labels.layoutMode":
            "axis.x.labels.layoutMode";

        // Roles Y1 and Y2 have the same values as LEFT and RIGHT (2 and 3), so they read the y and
        // y2 keys; X1 and X2 both read the x keys.
        String allowStaggerID = 
            role == LEFT ? "axis.y.labels.allowStagger":
            role == RIGHT ? "axis.y2.labels.allowStagger":
            "axis.x.labels.allowStagger";  

        String allowRotate45ID = 
            role == LEFT ? "axis.y.labels.allowRotate45":
            role == RIGHT ? "axis.y2.labels.allowRotate45":
            "axis.x.labels.allowRotate45";            
            
        String allowRotate90ID = 
            role == LEFT ? "axis.y.labels.allowRotate90":
            role == RIGHT ? "axis.y2.labels.allowRotate90":
            "axis.x.labels.allowRotate90";                   

        String layoutMode = ObjectConverter.toString(_context.getPropertyValue(layoutModeID));
        // The prevent flag wins over the chart property: when it is set, stagger and 45 degree
        // rotation are false.
        boolean allowStagger = !_preventStaggerRotate45 && ObjectConverter.toBoolean(_context.getPropertyValue(allowStaggerID));
        boolean allowRotate45 = !_preventStaggerRotate45 && ObjectConverter.toBoolean(_context.getPropertyValue(allowRotate45ID));
        boolean allowRotate90 = ObjectConverter.toBoolean(_context.getPropertyValue(allowRotate90ID));

        String textTruncateIndicator = ObjectConverter.asString(_context.getPropertyValue("axis.labels.truncationText"));

        Object rotateAngle = null;
        // Only X1 reads a rotation angle; for other roles the angle stays null.
        if (role == X1)
            rotateAngle = _context.getPropertyValue("axis.x.labels.rotateAngle");

        Number angle = rotateAngle == null? null : Double.valueOf(ObjectConverter.toDouble(rotateAngle));

        RectStruct axisBounds = _axisRects[position];
        String orient = ORIENTATIONS[position];
        // The group is translated to the axis bounds, with half a pixel added when pixel alignment
        // is on.
        double translation[] = AxisComponentImpl.getTranslation(axisBounds, orient, _pixAlign? 0.5f: 0.0f);
        String axisTransform = "translate(" + translation[0] + "," + translation[1] + ")";
        comp.scale(_scales[role]).setRole(ROLES[role]).bounds(axisBounds).orient(orient).layoutMode(layoutMode).allowStagger(allowStagger).allowRotate45(allowRotate45).allowRotate90(allowRotate90).rotateAngle(angle).setPreExecute(_context.getPreExecute());
        
        comp.textTruncateIndicator(textTruncateIndicator);
        // The render callback is attached only for real draws; measurement draws run without it.
        if (!_layoutInProgress)
            comp.setRenderCallback(_context.getRenderCallback());
        else
            comp.setRenderCallback(null);

        // Update transition times
        _drawAxisLabels[role] = comp.displayTickLabels();
        // Displayed tick labels are recorded so redraw can restore them after a pan.
        Selection<?> axisGroupUpdate = (Selection<?>) axisGroup;
        // A transition is used only when there is a duration and this position already had a drawn
        // axis; otherwise the transform is applied at once.
        if (_duration > 0 && !_firstDraw && _lastAxisDrew[position])
            axisGroupUpdate = (Selection<?>) axisGroup.transition().duration(Integer.valueOf(_duration));
        axisGroupUpdate.attr("transform", axisTransform);

        axisGroupUpdate.call(comp);

        // Attach the data slot entries to the axis titles
        ArrayEx<DataSlotEntry> dataSlotEntryList = _dataSlotEntries.get(role);
        axisGroup.selectAll(".axis-title").property("dataSlots", dataSlotEntryList);

        // Drives whether the next draw at this position animates.
        _lastAxisDrew[position] = comp.renderedShapes();

        // Set the clip area if appropriate
        if (_defs != null)
        {
            // Set up the clip definition
            ClipPathComponentImpl clipAxis = new ClipPathComponentImpl(_context.instanceId() + "clip" + orient);

            // Extend the clip horizontally/vertically to handle any spilled labels
            double maxLabelSpace = comp.getSpillOverSize() * 2;

            // Start with the clip based on the bounds.
            RectStruct clipRect;
            // Clip coordinates are in the axis group's local space, so the group translation is
            // subtracted from each position.
            if (position == BOTTOM || position == TOP)
            {
                // For numeric axes, extend the clip to the element width plus the label space
                double leftEdge = axisBounds.x + translation[0] * -1;
                double rightEdge = leftEdge + axisBounds.width;

                // Numeric axes may have tick labels past the axis ends, so the clip widens to the
                // element rectangle plus twice the spill-over on each side. Categorical axes keep
                // their bounds.
                if (!_scales[role].isOrdinal() && !_scales[role].isClustered())
                {
                    // For example, with a spill-over of 10 (label space 20), element x 50, width
                    // 400 and translation x 50, the edges are -20 and 420.
                    double numericLeftEdge = _elementRect.x - maxLabelSpace + translation[0] * -1;
                    double numericRightEdge = numericLeftEdge + _elementRect.width + 2 * maxLabelSpace;
                    if (numericLeftEdge < leftEdge)
                        leftEdge = numericLeftEdge;
                    if (numericRightEdge > rightEdge)
                        rightEdge = numericRightEdge;
                }

                // Use the clip extensions
                clipRect = new RectStruct(leftEdge, axisBounds.y + translation[1] * -1 - (position == BOTTOM ? 1 : 0), rightEdge - leftEdge, axisBounds.height + 1);
            }
            else
            {
                // For right or left axes, just use the label space in the extensions. Having a tick label centered on the edge of the grid is ok.
                clipRect = new RectStruct(axisBounds.x + translation[0] * -1 - (position == RIGHT ? 1 : 0), _elementRect.y - maxLabelSpace + translation[1] * -1, axisBounds.width + 1, _elementRect.height + 2 * maxLabelSpace);
            }

            // If aligning pixels, round the clip to whole pixels to avoid blurring
            if (_pixAlign)
            {
                // Rounding keeps the clip on whole pixels to avoid blurring.
                clipRect.height = Math.round(clipRect.height);
                clipRect.width = Math.round(clipRect.width);
                clipRect.x = Math.round(clipRect.x);
                clipRect.y = Math.round(clipRect.y);
            }
            // Clip id is the instance id plus "clip" plus the orientation, so each position gets a
            // separate clip path in defs.
            clipAxis.clipRect(clipRect).applyTo(axisGroup.select(".axis." + orient)).run((Selection) _defs);
        }
    }

    // Clear Axis
    private void clearAxis(int position)
    {
        // The shared empty axis is called even when the position was empty before, to remove any
        // earlier content.
        if (_axisSelectors[position] != null)
        {
            _clearAxis.scale(null); // Set axis to empty
            _axisSelectors[position].call(_clearAxis);
        }
        // Reset so that a later reappearance at this position is drawn without a transition.
        _lastAxisDrew[position] = false;
    }

    // Draw Grid
    private void drawGrid(int position, int role)
    {
        // Set up the grid
        Selector gridGroup = _gridSelectors[position];
        // The grid uses the role's axis ticks and tick values when an axis component exists, so
        // the gridlines line up with the axis ticks.
        _lastGridDrawSelectors[role] = gridGroup;
        GridComponentImpl comp = gridComponent(role);

        RectStruct axisBounds = _axisRects[position];
        String orient = ORIENTATIONS[position];
        double translation[] = AxisComponentImpl.getTranslation(axisBounds, orient, _pixAlign? 0.5f: 0.0f);
        String axisTransform = "translate(" + translation[0] + "," + translation[1] + ")";
        // Grid bounds are the whole element rectangle, while the transform comes from the axis
        // bounds.
        comp.setRole(ROLES[role]).orient(orient).setPreExecute(_context.getPreExecute()).bounds(_elementRect).scale(_scales[role]).
            ticks(_axisComponents[role] != null && _axisComponents[role].axis() != null ? _axisComponents[role].axis().ticks() : null).
            tickValues(_axisComponents[role] != null && _axisComponents[role].axis() != null ? _axisComponents[role].axis().tickValues() : null);

        // The transition test reads the axis draw flag, not the grid flag, so the grid animates
        // exactly when its axis does.
        if (_duration > 0 && !_firstDraw && _lastAxisDrew[position])
            gridGroup.transition().duration(Integer.valueOf(_duration)).attr("transform", axisTransform).call(comp);
        else
            gridGroup.attr("transform", axisTransform).call(comp);
        _lastGridDrew[position] = comp.renderedShapes();
    }

    // Clear Grid
    private void clearGrid(int position)
    {
        if (_gridSelectors[position] != null)
        {
            _clearGrid.scale(null); // Set grid to empty
            _gridSelectors[position].call(_clearGrid);
        }
        // Cleared so a later draw at this position does not use stale state.
        _lastGridDrew[position] = false;
    }

    // API
    public final AxesManager visible(boolean visible)
    {
        _visible = visible;
        return this;
    }

    public final AxesManager duration(int duration)
    {
        _duration = duration;
        return this;
    }

    public final AxesManager transpose(boolean transpose)
    {
        _transpose = transpose;
        return this;
    }

    public final AxesManager pixAlign(boolean pixAlign)
    {
        _pixAlign = pixAlign;
        return this;
    }

    public final AxesManager scaleRound(boolean scaleRound)
    {
        _scaleRound = scaleRound;
        return this;
    }

    public final AxesManager swapX(boolean swapX)
    {
        _swapX = swapX;
        return this;
    }

    public final AxesManager swapY(boolean swapY)
    {
        _swapY = swapY;
        return this;
    }

    /**
     * A null scale makes draw clear the axis and grid at every position that maps to this role.
     */
    public AxesManager scale(int role, CoordinateScaleImpl scale)
    {
        _scales[role] = scale;
        return this;
    }

    /** Suppress the pan/zoom tick labels of an axis while panning. */
    public AxesManager suppressPanLabels(int role, boolean suppressLabels)
    {
        _suppressPanLabels[role] = suppressLabels;
        return this;
    }

    /**
     * Components are created on first use, with the linear tick gap, and then reused by every
     * later call for that role.
     */
    public AxisComponentImpl axisComponent(int role)
    {
        if (_axisComponents[role] == null)
            _axisComponents[role] = new AxisComponentImpl().tickGap(AbstractView.LINEAR_TICK_GAP);
        return _axisComponents[role];
    }

    public GridComponentImpl gridComponent(int role)
    {
        if (_gridComponents[role] == null)
            _gridComponents[role] = new GridComponentImpl();
        return _gridComponents[role];
    }

    public AxesManager defsSelector(Selector defs)
    {
        // Empty selections are stored as null, so every null check treats them as missing.
        _defs = checkSelector(defs);
        return this;
    }

    public AxesManager axisSelector(int position, Selector axisGroup)
    {
        _axisSelectors[position] = checkSelector(axisGroup);
        return this;
    }

    public AxesManager gridSelector(int position, Selector gridGroup)
    {
        _gridSelectors[position] = checkSelector(gridGroup);
        return this;
    }

    private static Selector checkSelector(Selector s)
    {
        // Turns an empty selection into null, so that callers only need a single null test.
        return (s != null && !s.empty()) ? s : null;
    }

    // Set the overall grid bounds (excluding axes)
    public AxesManager elementRect(RectStruct elementRect)
    {
        // Values are copied into the existing rectangle; a null argument resets it to zero.
        setRect(_elementRect, elementRect);
        return this;
    }

    // Set the axis bounds
    public AxesManager axisRect(int position, RectStruct axisRect)
    {
        setRect(_axisRects[position], axisRect);
        return this;
    }

    /**
     * Copies field by field, so a caller's rectangle is never shared; a null source zeroes the
     * target.
     */
    private static void setRect(RectStruct target, RectStruct source)
    {
        if (source != null)
        {
            target.x = source.x;
            target.y = source.y;
            target.width = source.width;
            target.height = source.height;
        }
        else
        {
            target.x = 0;
            target.y = 0;
            target.width = 0;
            target.height = 0;
        }
    }

    // Set defs, axis and grid selectors for the default positions
    public AxesManager useDefaultSelectors()
    {
        // Any group missing from the chart node leaves that position null, and draw then skips it.
        defsSelector(_context.node.select("defs"));
        axisSelector(BOTTOM, _context.node.select("g.axisTransform.bottom"));
        axisSelector(TOP,    _context.node.select("g.axisTransform.top"));
        axisSelector(LEFT,   _context.node.select("g.axisTransform.left"));
        axisSelector(RIGHT,  _context.node.select("g.axisTransform.right"));
        gridSelector(BOTTOM, _context.node.select("g.grid.bottom"));
        gridSelector(TOP,    _context.node.select("g.grid.top"));
        gridSelector(LEFT,   _context.node.select("g.grid.left"));
        gridSelector(RIGHT,  _context.node.select("g.grid.right"));
        return this;
    }

    /**
     * Takes the element and four axis rectangles as computed by the layout component; null
     * rectangles become zero.
     */
    public AxesManager useBoundsFromLayout(ChartLayoutComponentImpl layoutInfo)
    {
        setRect(_elementRect, layoutInfo.elementRect());
        setRect(_axisRects[BOTTOM], layoutInfo.bottomRect());
        setRect(_axisRects[TOP], layoutInfo.topRect());
        setRect(_axisRects[LEFT], layoutInfo.leftRect());
        setRect(_axisRects[RIGHT], layoutInfo.rightRect());
        return this;
    }

    // Set all the independent properties for X
    public AxesManager useDefaultX1Properties(boolean setGridParameters)
    {
        // All X properties that need to be set
        axisComponent(X1).padding(16)
            .displayAxisTitle(ObjectConverter.toBoolean(_context.getPropertyValue("axis.x.title.display")))
            .axisTitle(_context.getDataSlotLabel("axis.x.title.text", _dataSlotEntries.get(0)))
            .displayAxisLine(ObjectConverter.toBoolean(_context.getPropertyValue("axis.x.line.display")))
            .lineColor(ObjectConverter.asString(_context.getPropertyValue("axis.x.line.style.stroke")))
            .displayTicks(ObjectConverter.toBoolean(_context.getPropertyValue("axis.x.ticks.display")))
            .tickColor(ObjectConverter.asString(_context.getPropertyValue("axis.x.ticks.style.stroke")))
            .displayTickLabels(ObjectConverter.toBoolean(_context.getPropertyValue("axis.x.labels.display")));
        // A missing interval is passed on as null; otherwise the property value is converted to a
        // double.
        Object tickInterval = _context.getPropertyValue("axis.x.scale.tickInterval");
        if (tickInterval == null)
            axisComponent(X1).tickInterval(null);
        else
            axisComponent(X1).tickInterval(ObjectConverter.toDouble(tickInterval));

        String titleFontStyle = ObjectConverter.asString(_context.getPropertyValue("axis.x.title.style.font"));
        String labelFontStyle = ObjectConverter.asString(_context.getPropertyValue("axis.x.labels.style.font"));
        // A combined CSS font string, when present and non-empty, is parsed for the labels and
        // takes priority over the separate fill, size and family properties.
        if ((labelFontStyle != null) && (labelFontStyle.length() > 0))
            axisComponent(X1).labelStyle(FontPropertyParser.parseCSSFont(labelFontStyle));
        else
            axisComponent(X1)
                .labelStyle(ObjectConverter.asString(_context.getPropertyValue("axis.x.labels.style.fill")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.x.labels.style.font-size")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.x.labels.style.font-family")));
        // The title receives the combined font string as is, rather than parsed.
        if ((titleFontStyle != null) && (titleFontStyle.length() > 0))
            axisComponent(X1).titleStyle(titleFontStyle);
        else
            axisComponent(X1)
                .titleStyle(ObjectConverter.asString(_context.getPropertyValue("axis.x.title.style.fill")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.x.title.style.font-size")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.x.title.style.font-family")));

        // Gridline settings are applied only when the caller asks for them.
        if (setGridParameters)
            gridComponent(X1)
                .displayGridlines(ObjectConverter.toBoolean(_context.getPropertyValue("axis.x.gridlines.display")))
                .gridlineStyle(ObjectConverter.asString(_context.getPropertyValue("axis.x.gridlines.style.stroke")),
                               ObjectConverter.asString(_context.getPropertyValue("axis.x.gridlines.style.stroke-dasharray")));

        // Suppress pan/zoom lables
        suppressPanLabels(X1, ObjectConverter.toBoolean(_context.getPropertyValue("axis.x.labels.zoomPan")));

        return this;
    }

    // Set all the independent properties for Y1
    public AxesManager useDefaultY1Properties(boolean setGridParameters)
    {
        // All Y1 properties that need to be set
        axisComponent(Y1).padding(16)
            .displayAxisTitle(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y.title.display")))
            .axisTitle(_context.getDataSlotLabel("axis.y.title.text", _dataSlotEntries.get(2)))
            .displayAxisLine(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y.line.display")))
            .lineColor(ObjectConverter.asString(_context.getPropertyValue("axis.y.line.style.stroke")))
            .displayTicks(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y.ticks.display")))
            .tickColor(ObjectConverter.asString(_context.getPropertyValue("axis.y.ticks.style.stroke")))
            .displayTickLabels(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y.labels.display")));
        Object tickInterval = _context.getPropertyValue("axis.y.scale.tickInterval");
        if (tickInterval == null)
            axisComponent(Y1).tickInterval(null);
        else
        {
            // For the Stacked100 data handling the configured interval is divided by 100; for
            // example, 25 becomes 0.25.
            boolean stacked100  = ("Stacked100".equals(_context.getPropertyValue("data.handling")));
            double interval = ObjectConverter.toDouble(tickInterval);
            if (stacked100)
                interval = interval / 100;
            axisComponent(Y1).tickInterval(interval);
        }
        String titleFontStyle = ObjectConverter.asString(_context.getPropertyValue("axis.y.title.style.font"));
        String labelFontStyle = ObjectConverter.asString(_context.getPropertyValue("axis.y.labels.style.font"));
        if ((labelFontStyle != null) && (labelFontStyle.length() > 0))
            axisComponent(Y1).labelStyle(FontPropertyParser.parseCSSFont(labelFontStyle));
        else
            axisComponent(Y1)
                .labelStyle(ObjectConverter.asString(_context.getPropertyValue("axis.y.labels.style.fill")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.y.labels.style.font-size")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.y.labels.style.font-family")));
        if ((titleFontStyle != null) && (titleFontStyle.length() > 0))
            axisComponent(Y1).titleStyle(titleFontStyle);
        else
            axisComponent(Y1)
                .titleStyle(ObjectConverter.asString(_context.getPropertyValue("axis.y.title.style.fill")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.y.title.style.font-size")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.y.title.style.font-family")));

        if (setGridParameters)
            gridComponent(Y1)
                .displayGridlines(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y.gridlines.display")))
                .gridlineStyle(ObjectConverter.asString(_context.getPropertyValue("axis.y.gridlines.style.stroke")),
                               ObjectConverter.asString(_context.getPropertyValue("axis.y.gridlines.style.stroke-dasharray")));

        // Suppress pan/zoom lables
        suppressPanLabels(Y1, ObjectConverter.toBoolean(_context.getPropertyValue("axis.y.labels.zoomPan")));

        return this;
    }

    // Set all the independent properties for Y2
    public AxesManager useDefaultY2Properties(boolean setGridParameters)
    {
        // All Y2 properties which need to be set
        axisComponent(Y2).padding(16)
            .displayAxisTitle(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y2.title.display")))
            .axisTitle(_context.getDataSlotLabel("axis.y2.title.text", _dataSlotEntries.get(3)))
            .displayAxisLine(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y2.line.display")))
            .lineColor(ObjectConverter.asString(_context.getPropertyValue("axis.y2.line.style.stroke")))
            .displayTicks(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y2.ticks.display")))
            .tickColor(ObjectConverter.asString(_context.getPropertyValue("axis.y2.ticks.style.stroke")))
            .displayTickLabels(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y2.labels.display")));
        Object tickInterval = _context.getPropertyValue("axis.y2.scale.tickInterval");
        if (tickInterval == null)
            axisComponent(Y2).tickInterval(null);
        else
            axisComponent(Y2).tickInterval(ObjectConverter.toDouble(tickInterval));
        String titleFontStyle = ObjectConverter.asString(_context.getPropertyValue("axis.y2.title.style.font"));
        String labelFontStyle = ObjectConverter.asString(_context.getPropertyValue("axis.y2.labels.style.font"));
        if ((labelFontStyle != null) && (labelFontStyle.length() > 0))
            axisComponent(Y2).labelStyle(FontPropertyParser.parseCSSFont(labelFontStyle));
        else
            axisComponent(Y2)
                .labelStyle(ObjectConverter.asString(_context.getPropertyValue("axis.y2.labels.style.fill")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.y2.labels.style.font-size")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.y2.labels.style.font-family")));

        if ((titleFontStyle != null) && (titleFontStyle.length() > 0))
            axisComponent(Y2).titleStyle(titleFontStyle);
        else
            axisComponent(Y2)
                .titleStyle(ObjectConverter.asString(_context.getPropertyValue("axis.y2.title.style.fill")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.y2.title.style.font-size")),
                            ObjectConverter.asString(_context.getPropertyValue("axis.y2.title.style.font-family")));

        if (setGridParameters)
            gridComponent(Y2)
                .displayGridlines(ObjectConverter.toBoolean(_context.getPropertyValue("axis.y2.gridlines.display")))
                .gridlineStyle(ObjectConverter.asString(_context.getPropertyValue("axis.y2.gridlines.style.stroke")),
                               ObjectConverter.asString(_context.getPropertyValue("axis.y2.gridlines.style.stroke-dasharray")));

        // Suppress pan/zoom lables
        suppressPanLabels(Y2, ObjectConverter.toBoolean(_context.getPropertyValue("axis.y2.labels.zoomPan")));

        return this;
    }

    /**
     * Builds a formatter from the context's custom formatters and installs it on the role's axis.
     * The lookup keys go from the role name to its current position name, then "axis", then "all".
     * The role name passed in the format info comes from the switch, with ROLE_X1 as the default.
     */
    public AxesManager setTickFormatterList(int role, ArrayEx<DataSlotEntry> dataSlotEntries, String format, ValueFunction<Object, String> defaultFunction)
    {
        String fmtRole;
        switch (role)
        {
            case X2: fmtRole = "ROLE_X2"; break;
            case Y1: fmtRole = "ROLE_Y1"; break;
            case Y2: fmtRole = "ROLE_Y2"; break;
            default: fmtRole = "ROLE_X1"; break;
        }
        // The position key comes from roleToPosition, so it follows the current transpose and swap
        // flags.
        ValueFunction<Object, String> fmt = _context.getCustomFormatterWithFlag(new String[] {ROLE_FORMATTERS[role], FORMATTERS[roleToPosition(role)], "axis", "all"},
            BundleContext.makeCustomFormatInfo("axis-label", fmtRole, format, dataSlotEntries), defaultFunction, false);
        
        axisComponent(role).tickFormat(fmt);
        return this;
    }

    /** Set tick formatter from data slot (tick format only is applied) */
    public AxesManager setTickFormatter(int role, DataSlotEntry entry)
    {
        // With a null entry the formatter list is empty; the format is always "none" and no
        // default function is given.
        ArrayEx<DataSlotEntry> entries = new ArrayEx<DataSlotEntry>();
        if (entry != null)
            entries.add(entry);
        return setTickFormatterList(role, entries, "none", null);
    }

    /**
     * Applies the same padding to both the X and Y scale pairs.
     */
    public AxesManager setScaleRanges(Double padding, double outerPadding, int pixelPad)
    {
        setIndependentScaleRanges(padding, outerPadding, pixelPad);
        setDependentScaleRanges(padding, outerPadding, pixelPad);
        return this;
    }

    public AxesManager setIndependentScaleRanges(Double padding, double outerPadding, int pixelPad)
    {
        setScaleRangePadded(_scales[X1], false, padding, outerPadding, pixelPad);
        setScaleRangePadded(_scales[X2], false, padding, outerPadding, pixelPad);
        return this;
    }

    public AxesManager setDependentScaleRanges(Double padding, double outerPadding, int pixelPad)
    {
        setScaleRangePadded(_scales[Y1], true, padding, outerPadding, pixelPad);
        setScaleRangePadded(_scales[Y2], true, padding, outerPadding, pixelPad);
        return this;
    }

    public AxesManager setDataSlot(int role, DataSlotEntry dataSlot)
    {
        setDataSlot(role, new ArrayEx<DataSlotEntry>(dataSlot));
        return this;
    }

    /**
     * Roles outside 0 to 3 are ignored. The role's list is cleared before the new entries are
     * added, so a null list simply empties it.
     */
    public AxesManager setDataSlot(int role, List<DataSlotEntry> dataSlots)
    {
        if (role < 4 && role >= 0)
        {
            _dataSlotEntries.get(role).clear();
            if (dataSlots!=null)
            {
                for (DataSlotEntry dataSlot : dataSlots)
                    _dataSlotEntries.get(role).push(dataSlot);
            }
        }
        return this;
    }

    // PRIVATE

    void setScaleRangePadded(CoordinateScaleImpl scale, boolean dependent, Double padding, Double outerPadding, int pixelPad)
    {
        // Null scales are skipped, so roles without a scale can be passed in freely.
        if (scale == null)
            return; // ignore null scales
        // An independent scale runs horizontally unless the chart is transposed. With scale
        // rounding on, the far end is pulled in one pixel when the axis at RIGHT (for horizontal
        // scales) or BOTTOM (for vertical ones) has no visible extent.
        boolean horizontal = (dependent == _transpose);

        // Shift the scale pixel positions to pixel edges if rounding is enabled and the axis is not visible
        boolean shiftPix = _scaleRound && ((horizontal && ! hasVisibleAxis(RIGHT)) || (!horizontal && ! hasVisibleAxis(BOTTOM)));

        double min, max;
        if (horizontal)
        {
            min = _elementRect.x + pixelPad;
            max = _elementRect.x + _elementRect.width - pixelPad - (shiftPix ? 1 : 0);
        }
        else
        {
            // Continuous vertical scales go from the bottom edge up, so larger values sit higher.
            // For example, y 10, height 200 and a pad of 5 give a min of 205 and a max of 15.
            if (scale.isContinuous())
            {
                min = _elementRect.y + _elementRect.height - pixelPad - (shiftPix ? 1 : 0);
                max = _elementRect.y + pixelPad;
            }
            else
            {
                // Non-continuous vertical scales go from the top edge downward.
                min = _elementRect.y + pixelPad;
                max = _elementRect.y + _elementRect.height - pixelPad - (shiftPix ? 1 : 0);
            }
        }
        // The padding values and the rounding flag are passed through to the scale.
        scale.range(min, max, padding, outerPadding, _scaleRound);
    }

    // Class for ordered layout
    private static class AxisLayout
    {
        /**
         * Screen position constant for this entry and its priority, where lower scores are drawn
         * first during layout.
         */
        public int position;
        public int score;

        AxisLayout(int position, int score)
        {
            this.position = position;
            this.score = score;
        }
    }

    // Check if the axis at the position has a visible extent
    private boolean hasVisibleAxis(int position)
    {
        // A position counts as visible only if the component for its role exists and reports a
        // preferred size above zero.
        int role = positionToRole(position);
        if (_axisComponents[role] != null)
            return _axisComponents[role].getPreferredSize() > 0.0;
        return false;
    }

    // Convert from a position to a role, taking into account role swaps and transposition
    private int positionToRole(int position)
    {
        // Transpose swaps the raw positions over (e.g. Y2 left of Y1), before swapping X or Y
        int r = position;
        // Transposing moves each position two steps, so bottom maps to Y1 and left to X1. The X
        // swap then exchanges 0 and 1, and the Y swap exchanges 2 and 3. For example, transpose
        // with swapY maps BOTTOM to role 3 (Y2).
        if (_transpose) r = (r + 2) % 4;
        if (_swapX && r < 2) r = 1 - r;   // Swap X
        if (_swapY && r > 1) r = 5 - r;   // Swap Y
        return r;
    }

    // Convert from a role to a position
    private int roleToPosition(int role)
    {
        // Swap X or Y first, then transpose the positions
        int p = role;
        // Does the steps of positionToRole in reverse order, so the two methods undo each other.
        // For example, with transpose and swapY, role 3 becomes 2 and then BOTTOM.
        if (_swapX && role < 2) p = 1 - p;   // Swap X
        if (_swapY && p > 1) p = 5 - p;   // Swap Y
        if (_transpose) p = (p + 2) % 4;
        return p;
    }

    // Convenience for setting tick intervals
    public AxesManager tickInterval(int role, Double interval)
    {
        // A null interval is passed straight to the component.
        axisComponent(role).tickInterval(interval);
        return this;
    }
}
