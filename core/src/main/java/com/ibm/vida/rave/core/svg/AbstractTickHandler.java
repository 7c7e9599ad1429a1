package com.ibm.vida.rave.core.svg;

import com.ibm.vida.rave.core.selector.RunFunction;

/**
 * A handler that an {@link Axis} runs on its tick selection (args[0]) once the ticks are drawn, to
 * style or lay out the tick lines and labels.
 */
public abstract class AbstractTickHandler implements RunFunction<Object> {
}
