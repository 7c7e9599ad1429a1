package com.ibm.vida.vizbundles.common.rave2;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.Color;
import com.ibm.vida.rave.core.color.HSL;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.css.CSSStyleSheet;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSContStops;
import com.ibm.vipr.renderingservice.data.IRSCatDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSDecorated;
import com.ibm.vipr.renderingservice.data.IRSFormatter;
import com.ibm.vipr.renderingservice.data.IRSItemClassSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.data.RSValueType;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;
import com.ibm.vipr.renderingservice.property.Length;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Common static functions for the renderer side of the Rave2 framework.
 */
public class Rave2Common {

    /**
     * Atomic, so concurrent callers always get distinct ids. The first id is 1, and the counter
     * wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger(0);

    public static int createUniqueId() {
        return lastId.incrementAndGet();
    }

    public static final double fontSizePx = 10d;

    /**
     * A SingleValueFn returning the key of a data point, or null for anything else.
     */
    private static final SingleValueFunction<Object, Object> dataPointKeyFn = new SingleValueFunction<Object, Object> (){
        @Override
        public Object getValue(Object _dataPoint) {
            if( _dataPoint instanceof IRSDataPoint )
                return ((IRSDataPoint)_dataPoint).getKey() ;
            return null;
        }
    };

    /**
     * Returns the value of a data point for a given slot as a Double.
     * @param _point
     * @param _slot
     * @return the value or null if not found or missing.
     */
    public static Double getValue(IRSDataPoint _point, String _slot) {
        IRSDatum datum = _point.get(_slot);
        if( ! (datum instanceof IRSValue) ) return null;
        IRSValue value = (IRSValue)datum;
        // Missing values return null rather than a number.
        if( value.getValueType() == RSValueType.Missing ) return null;
        Object rawValue = value.getValue();
        if( rawValue == null ) return null;
        if( rawValue instanceof Number ) return ((Number) rawValue).doubleValue();
        // Non-numeric raw values are parsed from their text; text that is not a number throws
        // NumberFormatException.
        return Double.parseDouble(rawValue.toString());
    }

    public static SingleValueFunction<Object,Object> createValueFn(final String slot){
        return new SingleValueFunction<Object, Object>() {
            @Override
            public Object getValue ( Object _data ) {
                if( _data instanceof IRSDataPoint )
                    return Rave2Common.getValue( (IRSDataPoint) _data, slot );
                return null;
            }
        };
    }

    public static SingleValueFunction<Object,Object> createStaticValueFn(final Object _value){
        return new SingleValueFunction<Object, Object>() {
            @Override
            public Object getValue ( Object row ) {
                return _value ;
            }
        };
    }


    
    /**
     * Returns a function ({@link SingleValueFunction}) from Key type data that can be used as a Rave key function.
     * If slot is null returns a KeyFunction from a datapoint to it's DataPointKey
     * Else returns a KeyFunction from an IRSDataPoint to the key of the tuple in the dataPoint slot specified.
     * If the slotName has no tuple, key will be null
     * @param _slot identifying the data.
     * @return a SimpleKeyFn
     */
    public static SingleValueFunction<Object, Object>  createKeyFn(final String _slot){

        // A null slot returns the shared data-point key function, not a new instance.
        if (_slot==null) return dataPointKeyFn ;

        return new SingleValueFunction<Object, Object> (){
            @Override
            public Object getValue(Object _dataPoint) {
                if( _dataPoint instanceof IRSDataPoint ) {
                    IRSDatum datum = ((IRSDataPoint)_dataPoint).get(_slot);
                    if( datum instanceof IRSTuple ) {
                        return ((IRSTuple)datum).getKey();
                    }
                }
                return null;
            }};
    }

    /**
     * @return a FormattedValueFn to get the caption string for the label of Tuple specified by slotName.
     * Producing Null if there is none.
     */
    public static SingleValueFunction<Object, Object> createCaptionFn (final String _slot) {

        return new SingleValueFunction<Object, Object>(){

            @Override
            public Object getValue(Object data) {

                if( data instanceof  IRSDataPoint ) {

                    IRSDatum datum = ((IRSDataPoint)data).get(_slot);
                    if( datum instanceof IRSTuple )
                        return ((IRSTuple)datum ).getCaption(RSFormatKind.Label);
                    // Non-missing plain values are returned raw, not as formatted captions.
                    if( datum instanceof IRSValue ) {
                        IRSValue val = (IRSValue)datum;
                        if( val.getValueType() != RSValueType.Missing )
                            return ( (IRSValue)datum ).getValue() ;
                    }
                    return null ;
                }

                if( data instanceof  IRSTuple )
                    return ((IRSTuple)data).getCaption(RSFormatKind.Label);

                if (data instanceof IRSItemClassSet) {
                    return ((IRSItemClassSet)data).getCaption(RSFormatKind.Label) ;
                }

                return null ;
            }
        };
    }

    /**
     * @param _slot
     * @return a function to get the index, as a string, of the Tuple specified by slot.
     * Null if there is none.
     */
    public static SingleValueFunction<Object, Object>  createIndexFn(final IRSSlot _slot){

        return new SingleValueFunction<Object, Object>(){

            @Override
            public Object getValue ( Object _data ) {

                if ( _data instanceof IRSDataPoint ) {
                    IRSDatum datum = ( (IRSDataPoint) _data ).get( _slot );
                    if( datum instanceof IRSTuple )
                        return String.valueOf( ( (IRSTuple) datum ).getIndex() );
                }
                return null;
            }
        };
    }

    /**
     * @param _slotName
     * @return a function to get the index, as a string, of the Tuple specified by slot name.
     * Null if there is none.
     */
    public static SingleValueFunction<Object, Object>  createIndexFn(final String _slotName){

        return new SingleValueFunction<Object, Object>(){

            @Override
            public Object getValue ( Object _data ) {

                if ( _data instanceof IRSDataPoint ) {
                    IRSDatum datum = ( (IRSDataPoint) _data ).get( _slotName );
                    if( datum instanceof IRSTuple )
                        return String.valueOf( ( (IRSTuple) datum ).getIndex() );
                }
                return null;
            }
        };
    }



    /**
     * @param _slot
     * @return the tuple indexes of the slot as strings.
     * Null if the slot has no categorical data item.
     */
    public static List<Object> createCatDomain(final IRSSlot _slot){

        // Index strings match what createIndexFn yields and what createTupleFormatter parses back.
        return mapTuples(_slot, tup -> String.valueOf(tup.getIndex()));
    }

    public static List<Object> mapTuples(final IRSSlot _slot, final Function<IRSTuple, Object> _mapFunc) {
        IRSDataItem dataItem = _slot.getDataItem();
        if( dataItem == null ) return null ;

        IRSCatDataItem catDataItem = dataItem.asCat();
        if( catDataItem == null ) return null ;

        // Output preserves tuple order, so position i corresponds to tuple i.
        return catDataItem.getTuples().stream()
            .map(_mapFunc)
            .collect(Collectors.toList());
    }

    /**
     *
     * @param _slot
     * @return a CustomFormatter suitable for tuple caption
     */
    public static CustomFormatter  createTupleFormatter(final IRSSlot _slot) {

        // The data item is resolved once, when the formatter is created. The slot must already
        // hold a categorical data item at this point.
        final IRSCatDataItem dataItem = _slot.getDataItem().asCat();
        return new CustomFormatter() {

            @Override
            public String getValue(Object _context, Object _value, int _index, int _groupIndex,
                    CustomFormatInfo _info, boolean _simplified) {

                // The value will be the String Integer index
                if( _value instanceof String ) {
                    try {
                        // Values that are not integer strings, or indexes with no tuple, format as
                        // "".
                        int tupleIndex = Integer.parseInt( (String)_value );
                        IRSTuple tuple = dataItem.getTuple( tupleIndex );
                        if( tuple == null ) return "" ;
                        return tuple.getCaption( RSFormatKind.Label );
                    } catch( NumberFormatException e ) {
                        return "" ;
                    }
                }
                return "" ;
            }
        };
    }

    /**
     *
     * @param _slot
     * @return a CustomFormatter suitable for tuple caption based on key
     */
    public static CustomFormatter createTupleFormatterByKey( final IRSSlot _slot) {

        final IRSCatDataItem dataItem = _slot.getDataItem().asCat();
        return new CustomFormatter() {

            @Override
            public String getValue(Object _context, Object _value, int _index, int _groupIndex,
                    CustomFormatInfo _info, boolean _simplified) {
                // The value will be the tuple key
                if( _value instanceof String ) {
                    // This is a linear scan, and the first tuple with an equal key wins. Every
                    // tuple key must be non-null.
                    IRSTuple matchingTuple = null;
                    List<IRSTuple> tuples = dataItem.getTuples();
                    for (int i=0, l=tuples.size(); i<l; i++){
                        IRSTuple tuple = tuples.get(i);
                        if (tuple.getKey().equals(_value)){
                            matchingTuple = tuple;
                            break;
                        }
                    }

                    if (matchingTuple != null)
                        return matchingTuple.getCaption( RSFormatKind.Label );
                    else
                        return "";
                }
                return "" ;
            }
        };
    }



    /**
     *
     * @param _d decorable data item
     * @param _name the name
     * @return the boolean decoration or false
     */
    public static boolean getDecorationBool( IRSDecorated _d, String _name  ) {
        if( _d == null ) return false ;
        // Decorations that are absent or not Boolean count as false.
        Object result = _d.getDecoration(_name,false);
        return result instanceof Boolean ? (Boolean)result : false ;
    }

    public static String colorToString(Object _color){
        if (_color == null){
            return "";
        } else {
            return _color.toString();
        }
    }

    public static AbstractScale<Object, Object> contPaletteToScale(
            IRSContPaletteProperty _contPalette, IRSContDataItem _dataItem){
        List<Object> domain = new ArrayList<Object>();
        List<Object> range = new ArrayList<Object>();
        IRSContStops stops = _contPalette.getColorStops(_dataItem);

        for (IRSColorStop stop : stops.getAligned()){
            domain.add(stop.getValue());
            range.add(stop.getColor().toString());
        }

        // Interpolating stops use a linear scale that blends colors. Otherwise a quantize scale
        // maps values to discrete color bands. The domain and range have one entry per stop.
        if (stops.mustInterpolate()){
            return (AbstractScale)Rave.scale.linear().range(range).domain(domain);
        }
        return Rave.scale.quantize().range(range).domain(domain);
    }

    public static AbstractScale<Object, Object> catPaletteToScale(
            IRSCatPaletteProperty _catPalette, IRSCatDataItem _dataItem){

        // With no tuples there is nothing to key on, so the scale gets a one-color range and no
        // domain.
        if (_dataItem == null || _dataItem.getTupleCount() == 0){
            return (AbstractScale)Rave.scale.ordinal().range(Arrays.asList((Object) _catPalette.getColor(null)));
        }

        List<Object> domain = new ArrayList<Object>();
        List<Object> range = new ArrayList<Object>();

        // Domain and range are filled in tuple order, so key i pairs with the color of tuple i.
        for(IRSTuple tuple : _dataItem.getTuples()){
            domain.add(tuple.getKey());
            range.add(_catPalette.getColor(tuple).toString());
        }
        return (AbstractScale)Rave.scale.ordinal().range(range).domain(domain);

    }


    private static class PercentageFormatter extends CustomFormatter implements IRSFormatter {

        private final java.text.NumberFormat formatter ;

        /**
         * Creates a percentage formatter with the specified number of fractional digits.
         *
         * The value 0.23 would be formatted with 2 minimum and maximum fraction digits
         * as <code>23.00%</code>.
         *
         * @param _minFractionDigits minimum number of fraction digits (at least 0)
         * @param _maxFractionDigits maximum number of fraction digits (at least 0)
         */
        public PercentageFormatter( final int _minFractionDigits, final int _maxFractionDigits, final Locale _locale ) {

            this.formatter = java.text.NumberFormat.getPercentInstance( _locale );
            // Order matters here. Setting the maximum after the minimum lets a smaller maximum
            // pull the minimum down. For example, (3, 1) formats with exactly 1 fraction digit.
            formatter.setMinimumFractionDigits( _minFractionDigits );
            formatter.setMaximumFractionDigits( _maxFractionDigits );
        }


        @Override
        public String getValue(Object _context, Object _value, int _index, int _groupIndex,
                CustomFormatInfo _info, boolean _simplified) {

            // Only Double values are accepted here; any other type throws ClassCastException.
            return formatter.format( (Double) _value);
        }


        @Override
        public String format ( final Object _value ) {

            // NumberFormat accepts any Number here and throws IllegalArgumentException for other
            // types.
            return formatter.format( _value );
        }
    }

    /**
     * Creates a percentage formatter.
     *
     * @param _minFractionDigits minimum number of fraction digits (at least 0)
     * @param _maxFractionDigits maximum number of fraction digits (at least 0)
     */
    public static PercentageFormatter createPercentageFormatter( final int _minFractionDigits, final int _maxFractionDigits, final Locale _locale ) {

        // Negative digit counts are rejected before NumberFormat sees them. A minimum greater than
        // the maximum is not rejected.
        if( ( _minFractionDigits < 0 ) || ( _maxFractionDigits < 0 ) ) {

            throw new IllegalArgumentException( "Fraction digits have to be zero or positive." );
        } else {

            return new PercentageFormatter( _minFractionDigits, _maxFractionDigits, _locale );
        }
    }


    /**
     * Creates a custom formatter for the given slot.
     * 
     * @param _slot The slot to create formatter for.
     * @return A custom formatter that formats the given value using
     * the DataItem of the passed in slot, or {@code null} if the slot has no
     * continuous DataItem.
     */
    public static CustomFormatter createValueFormatter(final IRSSlot _slot, final RSFormatKind _format){


        IRSDataItem dataItem = _slot.getDataItem();
        if( dataItem == null ) return null ;

        IRSContDataItem contDataItem = dataItem.asCont();
        if( contDataItem == null ) return null ;

        // The formatter and format kind are fixed when this is created.
        final IRSFormatter formatter = contDataItem.getFormatter( _format );

        return new CustomFormatter() {

            @Override
            public String getValue(Object _context, Object _value, int _index, int _groupIndex,
                    CustomFormatInfo _info, boolean _simplified) {

                return formatter.format( _value );
            }
        };
    }


    /**
     * Converts {@link Length}s to pixels.
     * i.e. Converts abstract notions of length (e.g. % or em) into actual length values (px).
     * <br>
     * @param _cssValue
     * @param _extent
     */
    public static Double calculatePixelSize(final Object _cssValue, double _extent) {

        // This overload is chosen only for non-String static types. Em sizes resolve against
        // fontSizePx (10).
        return CSSConverter.convertCSSSizeToPixelNumber(_cssValue, _extent, fontSizePx) ;
    }

    public static String translate(double _x, double _y) {

        // Doubles are concatenated as is, e.g. "translate(1.0, 2.0)".
        return "translate(" + _x +", "+_y+")";
    }

    /**
     * This resolves against a fixed extent of 100 and a font size of 16, not against fontSizePx.
     * Font sizes from this path can therefore differ from calculatePixelSize.
     */
    private static Double cssSizeToPixel( String _size ) {

        return CSSConverter.convertCSSSizeToPixelNumber( _size, 100, 16 );
    }

    public static OMap<String, Object> composeFontStyleProperty(Font _font, IRSColor _color) {

        OMap<String, Object> object = new OMap<>();

        if (_font != null) {
            if (_font.family != null) {
                object.put("font-family", _font.familyCss());
            }

            if (_font.size != null) {
                // use the size but make sure it's converted to px
                object.put("font-size", cssSizeToPixel(_font.sizeCss()));
            }

            if (_font.style != null) {
                object.put("font-style", _font.styleCss());
            }

            if (_font.weight != null) {
                object.put("font-weight", _font.weightCss());
            }
        }

        if( _color != null ) {
            object.put("fill", _color.toString()) ;
        }

        return object;
    }


    public static String composeFontStylePropertyString( Font _font, IRSColor _color){

        String cssPart;
        StringBuilder styleFont = new StringBuilder();

        if (_font != null) {

            cssPart = _font.familyCss();
            if (cssPart.length() > 0) {
                styleFont.append("font-family:");
                styleFont.append(cssPart);
                styleFont.append(";");
            }

            // The family, size, style and weight CSS strings must be non-null, because length() is
            // called on each. The size is appended as a bare number with no "px", e.g.
            // "font-size:12.0;".
            cssPart = _font.sizeCss();
            if (cssPart.length() > 0) {
                styleFont.append("font-size:");
                // use the size but make sure it's converted to px
                styleFont.append(cssSizeToPixel(cssPart));
                styleFont.append(";");
            }

            cssPart = _font.styleCss();
            if (cssPart.length() > 0) {
                styleFont.append("font-style:");
                styleFont.append(cssPart);
                styleFont.append(";");
            }

            cssPart = _font.weightCss();
            if (cssPart.length() > 0) {
                styleFont.append("font-weight:");
                styleFont.append(cssPart);
                styleFont.append(";");
            }
        }

        if( _color != null ) {
            styleFont.append("fill:");
            styleFont.append(_color.toString()) ;
            styleFont.append(";");
        }

        return styleFont.toString();

    }

    public static RunFunction<Selector> createLabelStyleFn(Font _defaultFont, Font _mergeFont) {

        Font mergedFont = Font.merge(_defaultFont, _mergeFont);
        // Styles are composed once; every run applies the same map. Passing null color means no
        // fill is set.
        final OMap<String, Object> styles = composeFontStyleProperty(mergedFont, null);

        return new RunFunction<Selector>() {
            @Override
            public Object run(Selector _selection, Object... args) {
                _selection.style(styles);
                return null;
            }
        };
    }

    public static String svgRef(String _id) {

        // Builds a reference such as "url(#id)", for use in SVG attributes that point at a defined
        // element.
        return "url(#"+_id+")";
    }

    public static RunFunction<Selector> textShadow(final int _offsetX, final int _offsetY, final int _blur, final Color _color) {

        return new RunFunction<Selector>() {

            @Override
            public Object run(Selector context, Object... args) {

                // This produces, for example, "1px 2px 3px <color>". _color must be non-null when
                // the function runs.
                context.style( "text-shadow",
                        new StringBuilder().append(_offsetX).append("px ")
                                .append(_offsetY).append("px ")
                                .append(_blur).append("px ").append(_color.toString())
                                .toString() );

                return null;
            }
        };
    }

    /**
     * Desaturate the specified color.
     * @param _color
     * @return color with no saturating applied or null if the color is null
     */
    public static Color desaturateColor( final Color _color ) {

        if( _color == null )  return null ;

        HSL hsl = Rave.hsl( _color );

        // Zero saturation keeps the hue and lightness, giving a gray of the same lightness.
        return Rave.hsl( 
                hsl.getH(),
                0,
                hsl.getL());
    }

    /**
     * Applies lightness to the specified color.
     * @param _percentage typically between 0 and 1, currently unbounded.
     * @param _color the color
     * @return a color with the given percentage (linear) applied to the lightness or null.
     */
    public static Color applyLightnessToColor( final Color _color, float _percentage) {

        if( _color == null ) return null ;

        HSL hsl = Rave.hsl(_color);

        // Lightness is scaled, so 0.5 halves it. Factors above 1 can push it past the normal
        // range.
        return Rave.hsl(
                hsl.getH(),
                hsl.getS(),
                hsl.getL() * _percentage);

    }

    /** Calculates the contrast ratio between the specified colors fulfilling the W3C standard.
     * @return The contrast ratio between the specified colors.
     */
    public static double calculateContrastRatio( final Color _foreground, final Color _background ) {

        final double foregroundLuminance = _foreground.getLuminance();
        final double backgroundLuminance = _background.getLuminance();
        final double result;
        if( foregroundLuminance >= backgroundLuminance ) {

           // The lighter luminance is always the numerator, so the ratio runs from 1 to 21. For
           // example, white on black gives 1.05 / 0.05 = 21.
           result = ( foregroundLuminance + 0.05 )
                 / ( backgroundLuminance + 0.05 );

        } else {

           result = ( backgroundLuminance + 0.05 )
                 / ( foregroundLuminance + 0.05 );
        }

        return result;
    }

    /** Returns the specified foreground color if it doesn't invalidate UI conform
     *  color accessibility. Otherwise the returned color is contrast shifted such
     *  that a minimal contrast ratio of {@code 4.5} with the background is achieved.
     * @param _foreground
     * @param _background
     */
    public static Color contrastColorAccessibility( final Color _foreground,
          final Color _background ) {

        // 4.5 is the WCAG AA minimum for normal-size text.
        final double minimalContrastRatio = 4.5;
        final double currentContrast = calculateContrastRatio( _foreground,
              _background );

        final Color result;
        if( currentContrast < minimalContrastRatio ) {

           result = contrastColor( _foreground, _background,
                 minimalContrastRatio );

        } else {

           result = _foreground;
        }

        return result;
    }

    /** Shifts the foreground color such that the contrast ratio {@code @_contrast} fits.
     * @param _foreground The color on which the contrast shift is applied.
     * @param _background The reference color
     * @param _contrast The desired contrast with {@code _background}.
     */
    public static Color contrastColor( final Color _foreground,
          final Color _background, final double _contrast ) {

        // The shift is computed from the background color, with the foreground as the color being
        // moved.
        return Rave.rgb( _background )
              .contrastShift( _foreground, _contrast);
    }

    /**
     * Splits a label into lines of at most max_length characters, using at most max_lines lines,
     * and ends truncated text with an ellipsis.
     * @param _string
     * @param max_length
     * @param max_lines
     */
    public static List<String> labelFormat(final String _string, final int max_length, final int max_lines){
        // Labels no longer than max_length come back unchanged as a one-element list. Longer ones
        // are split on single spaces and filled greedily. Example: "aaa bbb ccc" with max_length 5
        // and max_lines 2 gives ["aaa", "bbb …"].
        if (_string.length() > max_length){
            String[] split = _string.split(" ");
            int curline = 0;
            List<String> multiline = new ArrayList<String>();
            boolean numberOfLinesExceeded = false;
            multiline.add("");
            for (int i=0; i<split.length; i++){

                // The joining space is not counted here, so a filled line can reach max_length + 1
                // characters before it wraps.
                if (multiline.get(curline).length() + split[i].length() > max_length){
                    // if we are at the maximum number of lines
                    // put whatever is left in the last line
                    // otherwise move to the next line
                    if (curline == max_lines - 1){
                        // the ellipsis is added after the loop
                        multiline.set(curline, multiline.get(curline) + (multiline.get(curline).length() == 0 ? "" : " ") + split[i]);

                        numberOfLinesExceeded = true;
                        break;
                    } else {
                        curline += 1;
                        multiline.add("");
                    }
                }
                multiline.set(curline, multiline.get(curline) + (multiline.get(curline).length() == 0 ? "" : " ") + split[i]);
            }
            // An overlong last line is cut to max_length - 1 characters plus the ellipsis, so it
            // ends at exactly max_length characters. In the example, "bbb ccc" becomes "bbb " +
            // "…".
            if (multiline.get(multiline.size() - 1).length() > max_length){
                multiline.set(multiline.size() - 1, multiline.get(multiline.size() - 1).substring(0, max_length - 1) + "\u2026");
            } else if (numberOfLinesExceeded){
                multiline.set(multiline.size() - 1, multiline.get(multiline.size() - 1).substring(0, multiline.get(multiline.size() - 1).length() - 1) + "\u2026");
            }
            return multiline;
        }
        return Arrays.asList(_string);
    }

    /**
     * Evaluates a CSS expression and makes sure that the size is bounded by 0 <= value <= _extent.
     * @param _cssValue a css expression (as you would specify in pixels, percentage, em or ex)
     * @param _extent the spanning range (for percentage calculations)
     * @return a value between 0 and _extent
     */
    public static double evaluateSize( final String _cssValue, double _extent ) {

        // A String argument selects the Length-based overload of calculatePixelSize, not the
        // CSSConverter one. Example: "150%" of extent 200 gives 300, which is clamped to 200. A
        // negative result is raised to 0.
        final double pixelSize = calculatePixelSize( _cssValue, _extent );
        return Math.max( 0, Math.min( pixelSize, _extent ) );
    }

    /**
     * @param _cssValue
     * @param _extent the whole extent
     */
    public static double calculatePixelSize( final String _cssValue, double _extent ) {

        final Length length = Length.parse( _cssValue );
        double pixelSize = length.calculatePx( _extent, fontSizePx );
        return pixelSize;
    }

    /**
     * Loads and closes the passed in resource.
     *
     * @param _css The resource to load.
     * @param _classLoader The classloader that is responsible to load the resource.
     * @return The loaded stylsheet or {@code null} if loading the resource wasn't possible.
     */
    public static CSSStyleSheet loadCss( final String _css, final ClassLoader _classLoader ) {

        CSSStyleSheet result = null;
        Scanner scanner = null;
        try{

            final InputStream inputStream = _classLoader.getResourceAsStream( _css );
            if( inputStream == null ) return null ;
            // the delimiter never matches, so the whole resource is read as one token
            scanner = new Scanner( inputStream ).useDelimiter( "$^" ); 
            // An empty resource yields null. The finally block still closes the scanner, and with
            // it the stream.
            if( !scanner.hasNext() ) return null ;
            result = Rave.css.importCSS( scanner.next() );
        }
        finally {

            if( scanner != null ) {

                scanner.close();
            }
        }

        return result;
    }

    /**
     * Removes the passed in stylsheet from the main instance of Rave.
     *
     * @param _styleSheet The stylesheet to remove.
     */
    public static void removeCss(final CSSStyleSheet _styleSheet){

        if( _styleSheet != null ) {

            Rave.css.removeStyleSheet( _styleSheet );
        }
    }


    /**
     * Finds the corresponding tuple in the given slot identified by the given key .
     * @return The corresponding tuple, or {@code null} if no such tuple exists.
     */
    public static IRSTuple findTuple(final IRSSlot _slot, final Object _key) {

        // The slot must hold a categorical data item. Duplicate keys resolve to the first tuple in
        // order.
        for(final IRSTuple tuple : _slot.getDataItem().asCat().getTuples()) {

            if(tuple.getKey().equals(_key)) {

                return tuple;
            }
        }

        return null;
    }

    private static class FontSize {

        final double value;
        final String unit;
        final boolean absolute;

        FontSize(double _value, String _unit) {

            this.value = _value;
            this.unit = _unit.toLowerCase();
            this.absolute = !_unit.equals("em") && !_unit.equals("%") && !_unit.equals("rem");
        }

        /**
         * Rules: a null size keeps this size, and an absolute size wins outright. em and rem
         * multiply by the value, and % multiplies by value/100. Example: 20px applied with 150%
         * gives 30px.
         */
        FontSize apply(FontSize _size, FontSize _remSize){

            if (_size == null){
                return this;
            } else if (_size.absolute){
                return _size;
            }

            // rem is resolved against the root size, never against this size.
            final FontSize base = _size.unit.equals("rem") ? _remSize : this;
            // if it's em, just multiply value by value
            // rem multiplies value * rem size ( rem can be any unit, e.g. percent, pixel )
            // otherwise, divide value by 100
            final double mult = _size.unit.equals("em") || _size.unit.equals("rem") ? _size.value : _size.value/100;

            return new FontSize(base.value * mult, base.unit);
        }

        @Override
        public String toString(){
            return value + unit;
        }
    }

    /**
     * Only leading digits and '.' are taken as the number, so signs and exponents are not
     * accepted. "12" parses as 12px, while "-2px" yields null because the numeric prefix is empty.
     */
    private static FontSize parseFontString(String _fontSize) {

        if (_fontSize == null || "".equals(_fontSize)) return null ;

        int l = _fontSize.length() ;

        int unitStart = l ;
        for( int i=0 ; i<l ; i++ ) {

            char c = _fontSize.charAt( i ) ;
            if ( ! ( Character.isDigit( c )
                    || c == '.'
                    ) ) {
                unitStart = i ;
                break ;
            }
        }

        double value = 0 ;
        try {
            value = Double.parseDouble( _fontSize.substring( 0 , unitStart ) );
        } catch( NumberFormatException e ) {
            return null ;
        }

        String unit = _fontSize.substring( unitStart ) ;
        // A bare number is treated as pixels.
        if ( "".equals( unit ) ) unit = "px";

        return new FontSize( value , unit );
    }

    /**
     * Returns a string that contains an absolute font size (e.g. 12px) as indicated by the given parameters.
     * Relative sizes (em, %, rem) are resolved against the base font size, rem against _remSize.
     * @param _baseFontSize the size everything is relative to; if null or unparseable, _remSize is used.
     * @param _fontSize the size to apply on the base size; if null or unparseable, the base size is returned.
     * @param _remSize the font size of the root element (for rem).
     *
     * @return The returned font size.
     */
    public static String getAbsoluteFontSize(String _baseFontSize, String _fontSize, String _remSize) {

        // Worked example: base "2em", size "150%" and rem "10px". The base resolves to 2 × 10px =
        // 20px, and 150% of that gives "30.0px", because the value is printed as a double.
        FontSize baseFontSize = parseFontString(_baseFontSize);

        FontSize fontSize = parseFontString(_fontSize);
        FontSize remSize = parseFontString(_remSize);

        // With no usable base, relative sizes resolve against the rem size instead.
        if (baseFontSize == null){
            // found nothing in canvas,
            // use the parent document's size
            // ( or remSize if nothing in document)
            baseFontSize = remSize;
        } else {
            // otherwise apply remSize ( resolving rem and em )
            baseFontSize = remSize.apply(baseFontSize, remSize);
        }

        if (fontSize == null){
            // there is no font size to apply on base
            return baseFontSize.toString();
        }

        // Absolute sizes replace the base. em and % scale the base, and rem scales the rem size.
        return baseFontSize.apply(fontSize, remSize).toString();

    }


    public static String getAbsoluteFontSize(String _baseFontSize, String _fontSize) {
        return getAbsoluteFontSize(_baseFontSize, _fontSize, "10px" );
    }

    public static boolean isDarkColor(Color _color) {

        return isDarkColor(_color, 0.5);
    }

    public static boolean isDarkColor(Color _color, double cutOffPoint) {
        if(_color == null){
            return false;
        }
        RGB rgbColor = Rave.rgb(_color);

        // Alpha value is basically nothing and should not affect the dark/light assignment of the color.
        // To be able to display text properly the returned value may however be used.
        if(rgbColor.getA() == 0.00){
            return false;
        }

        // weighted brightness of the color channels
        double brightness = 0.33 * (rgbColor.getR()/255) + 0.5 * (rgbColor.getG()/255) + 0.16 * (rgbColor.getB()/255);

        return brightness < cutOffPoint;
    }


}
