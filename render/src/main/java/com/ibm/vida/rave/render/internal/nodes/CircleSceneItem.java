/*
 * Circle node. Layout reads its center and radius from computed styles, and these values then
 * drive its bounding box, hit test and painting, so doLayout must run before the others for
 * current values.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

public class CircleSceneItem extends AbstractSceneNode {

	public CircleSceneItem(final String namespaceURI, final SceneNode node) {
		super(namespaceURI, node);
	}
    
	 protected double cx, cy, r;

	    @Override
	    protected RaveRect calculateBBox() {
	        // For example, cx 10, cy 20 and r 5 give a box at (5, 15) of size 10 by 10.
	        return new RaveRect(cx - r, cy - r, r * 2.0, r * 2.0);
	    }

	    @Override
	    public int getDrawType() {
	        return 1002;
	    }

	    @Override
	    public String getName() {
	        return "circle";
	    }

	    public double getCx() {
	        return cx;
	    }
	    
	    public double getCy() {
	        return cy;
	    }

	    public double getR() {
	        return r;
	    }

	    @Override
	    protected boolean intersects(final RectStruct rect) {
	        // A hit needs both the circle overlapping the rectangle and the rectangle passing the
	        // node's clip test.
	        return (GeometricHelper.circleIntersect(cx, cy, r, rect) && intersectsClip(rect));
	    }

	    @Override
	    public void paint(final AbstractRenderer renderer) {
	        // Stroke and fill must be set on the renderer before the circle is drawn.
	        renderer.setStrokeAndFill(this);
	        renderer.drawCircle(this);
	    }

	    @Override
	    public void doLayout() {
	        // Indices 9, 10 and 6 are parsed with parseSize by DefaultStyleValueConverter, which
	        // is what makes the CSSSize casts hold.
	        cx = getSizePx((CSSSize)getComputedCSSStyle(9).value);
	        cy = getSizePx((CSSSize)getComputedCSSStyle(10).value);
	        r = getSizePx((CSSSize)getComputedCSSStyle(6).value);
	    }
}
