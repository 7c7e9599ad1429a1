/*
 * Path-drawing target with canvas-style operations: begin, move, line, arc and close.
 */
package com.ibm.vida.rave.core.geo;

public interface DrawingContext {
	
	void beginPath();
	void moveTo(double x, double y);
	void lineTo(double x, double y);
	void arc(double x, double y, double radius, double start, double stop);
	void closePath();

}
