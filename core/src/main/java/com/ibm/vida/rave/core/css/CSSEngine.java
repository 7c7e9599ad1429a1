package com.ibm.vida.rave.core.css;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.List;

/**
 * Contract for an engine that parses CSS text into style sheets and keeps a collection of imported
 * sheets that can be listed, or removed singly or all together.
 */
public interface CSSEngine {
    public CSSStyleSheet importCSS(String cssText);
    
    public boolean importStyleSheets(List<CSSStyleSheet> style);

    public boolean importStyleSheet(CSSStyleSheet style);
    
    public ArrayEx<CSSStyleSheet> styleSheets();
    
    public boolean removeStyleSheet(CSSStyleSheet style);
    
    public void removeAllStyleSheets();

}
