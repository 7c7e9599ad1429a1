/*
 * Keeps one engine's list of imported style sheets and mirrors each addition and single removal
 * into the shared CSSStyleSheetManager.INSTANCE. Text import goes through CSSParser and then
 * follows the same path as ready-made sheets. A sheet is added at most once per engine, and the
 * manager is updated before the local list.
 */
package com.ibm.vida.rave.core.css;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.css.CSSParser;
import com.ibm.vida.rave.core.internal.css.CSSStyleSheetManager;

import java.util.List;

public class RaveCSSEngine implements CSSEngine {

    private final ArrayEx<CSSStyleSheet> stylesheets = new ArrayEx<>();
	
	@Override
	public CSSStyleSheet importCSS(String cssText) {
	    // A null parse result and a sheet that is already imported both lead to null.
	    CSSStyleSheet sheet = CSSParser.parse(cssText);
	    if (sheet != null) {
	        return importStyleSheet(sheet) ? sheet : null;
	    }
	    return null;
	}

    @Override
    public boolean importStyleSheets(List<CSSStyleSheet> styleSheets) {
        if (styleSheets != null) {
            boolean result = true;
            for (CSSStyleSheet sheet : styleSheets) {
                // The loop keeps going after a failure, so one null or duplicate entry makes the
                // result false while the remaining sheets are still imported.
                if (!importStyleSheet(sheet)) {
                    result = false;
                }
            }
            return result;
        }
        return false;
    }
    
    @Override
    public boolean importStyleSheet(CSSStyleSheet styleSheet) {
        // The contains check rejects duplicates, so a repeat import returns false without touching
        // the manager.
        if ((styleSheet != null) && 
            !stylesheets.contains(styleSheet)) {
            CSSStyleSheetManager.INSTANCE.add(styleSheet);
            stylesheets.add(styleSheet);
            return true;
        }
        return false;
    }
    
    @Override
    public ArrayEx<CSSStyleSheet> styleSheets() {
        // Returns the internal list itself, not a copy.
        return stylesheets;
    }
    
    @Override
    public void removeAllStyleSheets() {
        stylesheets.clear();
        // Clears the shared manager as a whole, not only the sheets added through this engine.
        CSSStyleSheetManager.INSTANCE.clear();
    }
    
    @Override
    public boolean removeStyleSheet(CSSStyleSheet styleSheet) {
        int index = stylesheets.indexOf(styleSheet);
        if (index > -1) {
            stylesheets.splice(index, 1);
            // The result reflects only the manager's removal; the local list has already shrunk
            // even if this returns false.
            return CSSStyleSheetManager.INSTANCE.remove(styleSheet);
        }
        return false;
    }
    
}
