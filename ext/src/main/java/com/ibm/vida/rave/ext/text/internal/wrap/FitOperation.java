/*
 * Fits text onto a single line by choosing one font size. An estimate from the text's width at 10
 * points is clamped to the min/max range. From the estimate, the size steps down one at a time
 * until the measured width fits the box width. If even the minimum size is too wide, the line is
 * truncated or clipped.
 */
package com.ibm.vida.rave.ext.text.internal.wrap;

import com.ibm.vida.rave.ext.text.internal.nativeImpl.TextLength;

public class FitOperation extends TextOperation {

    /**
     * Null is tested before isEmpty so that a null text is rejected without a call on it, and the
     * run is skipped when the smaller size bound cannot fit the box.
     */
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
        boolean tooWide;
        int size;
        createContext();
        double optimalFontSize   = this._approximate();
        // The smaller of the two bounds is the floor, so swapped min and max values still work.
        double min_font          = (_minFontSize > _maxFontSize) ? _maxFontSize : _minFontSize;

        // The font string receives the size cast to int, while textData.fontSize keeps the
        // unrounded value.
        if (optimalFontSize > _maxFontSize) {
            _forceFontSize((int)_maxFontSize, _font);
            _initFont(textData, _font, _maxFontSize);
            this._truncateOrClip(_text, textData);
            textData.font       = _font;
            textData.fontSize   = _maxFontSize;
            return;
        }

        if (optimalFontSize <= min_font) {
            _forceFontSize((int)min_font, _font);
            _initFont(textData, _font, min_font);
            this._truncateOrClip(_text, textData);
            textData.font       = _font;
            textData.fontSize   = min_font;
            return;
        }

        size        = (int) optimalFontSize;
        _forceFontSize(size, _font);
        _initFont(textData, _font, size);
        tooWide     = false;

        // The loop reassigns tooWide on each pass. For example, with an estimate of 14 and a floor
        // of 4, a line that is too wide at 14 but fits at 13 ends with size 13.
        while ((tooWide = (_measureText(_text) > _width)) && size > min_font) {
            size --;
            _forceFontSize(size, _font);
            _initFont(textData, _font, size);
        }

        if (tooWide) {
            this._truncateOrClip(_text, textData);
        } else {
            textData.add(_text);
        }

        textData.font       = _font;
        textData.fontSize   = size;
    }

    protected double _approximate() {
        double tenPtWidth;
        double optimal;

        tenPtWidth  = TextLength.getTenPtLength(_text, _font.fontFamily, _font.fontStyle);
        // Width grows linearly with font size. With a box width of 200 and a 10-point width of 50,
        // the estimate is ceil(2000/50) = 40, and a height of 30 caps it to 30.
        optimal     = (Math.ceil(_width * 10.0 / tenPtWidth));

        return Math.min(optimal, _height);
    }
}
