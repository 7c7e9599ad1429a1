package com.ibm.vida.rave.core.internal.math;

/**
 * 
 * Class representing a floating point adder which accumulates values with a compensation term
 * to reduce the loss of precision.
 * 
 */
public class Adder {
	
	private double s = 0;
	private double t = 0;
	
	/**
	 * Construct a new Adder, starting at zero.
	 */
	public Adder() {
	}
	
	/**
	 * Add a value to the Adder.
	 * 
	 * @param y the value to add
	 */
	public void add(double y) {
	    // y and the carried error t are summed exactly: s_temp is the rounded sum and t_temp its
	    // rounding error.
	    final double s_temp = y + t;
        final double bv = s_temp - y;
        final double av = s_temp - bv;
        final double t_temp = y - av + (t - bv);
	    
	    // A second exact sum folds s_temp into s and leaves this step's rounding error in t.
	    final double s_temp2 = s;
	    final double x = s = s_temp + s_temp2;
	    final double bv2 = x - s_temp;
	    final double av2 = x - bv2;
	    t = s_temp - av2 + (s_temp2 - bv2);
	    // If the sum cancels to exactly zero, the leftover error becomes the new sum.
	    if (s != 0) {
	    	t+= t_temp;
	    }
	    else {
	    	s=t_temp;
	    }
	}
	
	/**
	 * Reset the Adder so that it is back to zero.
	 */
	public void reset()  {
		t = 0;
		s = 0;
	}
	
	/**
	 * Return the current sum as a double.  Note that if subsequent values are added, the Adder will continue
	 * to calculate the sum (including the compensation term). 
	 * 
	 * @return the current sum 
	 */
	public double valueOf() {
		// Returns s only; the pending compensation in t is not added.
		return s;
	}
	

}
