package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.InvertiblePointProjector;
import com.ibm.vida.rave.core.geo.PointProjector;
import com.ibm.vida.rave.core.geo.SphericalRotator;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

/**
 * Rotations of the sphere (d3_geo_rotation): a rotation δλ about the polar axis, then δφ and δγ.
 */
public final class SphericalRotation {

	private SphericalRotation() {}

	/**
	 * @param δλ the rotation about the polar axis, in radians
	 * @param δφ the rotation about the y axis, in radians
	 * @param δγ the rotation about the x axis, in radians
	 * @return the rotation of positions in radians
	 */
	public static InvertiblePointProjector rotation(double δλ, double δφ, double δγ) {
		if (δλ != 0)
			return δφ != 0 || δγ != 0 ? compose(rotationλ(δλ), rotationφγ(δφ, δγ)) : rotationλ(δλ);
		// When all angles are 0, a zero longitude shift is still returned, and it still wraps λ.
		return δφ != 0 || δγ != 0 ? rotationφγ(δφ, δγ) : rotationλ(0);
	}

	/**
	 * @param rotate [λ, φ] or [λ, φ, γ] in degrees
	 */
	public static SphericalRotator newRotator(double[] rotate) {
		// Only λ is taken modulo 360. φ and γ are used as given.
		final InvertiblePointProjector rotation = rotation(rotate[0] % 360 * Trigonometry.radians,
				rotate[1] * Trigonometry.radians, rotate.length > 2 ? rotate[2] * Trigonometry.radians : 0);
		return new SphericalRotator() {
			@Override
			public double[] rotate(double[] coordinates) {
				return toDegrees(rotation.project(coordinates[0] * Trigonometry.radians, coordinates[1] * Trigonometry.radians));
			}

			@Override
			public double[] invert(double[] coordinates) {
				return toDegrees(rotation.invert(coordinates[0] * Trigonometry.radians, coordinates[1] * Trigonometry.radians));
			}
		};
	}

	private static double[] toDegrees(double[] point) {
		// This modifies and returns the array passed in.
		point[0] *= Trigonometry.degrees;
		point[1] *= Trigonometry.degrees;
		return point;
	}

	/**
	 * @return a then b; invertible when both are
	 */
	static InvertiblePointProjector compose(final PointProjector a, final PointProjector b) {
		return new InvertiblePointProjector() {
			@Override
			public double[] project(double x, double y) {
				double[] p = a.project(x, y);
				return b.project(p[0], p[1]);
			}

			@Override
			public double[] invert(double x, double y) {
				// The check runs only when invert is called, so forward projection works
				// regardless.
				if (!(a instanceof InvertiblePointProjector) || !(b instanceof InvertiblePointProjector))
					throw new UnsupportedOperationException("projection is not invertible");
				// The inverse applies b's inverse before a's.
				double[] p = ((InvertiblePointProjector) b).invert(x, y);
				return p == null ? null : ((InvertiblePointProjector) a).invert(p[0], p[1]);
			}
		};
	}

	private static PointProjector forwardRotationλ(final double δλ) {
		return new PointProjector() {
			@Override
			public double[] project(double λ, double φ) {
				λ += δλ;
				// The result wraps once into [-π, π]. For example, 170° + 20° gives -170°.
				return new double[] { λ > Trigonometry.π ? λ - Trigonometry.τ : λ < -Trigonometry.π ? λ + Trigonometry.τ : λ, φ };
			}
		};
	}

	private static InvertiblePointProjector rotationλ(double δλ) {
		return PlaneProjectionFactoryImpl.invertible(forwardRotationλ(δλ), forwardRotationλ(-δλ));
	}

	private static InvertiblePointProjector rotationφγ(double δφ, double δγ) {
		final double cosδφ = Math.cos(δφ), sinδφ = Math.sin(δφ), cosδγ = Math.cos(δγ), sinδγ = Math.sin(δγ);
		return new InvertiblePointProjector() {
			@Override
			public double[] project(double λ, double φ) {
				// Converts to cartesian, then rotates about the y axis by δφ and about the x axis
				// by δγ.
				double cosφ = Math.cos(φ), x = Math.cos(λ) * cosφ, y = Math.sin(λ) * cosφ, z = Math.sin(φ),
						k = z * cosδφ + x * sinδφ;
				return new double[] { Math.atan2(y * cosδγ - k * sinδγ, x * cosδφ - z * sinδφ), Trigonometry.asin(k * cosδγ + y * sinδγ) };
			}

			@Override
			public double[] invert(double λ, double φ) {
				// Undoes the forward rotation in reverse order: γ first, then φ.
				double cosφ = Math.cos(φ), x = Math.cos(λ) * cosφ, y = Math.sin(λ) * cosφ, z = Math.sin(φ),
						k = z * cosδγ - y * sinδγ;
				return new double[] { Math.atan2(y * cosδγ + z * sinδγ, x * cosδφ + k * sinδφ), Trigonometry.asin(k * cosδφ - x * sinδφ) };
			}
		};
	}

}
