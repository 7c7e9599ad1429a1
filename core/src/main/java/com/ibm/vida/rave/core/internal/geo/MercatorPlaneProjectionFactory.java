/*
 * Builds spherical Mercator projections. The shared INSTANCE holds an invertible raw mapping, and
 * each create() wraps it in a new MercatorProjection. Unless a clip extent is set explicitly, that
 * projection recomputes its extent from scale and translate whenever either changes. The raw
 * forward mapping keeps longitude as x and stretches latitude toward infinity at the poles, so
 * this automatic extent is what bounds the drawing.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.PlaneProjectionFactory;
import com.ibm.vida.rave.core.geo.PointProjector;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

import java.util.List;

/**
 * The spherical Mercator projection. Unless given a clip extent, it clips to the square of the
 * whole world (the poles being at infinity), following scale and translate.
 */
public class MercatorPlaneProjectionFactory implements PlaneProjectionFactory {

	public static final MercatorPlaneProjectionFactory INSTANCE = new MercatorPlaneProjectionFactory(
			PlaneProjectionFactoryImpl.invertible(new PointProjector() {
				@Override
				public double[] project(double λ, double φ) {
					// y = ln(tan(π/4 + φ/2)) is 0 at the equator and grows without bound as φ
					// nears ±π/2.
					return new double[] { λ, Math.log(Math.tan(Trigonometry.π / 4 + φ / 2)) };
				}
			}, new PointProjector() {
				@Override
				public double[] project(double x, double y) {
					return new double[] { x, 2 * Math.atan(Math.exp(y)) - Trigonometry.halfπ };
				}
			}));

	private final PointProjector raw;

	MercatorPlaneProjectionFactory(PointProjector raw) {
		this.raw = raw;
	}

	public PointProjector getRaw() {

		return this.raw;
	}

	@Override
	public Projection create() {
		// Called after projector(...), clipExtent(null) turns automatic clipping on and sizes the
		// extent from the scale and translate that reset has just settled.
		return new MercatorProjection().projector(this.raw).clipExtent(null);
	}

	static class MercatorProjection extends ProjectionImpl {

		private boolean clipAuto;

		@Override
		public Projection scale(double scale) {
			super.scale(scale);
			return this.clipAuto ? clipExtent(null) : this;
		}

		@Override
		public Projection translate(ArrayEx<Double> translate) {
			super.translate(translate);
			return this.clipAuto ? clipExtent(null) : this;
		}

		@Override
		public List<? extends List<? extends Number>> clipExtent() {
			return this.clipAuto ? null : super.clipExtent();
		}

		@Override
		public Projection clipExtent(List<? extends List<?>> extent) {
			// The assignment records whether the extent is automatic. The square's half-side is
			// π·scale around translate, which matches the x span of longitudes −π..π. For example,
			// scale 150 and translate [480, 250] give k ≈ 471.24 and the extent [[8.76, −221.24],
			// [951.24, 721.24]].
			if (this.clipAuto = extent == null) {
				double k = Trigonometry.π * scale();
				ArrayEx<Double> t = translate();
				extent = new ArrayEx<ArrayEx<Double>>(new ArrayEx<Double>(t.get(0) - k, t.get(1) - k),
						new ArrayEx<Double>(t.get(0) + k, t.get(1) + k));
			}
			return super.clipExtent(extent);
		}

	}

}
