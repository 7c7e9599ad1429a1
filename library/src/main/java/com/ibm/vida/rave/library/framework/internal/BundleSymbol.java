/*
 * Builds the SVG path "d" string for a symbol: rectangle and left or right triangle types are
 * drawn here, and any other type falls back to the wrapped Symbol's own path. The type and size
 * accessors forward to that same Symbol, so whatever is set through them is what getValue reads
 * back for each datum.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;

/**
 * An object whose instances represent symbolic shapes 
 */
public class BundleSymbol implements ValueFunction<Object, String>
{

	private final Symbol _symbol = Rave.svg.symbol();

	private static final double SQRT3 = Math.sqrt(3);
	
	/**
	 * 
	 * Produces SVG path item d attribute 
	 */
	public /*override*/ String getValue(Object context, Object d, int index, int $id)
	{
		// The type function's result is cast, so it must yield a String or null; a null type
		// matches no branch and goes to the wrapped symbol.
		String type = (String) _symbol.type().getValue(context,d,index,$id);
		
		if ("rectangle".equals(type) || "horizontal-rectangle".equals(type)) {
			double size = ObjectConverter.toDouble (_symbol.size().getValue(context,d,index,$id));
			// Size is taken as area: with h = sqrt(size/2)/2 and w = 2h the path spans 2w by 2h,
			// e.g. size 32 gives h 2, w 4 and an 8 by 4 box of area 32.
			double h = Math.sqrt(size / 2) / 2;
			double w = 2*h;
			return "M" + (-w) + "," + (-h) + "H" + (w) + "V" + h
				+"H" + (-w)
				+ "Z";
		}
		else if ("vertical-rectangle".equals(type)) {
			double size = ObjectConverter.toDouble (_symbol.size().getValue(context,d,index,$id));
			// Same area as the horizontal case, with the sides swapped so the box is twice as tall
			// as it is wide.
			double w = Math.sqrt(size / 2) / 2;
			double h = 2*w;
			return "M" + (-w) + "," + (-h) + "H" + (w) + "V" + h
				+"H" + (-w)
				+ "Z";
		}
		else if ("triangle-left".equals(type) || "triangle-right".equals(type)) {
			double size = ObjectConverter.toDouble (_symbol.size().getValue(context,d,index,$id)); //surface
			// For size √3, r is 1, so the apex sits at (-√3/2, 0) and the base runs from (√3/2,
			// -1) to (√3/2, 1), giving a left-pointing triangle.
			double r = Math.sqrt(size / SQRT3);
			double pw = r * SQRT3 / 2;
			double ph = r;
			if ("triangle-right".equals(type)) {
				// Negating both offsets mirrors the triangle through the origin, moving the apex
				// to the right while the base stays symmetric.
				pw=-pw; ph=-ph;
			}
			return "M" + (-pw) + ",0" + "L" + (pw) + "," + (-ph)
				+ " " + pw + "," + (ph) + "Z";
		}
		else return _symbol.getValue(context,d,index,$id);
	}
	
	
	//Proxy to the underlying Symbol
	public final ValueFunction<Object,String> type () {
		return _symbol.type();
	}
	public final BundleSymbol type(ValueFunction<Object, String> type) {
		_symbol.type(type);
		return this;
	}

	public final BundleSymbol type(String type) 
	{
		_symbol.type(type);
		return this;
	}
	public final ValueFunction<Object,? extends Number> size ()
	{
		return _symbol.size();
	}
	  
	public BundleSymbol size(ValueFunction<Object,? extends Number> size)
	{
		_symbol.size(size);
		return this;
	}
	  
	public BundleSymbol size(double size)
	{
		_symbol.size(size);
		return this;
	}

}
