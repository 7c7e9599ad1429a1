/*
 * Draws a word cloud chart from the "data" dataset: each row becomes a node whose size value a
 * linear scale maps to a font size, and whose color value feeds a dynamic palette shared with the
 * legend. On a full update (updateType 0 or 1), draw() recomputes the chart and legend rectangles,
 * builds new nodes and returns an AsyncDrawOperation that runs a cloud layout. The layout's step
 * and end callbacks push the placed words into the word cloud component, and the end callback also
 * scales and centers the cloud inside the chart rectangle. Other update types only re-render the
 * component and return null. _chartRect, _wordCloudData and _sizeScale are written in draw() and
 * read later by buildLayout and the layout callbacks. finalizeRender runs last on both paths.
 */
package com.ibm.vida.rave.bundles.wordCloudBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.wordcloud.WordCloudComponentImpl;
import com.ibm.vida.rave.bundles.components.wordcloud.WordCloudDataNode;
import com.ibm.vida.rave.bundles.data.WordCloudDatum;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.context.RaveOperationalMode;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.layout.cloud.CloudLayout;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.DeselectAllOperation;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class WordCloudView extends BundleView {

	/**
	 * Created once and reconfigured on every draw; the scale and translation set in the layout's
	 * end callback stay on it and are reused by later redraws that skip the layout.
	 */
	private final WordCloudComponentImpl _wordCloudComponent = new WordCloudComponentImpl();

	private static final String DATASLOT_LABEL = "label";
	private static final String DATASLOT_SIZE = "size";


	/**
	 * Rebuilt only on full updates and handed to the cloud layout as its word list; node indices
	 * drive the rotation functions.
	 */
	private ArrayEx<WordCloudDataNode> _wordCloudData;
	/**
	 * Set only when updateType is 0 or 1; other update types reuse the rectangle from an earlier
	 * draw for the background, component size and centering.
	 */
	private RectStruct _chartRect;
	/**
	 * Created once in the constructor; each draw resets its range and domain before the layout's
	 * fontSize function reads it.
	 */
	private final LinearScale _sizeScale;

	/**
	 * getLayoutRotateFunction compares against the same literal values as these orientation
	 * constants; any other value falls back to the "any" rotation.
	 */
	@InlineStringConstant
	public static final String ORIENTATION_HORIZONTAL = "horizontal";

	@InlineStringConstant
	public static final String ORIENTATION_VERTICAL = "vertical";

	@InlineStringConstant
	public static final String ORIENTATION_BOTH = "both";

	@InlineStringConstant
	public static final String ORIENTATION_ANGLED = "angled";

	@InlineStringConstant
	public static final String ORIENTATION_ANY = "any";

	@InlineStringConstant
	private static final String DATASLOT_COLOR = "color";

	@InlineStringConstant
	private static final String DATAMODEL_DATA = "data";

	@InlineStringConstant
	private static final String DATASLOT_KEY = "key";

	/**
	 * Used both as the fallback scale domain when no numeric sizes exist and as each node's value
	 * when there is no size slot.
	 */
	private static final double DEFAULT_SIZE = 10.0;

	/**
	 * Registers the default interaction actions on the rendered words, with a zero stroke width as
	 * their default style.
	 */
	public WordCloudView(BundleContext context) {
		super(context);

		OMap<String, Object> style = new OMap<String, Object>();
		style.put("stroke-width", "0px");
		BundleUtils.setupDefaultActions(context, ".vizlibrary-wordcloud .chart .word", style);
		_sizeScale = Rave.scale.linear();
	}

	@Override
	protected boolean isZoomSupported() {
		return false;
	}

	@Override
	public void setup() {
		super.setup();

		// Initialize the deselect all action to this chart's style (no border).
		DeselectAllOperation deselectAllOp = (DeselectAllOperation) (Object) context.actions.action("deselectAll").getOperation();
		deselectAllOp.originalStyleDefault.put("stroke-width", "0px");
	}

	/**
	 * Returns null when nothing changed, when the data model fails validation, or on a partial
	 * update; only the full-update path returns an operation the caller must start.
	 */
	public AsyncDrawOperation draw() {
		// we don't need to do anything if no options have changed
        if (isUpdateNothing()) {
        	// Even with nothing to redraw, the render callback is still run over the existing
        	// element shapes.
        	if (context.getRenderCallback() != null) {
            	_chart.selectAll(".element-shape").call(context.getRenderCallback(), new Object[] { "elements"});
            }

            return null;
        }

		preDraw("g.vizlibrary-wordcloud");
        // preDraw must run before validation so the group structure exists; when validation fails,
        // no legend, layout or words are drawn.
        if (!validateDataModel("g.element-group"))
        	return null;

        if(context.getPrerenderCallback() != null) {
            _chart.call(context.getPrerenderCallback());
        }
        
		// Existing words are deselected only when updateType is 0 and the deselectAll action
		// auto-binds.
		if (updateType == 0 && (context.actions.action("deselectAll").autoBind())) {
			context.actions.action("deselectAll").call(new Object[] { context.node.selectAll(".vizlibrary-wordcloud .chart .word") } );
		}


		DataSet dataSet = dataModel.dataset(DATAMODEL_DATA);
		Palette colorPalette = getDynamicPalette();
		// The palette reads colors through COLOR_ACCESSOR, which casts to WordCloudDatum, so it
		// only works on mapped nodes and not on raw rows.
		colorPalette.setData(dataSet, DATASLOT_COLOR);
		colorPalette.setAccessor(COLOR_ACCESSOR);
		colorPalette.setNullColor(getStringProperty("color.null"));

		boolean showLegend = isShowLegend();
		String effect = getStringProperty("effect.name");
		final int duration = getEffectDuration(effect);
		String legendPosition = getLegendPosition();

		// Legend 0 is bound to the color slot, so its swatches and title follow the same palette
		// as the words.
		_legends.
			visible(showLegend).
			position(legendPosition).
			transition(!"none".equals(effect), duration).
			setPreExecute(context.getPreExecute()).
			selector(0, context.node.selectAll("g.legend")).
			palette(0, colorPalette).
			shape(0, "square").
			title(0, context.getDataSlotLabel("legend.title", dataSet.slot(DATASLOT_COLOR).entry())).
			titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill"))).
			titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize"))).
			titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily"))).
			setDataSlot(0, dataSet.slot(DATASLOT_COLOR).entry());

		if (updateType <= 1) {
			_chartRect = new RectStruct(0, 0, 0, 0);
			RectStruct legendRect = new RectStruct(0, 0, 0, 0);

			prepareLayoutComponent();
            prepareLayoutSizables(_layoutComponent, false, false, false, false, _legends.anyVisible());
            _legends.preLayout(_layoutComponent);
            _layoutComponent.layout();

            // The layout component may move the legend, so its chosen position is read back and
            // reapplied before the legend rectangle is set.
            legendPosition = _layoutComponent.legendPosition();
            _legends.position(legendPosition);

            _chartRect = _layoutComponent.elementRect();
            legendRect = _layoutComponent.legendRect();

            // Clips the chart content to the element rectangle; the clip definition is placed in
            // the defs group.
            _clip.clipRect(_chartRect).applyTo(_chart.select("content")).run((Selection) context.node.select("defs"));
            _legends.rectangle(legendRect);
		}

		setBackgroundProperties(_chartRect, duration);

		// The domain comes from the numeric size values; when it is null or empty, [10, 10] is
		// used, which then takes the single-size branch below.
		List<Object> sizeDomain = ScaleManager.numericDomain((List) dataSet.data(), dataSet.slot(DATASLOT_SIZE).entry());
		if (sizeDomain == null || sizeDomain.size() == 0) {
			// insert default value
			sizeDomain = new ArrayEx<Object>(DEFAULT_SIZE, DEFAULT_SIZE);
		}

		double minFontSize = getCSSSizeToPixelNumber("font.minSize");
		double maxFontSize = getCSSSizeToPixelNumber("font.maxSize");
		// When every size is equal, both ends of the font range collapse to its midpoint, e.g. min
		// 8 px and max 24 px both become 16 px, so every word is drawn at 16 px.
		if (ObjectConverter.toDouble(Rave.min(sizeDomain)) == ObjectConverter.toDouble(Rave.max(sizeDomain)))  {
			// If there is one font size, we have to center it.
			double newFontsize = minFontSize + Math.abs(maxFontSize - minFontSize)/2.0;
			minFontSize = newFontsize;
			maxFontSize = newFontsize;
		}

		_sizeScale
			.range(new ArrayEx<Object>(minFontSize, maxFontSize))
			.domain(sizeDomain);

			// Starts from default family, weight and style; each is replaced only when the parsed
			// font.font value gives an entry that ObjectConverter.toBoolean accepts.
			OMap<String, Object> font = new OMap<String, Object>();
			font.put("font-family", "helvetica");
			font.put("font-weight", "normal");
			font.put("font-style", "normal");

			String fontProperty = getStringProperty("font.font");
			if (fontProperty != null && fontProperty.length() > 0 ) {
				OMap<String, Object> f = FontPropertyParser.parseCSSFont(fontProperty);
				String family = ObjectConverter.asString(f.get("font-family"));
				if (ObjectConverter.toBoolean(family)) {
					font.put("font-family", family);
				}

				String weight = ObjectConverter.asString(f.get("font-weight"));
				if (ObjectConverter.toBoolean(weight)) {
					font.put("font-weight", weight);
				}

				String style = ObjectConverter.asString(f.get("font-style"));
				if (ObjectConverter.toBoolean(style)) {
					font.put("font-style", style);
				}
			}


			// Converted to pixels, then truncated to an int for the layout's padding.
			final int fontPadding = getCSSSizeToPixelNumber("font.padding").intValue();
			final String wordOrientation = getStringProperty("word.orientation");

			((WordCloudComponentImpl) ((WordCloudComponentImpl) _wordCloudComponent
				.setPreExecute(context.getPreExecute()))
				.setRenderCallback(context.getRenderCallback()))
				.key(originalDatumAccessor(accessorOf(dataSet.slot(DATASLOT_KEY).entry())))
				.size(_chartRect)
				.duration(duration)
				.colorPalette(colorPalette)
				.effect(effect)
				.cloudNodeAccessor(CLOUDNODE_ACCESSOR)
				.font(font);


		// Full update: the nodes are rebuilt and the layout is wired to an AsyncDrawOperation; the
		// layout starts only when the caller starts that operation.
		if (updateType <= 1) {
			_wordCloudData = createWordCloudDataNodeArray(dataSet);
			final WordCloudView self = this;
			final AsyncDrawOperation asyncDrawOperation = new AsyncDrawOperation();
			final CloudLayout<WordCloudDataNode> layout = buildLayout(fontPadding, wordOrientation, font)
				.on("step", new RunFunction<CloudLayout<WordCloudDataNode>>() {
					// args[0] holds the words placed so far; with a nonzero duration each step
					// renders them with a transition, and the operation is advanced on every step.
					public Object run(CloudLayout<WordCloudDataNode> layout, Object... args) {
						if (duration != 0) {
							Selector elementGroup = self._chart.selectAll("g.element-group");
							elementGroup.transition();
							elementGroup.call(
								self._wordCloudComponent.data
									(self.getMappedNodes((ArrayEx<WordCloudDataNode>)args[0])));
						}

						asyncDrawOperation.step();

						return null;
					}
				})
				.on("end", new RunFunction<CloudLayout<WordCloudDataNode>>() {
					// args[1] holds the bounds of the placed words, [[minX, minY], [maxX, maxY]];
					// the cloud is scaled to fit the chart rectangle and shifted to offset uneven
					// margins. Example: a 400x300 rect at 0,0 with bounds [[50,30],[350,230]]
					// gives hScale 1.333 and vScale 1.5, so scale is 1.333; tx stays 200 and ty
					// becomes 150 + (70-30)/2*1.333 = 176.67. With null bounds, scale is 1 and the
					// cloud sits at the rect center.
					public Object run(CloudLayout<WordCloudDataNode> layout, Object... args) {
						double[][] bounds = (double[][]) args[1];
						int[] size = layout.size();
						double scale = 1.0;
						double tx = self._chartRect.width/2.0 + self._chartRect.x;
						double ty = self._chartRect.height/2.0 + self._chartRect.y;

						if (bounds != null) {
							double boundsWidth = bounds[1][0] - bounds[0][0];
							double boundsHeight = bounds[1][1] - bounds[0][1];
							double hScale = self._chartRect.width/boundsWidth;
							double vScale = self._chartRect.height/boundsHeight;
							scale = Math.min(hScale, vScale);

							double leftSpace = bounds[0][0];
							double rightSpace = size[0] - bounds[1][0];

							double bottomSpace = bounds[0][1];
							double topSpace = size[1] - bounds[1][1];

							tx += (rightSpace - leftSpace)/2.0 * scale;
							ty += (topSpace - bottomSpace)/2.0 * scale;
						}

						self._wordCloudComponent.scale(scale);
						self._wordCloudComponent.translate(tx, ty);

						// The final render always happens, with a transition only when duration is
						// nonzero; bindings are applied after the words exist, and the operation
						// completes last.
						Selector elementGroup = self._chart.selectAll("g.element-group");
						if (duration != 0) {
							elementGroup.transition();
						}
						elementGroup.call(
							self._wordCloudComponent.data(self.getMappedNodes((ArrayEx<WordCloudDataNode>)args[0])));

						self.context.actions.applyBindings();
						self.finalizeRender();
						asyncDrawOperation.complete();
						return null;
					}
				});

			// Deferring layout.start keeps all layout work inside the async operation's lifecycle.
			asyncDrawOperation.onStart(new AsyncDrawOperation.FunctionWrapper() {

				public void startFunction() {
					layout.start();
				}
			});


			return asyncDrawOperation;
		} else {
			// Partial update: the component re-renders with its current data, scale and
			// translation, and no new layout runs.
			Selector elementGroup = _chart.selectAll("g.element-group");
			if (duration != 0) {
				elementGroup.transition().duration(duration);
			}
			elementGroup.call(_wordCloudComponent);

			finalizeRender();
			return null;
		}
	}

	/**
	 * Shared ending for both draw paths: legends are drawn, the update state is reset, shapes are
	 * tagged with the bundle-shape class, and the post-render callback runs.
	 */
	private void finalizeRender() {
		_legends.draw();
		resetUpdate();

		_chart.selectAll(".element-shape").classed("bundle-shape", true);
		_chart.selectAll(".legendShape").classed("bundle-shape", true);

		if (context.getPostrenderCallback() != null) {
			_chart.call(context.getPostrenderCallback());
		}
	}


	/**
	 * Wraps each node in a WordCloudDatum in the same order, so the component, COLOR_ACCESSOR and
	 * CLOUDNODE_ACCESSOR can reach it through _node.
	 */
	private ArrayEx<WordCloudDatum> getMappedNodes(ArrayEx<WordCloudDataNode> wordCloudDataNodes) {
		ArrayEx<WordCloudDatum> mappedNodes =
				wordCloudDataNodes.map(
					new ArrayEx.ArrayValueFunction<WordCloudDataNode, WordCloudDatum>() {
						public WordCloudDatum getValue(WordCloudDataNode currentValue, int index, ArrayEx<WordCloudDataNode> array) {
							WordCloudDatum d = new WordCloudDatum();
							d._node = currentValue;
							return d;
						}
					}
			);

		return mappedNodes;
	}


	/**
	 * Splits a family list on commas, trims each name, removes single and double quotes and
	 * rejoins the non-empty names, e.g. " \"Foo\", 'Bar' ,," gives "Foo,Bar"; an empty result
	 * returns "'serif'".
	 */
	private static String getFont(String fontProperty) {
		String[] fontFamilies = fontProperty.split(",");

		String quotedFontFamilies = "";

		boolean firstFont = true;
		for (String font : fontFamilies) {
			font = font.trim().replaceAll("\"", "").replaceAll("'", "");

			if (font.length() > 0) {
				if (!firstFont) {
					quotedFontFamilies = quotedFontFamilies + ",";
				} else {
					firstFont = false;
				}

				quotedFontFamilies += font;
			}
		}

		return quotedFontFamilies.length() > 0 ? quotedFontFamilies : "'serif'";
	}

	@SuppressWarnings("unchecked")
	private ArrayEx<WordCloudDataNode> createWordCloudDataNodeArray(DataSet dataSet) {
		DataSlotEntry textAccessor = dataSet.slot(DATASLOT_LABEL).entry();
		DataSlotEntry sizeAccessor = dataSet.slot("size").entry();
		DataSlotEntry colorAccessor = dataSet.slot("color").entry();

		ArrayEx<WordCloudDataNode> dataNodeArray = new ArrayEx<WordCloudDataNode>();

		ArrayEx<Object> data =
			ObjectConverter.listToArray((List) dataSet.data());

		int arrayIndex = 0;
		for (int i=0; i < data.size(); i++) {
			WordCloudDataNode node = new WordCloudDataNode();
			Object d = data.get(i);

			if (sizeAccessor != null && sizeAccessor.getValue(d) == null) {
				// We skip adding it as a node since the size is null
				continue;
			}
			node.index = arrayIndex++;
			node.text = ObjectConverter.toString(textAccessor.getValue(d));
			node.value = sizeAccessor != null ? ObjectConverter.toDouble(sizeAccessor.getValue(d)) : DEFAULT_SIZE;
			node.color = colorAccessor != null ? colorAccessor.getValue(d) : null;

			node.data = d;

			dataNodeArray.add(node);
		}


		return dataNodeArray;
	}


	/**
	 * Must run after _chartRect and _wordCloudData are set for this draw; the layout size is the
	 * chart rect truncated to ints, and each word's font size is its node value passed through
	 * _sizeScale.
	 */
	private CloudLayout<WordCloudDataNode> buildLayout(final int fontPadding, String wordOrientation, final OMap<String, Object> font) {
		final WordCloudView self = this;
		return ((CloudLayout)
			Rave.layout.extension("cloud"))
			.timeInterval(RaveOperationalMode.MODE == 1 ? null : 100.0)
			.size(new int[] { ObjectConverter.toInt(_chartRect.width), ObjectConverter.toInt(_chartRect.height) })
			.isRandomised(false)
			.padding(fontPadding)
			.font(ObjectConverter.asString(font.get("font-family")))
			.fontWeight(ObjectConverter.asString(font.get("font-weight")))
			.fontStyle(ObjectConverter.asString(font.get("font-style")))
			.rotate(getLayoutRotateFunction(wordOrientation))
			.words(_wordCloudData)
			.fontSize(new ValueFunction<Object, Double>() {
				public Double getValue(Object context, Object d, int index, int groupIndex) {
					return ObjectConverter.toDouble(self._sizeScale.getValue(null, ((WordCloudDataNode)d).value, index, groupIndex));
				}
			});
	}

	/**
	 * Null and unknown orientations both fall through to LAYOUT_ROTATE_ANY.
	 */
	private static ValueFunction<Object, Integer> getLayoutRotateFunction(String orientation) {
		if ("horizontal".equals(orientation)) {
			return LAYOUT_ROTATE_HORIZONTAL;
		} else if ("vertical".equals(orientation)) {
			return LAYOUT_ROTATE_VERTICAL;
		} else if ("both".equals(orientation)) {
			return LAYOUT_ROTATE_BOTH;
		} else if ("angled".equals(orientation)){
			return LAYOUT_ROTATE_ANGLED;
		} else {
			return LAYOUT_ROTATE_ANY;
		}
	}

	private static final ValueFunction<Object, Integer> LAYOUT_ROTATE_HORIZONTAL = new ValueFunction<Object, Integer>() {
		public Integer getValue(Object context, Object data, int index, int groupIndex) {
			return 0;
		}
	};

	private static final ValueFunction<Object, Integer> LAYOUT_ROTATE_VERTICAL = new ValueFunction<Object, Integer>() {
		public Integer getValue(Object context, Object data, int index, int groupIndex) {
			return 90;
		}
	};

	/**
	 * Even node indices stay horizontal and odd ones turn 90 degrees.
	 */
	private static final ValueFunction<Object, Integer> LAYOUT_ROTATE_BOTH = new ValueFunction<Object, Integer>() {
		public Integer getValue(Object context, Object data, int index, int groupIndex) {
			return (((WordCloudDataNode)data).index % 2 == 0 ? 0 : 90);
		}
	};

	/**
	 * Alternates between +45 and -45 degrees by node index parity.
	 */
	private static final ValueFunction<Object, Integer> LAYOUT_ROTATE_ANGLED = new ValueFunction<Object, Integer>() {
		public Integer getValue(Object context, Object data, int index, int groupIndex) {
			return (((WordCloudDataNode)data).index % 2 == 0 ? 45 : -45);
		}
	};

	/**
	 * index % 7 gives seven angles from -60 to 60 in 20-degree steps; e.g. index 9 gives 9 % 7 =
	 * 2, so -60 + 40 = -20.
	 */
	private static final ValueFunction<Object, Integer> LAYOUT_ROTATE_ANY = new ValueFunction<Object, Integer>() {
		public Integer getValue(Object context, Object data, int index, int groupIndex) {
			return -60 + (((WordCloudDataNode)data).index % 7) * 20;
		}
	};

	/**
	 * Expects a WordCloudDatum from getMappedNodes, not a raw data row.
	 */
	private static final SingleValueFunction<Object, Object> COLOR_ACCESSOR = new SingleValueFunction<Object, Object>() {
		public Object getValue(Object data) {
			return((WordCloudDatum)data)._node.color;
		}
	};

	private static final SingleValueFunction<WordCloudDataNode, Object> CLOUDNODE_ACCESSOR = new SingleValueFunction<WordCloudDataNode, Object>() {
		public WordCloudDataNode getValue(Object data) {
			return((WordCloudDatum)data)._node;
		}
	};

	/**
	 * The strings form a tree in which "(" opens and ")" closes a group's children; words render
	 * into g.element-group and the legend into g.legend.
	 */
	@Override
	protected String[] getGroupStructure() {
		return new String[] {
				"defs",
				"g.vizlibrary vizlibrary-wordcloud", "(",
				   "rect.background chart",
				   "g.chart", "(",
					   "g.content", "(",
					       "rect.background elements",
					       "g.elements", "(",
					           "g.element-group",
					       ")",
					   ")",
				   ")",
				   "g.legends", "(",
					   "g.legends-layout",
					   "g.legend",
				   ")",
				")"
			};
	}
}
