package com.ibm.vida.rave.core.event;

import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.nativeImpl.event.EventTracker;
import com.ibm.vida.rave.core.nativeImpl.event.Mouse;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * Touch positions in the coordinate system of a node (d3.touch).
 */
public final class TouchUtil {

	private TouchUtil() {
	}

	/**
	 * Returns the position of the touch with the given identifier in the coordinate system of the container, or null
	 * if the list has no such touch.
	 */
	public static Point touch(SceneNode container, TouchList touches, String identifier) {
		if (touches != null) {
			for (Touch touch : touches) {
				// A null identifier never matches, not even when looking for null. If identifiers
				// repeat, the first one wins.
				if (touch.identifier != null && touch.identifier.equals(identifier)) {
					return Mouse.point(container, touch.clientX, touch.clientY);
				}
			}
		}
		return null;
	}

	/**
	 * Like {@link #touch(SceneNode, TouchList, String)} with the changed touches of the source event.
	 */
	public static Point touchFromSource(SceneNode container, String identifier) {
		// Null when there is no source event or it is not a touch event.
		BaseEvent<?> source = EventTracker.INSTANCE.source();
		// Searches changedTouches only, so a touch that did not change in this event is not found.
		return source instanceof TouchEvent ? touch(container, ((TouchEvent) source).changedTouches, identifier) : null;
	}
}
