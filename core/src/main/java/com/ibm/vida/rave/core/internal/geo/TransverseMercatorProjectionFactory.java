/*
 * Builds the transverse Mercator projection by running spherical Mercator's formulas on swapped
 * axes. The raw forward projector puts the Mercator y of the latitude on x and the negated
 * longitude on y, and the inverse undoes this. create() wraps the raw projector in a projection
 * whose center and rotate accessors translate normal-aspect values to the internal turned ones and
 * back.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.PlaneProjectionFactory;
import com.ibm.vida.rave.core.geo.PointProjector;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

/**
 * The transverse spherical Mercator projection: Mercator turned by 90 degrees, with center and
 * rotate given as for the normal aspect.
 */
public final class TransverseMercatorProjectionFactory extends MercatorPlaneProjectionFactory {

	public static final PlaneProjectionFactory INSTANCE = new TransverseMercatorProjectionFactory();

	private TransverseMercatorProjectionFactory() {
		super(PlaneProjectionFactoryImpl.invertible(new PointProjector() {
			@Override
			public double[] project(double λ, double φ) {
				return new double[] { Math.log(Math.tan(Trigonometry.π / 4 + φ / 2)), -λ };
			}
		}, new PointProjector() {
			@Override
			public double[] project(double x, double y) {
				// Inverse of the forward projector: φ = 0 maps to x = ln tan(π/4) = 0, and back to
				// 2·atan(1) − π/2 = 0.
				return new double[] { -y, 2 * Math.atan(Math.exp(x)) - Trigonometry.halfπ };
			}
		}));
	}

	@Override
	public Projection create() {
		TransverseMercatorProjection projection = new TransverseMercatorProjection();
		projection.projector(getRaw()).clipExtent(null);
		// Passes through the overriding setter, so the stored roll angle becomes 90.
		projection.rotate(new ArrayEx<Double>(0., 0.));
		return projection;
	}

	private static final class TransverseMercatorProjection extends MercatorProjection {

		@Override
		public ArrayEx<Double> center() {
			ArrayEx<Double> center = super.center();
			return new ArrayEx<Double>(center.get(1), -center.get(0));
		}

		@Override
		public Projection center(ArrayEx<Double> center) {
			// Stores (−b, a) for (a, b); the getter maps this back to (a, b).
			return super.center(new ArrayEx<Double>(-center.get(1), center.get(0)));
		}

		@Override
		public ArrayEx<Double> rotate() {
			ArrayEx<Double> rotate = super.rotate();
			return new ArrayEx<Double>(rotate.get(0), rotate.get(1), rotate.get(2) - 90);
		}

		@Override
		public Projection rotate(ArrayEx<Double> rotate) {
			// A missing third angle counts as zero, so 90 is stored; the getter subtracts it
			// again.
			return super.rotate(new ArrayEx<Double>(rotate.get(0), rotate.get(1),
					rotate.size() > 2 ? rotate.get(2) + 90 : 90));
		}

	}

}
