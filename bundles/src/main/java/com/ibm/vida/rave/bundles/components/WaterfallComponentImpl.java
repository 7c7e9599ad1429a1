/*
 * Draws a waterfall chart into a selection: a rect for each bar datum, a connecting line for each
 * line datum, an optional divider at value zero, and optional value labels. execute checks its
 * required inputs and rebuilds a CalculationCache. The cache captures the independent (category)
 * and dependent (value) scales and the calculators for bar position and size. execute then joins
 * the data, grows entering elements from their base, and moves existing ones through a shared
 * transition helper. The transpose switch swaps which scale drives x and which drives y. Label
 * layout is computed once per render index per cache and reused for placement and spill-over
 * measurement.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.data.waterfall.WaterfallDatum;
import com.ibm.vida.rave.bundles.utilities.BundleLabelDropper;
import com.ibm.vida.rave.bundles.utilities.ColorUtil;
import com.ibm.vida.rave.bundles.utilities.LabelStyleUtil;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

import java.util.List;

/**
 * The fluent setters only store their argument and return this, so calls can be chained. Nothing
 * is drawn until execute runs, and it reads every field at that moment, so setters called after
 * execute take effect on the next render.
 */
@SuppressWarnings("Convert2Lambda")
public class WaterfallComponentImpl extends KeyedBundleComponentImpl<WaterfallComponentImpl> {

	// accessors
	private SingleValueFunction<Object, Object> _baseAccessor;
	private SingleValueFunction<Object, Object> _categoryAccessor;
	private SingleValueFunction<Object, Object> _colorAccessor;
	private SingleValueFunction<Object, Object> _heightAccessor;
	/**
	 * The bar data, bound by index to the bar rects and by getKey() to the value labels. The
	 * calculators cast each item to WaterfallDatum, and the accessors read the same item for base,
	 * height and color.
	 */
	private Object[] _data = null;
	/**
	 * The connecting-line data. execute draws nothing while this is null, but an empty array is
	 * accepted and simply yields no lines.
	 */
	private Object[] _lineData = null;

	// scales
	private CoordinateScaleImpl _independentScale = null;
	/**
	 * Supplies the value scale. The category scale comes from _independentScale, and _transpose
	 * decides which of the two maps to x.
	 */
	private CoordinateScaleImpl _dependentScale = null;

	// switches
	private boolean _transpose = false;
	/**
	 * When set, execute draws a single divider line at dependent value 0 across the full extent of
	 * the category range.
	 */
	private boolean _drawBarAtZero = false;
	private String _zerothLineColor = null;

	/**
	 * Applied unanimated as stroke-dasharray on the lines. An empty string is normalized to null
	 * by the setter.
	 */
	private String _linePattern;
	private ValueLabelConfiguration _valueLabelConfiguration;
	private SingleValueFunction<Object, Object> _lineHeightAccessor;
	private SingleValueFunction<Object, Object> _lineId1Accessor;
	private SingleValueFunction<Object, Object> _lineId2Accessor;
	private SingleValueFunction<Object, Object> _lineYAccessor;
	private SingleValueFunction<Object, Object> _lineBaseAccessor;
	private SingleValueFunction<Object, Object> _lineColorAccessor;

	/**
	 * Holds everything derived from the scales for one render. The scale objects and the bar
	 * calculators are captured when the cache is built, so execute and
	 * calculateValueLabelSpillOver build a fresh cache each time rather than reusing an old one.
	 */
	private static class CalculationCache {

		public final WaterfallComponentImpl component;

		public final ValueFunction<Object, Object> lineHeight;
		public final ValueFunction<Object, Object> barX;
		public final ValueFunction<Object, Object> barY;
		public final ValueFunction<Object, Object> barWidth;
		public final ValueFunction<Object, Object> barHeight;
		public final AbstractScale<?, ?> catScale;
		public final AbstractScale<?, ?> valueScale;

		/**
		 * Keyed by the datum's renderIndex. Entry creation and the later update pass therefore
		 * share one layout per label and measure the text only once per cache.
		 */
		public final OMap<Integer, ValueLabelInfo> _valueLabelInfoCache;

		/**
		 * Both _independentScale and _dependentScale must be non-null here, because their scale()
		 * is read immediately. The bar calculators are built in their update form (enter = false).
		 */
		CalculationCache(WaterfallComponentImpl waterfallComponentImpl) {
			component = waterfallComponentImpl;
			catScale = waterfallComponentImpl._independentScale.scale();
			valueScale = waterfallComponentImpl._dependentScale.scale();
			lineHeight = createLineHeight();
			barX = createBarXCalculator(false);
			barY = createBarYCalculator(false);
			barWidth = createBarWidthCalculator(false);
			barHeight = createBarHeightCalculator(false);
			_valueLabelInfoCache = new OMap<>();
		}

		/**
		 * Maps the line-height accessor value through the value scale to a pixel position.
		 */
		private  ValueFunction<Object, Object> createLineHeight(){
			final WaterfallComponentImpl wfc = this.component;
			return new ValueFunction<Object, Object>() {
				@SwiftMethodOverload(skipParameters = 1)
				public Object getValue(Object context, Object data, int index, int groupIndex) {
					return ObjectConverter.toDouble(valueScale.getValue(null, wfc._lineHeightAccessor.getValue(data), 0, 0));
				}
			};
		}

		/**
		 * Returns the left edge of the bar. Without transposition this is the category band start
		 * for the datum's key. With transposition it is the scaled base value, so a horizontal bar
		 * starts at its base.
		 */
		private ValueFunction<Object, Object> createBarXCalculator(boolean enter) {
			final WaterfallComponentImpl wfc = this.component;
			final CalculationCache self = this;
			// The scale is picked once here, while the branch inside getValue reads _transpose on
			// every call. Both therefore agree only while transpose is left unchanged between
			// building and use.
			final AbstractScale<?, ?> scale = wfc._transpose ? self.valueScale : self.catScale;

			return new ValueFunction<Object, Object>() {
				public Object getValue(Object context, Object data, int index, int groupIndex) {
					double x = 0;
					if (wfc._transpose) {
						x = ObjectConverter.toDouble(scale.getValue(null, wfc._baseAccessor.getValue(data), 0, 0));
					} else {
						x = ObjectConverter.toDouble(scale.getValue(null, ((WaterfallDatum) data).key(), 0, 0));
					}
					return x;
				}
			};
		}

		/**
		 * Returns the top of the bar. With transposition this is the category band start.
		 * Otherwise it is the scaled height value, plus the full bar height for entering bars.
		 * Example: if height scales to 40 and base to 100, the bar height is 60. An entering bar
		 * then starts at y = 100 with height 0 and transitions to y = 40 with height 60.
		 */
		private ValueFunction<Object, Object> createBarYCalculator(boolean enter) {

			final WaterfallComponentImpl wfc = this.component;
			final AbstractScale<?, ?> scale = wfc._transpose ? catScale : valueScale;
			// The extra height calculator is built only when the enter branch below can use it.
			// When the layout is transposed, or when enter is false, it stays null and is never
			// dereferenced.
			final ValueFunction<Object, Object> heightCalculator = (!wfc._transpose && enter) ? createBarHeightCalculator(false) : null;
			return new ValueFunction<Object, Object>() {
				public Object getValue(Object context, Object data, int index, int groupIndex) {
					double y = 0;
					if (wfc._transpose) {
						y = ObjectConverter.toDouble(scale.getValue(null, ((WaterfallDatum) data).key(), 0, 0));
					} else {
						y = ObjectConverter.toDouble(scale.getValue(null, wfc._heightAccessor.getValue(data), 0, 0));
						if (enter) {
							y += ObjectConverter.toDouble(heightCalculator.getValue(context, data, index, groupIndex));
						}
					}
					return y;
				}
			};
		}

		/**
		 * The horizontal size of the bar. With transposition it is the pixel distance between the
		 * scaled height and base values, and entering bars get 0 so they grow outward from the
		 * base. Otherwise it is the category band width.
		 */
		private ValueFunction<Object, Object> createBarWidthCalculator(boolean enter) {
			final WaterfallComponentImpl wfc = this.component;
			final AbstractScale<?, ?> scale = wfc._transpose ? valueScale : catScale;
			return new ValueFunction<Object, Object>() {
				@Override
				public Object getValue(Object context, Object data, int index, int groupIndex) {

					double width = 0;
					if (wfc._transpose) {
						if (enter) {
							return 0.0;
						}
						width = Math.abs(ObjectConverter.toDouble(scale.getValue(null, wfc._heightAccessor.getValue(data), 0, 0)) -
								ObjectConverter.toDouble(scale.getValue(null, wfc._baseAccessor.getValue(data), 0, 0)));
					} else {
						width = ObjectConverter.toDouble(scale.rangeBand.getValue());
					}
					return width;
				}
			};
		}

		/**
		 * Create the calculator for the bar height. In the non-transposed
		 * layout the height is the distance between the scaled height and
		 * base values, and entering bars start with a height of zero.
		 */
		private ValueFunction<Object, Object> createBarHeightCalculator(boolean enter) {
			final WaterfallComponentImpl wfc = this.component;
			final AbstractScale<?, ?> scale = wfc._transpose ? catScale : valueScale;
			return new ValueFunction<Object, Object>() {
				@Override
				public Object getValue(Object context, Object data, int index, int groupIndex) {
					double height = 0;
					if (wfc._transpose) {
						// In the transposed layout the bar's vertical size is the category band
						// thickness.
						height = ObjectConverter.toDouble(scale.rangeBand.getValue());
					} else {
						if (enter) {
							return 0.0;
						}
						height = Math.abs(ObjectConverter.toDouble(scale.getValue(null, wfc._heightAccessor.getValue(data), 0, 0)) -
								ObjectConverter.toDouble(scale.getValue(null, wfc._baseAccessor.getValue(data), 0, 0)));
					}
					return height;
				}
			};
		}

		/**
		 * Computes where a value label goes and whether it is shown, using the bar geometry from
		 * this cache's calculators. As a side effect it sets the label node's text so the node can
		 * be measured. Labels at locations other than outsideEnd are blanked when they do not fit
		 * inside the bar. The result is cached per render index, so later calls return the first
		 * layout unchanged.
		 */
		private ValueLabelInfo createValueLabelInfo(final SceneNode label, final WaterfallDatum wd) {
			final int renderIndex = wd.renderIndex();
			ValueLabelInfo labelInfo = _valueLabelInfoCache.get(renderIndex);
			// A missing cache entry (null) fails this test and triggers the computation below.
			if (!ObjectConverter.toBoolean(labelInfo)) {
				final WaterfallComponentImpl wfc = this.component;
				final boolean mustRotate90 = wfc._valueLabelConfiguration.rotate90();

				labelInfo = new ValueLabelInfo();
				// The entry is cached before its fields are filled. The same object is then filled
				// in place, so the cache ends up holding the complete layout.
				_valueLabelInfoCache.put(renderIndex, labelInfo);
				labelInfo.location = wfc._valueLabelConfiguration.location();
				labelInfo.text = wfc.formatLabelText(label, wd, 0, 0);

				final double barX = ObjectConverter.toDouble(this.barX.getValue(label, wd, 0, 0));
				final double barY = ObjectConverter.toDouble(this.barY.getValue(label, wd, 0, 0));
				final double barWidth = ObjectConverter.toDouble(this.barWidth.getValue(label, wd, 0, 0));
				final double barHeight = ObjectConverter.toDouble(this.barHeight.getValue(label, wd, 0, 0));
				// The text must be set before getBBox, or the measured size would belong to
				// whatever text the node held before.
				label.setText(labelInfo.text);
				RaveRect labelRect = Rave.util.getBBox(label);
				labelInfo.width = labelRect.width;
				labelInfo.height = labelRect.height;
				// Fit tests compare the label with the bar's extent along the value axis. When
				// rotated, the label is compared with the other bar dimension instead. Both
				// comparisons are strict, so a label exactly as large as the bar does not fit.
				labelInfo.labelFitsShape = wfc._transpose ? labelRect.width < barWidth : labelRect.height < barHeight;
				labelInfo.rotatedLabelFitsShape = wfc._transpose ? labelRect.width < barHeight : labelRect.height < barWidth;

				// First the label is centred on the category axis. When transposed, y is the
				// middle of the band, with a .3em baseline shift. Otherwise x is the middle of the
				// band and the anchor is set to middle.
				if (wfc._transpose) {
					labelInfo.dy = ".3em";
					labelInfo.y = barY + barHeight / 2.0;
				} else {
					labelInfo.anchor = "middle";
					labelInfo.dx = "0em";
					labelInfo.x = barX + barWidth / 2.0;
				}
				// A rotated label drops the anchor. In the transposed layout it is also shifted
				// down by half its unrotated width.
				if (mustRotate90) {
					labelInfo.anchor = null;
					if (wfc._transpose) {
						labelInfo.translateY = labelRect.width * 0.5;
						labelInfo.dx = "0em";
					}
				}
				// Each case sets the coordinate along the value axis, plus the em offsets and
				// anchor for that placement. A null location would throw here, because switching
				// on a null String throws a NullPointerException.
				switch (labelInfo.location) {
					case "center":
						if (wfc._transpose) {
							labelInfo.x = barX + barWidth / 2.0;
							if (mustRotate90) {
								labelInfo.dy = "0em";
							} else {
								labelInfo.dx = "0em";
								labelInfo.anchor = "middle";
							}
						} else {
							labelInfo.y = barY + barHeight / 2.0;
							if (mustRotate90) {
								labelInfo.dx = "0em";
								labelInfo.dy = ".3em";
								labelInfo.translateY = labelRect.width * 0.5;
							} else {
								labelInfo.dy = ".3em";
							}
						}
						break;

					case "insideEnd":
						if (wfc._transpose) {
							labelInfo.x = barX + barWidth;
							if (mustRotate90) {
								labelInfo.dy = "-.3em";
							} else {
								labelInfo.dx = "-.3em";
								labelInfo.anchor = "end";
							}
						} else {
							labelInfo.y = barY;
							if (mustRotate90) {
								labelInfo.dx = "-.3em";
								labelInfo.dy = ".3em";
								labelInfo.translateY = labelRect.width;
							} else {
								labelInfo.dy = "1.1em";
							}
						}
						break;

					case "insideBase":
						if (wfc._transpose) {
							labelInfo.x = barX;
							if (mustRotate90) {
								labelInfo.dy = "1.1em";
							} else {
								labelInfo.dx = ".3em";
								labelInfo.anchor = "start";
							}
						} else {
							labelInfo.y = barY + barHeight;
							if (mustRotate90) {
								labelInfo.dy = ".3em";
								labelInfo.dx = ".3em";
								labelInfo.translateY = 0.0;
							} else {
								labelInfo.dy = "-.3em";
							}
						}
						break;

					// Any unrecognised location falls through to outsideEnd placement. Such a
					// location still goes through the fit test below, because that test checks the
					// literal string outsideEnd.
					default:
					case "outsideEnd": {
						// Negative values put the label beyond the opposite end of the bar.
						// Example (not transposed, not rotated): a positive value puts y at barY
						// with dy -.3em, above the top edge. A negative value puts y at barY +
						// barHeight with dy 1.1em, below the bottom edge.
						boolean isNegativeEnd = wfc.getLabelValue(wd) < 0;
						if (wfc._transpose) {
							labelInfo.x = isNegativeEnd ? barX : barX + barWidth;
							if (mustRotate90) {
								labelInfo.dy = isNegativeEnd ? "-.3em" : "1.1em";
							} else {
								labelInfo.dx = isNegativeEnd ? "-.3em" : ".3em";
								labelInfo.anchor = isNegativeEnd ? "end" : "start";
							}
						} else {
							labelInfo.y = isNegativeEnd ? barY + barHeight : barY;
							if (mustRotate90) {
								labelInfo.dx = isNegativeEnd ? "-.3em" : ".3em";
								labelInfo.dy = ".3em";
								labelInfo.translateY = isNegativeEnd ? labelRect.width : 0.0;
							} else {
								labelInfo.dy = isNegativeEnd ? "1.1em" : "-.3em";
							}
						}
					}
					break;
				}
				// outsideEnd labels sit outside the bar, so they are never blanked for size. Other
				// labels are blanked when the rotated or unrotated fit test fails.
				if (!labelInfo.location.equals("outsideEnd")) {
					if (mustRotate90 && !labelInfo.rotatedLabelFitsShape) {
						labelInfo.text = "";
					} else if (!labelInfo.labelFitsShape) {
						labelInfo.text = "";
					}
				}
			}
			return labelInfo;
		}
	}

	/**
	 * Layout for one value label. x and y are pixel positions, dx and dy are em offsets, anchor is
	 * the text-anchor (null when unset), and translateY feeds the rotation transform.
	 */
	private static class ValueLabelInfo {
		String location;
		double x = 0;
		double y = 0;
		double width;
		double height;
		String dx = "0em";
		String dy = "0em";
		String anchor = null;
		String text = "";
		Double translateY = null;
		boolean labelFitsShape = false;
		boolean rotatedLabelFitsShape = false;

		public ValueLabelInfo() {}
	}

	// styles
	private ValueFunction<Object, String> _labelFormatter = null;
	/**
	 * The delay applied by transition() to every animated selection here: bars, lines and labels.
	 * The default delay is zero.
	 */
	private ValueFunction<Object, Number> _barDelay;
	/**
	 * A value of zero or less disables transitions, and attributes are then set directly on the
	 * selections.
	 */
	private int _duration;
	private ValueFunction<Object, Number> _lineDelay;
	/**
	 * Configured with _bounds before each label update and applied last to the label transition.
	 */
	private final BundleLabelDropper _dropOverlap;
	/**
	 * When false, transitions are still created, but duration and delay are left as the
	 * transition's own values. The constructor sets this to true.
	 */
	private boolean _specialTransition;
	private String _borderWidth;
	private String _borderColor;
	private double _lineWidth;
	/**
	 * Chooses which value an increase or decrease label shows. It must be non-null whenever such a
	 * datum is labelled, because getLabelValue switches on it.
	 */
	private String _bridgeValue;

	/**
	 * Null until the first render or spill-over calculation. After that it is replaced by each
	 * buildCalculationCache call.
	 */
	private CalculationCache _calculationCache;
	private double _labelSpillOver;
	/**
	 * The height of the first label measured in the last spill-over pass. It is used as the
	 * vertical label size and as padding.
	 */
	private double _labelHeight;
	private RectStruct _bounds;
	private LabelStyleUtil _labelStyleUtil;

	/**
	 * Sets the defaults. Every accessor reads a fixed key from an OMap datum, both delays return
	 * 0, and special transitions are on. The id is passed to the label style helper.
	 */
	public WaterfallComponentImpl(String id) {
		_specialTransition = true;
		_dropOverlap = new BundleLabelDropper();
		_labelStyleUtil = new LabelStyleUtil(id);
		_barDelay = new ValueFunction<Object, Number>(){
			@SwiftMethodOverload(skipParameters = 1)
			public Number getValue(Object context, Object datum, int index, int groupIndex) {
				return 0;
			}
		};
		_lineDelay = new ValueFunction<Object, Number>(){
			@SwiftMethodOverload(skipParameters = 1)
			public Number getValue(Object context, Object datum, int index, int groupIndex) {
				return 0;
			}
		};
		_categoryAccessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("category");
			}
		};
		_baseAccessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("base");
			}
		};
		_heightAccessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("height");
			}
		};
		_colorAccessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("color");
			}
		};

		// For lines, the base key gives the entering position and the y key the final position, so
		// each line moves from base to y.
		_lineHeightAccessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("connectingLineHeight");
			}
		};
		_lineId1Accessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("id1");
			}
		};
		_lineId2Accessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("id2");
			}
		};
		_lineYAccessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("y");
			}
		};

		_lineBaseAccessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("base");
			}
		};
		_lineColorAccessor = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object d) {
				return ((OMap) d).get("color");
			}
		};
	}

	@Override
	public String type() {
		return "WaterfallComponent";
	}

	public WaterfallComponentImpl categoryAccessor(SingleValueFunction<Object, Object> categoryAccessor) {
		_categoryAccessor = categoryAccessor;
		return this;
	}

	public WaterfallComponentImpl baseAccessor(SingleValueFunction<Object, Object> baseAccessor) {
		_baseAccessor = baseAccessor;
		return this;
	}

	public WaterfallComponentImpl heightAccessor(SingleValueFunction<Object, Object> heightAccessor) {
		_heightAccessor = heightAccessor;
		return this;
	}

	public WaterfallComponentImpl colorAccessor(SingleValueFunction<Object, Object> colorAccessor) {
		_colorAccessor = colorAccessor;
		return this;
	}

	public WaterfallComponentImpl lineHeightAccessor(SingleValueFunction<Object, Object> lineHeightAccessor) {
		this._lineHeightAccessor = lineHeightAccessor;
		return this;
	}

	public WaterfallComponentImpl lineId1Accessor(SingleValueFunction<Object, Object> id1Accessor) {
		_lineId1Accessor = id1Accessor;
		return this;
	}

	public WaterfallComponentImpl lineId2Accessor(SingleValueFunction<Object, Object> id2Accessor) {
		_lineId2Accessor = id2Accessor;
		return this;
	}

	public WaterfallComponentImpl lineYAccessor(SingleValueFunction<Object, Object> yAccessor) {
		_lineYAccessor = yAccessor;
		return this;
	}

	public WaterfallComponentImpl lineBaseAccessor(SingleValueFunction<Object, Object> baseAccessor) {
		_lineBaseAccessor = baseAccessor;
		return this;
	}

	public WaterfallComponentImpl lineColorAccessor(SingleValueFunction<Object, Object> colorAccessor) {
		_lineColorAccessor = colorAccessor;
		return this;
	}

	public WaterfallComponentImpl linePattern(String linePattern) {
		_linePattern =  ((linePattern == null) || (linePattern.length() == 0)) ? null : linePattern;
		return this;
	}
	public WaterfallComponentImpl independentScale(CoordinateScaleImpl independentScale) {
		_independentScale = independentScale;
		return this;
	}

	public WaterfallComponentImpl dependentScale(CoordinateScaleImpl dependentScale) {
		_dependentScale = dependentScale;
		return this;
	}

	public WaterfallComponentImpl data(Object[] data) {
		_data = data;
		return this;
	}

	public WaterfallComponentImpl lineData(Object[] data) {
		_lineData = data;
		return this;
	}

	/**
	 * When true, categories run vertically and values horizontally. Every calculator and the line
	 * endpoints swap x and y accordingly.
	 */
	public WaterfallComponentImpl transpose(boolean transpose) {
		_transpose = transpose;
		return this;
	}

	public WaterfallComponentImpl drawBarAtZero(boolean drawBar) {
		_drawBarAtZero = drawBar;
		return this;
	}

	public WaterfallComponentImpl zerothLineColor(String color) {
		_zerothLineColor = color;
		return this;
	}

	// start style
	public WaterfallComponentImpl barDelay(ValueFunction<Object, Number> delay) {
		_barDelay = delay;
		return this;
	}

	/**
	 * The transition length used by transition(). Zero or less means no animation.
	 */
	public WaterfallComponentImpl duration(int _duration) {
		this._duration = _duration;
		return this;
	}

	public WaterfallComponentImpl lineDelay(final ValueFunction<Object, Number> delay) {
		_lineDelay = delay;
		return this;
	}

	public WaterfallComponentImpl specialTransition(boolean transition) {
		_specialTransition = transition;
		return this;
	}

	/**
	 * Calculate how far the value labels placed outside the bars extend
	 * beyond the range of the dependent scale.
	 */
	public double calculateValueLabelSpillOver(Selector g) {

		// Both values are reset, so the method returns 0 when labels are disabled or when no label
		// overflows.
		_labelSpillOver = 0.0;
		_labelHeight = 0.0;

		// Labels are rendered into a temporary group so their real text can be measured. The group
		// is removed again below.
		final Selector dummyGroup = _valueLabelConfiguration.displayLabel() ? g.append("g") : null;
		if( dummyGroup != null)  {

			// A fresh cache keeps layouts from an earlier render, computed with other scales or
			// data, from being reused.
			buildCalculationCache(dummyGroup);
			Selector valueLabels = createOrRemoveValueLabels(dummyGroup);
			updateValueLabels(valueLabels);

			final WaterfallComponentImpl self = this;
			// The first and last range values are ordered, so a reversed range (for example 500 to
			// 0) still gives startRange 0 and endRange 500.
			final List<?> range = this._dependentScale.scale().range();
			final double range0 = ObjectConverter.toDouble(range.get(0));
			final double range1 = ObjectConverter.toDouble(range.get(range.size() - 1));
			final double startRange = Math.min(range0, range1);
			final double endRange = Math.max(range0, range1);
			final boolean rotate90 = this._valueLabelConfiguration.rotate90();

			valueLabels.each( new CallbackFunction<SceneNode>() {
				public void run(SceneNode label, Object datum, int index, int groupIndex) {
					ValueLabelInfo labelInfo = self._calculationCache.createValueLabelInfo(label, (WaterfallDatum) datum);
					if (self._labelHeight == 0) {
						self._labelHeight = labelInfo.height;
					}
					// Centre labels lie inside their bars and never add spill-over.
					if (labelInfo.location.equals("center")) {
						return;
					}
					// Only outsideEnd labels are tested. The spill-over is one value covering both
					// ends, so it ends up as the largest overflow past either end. Example:
					// endRange 500, x 480 and width 40 overflow by 20, so spill-over becomes 20.
					if (self._transpose) {
						double width = rotate90 ? labelInfo.height : labelInfo.width;
						if (labelInfo.location.equals("outsideEnd")) {
							if (endRange + self._labelSpillOver < labelInfo.x + width) {
								self._labelSpillOver = (labelInfo.x + width) - endRange;
							}
							if (startRange - self._labelSpillOver > labelInfo.x - width) {
								self._labelSpillOver = startRange - (labelInfo.x - width);
							}
						}
					} else {
						// Non-rotated vertical labels use the first label's height. Rotated labels
						// use their own measured width, because that width runs along the value
						// axis.
						double height = rotate90 ? labelInfo.width : self._labelHeight;
						if (labelInfo.location.equals("outsideEnd")) {
							if (startRange - self._labelSpillOver > labelInfo.y - height) {
								self._labelSpillOver = startRange - (labelInfo.y - height);
							}
							if (endRange + self._labelSpillOver < labelInfo.y + height) {
								self._labelSpillOver = (labelInfo.y + height) - endRange;
							}
						}
					}
				}
			});

			// Padding is added only when something overflows. Example: an overflow of 20 with a
			// label height of 12 gives 20 + 4 + 6 = 30.
			if (_labelSpillOver > 0) {
				_labelSpillOver += 4 + self._labelHeight * 0.5;
			}

			dummyGroup.remove();
		}
		return _labelSpillOver;
	}

	/**
	 * Replacing the cache also discards every cached label layout, so labels are measured again on
	 * the next pass.
	 */
	private void buildCalculationCache(final Selector g) {
		_calculationCache = new CalculationCache(this);
	}

	/**
	 * Renders in a fixed order. It checks inputs, builds the cache, and joins bars and lines,
	 * removing those that exited. It then draws entering elements in their collapsed state,
	 * animates everything to its final geometry, draws the divider, and finally lays out the
	 * labels, which rely on the cache built here.
	 */
	@Override
	protected void execute(Selector g) {
		final WaterfallComponentImpl self = this;

		// If a required input is missing, every child of g is removed and nothing is drawn. An
		// empty _data array counts as missing, but an empty _lineData does not.
		if (this._data == null || this._data.length == 0 || this._lineData == null || this._colorAccessor == null || this._categoryAccessor == null || this._baseAccessor == null || this._heightAccessor == null || this._independentScale == null || this._dependentScale == null) {
			g.selectAll("*").remove();
			return;
		}

		buildCalculationCache(g);

		final ValueFunction<Object, Object> barX = _calculationCache.barX;
		final ValueFunction<Object, Object> barY = _calculationCache.barY;
		final ValueFunction<Object, Object> barWidth = _calculationCache.barWidth;
		final ValueFunction<Object, Object> barHeight = _calculationCache.barHeight;

		// The color accessor must return a non-null value for every bar, because toString is
		// called on its result.
		final ValueFunction<Object, Object> barColor = new ValueFunction<Object, Object>() {
			public Object getValue(Object context, Object datum, int index, int groupIndex) {
				return ObjectConverter.toString(self._colorAccessor.getValue(datum).toString());
			}
		};

		// Line start on the category axis: the far edge of the first bar's band. Example: band
		// start 100 and band width 30 give 130. lineCat2 uses the start of the second bar's band,
		// so a line spans the gap between the two bars.
		final ValueFunction<Object, Object> lineCat1 = new ValueFunction<Object, Object>() {
			public Object getValue(Object context, Object datum, int index, int groupIndex) {
				return ObjectConverter.toDouble(self._calculationCache.catScale.getValue(null, self._lineId1Accessor.getValue(datum), 0, 0)) + ObjectConverter.toDouble(self._calculationCache.catScale.rangeBand.getValue());
			}
		};
		// Entering lines use the base value and updating lines use the y value, so lines slide
		// from base to y.
		final ValueFunction<Object, Object> lineValEnter = createLineValueFunction(true);
		final ValueFunction<Object, Object> lineValUpdate = createLineValueFunction(false);
		final ValueFunction<Object, Object> lineCat2 = new ValueFunction<Object, Object>() {
			public Object getValue(Object context, Object datum, int index, int groupIndex) {
				return ObjectConverter.toDouble(self._calculationCache.catScale.getValue(null, self._lineId2Accessor.getValue(datum), 0, 0));
			}
		};

		ValueFunction<Object, Object> lineX1Enter;
		ValueFunction<Object, Object> lineX1Update;
		ValueFunction<Object, Object> lineX2Enter;
		ValueFunction<Object, Object> lineX2Update;
		ValueFunction<Object, Object> lineY1Enter;
		ValueFunction<Object, Object> lineY1Update;
		ValueFunction<Object, Object> lineY2Enter;
		ValueFunction<Object, Object> lineY2Update;
		// When transposed, the value axis is horizontal, so line x comes from the values and line
		// y from the category edges.
		if (_transpose) {
			lineX1Enter = lineValEnter;
			lineX1Update = lineValUpdate;
			lineX2Enter = lineValEnter;
			lineX2Update = lineValUpdate;
			lineY1Enter = lineCat1;
			lineY1Update = lineCat1;
			lineY2Enter = lineCat2;
			lineY2Update = lineCat2;
		} else {
			lineX1Enter = lineCat1;
			lineX1Update = lineCat1;
			lineX2Enter = lineCat2;
			lineX2Update = lineCat2;
			lineY1Enter = lineValEnter;
			lineY1Update = lineValUpdate;
			lineY2Enter = lineValEnter;
			lineY2Update = lineValUpdate;
		}

		// A null line color is returned as null rather than being converted to a string.
		final ValueFunction<Object, Object> lineColor = new ValueFunction<Object, Object>() {
			public Object getValue(Object context, Object datum, int index, int groupIndex) {
				Object v = self._lineColorAccessor.getValue(datum);
				if (v == null) {
					return null;
				}
				return ObjectConverter.toString(self._lineColorAccessor.getValue(datum).toString());
			}
		};

		// Joining a single datum creates each group only on the first render. Later renders reuse
		// it.
		Selector linesGroup = g.selectAll(".element-group.element-line").data(new Object[]{0});
		linesGroup.enter().append("g").attr("class", "element-group element-line");

		Selector barsGroup = g.selectAll(".element-group.element-bar").data(new Object[]{0});
		barsGroup.enter().append("g").attr("class", "element-group element-bar");

		// Bars are joined by index, unlike the labels, which use getKey().
		Selector bars = barsGroup.selectAll("rect.element-shape").data(_data);
		Selector lines = linesGroup.selectAll("line").data(_lineData);

		bars.exit().remove();
		lines.exit().remove();

		// Entering bars use the enter calculators, so they start with zero length at their base
		// (see the y calculator) before the transition below grows them.
		bars.enter().append("rect").attr("x", this._calculationCache.createBarXCalculator(true)).attr("y", this._calculationCache.createBarYCalculator(true))
				.attr("width", this._calculationCache.createBarWidthCalculator(true)).attr("height", this._calculationCache.createBarHeightCalculator(true));

		// Bar type 0 maps to total-bar and 1 to subtotal-bar. Any other value maps to value-bar.
		bars.attr("class", new ValueFunction<Object, Object>() {
			@SwiftMethodOverload(skipParameters = 1)
			public Object getValue(final Object context, final Object data, int index, int groupIndex) {
				final WaterfallDatum wd = (WaterfallDatum) data;
				String barType;
				switch (wd.barType()) {
				case 0:
					barType = "total-bar";
					break;
				case 1:
					barType = "subtotal-bar";
					break;
				default:
					barType = "value-bar";
					break;
				}
				return "element-shape " + barType;
			}
		});

		bars.style("fill",barColor);

		// Returns the plain selection when _duration is zero or less, so the attributes below are
		// then applied at once.
		Selection<?> sBars = transition(bars);
		sBars.attr("x", barX).attr("width", barWidth).attr("y", barY).attr("height", barHeight).style("fill", barColor);
		updateBorder(sBars, _borderWidth, _borderColor);
		if(this._renderCallback != null) {
			sBars.call(_renderCallback,"elements");
		}

		// Entering lines start invisible at the base value and fade in through the transition
		// below.
		lines.enter().append("line").attr("x1", lineX1Enter).attr("y1", lineY1Enter).attr("x2", lineX2Enter).attr("y2", lineY2Enter).style("stroke", lineColor)
				.style("stroke-width", _lineWidth).style("opacity", 0);

		Selection<?> sLines = transition(lines);
		sLines.attr("x1", lineX1Update).attr("y1", lineY1Update).attr("x2", lineX2Update).attr("y2", lineY2Update).style("stroke", lineColor).style("stroke-width", _lineWidth).style("opacity", 1);
		lines.style("stroke-dasharray",_linePattern);

		// Any existing divider is removed first and a new one is inserted as the first child, so
		// at most one divider exists after each render.
		if (_drawBarAtZero) {
			if (!_transpose) {
				g.select("line.element-divider").remove();
				g.insert("line", ":first-child").attr("class", "element-divider").style("stroke", _zerothLineColor).style("stroke-width", 2).attr("x1", _calculationCache.catScale.getRangeExtent().getValue().get(0)).attr("y1", _calculationCache.valueScale.getValue(null, 0, 0, 0)).attr("x2", _calculationCache.catScale.getRangeExtent().getValue().get(1)).attr("y2", _calculationCache.valueScale.getValue(null, 0, 0, 0));
			} else {
				g.select("line.element-divider").remove();
				g.insert("line", ":first-child").attr("class", "element-divider").style("stroke", _zerothLineColor).style("stroke-width", 2).attr("x1", _calculationCache.valueScale.getValue(null, 0, 0, 0)).attr("y1", _calculationCache.catScale.getRangeExtent().getValue().get(0)).attr("x2", _calculationCache.valueScale.getValue(null, 0, 0, 0)).attr("y2", _calculationCache.catScale.getRangeExtent().getValue().get(1));
			}
		} else {
			g.select("line.element-divider").remove();
		}

		// The result is null when labels are disabled. In that case no label update or callback
		// runs.
		final Selector valueLabels = createOrRemoveValueLabels(g);
		if (valueLabels != null) {
			updateValueLabels(valueLabels);
			if(this._renderCallback != null) {
				valueLabels.call(_renderCallback,"labels");
			}
		}
	}

	/**
	 * The accessor is picked once: base for entering lines, y for updates. Its value is then
	 * mapped through the value scale of the cache current at call time.
	 */
	private ValueFunction<Object, Object> createLineValueFunction(final boolean enter) {
		final WaterfallComponentImpl self = this;
		final SingleValueFunction<Object, Object> accessor = enter ? _lineBaseAccessor : _lineYAccessor;
		return new ValueFunction<Object, Object>() {
			public Object getValue(Object context, Object datum, int index, int groupIndex) {
				return ObjectConverter.toDouble(self._calculationCache.valueScale.getValue(null, accessor.getValue(datum), 0, 0));
			}
		};
	}

	/**
	 * Every selection passed here gets the same duration and the bar delay, including lines and
	 * labels.
	 */
	private Selection<?> transition(Selection<?> _selection) {
		Selection<?> sel;
		if (_duration > 0) {
			sel = Rave.transition(_selection);
			if (_specialTransition && sel.isTransition()) {
				Transition trans = (Transition) sel;
				trans.duration(_duration);
				if (_barDelay != null) {
					trans.delay(_barDelay);
				}
			}
		} else {
			sel = _selection;
		}
		return sel;
	}

	/**
	 * Keeps a single label group and joins labels to the bar data by key. Entering labels get the
	 * bar's category-axis coordinate and start at the scaled base on the value axis, so they can
	 * animate out from the base. When labels are disabled, the group is removed and null is
	 * returned.
	 */
	private Selector createOrRemoveValueLabels(Selector g) {
		final WaterfallComponentImpl self = this;
		Selector labelGroup = g.select(".element-label-group");
		Selector valueLabels;
		// Dereferenced without a null check, so valueLabelConfiguration must be set before execute
		// or calculateValueLabelSpillOver runs.
		if (_valueLabelConfiguration.displayLabel()) {
			if (labelGroup.size() == 0) {
				labelGroup = g.append("g").attr("class", "element-label-group");
			}
			valueLabels = labelGroup.selectAll(".element-label").data(_data,getKey());
			valueLabels.exit().remove();
			Selector valueLabelsEnter = valueLabels.enter();
			if (self._calculationCache != null) {
				valueLabelsEnter.append("text").style("fill", "#000000").attr("class", "element-label").each(new CallbackFunction<SceneNode>() {
					@Override
					public void run(SceneNode label, Object datum, int index, int groupIndex) {
						final WaterfallDatum wd = (WaterfallDatum) datum;
						final ValueLabelInfo labelInfo = self._calculationCache.createValueLabelInfo(label, wd);
						final AbstractScale<?, ?> scale = self._calculationCache.valueScale;
						double base = 0;
						base = ObjectConverter.toDouble(scale.getValue(null, self._baseAccessor.getValue(datum), 0, 0));
						// When transposed, the value axis is x, so the base goes in x. Otherwise
						// the base goes in y.
						Rave.select(label).attr("x", self._transpose ? base : labelInfo.x).attr("y", self._transpose ? labelInfo.y : base).attr("dy", self._transpose ? labelInfo.dy : null)
								.attr("dx", self._transpose ? null : labelInfo.dx);
					}
				});
			}

			// The selection is taken again after appending, so the returned selection also
			// contains the labels just created.
			if (!valueLabelsEnter.empty()) {
				valueLabels = labelGroup.selectAll(".element-label");
			}

			OMap<String, Object> labelFontStyle = _valueLabelConfiguration.labelFont();
			if(labelFontStyle != null) {
					valueLabels.style(labelFontStyle);
			}
		} else {
			g.select(".element-label-group").remove();
			valueLabels = null;
		}
		return valueLabels;
	}

	/**
	 * Applies each label's cached layout. Text, anchor and rotation are set at once, while the
	 * position moves through a per-label transition with the bar delay. Font, fill contrast and
	 * shadow are then applied to all labels, and the overlap dropper runs last, on the transition
	 * selection.
	 */
	private void updateValueLabels(final Selector valueLabels) {
		final WaterfallComponentImpl self = this;
		_dropOverlap.configureForDataLabels(_bounds);
		final Selection<?> labelTrans = self.transition(valueLabels);
		labelTrans.each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode label, Object datum, int index, int groupIndex) {
				final WaterfallDatum wd = (WaterfallDatum) datum;
				final ValueLabelInfo labelInfo = self._calculationCache.createValueLabelInfo(label, wd);
				final Selector labelSelect = Rave.select(label);
				Selection<?> labelTransition = self.transition(labelSelect);
				if ( labelTransition.isTransition() ) {
					((Transition)labelTransition).delay(self._barDelay);
				}
				// A rotated label is first translated by translateY, then turned by -90 degrees
				// about its own x and y.
				labelSelect.style("text-anchor", labelInfo.anchor)
						.attr("transform", self._valueLabelConfiguration.rotate90() ? "translate(0," + labelInfo.translateY + ")rotate(-90," + labelInfo.x + "," + labelInfo.y + ")" : null)
						.text(labelInfo.text);
				labelTransition.attr("x", labelInfo.x).attr("y", labelInfo.y)
						.attr("dy", labelInfo.dy)
						.attr("dx", labelInfo.dx);
			}
		});

		_labelStyleUtil.labelFont(_valueLabelConfiguration.labelFont());
		// With contrast enabled, the fill is chosen per label from the bar color. Otherwise the
		// fill override is cleared.
		if( _valueLabelConfiguration.contrastColor() ) {
			_labelStyleUtil.labelFillColor(getLabelFill());
		} else {
			_labelStyleUtil.labelFillColor(null);
		}
		_labelStyleUtil.labelShadow(_valueLabelConfiguration.shadow());
		valueLabels.call( _labelStyleUtil);

		// Apply the font checker extension to the labels when it is available.
		FontChecker fontChecker = (FontChecker) Rave.capabilities.extension("fontchecker");
		if (fontChecker != null) {
			valueLabels.call( (RunFunction) fontChecker);
		}
		labelTrans.call(_dropOverlap, new Object[]{true});
	}

	/**
	 * Uses the label formatter when one is set. A formatter result that ObjectConverter.toBoolean
	 * treats as false gives empty text, which hides the label.
	 */
	private String formatLabelText(Object context, WaterfallDatum wd, int index, int groupIndex) {

		double displayValue = getLabelValue(wd);
		if (ObjectConverter.toBoolean(_labelFormatter)) {

			Object value = _labelFormatter.getValue(context, displayValue, index, groupIndex);
			if (ObjectConverter.toBoolean(value)) {
				return ObjectConverter.asString(value);
			} else {
				return "";
			}
		} else {
			return ObjectConverter.asString(displayValue);
		}
	}

	/**
	 * Increase and decrease datums show a value chosen by _bridgeValue. For previous, it is
	 * absoluteValue minus renderValue: for example 150 - 30 = 120. For current, it is
	 * absoluteValue, and for anything else, renderValue. All other datums show absoluteValue.
	 */
	private double getLabelValue(WaterfallDatum wd) {
		double displayValue;
		switch (wd.represents()) {
		case "REP_VALUE_INCREASE":
		case "REP_VALUE_DECREASE":
			switch (_bridgeValue) {
			case "previous":
				displayValue = wd.absoluteValue() - wd.renderValue();
				break;
			case "current":
				displayValue = wd.absoluteValue();
				break;
			default:
				displayValue = wd.renderValue();
				break;
			}
			break;
		default:
			displayValue = wd.absoluteValue();
			break;
		}
		return displayValue;
	}

	public WaterfallComponentImpl labelFormatter(ValueFunction<Object, String> labelFormatter) {
		_labelFormatter = labelFormatter;
		return this;
	}

	public WaterfallComponentImpl borderWidth(String borderWidth) {
		_borderWidth = borderWidth;
		return this;
	}

	public WaterfallComponentImpl borderColor(String borderColor) {
		_borderColor = borderColor;
		return this;
	}

	public WaterfallComponentImpl lineWidth(double lineWidth) {
		_lineWidth = lineWidth;
		return this;
	}

	// non-fluent accessor
	public Object data() {
		return _data;
	}

	public WaterfallComponentImpl valueLabelConfiguration(ValueLabelConfiguration _valueLabelConfiguration) {
		this._valueLabelConfiguration = _valueLabelConfiguration;
		return this;
	}

	public WaterfallComponentImpl bridgeValue(String _bridgeValue) {
		this._bridgeValue = _bridgeValue;
		return this;
	}

	public WaterfallComponentImpl bounds(RectStruct bounds) {
		_bounds = bounds;
		return this;
	}
	/**
	 * Labels at center, insideBase or insideEnd sit on the bar, so they get a color contrasting
	 * with the bar color. Outside labels, or labels when there is no color accessor, use the
	 * default label color from the label font.
	 */
	private ValueFunction<SceneNode,String> getLabelFill() {
		final WaterfallComponentImpl self = this;
		final String labelColor = getDefaultLabelColor(_valueLabelConfiguration.labelFont());
		return new ValueFunction<SceneNode, String>() {
			public String getValue(SceneNode context, Object datum, int index, int groupIndex) {
				String location = self._valueLabelConfiguration.location();
				if( location.equals("center") || location.equals("insideBase") || location.equals("insideEnd")) {
					if (!ObjectConverter.toBoolean(self._colorAccessor)) {
						return labelColor;
					} else {
						return ColorUtil.getContrastColor(ObjectConverter.toString(self._colorAccessor.getValue(datum)), labelColor).toString();
					}
				} else {
					return labelColor;
				}
			}
		};
	}
}
