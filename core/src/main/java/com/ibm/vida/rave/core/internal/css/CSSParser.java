package com.ibm.vida.rave.core.internal.css;

import com.ibm.vida.rave.core.css.CSSStyleDeclaration;
import com.ibm.vida.rave.core.css.CSSStyleRule;
import com.ibm.vida.rave.core.css.CSSStyleSheet;
import com.ibm.vida.rave.core.internal.css.om.CSSPrimitiveValue;
import com.ibm.vida.rave.core.internal.css.om.CSSStyleDeclarationImpl;
import com.ibm.vida.rave.core.internal.css.om.CSSValue;
import com.ibm.vida.rave.core.internal.css.om.CSSValueList;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses CSS style sheets, declarations and values.
 * <p>
 * A rule with a group of selectors ("a, b { ... }") becomes one rule per selector, sharing the declarations. At-rules
 * (such as @media or @font-face) are skipped.
 */
public final class CSSParser {

	/** The type of a style rule (as CSSRule.STYLE_RULE in the DOM). */
	private static final int STYLE_RULE = 1;

	/** The type of a style sheet parsed from CSS text. */
	private static final int TEXT_CSS = 1;

	private CSSParser() {
	}

	private static final class StyleSheet extends CSSStyleSheet {
		StyleSheet() {
			cssRules = new ArrayList<CSSStyleRule>();
		}

		@Override
		public int getType() {
			return TEXT_CSS;
		}
	}

	private static final class StyleRule extends CSSStyleRule {
		StyleRule(String selectorText, String body, CSSStyleDeclaration style, CSSStyleSheet sheet) {
			this.cssText = selectorText + " {" + body + "}";
			this.selectorText = selectorText;
			this.style = style;
			this.parentStyleSheet = sheet;
		}

		@Override
		public int getType() {
			return STYLE_RULE;
		}
	}

	/**
	 * Parses a style sheet.
	 *
	 * @return the style sheet, or null if the text is null
	 */
	public static CSSStyleSheet parse(String cssText) {
		if (cssText == null) {
			return null;
		}
		String text = stripComments(cssText);
		StyleSheet sheet = new StyleSheet();
		int i = 0;
		int n = text.length();
		while (i < n) {
			i = skipSpace(text, i);
			if (i >= n) {
				break;
			}
			int open = find(text, i, '{');
			if (text.charAt(i) == '@') {
				int semi = find(text, i, ';');
				if (semi >= 0 && (open < 0 || semi < open)) {
					// an at-rule without a block, such as @import or @charset
					i = semi + 1;
					continue;
				}
			}
			if (open < 0) {
				break;
			}
			String prelude = text.substring(i, open).trim();
			int close = matchingBrace(text, open);
			String body = text.substring(open + 1, close < 0 ? n : close);
			i = close < 0 ? n : close + 1;
			if (prelude.startsWith("@") || prelude.length() == 0) {
				continue;
			}
			CSSStyleDeclaration style = parseDeclarations(body);
			for (String selector : split(prelude, ',')) {
				String s = selector.trim().replaceAll("\\s+", " ");
				if (s.length() > 0) {
					sheet.getCssRules().add(new StyleRule(s, body, style, sheet));
				}
			}
		}
		return sheet;
	}

	/**
	 * Parses a single property value into a declaration.
	 *
	 * @return the declaration, or null if there is no value
	 */
	public static CSSStyleDeclaration parseStyle(String property, String value) {
		if (property == null || value == null || value.trim().length() == 0) {
			return null;
		}
		CSSStyleDeclarationImpl declaration = new CSSStyleDeclarationImpl();
		declaration.setProperty(property, value, "");
		return declaration;
	}

	/**
	 * Parses the value of a property: a list of transform functions for "transform", the value as written for any
	 * other property.
	 */
	public static CSSValue parseValue(String property, String value) {
		if (!CSSConstants.TRANSFORM.equals(property)) {
			return new CSSPrimitiveValue(value);
		}
		CSSValueList list = new CSSValueList();
		// arguments may be separated by spaces as well as commas
		String token = value.replaceAll("([0-9a-zA-Z.%])\\s+(?=[-+.0-9])", "$1,");
		int i = 0;
		int open;
		while ((open = token.indexOf('(', i)) >= 0) {
			String name = token.substring(i, open).replace(',', ' ').trim();
			CSSValueParser.CSSValueExpressionInfo info = new CSSValueParser(0, name, token, open).parse();
			if (info.error != 0) {
				break;
			}
			list.append(info.cssValue);
			i = info.idx + 1;
		}
		return list;
	}

	/**
	 * Parses the body of a rule: declarations separated by semicolons.
	 */
	private static CSSStyleDeclaration parseDeclarations(String body) {
		CSSStyleDeclarationImpl declaration = new CSSStyleDeclarationImpl();
		for (String item : split(body, ';')) {
			int colon = item.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String property = item.substring(0, colon).trim();
			String value = item.substring(colon + 1).trim();
			String priority = "";
			int bang = value.lastIndexOf('!');
			if (bang >= 0 && value.substring(bang + 1).trim().equalsIgnoreCase(CSSConstants.IMPORTANT)) {
				priority = CSSConstants.IMPORTANT;
				value = value.substring(0, bang).trim();
			}
			if (property.length() > 0 && value.length() > 0) {
				declaration.setProperty(property, value, priority);
			}
		}
		return declaration;
	}

	private static String stripComments(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'') {
				int end = endOfString(text, i);
				sb.append(text, i, end);
				i = end;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				sb.append(' ');
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/** Returns the index after the string literal starting at i. */
	private static int endOfString(String text, int i) {
		char quote = text.charAt(i);
		int j = i + 1;
		while (j < text.length() && text.charAt(j) != quote) {
			j += text.charAt(j) == '\\' ? 2 : 1;
		}
		return Math.min(j + 1, text.length());
	}

	private static int skipSpace(String text, int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}

	/** Returns the index of the character at the top level (outside strings), or -1. */
	private static int find(String text, int from, char ch) {
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ch) {
				return i;
			}
			if (c == '"' || c == '\'') {
				i = endOfString(text, i) - 1;
			}
		}
		return -1;
	}

	/** Returns the index of the brace closing the one at open, or -1. */
	private static int matchingBrace(String text, int open) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return i;
			} else if (c == '"' || c == '\'') {
				i = endOfString(text, i) - 1;
			}
		}
		return -1;
	}

	/** Splits at the separator where it is outside strings, parentheses and brackets. */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(' || c == '[') {
				depth++;
			} else if (c == ')' || c == ']') {
				depth--;
			} else if (c == '"' || c == '\'') {
				i = endOfString(text, i) - 1;
			} else if (c == separator && depth == 0) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}
}
