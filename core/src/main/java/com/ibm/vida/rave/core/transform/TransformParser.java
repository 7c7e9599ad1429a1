/*
 * Parses a CSS transform string with CSSTransformParser and decomposes the resulting matrix into a
 * Transform.
 */
package com.ibm.vida.rave.core.transform;

import com.ibm.vida.rave.core.internal.css.CSSTransformParser;

public final class TransformParser {
    public static Transform create(final String transform) {
    	return new Transform(CSSTransformParser.parse(transform));
    }
}
