/*
 * Estimates the centroid of a streamed geometry on the unit sphere and returns it as [longitude,
 * latitude] in degrees. A DelegatingStreamListener's point, line-start and line-end handlers are
 * swapped as the stream enters lines and polygon rings, and every vertex is turned into a
 * Cartesian unit vector. Three sums run side by side: a plain mean of all vertices, an
 * arc-length-weighted sum of segment endpoints, and an area-weighted sum of cross products for
 * ring edges. calculateCentroid zeroes them, streams the feature and uses the area sum unless it
 * is negligible, then the line sum, then the vertex mean.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.geo.Geo;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

public final class SphericalCentroid {
	private static final double[] NULL_CENTROID = new double[] { Double.NaN, Double.NaN };

	/**
	 * W0 counts vertices and X0..Z0 hold their running mean; W1 is the total arc length and X1..Z1
	 * its weighted endpoint sums; X2..Z2 accumulate the polygon area vector.
	 */
	private double centroidW0;
	private double centroidW1;
	private double centroidX0;
	private double centroidY0;
	private double centroidZ0;
	private double centroidX1;
	private double centroidY1;	
	private double centroidZ1;
	private double centroidX2;
	private double centroidY2;
	private double centroidZ2;
	
	/**
	 * First vertex of the current ring in degrees, plus the Cartesian vector of the previous ring
	 * vertex.
	 */
	private double ringStart_λ00;
	private double ringStart_φ00;
	private double ringStart_x0;
	private double ringStart_y0;
	private double ringStart_z0;
	
	/**
	 * Cartesian vector of the previous vertex of the current line.
	 */
	private double lineStart_x0;
	private double lineStart_y0;
	private double lineStart_z0;
	
	private final DelegatingStreamListener centroidStreamListener;
	private final DelegatingStreamListener.StreamPointStateHandler centroidPoint;	
	private final DelegatingStreamListener.StreamStateHandler centroidLineStart;
	private final DelegatingStreamListener.StreamStateHandler centroidLineEnd;
	private final DelegatingStreamListener.StreamPointStateHandler centroidLineStart_point;
	private final DelegatingStreamListener.StreamPointStateHandler centroidLineStart_nextPoint;
	private final DelegatingStreamListener.StreamStateHandler polygonStart;
	private final DelegatingStreamListener.StreamStateHandler polygonEnd;
	private final DelegatingStreamListener.StreamStateHandler centroidRingStart;
	private final DelegatingStreamListener.StreamPointStateHandler centroidRingStart_point;
	private final DelegatingStreamListener.StreamPointStateHandler centroidRingStart_nextPoint;
	private final DelegatingStreamListener.StreamStateHandler centroidRingStart_lineEnd;
	
	public SphericalCentroid() {
		final SphericalCentroid centroid = this;
		centroidStreamListener = new DelegatingStreamListener();
		
		// A lone point only contributes to the vertex mean.
		centroidPoint = new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double λ, double φ, double unusedAltitude) {
				// Degrees to radians, then latitude and longitude to the unit vector (cosφ cosλ,
				// cosφ sinλ, sinφ).
				λ *= 0.017453292519943295;
				φ *= 0.017453292519943295;

				double cosφ = Math.cos(φ);
		        centroid.centroidPointXYZ(cosφ * Math.cos(λ), cosφ * Math.sin(λ), Math.sin(φ));
			}
		};
		
		centroidLineStart = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				centroid.lineStart_x0 = centroid.lineStart_y0 = centroid.lineStart_z0 = 0;
				// A line's first vertex has no segment before it, so a separate handler only
				// records it and counts it in the mean.
				centroid.centroidStreamListener.setPointDelegate(centroid.centroidLineStart_point);
			}
		};
        
		centroidLineStart_point = new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double λ, double φ, double unusedAltitude) {
		          λ *= 0.017453292519943295;
		          φ *= 0.017453292519943295;
		          double cosφ = Math.cos(φ);
		          centroid.lineStart_x0 = cosφ * Math.cos(λ);
		          centroid.lineStart_y0 = cosφ * Math.sin(λ);
		          centroid.lineStart_z0 = Math.sin(φ);
		          centroid.centroidStreamListener.setPointDelegate(centroid.centroidLineStart_nextPoint);
		          centroid.centroidPointXYZ(centroid.lineStart_x0, centroid.lineStart_y0, centroid.lineStart_z0);
			}
		};
		
		centroidLineStart_nextPoint = new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double λ, double φ, double unusedAltitude) {
				λ *= 0.017453292519943295;
				φ *= 0.017453292519943295;
				// τ, υ, ω is the cross product of the previous and current vectors and m its
				// length, the sine of the arc, while the dot product is its cosine; so w =
				// atan2(m, dot) is the arc length in radians, e.g. π/2 for a quarter-circle
				// segment.
				double cosφ = Math.cos(φ),
						x = cosφ * Math.cos(λ),
						y = cosφ * Math.sin(λ),
						z = Math.sin(φ),
						τ = centroid.lineStart_y0 * z - centroid.lineStart_z0 * y,
						υ = centroid.lineStart_z0 * x - centroid.lineStart_x0 * z,
						ω = centroid.lineStart_x0 * y - centroid.lineStart_y0 * x,
						m = Math.sqrt(τ * τ + υ * υ + ω * ω),
						w = Math.atan2(m, centroid.lineStart_x0 * x + centroid.lineStart_y0 * y + centroid.lineStart_z0 * z);

				// The endpoint sum weighted by arc length points toward the segment's midpoint;
				// only its direction matters because the final step normalises it.
				centroid.centroidW1 += w;
				// sum of previous and current point; the current point becomes the previous one
				centroid.centroidX1 += w * (centroid.lineStart_x0 + (centroid.lineStart_x0 = x));
				centroid.centroidY1 += w * (centroid.lineStart_y0 + (centroid.lineStart_y0 = y));
				centroid.centroidZ1 += w * (centroid.lineStart_z0 + (centroid.lineStart_z0 = z));
				centroid.centroidPointXYZ(centroid.lineStart_x0, centroid.lineStart_y0, centroid.lineStart_z0);
			}
		};
		
		centroidLineEnd = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				// After a line ends, standalone points go back to centroidPoint.
				centroid.centroidStreamListener.setPointDelegate(centroid.centroidPoint); 
			}
        };
		
		polygonStart = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				// Inside a polygon every line is handled as a ring.
				centroid.centroidStreamListener.setLineStartDelegate(centroid.centroidRingStart);  
			}
        };

        polygonEnd = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				centroid.centroidStreamListener.setLineStartDelegate(centroid.centroidLineStart);  
			}
        };
        
        centroidRingStart = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				// Reset per ring so that its first vertex is captured afresh.
				centroid.ringStart_λ00 = 
						centroid.ringStart_φ00 = 
						centroid.ringStart_x0 = 
						centroid.ringStart_y0 = 
						centroid.ringStart_z0 = 0;
				centroid.centroidStreamListener.setPointDelegate(centroid.centroidRingStart_point);
				// Rings close through their own line-end handler, which puts the ordinary one back
				// afterwards.
				centroid.centroidStreamListener.setLineEndDelegate(centroid.centroidRingStart_lineEnd);
			}
		};
		
		centroidRingStart_point = new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double λ, double φ, double unusedAltitude) {
				centroid.ringStart_λ00 = λ;
				centroid.ringStart_φ00 = φ;
				centroid.centroidStreamListener.setPointDelegate(centroid.centroidRingStart_nextPoint);
				λ *= 0.017453292519943295;
				φ *= 0.017453292519943295;
				double cosφ = Math.cos(φ);
				centroid.ringStart_x0 = cosφ * Math.cos(λ);
				centroid.ringStart_y0 = cosφ * Math.sin(λ);
				centroid.ringStart_z0 = Math.sin(φ);
				centroid.centroidPointXYZ(centroid.ringStart_x0, centroid.ringStart_y0, centroid.ringStart_z0);
			}
		};
        
		centroidRingStart_nextPoint= new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double λ, double φ, double unusedAltitude) {
				λ *= 0.017453292519943295;
				φ *= 0.017453292519943295;
				// Besides the arc-length weight v, each ring edge adds its cross product scaled by
				// w = -acos(ρ)/m, a vector whose length equals the edge's arc angle, negated; when
				// m is zero, w is zero and the edge adds nothing to the area sum.
				double cosφ = Math.cos(φ),
						x = cosφ * Math.cos(λ),
						y = cosφ * Math.sin(λ),
						z = Math.sin(φ),
						τ = centroid.ringStart_y0 * z - centroid.ringStart_z0 * y,
						υ = centroid.ringStart_z0 * x - centroid.ringStart_x0 * z,
						ω = centroid.ringStart_x0 * y - centroid.ringStart_y0 * x,
						m = Math.sqrt(τ * τ + υ * υ + ω * ω),
						ρ = centroid.ringStart_x0 * x + centroid.ringStart_y0 * y + centroid.ringStart_z0 * z,
						w = m != 0 && !Double.isNaN(m) ? -Trigonometry.acos(ρ) / m : m,   // area weight
								v = Math.atan2(m, ρ);      // line weight

				centroid.centroidX2 += w * τ;
				centroid.centroidY2 += w * υ;
				centroid.centroidZ2 += w * ω;

				centroid.centroidW1 += v;
				// sum of previous and current point; the current point becomes the previous one
				centroid.centroidX1 += v * (centroid.ringStart_x0 + (centroid.ringStart_x0 = x));
				centroid.centroidY1 += v * (centroid.ringStart_y0 + (centroid.ringStart_y0 = y));
				centroid.centroidZ1 += v * (centroid.ringStart_z0 + (centroid.ringStart_z0 = z));
				centroid.centroidPointXYZ(centroid.ringStart_x0, centroid.ringStart_y0, centroid.ringStart_z0);
			}
		};
		
		centroidRingStart_lineEnd = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				// Replays the first vertex so the closing edge is counted; this also adds that
				// vertex once more to the vertex mean.
				centroid.centroidRingStart_nextPoint.handle(centroid.ringStart_λ00, centroid.ringStart_φ00, Double.NaN);
				centroid.centroidStreamListener.setLineEndDelegate(centroid.centroidLineEnd);
				centroid.centroidStreamListener.setPointDelegate(centroid.centroidPoint);
			}
		};
		
		centroidStreamListener.setPointDelegate(centroidPoint);
		centroidStreamListener.setLineStartDelegate(centroidLineStart);
		centroidStreamListener.setLineEndDelegate(centroidLineEnd);
		centroidStreamListener.setPolygonStartDelegate(polygonStart);
		centroidStreamListener.setPolygonEndDelegate(polygonEnd);
	}

	/**
	 * Incremental mean: each new vector moves the mean by its difference divided by the new count;
	 * e.g. x = 1 then x = 0 gives 1, then 1 + (0 - 1) / 2 = 0.5.
	 */
	private void centroidPointXYZ(double x, double y, double z) {
		double w0 = (centroidW0 += 1);
		centroidX0 += (x - centroidX0) / w0;
		centroidY0 += (y - centroidY0) / w0;
		centroidZ0 += (z - centroidZ0) / w0;
	}

	public double[] calculateCentroid(JSONObject feature) {
	    // Every sum is zeroed, so one instance can be reused across features.
	    centroidZ2 = centroidY2 = centroidX2 = centroidZ1 = centroidY1 = centroidX1 = centroidZ0 = centroidY0 = centroidX0 = centroidW1 = centroidW0 = ringStart_z0 = ringStart_y0 = ringStart_x0 = ringStart_φ00 = ringStart_λ00 = lineStart_z0 = lineStart_y0 = lineStart_x0 = 0;
	    Geo.INSTANCE.stream(feature, centroidStreamListener);
	    // The area vector is used unless its squared length is below 1e-12, as happens for
	    // geometry without rings.
	    double x = centroidX2, y = centroidY2, z = centroidZ2, m = x * x + y * y + z * z;
	    if (m < 1e-12) {
            x = centroidX1;
	    	y = centroidY1;
	    	z = centroidZ1;
	    	// Falls back to the vertex mean only when the total arc length is under 1e-06, as for
	    	// lone points or degenerate lines.
	    	if (centroidW1 < 1e-06) {
                x = centroidX0;
                y = centroidY0;
                z = centroidZ0;
	    	}
	    	m = x * x + y * y + z * z;
	    	// A zero vector, for example from no vertices or from vertices that cancel out, has no
	    	// direction.
	    	if (m < 1e-12)
	    		return NULL_CENTROID;
	    }
	    
	    // The direction becomes degrees: longitude from atan2(y, x), latitude from asin of the
	    // normalised z.
	    return new double[] {Math.atan2(y, x) * 57.29577951308232, Trigonometry.asin(z / Math.sqrt(m)) * 57.29577951308232};
	}
}
