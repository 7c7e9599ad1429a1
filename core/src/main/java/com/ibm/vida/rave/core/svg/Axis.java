package com.ibm.vida.rave.core.svg;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * Axis generator (d3.svg.axis): called on a selection of containers, it draws into each a
 * "path.domain" line and one "g.tick" (with a line and a text) per tick of the scale, moving ticks
 * from their old to their new position when the selection is in a transition.
 * <p>
 * After drawing, the {@link #ticksHandler(AbstractTickHandler) ticks handler}, if any, is run on
 * the tick selection.
 */
public class Axis implements RunFunction<Object> {

	/**
	 * Node property holding a copy of the scale last used to draw that container. The next draw
	 * reads it as the old scale, so ticks can move from their previous positions.
	 */
	@InlineStringConstant
	private static final String CHART_KEY = "__chart__";

	private AbstractScale<?, ?> scale = Rave.scale.linear();
	private String orient = "bottom";
	private double innerTickSize = 6;
	private double outerTickSize = 6;
	private double tickPadding = 3;
	private Object[] tickArguments = { 10 };
	private List<Object> tickValues;
	private Object tickFormat;
	private AbstractTickHandler ticksHandler;

	@Override
	public Object run(Object context, Object... args) {
		((Selection<?>) args[0]).each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode node, Object data, int index, int groupIndex) {
				draw(node);
			}
		});
		return null;
	}

	private void draw(SceneNode node) {
		final Selector g = Rave.select(node);
		// This is a copy, so later changes to this axis's scale leave the stored old scale as it
		// was.
		final AbstractScale<?, ?> scale1 = scale.copy();
		final Object chart = node.getProperty(CHART_KEY);
		// On the first draw nothing is stored yet, so the old and new scales place ticks the same
		// way.
		final AbstractScale<?, ?> scale0 = chart instanceof AbstractScale ? (AbstractScale<?, ?>) chart : scale;
		node.setProperty(CHART_KEY, scale1);

		// Tick values come from the first source present: explicit values, then the scale's ticks
		// function given tickArguments, then the whole domain.
		final List<?> ticks = tickValues != null ? tickValues
				: scale1.ticks != null ? scale1.ticks.getValue(tickArguments) : scale1.domain();
		final Object format = tickFormat != null ? tickFormat
				: scale1.tickFormat != null ? scale1.tickFormat.getValue(tickArguments) : null;

		// Ticks are keyed by their position string under the new scale, so a tick at the same
		// position keeps its node.
		final Selector tick = g.selectAll(".tick").data(ticks, new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object d, int i, int gi) {
				return ObjectConverter.toString(position(scale1, context, d, i, gi));
			}
		});
		// New ticks go in before the domain path, so the path stays last and is drawn over them.
		// They start almost transparent.
		final Selector tickEnter = tick.enter().insert("g", ".domain").attr("class", "tick").style("opacity", 1e-6);
		final Selection<?> tickExit = Rave.transition(tick.exit()).style("opacity", 1e-6).remove();
		// order() puts the tick nodes in data order before they fade to full opacity.
		final Selection<?> tickUpdate = Rave.transition(tick.order()).style("opacity", 1);
		// A negative inner tick size does not pull labels inward. Inner 6 with padding 3 puts
		// labels 9 away; inner -6 puts them 3 away.
		final double tickSpacing = Math.max(innerTickSize, 0) + tickPadding;

		final double[] range = range(scale1);
		// A single datum keeps exactly one domain path per container, created only on the first
		// draw.
		final Selector path = g.selectAll(".domain").data(new Object[] { 0 });
		path.enter().append("path").attr("class", "domain");
		final Selection<?> pathUpdate = Rave.transition(path);

		tickEnter.append("line");
		tickEnter.append("text");

		final Selector lineEnter = tickEnter.select("line");
		final Selection<?> lineUpdate = tickUpdate.select("line");
		// This is set on every tick, not only new ones, so existing labels pick up a changed
		// format.
		final Selector text = tick.select("text").text(new ValueFunction<SceneNode, Object>() {
			@Override
			@SuppressWarnings("unchecked")
			public Object getValue(SceneNode context, Object d, int i, int gi) {
				// A function formats each tick, and any other non-null format is a constant label.
				// With no format, the tick value itself is shown.
				if (format instanceof ValueFunction) {
					return ((ValueFunction<Object, ?>) format).getValue(context, d, i, gi);
				}
				return format != null ? format.toString() : ObjectConverter.toString(d);
			}
		});
		final Selector textEnter = tickEnter.select("text");
		final Selection<?> textUpdate = tickUpdate.select("text");

		// Ticks and labels point outward, which is negative for top and left. Any orientation
		// other than top or bottom is drawn vertically, so an unknown one is drawn like right.
		final int sign = "top".equals(orient) || "left".equals(orient) ? -1 : 1;
		final boolean horizontal = "bottom".equals(orient) || "top".equals(orient);
		final String outer = num(sign * outerTickSize);
		final String x1, y1, x2, y2;
		// For vertical axes the x and y attribute names swap, so the lines below set the
		// cross-axis coordinates for both orientations.
		if (horizontal) {
			x1 = "x";
			y1 = "y";
			x2 = "x2";
			y2 = "y2";
			text.attr("dy", sign < 0 ? "0em" : ".71em").style("text-anchor", "middle");
			// The path is an outer tick, the axis line at 0, then another outer tick. A range of
			// [0, 100] with outer size 6 at the bottom gives M0,6V0H100V6.
			pathUpdate.attr("d", "M" + num(range[0]) + "," + outer + "V0H" + num(range[1]) + "V" + outer);
		} else {
			x1 = "y";
			y1 = "x";
			x2 = "y2";
			y2 = "x2";
			text.attr("dy", ".32em").style("text-anchor", sign < 0 ? "end" : "start");
			pathUpdate.attr("d", "M" + outer + "," + num(range[0]) + "H0V" + num(range[1]) + "H" + outer);
		}
		lineEnter.attr(y2, sign * innerTickSize);
		textEnter.attr(y1, sign * tickSpacing);
		lineUpdate.attr(x2, 0).attr(y2, sign * innerTickSize);
		textUpdate.attr(x1, 0).attr(y1, sign * tickSpacing);

		AbstractScale<?, ?> old = scale0, current = scale1;
		double dx = 0;
		// With bands, ticks are shifted by half a band and enter at their new positions, while
		// exiting ticks keep theirs.
		if (scale1.rangeBand != null) {
			// ordinal bands: ticks sit in the middle of their band and do not move
			dx = ObjectConverter.toDouble(scale1.rangeBand.getValue()) / 2;
			old = scale1;
		} else if (scale0.rangeBand != null) {
			old = scale1;
		} else {
			// Exiting ticks slide to where the new scale puts their value, or stay at the old
			// position when the new scale gives none.
			transform(tickExit, horizontal, scale1, scale0, 0);
		}
		// Entering ticks start at the old scale's position for their value, or the current one
		// when the old scale gives none.
		transform(tickEnter, horizontal, old, current, dx);
		transform(tickUpdate, horizontal, current, current, dx);

		if (ticksHandler != null) {
			// The handler runs on the data-join selection after all positions have been set.
			ticksHandler.run(node, tick);
		}
	}

	/** Places the ticks at x0(d), or x1(d) when x0 gives no finite position. */
	private static void transform(Selection<?> ticks, final boolean horizontal, final AbstractScale<?, ?> x0,
			final AbstractScale<?, ?> x1, final double dx) {
		ticks.attr("transform", new ValueFunction<SceneNode, Object>() {
			@Override
			public Object getValue(SceneNode context, Object d, int i, int gi) {
				double v = position(x0, context, d, i, gi);
				if (Double.isNaN(v) || Double.isInfinite(v)) {
					v = position(x1, context, d, i, gi);
				}
				v += dx;
				return horizontal ? "translate(" + num(v) + ",0)" : "translate(0," + num(v) + ")";
			}
		});
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static double position(AbstractScale<?, ?> s, Object context, Object d, int i, int gi) {
		return ObjectConverter.toDouble(((AbstractScale) s).getValue(context, d, i, gi));
	}

	/** The extent of the scale's output range, in ascending order. */
	private static double[] range(AbstractScale<?, ?> s) {
		// Scales that give rangeExtent report their extent through it; all others use their range.
		List<?> extent = s.rangeExtent != null ? s.rangeExtent.getValue() : AbstractScale.scaleExtent(s.range());
		return new double[] { ObjectConverter.toDouble(extent.get(0)), ObjectConverter.toDouble(extent.get(1)) };
	}

	private static String num(double v) {
		return ObjectConverter.toString(v);
	}

	public AbstractScale<?, ?> scale() {
		return scale;
	}

	public Axis scale(AbstractScale<?, ?> scale) {
		this.scale = scale;
		return this;
	}

	/** The orientation: "top", "bottom" (default), "left" or "right". */
	public String orient() {
		return orient;
	}

	public Axis orient(String orient) {
		this.orient = orient;
		return this;
	}

	/** The arguments passed to the scale's ticks and tickFormat functions. */
	public Object[] ticks() {
		return tickArguments;
	}

	public Axis ticks(Object... args) {
		// A null argument becomes no arguments, so ticks and tickFormat are still called.
		this.tickArguments = args != null ? args : new Object[0];
		return this;
	}

	/** The explicit tick values, or null to ask the scale for its ticks. */
	public List<Object> tickValues() {
		return tickValues;
	}

	public Axis tickValues(List<Object> values) {
		this.tickValues = values;
		return this;
	}

	/** The tick label format: a value function, a constant label, or null for the scale's format. */
	public Object tickFormat() {
		return tickFormat;
	}

	public Axis tickFormat(Object format) {
		this.tickFormat = format;
		return this;
	}

	/** The length of the inner ticks. */
	public double tickSize() {
		return innerTickSize;
	}

	/** The length of the outer ticks at the ends of the domain line. */
	public double outerTickSize() {
		return outerTickSize;
	}

	public Axis tickSize(double inner, double outer) {
		this.innerTickSize = inner;
		this.outerTickSize = outer;
		return this;
	}

	/** Set the gap between the ticks and their labels. */
	public Axis tickPadding(double padding) {
		this.tickPadding = padding;
		return this;
	}

	public AbstractTickHandler ticksHandler() {
		return ticksHandler;
	}

	public Axis ticksHandler(AbstractTickHandler handler) {
		this.ticksHandler = handler;
		return this;
	}
}
