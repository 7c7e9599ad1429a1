package com.ibm.vida.rave.render.internal.css.collector;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.css.CSSStyleRule;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.internal.css.CSSStyleSheetManager;
import com.ibm.vida.rave.core.internal.selector.SelectionQueryEngine;
import com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects matching style rules for a node
 */
public final class CSSStyleRuleCollector {

    /**
     * Returns a list of style rules whose selectors match the provided node
     */
    public static List<CSSStyleRule> collectAll(final AbstractSceneNode node) {

    	// matching style rules
        final List<CSSStyleRule> matches = new ArrayList<CSSStyleRule>();

        // only EXECUTE each selector once!
        final Map<String, Boolean> selectorCache = new HashMap<String, Boolean>();

        // each rule is added at most once
        final Set<CSSStyleRule> seenRules = Collections.newSetFromMap(new IdentityHashMap<CSSStyleRule, Boolean>());
        
        // With no query engine, no rules match and the list comes back empty.
        final SelectionQueryEngine engine = Rave.configuration.getQueryEngine(null);

        if (engine != null) {
        	// get all potential matches i.e. rules found by id, class and tag
            final List<CSSStyleRule> potentialMatches = getPotentialMatches(node);

            // Each rule passes the identity check before its selector runs. A rule listed under
            // both the id and a class of the node is therefore matched and added only once.
            for (final CSSStyleRule potentialMatch : potentialMatches) {
                final String selectorText = potentialMatch.getSelectorText();
                if (seenRules.add(potentialMatch)) {
                	// check if node matches the selector of the style rule
                    Boolean matched = selectorCache.get(selectorText);
                    // Results are cached by selector text, so different rules with the same
                    // selector share one engine call for this node.
                    if (matched == null) {
                        matched = Boolean.valueOf(engine.matches(node, selectorText));
                        selectorCache.put(selectorText, matched);
                    }
                    if (matched.booleanValue()) {
                        matches.add(potentialMatch);
                    }
                }
            }
        }

        return matches;
    }

    private static List<CSSStyleRule> getPotentialMatches(final AbstractSceneNode node) {
    	
        final CSSStyleSheetManager manager = CSSStyleSheetManager.INSTANCE;
        final List<CSSStyleRule> potentialMatches = new ArrayList<CSSStyleRule>();
        
        // match by id?
        final String id = node.getId();
        if (id != null) {
            // Id-indexed rules are looked up by "#" plus the id.
            final List<CSSStyleRule> rules = manager.getPotentialMatchesById("#" + id);
            if (rules != null) {
            	for (CSSStyleRule rule : rules) {
                    potentialMatches.add(rule);            		
            	}
            }
        }

        // match by class name(s) i.e. the class attribute may contain multiple class names
        final List<String> classes = node.getClassList();

        // Class entries that are null are skipped; each remaining name is looked up as "." plus
        // the name.
        for (final Object className : classes) {
            if (className != null) {
                final List<CSSStyleRule> rules = manager.getPotentialMatchesByClass("." + className);
                if (rules != null) {
                	for (CSSStyleRule rule : rules) {
                        potentialMatches.add(rule);            		
                	}
                }
            }
        }
        
        // match by tag name
        final String tag = node.getName();
        if (tag != null) {
            final List<CSSStyleRule> rules = manager.getPotentialMatchesByTag(tag);
            if (rules != null) {
            	for (CSSStyleRule rule : rules) {
                    potentialMatches.add(rule);            		
            	}
            }
        }
        
        return potentialMatches;
    }
    
}
