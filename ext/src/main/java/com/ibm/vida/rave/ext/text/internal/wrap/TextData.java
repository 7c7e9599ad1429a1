package com.ibm.vida.rave.ext.text.internal.wrap;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a text operation. truncated means an overflow marker was appended, and clipped means
 * characters were cut. tooTall means wrapped text exceeded the height and its last line was forced
 * through truncation.
 */
public class TextData {
    public List<String> lines;
    public boolean truncated;
    public boolean clipped;
    public boolean tooTall;

    /** The font style object providing descriptors of the font used */
    public FontStyleStruct font;

    /** The line height of the wrapped text */
    public double lineHeight;

    /** The font size of the wrapped text */
    public double fontSize;

    public TextData () {
        this.lines      = new ArrayList<String>();
        this.truncated  = false;
        this.clipped    = false;
        this.tooTall    = false;
    }

    /**
      Insert a line of data/text into the data object
      @util
    */
    public void add (String line) {
        this.lines.add(line);
    }

    /**
      Return the number of lines currently stored in this TextData object
      @util
    */

    public int length () {
        return (this.lines.size());
    }
}
