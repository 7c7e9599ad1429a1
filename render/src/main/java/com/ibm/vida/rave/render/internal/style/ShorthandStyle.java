/*
 * Contract for shorthand styles that expose their parts as values looked up by key.
 */
package com.ibm.vida.rave.render.internal.style;

import java.util.List;

public abstract class ShorthandStyle {

    public abstract List<String> getKeys();

    public abstract Object getValue(String key);

}
