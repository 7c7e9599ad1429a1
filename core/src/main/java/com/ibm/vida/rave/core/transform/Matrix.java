/*
 * Holds a 2D affine transform in SVG order, where a point maps to x' = a·x + c·y + e and y' = b·x
 * + d·y + f. Every operation returns a new Matrix and leaves the receiver unchanged, though the
 * public fields can also be set directly. Translate, scale, rotate and skew each right-multiply
 * the receiver, so the new step applies to points before the existing transform.
 */
package com.ibm.vida.rave.core.transform;

/*
 * This is an SVG type matrix
 * Representing a normal matrix, e.g.
 * [a00, a01, a02][x]
 * [a10, a11, a12][y]
 * [ 0,   0,   1 ][1]
 * as a more simple 2 by 3 matrix
 * [a00, a01, a02]
 * [a10, a11, a12]
 * 
 * The values for the matrix are arranged in the following order
 * a00, a10, a01, a11, a02, a12
 */
public final class Matrix {
	public double a;
	public double b;
	public double c;
	public double d;
	public double e;
	public double f;
	
	public Matrix (double a, double b, double c, double d, double e, double f) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}
	
	private static Matrix identity() {
		return new Matrix(1, 0, 0, 1, 0, 0);
	}

	/**
	 * Returns this × matrix, so a point is mapped by the argument first and then by this matrix;
	 * for this = translate(5,0) and matrix = scale(2), the point (1,0) ends at (7,0).
	 */
	public Matrix multiply(Matrix matrix) {
		double a = (matrix.a * this.a) + (matrix.b * this.c);
		double b = (matrix.a * this.b) + (matrix.b * this.d);
		double c = (matrix.c * this.a) + (matrix.d * this.c);
		double d = (matrix.c * this.b) + (matrix.d * this.d);
		double e = (matrix.e * this.a) + (matrix.f * this.c) + this.e;
		double f = (matrix.e * this.b) + (matrix.f * this.d) + this.f;
		return new Matrix(a, b, c, d, e, f);
	}

	
	public Matrix inverse() {
		double det = (a * d) - (b * c);
		// A singular matrix has no inverse, so the identity is returned instead, and callers
		// cannot tell this case apart from inverting the identity.
		if (det == 0) { 
			return identity();
		}

		double a = this.d / det;
		double b = -this.b / det;
		double c = -this.c / det;
		double d = this.a / det;
		double e = ((this.c * this.f) - (this.d * this.e))/ det;
		double f = ((this.b * this.e) - (this.a * this.f))/ det;
		return new Matrix(a, b, c, d, e, f);
	}

	public Matrix translate(double tx, double ty) {
		double e = (tx * this.a) + (ty * this.c) + this.e;
		double f = (tx * this.b) + (ty * this.d) + this.f;
		return new Matrix(this.a, this.b, this.c, this.d, e, f);
	}

	public Matrix scale(double scale) {
		return scaleNonUniform(scale, scale);
	}

	public Matrix scaleNonUniform(double scaleX, double scaleY) {
		double a = this.a * scaleX;
		double b = this.b * scaleX;
		double c = this.c * scaleY;
		double d = this.d * scaleY;
		return new Matrix(a, b, c, d, this.e, this.f);
	}
	
	public Matrix rotate(double angle) {
		// The angle is in degrees, and the results carry floating-point error, so rotate(90) gives
		// a cos of about 6e-17 rather than exactly 0.
		angle = degreesToRadians(angle);
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);
		return multiply(new Matrix(cos, sin, -sin, cos, 0, 0));
	}

	public Matrix rotate(double angle, double centerX, double centerY) {
		// Translating to the center, rotating, then translating back turns points about (centerX,
		// centerY) in the receiver's local coordinates.
		return translate(centerX, centerY).rotate(angle).translate(-centerX, -centerY);
	}

	public Matrix rotateFromVector(double x, double y) {
		// The atan2 result is converted to degrees because rotate expects degrees; for the vector
		// (0,1) this gives 90.
		return rotate(radiansToDegrees(Math.atan2(y, x)));
	}

	public Matrix flipX() {
		return scaleNonUniform(-1, 1);
	}

	public Matrix flipY() {
		return scaleNonUniform(1, -1);
	}

	public Matrix skewX(double angle) {
		return skew(angle, 0);
	}

	public Matrix skewY(double angle) {
		return skew(0, angle);
	}

	private Matrix skew(double angleX, double angleY) {
		Matrix m = identity();
		// Putting the tangent in c shears x by y, and putting it in b shears y by x; skewX(45)
		// sets c to about 1.
		m.c = Math.tan(degreesToRadians(angleX));
		m.b = Math.tan(degreesToRadians(angleY));
		return multiply(m);
	}

	private static final double radiansToDegrees(double angle) {
		return angle * 180.0 / Math.PI;
	}

	private static final double degreesToRadians(double angle) {
		return angle * Math.PI / 180.0;
	}

	@Override
	public String toString() {
		return "matrix("+a+","+b+","+c+","+d+","+e+","+f+")";
	}
	
}
