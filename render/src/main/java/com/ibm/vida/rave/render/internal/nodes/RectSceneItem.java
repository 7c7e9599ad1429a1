/*
 * Scene node for a rectangle that may have rounded corners. doLayout copies computed CSS sizes in
 * pixels into the six fields. The bounding box, the getters, painting and hit testing all read
 * those fields, so layout must run before they are current; until then each field is 0. Hit
 * testing falls back to the parent's test unless at least one corner radius is 1 or more.
 * Otherwise it builds the rounded outline as a path and tests that.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

import java.util.ArrayList;

public class RectSceneItem extends AbstractSceneNode {
	protected double x, y, width, height, rx, ry;

	public RectSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}

	@Override
	protected RaveRect calculateBBox() {
		return new RaveRect(x, y, width, height);
	}

	@Override
	public int getDrawType() {
		return 1000;
	}

	@Override
	public String getName() {
		return "rect";
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getRx() {
		return rx;
	}

	public double getRy() {
		return ry;
	}

	@Override
	protected boolean intersects(RectStruct rect) {
		// if rx and ry are both below 1, then it's not a rounded rectangle...let's use the
		// parent
		double rx = getRx();
		double ry = getRy();
		// Radii below one pixel on both axes make no visible rounding, so the inherited box test
		// is enough.
		if (rx < 1 && ry < 1) {
			return super.intersects(rect);
		}

		// it's a rounded rectangle, let's create a quick path to see if we
		// intersect
		double x = getX();
		double y = getY();
		double w = getWidth();
		double h = getHeight();
		// A zero radius on one axis takes the other's value: rx 0 and ry 8 give rx 8 and ry 8.
		rx = rx == 0 ? ry : rx;
		ry = ry == 0 ? rx : ry;

		// make sure dims are within the constraints.
		if (rx > w / 2) {
			rx = w / 2;
		}
		if (ry > h / 2) {
			ry = h / 2;
		}

		// 0.5522848 is the usual cubic Bezier factor for approximating a quarter ellipse, so ox
		// and oy place each control point along the tangents.
		double kappa = .5522848, ox = rx * kappa, // x offset for left and right
													// control points
				oy = ry * kappa, // y offset for top and bottom control points
				xe = x + w, // x-end
				ye = y + h; // y-end

		GeometricHelper.PathHandler pathHandler = new GeometricHelper.PathHandler();
		// The outline runs clockwise from the end of the top-left corner: four straight edges,
		// each followed by a corner curve, then it closes.
		pathHandler.moveTo(x + rx, y);
		pathHandler.lineTo(x + w - rx, y);
		pathHandler.bezierCurveTo(xe - rx + ox, y, xe, y + ry - oy, xe, y + ry);
		pathHandler.lineTo(x + w, y + h - ry);
		pathHandler.bezierCurveTo(xe, ye - ry + oy, xe - rx + ox, ye, xe - rx,
				ye);
		pathHandler.lineTo(x + rx, y + h);
		pathHandler.bezierCurveTo(x + rx - ox, ye, x, ye - ry + oy, x, ye - ry);
		pathHandler.lineTo(x, y + ry);
		pathHandler.bezierCurveTo(x, y + ry - oy, x + rx - ox, y, x + rx, y);
		pathHandler.closePath();

		ArrayList<GeometricHelper.PathShape> shapes = pathHandler.getShapes();
		// Only the first shape is tested, and a hit also requires the rectangle to pass the clip
		// test.
		return shapes.get(0).intersect(rect) && intersectsClip(rect);
	}

	@Override
	public void paint(AbstractRenderer renderer) {
		renderer.setStrokeAndFill(this);
		renderer.drawRect(this);
	}

	@Override
	public void doLayout() {
		// Each of x, y, width, height, rx and ry is read from its own computed style index.
		this.x = this.getSizePx((CSSSize) getComputedCSSStyle(0).value);
		this.y = this.getSizePx((CSSSize) getComputedCSSStyle(1).value);
		this.width = this.getSizePx((CSSSize) getComputedCSSStyle(2).value);
		this.height = this.getSizePx((CSSSize) getComputedCSSStyle(3).value);
		this.rx = this.getSizePx((CSSSize) getComputedCSSStyle(12).value);
		this.ry = this.getSizePx((CSSSize) getComputedCSSStyle(13).value);
	}

}
