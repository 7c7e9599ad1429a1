/*
 * Stands in for CSSStyleSheetManager.INSTANCE in image-service mode: every method looks up the
 * context bound to the calling thread and forwards to that context's own CSSStyleSheetManager.
 * Stylesheets added on one thread are therefore invisible to other threads. The calling thread
 * needs a context from createContext first; otherwise getRaveContext returns null and the
 * forwarding call throws NullPointerException.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.css.CSSStyleRule;
import com.ibm.vida.rave.core.css.CSSStyleSheet;
import com.ibm.vida.rave.core.internal.css.CSSStyleSheetManager;

import java.util.List;

/**
 * CSSStyleSheetManager router
 */
final class CSSStyleSheetManagerContextRouter extends CSSStyleSheetManager implements AWTRaveImageServiceContextRouter {

	@Override
	public void add(final CSSStyleSheet stylesheet) {
		// getInstance throws IllegalStateException unless the operational mode is IMAGE_SERVICE,
		// so this router works only in that mode.
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		context.getCssStyleSheetManager().add(stylesheet);
	}

	@Override
	public void clear() {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		// Clears only the calling thread's stylesheets.
		context.getCssStyleSheetManager().clear();
	}

	@Override
	public List<CSSStyleRule> getPotentialMatchesByClass(final String className) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();

		// The returned list comes straight from the context's manager; the same holds for the id
		// and tag lookups.
		return context.getCssStyleSheetManager().getPotentialMatchesByClass(className);
	}

	@Override
	public List<CSSStyleRule> getPotentialMatchesById(final String id) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();

		return context.getCssStyleSheetManager().getPotentialMatchesById(id);
	}

	@Override
	public List<CSSStyleRule> getPotentialMatchesByTag(final String tagName) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();

		return context.getCssStyleSheetManager().getPotentialMatchesByTag(tagName);
	}

	@Override
	public boolean remove(final CSSStyleSheet styleSheet) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();

		return context.getCssStyleSheetManager().remove(styleSheet);
	}
}
