package com.ibm.vida.rave.ext.text.internal.nativeImpl;

public class WordSplitter {

    /**
     * space doesnt retain the spaces, needs to be fixed for complex languages
     */
    public static String[] spaceBasedSplit (String text) {
        // Each single whitespace character splits, so doubled spaces give empty words. Trailing
        // empties are dropped, and all-whitespace text gives an empty array.
        String[] words = text.split("\\s");
        return words;

    }

    /** UTF whitespace check */
    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c);
    }
}
