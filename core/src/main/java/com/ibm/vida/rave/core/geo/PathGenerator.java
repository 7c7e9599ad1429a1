package com.ibm.vida.rave.core.geo;

import com.ibm.vida.rave.core.geom.Path2DHandler;
import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * A generator of path data: as a value function it gives the "d" attribute of a path node (an SVG
 * path string, or the drawing context it drew into); draw replays the drawn path into a handler.
 */
public interface PathGenerator<T> extends ValueFunction<Object, Object> {

	/**
	 * The drawing context that generated paths are drawn into.
	 */
	DrawingContext context();

	/**
	 * Sets the drawing context; the result has the generator's type parameter T.
	 */
	T context(DrawingContext context);

	void draw(Path2DHandler path);

}
