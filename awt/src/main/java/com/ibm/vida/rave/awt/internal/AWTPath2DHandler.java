/*
 * Adapts path-building callbacks to a java.awt.geom.Path2D by appending each segment to the
 * wrapped path. fail discards everything with reset, and startPath adds nothing. Arcs are handed
 * to Path2DUtil.arcToBezier, which receives this handler as its target.
 */
package com.ibm.vida.rave.awt.internal;

import com.ibm.vida.rave.core.geom.Path2DHandler;
import com.ibm.vida.rave.render.internal.nodes.path.Path2DUtil;

import java.awt.geom.Path2D;

public class AWTPath2DHandler implements Path2DHandler {

	private final Path2D path;

	public AWTPath2DHandler(Path2D path) {
		this.path = path;
	}

	@Override
	public void fail(int errorCode) {
		this.path.reset();
	}

	@Override
	public void startPath() {
	}

	@Override
	public void closePath() {
		// Path2D throws IllegalPathStateException when no moveTo came first; that and any other
		// exception are dropped here, leaving the path as it was.
		try {
			path.closePath();
		} catch (Exception e) {
		}
	}

	@Override
	public void moveTo(double x, double y) {
		path.moveTo(x, y);
	}

	@Override
	public void lineTo(double x, double y) {
		try {
			path.lineTo(x, y);
		} catch (Exception e) {
		}
	}

	@Override
	public void bezierCurveTo(double cp1x, double cp1y, double cp2x,
			double cp2y, double x, double y) {
		try {
			path.curveTo(cp1x, cp1y, cp2x, cp2y, x, y);
		} catch (Exception e) {
		}

	}

	@Override
	public void quadraticCurveTo(double cpx, double cpy, double x, double y) {
		try {
			path.quadTo(cpx, cpy, x, y);
		} catch (Exception e) {
		}
	}

	@Override
	public void arcTo(double x0, double y0, double rx, double ry,
			double xAxisRotation, boolean largeArcFlag, boolean sweepFlag,
			double x, double y) {
		try {
			Path2DUtil.arcToBezier(this, x0, y0, rx, ry, xAxisRotation,
					largeArcFlag, sweepFlag, x, y);
		} catch (Exception e) {
		}

	}

}
