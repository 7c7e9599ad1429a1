/*
 * Converts rectangles between AWT Rectangle2D and RaveRect by copying x, y, width and height; the
 * overload picked depends on the argument's static type.
 */
package com.ibm.vida.rave.awt.internal;

import com.ibm.vida.rave.core.geom.RaveRect;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class AWTShapeHelper {
	public static RaveRect convertRect(Rectangle2D bounds2d) {
		return new RaveRect(bounds2d.getX(), bounds2d.getY(),
				bounds2d.getWidth(), bounds2d.getHeight());
	}

	public static Shape convertRect(RaveRect bounds2d) {
		return new Rectangle2D.Double(bounds2d.getX(), bounds2d.getY(),
				bounds2d.getWidth(), bounds2d.getHeight());
	}
}
