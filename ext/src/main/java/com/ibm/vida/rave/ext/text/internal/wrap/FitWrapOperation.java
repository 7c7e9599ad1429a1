/*
 * Chooses one font size for word-wrapped text. It first estimates the size from a grid of cells
 * sized by the square root of the text length and clamps the estimate to the min/max range. Inside
 * that range, it wraps repeatedly, lowering the size by one each time, until a wrap yields lines
 * without truncation or clipping or the size reaches the floor.
 */
package com.ibm.vida.rave.ext.text.internal.wrap;

import java.util.ArrayList;

public class FitWrapOperation extends WrapOperation {

    @Override
    protected boolean _runPrecondition () {
        return (
            _text == null || 
            Math.min(_maxFontSize,_minFontSize) > _height ||
            Math.min(_maxFontSize,_minFontSize) > _width ||
            _text.isEmpty()
        );
    }

    @Override
    protected void _doRun (TextData textData) {
        double size;
        String[] words;

        words               = this._splitTextIntoWords(_text);
        createContext();
        double optimalFontSize   = this._approximate();
        double min_font          = (_minFontSize > _maxFontSize) ? _maxFontSize : _minFontSize;

        // This test uses >=, unlike the single-line fit, so an estimate equal to the maximum goes
        // straight to the maximum size.
        if (optimalFontSize >= _maxFontSize) {
            _forceFontSize((int) _maxFontSize, _font);
            _initFont(textData, _font, _maxFontSize);
            _wrap(textData, words);
            textData.font       = _font;
            textData.fontSize   = _maxFontSize;
            return;
        }

        if (optimalFontSize <= min_font) {
            _forceFontSize((int)min_font, _font);
            _initFont(textData, _font, min_font);
            _wrap(textData, words);
            textData.font       = _font;
            textData.fontSize   = min_font;
            return;
        }

        size = optimalFontSize;

        // The first pass always runs, because the lines start empty and the estimate exceeds the
        // floor here. Lines and tooTall are reset on each pass because _wrap appends lines and
        // sets tooTall. The recorded fontSize is the size of the last attempt.
        while (size - min_font > 0 && (textData.length() == 0 || textData.truncated || textData.clipped)) {
            textData.tooTall    = false;
            _forceFontSize((int) size, _font);
            textData.lines      = new ArrayList<String>();
            _initFont(textData, _font, size);
            _wrap(textData, words);
            textData.font       = _font;
            textData.fontSize   = size;
            size -= 1;
         }
    }

    /**
     * For example, 16 characters gives sqrt 4. A box of 200 by 40 gives cells of 50 by 10, and
     * capping the width by the height 40 gives 40. The result is ceil((40+10)/2) = 25.
     */
    protected double _approximate() {
        int L                   = _text.length();
        double sqrt     = Math.sqrt(L);
        double cell_width       = _width    / sqrt;
        double cell_height      = _height   / sqrt;

        // Cap each cell dimension by the opposite box dimension
        cell_height     = Math.min(cell_height, _width);
        cell_width      = Math.min(_height, cell_width);

        return (Math.ceil(((cell_width + cell_height) / 2)));
    }
}
