/*
 * Ellipse node. Layout reads its center and radii from computed styles, and these values drive its
 * box and painting. Its hit test builds a closed Bezier path from the current values, so doLayout
 * must run first.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

import java.util.ArrayList;

public class EllipseSceneItem extends AbstractSceneNode {
    
	protected double cx, cy, rx, ry;

	public EllipseSceneItem(final String namespaceURI, final SceneNode node) {
		super(namespaceURI, node);
	}

    @Override
    protected RaveRect calculateBBox() {
        // For example, cx 50, cy 40, rx 20 and ry 10 give a box at (30, 30) of size 40 by 20.
        return new RaveRect(cx - rx, cy - ry, rx * 2.0, ry * 2.0);
    }

    @Override
    public int getDrawType() {
        return 1013;
    }

    @Override
    public String getName() {
        return "ellipse";
    }

    public double getCx() {
        return cx;
    }
    
    public double getCy() {
        return cy;
    }

    public double getRx() {
        return rx;
    }

    public double getRy() {
        return ry;
    }

    @Override
    protected boolean intersects(final RectStruct rect) {
        // approximate the ellipse with four cubic bezier curves
        final double kappa = 0.5522848;
        // Control-point offsets are the radii times kappa; rx 10 gives ox of about 5.52.
        final double ox = rx * kappa;
        final double oy = ry * kappa;
        final GeometricHelper.PathHandler pathHandler = new GeometricHelper.PathHandler();
        // The path starts at the leftmost point and passes through the top, right and bottom
        // points back to the left.
        pathHandler.moveTo(cx - rx, cy);
        pathHandler.bezierCurveTo(cx - rx, cy - oy, cx - ox, cy - ry, cx, cy - ry);
        pathHandler.bezierCurveTo(cx + ox, cy - ry, cx + rx, cy - oy, cx + rx, cy);
        pathHandler.bezierCurveTo(cx + rx, cy + oy, cx + ox, cy + ry, cx, cy + ry);
        pathHandler.bezierCurveTo(cx - ox, cy + ry, cx - rx, cy + oy, cx - rx, cy);
        pathHandler.closePath();

        final ArrayList<GeometricHelper.PathShape> shapes = pathHandler.getShapes();
        // The single closed subpath yields one shape, which is why only index 0 is tested; the
        // clip test must also pass.
        return shapes.get(0).intersect(rect) && intersectsClip(rect);
    }

    @Override
    public void paint(final AbstractRenderer renderer) {
        renderer.setStrokeAndFill(this);
        renderer.drawEllipse(this);
    }

    @Override
    public void doLayout() {
        // Indices 9, 10, 12 and 13 are parsed with parseSize by DefaultStyleValueConverter, which
        // is what makes the CSSSize casts hold.
        cx = getSizePx((CSSSize)getComputedCSSStyle(9).value);
        cy = getSizePx((CSSSize)getComputedCSSStyle(10).value);
        rx = getSizePx((CSSSize)getComputedCSSStyle(12).value);
        ry = getSizePx((CSSSize)getComputedCSSStyle(13).value);
    }
    
}
