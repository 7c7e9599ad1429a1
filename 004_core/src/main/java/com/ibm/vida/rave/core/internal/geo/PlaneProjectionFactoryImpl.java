package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.InvertiblePointProjector;
import com.ibm.vida.rave.core.geo.PlaneProjectionFactory;
import com.ibm.vida.rave.core.geo.PointProjector;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

/**
 * Factories of the projections made directly from a raw projection: the azimuthal ones,
 * equirectangular and Winkel tripel.
 */
public final class PlaneProjectionFactoryImpl implements PlaneProjectionFactory {

	/** A scale of the distance from the centre, and its inverse, for azimuthal projections. */
	private interface AzimuthalScale {

		double scale(double cosλcosφ);

		/** The angular distance of a point at planar distance ρ from the centre. */
		double angle(double ρ);

	}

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

	private static PlaneProjectionFactory azimuthal(final AzimuthalScale scale) {
		return new PlaneProjectionFactoryImpl(invertible(new PointProjector() {
			@Override
			public double[] project(double λ, double φ) {
				double cosφ = Math.cos(φ), k = scale.scale(Math.cos(λ) * cosφ);
				return new double[] { k * cosφ * Math.sin(λ), k * Math.sin(φ) };
			}
		}, new PointProjector() {
			@Override
			public double[] project(double x, double y) {
				double ρ = Math.sqrt(x * x + y * y), c = scale.angle(ρ), sinc = Math.sin(c), cosc = Math.cos(c);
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
		return azimuthal(new AzimuthalScale() {
			@Override
			public double scale(double cosλcosφ) {
				return Math.sqrt(2 / (1 + cosλcosφ));
			}

			@Override
			public double angle(double ρ) {
				return 2 * Math.asin(ρ / 2);
			}
		});
	}

	public static PlaneProjectionFactory newAzimuthalEquidistantProjectionFactory() {
		return azimuthal(new AzimuthalScale() {
			@Override
			public double scale(double cosλcosφ) {
				double c = Math.acos(cosλcosφ);
				return c != 0 ? c / Math.sin(c) : 0;
			}

			@Override
			public double angle(double ρ) {
				return ρ;
			}
		});
	}

	public static PlaneProjectionFactory newGnomonicProjectionFactory() {
		return azimuthal(new AzimuthalScale() {
			@Override
			public double scale(double cosλcosφ) {
				return 1 / cosλcosφ;
			}

			@Override
			public double angle(double ρ) {
				return Math.atan(ρ);
			}
		});
	}

	public static PlaneProjectionFactory newOrthographicProjectionFactory() {
		return azimuthal(new AzimuthalScale() {
			@Override
			public double scale(double cosλcosφ) {
				return 1;
			}

			@Override
			public double angle(double ρ) {
				return Math.asin(ρ);
			}
		});
	}

	public static PlaneProjectionFactory newStereographicProjectionFactory() {
		return azimuthal(new AzimuthalScale() {
			@Override
			public double scale(double cosλcosφ) {
				return 1 / (1 + cosλcosφ);
			}

			@Override
			public double angle(double ρ) {
				return 2 * Math.atan(ρ);
			}
		});
	}

	public static PlaneProjectionFactory newEquirectangularProjectionFactory() {
		return new PlaneProjectionFactoryImpl(EQUIRECTANGULAR);
	}

	/**
	 * Winkel tripel: the mean of the Aitoff and equirectangular projections (forward only).
	 */
	public static PlaneProjectionFactory newWinkelTripelProjectionFactory() {
		return new PlaneProjectionFactoryImpl(new PointProjector() {
			@Override
			public double[] project(double λ, double φ) {
				double cosφ = Math.cos(φ), halfλ = λ / 2,
						sinciα = Trigonometry.sinci(Trigonometry.acos(cosφ * Math.cos(halfλ))),
						aitoffX = 2 * cosφ * Math.sin(halfλ) * sinciα, aitoffY = Math.sin(φ) * sinciα;
				return new double[] { (aitoffX + λ / Trigonometry.halfπ) / 2, (aitoffY + φ) / 2 };
			}
		});
	}

}
