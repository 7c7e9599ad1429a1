/*
 * Wraps a raw point projector in a factory whose create() builds a fresh ProjectionImpl with
 * default settings on each call. invertible() pairs a forward and an inverse mapping into one
 * projector. azimuthal() builds both mappings from two functions: one gives the radial scale from
 * the cosine of a point's angular distance to [0, 0], and the other gives that angular distance
 * back from the planar radius. The public factory methods choose those functions, and Winkel
 * tripel supplies only a forward mapping.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.InvertiblePointProjector;
import com.ibm.vida.rave.core.geo.PlaneProjectionFactory;
import com.ibm.vida.rave.core.geo.PointProjector;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

import java.util.function.DoubleUnaryOperator;

/**
 * Factories of the projections made directly from a raw projection: the azimuthal ones,
 * equirectangular and Winkel tripel.
 */
public final class PlaneProjectionFactoryImpl implements PlaneProjectionFactory {

	private final PointProjector raw;

	private PlaneProjectionFactoryImpl(PointProjector raw) {
		this.raw = raw;
	}

	@Override
	public Projection create() {
		return ProjectionImpl.newProjection(this.raw);
	}

	/**
	 * @return a raw projection with the given forward and inverse mappings
	 */
	static InvertiblePointProjector invertible(final PointProjector forward, final PointProjector inverse) {
		return new InvertiblePointProjector() {
			@Override
			public double[] project(double λ, double φ) {
				return forward.project(λ, φ);
			}

			@Override
			public double[] invert(double x, double y) {
				return inverse.project(x, y);
			}
		};
	}

	/**
	 * @param scale the scale of the distance from the centre, of cos λ cos φ
	 * @param angle the angular distance of a point at planar distance ρ from the centre
	 */
	private static PlaneProjectionFactory azimuthal(final DoubleUnaryOperator scale, final DoubleUnaryOperator angle) {
		return new PlaneProjectionFactoryImpl(invertible(new PointProjector() {
			@Override
			public double[] project(double λ, double φ) {
				// cos λ · cos φ is the cosine of the angular distance from [0, 0], and k scales
				// the orthographic position (cos φ sin λ, sin φ). With the equal-area scale at λ =
				// π/2, φ = 0, the cosine is 0 and k = √2, giving x ≈ 1.414, y = 0.
				double cosφ = Math.cos(φ), k = scale.applyAsDouble(Math.cos(λ) * cosφ);
				return new double[] { k * cosφ * Math.sin(λ), k * Math.sin(φ) };
			}
		}, new PointProjector() {
			@Override
			public double[] project(double x, double y) {
				// First the angular distance c is recovered from the radius, then the direction.
				// The same equal-area point, ρ = √2, gives c = 2·asin(√2/2) = π/2 and λ =
				// atan2(√2, 0) = π/2. At ρ = 0 the latitude term would divide by zero, so asin(0)
				// = 0 is used instead.
				double ρ = Math.sqrt(x * x + y * y), c = angle.applyAsDouble(ρ), sinc = Math.sin(c), cosc = Math.cos(c);
				return new double[] { Math.atan2(x * sinc, ρ * cosc), Math.asin(ρ == 0 ? 0 : y * sinc / ρ) };
			}
		}));
	}

	static final InvertiblePointProjector EQUIRECTANGULAR = invertible(new PointProjector() {
		@Override
		public double[] project(double λ, double φ) {
			return new double[] { λ, φ };
		}
	}, new PointProjector() {
		@Override
		public double[] project(double x, double y) {
			return new double[] { x, y };
		}
	});

	public static PlaneProjectionFactory newAzimuthalEqualAreaProjectionFactory() {
		return azimuthal(cosλcosφ -> Math.sqrt(2 / (1 + cosλcosφ)), ρ -> 2 * Math.asin(ρ / 2));
	}

	public static PlaneProjectionFactory newAzimuthalEquidistantProjectionFactory() {
		return azimuthal(cosλcosφ -> {
			// At the centre c is 0 and c / sin c would be 0/0. The point there maps to [0, 0]
			// whatever k is, so 0 is returned.
			double c = Math.acos(cosλcosφ);
			return c != 0 ? c / Math.sin(c) : 0;
		}, ρ -> ρ);
	}

	public static PlaneProjectionFactory newGnomonicProjectionFactory() {
		// The scale 1 / cos c grows without bound as c nears a right angle, so points 90° from the
		// centre map to infinity.
		return azimuthal(cosλcosφ -> 1 / cosλcosφ, Math::atan);
	}

	public static PlaneProjectionFactory newOrthographicProjectionFactory() {
		// A scale of 1 keeps the plain orthographic position; the inverse asin gives NaN for ρ >
		// 1, outside the unit disc.
		return azimuthal(cosλcosφ -> 1, Math::asin);
	}

	public static PlaneProjectionFactory newStereographicProjectionFactory() {
		return azimuthal(cosλcosφ -> 1 / (1 + cosλcosφ), ρ -> 2 * Math.atan(ρ));
	}

	public static PlaneProjectionFactory newEquirectangularProjectionFactory() {
		return new PlaneProjectionFactoryImpl(EQUIRECTANGULAR);
	}

	/**
	 * Winkel tripel: the mean of the Aitoff and equirectangular projections (forward only).
	 */
	public static PlaneProjectionFactory newWinkelTripelProjectionFactory() {
		// Only a forward mapping is given, so invert on this projection throws
		// UnsupportedOperationException from SphericalRotation.compose.
		return new PlaneProjectionFactoryImpl(new PointProjector() {
			@Override
			public double[] project(double λ, double φ) {
				double cosφ = Math.cos(φ), halfλ = λ / 2,
						sinciα = Trigonometry.sinci(Trigonometry.acos(cosφ * Math.cos(halfλ))),
						aitoffX = 2 * cosφ * Math.sin(halfλ) * sinciα, aitoffY = Math.sin(φ) * sinciα;
				// Averages the Aitoff position with an equirectangular one whose x is λ·2/π and
				// whose y is φ.
				return new double[] { (aitoffX + λ / Trigonometry.halfπ) / 2, (aitoffY + φ) / 2 };
			}
		});
	}

}
