package com.ibm.vida.rave.core.internal.css;

import com.ibm.vida.rave.core.css.CSSStyleRule;
import com.ibm.vida.rave.core.css.CSSStyleSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the imported style sheets and finds the rules that may apply to a node.
 * <p>
 * Each rule is filed under the key of the last compound selector of its selector: its id ("#id"), else its first
 * class (".name"), else its tag, else "*". The rules of each key come in cascade order: higher specificity first, and
 * at equal specificity the later rule first.
 */
public class CSSStyleSheetManager {

	/**
	 * One shared manager. Separate instances can still be created, each with its own sheets and
	 * index.
	 */
	public static CSSStyleSheetManager INSTANCE = new CSSStyleSheetManager();

	private static final String UNIVERSAL = "*";

	/**
	 * Sheets are kept in the order they were added, and each only once. Later sheets give their
	 * rules higher positions, so those rules win ties of specificity.
	 */
	private final List<CSSStyleSheet> styleSheets = new ArrayList<CSSStyleSheet>();

	/** Rules by key, in cascade order; null when the style sheets changed. */
	private Map<String, List<CSSStyleRule>> rulesByKey;

	/** A rule with its specificity and its position among all rules. */
	private static final class IndexedRule {
		final CSSStyleRule rule;
		final int specificity;
		final int order;

		IndexedRule(CSSStyleRule rule, int specificity, int order) {
			this.rule = rule;
			this.specificity = specificity;
			this.order = order;
		}
	}

	/**
	 * Puts higher specificity first, and at equal specificity the higher position first. Example:
	 * .a (100, position 3) comes before div (1, position 5). Two .a rules at positions 3 and 7
	 * come as 7, then 3.
	 */
	private static final Comparator<IndexedRule> CASCADE = new Comparator<IndexedRule>() {
		public int compare(IndexedRule a, IndexedRule b) {
			return a.specificity != b.specificity ? Integer.compare(b.specificity, a.specificity) : Integer.compare(b.order, a.order);
		}
	};

	public void add(CSSStyleSheet styleSheet) {
		if (styleSheet != null && !styleSheets.contains(styleSheet)) {
			styleSheets.add(styleSheet);
			// Drops the index so that the next lookup rebuilds it with the new sheet.
			rulesByKey = null;
		}
	}

	public boolean remove(CSSStyleSheet styleSheet) {
		boolean removed = styleSheets.remove(styleSheet);
		if (removed) {
			rulesByKey = null;
		}
		return removed;
	}

	public void clear() {
		styleSheets.clear();
		rulesByKey = null;
	}

	/** Returns the rules filed under the id, given as "#id"; null if none. */
	public List<CSSStyleRule> getPotentialMatchesById(String id) {
		return index().get(id);
	}

	/** Returns the rules filed under the class, given as ".name"; null if none. */
	public List<CSSStyleRule> getPotentialMatchesByClass(String className) {
		return index().get(className);
	}

	/** Returns the rules filed under the tag or under no id, class or tag; null if none. */
	public List<CSSStyleRule> getPotentialMatchesByTag(String tagName) {
		// Falls back to the universal rules only when no rule names this tag. A tag's own list
		// already has the universal rules merged into it.
		List<CSSStyleRule> rules = index().get(tagName);
		return rules != null ? rules : index().get(UNIVERSAL);
	}

	private Map<String, List<CSSStyleRule>> index() {
		// Rebuilt lazily on the first lookup after a change. Positions run across all sheets in
		// the order they were added.
		if (rulesByKey == null) {
			Map<String, List<IndexedRule>> byKey = new HashMap<String, List<IndexedRule>>();
			int order = 0;
			for (CSSStyleSheet sheet : styleSheets) {
				for (CSSStyleRule rule : sheet.getCssRules()) {
					String selector = rule.getSelectorText();
					String key = key(selector);
					List<IndexedRule> rules = byKey.get(key);
					if (rules == null) {
						byKey.put(key, rules = new ArrayList<IndexedRule>());
					}
					rules.add(new IndexedRule(rule, specificity(selector), order++));
				}
			}
			List<IndexedRule> universal = byKey.get(UNIVERSAL);
			Map<String, List<CSSStyleRule>> index = new HashMap<String, List<CSSStyleRule>>();
			for (Map.Entry<String, List<IndexedRule>> entry : byKey.entrySet()) {
				List<IndexedRule> rules = entry.getValue();
				String key = entry.getKey();
				// Only tag keys get the universal rules merged in. Id and class lists, and the
				// universal list itself, stay as they are.
				if (universal != null && key.charAt(0) != '#' && key.charAt(0) != '.' && !UNIVERSAL.equals(key)) {
					// a tag also gets the rules that apply to any tag
					rules.addAll(universal);
				}
				Collections.sort(rules, CASCADE);
				List<CSSStyleRule> sorted = new ArrayList<CSSStyleRule>(rules.size());
				for (IndexedRule r : rules) {
					sorted.add(r.rule);
				}
				index.put(key, sorted);
			}
			rulesByKey = index;
		}
		return rulesByKey;
	}

	/** Returns the index where the last compound selector starts. */
	private static int lastCompound(String selector) {
		// Nesting depth keeps combinators inside groups, as in :not(a > b), from counting.
		// Example: "ul > li.item" gives 5, the start of "li.item".
		int depth = 0;
		int start = 0;
		for (int i = 0; i < selector.length(); i++) {
			char c = selector.charAt(i);
			if (c == '(' || c == '[') {
				depth++;
			} else if (c == ')' || c == ']') {
				depth--;
			} else if (depth == 0 && (c == ' ' || c == '>' || c == '+' || c == '~')) {
				start = i + 1;
			}
		}
		return start;
	}

	/** Returns the key a selector is filed under. */
	private static String key(String selector) {
		String compound = selector.substring(lastCompound(selector)).trim();
		String id = null;
		String className = null;
		String tag = null;
		// Takes the first id and the first class only, and a tag only at the very start of the
		// compound. Examples: "div.a.b#x" gives "#x", "div.a" gives ".a", ":hover" gives "*".
		int i = 0;
		while (i < compound.length()) {
			char c = compound.charAt(i);
			int end = endOfName(compound, i + 1);
			if (c == '#' && id == null) {
				id = compound.substring(i, end);
			} else if (c == '.' && className == null) {
				className = compound.substring(i, end);
			} else if (c == '[' || c == '(') {
				end = skipGroup(compound, i);
			} else if (i == 0 && c != ':' && c != '*') {
				end = endOfName(compound, i);
				tag = compound.substring(i, end);
			}
			// Always moves ahead by at least one character, so an unrecognised character cannot
			// stall the loop.
			i = Math.max(end, i + 1);
		}
		return id != null ? id : className != null ? className : tag != null ? tag : UNIVERSAL;
	}

	/**
	 * Returns the specificity of a selector: ids weigh 10000, classes, attributes and pseudo-classes 100, tags and
	 * pseudo-elements 1.
	 */
	private static int specificity(String selector) {
		// Example: "#nav ul li.active:hover" gives 10000 + 1 + 1 + 100 + 100 = 10202. A hundred
		// classes weigh as much as one id.
		int result = 0;
		boolean compoundStart = true;
		int i = 0;
		while (i < selector.length()) {
			char c = selector.charAt(i);
			int end = i + 1;
			if (c == ' ' || c == '>' || c == '+' || c == '~') {
				compoundStart = true;
				i++;
				continue;
			}
			if (c == '#') {
				result += 10000;
				end = endOfName(selector, i + 1);
			} else if (c == '.') {
				result += 100;
				end = endOfName(selector, i + 1);
			} else if (c == '[') {
				result += 100;
				end = skipGroup(selector, i);
			} else if (c == ':') {
				// "::" marks a pseudo-element worth 1, and a single ":" a pseudo-class worth 100.
				// A parenthesised argument is skipped, not counted.
				boolean element = i + 1 < selector.length() && selector.charAt(i + 1) == ':';
				result += element ? 1 : 100;
				end = endOfName(selector, i + (element ? 2 : 1));
				if (end < selector.length() && selector.charAt(end) == '(') {
					end = skipGroup(selector, end);
				}
			} else if (c == '*') {
				end = i + 1;
			} else if (compoundStart) {
				result += 1;
				end = endOfName(selector, i);
			}
			compoundStart = false;
			i = Math.max(end, i + 1);
		}
		return result;
	}

	private static int endOfName(String s, int i) {
		// A backslash escapes the next character, so both are taken. The min keeps a trailing
		// backslash from running past the end.
		while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '-' || s.charAt(i) == '_' || s.charAt(i) == '\\')) {
			i += s.charAt(i) == '\\' ? 2 : 1;
		}
		return Math.min(i, s.length());
	}

	/** Returns the index after the bracket or parenthesis group starting at i. */
	private static int skipGroup(String s, int i) {
		// Nested groups raise the depth. An unclosed group runs to the end of the string.
		int depth = 0;
		for (int j = i; j < s.length(); j++) {
			char c = s.charAt(j);
			if (c == '(' || c == '[') {
				depth++;
			} else if ((c == ')' || c == ']') && --depth == 0) {
				return j + 1;
			}
		}
		return s.length();
	}
}
