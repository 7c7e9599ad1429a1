package com.ibm.vida.rave.core.css;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;

/**
 * Base for a style rule that holds its selector text, its declaration block and links to the
 * sheets that own it. Subclasses fill the protected fields, and callers read them through final
 * getters.
 */
public abstract class CSSStyleRule extends CSSRule {
    protected String selectorText;
    protected CSSStyleDeclaration style;
    @SwiftWeak
    protected CSSStyleSheet parentStyleSheet;
    @SwiftWeak
    protected CSSStyleSheet parentRule;

    public final String getSelectorText() {
        return selectorText;
    }

    public final CSSStyleDeclaration getStyle() {
        return style;
    }

    public final CSSStyleSheet getParentStyleSheet() {
        return parentStyleSheet;
    }

    public final CSSStyleSheet getParentRule() {
        return parentRule;
    }

}
