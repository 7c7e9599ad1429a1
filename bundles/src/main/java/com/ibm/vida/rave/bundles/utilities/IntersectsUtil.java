package com.ibm.vida.rave.bundles.utilities;

/**
 * Collection of utilities for line intersection between a cartesian line and a radial line
 *
 */
public class IntersectsUtil {

	/**
	 * Find the x intersection between a vertical radial line and a cartesian line
	 *  
	 * @param arcRadius The inner and outer radius of the arc
	 * @param angle The angle of the vertical line (in radians)
	 * @param y The y position of the cartesian line
	 * @return The x position of the point of intersection
	 */
	public static double getRadialLineIntersectX(double[] arcRadius, double angle, double y) {
		// Exact match only. At these angles the radial line is horizontal, y0 equals y1, and the
		// interpolation below would divide by zero.
		if (angle == Math.PI/2 || angle == (Math.PI*3)/2) {
			return Double.NaN;
		}
		
		// Transform the angle, yVal to account for being vertical
		double angleCAST = Math.PI / 2 - angle;
		// The incoming y grows downward (screen space). It is negated so y grows upward, matching
		// the sin/cos values below.
		y = -y;
	
		// Calculate the min/max y values in the line range
		double y0 = arcRadius[0] * Math.sin(angleCAST);
		double y1 = arcRadius[1] * Math.sin(angleCAST);
	
		// In range
		if ((y >= y0 && y <= y1) || (y >= y1 && y <= y0)) {
			// Calculate x value
			double x0 = arcRadius[0] * Math.cos(angleCAST);
			double x1 = arcRadius[1] * Math.cos(angleCAST);
			
			// Linear interpolation along the segment. Example: arcRadius {10, 20}, angle PI/4, y =
			// -10 gives y0 ≈ 7.07, y1 ≈ 14.14, x = 10.
			double x = x0 + (x1 - x0) / (y1 - y0) * (y - y0);
			
			return x;
		}
		else return Double.NaN;
	}

	/**
	 * Find the x intersection between a radial arc and a cartesian line
	 *  
	 * @param arcRadius The radius of the arc
	 * @param startAngle The start angle of the arc (controls the number of possible intersection points)
	 * @param endAngle The end angle of the arc (controls the number of possible intersection points)
	 * @param y The y position of the cartesian line
	 * @return An min length array, starting at 0, containing one or two points of intersection 
	 */
	public static double[] getArcIntersectX(double arcRadius, double startAngle, double endAngle, double y) {
		double[] intersects = new double[] {Double.NaN, Double.NaN};
		double r = arcRadius;
		// Outside the radius there is no intersection, and both entries stay NaN.
		if (Math.abs(y) <= r) {
			y = -y;
			// x is the positive root. angle0 belongs to the point at +x and angle1 to the point at
			// -x.
			double x = Math.sqrt(r * r - y * y);
		
			// atan gives range -90deg to 90deg (full circle from 0 to 360 needed)
			double angle0 = Math.atan2(y, x);
			double angle1 = Math.atan2(y, -x);
			
			// rotate by 90 degrees 
			// transform x=1, y=0 -> +sin, cos
			angle0 = Math.PI / 2 - angle0;
			angle1 = Math.PI / 2 - angle1;
		
			// convert negative angles to positive
			if (angle0 < 0) angle0 += 2*Math.PI;
			if (angle1 < 0) angle1 += 2*Math.PI;

			if (isBetweenAngles(startAngle, endAngle, angle0)) {
				intersects[0] = x;
			}
			
			// Both angles are equal only at x = 0 (tangent at the top or bottom), so the single
			// point is not reported twice.
			if (angle0 != angle1 && isBetweenAngles(startAngle, endAngle, angle1)) {
				intersects[1] = -x;
			}
		}
		
		return intersects;
	}

	/**
	 * Find the y intersection between a horizontal radial line and a cartesian line
	 *  
	 * @param arcRadius The inner and outer radius of the arc
	 * @param angle The angle of the horizontal line (in radians)
	 * @param x The x position of the cartesian line
	 * @return The y position of the point of intersection
	 */
	public static double getRadialLineIntersectY(double[] arcRadius, double angle, double x) {
		// At these angles the radial line is vertical, x0 equals x1, and the interpolation would
		// divide by zero.
		if (angle == 0 || angle == Math.PI) { 
			return Double.NaN;
		}
		
		// Transform the angle to account for being horizontal
		double angleCAST = Math.PI / 2 - angle;
		
		// Calculate the min/max x values in the line range
		double x0 = arcRadius[0] * Math.cos(angleCAST);
		double x1 = arcRadius[1] * Math.cos(angleCAST);
	
		// In range
		if ((x >= x0 && x <= x1) || (x >= x1 && x <= x0)) {
			// Calculate y value
			double y0 = arcRadius[0] * Math.sin(angleCAST);
			double y1 = arcRadius[1] * Math.sin(angleCAST);
			double y = y0 + (y1 - y0) / (x1 - x0) * (x - x0);
	
			// Negated back to screen space, where y grows downward.
			return -y;
		}
		else return Double.NaN;
	}

	/**
	 * Find the y intersection between a radial arc and a cartesian line
	 *  
	 * @param arcRadius The radius of the arc
	 * @param startAngle The start angle of the arc (controls the number of possible intersection points)
	 * @param endAngle The end angle of the arc (controls the number of possible intersection points)
	 * @param x The x position of the cartesian line
	 * @return An min length array, starting at 0, containing one or two points of intersection 
	 */
	public static double[] getArcIntersectY(double arcRadius, double startAngle, double endAngle, double x) {
		double[] intersects = new double[] {Double.NaN, Double.NaN};
		double r = arcRadius;
		// x is not negated here; only the resulting y values are flipped to screen space.
		if (Math.abs(x) <= r) {
			double y = Math.sqrt(r * r - x * x);
		
			// atan gives range -90deg to 90deg (full circle from 0 to 360 needed)
			double angle0 = Math.atan2(y, x);
			double angle1 = Math.atan2(-y, x);
	
			// rotate by 90 degrees 
			// transform x=1, y=0 -> +sin, cos
			angle0 = Math.PI / 2 - angle0;
			angle1 = Math.PI / 2 - angle1;
		
			// convert negative angles to positive
			if (angle0 < 0) angle0 += 2*Math.PI;
			if (angle1 < 0) angle1 += 2*Math.PI;

			if (isBetweenAngles(startAngle, endAngle, angle0)) {
				// angle0 is the upper point. Its upward y becomes -y on screen, so entry 0 is the
				// upper hit and entry 1 the lower, each NaN if outside the arc.
				intersects[0] = -y;
			}
			
			if (angle0 != angle1 && isBetweenAngles(startAngle, endAngle, angle1)) {
				intersects[1] = y;
			}
		}
		return intersects;
	}

	/**
	 * Tests if an angle lies between two angles based on their relative positions on the unit circle
	 *  
	 * @param startAngle The start of the range
	 * @param endAngle The end of the range
	 * @param testAngle The angle to test
	 * @return True if the angle lies within the range, otherwise false
	 */
	private static boolean isBetweenAngles(double startAngle, double endAngle, double testAngle) {
		boolean isBetweenAngles = false;
		
		// The range is not wrapped, so startAngle must not exceed endAngle. Only 0 is retried as
		// 2PI, so an arc ending at 2PI still includes the top point.
		if (testAngle >= startAngle && testAngle <= endAngle) {
			isBetweenAngles = true;
		}
		// check for full circle angles, e.g. 360
		else if (testAngle == 0) {
			isBetweenAngles = isBetweenAngles(startAngle, endAngle, Math.PI*2);
		}
		
		return isBetweenAngles;
	}
}
