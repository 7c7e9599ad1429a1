package com.ibm.vida.vizbundles.common.rendering.decorations.renderers.radar;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.svg.LinePathGenerator;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.PositionTypeError;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IBaseLineRadarData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.LineHelpers;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.decorations.lines.BaseLine;
import com.ibm.vida.vizbundles.extensions.decorations.lines.BaseLinePositionTypes;

import java.util.ArrayList;
import java.util.List;

public class RadarBaseLineRenderer implements IRenderer<LineData> {
	private final IBaseLineRadarData _bundleData;
	private final LinePathGenerator _linePathGenerator
			;

	public RadarBaseLineRenderer(IBaseLineRadarData _bundleData) {
		this._bundleData = _bundleData;

        this._linePathGenerator = Rave.svg.line.create();
        // Every datum passed to the generator must be an IPoint, or this cast fails.
        this._linePathGenerator.x((_context, _data, _index, _groupIndex) -> ((IPoint) _data).getX());
        this._linePathGenerator.y((_context, _data, _index, _groupIndex) -> ((IPoint) _data).getY());
	}

	/**
	 * The renderer of the BaseLine for the Radar Chart. It draws a polygon. The polygon's coordinates are either in absolute
	 * Data Value coordinates or in relative coordinates, depending on the positionType.
	 *
	 * @param _el         The scene element to render
	 * @param _lineData   The rendering meta data
	 */
	@Override
	public void render(SceneNode _el, LineData _lineData) throws DecorationError {
		// The decoration must be a BaseLine; the id doubles as CSS class and selector.
		BaseLine line = (BaseLine) _lineData.getDecoration();
		Selector container = Rave.select(_el);
		String className = line.getId();

		// Find the position data of the polygon corners
		double position = line.getPositionValue();

		List<IPoint> coordinates = getCoords(position, line.getPositionType());
		// Fewer than two corners cannot form a path, so this branch also covers missing scales
		// (empty list); the drawn node is removed instead.
		if(coordinates != null && coordinates.size() >= 2) {
			String[] attrData = {className};
			// Binding a one-element array keyed to the id yields at most one path per baseline, so
			// re-rendering updates it rather than appending another.
			Selector lineSelection = container.selectAll("." + className).data(attrData);

			// For the new polygon, add the class attribute for the CSS styling
			lineSelection.enter().append("path").attr("class", className);

			// Apply the coordinates to the polygon
			lineSelection.attr("d", this._linePathGenerator.getValue(null, coordinates, 0, 0) + "Z");

			// Apply the line style to the polygon
			LineHelpers.applyLineProperties(lineSelection, line, _bundleData.getProperties());
		}else{
			// Remove the polygons
			container.remove();
		}
	}

	/**
	 * Returns a list of the points of the polygon in either relative or absolute coordinates, depending on
	 * the baseline type.
	 *
	 * @param _position       The position value of the baseline
	 * @param _posType        The baseline position type
	 * @return a list of coordinates for drawing the polygon
	 * @throws PositionTypeError if the position type is not supported
	 */
	private List<IPoint> getCoords(double _position, BaseLinePositionTypes _posType) throws PositionTypeError {
		IScales scales = _bundleData.getScales();
		Scale xScale = scales.getXScale();
		Scale yScale = scales.getYScale();
		if (xScale != null && yScale != null) {
			switch (_posType) {
				// Describe position of the line using the underlying data range 
				// The positionValue is a data value
				case DATA_VALUE:
					return _bundleData.getAbsoluteCoordinates(xScale, yScale, _position);
				// Convert the positionValue into a line positioned in terms of the available visualization space
				// The positionValue is a percentage value
				case RELATIVE_PCT:
				// Static and relative percentages share one conversion; both read the value as a
				// percentage of the plot space.
				case STATIC_PCT:
					return  _bundleData.getRelativeCoordinates(xScale, yScale, _position);
				default:
					// Any other position type escapes render as a DecorationError, and nothing is
					// drawn.
					throw new PositionTypeError(_posType, "RadarBaseline");
			}
		}else{
			// An empty list rather than null sends render to its removal branch.
			return new ArrayList<IPoint>();
		}
	}
}
