package com.ibm.vida.rave.core.css;

import java.util.List;

public abstract class CSSStyleSheet {
    protected List<CSSStyleRule> cssRules;

    /**
     * When implemented, gets the type of the CSSStyleSheet.
     * 
     * @return A number representing the type of this style sheet.
     */
    public abstract int getType();

    /**
     * Returns a List of CSSStyleRule objects that are in the style sheet defined by this class implementation.
     * 
     * @return A List containing the CSSStyleRule's for this style sheet.
     */
    public final List<CSSStyleRule> getCssRules() {
        // This returns the live list, so changes a caller makes to it change the sheet's rules.
        return cssRules;
    }
}
