/*
 * Sums, in radians, the great-arc distances between consecutive points of each line streamed from
 * a GeoJSON object. Points outside lines are ignored. The instance is itself the listener, so
 * calculateLength resets the sum and all state is held across calls.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.geo.Geo;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

/**
 * Computes the great-arc length of the lines (and polygon rings) of a GeoJSON object, in radians
 * (d3.geo.length).
 */
public final class SphericalLength implements StreamListener {

	private double lengthSum;
	private boolean inLine;
	private boolean firstPoint;
	private double λ0, sinφ0, cosφ0;

	public double calculateLength(JSONObject feature) {
		this.lengthSum = 0;
		Geo.INSTANCE.stream(feature, this);
		return this.lengthSum;
	}

	@Override
	public void lineStart() {
		this.inLine = true;
		this.firstPoint = true;
	}

	@Override
	public void lineEnd() {
		this.inLine = false;
	}

	@Override
	public void point(double λ, double φ, double z) {
		if (!this.inLine)
			return;
		λ *= Trigonometry.radians;
		φ *= Trigonometry.radians;
		double sinφ = Math.sin(φ), cosφ = Math.cos(φ);
		// The first point of a line only seeds the previous position.
		if (this.firstPoint) {
			this.firstPoint = false;
		} else {
			// Uses the atan2 form of the great-arc distance, which stays accurate for very short
			// and nearly antipodal arcs. From [0, 0] to [90, 0] degrees, t = π/2, a = 1 and b = 0,
			// so the length is atan2(1, 0) = π/2.
			double t = Math.abs(λ - this.λ0), cosΔλ = Math.cos(t),
					a = cosφ * Math.sin(t), b = this.cosφ0 * sinφ - this.sinφ0 * cosφ * cosΔλ;
			this.lengthSum += Math.atan2(Math.sqrt(a * a + b * b), this.sinφ0 * sinφ + this.cosφ0 * cosφ * cosΔλ);
		}
		this.λ0 = λ;
		this.sinφ0 = sinφ;
		this.cosφ0 = cosφ;
	}

	@Override
	public void polygonStart() {
	}

	@Override
	public void polygonEnd() {
	}

	@Override
	public void sphere() {
	}

}
