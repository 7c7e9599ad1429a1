/*
 * Builds conic projections whose raw point projector is rebuilt whenever the two standard
 * parallels change. Each factory method wraps a PointProjectorFactory that takes the parallels in
 * radians, computes the cone constant n and its companions once, and returns a forward and inverse
 * pair through PlaneProjectionFactoryImpl.invertible. create() attaches a ProjectionMutatorImpl
 * over that factory and mutates with the default parallels. parallels(value) stores new parallels
 * and mutates again, so the mutator must exist before any parallels change.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.ConicProjection;
import com.ibm.vida.rave.core.geo.ConicProjectionFactory;
import com.ibm.vida.rave.core.geo.PointProjector;
import com.ibm.vida.rave.core.geo.PointProjectorFactory;
import com.ibm.vida.rave.core.internal.math.Trigonometry;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * Factories of the conic projections, whose raw projection depends on two standard parallels
 * (by default 0 and 60 degrees).
 */
public final class ConicProjectionFactoryImpl implements ConicProjectionFactory {

	/**
	 * Parallel-dependent factory shared by every projection this instance creates; each mutate
	 * asks it for a new projector.
	 */
	private final PointProjectorFactory raw;

	private ConicProjectionFactoryImpl(PointProjectorFactory raw) {
		this.raw = raw;
	}

	@Override
	public PointProjectorFactory getRaw() {
		return this.raw;
	}

	@Override
	public ConicProjection create() {
		ConicProjectionImpl projection = new ConicProjectionImpl();
		projection.mutator = new ProjectionMutatorImpl(this.raw, projection);
		// Mutating before returning gives the new projection a raw projector for the default
		// parallels 0 and 60 degrees.
		projection.mutator.mutate(projection.φ0, projection.φ1);
		return projection;
	}

	private static final class ConicProjectionImpl extends ProjectionImpl implements ConicProjection {

		private ProjectionMutatorImpl mutator;
		private double φ0 = 0;
		private double φ1 = Trigonometry.π / 3;

		@Override
		public ArrayEx<Double> parallels() {
			// Parallels are kept in radians and reported in degrees, so the defaults come back as
			// [0, 60].
			return new ArrayEx<Double>(this.φ0 * Trigonometry.degrees, this.φ1 * Trigonometry.degrees);
		}

		@Override
		public ConicProjection parallels(ArrayEx<Double> value) {
			// Only the first two elements are read, so the array needs at least two; the projector
			// is rebuilt once both are stored.
			this.φ0 = ObjectConverter.toDouble(value.get(0)) * Trigonometry.radians;
			this.φ1 = ObjectConverter.toDouble(value.get(1)) * Trigonometry.radians;
			this.mutator.mutate(this.φ0, this.φ1);
			return this;
		}

	}

	public static ConicProjectionFactory newConicEqualAreaProjectionFactory() {
		return new ConicProjectionFactoryImpl(new PointProjectorFactory() {
			@Override
			public PointProjector create(double... parallels) {
				double sinφ0 = Math.sin(parallels[0]);
				// n is the mean sine of the parallels; for 0 and π/3 it is (0 + 0.866) / 2 ≈
				// 0.433, C = 1 and ρ0 = 1 / 0.433 ≈ 2.309.
				final double n = (sinφ0 + Math.sin(parallels[1])) / 2, C = 1 + sinφ0 * (2 * n - sinφ0),
						ρ0 = Math.sqrt(C) / n;
				return PlaneProjectionFactoryImpl.invertible(new PointProjector() {
					@Override
					public double[] project(double λ, double φ) {
						// With the defaults, φ = 0 gives ρ = ρ0, so the point at λ = 0 on the
						// equator lands at (0, 0).
						double ρ = Math.sqrt(C - 2 * n * Math.sin(φ)) / n;
						return new double[] { ρ * Math.sin(λ * n), ρ0 - ρ * Math.cos(λ * n) };
					}
				}, new PointProjector() {
					@Override
					public double[] project(double x, double y) {
						// Inverse: the angle about the apex divided by n gives λ, and solving ρ²n²
						// = C − 2n sin φ for sin φ gives φ.
						double ρ0_y = ρ0 - y;
						return new double[] { Math.atan2(x, ρ0_y) / n,
								Trigonometry.asin((C - (x * x + ρ0_y * ρ0_y) * n * n) / (2 * n)) };
					}
				});
			}
		});
	}

	public static ConicProjectionFactory newConicConformalProjectionFactory() {
		return new ConicProjectionFactoryImpl(new PointProjectorFactory() {
			// Grows from 0 at the south pole to infinity at the north pole.
			private double t(double φ) {
				return Math.tan(Trigonometry.π / 4 + φ / 2);
			}

			@Override
			public PointProjector create(double... parallels) {
				double φ0 = parallels[0], φ1 = parallels[1], cosφ0 = Math.cos(φ0);
				// Equal parallels would make the log ratio 0/0, so sin φ0 is used instead; for 0
				// and π/3, n = ln 2 / ln(tan 75°) ≈ 0.526 and F ≈ 1.901.
				final double n = φ0 == φ1 ? Math.sin(φ0) : Math.log(cosφ0 / Math.cos(φ1)) / Math.log(t(φ1) / t(φ0)),
						F = cosφ0 * Math.pow(t(φ0), n) / n;
				// n is 0 when both parallels are 0 or when φ1 = −φ0; the cone then degenerates to
				// Mercator's raw projection.
				if (n == 0)
					return MercatorPlaneProjectionFactory.INSTANCE.getRaw();
				return PlaneProjectionFactoryImpl.invertible(new PointProjector() {
					@Override
					public double[] project(double λ, double φ) {
						// Latitude is pulled ε away from the pole where ρ would become infinite:
						// the south pole when F > 0 and the north pole otherwise.
						if (F > 0) {
							if (φ < -Trigonometry.halfπ + Trigonometry.ε)
								φ = -Trigonometry.halfπ + Trigonometry.ε;
						} else if (φ > Trigonometry.halfπ - Trigonometry.ε) {
							φ = Trigonometry.halfπ - Trigonometry.ε;
						}
						double ρ = F / Math.pow(t(φ), n);
						return new double[] { ρ * Math.sin(n * λ), F - ρ * Math.cos(n * λ) };
					}
				}, new PointProjector() {
					@Override
					public double[] project(double x, double y) {
						// ρ takes the sign of n, as F does, so F / ρ stays positive under the
						// fractional power.
						double ρ0_y = F - y, ρ = Trigonometry.sgn(n) * Math.sqrt(x * x + ρ0_y * ρ0_y);
						// Inverts ρ = F / t(φ)^n: t = (F/ρ)^(1/n), then φ = 2·atan(t) − π/2.
						return new double[] { Math.atan2(x, ρ0_y) / n,
								2 * Math.atan(Math.pow(F / ρ, 1 / n)) - Trigonometry.halfπ };
					}
				});
			}
		});
	}

	public static ConicProjectionFactory newConicEquidistantProjectionFactory() {
		return new ConicProjectionFactoryImpl(new PointProjectorFactory() {
			@Override
			public PointProjector create(double... parallels) {
				double φ0 = parallels[0], φ1 = parallels[1], cosφ0 = Math.cos(φ0);
				// For 0 and π/3, n = (1 − 0.5) / 1.047 ≈ 0.477 and G ≈ 2.094; equal parallels fall
				// back to sin φ0.
				final double n = φ0 == φ1 ? Math.sin(φ0) : (cosφ0 - Math.cos(φ1)) / (φ1 - φ0), G = cosφ0 / n + φ0;
				// A near-zero n, for example from parallels 0 and 0 or from φ1 = −φ0, falls back
				// to equirectangular.
				if (Math.abs(n) < Trigonometry.ε)
					return PlaneProjectionFactoryImpl.EQUIRECTANGULAR;
				return PlaneProjectionFactoryImpl.invertible(new PointProjector() {
					@Override
					public double[] project(double λ, double φ) {
						// ρ falls linearly with latitude, so distances along meridians keep their
						// scale.
						double ρ = G - φ;
						return new double[] { ρ * Math.sin(n * λ), G - ρ * Math.cos(n * λ) };
					}
				}, new PointProjector() {
					@Override
					public double[] project(double x, double y) {
						double ρ0_y = G - y;
						return new double[] { Math.atan2(x, ρ0_y) / n,
								G - Trigonometry.sgn(n) * Math.sqrt(x * x + ρ0_y * ρ0_y) };
					}
				});
			}
		});
	}

}
