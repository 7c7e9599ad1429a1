/*
 * Splits an affine Matrix into translation, rotation, x-skew and x/y scale, computing them once in
 * the constructor into public fields. The first column's length is the x scale, and its dot
 * product with the second column is the shear. Once that shear is removed from the second column,
 * its length is the y scale, and a negative determinant becomes a negative x scale.
 */
package com.ibm.vida.rave.core.transform;

public final class Transform {
	Matrix m;

	double kx;
	double ky;
	double kz;
	
	public double[] translate;
	public double rotate;
	public double skew;
	public double[] scale;
	
	public Transform(final Matrix matrix) {
		if (matrix != null) {
			// Copies the input so that the sign flip below leaves the caller's matrix untouched.
			m = new Matrix(matrix.a, matrix.b, matrix.c, matrix.d, matrix.e, matrix.f);
		}
		else {
			m = MatrixUtil.identity();
		}
		
		// decompose the matrix into translation, rotation, skew and scale
		final double[] col0 = {this.m.a, this.m.b};
		double[] col1 = {this.m.c, this.m.d};
		
		kx = this.transformNormalize(col0);
		kz = this.transformDot(col0, col1);
		col1 = this.transformCombine(col1, col0, -kz);
		ky = this.transformNormalize(col1);
		
		final double det = (m.a * m.d) - (m.c * m.b);
		// For scale(-1,1), that is matrix(-1,0,0,1,0,0), kx starts at 1; the flip makes m.a 1 and
		// kx -1, so rotate is 0 and scale is [-1,1].
		if (det < 0) {
			m.a *= -1;
			m.b *= -1;
			kx *= -1;
			kz *= -1;
		}
		
        translate = getTranslation();
        rotate = getRotation();
        skew = getSkew();
        scale = getScale();
	}
	
	private double getRotation() {
        double angle = 0;
        // When the first column is zero it has no direction, so the angle is taken from the second
        // column instead.
        if (kx != 0) angle = Math.atan2(m.b, m.a);
        else angle = Math.atan2(-m.c, m.d);
        return angle * (180/Math.PI);
	}
	
	private double[] getTranslation() {
		return new double[] {m.e, m.f};
	}

	private double[] getScale() {
		return new double[] {kx, ky};
	}

	private double getSkew() {
		return (ky != 0) ? ((Math.atan2(kz, ky)) * (180/Math.PI)) : 0;
	}

	@Override
	public String toString() {
		return "translate("+translate[0]+","+translate[1]+")"+
				"rotate("+rotate+")"+
				"skewX("+skew+")"+
				"scale("+scale[0]+","+scale[1]+")";
	}
	
	private double transformDot(final double[] p1, final double[] p2) {
        return (p1[0] * p2[0]) + (p1[1] * p2[1]);
    }
	
	/**
	 * Scales p to unit length in place and returns its original length; a zero vector is left as
	 * it is and 0 is returned.
	 */
	private double transformNormalize(final double[] p) {
        final double o = Math.sqrt(transformDot(p, p));
        if (o != 0) {
            p[0] /= o;
            p[1] /= o;
        }
        return o;
    }
	
	 private double[] transformCombine(final double[] a, final double[] b, final double s) {
	        a[0] += s * b[0];
	        a[1] += s * b[1];
	        return a;
	}
}
