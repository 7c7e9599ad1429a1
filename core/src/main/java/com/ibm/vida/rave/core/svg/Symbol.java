package com.ibm.vida.rave.core.svg;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.internal.svg.symbol.CircleSymbolCreator;
import com.ibm.vida.rave.core.internal.svg.symbol.CrossSymbolCreator;
import com.ibm.vida.rave.core.internal.svg.symbol.DiamondSymbolCreator;
import com.ibm.vida.rave.core.internal.svg.symbol.SquareSymbolCreator;
import com.ibm.vida.rave.core.internal.svg.symbol.TriangleDownSymbolCreator;
import com.ibm.vida.rave.core.internal.svg.symbol.TriangleUpSymbolCreator;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * Symbol generator: for each datum it picks a creator by the type from type_fn and calls it with
 * the size from size_fn, giving the symbol's string.
 */
public class Symbol implements ValueFunction<Object, String>
{
    private static double DEFAULT_SIZE = 64;
    @InlineStringConstant
    private static final String SYMBOLS_KEY = "SYMBOLS_KEY";

    /**
     * Held in a field so getValue can fall back to it when a type has no registered creator.
     */
    private static SymbolCreator r2_svg_symbolCircle = new CircleSymbolCreator();

    private static ES6Map<String, SymbolCreator> createSymbols() {
        ES6Map<String, SymbolCreator> result = ES6Map.create();

        result.set("circle", r2_svg_symbolCircle);
        result.set("cross", new CrossSymbolCreator());
        result.set("diamond", new DiamondSymbolCreator());
        result.set("square", new SquareSymbolCreator());
        result.set("triangle-down", new TriangleDownSymbolCreator());
        result.set("triangle-up", new TriangleUpSymbolCreator());

        return result;
    }

    /**
     * Per-context registry of creators, plus the list of their keys in registration order.
     */
    private static class SymbolsMap
    {
        final ES6Map<String, SymbolCreator> r2_svg_symbols;
        final List<String> types;

        SymbolsMap() {
            r2_svg_symbols = createSymbols();
            final List<String> keys = r2_svg_symbols.keys();
            types = new ArrayEx<>();

            for (int i = 0; i < keys.size(); ++i) {
                types.add(keys.get(i));
            }
        }

        /**
         * First registration wins: an existing key is never replaced and returns false, so types
         * never gains a duplicate.
         */
        boolean register(final String key, final SymbolCreator c) {
            if (r2_svg_symbols.get(key) != null) {
                return false;
            }

            r2_svg_symbols.set(key, c);
            types.add(key);

            return true;
        }
    }

    /**
     * Built lazily and stored in the current Rave context, so each context starts with its own
     * copy of the built-in creators.
     */
    private static SymbolsMap getSymbols() {
        SymbolsMap symbols =  (SymbolsMap) RaveContextManager.INSTANCE.getRaveContext().getData(SYMBOLS_KEY);
        if (symbols == null) {
            symbols = new SymbolsMap();
            RaveContextManager.INSTANCE.getRaveContext().putData(SYMBOLS_KEY, symbols);
        }

        return symbols;
    }

    /**
     * Returns the live list, which register appends to.
     */
    public static List<String> getSymbolTypes() {
        return getSymbols().types;
    }

    static boolean register(final String key, final SymbolCreator c) {
        return getSymbols().register(key, c);
    }

    private ValueFunction<Object, String> type_fn = TYPE_FN;
    private ValueFunction<Object, ? extends Number> size_fn = SIZE_FN;

    private static ValueFunction<Object, ? extends Number> SIZE_FN = new ValueFunction<Object, Number>() {
        @Override
        public Number getValue(Object datum, Object data, int index, int groupIndex) {
            return DEFAULT_SIZE;
        }
    };

    private static ValueFunction<Object, String> TYPE_FN = new ValueFunction<Object, String>(){

        @Override
        public String getValue(Object datum, Object data, int index, int groupIndex) {
            return "circle";
        }};

    public Symbol() {
        super();
    }

    public String getValue(final Object datum, final Object data, final int index, final int grpIndex) {
        final String sym_type = type_fn.getValue(datum, data, index, grpIndex);
        SymbolCreator sym_creator = getSymbols().r2_svg_symbols.get(sym_type);
        // An unknown type falls back to the circle rather than failing.
        if (sym_creator == null) {
            sym_creator = r2_svg_symbolCircle;
        }

        // The size accessor may return any Number subtype; it is converted to double before the
        // creator sees it.
        return sym_creator.create(ObjectConverter.toDouble(size_fn.getValue(datum, data, index, grpIndex)));
    }

    public ValueFunction<Object, String> type() {
        return type_fn;
    }

    /**
     * Sets the symbol type for this symbol generator. Symbol types may be specified either
     * as built-in names or a function, the later of which allows a symbol type to be
     * dynamically determined per datum by interpreting the data programmatically.
     * <p/>
     * <p/>
     * Built-in symbol types
     * <p/>
     * The built-in symbol types are as follows:
     * <ul>
     * <li>circle: a circle of a given area.</li>
     * <li>cross: a Greek cross or plus sign.</li>
     * <li>diamond: a rhombus.</li>
     * <li>square: an axis-aligned square.</li>
     * <li>triangle-down: a downward-pointing equilateral triangle.</li>
     * <li>triangle-up: an upward-pointing equilateral triangle.</li>
     * </ul>
     *
     * @param Symbol may be specified either as built-in names or a function
     *                     which is invoked with the same arguments.
     * @return this Symbol generator
     */
    public Symbol type(ValueFunction<Object, String> Symbol) {
        // A null function is never stored; it is replaced by a constant function returning null,
        // so type_fn is never null.
        if (Symbol != null) {
            type_fn = Symbol;
        } else {
            this.type((String) null);
        }
        return this;
    }

    /**
     * Sets a constant value Symbol. If the Symbol is not present then the default constant function is used.
     *
     * @param value The Symbol value
     * @return this symbol generator
     */
    public Symbol type(final String value) {
        type_fn = new ValueFunction<Object, String>() {

            @Override
            public String getValue(Object datum, Object data, int index, int groupIndex) {
                return value;
            }

        };
        return this;
    }

    /**
     * Returns the current size accessor, which defaults to a constant function returning
     * 64. The size accessor is invoked for each set of arguments passed to the symbol
     * generator.
     *
     * @return current size accessor function.
     */

    public ValueFunction<Object, ? extends Number> size() {
        return size_fn;
    }

    /**
     * Specifies the size of the symbol as a function of the data; larger values produce
     * larger symbols. A null function sets a constant size of 0.
     *
     * @param number a function which is invoked with the arguments passed to the
     *               symbol generator.
     * @return this symbol generator.
     */
    public Symbol size(final ValueFunction<Object, ? extends Number> number) {

        if (number != null) {
            size_fn = number;
        } else {
            this.size(0);
        }
        return this;
    }

    /**
     * Specifies a constant size for every symbol; larger values produce larger symbols.
     *
     * @param number of a constant size attribute.
     * @return this symbol generator.
     */
    public Symbol size(final double number) {

        // Every datum gets the same size; the value is captured when this is called.
        size_fn = new ValueFunction<Object, Number>() {

            @Override
            public Number getValue(Object datum, Object data, int index, int groupIndex) {
                return number;
            }
        };
        return this;
    }

}
