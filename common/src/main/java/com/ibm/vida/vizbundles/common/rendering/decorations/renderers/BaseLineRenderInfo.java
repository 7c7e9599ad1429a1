package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineData;
import com.ibm.vipr.renderingservice.util.Bounds;

/** base line data encapsulation */
public class BaseLineRenderInfo
{
    /** the bundle data */
    private IBaseLineData _bundleData;

    /** whether or not the axis is horizontal */
    private boolean _isHorizontalAxis;

    /** should the line render horizontal */
    private boolean _isHorizontalLine;

    /** has space on axis */
    private boolean _hasSpaceOnAxis;

    /** base line render info constructor
     *  @param _bundleData the bundle data
     */
    public BaseLineRenderInfo(IBaseLineData _bundleData)
    {
        // The data is not checked here, but update() and getPlotAreaBounds() dereference it, so it
        // must not be null.
        this._bundleData = _bundleData;
    }

    /** update the _info object for the base line */
    public void update(
        LineData _lineData)
    {
		this._isHorizontalAxis = determineHorizontalAxis(_lineData);
		this._isHorizontalLine = determineisHorizontalLine(_lineData);
		// A null axis gives false here, and so does "x2". Only "y" selects the y spacing.
		this._hasSpaceOnAxis = determineSpaceOnAxis(_isHorizontalAxis, "y".equals(_lineData.getAxis()));
    }

    /** get whether or not the axis is horizontal */
    public boolean isHorizontalAxis()
    {
        return this._isHorizontalAxis;
    }

    /** get should the line render horizontal */
    public boolean isHorizontalLine()
    {
        return this._isHorizontalLine;
    }

    /** get has space on axis */
    public boolean hasSpaceOnAxis()
    {
        return this._hasSpaceOnAxis;
    }

    /**
     * Reads the bundle data on every call, so the bounds are current rather than those at the last
     * update().
     */
    public Bounds getPlotAreaBounds() {
		return this._bundleData.getPlotAreaBounds();
	}

    /** determine if the axis is horizontal or not
     *  @param _lineData data to get the axis from
     *  @return whether the axis is horizontal
     *  @protected
     */
    protected boolean determineHorizontalAxis(
        LineData _lineData)
    {
        // check if line is on hAxis
		return "x".equals(_lineData.getAxis()) || "x2".equals(_lineData.getAxis());
    }

	/** should the line render horizontal or not
	*  @param _lineData data to get the axis and base line properties from.
	*  @returns _isHorizontalLine should the line render horizontal
	*  @protected
	*/
    protected boolean determineisHorizontalLine(
        LineData _lineData)
    {
        boolean isHorizontalAxis = this.determineHorizontalAxis(_lineData);
        IProperties properties = this._bundleData.getProperties();

		// True when the axis and chart orientation agree: an "x" or "x2" line on a horizontal
		// chart, or any other axis on a non-horizontal chart.
		return (!isHorizontalAxis && !properties.isHorizontal()) || (isHorizontalAxis && properties.isHorizontal());

    }

    /** has space on axis
     *  @param _isHorizontalAxis is the axis horizontal
     *  @param _isYAxis is the axis the y scale
     *  @return has space on axis
     *  @protected
     */
    protected boolean determineSpaceOnAxis(
        boolean _isHorizontalAxis,
        boolean _isYAxis)
    {
        IProperties properties = this._bundleData.getProperties();

		// Every axis other than "x", "x2" and "y" falls to the last branch, including "y2", null
		// and unknown names.
		if (_isHorizontalAxis)
		{
			return properties.hasSpaceOnXAxis();
		}
		else if (_isYAxis)
		{
			return properties.hasSpaceOnYAxis();
		}
		else
		{
			return properties.hasSpaceOnY2Axis();
		}

    }
}
