package com.ibm.vida.rave.core.event;

import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.nativeImpl.event.EventTracker;
import com.ibm.vida.rave.core.nativeImpl.event.Mouse;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions of all touches in the coordinate system of a node (d3.touches).
 */
public final class Touches {

	/**
	 * A touch position and the identifier of its touch.
	 */
	public static final class TouchPoint extends Point {
		public final String identifier;

		TouchPoint(double x, double y, String identifier) {
			super(x, y);
			this.identifier = identifier;
		}
	}

	private Touches() {
	}

	/**
	 * Returns the positions of the touches of the source event.
	 */
	public static List<TouchPoint> touches(SceneNode container) {
		BaseEvent<?> source = EventTracker.INSTANCE.source();
		// A non-touch or missing source gives a null list, hence an empty result rather than null.
		return touches(container, source instanceof TouchEvent ? ((TouchEvent) source).touches : null);
	}

	/**
	 * Returns the positions of the given touches; an empty list if there are none.
	 */
	public static List<TouchPoint> touches(SceneNode container, TouchList touches) {
		// A new list on every call, in the order of the touch list.
		List<TouchPoint> points = new ArrayList<TouchPoint>();
		if (touches != null) {
			for (Touch touch : touches) {
				Point p = Mouse.point(container, touch.clientX, touch.clientY);
				// Copied into a TouchPoint to keep the identifier, which may be null.
				points.add(new TouchPoint(p.getX(), p.getY(), touch.identifier));
			}
		}
		return points;
	}
}
