package com.ibm.vida.rave.core.svg;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.geom.PolygonUtil;
import com.ibm.vida.rave.core.internal.math.Trigonometry;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * The basic arc value function for generating arc paths in the rave.svg package
 */
public class Arc implements ValueFunction<Object, String> {
	
	private static ValueFunction<Object, ? extends Number> INNER_RADIUS = new ValueFunction<Object, Number>() {
		@Override public Number getValue( Object context, Object data, int index, int groupIndex ) {
			// The default accessors require data to be an ArcData; anything else throws
			// ClassCastException.
			return ( (ArcData) data ).innerRadius;
		}
	};
	
	private static ValueFunction<Object, ? extends Number> OUTER_RADIUS = new ValueFunction<Object, Number>() {
		@Override public Number getValue( Object context, Object data, int index, int groupIndex ) {
			return ( (ArcData) data ).outerRadius;
		}
	};
	
	static ValueFunction<Object, ? extends Number> START_ANGLE = new ValueFunction<Object, Double>() {
		@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
			return ( (ArcData) data ).startAngle;
		}
	};
	
	static ValueFunction<Object, ? extends Number> END_ANGLE = new ValueFunction<Object, Double>() {
		@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
			return ( (ArcData) data ).endAngle;
		}
	};
	
	/**
	 * A default of 0 keeps the rounded-corner branch off, since it needs rc above 0.001.
	 */
	static ValueFunction<Object, ? extends Number> CORNER_RADIUS = new ValueFunction<Object, Double>() {
		@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
			return 0.0;
		}
	};
	
	static ValueFunction<Object, ? extends Number> PAD_ANGLE = new ValueFunction<Object, Double>() {
		@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
			// Null data yields null here rather than failing the cast.
			if ( data == null ) {
				return null;
			}
			return ( (ArcData) data ).padAngle;
		}
	};
	
	/**
	 * getValue compares the function against this instance, not the value it returns. Only the
	 * default one selects sqrt(r0² + r1²); a custom function returning "auto" does not.
	 */
	static ValueFunction<Object, Object> PAD_RADIUS = new ValueFunction<Object, Object>() {
		@Override public Object getValue( Object context, Object data, int index, int groupIndex ) {
			return "auto";
		}
	};
	
	private ValueFunction<Object, ? extends Number> _innerRadius = INNER_RADIUS;
	private ValueFunction<Object, ? extends Number> _cornerRadius = CORNER_RADIUS;
	private ValueFunction<Object, ? extends Number> _outerRadius = OUTER_RADIUS;
	private ValueFunction<Object, ? extends Number> _startAngle = START_ANGLE;
	private ValueFunction<Object, ? extends Number> _endAngle = END_ANGLE;
	private ValueFunction<Object, ? extends Number> _arcPadAngle = PAD_ANGLE;
	private ValueFunction<Object, Object> _padRadius = PAD_RADIUS;
    
	/**
	 * Just under 2π, because an SVG arc whose end points coincide draws nothing. Spans at or above
	 * this are drawn as two half circles.
	 */
	static final double svg_arcMax = 2*Math.PI - 1e-6;
	
	// SVG arc value function
	public String getValue( Object context,
			                Object data,
			                int index, 
			                int groupIndex ) {
	
		double r0, r1, a0, a1;
		int large0 = 0, large1 = 0, swp = 0, cr;
		double aDel, df, rc, rp;
		double ap = 0, p0 = 0, p1 = 0, 
			   x0 = 0, y0 = 0, x1 = Double.NaN, y1 = Double.NaN, x2 = 0, y2 = 0, x3 = Double.NaN, y3 = Double.NaN;
		String s;
		double[][] t12, t30, t21, t03;
		
		/**
		 * for convenience, get the radii and angles needed for the computation
		 */

		r0 = Math.max( 0, ObjectConverter.toDouble( _innerRadius.getValue( context, data, index, groupIndex ) ) );
		r1 = Math.max( 0, ObjectConverter.toDouble( _outerRadius.getValue( context, data, index, groupIndex ) ) );
		// Angle 0 lies at 12 o'clock; subtracting π/2 moves it onto the x axis that cos and sin
		// use.
		a0 = ObjectConverter.asDouble( _startAngle.getValue( context, data, index, groupIndex ) ) - Math.PI/2;
		a1 = ObjectConverter.asDouble( _endAngle.getValue( context, data, index, groupIndex ) ) - Math.PI/2;
		aDel = Math.abs( a1 - a0 );
		// The sweep flag is 1 when the angle increases.
		swp = a0 > a1 ? 0 : 1;

		// if the r0 value was bigger, swap the values
		if ( r1 < r0 ) {
			// From here on r1 is the outer radius.
			df = r1; r1 = r0; r0 = df;
		}
		
	    // make sure we don't make more than a full circle.
	    if ( aDel >= svg_arcMax ) {
	    	// circle segment may need a hole in the middle
	    	return circleSegment( r1, swp ) + (( r0 != 0 ) && ( r0 != 0 ) ? circleSegment( r0, 1 - swp ) : "")+"Z";
	    }
	    
	    // Try to handle pad angles and figure out where the paths need to be located
	    ap = ObjectConverter.toDouble( _arcPadAngle.getValue( context, data, index, groupIndex ) );
	    
	    // A zero pad angle means no padding.
	    if ( ObjectConverter.toBoolean( ap ) ) {
	    	// Half of the pad is taken from each end of the arc.
	    	ap = ap/2;
	    	// The default pad radius is sqrt(r0² + r1²); r0 = 3, r1 = 4 gives 5.
	    	rp = ObjectConverter.toDouble( (( _padRadius == PAD_RADIUS ) ? Math.sqrt( r0*r0 + r1*r1 ) : 
        	    				  				(ObjectConverter.toDouble( _padRadius.getValue( context, data, index, groupIndex ) ))));
	    	if ( r1 != 0 ) {
	    		 // Angular offset at the outer ring, so that the linear gap rp·sin(ap) comes out
	    		 // the same on both rings.
	    		 p1 = Trigonometry.asin( rp/r1 * Math.sin( ap ) );
	    	}
	    	
	    	if ( r0 != 0 ) {
	    		p0 = Trigonometry.asin( rp/r0 * Math.sin( ap ) );
	    	}
	    	
	    	// When the angles decrease, the offsets must point the other way to stay inside the
	    	// arc.
	    	if ( swp == 0 ) {
	    		p1 *= -1;
	    		p0 *= -1;
	    	}
	    }
	    else {
	    	ap = p0 = p1 = 0;
	    }
	    
	    if ( ObjectConverter.toBoolean( r1 ) ) {
	    	// outer start and end points
	    	x0 = r1 * Math.cos( a0 + p1 );
	    	y0 = r1 * Math.sin( a0 + p1 );
	    	x1 = r1 * Math.cos( a1 - p1 );
	    	y1 = r1 * Math.sin( a1 - p1 );
	    	
	    	// angle span
	    	large1 = Math.abs( a1 - a0 - 2*p1 ) <= Math.PI ? 0 : 1;
	    	// if the we would pad past the center of the circle
	    	if ( ( p1 != 0 ) && ( arcSweep( x0, y0, x1, y1 ) == (swp^large1) ) ) {
	    		// collapse to the single point at the mid angle
	    		df = (a0 + a1) / 2;
	    		x0 = r1 * Math.cos(df);
	    		y0 = r1 * Math.sin(df);
	    		// NaN marks the outer arc as collapsed to one point; later steps test x1 to skip
	    		// the arc command.
	    		y1 = x1 = Double.NaN;
	    	}
	    }
	    else {
	    	// With no outer radius, the outer edge is the centre.
	    	x0 = y0 = 0;
	    }
	    
	    // if we have an inner radius
	    if ( ObjectConverter.toBoolean( r0 ) ) {
	    	x2 = r0 * Math.cos(a1 - p0);
	    	y2 = r0 * Math.sin(a1 - p0);
	    	x3 = r0 * Math.cos(a0 + p0);
	    	y3 = r0 * Math.sin(a0 + p0);
	    	
	    	// angle span
	    	large0 = Math.abs( a0 - a1 + 2*p0 ) <= Math.PI ? 0 : 1;
	    	// if we would pad past the center of the circle
	    	if ( ( ObjectConverter.toBoolean( p0 ) ) && ( arcSweep( x2, y2, x3, y3 ) == (1-swp^large0 ) ) ) {
	    		df=(a0+a1)/2;
	    		x2 = r0 * Math.cos( df );
	    		y2 = r0 * Math.sin( df );
	    		// NaN marks the inner arc as collapsed; later steps test x3.
	    		y3 = x3 = Double.NaN;
	    	}
	    }
	    else {
	    	// With no inner radius, the path runs to the centre, giving a pie slice.
	    	x2 = y2 = 0;
	    }
	    
	    // Corners are rounded only for a non-zero span, and rc is capped at half the ring
	    // thickness. r0 = 10, r1 = 30 and a corner radius of 15 give rc = 10.
	    if (( aDel > 0.000001) && ( ( rc = Math.min( Math.abs(r1 - r0) / 2, (ObjectConverter.toDouble( _cornerRadius.getValue( context, data, index, groupIndex ) ) ) ) ) > 0.001 ) ) {
			// Sweep flag shared by all the corner arcs.
			cr = (r0 < r1^ObjectConverter.toBoolean( swp ) != false) ? 0 : 1;
	    	double rc1 = rc, rc0 = rc;
	    	// For spans under π, the corner radii are limited so the corners fit inside the wedge.
	    	// oc is where the two edges meet, or the collapsed point.
	    	if (aDel + 1e-6 < Math.PI) {
	    		List<? extends Number> oc = Double.isNaN( x3 ) ? new ArrayEx<>( new Double[]{ x2, y2 } ) : 
	    													(( Double.isNaN( x1 ) ) ? new ArrayEx<>( new Double[]{ x0, y0 } ) : 
	    																				PolygonUtil.polygonIntersect( new ArrayEx<>( new Double[]{ x0, y0 } ), 
	    																															new ArrayEx<>( new Double[]{ x3, y3 } ), 
	    																															new ArrayEx<>( new Double[]{ x1, y1 } ), 
	    																															new ArrayEx<>( new Double[]{ x2, y2 } ) ) );
	    		double ax = x0 - oc.get(0).doubleValue(), ay = y0 - oc.get(1).doubleValue();
	    		// The vertex lies on the outer start point, so half of that point is used instead
	    		// to keep the angle defined.
	    		if ( Math.abs( ax ) < 1e-6 && Math.abs( ay ) < 1e-6 ) {
	    			ax = x0 * .5;
	    			ay = y0 * .5;
	    		}
	    		double bx = x1 - oc.get(0).doubleValue(), by = y1 - oc.get(1).doubleValue();
	    		// kc = 1 / sin(θ / 2), where θ is the angle between the two edges at oc.
	    		double kc = 1/Math.sin( Math.acos( Math.min(1, Math.max(-1, ((ax*bx+ay*by)/(Math.sqrt(ax*ax+ay*ay)*Math.sqrt(bx*bx+by*by))))) ) / 2);
	    		double lc = Math.sqrt(oc.get(0).doubleValue()*oc.get(0).doubleValue()+oc.get(1).doubleValue()*oc.get(1).doubleValue());

	    		rc0 = Math.min( rc, (r0 - lc)/(kc - 1));
	    		rc1 = Math.min( rc, (r1 - lc)/(kc + 1));
	    	}

	    	// outer ring
	    	s = "";
	    	if ( !Double.isNaN( x1 ) ) {
	    		t12 = svg_arcCornerTangents( new double[]{ x1, y1 }, new double[]{ x2, y2 }, r1, rc1, swp );
	    		t30 = svg_arcCornerTangents( Double.isNaN( x3 ) ? new double[]{ x2, y2 } : new double[]{ x3, y3 }, new double[]{ x0, y0 }, r1, rc1, swp );
	    		// With the full corner radius the path is a corner arc, then the outer arc, then a
	    		// corner arc. Otherwise a single corner arc bridges the two edges.
	    		if ( rc == rc1 ) {
	    			s += "M"+(t30[0][0])+","+t30[0][1] + "A"+rc1+","+rc1+" 0 0,"+cr+" "+t30[1][0]+","+t30[1][1] + 
	    				 "A"+r1+","+r1+" 0 "+ (1-swp^arcSweep(t30[1][0],t30[1][1],t12[1][0],t12[1][1])) +","+swp+" "+t12[1][0]+","+t12[1][1] + 
	    				 "A"+rc1+","+rc1+" 0 0,"+cr+" "+t12[0][0]+","+t12[0][1];
	    		}
	    		else {
	    			s += "M"+t30[0][0]+","+t30[0][1] + "A"+rc1+","+rc1+" 0 1,"+cr+" "+t12[0][0]+","+t12[0][1];
	    		}
	    	}
	    	else {
	    		s += "M"+x0+","+y0;
	    	}
	    	// inner ring
	    	if ( !Double.isNaN( x3 ) )  {
	    		// The negative rc puts the corner circle outside the inner ring.
	    		t21 = svg_arcCornerTangents( new double[]{ x2, y2 }, Double.isNaN( x1 ) ? new double[]{ x0, y0 } : new double[]{ x1, y1 }, r0, -rc0, swp );
	    		t03 = svg_arcCornerTangents(  new double[]{ x0, y0 }, new double[]{ x3, y3 }, r0, -rc0, swp );
	    		
	    		if (Double.isNaN( t21[0][0] ) || Double.isNaN( t21[0][1] )) {
	    			a1 = 0;
	    		}
	    		if (rc == rc0) {
		    		s += "L"+t21[0][0]+","+t21[0][1] + "A"+rc0+","+rc0+" 0 0,"+cr+" "+t21[1][0]+","+t21[1][1] +
		    			 "A"+r0+","+r0+" 0 "+(swp^(arcSweep(t21[1][0],t21[1][1],t03[1][0],t03[1][1])))+","+(1-swp)+" "+t03[1][0]+","+t03[1][1] + 
		    			 "A"+rc0+","+rc0+" 0 0,"+cr+" "+t03[0][0]+","+t03[0][1];
		    	}
		    	else {
		    		s += "L"+t21[0][0]+","+t21[0][1] + 
		    			 "A"+rc0+","+rc0+" 0 0,"+cr+" "+t03[0][0]+","+t03[0][1];
		    	}
	    	}
	    	else {
	    		s += "L"+x2+","+y2;
	    	}
	    }
	    /* no corner tangents */
	    else {
	    	// Sharp corners: the outer arc, a line to the inner end, then the inner arc back the
	    	// other way.
	    	s = "M"+x0+","+y0;
	    	if ( !Double.isNaN( x1 ) )  {
	    		s += "A"+r1+","+r1+" 0 "+large1+","+swp+" "+x1+","+y1;
	    	}
	    	s += "L"+x2+","+y2;
	    	if ( !Double.isNaN( x3 ) ) {
	    		s += "A"+r0+","+r0+" 0 "+large0+","+(1-swp)+" "+x3+","+y3;
	    	}
	    }
			    
	    // Closes from the inner end back to the outer start.
	    s += "Z";
	    
	    return s;		
	}
	    
	/**
	 * Creates an svg path string for a full circle of the given radius.
	 */
	private static String circleSegment(double r1, int swp) {
	    // Two half circles are needed because one SVG arc cannot join coincident points. r1 = 5
	    // and swp = 1 give "M0,5A5,5 0 1,1 0,-5A5,5 0 1,1 0,5".
	    return "M0,"+r1+"A"+r1+","+r1+" 0 1,"+swp+" 0,"+(-r1)+"A"+r1+","+r1+" 0 1,"+swp+" 0,"+r1;
	}

	/**
	 * Non-SVG inner radius function for this arc
	 * @param innerRadiusFn function for getting the inner radius
	 */
	public Arc innerRadius( ValueFunction<Object, ? extends Number> innerRadiusFn ) {
		_innerRadius = innerRadiusFn;
		return this;
	}

	/**
	 * Non-SVG inner radius value for this arc
	 * @param value the value to use for the inner radius of the arc
	 */
	public Arc innerRadius( double value ) {
		_innerRadius = new ValueFunction<Object, Double>() {
			@Override public Double getValue( Object context, Object data, int index, int groupIndex )  {
				return value;
			}
		};
		return this;
	}
	
	/**
	 * Non-SVG inner radius used for this arc. The value will either be a custom value
	 * supplied to the 'innerRadius' method or the default value that this object was
	 * initialized with.
	 */
	public ValueFunction<Object, ? extends Number> innerRadius() {
		return _innerRadius;
	}
	
	/**
	 * Non-SVG outer radius function for this arc
	 * @param outerRadiusFn value function to supply
	 */
	public Arc outerRadius( ValueFunction<Object, ? extends Number> outerRadiusFn ) {
		_outerRadius = outerRadiusFn;
		return this;
	}
	
	/**
	 * Non-SVG outer radius for this arc
	 * @param value the double to use as the outer radius value
	 */
	public Arc outerRadius( double value ) {
		_outerRadius = new ValueFunction<Object, Double>() {
			@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
				return value;
			}
		};
		return this;
	}
	
	/**
	 * Non-SVG outer radius used for this arc. The value will either be a custom value
	 * supplied to the 'outerRadius' method or the default value that this object was
	 * initialized with.
	 */
	public ValueFunction<Object, ? extends Number> outerRadius() {
		return _outerRadius;
	}
	
	/**
	 * Non-SVG start angle function for this arc
	 * @param startAngleFn function to use as value function
	 */
	public Arc startAngle( ValueFunction<Object, ? extends Number> startAngleFn ) {
		_startAngle = startAngleFn;
		return this;
	}
	
	/**
	 * Non-SVG start angle for this arc
	 * @param value double value to use for all start angle values
	 */
	public Arc startAngle( double value ) {
		_startAngle = new ValueFunction<Object, Double>() {
			@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
				return value;
			}
		};
		return this;
	}
	
	/**
	 * Non-SVG start angle used for this arc. The value will either be a custom value
	 * supplied to the 'startAngle' method or the default value that this object was
	 * initialized with.
	 */
	public ValueFunction<Object, ? extends Number> startAngle() {
		return _startAngle;
	}
	
	/**
	 * Non-SVG end angle function for this arc
	 * @param endAngleFn function to use as end angle value function
	 */
	public Arc endAngle( ValueFunction<Object, ? extends Number> endAngleFn ) {
		_endAngle = endAngleFn;
		return this;
	}
	
	/**
	 * Non-SVG end angle for this arc
	 * @param value use as end angle value for all data points
	 */
	public Arc endAngle( double value ) {
		_endAngle = new ValueFunction<Object, Double>() {
			@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
				return value;
			}
		};
		return this;
	}
	
	/**
	 * Non-SVG end angle used for this arc. The value will either be a custom value
	 * supplied to the 'endAngle' method or the default value that this object was
	 * initialized with.
	 */
	public ValueFunction<Object, ? extends Number> endAngle() {
		return _endAngle;
	}
	
	/**
	 * Non-SVG pad angle function for this arc
	 * @param padAngleFn function to use as pad angle value function
	 */
	public Arc padAngle( ValueFunction<Object, ? extends Number> padAngleFn ) {
		_arcPadAngle = padAngleFn;
		return this;
	}
	
	/**
	 * Non-SVG pad angle for this arc
	 * @param value double value to use as pad angle for all data points
	 */
	public Arc padAngle( double value ) {
		_arcPadAngle = new ValueFunction<Object, Double>() {
			@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
				return value;
			}
		};
		return this;
	}
	
	/**
	 * Non-SVG pad angle used for this arc. The value will either be a custom value
	 * supplied to the 'padAngle' method or the default value that this object was
	 * initialized with.
	 */
	public ValueFunction<Object, ? extends Number> padAngle() {
		return _arcPadAngle;
	}
	
	/**
	 * Non-SVG corner radius function for this arc
	 * @param cornerRadiusFn function to use as corner radius value function
	 */
	public Arc cornerRadius( ValueFunction<Object, ? extends Number> cornerRadiusFn ) {
		_cornerRadius = cornerRadiusFn;
		return this;
	}
	
	/**
	 * Non-SVG corner radius for this arc
	 * @param value use as corner radius for all data points
	 */
	public Arc cornerRadius( double value ) {
		_cornerRadius = new ValueFunction<Object, Double>() {
			@Override public Double getValue( Object context, Object data, int index, int groupIndex ) {
				return value;
			}
		};
		return this;
	}
	
	/**
	 * Non-SVG corner radius used for this arc. The value will either be a custom value
	 * supplied to the 'cornerRadius' method or the default value that this object was
	 * initialized with.
	 */
	public ValueFunction<Object, ? extends Number> cornerRadius() {
		return _cornerRadius;
	}
	
	/**
	 * Non-SVG padRadius function for this arc
	 * @param padRadiusFn function to use as pad radius value function
	 */
	public Arc padRadius( ValueFunction<Object, Object> padRadiusFn ) {
		_padRadius = padRadiusFn;
		return this;
	}
	
	/**
	 * Non-SVG padRadius for this arc
	 * @param value use as padRadius for all data points
	 */
	public Arc padRadius( double value ) {
		_padRadius = new ValueFunction<Object, Object>() {
			@Override public Object getValue( Object context, Object data, int index, int groupIndex ) {
				return value;
			}
		};
		return this;
	}
	
	/**
	 * Non-SVG pad radius used for this arc. The value will either be a custom value
	 * supplied to the 'padRadius' method or the default value that this object was
	 * initialized with.
	 */
	public ValueFunction<Object, Object> padRadius() {
		return _padRadius;
	}
	
	private static int arcSweep( double x0, double y0, double x1, double y1 ) {
		// The sign of the cross product x0·y1 − x1·y0: (1,0) then (0,1) gives 1, hence 0.
		return (( x0 - x1 ) * y0 - ( y0 - y1 ) * x0 > 0) ?  0 : 1;
	}
	
	/**
	 * Offsets the chord p0–p1 by rc, meets it with the circle of radius r1 − rc, and keeps the
	 * meeting point nearer the chord's midpoint. Returns the tangent point on the edge and the
	 * matching point on radius r1.
	 */
	private static double[][] svg_arcCornerTangents( double[] p0, double[] p1, double r1, double rc, Number swp ) {
		double x01 = p0[0] - p1[0], y01 = p0[1] - p1[1],
				lo = (swp.intValue() != 0 ? rc : -rc ) / Math.sqrt(x01 * x01 + y01 * y01),
				ox = lo * y01,
				oy = -lo * x01,
				x1 = p0[0] + ox,
				y1 = p0[1] + oy,
				x2 = p1[0] + ox,
				y2 = p1[1] + oy,
				x3 = (x1 + x2) / 2,
				y3 = (y1 + y2) / 2,
				dx = x2 - x1,
				dy = y2 - y1,
				d2 = dx * dx + dy * dy,
				r = r1 - rc,
				D1 = x1 * y2 - x2 * y1,
				d = (dy < 0 ? -1 : 1) * Math.sqrt(Math.max( 0, r * r * d2 - D1 * D1)),
				cx0 = (D1 * dy - dx * d) / d2,
				cy0 = (-D1 * dx - dy * d) / d2,
				cx1 = (D1 * dy + dx * d) / d2,
				cy1 = (-D1 * dx + dy * d) / d2,
				dx0 = cx0 - x3,
				dy0 = cy0 - y3,
				dx1 = cx1 - x3,
				dy1 = cy1 - y3;

		if (Double.isNaN( d ) || d2 < 0.000001) {
			d2 = 1;
		}
		// Pick the closest intersection to the mid-point.
		if (dx0 * dx0 + dy0 * dy0 > dx1 * dx1 + dy1 * dy1) {
			cx0 = cx1;
			cy0 = cy1;
		}

		return new double[][] { { cx0 - ox, cy0 - oy }, { cx0 * r1 / r, cy0 * r1 / r } };
	}
	
	/**
	 * Mid radius at mid angle, with this arc passed as the context. Inner 0, outer 10 and angles 0
	 * and π give (5, 0).
	 */
	public double[] centroid( Object data, int index, int groupIndex ) {
		double r = (ObjectConverter.asDouble( _innerRadius.getValue( this, data, index, groupIndex ) ) + ObjectConverter.asDouble( _outerRadius.getValue( this, data, index, groupIndex ) )) / 2;
	    double a = (ObjectConverter.asDouble( _startAngle.getValue( this, data, index, groupIndex ) ) + _endAngle.getValue( this, data, index, groupIndex ).doubleValue() ) / 2 - Math.PI/2;
	    return new double[] { Math.cos(a) * r, Math.sin(a) * r };
	}
}
