package com.ibm.vida.rave.render.internal.query;

import com.ibm.vida.rave.core.internal.selector.SelectionQueryEngine;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.RendererConfiguration;
import com.ibm.vida.rave.render.internal.nodes.RootProvider;
import com.ibm.vida.rave.render.internal.select.jsoup.select.Collector;
import com.ibm.vida.rave.render.internal.select.jsoup.select.Evaluator;
import com.ibm.vida.rave.render.internal.select.jsoup.select.QueryParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Evaluates CSS selectors on the scene trees of the renderer. The whole scene is made of the roots of the
 * root providers in {@link RendererConfiguration#INSTANCE}, in the order they were added.
 */
public class SceneNodeSelectionQueryEngine implements SelectionQueryEngine {

	/** The number of parsed selectors kept before the cache is emptied */
	private static final int MAX_CACHED = 1000;

	/**
	 * Parsed selectors are kept by their text. The map is concurrent because queries may run from
	 * several threads.
	 */
	private final Map<String, Evaluator> evaluators = new ConcurrentHashMap<String, Evaluator>();

	public SceneNode querySelector(String selector) {
		Evaluator eval = evaluator(selector);
		for (RootProvider provider : RendererConfiguration.INSTANCE.getRootProviders()) {
			// The roots themselves can match. Providers are searched in order, and the first match
			// in the first provider that has one wins.
			SceneNode match = Collector.first(eval, provider.getRoot(), true);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	public SceneNode querySelector(String selector, SceneNode context) {
		// as the DOM's, the query finds descendants only
		return Collector.first(evaluator(selector), context, false);
	}

	public List<SceneNode> querySelectorAll(String selector) {
		Evaluator eval = evaluator(selector);
		List<SceneNode> result = new ArrayList<SceneNode>();
		for (RootProvider provider : RendererConfiguration.INSTANCE.getRootProviders()) {
			Collector.collect(eval, provider.getRoot(), result);
		}
		return result;
	}

	public List<SceneNode> querySelectorAll(String selector, SceneNode context) {
		List<SceneNode> result = Collector.collect(evaluator(selector), context, null);
		// as the DOM's, the query finds descendants only
		if (!result.isEmpty() && result.get(0) == context) {
			result.remove(0);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * A selector that cannot be parsed matches nothing (as a CSS rule with such a selector is ignored).
	 */
	public boolean matches(SceneNode node, String selector) {
		Evaluator eval;
		try {
			// Only this method turns a parse failure into no match. The query methods let the
			// IllegalArgumentException through.
			eval = evaluator(selector);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// The topmost ancestor is passed as the node the query runs from.
		SceneNode root = node;
		for (SceneNode p = node.getParentNode(); p != null; p = p.getParentNode()) {
			root = p;
		}
		return eval.matches(root, node);
	}

	/** @return the parsed selector, from the cache if it was parsed before */
	private Evaluator evaluator(String selector) {
		Evaluator eval = evaluators.get(selector);
		if (eval == null) {
			eval = QueryParser.parse(selector);
			// Emptying the whole cache at MAX_CACHED entries keeps it bounded without tracking
			// use. Selectors that fail to parse throw before being put, so they are never cached.
			if (evaluators.size() >= MAX_CACHED) {
				evaluators.clear();
			}
			evaluators.put(selector, eval);
		}
		return eval;
	}
}
