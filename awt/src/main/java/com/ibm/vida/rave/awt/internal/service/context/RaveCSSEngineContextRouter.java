/*
 * Forwards every RaveCSSEngine call to the CSS engine of the current rave context. It looks the
 * context up on each call, so imported style sheets land in whichever context is active at that
 * moment.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.css.CSSStyleSheet;
import com.ibm.vida.rave.core.css.RaveCSSEngine;

import java.util.List;

final class RaveCSSEngineContextRouter extends RaveCSSEngine implements AWTRaveImageServiceContextRouter {
	/**
	 * The text is parsed and imported by the current context's engine, and the resulting sheet is
	 * returned.
	 */
	public CSSStyleSheet importCSS(String text) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRaveCSSEngine().importCSS(text);
	}
	public boolean importStyleSheets(List<CSSStyleSheet> ss) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRaveCSSEngine().importStyleSheets(ss);
	}
	public boolean importStyleSheet(CSSStyleSheet ss) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRaveCSSEngine().importStyleSheet(ss);
	}
	/**
	 * The collection returned belongs to the current context's engine. It reflects only that
	 * context's imports.
	 */
	public ArrayEx<CSSStyleSheet> styleSheets() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRaveCSSEngine().styleSheets();
	}
	public void removeAllStyleSheets() {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRaveCSSEngine().removeAllStyleSheets();
	}
	public boolean removeStyleSheet(CSSStyleSheet ss) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRaveCSSEngine().removeStyleSheet(ss);
	}
}
