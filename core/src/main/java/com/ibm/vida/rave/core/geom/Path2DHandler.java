package com.ibm.vida.rave.core.geom;

/**
 * Receives the segments of a 2D path, as a path parser reads them (SVG path data semantics, all
 * coordinates absolute).
 */
public interface Path2DHandler
{
	/**
	 * Parsing failed.
	 * 
	 * @param errorCode the position in the path data where parsing failed
	 */
	public void fail(int errorCode);

	/** A path starts. */
	public void startPath();

	/**
	 * Closes the current subpath back to its starting point.
	 */
	public void closePath();

	public void moveTo(double x, double y);

	public void lineTo(double x, double y);

	/**
	 * A cubic curve from the current point to (x, y), through two control points.
	 */
	public void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y);

	/**
	 * A quadratic curve from the current point to (x, y), with one control point.
	 */
	public void quadraticCurveTo(double cpx, double cpy, double x, double y);

	/**
	 * An elliptical arc from the current point (x0, y0) to (x, y).
	 */
	public void arcTo(double x0, double y0, double rx, double ry, double xAxisRotation, boolean largeArcFlag,
			boolean sweepFlag, double x, double y);
}
