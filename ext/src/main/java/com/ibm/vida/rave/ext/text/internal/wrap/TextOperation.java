package com.ibm.vida.rave.ext.text.internal.wrap;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;
import com.ibm.vida.rave.ext.text.internal.nativeImpl.WordSplitter;

/**
    Base class for operations that truncate, wrap and/or fit text
    into a box of a given width and height.
*/
@FunctionClass("run")
public abstract class TextOperation {

    /**
     * Operation codes accepted by getOperation; any other value behaves like NONE.
     */
    public static final byte NONE           = 0;
    public static final byte WRAP           = 1;
    public static final byte FIT            = 2;
    public static final byte WRAP_FIT       = 3;

    private RenderingContext _context;

    /**
        The text data to be processed by the operation
    */
    protected String _text;

    /**
        Width of target text container
    */
    protected double _width         = 0.0;

    /**
        Height of target text container
    */
    protected double _height        = 0.0;

    /**
        Line height as a multiple of the font size
    */
    protected double _ems           = 1.0;

    /**
    The minimum font size selectable as font-size value for
    the text.. when used in a scale to fit algorithm a condition
    where the optimal fit requires scale about this minimum will
    cause the text to compare to this minimum
    */
    protected double _minFontSize   = 4.0;

    /**
    The maximum font size selectable as font-size value for
    the text... when used in a scale to fit algorithm a condition
    where the optimal fit requires scale about this max will
    cause the text to compare to this max
    */
    protected double _maxFontSize   = Double.POSITIVE_INFINITY;

    /**
    The default font-size used unless otherwise specified,
    where the font size is not the result of an optmization/fitting
    this is the default and acts as the de-facto font size of the
    contained text
    */
    protected double _fontSize      = 10.0;

    /**
     * Shared with the caller after font(), and _forceFontSize writes its fontSize in place.
     */
    protected FontStyleStruct _font     = new FontStyleStruct();
    /**
     * A non-null value selects ellipsis truncation; null selects clipping.
     */
    protected String _textOverflow      = "...";
    protected int    _overflowMin       = 0;


    /**
        The original source text stored in the optimization procedure
        for creating an Optimization object
        @constructor
    */
    public TextOperation text (String text) {
        _text = text;
        return this;
    }

    /**
        Width and Height of target text container
        @constructor
    */
    public TextOperation size (double width, double height) {
        _width  = width;
        _height = height;
        return this;
    }

    /**
        Defines the font style object, this object is the font style
        that is used for producing optimal fits and will be further
        processed for the resulting font .. and lineheight values.
        @constructor
    */
    public TextOperation font (FontStyleStruct font) {
        _font = font;
        return this;
    }

    /**
        Declares the line height as a multiple of the font size
        @constructor
    */
    public TextOperation em (double ems) {
        _ems = ems;
        return this;
    }

    /**
        Declares the maximum font size, Infinity can be used
        to declare no need to truncate above a limit.
        @constructor
    */
    public TextOperation maxFontSize (double size) {
        _maxFontSize = size;
        return this;
    }

    /**
        Declares absolute font size to be used where a value for
        font size is required but where a fit optimization will
        not be calculated (such as where the text is only to
        be truncated)
        @constructor
    */
    public TextOperation fontSize (double size) {
        _fontSize = size;
        return this;
    }

    /**
        Declares the minimum font size used when fitting the text
        into the space given by width and height.
        @constructor
    */
    public TextOperation minFontSize (double size) {
        _minFontSize = size;
        return this;
    }

    protected abstract void _doRun (TextData textData);

    /**
     * The font is attached before the precondition, so even a skipped run returns it, with no
     * lines.
     */
    public TextData run () {
        TextData lines = new TextData();

        lines.font          = this._font;

        if (this._runPrecondition()) {
            return lines;
        }

        this._doRun(lines);

        // A context exists only if _doRun created one. It is released here so each run leaves none
        // behind.
        if (_context != null) {
            Rave.canvas.disposeContext(_context);
            _context = null;
        }

        return lines;
    }

    /**
        Internal method checking the conditions under which
        the operation should not run...
    */
    protected boolean _runPrecondition () {
        // The null check must come before isEmpty. Subclasses that fit the size replace this
        // fixed-size height test.
        return (
            this._text == null ||
            this._fontSize > this._height ||
            this._text.isEmpty()
        );
    }

    protected void createContext() {
        // Used only for measuring. _measureText and _initFont need this to have run first.
        _context = Rave.canvas.create(2.0, 2.0).getContext("2d");
    }

    /**
        Measures the width of a string with the current rendering context
        @util
    */
    protected double _measureText( String text ) {
        return _context.measureText(text).width;
    }

    /**
        Rather than attempting some degree of fitting forces the
        internal font size of the operation.
        @util
    */
    protected void _forceFontSize (int size, FontStyleStruct font) {
        // Only the size field changes, so 12 becomes "12px". _initFont must follow for
        // measurements to use the new size.
        font.fontSize   = (size + "px");
    }
  /**
    Does this operation apply truncation via textOverflow?
    @util
  */

    protected boolean _truncate () {
        return (this._textOverflow != null);
    }
/**
    Does this operation apply truncation via overflow:hidden?
    @util
  */
    protected boolean _clip () {
        return (!this._truncate());
    }

  /**
    Automatically invoke the internal methods _ellipsize or _clip
    based on user/programmer preference.
    @util
  */
    protected String _truncateOrClip (String testLine, TextData lines) {
        boolean truncate    = this._truncate();
        String line         = truncate ? this._ellipsize(testLine, lines) : this._clip(testLine, lines);

        // Null or empty results are returned but never stored as lines.
        if (line != null && !line.isEmpty()) {
            lines.add(line);
            return line;
        }

        return line;
    }
  /**
    Appy font clipping of text from overflow:hidden
    @util
  */
    protected String _clip (String text, TextData lines) {
        int index       = text.length();
        lines.truncated = false;
        if (index == 0) {
          lines.clipped = false;
          return (text);
        }

        String testLine = text.substring(0, index);

        // Drops one trailing character per pass. The first character is never removed, so a single
        // over-wide character is returned as is. clipped is set only when something was cut.
        while (this._measureText(testLine) > this._width && --index > 0) {
            testLine    = testLine.substring(0, index);
            lines.clipped = true;
        }

        return (testLine);
    }

  /**
    Appy font ellipsing of text.
    @util
  */
    protected String _doEllipsize (String text, TextData lines) {
        int marker      = text.length();
        // Text shorter than _overflowMin starts from empty, leaving just the marker.
        marker          = (marker < this._overflowMin) ? 0 : marker;
        // The added space keeps a whole line apart from the marker and is the first character
        // removed. marker counts it.
        String testLine = text.substring(0, marker) + " ";
        marker          ++;
        boolean exit    = false;

        while (this._measureText(testLine.concat(this._textOverflow)) > this._width && !exit) {
            marker--;
            // Either at least _overflowMin characters are kept before the marker, or none. With 3,
            // "abcdef" may shrink to "abc..." but never to "ab...".
            if (marker < this._overflowMin) {
                marker  = 0;
                exit    = true;
            }
            testLine = testLine.substring(0, marker);
        }

        // Returns null when even the bare marker is wider than the box.
        if (this._measureText(testLine.concat(this._textOverflow)) > this._width) {
          lines.truncated = false;
          return (null);
        }

        lines.truncated = true;
        return (testLine.concat(this._textOverflow));
    }

    /**
        Wrapper function .. uses _doEllipsize for text ellipsization
        @util
    */
    protected String _ellipsize (String text, TextData lines) {
        lines.clipped = false;
        // Text that already fits is returned unchanged and unmarked.
        if (this._measureText(text) <= _width) {
            lines.truncated = false;
            return text;
        }
        return this._doEllipsize(text, lines);
    }

    /**
        Obtain a processing operation depending on the optimization selected.
        @util
    */
    public static TextOperation getOperation(byte operation, String text_overflow) {

        // Only the default path can return null, and only when no overflow marker is given.
        switch (operation) {
            case WRAP: {
                WrapOperation fitter = new WrapOperation();
                fitter.textOverflow(text_overflow);
                return fitter;
            }

            case FIT: {
                FitOperation fitter = new FitOperation();
                fitter.textOverflow(text_overflow);
                return fitter;
            }

            case WRAP_FIT: {
                FitWrapOperation fitter = new FitWrapOperation();
                fitter.textOverflow(text_overflow);
                return fitter;
            }

            default: {
                if (text_overflow != null) {
                    TruncateOperation fitter = new TruncateOperation();
                    fitter.textOverflow(text_overflow);
                    return fitter;
                } else {
                    return null;
                }
            }
        }

    }

    /**
        Set the current operation text-overflow
        @util
    */
    public void textOverflow (String _overflow) {
        this._textOverflow = _overflow;
    }

    /**
        Set the overflow minimum
        @util
    */
    public void overflowMin (int _min) {
        // Stored as a magnitude, so -2 acts as 2.
        this._overflowMin = Math.abs(_min);
    }

    /**
        Initialize font size/line height details
        @util
    */
    protected void _initFont (TextData lines, FontStyleStruct font, double font_size) {
        // Rounded up to whole pixels: a size of 11 with 1.2 ems gives 14.
        lines.lineHeight    = Math.ceil(font_size * _ems);
        _context.font       = font.toString();
    }

    /**
        Split It
        @util
    */
    protected String[] _splitTextIntoWords (String _text) {
        return WordSplitter.spaceBasedSplit(_text);
    }




}
