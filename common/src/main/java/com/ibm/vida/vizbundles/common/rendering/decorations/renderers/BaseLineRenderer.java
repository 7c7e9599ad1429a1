package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.IRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.PositionTypeError;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.VaneData;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vida.vizbundles.extensions.decorations.Position;
import com.ibm.vida.vizbundles.extensions.decorations.lines.BaseLine;
import com.ibm.vida.vizbundles.extensions.decorations.lines.BaseLinePositionTypes;
import com.ibm.vida.vizbundles.extensions.decorations.lines.Crosshair;
import com.ibm.vida.vizbundles.extensions.decorations.lines.CrosshairShape;
import com.ibm.vida.vizbundles.extensions.decorations.lines.Grabber;
import com.ibm.vida.vizbundles.extensions.decorations.lines.GrabberPositionType;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws a base line across the plot area at a data value, a percentage or a tuple index. It also
 * draws an optional grabber, crosshair, vane and overlay text.
 */
public class BaseLineRenderer implements IRenderer<LineData>
{
	/** class attribute name */
	private static final String _class = "class";

	/** the base line data */
	private /* readonly */ final IBaseLineData _bundleData;

    /** rendering info object */
    protected /* readonly */ final BaseLineRenderInfo _info;

	/** renderer for the vane */
    private /* readonly */ final VaneRenderer _vaneRenderer;

	/** Constructor
	* @param _bundleData data and functions provided by the bundle
	*/
	public BaseLineRenderer(IBaseLineData _bundleData)
	{
		this._bundleData = _bundleData;
        this._info = new BaseLineRenderInfo(this._bundleData);
		this._vaneRenderer = new VaneRenderer(this._info);
	}

	/** Render the base line on the element
	*  @param _el the node to add the render onto
	*  @param _lineData the line data abstraction
    *  @override
    */
	@Override
	public void render(SceneNode _el, LineData _lineData) throws DecorationError
	{
		// Must run first, because isHorizontalLine below is read from the updated info.
		this._info.update(_lineData);

		BaseLine line = (BaseLine)_lineData.getDecoration();
		Selector container = Rave.select(_el);
		String className = line.getId();
		IProperties properties = this._bundleData.getProperties();
		double position = line.getPositionValue();
		Scale scale = getScale(_lineData);
		boolean isHorizontalLine = this._info.isHorizontalLine();

		// An axis name other than x, x2, y or y2 has no scale. The whole container is removed.
		if (scale == null)
		{
			container.remove();
			return;
		}

		double posPx = getPositionPx(position, line.getPositionType(), scale, isHorizontalLine);
		// Lines that fall outside the scale's pixel range are removed rather than drawn clipped.
		if (isOutsideVisBounds(posPx, scale))
		{
			container.remove();
			return;
		}

		Bounds bounds = this._bundleData.getPlotAreaBounds();

		// The container is shifted along one axis only. The line and its children are then drawn
		// at 0 on that axis.
		double tx = isHorizontalLine ? 0 : posPx;
		double ty = isHorizontalLine ? posPx : 0;

		container.attr("transform", "translate(" + tx + ", " + ty + ")");

        String[] arrData = {className};
		// Joins one datum keyed by the line id, so the line element is appended once and reused on
		// later renders.
		Selector lineSelection = container.selectAll("." + className)
			.data(arrData);
		lineSelection.enter().append("line").attr(_class, className);

        lineSelection
            .attr("x1", isHorizontalLine ? bounds.getLeft() : 0)
	        .attr("x2", isHorizontalLine ? bounds.getRight() : 0)
	        .attr("y1", isHorizontalLine ? 0 : bounds.getTop())
	        .attr("y2", isHorizontalLine ? 0 : bounds.getBottom());
        LineHelpers.applyLineProperties(lineSelection, line, properties);

        IPoint textPosition = this.getTextPosition(bounds, isHorizontalLine);
		TextPositioning textPositioning = new TextPositioning(bounds, textPosition, isHorizontalLine, isHorizontalLine ? ty : tx);
        LineHelpers.renderOverlayText(container, line, properties, textPositioning);

        // An empty list makes the data join remove any grabber left from an earlier render. The
        // crosshair and vane lists below work the same way.
        List<LineData> arrGrabberData = line.isGrabberVisible() ? Arrays.asList(_lineData) : new ArrayList<LineData>();
		this.renderGrabber(container, arrGrabberData, line.getGrabber(), bounds);

        List<LineData> arrCrosshairData = line.isCrosshairVisible() ? Arrays.asList(_lineData) : new ArrayList<LineData>();
		this.renderCrosshair(container, arrCrosshairData, line.getCrosshair(), bounds);

		List<VaneData> arrVaneData = new ArrayList<>();
        if (line.isVaneVisible())
        {
            arrVaneData.add(new VaneData(_lineData, this.getVanePosition(_lineData)));
        }

		// With no font set, the vane renderer keeps whatever font it already had.
		if (properties.getFont() != null)
		{
			this._vaneRenderer.setFont(properties.getFont());
		}

        // Always called, even with an empty list when the vane is hidden.
        this._vaneRenderer.render(_el, arrVaneData);
	}

    /** is the baseline outside of the visible bounds
     *  @param posPx position in pixels of baseline to check if out of bounds
     *  @param scale scale used to calculate position and which could be used to
     *  check range extent of plot area
     *  @returns isOutsideVisBounds
     */
    protected boolean isOutsideVisBounds(
        double _posPx,
        Scale _scale)
    {
        AbstractScale<?, Object> scale = _scale.getScale();
		// Categorical scales are checked against their range extent, the others against range().
		// The ends may be in either order, so min and max are taken.
		List<Object> range = _scale.isCategorical()? scale.getRangeExtent().getValue() : scale.range();
        double rangeFirst = ObjectConverter.toDouble(range.get(0));
        double rangeLast  = ObjectConverter.toDouble(range.get(range.size()-1));

		boolean isOutsideVisBounds = _posPx < Math.min(rangeFirst, rangeLast) || _posPx > Math.max(rangeFirst, rangeLast);

        return isOutsideVisBounds;
    }

    /** function for getting the correct scale
     *  @param _lineData line data abstraction to get the axis from
     *  @return the appropriate scale
     */
    protected Scale getScale(LineData _lineData)
    {
        IScales rScales = this._bundleData.getScales();
		switch (_lineData.getAxis())
		{
			case "x":
				return rScales.getXScale();
			case "x2":
				return rScales.getX2Scale();
			case "y":
				return rScales.getYScale();
			case "y2":
				return rScales.getY2Scale();
			default:
				return null;
		}
    }

    /** get function for positioning
     *  @param _position value to be passed to a position calculation method
     *  @param _posType the method with which to calculate the position
     *  @param _scale scale object to convert values
     *  @param _isHorizontal is the poisition vertical or horizontal
     *  @return position number of pixels to translate the element
    */
    private double getPositionPx(
        double _position,
        BaseLinePositionTypes _posType,
        Scale _scale,
		boolean _isHorizontal) throws DecorationError
    {
        // This switch has no default. Any type other than these three falls through to the throw
        // below.
        switch (_posType) {
			case DATA_VALUE:
				return this.getAbsoluteCoordinates(_position, _scale);
			case STATIC_PCT:
				return this.getStaticCoordinates(_position, _scale, _isHorizontal);
			case TUPLE_IDX:
				return this.getTuplePosition(_position, _scale);
		}
		throw new PositionTypeError(_posType, "BaseLine");
    }

	/** get the text position used to position the overlay text of the base line
	*  @param _bounds the visual bounds of the base line
	*  @param _horizontalLine whether or not the line is horizontal
	*  @returns _position the text position
	*/
	private IPoint getTextPosition(Bounds _bounds, boolean _horizontalLine)
	{
		// The overlay text sits at the middle of the plot bounds along the line. That is the
		// horizontal centre for horizontal lines and the vertical middle for vertical ones.
		double pos = _horizontalLine ?
			_bounds.getWidth() * 0.5 + _bounds.getLeft() :
			_bounds.getBottom() - _bounds.getHeight() * 0.5;
		double x = _horizontalLine ? pos : 0;
		double y = _horizontalLine ? 0 : pos;

		return new PointImpl(x, y);
	}

	/** get the position for the vane
	*  @param _lineData the data and functions provided by the bundle
	*  @protected
	*/
	protected Position getVanePosition(LineData _lineData)
	{
		return this._info.isHorizontalLine() ? Position.LEFT : Position.BOTTOM;
	}

    /**
     * Renders the crosshair
     * @param _container the container in which to crosshair should be placed
     * @param _arrData the data to use to render the crosshair
     * @param _bounds bounds used to determine where the center of the base line axis is for translating the
     *      							the shape to a sane initial position.
     * @protected
     */
    protected void renderCrosshair(Selector _container, List<LineData> _arrData, Crosshair _crosshair, Bounds _bounds) throws DecorationError
    {
        Selector crosshairSelection = _container.selectAll(".crosshair")
            .data(_arrData);

        crosshairSelection.enter().append("g").attr(_class, "crosshair");
        crosshairSelection.exit().remove();

        if (_arrData.size() > 0)
        {
            boolean isHorizontalLine = this._info.isHorizontalLine();
            double position = _crosshair.getPosition();

			double x, y;

            switch (_crosshair.getPositionType())
            {
				case STATIC_PCT:
					// STATIC_PCT is a fraction of the bounds. 0.5 with width 400 and left 20 gives
					// x = 220.
					x = isHorizontalLine ? position * _bounds.getWidth() + _bounds.getLeft() : 0;
					y = isHorizontalLine ? 0 : position * _bounds.getHeight() + _bounds.getTop();
					break;
				case STATIC_POS:
					// STATIC_POS is a pixel offset from the left or top of the bounds.
					x = isHorizontalLine ? position + _bounds.getLeft() : 0;
					y = isHorizontalLine ? 0 : position + _bounds.getTop();
					break;
				default:
					throw new DecorationError("Invalid position type " + _crosshair.getPositionType().toString());
            }

            crosshairSelection.attr("transform", "translate(" + x + ", " + y + ")")
				.style("stroke-opacity", _crosshair.isSelected() || _crosshair.isHighlighted() ? 0.9 : 0.3);

            this.renderShape(crosshairSelection, _crosshair);
        }

    }

    /**
     * Renderes the shape of the crosshair
     * @param _containerSelection the container for the shape
     * @protected
     */
    protected Selector renderShape(Selector _containerSelection, Crosshair _crosshair)
    {
        CrosshairShape shape = _crosshair.getShape();
        // A single datum keeps exactly one path in the crosshair group.
        Double[] shapeData = { new Double(0) };
        String className = "crosshairShape";
        Selector shapeSelection = _containerSelection.selectAll("." + className)
        	.data(shapeData);
        shapeSelection.exit().remove();
        shapeSelection.enter().append("svg:path").attr(_class, className);
		if (shape != null)
		{
			double shapeSize = _crosshair.getShapeSize().calculatePx(0, 10);
			Symbol path = Rave.svg.symbol()
				.type(shape.value())
				.size(shapeSize * shapeSize);

			shapeSelection
				.attr("d", (ValueFunction) path)
				.style("fill", "white")
				.style("stroke", "black")
				.style("stroke-width", "1px");
		}
		else
		{
			// Clears the path when no shape is set, so an earlier shape does not linger.
			shapeSelection.attr("d", "");
		}

        return shapeSelection;
    }

	/**
     * Gets the position of the grabber
     * @param _lineData base line data
     * @param _position the position of the grabber
     * @protected
     */
    protected Position getGrabberPosition(LineData _lineData, GrabberPositionType _position) {
        // BEGIN is the left end of a horizontal line or the bottom end of a vertical one. Every
        // other type maps to the opposite end.
        if (_position == GrabberPositionType.BEGIN) {
			return this._info.isHorizontalLine() ? Position.LEFT : Position.BOTTOM;
        } else {
           return this._info.isHorizontalLine() ? Position.RIGHT : Position.TOP;
        }
    }

	/** render the grabber for the base line.
	*/
    private void renderGrabber(Selector _container, List<LineData> _arrData, Grabber _grabber, Bounds _bounds)
    {
        // The grabber is a 10 by 20 box. Its two inner strokes at x 4 and 6 sit around the centre
        // x 5.
        double grabberWidth = 10.0;
        double grabberHeight = 20.0;

        Selector grabberSelection = _container.selectAll(".grabber").data(_arrData);

        // The box and strokes are appended on enter only, so they are built once per grabber.
        Selector grabberEnter = grabberSelection.enter().append("g").attr(_class, "grabber");

		grabberEnter
			.append("rect")
			.attr("x", 0)
			.attr("y", 0)
			.attr("width", grabberWidth)
			.attr("height", grabberHeight)
			.style("fill", "white")
			.style("stroke-width", "1px")
			.style("stroke", "grey");

		grabberEnter
			.append("line")
			.attr("x1", 4)
			.attr("x2", 4)
			.attr("y1", 3)
			.attr("y2", 17)
			.style("stroke-width", "1px")
			.style("stroke", "black");

		grabberEnter
			.append("line")
			.attr("x1", 6)
			.attr("x2", 6)
			.attr("y1", 3)
			.attr("y2", 17)
			.style("stroke-width", "1px")
			.style("stroke", "black");

        grabberSelection.exit().remove();

        if (_arrData.size() > 0)
        {
            boolean isHorizontalLine = this._info.isHorizontalLine();
            LineData lineData = _arrData.get(0);
            Position grabberPosition = this.getGrabberPosition(lineData, _grabber.getPositionType());
            IPoint translate = this.getGrabberTranslate(grabberPosition, grabberHeight, grabberWidth, _bounds);

			grabberSelection
				.attr("transform", (context, data, index, groupIndex) -> {
					if (isHorizontalLine)
					{
						// Horizontal lines rotate the grabber 90 degrees so its long side runs
						// along the line. The rotation moves the box to x from -20 to 0.
						return "translate(" + translate.getX() + ", " + translate.getY() + ") rotate(90)";
					}
					else
					{
						return "translate(" + translate.getX() + ", " + translate.getY() + ")";
					}
				})
				.style("stroke-opacity", _grabber.isSelected() || _grabber.isHighlighted() ? 0.9 : 0.3);
        }
    }

    /**
     * Returns the correct details for grabber translate based on orientation
     * @param _grabberPosition top, bottom, left, right position of grabber
     * @param _grabberHeight a constant used to position th grabber underneath the line
     * @param _grabberWidth calculate the midpoint, so the "grabber" line matches axis
     * @param _bounds the bounds of the plot area
     * @protected
     */
    protected IPoint getGrabberTranslate(Position _grabberPosition, double _grabberHeight, double _grabberWidth, Bounds _bounds)
    {

		// Half the width centres the grabber on the line. A width of 10 gives an offset of -5,
		// spanning -5 to 5.
		double grabberMiddle = _grabberWidth / 2;

		double translateX, translateY;

		switch (_grabberPosition)
		{
			case LEFT:
				// After the 90 degree rotation the box spans x from -20 to 0. Adding the height of
				// 20 puts it at left to left + 20.
				translateX = _bounds.getLeft() + _grabberHeight;
				translateY = -grabberMiddle;
				break;
			case RIGHT:
				translateX = _bounds.getRight();
				translateY = -grabberMiddle;
				break;
			case TOP:
				translateX = -grabberMiddle;
				translateY = _bounds.getTop();
				break;
			case BOTTOM:
				translateX = -grabberMiddle;
				// The box is not rotated here. Subtracting the height makes it end exactly at the
				// bottom edge.
				translateY = _bounds.getBottom() - _grabberHeight;
				break;
			default:
				translateX = 0;
				translateY = 0;
		}

        return new PointImpl(translateX, translateY);
    }

	/** positioning function for a position value that is a tupleIndex.
	* A tupleIndex means that value specified in the property is an integer that should be
	* an index to the scales domain. This function will get the value-at that index and
	* place the base properly in between that index and the next one.
	* @param _tupleIdx an index of the tuple in the scale that the base line should be placed over
	* @param _scale the scale to use to convert between tupleIndex to Pixels
	* @returns the postion in pixels.
	* @protected
	*/
	protected double getTuplePosition(double _tupleIdx, Scale _scale) throws DecorationError
	{
		if (!_scale.isCategorical())
		{
			throw new DecorationError("Baseline does not support tuple coordinates on continuous axis");
		}

		AbstractScale<?, Object> scale = _scale.getScale();
		List<Object> yDomain = scale.domain();

		// The index must lie in [0, domain size). Fractional values are truncated by the cast
		// below.
		if (_tupleIdx >= yDomain.size() || _tupleIdx < 0)
		{
			throw new DecorationError("TupleIndex is out of bounds");
		}

		double rangeBand = scale.getRangeBand().getValue().doubleValue();
		double scaleValue = _scale.getDoubleValue(yDomain.get((int)_tupleIdx));

		// Centres the line in the middle of the category band, not at its start.
		return scaleValue + rangeBand * 0.5;
	}

	/** positioning function for a position value that is a percentage.
	* A percentage means that this value specified in the property is a percentage against maximum
	* coordinate position in pixels for the plot property.
	* @param _value percent value between 0 - 1
	* @returns the calculated position value
	* @protected
	*/
	protected double getStaticCoordinates(double _value, Scale _scale, boolean _isHorizontal)
	{
		AbstractScale<?, Object> scale = _scale.getScale();
		List<Object> range = _scale.isCategorical()? scale.getRangeExtent().getValue() : scale.range();
        double rangeFirst = ObjectConverter.toDouble(range.get(0));
        double rangeLast  = ObjectConverter.toDouble(range.get(range.size()-1));
		double min = Math.min(rangeFirst, rangeLast);
		double max = Math.max(rangeFirst, rangeLast);
		double range2 = max - min;

		// Horizontal lines count from max, so 0 is at the pixel bottom. With range 0 to 300, a
		// value of 0.25 gives 225 for a horizontal line and 75 for a vertical one.
		return _isHorizontal ? max - range2 * _value : range2 * _value + min;
	}

	/** positioning function for a position value that is a absolute.
	* A absolute means that this value is specified in absolute values against the specified scale
	* The value is then converted to px coordinates using the scale
	* @param _absoluteValue raw value against the domain
	* @param _scale the scale to use to convert between tupleIndex to Pixels
	* @returns the postion in pixels.
	* @protected
	*/
	protected double getAbsoluteCoordinates(double _absoluteValue, Scale _scale) throws DecorationError
	{
		// Absolute values need a continuous scale. Categorical axes must use a tuple index or a
		// percentage.
		if (_scale.isCategorical())
		{
			throw new DecorationError("Baseline does not support absolute coordinates on categorical axis");
		}

		return _scale.getDoubleValue(_absoluteValue);
	}
}
