/*
 * Streams a JSON geometry through a DelegatingStreamListener and computes its longitude and
 * latitude bounds in degrees. The listener's handlers are swapped as the stream moves between
 * points, lines and polygon rings. Each point or line adds its own longitude range to a list, and
 * line segments also move the latitude bounds where a great-circle arc bulges past its endpoints.
 * Polygon rings also feed a SphericalArea listener and sum their longitude steps, so rings around
 * a pole or a negative area ring sum widen the bounds. calculateBounds then merges overlapping
 * ranges and returns the complement of the widest longitude gap, or NaN pairs when nothing was
 * streamed.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.geo.Geo;
import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.util.Comparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes the outer bounds of a spherical object in degrees.  Returns [[left, bottom], [right,
 * top]]
 */
public final class SphericalBounds  {
	/**
	 * Returned when no coordinate was streamed, so a lower bound still holds positive infinity.
	 */
	private static final double[][] NULL_BOUNDS = new double[][]{new double[]{Double.NaN, Double.NaN},
	                                                             new double[]{Double.NaN, Double.NaN}};
	
	/**
	 * λ0/λ1 and φ0/φ1 are the running west/east and south/north bounds in degrees; λ0 may exceed
	 * λ1 when the span wraps across the antimeridian.
	 */
	private double λ0;
	private double φ0;
	private double λ1;
	private double φ1;
	/**
	 * Longitude of the previous vertex, used to find the direction of each step and whether it
	 * crosses the antimeridian.
	 */
	private double λ_;
	/**
	 * First vertex of the current ring, replayed by ringEnd to close it.
	 */
	private double λ__;
	private double φ__;
	/**
	 * Signed sum of longitude steps over a polygon's rings; a nonzero total means a ring winds
	 * around a pole.
	 */
	private double dλSum;
	
	/**
	 * Cartesian vector of the previous line vertex; null before a line's first point.
	 */
	private double[] p0;
	/**
	 * The range array most recently added to ranges; writing its ends in lineEnd, ringEnd or
	 * polygonEnd updates that list entry.
	 */
	private double[] range;
	private List<double[]> ranges;
	
	private final SphericalArea sphericalArea;
	private final StreamListener areaStreamListener;
	private final DelegatingStreamListener boundsStreamListener;
	private final Comparator<double[]> rangeComparator;

	private final DelegatingStreamListener.StreamPointStateHandler point;
	private final DelegatingStreamListener.StreamStateHandler lineStart;
	private final DelegatingStreamListener.StreamPointStateHandler linePoint;
	private final DelegatingStreamListener.StreamStateHandler lineEnd;
	private final DelegatingStreamListener.StreamStateHandler polygonStart;
	private final DelegatingStreamListener.StreamStateHandler polygonEnd;
	private final DelegatingStreamListener.StreamStateHandler ringStart;
	private final DelegatingStreamListener.StreamPointStateHandler ringPoint;
	private final DelegatingStreamListener.StreamStateHandler ringEnd;

	public SphericalBounds() {
		final SphericalBounds bounds = this;
		sphericalArea = new SphericalArea();
		areaStreamListener = sphericalArea.getAreaStreamListener();
		boundsStreamListener = new DelegatingStreamListener();
		// Orders ranges by west edge, ascending, as the merge pass in calculateBounds requires.
		rangeComparator = new Comparator<double[]>() {
			public int compare(double[] range1, double[] range2) {
				double diff = range1[0] - range2[0];
				return diff > 0 ? 1 : diff < 0 ? -1 : 0;
			}
		};
		
		// Opens a new zero-width longitude range at λ and widens only the latitude bounds;
		// linePoint also calls it for each line's first vertex.
		point = new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double λ, double φ, double unusedAltitude) {
				bounds.range = new double[] {bounds.λ0 = λ, bounds.λ1 = λ};
                bounds.ranges.add(bounds.range);
                if (φ < bounds.φ0) bounds.φ0 = φ;
                if (φ > bounds.φ1) bounds.φ1 = φ;				
			}
		};
		
        linePoint = new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double λ, double φ, double unusedAltitude) {
		        final double[] p = CartesianUtil.cartesian(new double[]{λ * 0.017453292519943295, φ * 0.017453292519943295});
		        
		        if (bounds.p0 != null) {
		          // a is the normal of the great circle through p0 and p; n is perpendicular to a
		          // and to the horizontal vector (a[1], -a[0], 0), so it lies on that circle in
		          // the meridian plane of a, at the circle's highest latitude.
		          final double[] a = CartesianUtil.cartesianCross(bounds.p0, p);
		          final double[] n = CartesianUtil.cartesianCross(new double[]{a[1], -a[0], 0}, a);
		          CartesianUtil.cartesianNormalize(n);
		          final double[] b = SphericalUtil.spherical(n);
		          // s flips signs so the test "λi lies between the previous and current longitude"
		          // works for eastward and westward steps; a step over 180 degrees counts as an
		          // antimeridian crossing, which inverts the test through the xor.
		          double Δλ = λ - bounds.λ_;
		          final double s = Δλ > 0 ? 1 : -1;
		          double λi = b[0] * 57.29577951308232 * s;
		          final boolean antimeridian = Math.abs(Δλ) > 180;

		          if (antimeridian ^ (s * bounds.λ_ < λi && λi < s * λ)) {
		            double φi = b[1] * 57.29577951308232;
		            if (φi > bounds.φ1) bounds.φ1 = φi;
		          } else {
		            // If the peak is not between the endpoints, the opposite point of the circle
		            // (longitude shifted by 180, latitude negated) is tested as the arc's
		            // southernmost point; otherwise the arc's extremes are its endpoints.
		            λi = (λi + 360) % 360 - 180;
		            if (antimeridian ^ (s * bounds.λ_ < λi && λi < s * λ)) {
		              double φi = -b[1] * 57.29577951308232;
		              if (φi < bounds.φ0) bounds.φ0 = φi;
		            } else {
		              if (φ < bounds.φ0) bounds.φ0 = φ;
		              if (φ > bounds.φ1) bounds.φ1 = φ;
		            }
		          }

                  // If the step crosses the antimeridian or the range already wraps, move
                  // whichever end gives the larger eastward span; e.g. λ0 = 170, λ1 = 175 and a
                  // step from 175 to -175 gives angle(170, -175) = 15 > 5, so λ1 becomes -175.
                  if (antimeridian) {
                	  if (λ < bounds.λ_) {
                	      if (bounds.angle(bounds.λ0, λ) > bounds.angle(bounds.λ0, bounds.λ1)) bounds.λ1 = λ;
                	  } else {
                	      if (bounds.angle(λ, bounds.λ1) > bounds.angle(bounds.λ0, bounds.λ1)) bounds.λ0 = λ;
                	  }
                  } else {
                	  // A range that does not wrap grows by plain min/max.
                	  if (bounds.λ1 >= bounds.λ0) {
                		  if (λ < bounds.λ0) bounds.λ0 = λ;
                		  if (λ > bounds.λ1) bounds.λ1 = λ;
                	  } else {
                		  if (λ > bounds.λ_) {
                			  if (bounds.angle(bounds.λ0, λ) > bounds.angle(bounds.λ0, bounds.λ1)) bounds.λ1 = λ;
                		  } else {
                			  if (bounds.angle(λ, bounds.λ1) > bounds.angle(bounds.λ0, bounds.λ1)) bounds.λ0 = λ;
                		  }
                	  }
                  }
		        } else {
		        	// A line's first vertex starts its range the same way a lone point does.
		        	bounds.point.handle(λ, φ, Double.NaN);
		        }
		        bounds.p0 = p;
		        bounds.λ_= λ;
			}
        };
        
        lineStart = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
		        bounds.boundsStreamListener.setPointDelegate(bounds.linePoint);
			}
        };
        
        // Copies the line's final span into its range, restores the point handler and clears p0 so
        // the next line starts fresh.
        lineEnd = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				bounds.range[0] = bounds.λ0;
				bounds.range[1] = bounds.λ1;
				bounds.boundsStreamListener.setPointDelegate(bounds.point);
				bounds.p0 = null;
			}
        };
        
        ringPoint = new DelegatingStreamListener.StreamPointStateHandler() {
			@Override
			public void handle(double λ, double φ, double unusedAltitude) {
        		if (bounds.p0 != null) {
        			double δλ = λ - bounds.λ_;
        			// A step larger than 180 degrees is adjusted by a full turn, in the sign of
        			// δλ, before it is summed.
        			bounds.dλSum += Math.abs(δλ) > 180 ? δλ + (δλ > 0 ? 360 : -360) : δλ;
        		} else {
        			bounds.λ__ = λ;
        			bounds.φ__ = φ;
        		}
        		// Each ring vertex also goes to the area listener and through linePoint, so ring
        		// edges widen the bounds the same way line segments do.
        		bounds.areaStreamListener.point(λ, φ, Double.NaN);
        		bounds.linePoint.handle(λ, φ, Double.NaN);
			}
        };
        
        ringStart = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				bounds.areaStreamListener.lineStart();
			}
        };
        
        ringEnd = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
				// Replays the ring's first vertex so the closing edge is counted in dλSum, in the
				// area and in the bounds.
				bounds.ringPoint.handle(bounds.λ__, bounds.φ__, Double.NaN);
		        bounds.areaStreamListener.lineEnd();
		        // A ring whose longitude steps don't cancel encircles a pole, so it spans every
		        // longitude from -180 to 180.
		        if (Math.abs(bounds.dλSum) > 1e-06) bounds.λ0 = -(bounds.λ1 = 180);
				bounds.range[0] = bounds.λ0;
				bounds.range[1] = bounds.λ1;
				bounds.p0 = null;
			}
        };
        
        polygonStart = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
        		bounds.boundsStreamListener.setPointDelegate(bounds.ringPoint);
        		bounds.boundsStreamListener.setLineStartDelegate(bounds.ringStart);
        		bounds.boundsStreamListener.setLineEndDelegate(bounds.ringEnd);
        		// dλSum is reset per polygon, not per ring, so every ring of one polygon adds to
        		// the total checked in polygonEnd.
        		bounds.dλSum = 0;
				bounds.areaStreamListener.polygonStart();
			}
        };
        
        polygonEnd = new DelegatingStreamListener.StreamStateHandler() {
			@Override
			public void handle() {
        		bounds.areaStreamListener.polygonEnd();
        		bounds.boundsStreamListener.setPointDelegate(bounds.point);
        		bounds.boundsStreamListener.setLineStartDelegate(bounds.lineStart);
        		bounds.boundsStreamListener.setLineEndDelegate(bounds.lineEnd);
        		// A negative area ring sum makes the bounds the whole sphere; otherwise a positive
        		// or negative dλSum pushes the north or south bound to the pole.
        		if (bounds.sphericalArea.getAreaRingSum().valueOf() < 0) {
        			bounds.λ0 = -(bounds.λ1 = 180);
        			bounds.φ0 = -(bounds.φ1 = 90);
        		} else if (bounds.dλSum > 1e-06) {
					bounds.φ1 = 90;
				} else if (bounds.dλSum < -1e-06) {
					bounds.φ0 = -90;
				}
				bounds.range[0] = bounds.λ0;
				bounds.range[1] = bounds.λ1;
			}
        };
        
		boundsStreamListener.setPointDelegate(point);
		boundsStreamListener.setLineStartDelegate(lineStart);
		boundsStreamListener.setLineEndDelegate(lineEnd);
		boundsStreamListener.setPolygonStartDelegate(polygonStart);
		boundsStreamListener.setPolygonEndDelegate(polygonEnd);		
	}

    private boolean withinRange(double x, double[] range) {
    	return range[0] <= range[1] ? range[0] <= x && x <= range[1] : x < range[0] || range[1] < x;
    }
    
    /**
     * Eastward distance from λ0 to λ1 in degrees, adding 360 when the difference is negative; e.g.
     * angle(170, -170) = -340 + 360 = 20.
     */
    private double angle(double λ0, double λ1) {
    	return (λ1 -= λ0) < 0 ? λ1 + 360 : λ1;
    }
    
    public double[][] calculateBounds(final JSONObject object) {
		// Empty bounds start with the minimum at +∞ and the maximum at -∞, so the first coordinate
		// sets them; because every call resets this state, the instance can be reused.
		φ0 = λ0 = Double.POSITIVE_INFINITY;
		φ1 = λ1 = -Double.POSITIVE_INFINITY;
		ranges = new ArrayList<double[]>();
		Geo.INSTANCE.stream(object, boundsStreamListener);
		
        // Find the largest gap between disjoint ranges
		
		int len = ranges.size();
		if (len > 0) {
            // Sorted by west edge, each range either folds into the current merged range rangeA,
            // extending whichever end increases rangeA's eastward span, or starts a new merged
            // range.
            Collections.sort(ranges, rangeComparator);
			double[] rangeA = ranges.get(0), rangeB;
            List<double[]> merged = new ArrayList<double[]>();
            merged.add(rangeA);

            for (int i = 1; i < len; ++i) {
              rangeB = ranges.get(i);
              if (withinRange(rangeB[0], rangeA) || withinRange(rangeB[1], rangeA)) {
                if (angle(rangeA[0], rangeB[1]) > angle(rangeA[0], rangeA[1])) rangeA[1] = rangeB[1];
                if (angle(rangeB[0], rangeA[1]) > angle(rangeA[0], rangeA[1])) rangeA[0] = rangeB[0];
              } else {
                merged.add(rangeA = rangeB);
              }
            }

            double bestRangeAngle = Double.NEGATIVE_INFINITY, rangeAngle;
            // rangeA starts as the last merged range, so the first gap measured wraps from its
            // east end to the first range's west end; with merged [10, 20] and [30, 40] the gaps
            // are 330 and 10, so λ0 = 10 and λ1 = 40.
            for (int i = 0, n = merged.size() - 1; i <= n; rangeA = rangeB) {
              rangeB = merged.get(i++);
              if ((rangeAngle = angle(rangeA[1], rangeB[0])) > bestRangeAngle) {
                bestRangeAngle = rangeAngle;
                λ0 = rangeB[0];
                λ1 = rangeA[1];
              }
            }
		}
      
      // Drops per-call state; the next stream's first point creates a new range.
      ranges = null;
      range = null;

      return φ0 == Double.POSITIVE_INFINITY || λ0 == Double.POSITIVE_INFINITY ? NULL_BOUNDS : new double[][]{new double[] {λ0, φ0}, new double[] {λ1, φ1}};
    }
}
