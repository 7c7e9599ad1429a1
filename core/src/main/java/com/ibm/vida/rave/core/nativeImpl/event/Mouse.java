package com.ibm.vida.rave.core.nativeImpl.event;

import com.ibm.vida.rave.core.event.BaseEvent;
import com.ibm.vida.rave.core.event.UIEvent;
import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.transform.Matrix;
import com.ibm.vida.rave.core.transform.MatrixUtil;

/**
 * Pointer positions in the coordinate system of a node (d3.mouse).
 */
public final class Mouse {

	private Mouse() {
	}

	/**
	 * Returns the position of the pointer of the source event in the coordinate system of the container, or null if
	 * the source event has no pointer position.
	 */
	public static Point mousePoint(SceneNode container) {
		BaseEvent<?> source = EventTracker.INSTANCE.source();
		// The source event is used, so an event derived from another one reports the underlying
		// pointer position. A non-UI source gives null.
		return source instanceof UIEvent ? point(container, ((UIEvent) source).clientX, ((UIEvent) source).clientY) : null;
	}

	/**
	 * Converts a position relative to the viewport into the coordinate system of the container.
	 */
	public static Point point(SceneNode container, double clientX, double clientY) {
		double[] p = { clientX, clientY };
		SceneNode owner = container.getOwner();
		if (owner != null) {
			NodeRect rect = owner.getBoundingClientRect();
			// Client coordinates are first made relative to the owner's box. The inverse screen
			// CTM then maps them into the container. For example, client x 150 with owner left 100
			// becomes 50 before mapping.
			p[0] -= rect.left;
			p[1] -= rect.top;
		}
		Matrix ctm = container.getScreenCTM();
		// Without a screen CTM, the point stays relative to the owner.
		if (ctm != null) {
			MatrixUtil.mapPoints(p, ctm.inverse());
		}
		return new Point(p[0], p[1]);
	}
}
