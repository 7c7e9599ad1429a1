/*
 * Scene node for a straight line whose end points are read from computed styles in doLayout. The
 * bounding box, the hit test and drawing all use those stored coordinates, so doLayout must run
 * first or they stay 0.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

import java.util.ArrayList;

public class LineSceneItem extends AbstractSceneNode {

	/**
	 * Hit tolerance in coordinate units, also used by GeometricHelper.PathShape for open paths.
	 */
	public static final double LINE_TOUCH_DISTANCE = 5;

	public LineSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}

	protected double x1;
	protected double y1;
	protected double x2;
	protected double y2;

	/**
	 * The box spans both end points whatever their order: (10,20) to (4,8) gives (4,8,6,12).
	 */
	protected RaveRect calculateBBox() {
		double minX = Math.min(x1, x2);
		double minY = Math.min(y1, y2);
		
		return new RaveRect(minX, minY, Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	public int getDrawType() {
		return 1001;
	}

	public String getName() {
		return "line";
	}

	public double getX1() {
		return this.x1;
	}

	public double getX2() {
		return this.x2;
	}

	public double getY1() {
		return this.y1;
	}

	public double getY2() {
		return this.y2;
	}

	protected boolean intersects(RectStruct rect) {
		ArrayList<PointStruct> line = new ArrayList<PointStruct>();
		line.add(new PointStruct(this.x1, this.y1));
		line.add(new PointStruct(this.x2, this.y2));
		
		// A rectangle at most 2 by 2 is treated as a click, and its top-left corner hits when it
		// lies within LINE_TOUCH_DISTANCE of the segment. A larger rectangle must meet the segment
		// and also pass intersectsClip.
		if (rect.width <= 2 && rect.height <= 2) {
			return GeometricHelper.pointOnPolyline(new PointStruct(rect.x, rect.y), line, LINE_TOUCH_DISTANCE);
		} else {
			return GeometricHelper.polylineIntersect(rect, line) && this.intersectsClip(rect);
		}
	}

	public void paint(AbstractRenderer renderer) {
		renderer.setStrokeAndFill(this);
		renderer.drawLine(this);
	}
	
	public void doLayout() {
		// x1, x2, y1, y2 style properties
		this.x1 = getSizePx((CSSSize)getComputedCSSStyle(4).value);
		this.x2 = getSizePx((CSSSize)getComputedCSSStyle(5).value);
		this.y1 = getSizePx((CSSSize)getComputedCSSStyle(7).value);
		this.y2 = getSizePx((CSSSize)getComputedCSSStyle(8).value);
	}
}
