/*
 * Reads four padding lengths from fixed visualization property keys. It converts each one to
 * pixels against a caller-supplied extent, or writes all four as one CSS padding declaration. A
 * side with no value counts as zero.
 */
package com.ibm.vida.vizbundles.common.groupproperties;

import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;

public class PaddingProperty {
	private final IRSValueProperty<Length> left;
	private final IRSValueProperty<Length> right;
	private final IRSValueProperty<Length> top;
	private final IRSValueProperty<Length> bottom;
	
	public PaddingProperty(IRSProperties props){
		left = props.getLength("visualization.padding.left");
		right = props.getLength("visualization.padding.right");
		top = props.getLength("visualization.padding.top");
		bottom = props.getLength("visualization.padding.bottom");
	}
	
	/**
	 * Left and right resolve against the width, and top and bottom against the height, so a
	 * relative length scales with that extent.
	 */
	public double left(double width){
		return lengthToPx(left.getValue(), width);
	}
	
	public double right(double width){
		return lengthToPx(right.getValue(), width);
	}
	
	public double top(double height){
		return lengthToPx(top.getValue(), height);
	}
	
	public double bottom(double height){
		return lengthToPx(bottom.getValue(), height);
	}
	
	public String toCssString(){
		Length top = this.top.getValue();
		Length right = this.right.getValue();
		Length left = this.left.getValue();
		Length bottom = this.bottom.getValue();
		
		// Any side whose value is null prints as 0. The declaration runs top, right, bottom, left,
		// with no semicolon after the last entry.
		return "padding-top: " + (top == null ? "0" : top.toString()) + "; padding-right: " + (right == null ? "0" : right.toString()) + 
				"; padding-bottom: " + (bottom == null ? "0" : bottom.toString()) + "; padding-left: " + (left == null ? "0" : left.toString());
	}
	
	/**
	 * A null length yields 0 pixels. Otherwise Length.calculatePx converts it against the extent,
	 * with 10 passed as its second argument.
	 */
	double lengthToPx(Length value, double extent){
		if (value == null)
			return 0;
		else
			return value.calculatePx(extent, 10);
	}
}
