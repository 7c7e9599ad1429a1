/*
 * Emulates a JavaScript-style regular expression on java.util.regex. A modifiers string sets
 * case-insensitive and multiline flags and a global mode, and \s and \w in the source are
 * rewritten before compiling. In global mode lastIndex survives between exec or test calls, so
 * repeated calls walk through successive matches; otherwise it returns to zero after every call.
 */
package com.ibm.vida.rave.core.internal.nativeImpl;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegExp {
    public static final String CASE_INSENSITIVE = "i";
    public static final String MULTILINE = "m";
    public static final String GLOBAL = "g";

    private final Pattern pattern;
    private boolean global = false;
    private static String WHITESPACE = " \t\n";
    private static String WORD = "[0-9a-zA-Z_]";

    public int lastIndex;

    public final String source;

    public RegExp(final String re, final String modifiers) {
        this.source = fixup(re);
        int flags = 0;
        // Flags are found by substring containment, so "gi" sets both and unknown letters are
        // ignored.
        if (modifiers != null && modifiers.length() > 0) {
            if (modifiers.contains(CASE_INSENSITIVE))
                flags |= Pattern.CASE_INSENSITIVE;
            if (modifiers.contains(MULTILINE))
                flags |= Pattern.MULTILINE;
            if (modifiers.contains(GLOBAL))
                this.global = true;
        }
        this.pattern = Pattern.compile(this.source, flags);
    }

    /**
     * RegExp in Java has additional features headed by escape chars; this routine
     * 'fixes up' the re to orient Java to JS
     *
     * @param re source regexp
     * @return fixed up regexp
     */
    private static String fixup(final String re) {
        // Matches a literal backslash followed by s or w, so "\s+" becomes a class of space, tab
        // and newline followed by +; uppercase \S and \W are left to Java.
        return re.replaceAll("\\\\s", "[" + WHITESPACE + "]").replaceAll("\\\\w", WORD);
    }

    public RegExpResult exec(final String str) {
        RegExpResult result = null;
        // Once lastIndex reaches the end of a non-empty string, the call resets it and returns
        // null, which ends a global loop.
        if (str.length() > 0 && this.lastIndex >= str.length()) {
            this.lastIndex = 0;
            return null;
        }

        final Matcher matcher = this.pattern.matcher(str);
        matcher.region(lastIndex, str.length());
        if (matcher.find(lastIndex)) {
            final int groupCount = matcher.groupCount();
            result = new RegExpResult(str);
            // Element 0 is the whole match, followed by each capture group, with null for groups
            // that did not take part.
            for (int i = 0; i <= groupCount; i++) {
                result.add(matcher.group(i));
            }
            result.index = matcher.start();
            // For global "b" on "abab", the first call gives index 1 and lastIndex 2, the second
            // index 3 and lastIndex 4, and the third returns null.
            this.lastIndex = matcher.end();
        } else {
            this.lastIndex = 0;
        }
        if (!this.global) {
            this.lastIndex = 0;
        }
        return result;
    }

    public boolean test(final String str) {
        // Shares exec's lastIndex, so with a global pattern a test call moves the starting point
        // of the next call.
        final RegExpResult result = exec(str);
        return result == null ? false : result.size() > 0;
    }

    /**
     * Result of a RegExp.exec operation which matches a string.
     * A RegExp yields an Array
     * with custom metadata.
     */
    public final static class RegExpResult extends ArrayEx<String> {

        public int index;
        public final String input;

        public RegExpResult(final String input) {
            this.input = input;
        }
    }

}
