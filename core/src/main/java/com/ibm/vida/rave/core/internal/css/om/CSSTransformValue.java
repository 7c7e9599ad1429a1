package com.ibm.vida.rave.core.internal.css.om;

/**
 * A transform function, such as translate(10,20): its name and its arguments.
 */
public class CSSTransformValue extends CSSValueList {

	/**
	 * Lower-case names. A name's position plus one is the type number that determineType returns.
	 */
	private static final String[] TYPES = { "translate", "translatex", "translatey", "rotate", "scale", "scalex", "scaley",
			"skew", "skewx", "skewy", "matrix" };

	public CSSTransformValue(String name) {
		super(name);
	}

	/**
	 * Returns the type of a transform function: 1 translate, 2 translateX, 3 translateY, 4 rotate, 5 scale, 6 scaleX,
	 * 7 scaleY, 8 skew, 9 skewX, 10 skewY, 11 matrix, 0 for an unknown function.
	 */
	public static int determineType(String operator) {
		if (operator != null) {
			String op = operator.trim().toLowerCase();
			for (int i = 0; i < TYPES.length; i++) {
				if (TYPES[i].equals(op)) {
					return i + 1;
				}
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		// Example: translate with items 10 and 20 prints "translate(10,20)". Every space is
		// replaced, including any inside an item.
		return name + "(" + super.toString().replace(' ', ',') + ")";
	}
}
