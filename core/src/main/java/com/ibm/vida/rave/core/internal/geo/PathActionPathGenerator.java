package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.DrawingContext;
import com.ibm.vida.rave.core.geo.PathGenerator;
import com.ibm.vida.rave.core.geom.Path2DHandler;

/**
 * The path of a node whose "d" is a drawing context: draws the actions recorded in it.
 */
public final class PathActionPathGenerator implements PathGenerator<PathActionPathGenerator> {

	/**
	 * Set only through context(DrawingContext). Until then it is null, and draw adds nothing.
	 */
	private DrawingContext context;

	/**
	 * @return the drawing context holding the path
	 */
	@Override
	public Object getValue(Object context, Object data, int index, int groupIndex) {
		// The value of "d" is the context itself, whatever the data, index or group index.
		return this.context;
	}

	@Override
	public DrawingContext context() {
		return this.context;
	}

	@Override
	public PathActionPathGenerator context(DrawingContext context) {
		this.context = context;
		return this;
	}

	/**
	 * Replays the path recorded in the context; a context that does not record (or none) draws nothing.
	 */
	@Override
	public void draw(Path2DHandler path) {
		if (this.context instanceof PathActionDrawingContext)
			((PathActionDrawingContext) this.context).draw(path);
	}

}
