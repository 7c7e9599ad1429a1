package com.ibm.vida.rave.ext.text.internal.wrap;

/**
 * Wraps at the fixed _fontSize. When the text runs out of height, the last kept line is truncated
 * or clipped.
 */
public class WrapOperation extends TextOperation {

    @Override
    protected void _doRun (TextData lines) {
        String[] words      = this._splitTextIntoWords(_text);

        // Whitespace-only text splits into no words and yields no lines, without creating a
        // context.
        if (words.length == 0) {
            return;
        }
        createContext();

        this._initFont(lines, _font, _fontSize);
        this._wrap(lines, words);
        lines.fontSize      = this._fontSize;
    }

    @Override
    protected String _ellipsize (String text, TextData lines) {
        lines.clipped = false;

        // When earlier wrapping ran out of height, a line that fits still gets the marker to show
        // that the text continues.
        boolean forceTruncation = lines.tooTall;

        if (!forceTruncation && this._measureText(text) <= this._width) {
            lines.truncated = false;
            return text;
        }

        return this._doEllipsize(text, lines);
    }

    @Override
    protected String _clip (String text, TextData lines) {
        String result = super._clip(text, lines);
        // Height overflow counts as clipping even when this line was not shortened.
        if (lines.tooTall)
            lines.clipped = true;
        return result;
    }

    @Override
    protected String _truncateOrClip (String testLine, TextData lines) {
        String line = super._truncateOrClip(testLine, lines);
        // If the marker cannot fit on the last line of over-tall text, the result is reported as
        // clipped.
        if (line == null && lines.tooTall && !lines.truncated)
            lines.clipped = true;
        return line;
    }
/**
    Utility proc which wraps the incoming series of words appropriately...
    @util
  */
    protected void _wrap (TextData textData, String[] words) {

        // A box lower than one line gets no lines.
        if (textData.lineHeight > _height) {
            return;
        }

        double total_height     = 0.0;
        String line             = "";
        String space            = "";
        String testLine;
        boolean notClipped      = true;

        int n = 0;
        // Greedy fill. With a line height of 12 in a 40 high box, the loop can add a fourth line
        // (total 48), which is dropped below.
        while (notClipped && n < words.length && total_height < _height) {

            testLine            = line.concat(space).concat(words[n]);
            space               = " ";
            if (this._measureText(testLine) > _width) {
                // too long .. time to truncate/snip the block

                if (this._measureText(words[n]) > _width) {

                    /// check for a word that's too long
                    this._truncateOrClip(testLine, textData);

                    /// No Lines, just a pure break
                    if (textData.length() <= 0) {
                        // A too-long word that produced no line ends the run with no lines and
                        // tooTall unset.
                        return;
                    }

                    // Wrapping stops after an over-long word, and the words after it are not
                    // placed.
                    notClipped = false;
                    line = "";
                } else {
                    /// split the line
                    textData.add(line);
                    line = words[n];
                }

                // Height is counted only when a break happens, so the line still being built is
                // not yet included.
                total_height += textData.lineHeight;
            } else {
                line = testLine;
            }

            n++;
        }

        /*
            All words were placed and the remaining line still fits
            in the height, so it is emitted as the last line.
        */
        if (n == words.length && total_height + textData.lineHeight <= _height) {
            // There is room for the last line, but it still goes through width truncation.
            if (line.length() > 0) {
                this._truncateOrClip(line, textData);
            }
            return;
        }

        /*
            The text did not fit: drop a line if the height was exceeded,
            then give the last remaining line the truncate/snip treatment.
        */
        if (total_height > _height) {
            // Removes the one line that went past the height.
            int index = textData.length() - 1;
            textData.lines.remove(index);
            total_height -= textData.lineHeight;
        }

        int index   = textData.length() - 1;
        line        = textData.lines.get(index);
        // The last kept line is re-emitted with tooTall set, so it always ends up marked or
        // clipped.
        textData.lines.remove(index);
        // force truncation of the last line
        textData.tooTall = true;
        this._truncateOrClip(line, textData);
        return;
    }

}
