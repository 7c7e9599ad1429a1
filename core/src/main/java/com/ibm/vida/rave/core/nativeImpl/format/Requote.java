package com.ibm.vida.rave.core.nativeImpl.format;

import java.util.regex.Pattern;

/**
 * d3.requote: escapes the regular expression special characters of a string, so that it can be
 * matched literally inside a regular expression.
 */
public final class Requote {

	private static final Pattern SPECIAL = Pattern.compile("[\\\\^$*+?|\\[\\]().{}]");

	private Requote() {
	}

	/**
	 * @param s the text
	 * @return the text with a backslash before each of \ ^ $ * + ? | [ ] ( ) . { }
	 */
	public static String requote(String s) {
		// $0 is the whole match, and "\\\\" is one literal backslash in the replacement. For
		// example, a.b becomes a\.b.
		return SPECIAL.matcher(s).replaceAll("\\\\$0");
	}
}
