package com.ibm.vida.rave.core.internal.geo;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.geo.Geo;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.internal.math.Adder;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

/**
 * Computes the spherical area of a GeoJSON object in steradians (d3.geo.area). Only polygons and
 * the sphere have an area.
 */
public final class SphericalArea {

	private double areaSum;
	/**
	 * Reset at each polygon start, so it only ever holds the last polygon.
	 */
	private final Adder areaRingSum = new Adder();
	private final StreamListener areaStreamListener = new AreaStreamListener();

	public double calculateArea(JSONObject feature) {
		this.areaSum = 0;
		Geo.INSTANCE.stream(feature, this.areaStreamListener);
		return this.areaSum;
	}

	/**
	 * @return the listener summing the area; the sum of the last polygon is {@link #getAreaRingSum()}
	 */
	public StreamListener getAreaStreamListener() {
		return this.areaStreamListener;
	}

	/**
	 * @return half the signed area of the last polygon streamed (negative when it winds the wrong way)
	 */
	public Adder getAreaRingSum() {
		return this.areaRingSum;
	}

	private final class AreaStreamListener implements StreamListener {

		private boolean inPolygon;
		private boolean firstPoint;
		private double λ00, φ00, λ0, cosφ0, sinφ0;

		@Override
		public void sphere() {
			// The whole sphere is 4π steradians.
			SphericalArea.this.areaSum += 4 * Math.PI;
		}

		@Override
		public void polygonStart() {
			SphericalArea.this.areaRingSum.reset();
			this.inPolygon = true;
		}

		@Override
		public void polygonEnd() {
			double area = 2 * SphericalArea.this.areaRingSum.valueOf();
			// A negative sum means the ring encloses the complement. For example, -0.1 becomes 4π
			// − 0.1.
			SphericalArea.this.areaSum += area < 0 ? 4 * Math.PI + area : area;
			this.inPolygon = false;
		}

		@Override
		public void lineStart() {
			this.firstPoint = true;
		}

		@Override
		public void point(double λ, double φ, double z) {
			// Points outside polygons, from Point or LineString geometries, add no area.
			if (!this.inPolygon)
				return;
			if (this.firstPoint) {
				this.firstPoint = false;
				this.λ00 = λ;
				this.φ00 = φ;
				this.λ0 = λ * Trigonometry.radians;
				// φ/2 + π/4 maps latitudes from [-π/2, π/2] onto [0, π/2]. The equator gives π/4
				// and the north pole π/2.
				φ = φ * Trigonometry.radians / 2 + Math.PI / 4;
				this.cosφ0 = Math.cos(φ);
				this.sinφ0 = Math.sin(φ);
				return;
			}
			λ *= Trigonometry.radians;
			φ = φ * Trigonometry.radians / 2 + Math.PI / 4;
			// the area of the triangle from the pole to the edge, by the spherical excess
			double dλ = λ - this.λ0, sdλ = dλ >= 0 ? 1 : -1, adλ = sdλ * dλ,
					cosφ = Math.cos(φ), sinφ = Math.sin(φ),
					k = this.sinφ0 * sinφ,
					u = this.cosφ0 * cosφ + k * Math.cos(adλ),
					v = k * sdλ * Math.sin(adλ);
			SphericalArea.this.areaRingSum.add(Math.atan2(v, u));
			this.λ0 = λ;
			this.cosφ0 = cosφ;
			this.sinφ0 = sinφ;
		}

		@Override
		public void lineEnd() {
			// Rings arrive without their closing point, so the edge back to the first point is
			// added here.
			if (this.inPolygon && !this.firstPoint)
				point(this.λ00, this.φ00, Double.NaN);
		}

	}

}
