/*
 * Draws one or two SVG path symbols inside each node of a selection, with shape, size, fill,
 * stroke and pointer behaviour set through chainable setters. run() looks up a data function by
 * symbol type and joins its symbol data under each node as paths carrying the symbolShape class.
 * It then transitions the paths' fill and stroke. Each datum keeps the original node data, so the
 * size, fill and color functions still receive that data, and the shared Symbol generator turns a
 * datum's type and size ratio into the path shape.
 */
package com.ibm.vida.rave.bundles.utilities;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.rave.library.property.CommonPropertyConstants;

/**
 * BundleSymbolComponent draws symbol shapes for each node of a selection.
 */
public class BundleSymbolComponent implements RunFunction<Selection<?>> {

	// symbol options
	private String _symbolType = "circle";
	//draw the symbol with no border
	private double DEFAULT_STROKE_WIDTH = 0.0;
	
	// ValueFunction returns whether the symbol is filled
	private ValueFunction<Object,Object> _useFill = DEFAULT_FILL;
	/**
	 * Returns the base symbol area before the size ratio is applied; its absolute value is used,
	 * and it also decides the stroke width.
	 */
	private ValueFunction<Object, Object> _symbolSize = DEFAULT_SIZE;
	/**
	 * Its result becomes the datum fill, which colors both the fill and the stroke; it is called
	 * with a null context and indices of 0.
	 */
	private ValueFunction<SceneNode, Object> _color = DEFAULT_COLOR;
	/**
	 * Applied only when the absolute size is 70 or more; smaller symbols get a 1px stroke.
	 */
	private double _strokeWidth = DEFAULT_STROKE_WIDTH;

	// Rave symbol generator
	private final Symbol _symbolGenerator = buildSymbolGenerator();

	// Rave symbol data map
	private final OMap<String, ValueFunction<Object,Object[]>> _symbolDataFunctionMap = buildSymbolDataMap();
	
	@InlineStringConstant
	private static final String SYMBOL_SHAPE_CLASS = "symbolShape";
	/**
	 * Matches the class set by the classes function, so the join finds the paths drawn on earlier
	 * runs.
	 */
	@InlineStringConstant
	private static final String SYMBOL_SHAPE_CLASS_SELECTOR = "."+SYMBOL_SHAPE_CLASS;
	/**
	 * Key of the fallback data function, used for any symbol type without its own entry.
	 */
	@InlineStringConstant
	private static final String DEFAULT_SYMBOL_DATA_KEY = "__default";

	/**
	 * Registers the "donut-thin" shape globally so the donutPlus inner ring can be drawn; later
	 * instances find it registered and skip this.
	 */
	public BundleSymbolComponent() {
		//add 'donut-thin' symbol if it does not already exist to be used for transparent center symbols
		if (!Rave.svg.symbolTypes.contains("donut-thin")) {
			Rave.svg.symbolCreator("donut-thin", CommonPropertyConstants.DONUT_THIN);
		}
	}
	
	/**
	 * This determines how the symbol should be rendered
	 */
	public BundleSymbolComponent symbolType(String type) {
		// The type first selects a data function: "donutPlus" draws a circle with an inner ring,
		// while any other type, such as "square", falls to the default entry and goes straight to
		// the generator as the shape name.
		_symbolType=type;
		return this;
	}
	
	/**
	 *  A ValueFunction that determines the size of the symbol
	 */
	public BundleSymbolComponent size(ValueFunction<Object, Object> symbolSize) {
		// A null function restores the default size of 64.
		_symbolSize=symbolSize!=null?symbolSize:DEFAULT_SIZE;
		return this;
	}
	
	public BundleSymbolComponent strokeWidth(double width) {
		_strokeWidth=width;
		return this;
	}
	
	/**
	 * When this is false, the symbol will be drawn with no fill 
	 */
	public  BundleSymbolComponent useFill(ValueFunction<Object,Object> fill) {
		// The function must return a Boolean because the fill function casts its result; false
		// gives a transparent fill while the stroke keeps the color.
		_useFill = fill;
		return this;
	}
	
	/**
	 * This defines the fill color of the symbol.
	 */
	public BundleSymbolComponent color(ValueFunction<SceneNode, Object> color) {
		// Stored as given; unlike size(), a null here is not replaced by the default.
		_color=color;
		return this;
	}


	
	@Override
	public
	Object run(Selection <?> context, Object... args) {
		final BundleSymbolComponent self = this;
		final ValueFunction<Object,Object[]> symbolDataFunction=getSymbolDataFunction(_symbolType);
		
		final ValueFunction<SceneNode,Object> classes = new ValueFunction<SceneNode, Object>() {
			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
				// The index is the datum's position within its parent's data, so donutPlus yields
				// "symbolShape symbol_0" for the circle and "symbolShape symbol_1" for the ring.
				return SYMBOL_SHAPE_CLASS+" symbol_"+index;
			}
		};
		final ValueFunction<SceneNode,Object> stroke = new ValueFunction<SceneNode, Object>() {
			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
				// The stroke reuses the datum's fill color, so a symbol drawn without fill still
				// shows a colored outline.
				return ((BundleSymbolDatum)data).fill();
			}
		};
		
		final ValueFunction<SceneNode,Object> fill = new ValueFunction<SceneNode, Object>() {
			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
				BundleSymbolDatum d = (BundleSymbolDatum)data;
				// The fill flag is evaluated against the original node data, not the wrapping
				// datum.
				if ((Boolean) self._useFill.getValue(context, d.data(), index, groupIndex)) {
					return ((BundleSymbolDatum)data).fill();
				}
				return "rgba(0,0,0,0)";
			}
		};
		
		final ValueFunction<SceneNode,Object> strokeWidth = new ValueFunction<SceneNode, Object>() {
			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
				BundleSymbolDatum d = (BundleSymbolDatum)data;
				// With the default size 64 the absolute value is below 70 and the stroke is "1px";
				// a size of -80 gives 80 and uses the configured width, which is "0.0px" by
				// default.
				if (Math.abs(ObjectConverter.toDouble(self._symbolSize.getValue(context, d.data(), index, groupIndex))) < 70.0) {
					return "1px";
				}
				return self._strokeWidth+"px";
			}
		};
		final ValueFunction<SceneNode,Object> pointerEvents = new ValueFunction<SceneNode, Object>() {
			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
				// Null for plain datums; the donutPlus ring sets "none" so it does not receive
				// pointer events.
				return ((BundleSymbolDatum)data).pointerEvents();
			}
		};

		context.each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				// Joins the symbolShape paths under this node with the one or two datums that the
				// data function builds from the node's data.
				Selector symbolShapes=Rave.select(context).selectAll(SYMBOL_SHAPE_CLASS_SELECTOR).data(symbolDataFunction);
				symbolShapes.enter()
					.append("path")
						.attr("class",classes)
						.attr("d",self._symbolGenerator)
						.style("fill", fill)
						.style("stroke", stroke)
						.style("stroke-width", strokeWidth)
						.style("pointer-events", pointerEvents);
						
					
				// Removes paths left over when a node now has fewer datums, for example after
				// switching from donutPlus to a single shape.
				symbolShapes.exit().remove();
				
				// The path shape is set at once; only fill, stroke and stroke width are
				// transitioned.
				Selection<?> transitionNodes=Rave.transition(symbolShapes.attr("d",self._symbolGenerator));
				
				transitionNodes.style("fill", fill)
					.style("stroke", stroke)
					.style("stroke-width", strokeWidth);
					
			}
		});
		return null;
	}
	
	private
	ValueFunction<Object,Object[]> getSymbolDataFunction(String symbolType) {
		ValueFunction<Object,Object[]> f=_symbolDataFunctionMap.get(symbolType);
		if (f==null) {
			f=_symbolDataFunctionMap.get(DEFAULT_SYMBOL_DATA_KEY);
		}
		return f;
	}

	private
	Symbol buildSymbolGenerator() {
		final BundleSymbolComponent self = this;
		return Rave.svg.symbol()
				.type(new ValueFunction<Object, String>() {
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public String getValue(Object context, Object data, int index, int groupIndex) {
						return ObjectConverter.toString(((BundleSymbolDatum)data).type());
					}
				})
				.size(new ValueFunction<Object, Number>() {
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public Number getValue(Object context, Object data, int index, int groupIndex) {
						BundleSymbolDatum d = (BundleSymbolDatum)data;
						// The area is the size ratio times the absolute base size: the donutPlus
						// ring, with ratio 0.6 and base 64, gets 38.4.
						return ObjectConverter.toDouble(d.sizeRatio())*Math.abs(ObjectConverter.toDouble(self._symbolSize.getValue(context, d.data(), index, groupIndex)));
					}
				});
	}
	
	private
	OMap<String,ValueFunction<Object,Object[]>> buildSymbolDataMap() {
		final BundleSymbolComponent self = this;
		OMap<String,ValueFunction<Object,Object[]>> map = new OMap<String,ValueFunction<Object,Object[]>>();
		map.put(DEFAULT_SYMBOL_DATA_KEY, new ValueFunction<Object, Object[]>() {
			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public Object[] getValue(Object context, Object data, int index, int groupIndex) {
				// Reads _symbolType and the color at call time, so setter changes take effect on
				// the next run.
				BundleSymbolDatum d = BundleSymbolDatum.create().data(data).type(self._symbolType).sizeRatio(Double.valueOf(1)).fill(self._color.getValue(null, data, 0, 0));
				return new Object[]{d};
			}
		});

		// Plus symbols: a filled circle with a thin white donut inside
		map.put("donutPlus", new ValueFunction<Object, Object[]>() {
			@Override
			@SwiftMethodOverload(skipParameters = 1)
			public Object[] getValue(Object context, Object data, int index, int groupIndex) {
				BundleSymbolDatum d = BundleSymbolDatum.create().data(data).type("circle").sizeRatio(Double.valueOf(1)).fill(self._color.getValue(null, data, 0, 0));
				// The ring is appended after the circle, at 0.6 of its size, in white.
				BundleSymbolDatum d2 = BundleSymbolDatum.create().data(data).type("donut-thin").sizeRatio(Double.valueOf(0.6)).fill("white").pointerEvents("none");
				return new Object[]{d, d2};
			}
		});
		
		return map;
		
	}
	
	/**
	 * Describes one path to draw: its shape name, size ratio, fill, pointer-events value and the
	 * node data it came from; the setters return the datum so they chain.
	 */
	private static class BundleSymbolDatum extends OMap<String, Object> {

		private Object _data;
		public String _type;
		public Double _sizeRatio;
		public Object _fill;
		public String _pointerEvents;
		
		public static BundleSymbolDatum create() {
			return new BundleSymbolDatum();
		}
		
		public Object data() {
			return _data;
		}
		
		public BundleSymbolDatum data(Object data) {
			_data = data;
			return this;
		}

		public String type() {
			return _type;
		}

		public BundleSymbolDatum type(String type) {
			_type = type;
			return this;
		}
		
		public Double sizeRatio() {
			return _sizeRatio;
		}

		public BundleSymbolDatum sizeRatio(Double sizeRatio) {
			_sizeRatio = sizeRatio;
			return this;
		}
		
		public Object fill() {
			return _fill;
		}
		
		public BundleSymbolDatum fill(Object fill) {
			_fill = fill;
			return this;
		}
		
		public String pointerEvents() {
			return this._pointerEvents;
		}
		
		public BundleSymbolDatum pointerEvents(String pointerEvents) {
			this._pointerEvents = pointerEvents;
			return this;
		}
		
	
	}
	
	/**
	 * A base size of 64 stays under the 70 threshold and so draws a 1px stroke.
	 */
	private static final ValueFunction<Object,Object> DEFAULT_SIZE = new ValueFunction<Object, Object>() {
		@Override
		@SwiftMethodOverload(skipParameters = 1)
		public Object getValue(Object context, Object data, int index, int groupIndex) {
			return 64;
		}
	};
	private static final ValueFunction<Object,Object> DEFAULT_FILL = new ValueFunction<Object, Object>() {
		@Override
		@SwiftMethodOverload(skipParameters = 1)
		public Object getValue(Object context, Object data, int index, int groupIndex) {
			return true;
		}
	};
	
	/**
	 * Gives a null fill until color() is set.
	 */
	private static final ValueFunction<SceneNode, Object> DEFAULT_COLOR = new ValueFunction<SceneNode, Object>() {
		@Override
		@SwiftMethodOverload(skipParameters = 1)
		public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
			return null;
		}		
	};
	
}
