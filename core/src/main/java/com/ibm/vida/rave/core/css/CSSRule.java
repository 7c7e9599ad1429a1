package com.ibm.vida.rave.core.css;

public abstract class CSSRule {

    protected String cssText;
    
    /**
     * A getter to return this rule's type.
     * @return A number representing the type of this rule.
     */
    public abstract int getType();
    
    /**
     * A getter to return the text the represents this CSS rule.
     * @return A String containing this CSS rule's text.
     */
    public final String getCssText() {
        return cssText;
    }
    
}
