/*
 * Draws one ring of a pie or donut chart into a scene graph. execute binds the data rows to slice
 * paths in an element layer, and to text labels with optional callout polylines in a label layer,
 * keyed so that updates animate from the previous geometry. Each row becomes SliceData through the
 * slice accessor. The ring's inner and outer radii, kept in _arcRadius, come from the bounds, the
 * current and maximum level and the donut ratio, and are recomputed after room is reserved for
 * labels. The label location decides how labels are sized and placed: inside the slice (rotated or
 * horizontal), outside the rim, or as callouts that are grouped into four quadrants, pushed apart
 * vertically and hidden when they cannot fit. The fluent setters must run before execute, and the
 * transition interpolators read the radii and callout positions that execute leaves behind.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.PieComponent;
import com.ibm.vida.rave.bundles.utilities.BundleLabelDropper;
import com.ibm.vida.rave.bundles.utilities.ColorUtil;
import com.ibm.vida.rave.bundles.utilities.IntersectsUtil;
import com.ibm.vida.rave.bundles.utilities.LabelStyleUtil;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.layout.PieLayout;
import com.ibm.vida.rave.core.layout.SliceData;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Arc;
import com.ibm.vida.rave.core.svg.ArcData;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.TransitionInterpolatorFactory;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class PieComponentImpl extends
		KeyedBundleComponentImpl<PieComponentImpl> implements PieComponent {
	/**
	 * Rows bound to slices, labels and lines; when this is null or empty, execute clears both
	 * layers and draws nothing.
	 */
	private ArrayEx<Object> _data = null;
	private ValueFunction<Object, Object> _valueAccessor = null;

	private SingleValueFunction<Object, Object> _colorAccessor = null;
	private ValueFunction<Object, Object> _labelAccessor = null;
	private ValueFunction<Object, String> _labelFormatter = null;
	/**
	 * Turns a bound row into SliceData; the default simply casts the row, so rows must already be
	 * SliceData unless another accessor is set.
	 */
	private SingleValueFunction<SliceData, Object> _sliceAccessor = DEFAULT_SLICE_DATA_ACCESSOR;
	private Palette _colorPalette = null;
	/**
	 * Also the minimum vertical gap kept between neighbouring callout labels, and the extra width
	 * added to the widest label for a single ring.
	 */
	private static final int LABEL_SPACE = 20; // amount of space to leave for
												// vertical call out lines
	private static final int OUTER_LABEL_PADDING = 5; // amount of space to leave around outside labels
	private RectStruct _bounds = null;
	private String _labelLocation = "callout";
	private boolean _hideTruncatedLabels;

	/**
	 * Start state of the most recently created interpolator, shared by all nodes; a node with no
	 * stored currentSlice animates from it.
	 */
	private Object currentSliceData; // current slice data

	private Arc arc;
	private Arc outerArc;

	/**
	 * Working radius: half the shorter side of the bounds, then reduced by execute to leave room
	 * for callout or outside labels.
	 */
	private double radius;
	private String _borderWidth;
	private String _borderColor;

	/**
	 * Ring index drawn by this component (0 is innermost) and the number of rings; together they
	 * split the radius into equal bands.
	 */
	private int _currentLevel;
	private int _maxLevel;

	/**
	 * Used for level 0 only: the inner radius becomes outerRadius * (1 - this), so the default 1.0
	 * gives inner radius 0, a full pie.
	 */
	private double _donutRadius;

	/**
	 * Current ring radii, [0] inner and [1] outer, read by the label sizing and positioning
	 * functions and by the transition interpolators after execute returns.
	 */
	private double[] _arcRadius;

	private OMap<String, Object> _labelFontStyle = null;
	private boolean _labelContrast = false;
	private boolean _labelShadow = false;

	private LabelStyleUtil _labelStyleUtil;

	/**
	 * Callout layout rebuilt on each callout pass; getQuadrantInfoForIndex and the callout
	 * interpolators read it, so it must be filled before those transitions run.
	 */
	private CalloutLabelPositions _calloutLabelPositions;

	public PieComponentImpl(String id) {
		_data = null;
		_valueAccessor = null;
		_colorAccessor = null;
		_labelAccessor = null;
		_labelFormatter = null;
		_labelFontStyle = null;

		_colorPalette = null;
		_bounds = null;
		_labelLocation = "callout";

		arc = null;
		outerArc = null;
		_borderWidth = null;
		_borderColor = null;

		_currentLevel = 0;
		_maxLevel = 1;

		_donutRadius = 1.0;

		_arcRadius = new double[2];

		_labelStyleUtil = new LabelStyleUtil(id);

		_calloutLabelPositions = null;
		
		_dropOverlap = new BundleLabelDropper();
	}

	@Override
	public String type() {
		return "PieComponent";
	}

	/**
	 * Builds a pie layout that takes slice values from _valueAccessor and passes null to sort;
	 * execute does not call it.
	 */
	public PieLayout buildLayout() {
		return Rave.layout.pie().sort(null).value(_valueAccessor);

	}

	private String _labelLayerClass = "element-label-group"; // Layer to add the
																// label
																// elements to
																// (or create if
																// not present)
	private String _elementLayerClass = "element-group"; // Layer to add the
															// data elements to
															// (or create if not
															// present)
	private final BundleLabelDropper _dropOverlap; 

	/**
	 * Layers are looked up or created first, so both exist even when nothing is drawn. All
	 * geometry is built around the origin, and the group is then translated to the centre of the
	 * bounds.
	 */
	@Override
	protected void execute(final Selector g) {

		preExecute();

		Selector e = g.selectAll("." + _elementLayerClass);
		Selector l = g.selectAll("." + _labelLayerClass);

		if (e.empty())
			e = g.append("g").classed(_elementLayerClass, true);
		if (l.empty())
			l = g.append("g").classed(_labelLayerClass, true);

		// Missing data or bounds empties both layers instead of leaving stale slices from an
		// earlier call.
		if (_data == null || _data.size() == 0 || _bounds == null) {
			e.selectAll("*").remove();
			l.selectAll("*").remove();
			return;
		}

		final PieComponentImpl self = this;
		// Example: bounds 300 by 200 give radius 100 and a translate to (x + 150, y + 100).
		radius = _bounds == null ? 0 : Math.min(_bounds.width, _bounds.height) / 2;
		g.attr("transform",
				"translate(" + (_bounds.x + _bounds.width / 2) + ","
						+ (_bounds.y + _bounds.height / 2) + ")");

		arc = Rave.svg.arc();
		outerArc = Rave.svg.arc();

		// Keyed join: a row matched by key keeps its path node, so the d transition can start from
		// the arc stored on that node.
		Selector slices = e.selectAll(".slice").data(_data.toArray(),
				this.<SceneNode> getKey());
		slices.enter().append("path")
			.attr("class", "slice")
			.classed("element-shape", true);

		slices.style("fill", new ValueFunction<SceneNode, Object>() {

			@Override
			public Object getValue(SceneNode context, Object data, int index,
					int groupIndex) {
				return self._colorPalette.getValue(context,
						self._sliceAccessor.getValue(data), index, groupIndex);
			}
		});

		// Path data is tweened from each node's previous arc (see interpolate) rather than set
		// directly.
		Rave.transition(slices).attrTween("d", interpolate("slice"));
		updateBorder(slices, _borderWidth, _borderColor);
		if (_renderCallback != null){
			slices.call(_renderCallback,"elements");
		}

		// Paths whose rows left the data are removed.
		slices.exit().remove();

		// Use the label accessor directly unless a label formatter has been specified
		ValueFunction<Object, Object> labelText = _labelFormatter == null ? new ValueFunction<Object, Object>() {

			@Override
			public Object getValue(Object context, Object data, int index,
					int groupIndex) {
				return self._labelAccessor
						.getValue(context,
								self._sliceAccessor.getValue(data), index,
								groupIndex);
			}

		} : 
		new ValueFunction<Object, Object>() {

			@Override
			public Object getValue(Object context, Object data, int index,
					int groupIndex) {
				// A null label skips the formatter and yields no text.
				Object v = self._labelAccessor.getValue(context,
						self._sliceAccessor.getValue(data), index, groupIndex);
				return v == null ? null: self._labelFormatter.getValue(context, v, index, groupIndex);
			}};

		final String labelColor = getDefaultLabelColor(_labelFontStyle);

		// Contrast colour is applied only to labels drawn on the slice (center or
		// centerHorizontal); other locations, and a missing palette, fall back to the default
		// label colour.
		ValueFunction<SceneNode, String> labelFillContrast = new ValueFunction<SceneNode, String>() {

			@Override
			public String getValue(SceneNode context, Object data, int index,
					int groupIndex) {
				if (self._colorPalette == null) {
					return labelColor;
				}
				if (self._labelLocation.equals("center")
						|| self._labelLocation.equals("centerHorizontal")) {
					Object elementColor = self._colorPalette.getValue(context,
							self._sliceAccessor.getValue(data), index,
							groupIndex);
					if (elementColor != null) {
						return ColorUtil.getContrastColor(elementColor,
								labelColor).toString();
					}
				}
				return labelColor;
			}
		};

		// Initial label width budget, which shrinks with the level: radius 100 at level 1 of 2
		// gives 100 * (0.25 - 0.09) = 16. Single-ring callouts replace it with the measured label
		// width.
		double maxLabelWidth = radius * (0.25 - _currentLevel * 0.18 / _maxLevel);
		double labelSpace = radius * 0.02;
		// The radius is split into maxLevel + 1 equal bands. Example: radius 100, maxLevel 2:
		// level 1 gets band 33.3, outer 100, inner 66.7; level 0 gets outer 66.7, inner 33.3
		// before the donut rule below.
		double radiusPerLevelIncrement = radius / (_maxLevel + 1);
		double outerRadius = radius - (radiusPerLevelIncrement * (_maxLevel - (_currentLevel + 1)));
		double innerRadius = radius - (radiusPerLevelIncrement * (_maxLevel - _currentLevel));

		// make the most inner level appear like the pie since zero isn't possible
		if (_currentLevel == 0) {
			innerRadius = (outerRadius * (1.0 - _donutRadius));
		}

		arc.outerRadius(outerRadius).innerRadius(innerRadius);
		// Stores the radii for the sizing and positioning functions; they are overwritten below
		// once label space is reserved.
		_arcRadius[0] = innerRadius;
		_arcRadius[1] = outerRadius;

		if (_labelLocation.equals("none") == false) {

			// The text flow truncates labels to their width without wrapping or fitting; with
			// _hideTruncatedLabels a truncated label is dropped.
			TextFlow textflow = (TextFlow) Rave.capabilities.extension("textflow");

			textflow.wrap(false).fit(false).truncate(true)
					.dropTextOnTruncate(_hideTruncatedLabels);

			Selector labels = l.selectAll(".element-label").data(
					_data.toArray(), this.<SceneNode> getKey());

			labels.enter().append("text").attr("class", "element-label");

			labels.text(labelText);
			// Outside labels keep their baseline at the anchor point, and their lower-half shift
			// is done in getOutsideLabelPosition; every other location shifts the text down by
			// .35em.
			if (_labelLocation.equals("outside")) {
				labels.attr("y", null);
			} else {
				labels.attr("y", ".35em");
			}

			_labelStyleUtil.labelFont(_labelFontStyle);
			if (_labelContrast) {
				_labelStyleUtil.labelFillColor(labelFillContrast);
			} else {
				_labelStyleUtil.labelFillColor(null);
			}
			_labelStyleUtil.labelShadow(_labelShadow);

			labels.call(_labelStyleUtil);

			FontChecker fontChecker = (FontChecker)Rave.capabilities.extension("fontchecker");
			if (fontChecker != null){
				labels.call(fontChecker);
			}
			
			Boolean useLabelSizeForTextFlow = false;

			if (_labelLocation.equals("callout")) {

				// Below a radius of 40 no callout lines are drawn, and the radius stays unreduced
				// for the recompute below.
				if (radius < 40) {

					l.selectAll(".label").remove();
					l.selectAll(".polyline").remove();

				} else {

					// Polylines are joined by the same key as slices and labels, so index i refers
					// to the same row in all three selections.
					Selector polylines = l.selectAll(".polyline").data(
							_data.toArray(), this.<SceneNode> getKey());

					polylines.enter().append("polyline")
							.attr("class", "polyline");

					// set default states
					polylines.style("stroke", labelColor);

					// update state
					if (_maxLevel == 1) {

						// Single ring: measure the widest rendered label, add LABEL_SPACE, cap the
						// result at half the radius, and shrink the pie by that amount plus
						// LABEL_SPACE. Example: radius 150 and widest label 60 give 80, capped to
						// 75, so the radius becomes 150 - 75 - 20 = 55.
						maxLabelWidth = 0;
						labelSpace = LABEL_SPACE;
						for (int i = 0; i < labels.get(0).size(); i++) {
							RaveRect bbox = Rave.util.getBBox(labels.get(0).get(i));
							double labelWidth = bbox.width;
							if (labelWidth > maxLabelWidth) {
								maxLabelWidth = labelWidth;
							}
						}
						maxLabelWidth = maxLabelWidth + LABEL_SPACE;

						if (maxLabelWidth > radius / 2) {
							maxLabelWidth = radius / 2;
						}
						radius = radius - maxLabelWidth - labelSpace;

					} else {

						// Several rings: shrink by a fixed share, for example radius 120 with
						// maxLevel 3 becomes 100.
						radius = radius - (radius * 0.5 / _maxLevel);

					}

					// The label arc starts labelSpace outside the reduced radius. Its inner radius
					// is where callout lines bend and where the labels sit horizontally.
					outerArc.outerRadius(radius + maxLabelWidth).innerRadius(
							radius + labelSpace);

					// Positions are collected per slice in index order, then de-collided, and then
					// the text of labels that lost their space is emptied. This order is required
					// because each later step reads the quadrant lists.
					_calloutLabelPositions = new CalloutLabelPositions();
					slices.each(new CallbackFunction<SceneNode>() {

						@Override
						public void run(SceneNode context, Object data, int index, int group) {
							self.getCalloutLabelPositions(self._sliceAccessor.getValue(data), index, group);
						}
					});

					self.determineCalloutLabelPositions();
					labels.each(self.hideCalloutLabels());

					labels.attr("width", (maxLabelWidth) + "px").attr("height",
							null);

					// The anchor flips at the half turn, so text grows away from the pie on both
					// sides.
					Rave.transition(labels).styleTween("text-anchor",
							interpolate("labelAnchor"));

					// Hidden callout labels get a near-invisible line instead of none.
					polylines.style("stroke-opacity", polylineOpacity());

					Rave.transition(polylines).attrTween("points",
							interpolate("polyline"));

					polylines.exit().remove();

				}
				// re-calculate the inner and outer radius
				radiusPerLevelIncrement = radius / (_maxLevel + 1);
				// Recomputes the ring from the reduced radius; when the radius is below 40 it was
				// not reduced, so the ring is the same as before.
				outerRadius = radius - (radiusPerLevelIncrement * (_maxLevel - (_currentLevel + 1)));
				innerRadius = radius - (radiusPerLevelIncrement * (_maxLevel - _currentLevel));

				// make the most inner level appear like the pie since zero isn't possible
				if (_currentLevel == 0) {
					innerRadius = (outerRadius * (1.0 - _donutRadius));
				}
				arc.outerRadius(outerRadius).innerRadius(innerRadius);
				_arcRadius[0] = innerRadius;
				_arcRadius[1] = outerRadius;
				
			}

			if (_labelLocation.equals("center")) {

				useLabelSizeForTextFlow = true;

				l.selectAll(".polyline").remove();

				// Rotated on-slice labels: the width is the ring thickness, because the text runs
				// along the radius, and the height is the arc length at mid-ring. The text flow
				// reads both attributes as its extent.
				labels.attr("width", outerRadius - innerRadius).attr("height",
						sliceHeight());
				labels.style("text-anchor", "middle");

			} else if (_labelLocation.equals("centerHorizontal")) {

				useLabelSizeForTextFlow = true;

				l.selectAll(".polyline").remove();

				// Horizontal on-slice labels are boxed by the free horizontal and vertical span
				// around the label point inside the slice.
				labels.attr("width", sliceWidth()).attr("height",
						sliceVerticalHeight());
				labels.style("text-anchor", "middle");

			} else if (_labelLocation.equals("outside")) {

				l.selectAll(".polyline").remove();
				
				// Single ring: place each label at its outside position against the current ring
				// and record how far the farthest label reaches past the rim; the pie is then
				// shrunk by that amount.
				if (_maxLevel == 1) {
					class OutsideLabelInfo {
						private double labelOverlap = 0;
						
						public OutsideLabelInfo() { }
						
						public void setLabelOverlap(double value) {
							this.labelOverlap = value;
						}
						
						public double getLabelOverlap() {
							return this.labelOverlap;
						}
					}
					final OutsideLabelInfo info = new OutsideLabelInfo();

					labels.each(new CallbackFunction<SceneNode>() {

						@Override
						public void run(SceneNode context, Object data, int index,
								int group) {
							SliceData d = self._sliceAccessor.getValue(data);
							double midAngle = d.startAngle	+ (d.endAngle - d.startAngle) / 2;
							double[] pos = self.getOutsideLabelPosition(index, d, midAngle, context);
							
							RaveRect bounds = Rave.util.getBBox(context);
							// using absolute values since we only care that the label is large enough to reach the bounds
							// of the pie
							double endx = Math.abs(pos[0]) + bounds.width; 
							double endy = Math.abs(pos[1]) + bounds.height;
							// Example: outer radius 100, label at x 105 with width 30: endx is
							// 135, so the overlap is 35.
							double overlap = Math.max(endx, endy) - _arcRadius[1];
							if(overlap > 0 && overlap > info.getLabelOverlap()) {
								info.setLabelOverlap(overlap);
							}
							
						} 
					});
						
					// Shrink by the largest overlap plus padding, but never below half the current
					// outer radius: an overlap of 35 gives max(100 - 35 - 5, 50) = 60.
					radius = Math.max((_arcRadius[1] - info.getLabelOverlap() - OUTER_LABEL_PADDING), _arcRadius[1]/2);
				} else {

					radius = radius - (radius * 0.5 / _maxLevel);

				}
				Transition labelTransition = Rave.transition(labels)
				.styleTween("text-anchor", interpolate("labelAnchor"));
				
				// Clip the labels to the bounds and drop overlapping ones
				_dropOverlap.configureForDataLabels(_bounds);
				// Dropping runs as part of the label transition, after the text anchors are
				// tweened.
				labelTransition.call(_dropOverlap, true);

				radiusPerLevelIncrement = radius / (_maxLevel + 1);
				// Recomputes the ring from the reduced radius so that the slice and label
				// transitions use the smaller pie.
				outerRadius = radius - (radiusPerLevelIncrement * (_maxLevel - (_currentLevel + 1)));
				innerRadius = radius - (radiusPerLevelIncrement * (_maxLevel - _currentLevel));

				// make the most inner level appear like the pie since zero isn't possible
				if (_currentLevel == 0) {
					innerRadius = (outerRadius * (1.0 - _donutRadius));
				}
				arc.outerRadius(outerRadius).innerRadius(innerRadius);
				_arcRadius[0] = innerRadius;
				_arcRadius[1] = outerRadius;


				labels.attr("width", new ValueFunction<SceneNode, Number>() {

					@Override
					public Number getValue(SceneNode context, Object data, int index,int group) {
						SliceData d = self._sliceAccessor.getValue(data);
						double midAngle = d.startAngle	+ (d.endAngle - d.startAngle) / 2;
						double[] pos = self.getOutsideLabelPosition(index, d, midAngle, context);
						// Width available between the label's x and the edge of a square of half
						// the shorter bounds side, plus padding. Example: bounds 400 by 300 and
						// label x -80 give 150 - 80 + 5 = 75.
						return Math.min(self._bounds.width, self._bounds.height) * 0.5 
								- Math.abs(pos[0]) + OUTER_LABEL_PADDING;
					} 
				
				}).attr("height",null);

			}

			// Only on-slice locations give the text flow a box per label; other locations keep the
			// text flow's existing extent.
			if (useLabelSizeForTextFlow) {

				ValueFunction<SceneNode, Dim> extentFn = new ValueFunction<SceneNode, Dim>() {

					@Override
					public Dim getValue(SceneNode context, Object data, int index,
							int group) {
						// Reads back the width and height attributes set above, so those must be
						// set before labels.call(textflow).
						return new Dim(ObjectConverter.toDouble(context.getAttribute("width")), ObjectConverter.toDouble(context.getAttribute("height")));
					}

				};

				textflow.extent(extentFn);
			}
			labels.call(textflow);
				
			if (_renderCallback != null){
				labels.call(_renderCallback,"labels");
			}
			
			// Labels follow the same interpolated arc as their slice, so they track it during the
			// animation.
			Rave.transition(labels).attrTween("transform",
					interpolate("labelTransform"));

			labels.exit().remove();

		}

		else {

			// Label location none: removes any labels and callout lines left from earlier calls.
			l.selectAll(".element-label").remove();
			l.selectAll(".polyline").remove();

		}
	}

	/**
	 * For each label, returns twice the distance from the horizontal label point to the nearest
	 * slice boundary crossed by the horizontal line through it. The smaller side is used, so
	 * centred text fits on both sides.
	 */
	private ValueFunction<? super SceneNode, ?> sliceWidth() {

		final PieComponentImpl self = this;

		return new ValueFunction<Object, Object>() {

			private static final int ARC_COUNT = 6;

			@Override
			public Object getValue(Object ctx,
					Object d, int index, int group) {

				SliceData sd = self._sliceAccessor.getValue(d);
				
				Point pos = getLabelHorzPosition(sd.startAngle, sd.endAngle);

				double[] intersects = new double[ARC_COUNT];
				for (int i=0; i < ARC_COUNT; i++) {
					intersects[i] = Double.NaN;
				}
				// Crossings of the horizontal line with the slice's two radial edges; a missing
				// crossing stays NaN.
				intersects[0] = IntersectsUtil.getRadialLineIntersectX(_arcRadius, sd.startAngle, pos.getY());
				intersects[1] = IntersectsUtil.getRadialLineIntersectX(_arcRadius, sd.endAngle, pos.getY());
				// With fewer than two edge crossings, or two equal ones, the outer arc bounds the
				// line instead.
				if (intersectCount(intersects) < 2 || intersects[0] == intersects[1]){
					// there is only one intersect with the horizontal line through the label pos and the
					// radial lines. This means that the horizontal space is limited by the outer arc, so
					// need to compute it
					double[] arcIntersects = IntersectsUtil.getArcIntersectX(_arcRadius[1],sd.startAngle,sd.endAngle, pos.getY());
					intersects[2] = arcIntersects[0];
					intersects[3] = arcIntersects[1];
				}
				// A donut also bounds the line at its inner arc.
				if (_arcRadius[0] > 0){
					double[] arcIntersects = IntersectsUtil.getArcIntersectX(_arcRadius[0],sd.startAngle,sd.endAngle, pos.getY());
					intersects[4] = arcIntersects[0];
					intersects[5] = arcIntersects[1];
				}
				
				// find the nearest intersect on each side of the label position
				double xIntersect0 = Double.NaN;
				double xIntersect1 = Double.NaN;
				// xIntersect0 collects the nearest crossing to the right of the label point, and
				// xIntersect1 the nearest crossing at or to the left of it.
				for (double intersect : intersects){
					if (!Double.isNaN(intersect)){
						if (intersect > pos.getX()){
							if (Double.isNaN(xIntersect0)){
								xIntersect0 = intersect;
							}
							else {
								if ((intersect - pos.getX()) < (xIntersect0 - pos.getX())){
									xIntersect0 = intersect;
								}
							}
						}
						else {
							if (Double.isNaN(xIntersect1)){
								xIntersect1 = intersect;
							}
							else {
								if ((pos.getX() - intersect) < (pos.getX() - xIntersect1)){
									xIntersect1 = intersect;
								}
							}
							
						}
					}
				}
				
				// Example: label x 40 with nearest crossings at 70 and 25 gives spaces 30 and 15,
				// so the width is 30.
				double space0 = Math.abs(pos.getX() - xIntersect0);
				double space1  = Math.abs(pos.getX() - xIntersect1);
				// space can be computed for either side. Use the min because
				// cannot assume it is the same
				return Math.min(space0,space1) * 2;
				
			}

		};
	}

	/**
	 * Label point for centerHorizontal labels. Angles run clockwise from 12 o'clock, and because
	 * cos(pi/2 - mid) = sin(mid), the point is (r sin mid, -r cos mid).
	 */
	private Point getLabelHorzPosition(double startAngle, double endAngle) {
		double midAngle = startAngle + (endAngle - startAngle) / 2;
		double midAngleCAST = Math.PI / 2 - midAngle;
		
		// Shift the labels a little closer to the edge so they don't touch the center
		// but not all the way to the edge either
		double scaler = _arcRadius[0] == 0 ? 0.67 : 0.5;
		// A full pie puts the point two thirds of the way out, and a donut halfway across the
		// ring. Example: radii 0 and 90 give r 60.3; radii 40 and 100 give r 70.
		double r = (_arcRadius[0] + (_arcRadius[1] - _arcRadius[0])*scaler);
		
		Point pos = new Point(r * Math.cos(midAngleCAST),-r * Math.sin(midAngleCAST));
		return pos;
	}

	/**
	 * Height for rotated center labels, taken as the arc length at mid-ring. Example: a quarter
	 * slice (pi/2) with radii 0 and 100 gives 1.571 * 50 = 78.5.
	 */
	private ValueFunction<? super SceneNode, ?> sliceHeight() {
		final PieComponentImpl self = this;

		return new ValueFunction<Object, Object>() {

			@Override
			public Object getValue(Object context,
					Object d, int index, int group) {

				SliceData d1 = self._sliceAccessor.getValue(d);
				return Math.abs(d1.endAngle - d1.startAngle)
						* (_arcRadius[0] + _arcRadius[1]) / 2;
			}

		};
	}	
	

	/**
	 * Vertical counterpart of sliceWidth: twice the smaller distance from the label point to the
	 * nearest boundary crossed by the vertical line through it.
	 */
	private ValueFunction<? super SceneNode, ?> sliceVerticalHeight() {
		
		final PieComponentImpl self = this;

		return new ValueFunction<Object, Object>() {

			private static final int ARC_COUNT = 6;

			@Override
			public Object getValue(Object ctx,
					Object d, int index, int group) {

				SliceData sd = self._sliceAccessor.getValue(d);
				
				Point pos = getLabelHorzPosition(sd.startAngle, sd.endAngle);

				double[] intersects = new double[ARC_COUNT];
				for (int i=0; i < ARC_COUNT; i++) {
					intersects[i] = Double.NaN;
				}
				// Crossings of the vertical line x = pos.x with the two radial edges; the outer
				// and inner arcs are added under the same rules as in sliceWidth.
				intersects[0] = IntersectsUtil.getRadialLineIntersectY(_arcRadius, sd.startAngle, pos.getX());
				intersects[1] = IntersectsUtil.getRadialLineIntersectY(_arcRadius, sd.endAngle, pos.getX());
				if (intersectCount(intersects) < 2 || intersects[0] == intersects[1]){
					// there is only one intersect with the vertical line through the label pos and the
					// radial lines. This means that the vertical space is limited by the outer arc, so
					// need to compute it
					double[] arcIntersects = IntersectsUtil.getArcIntersectY(_arcRadius[1],sd.startAngle,sd.endAngle, pos.getX());
					intersects[2] = arcIntersects[0];
					intersects[3] = arcIntersects[1];
				}
				if (_arcRadius[0] > 0){
					double[] arcIntersects = IntersectsUtil.getArcIntersectY(_arcRadius[0],sd.startAngle,sd.endAngle, pos.getX());
					intersects[4] = arcIntersects[0];
					intersects[5] = arcIntersects[1];
				}
				
				// determine the 2 arc intersect for the vertical label
				double yIntersect0 = Double.NaN;
				double yIntersect1 = Double.NaN;
				for (double intersect : intersects){
					if (!Double.isNaN(intersect)){
						if (intersect > pos.getY()){
							if (Double.isNaN(yIntersect0)){
								yIntersect0 = intersect;
							}
							else {
								if ((intersect - pos.getY()) < (yIntersect0 - pos.getY())){
									yIntersect0 = intersect;
								}
							}
						}
						else {
							if (Double.isNaN(yIntersect1)){
								yIntersect1 = intersect;
							}
							else {
								if ((pos.getY() - intersect) < (pos.getY() - yIntersect1)){
									yIntersect1 = intersect;
								}
							}
							
						}
					}
				}
				
				double space0 = Math.abs(pos.getY() - yIntersect0);
				double space1  = Math.abs(pos.getY() - yIntersect1);
				// space can be computed for either side. Use the min because
				// cannot assume it is the same
				return Math.min(space0,space1) * 2;
				
			}

		};
	}

	/**
	 * Counts the entries that are not NaN.
	 */
	private int intersectCount(double[] intersects) {
		int intersectCount = 0;
		for (int i=0; i < intersects.length; i++) {
			if (!Double.isNaN(intersects[i]))
				intersectCount ++;
		}
		return intersectCount;
	}

	/**
	 * Stroke opacity for each callout line: 1 for a shown callout label, otherwise 1e-06.
	 */
	private ValueFunction<? super SceneNode, ?> polylineOpacity() {
		final PieComponentImpl self = this;

		return new ValueFunction<Object, Object>() {

			@Override
			public Object getValue(Object context,
					Object data, int index, int group) {
				SliceData d = self._sliceAccessor.getValue(data);
				// A row whose colour accessor returns null keeps the faint opacity.
				Object v = self._colorAccessor.getValue(d);
				double value = 1e-06;
				if (self._labelLocation.equals("callout") && v != null) {
					
					// Requires _calloutLabelPositions from this execute pass, because the lookup
					// walks its quadrant sizes.
					CalloutLabelQuadrantInfo quadrantInfo = self.getQuadrantInfoForIndex(index);
					CalloutLabelQuadrant quadrant = quadrantInfo.quadrant;
					int quadrantIndex = quadrantInfo.quadrantIndex;
					
					if (quadrant.get(quadrantIndex).show()) {
						value = 1;
					}
				}

				return value;
			}

		};

	}

	/**
	 * Tween factory shared by slice paths, callout lines, label anchors and label transforms; type
	 * selects what each interpolated arc is turned into.
	 */
	private TransitionInterpolatorFactory<SceneNode> interpolate(final String type) {
		final PieComponentImpl self = this;
		return new TransitionInterpolatorFactory<SceneNode>() {

			@Override
			public Interpolator<?> create(SceneNode context, Object data,
					int index, Object value) {
				SliceData d = self._sliceAccessor.getValue(data);

				final SceneNode currentNode = context;

				ArcData arcData = new ArcData();
				arcData.startAngle = d.startAngle;
				arcData.endAngle = d.endAngle;
				arcData.innerRadius = d.innerRadius;
				arcData.outerRadius = d.outerRadius;

				// The first interpolator ever built seeds the shared start state with its own
				// target arc, so that node does not move at all.
				if (self.currentSliceData == null) {
					self.currentSliceData = arcData;
				}

				// A node keeps its last start state in currentSlice; a new node has none and
				// starts from the shared state, which is the start of the previously created
				// interpolator.
				Object current = context.getProperty("currentSlice");

				if (current == null) {
					current = self.currentSliceData;
				}

				final Interpolator<?> i = Rave.interpolate.create(current,
						arcData);

				// Store the interpolation start state on the node so the next
				// transition starts from it instead of from zero
				Object temp = i.interpolate(0f);
				context.setProperty("currentSlice", temp);
				self.currentSliceData = temp;

				return new Interpolator<String>() {

					@Override
					public String interpolate(double t) {
						// Each t yields an intermediate ArcData; slice turns it into path data,
						// and the other types compute positions from it. Any type other than the
						// three named ones is treated as labelTransform.
						if (type.equals("slice")) {
							return self.arc.getValue(context, i.interpolate(t), index, 0);
						}
						if (type.equals("polyline")) {
							return self.interpolatePolyline((ArcData)i.interpolate(t), index, t);
						}
						if (type.equals("labelAnchor")) {
							return self.interpolateLabelAnchor((ArcData)i.interpolate(t));
						} 
						return self.interpolateLabelTransform((ArcData)i.interpolate(t), index, t, currentNode);
					}

				};

			}

		};

	}

	/**
	 * The right half (midAngle below pi) anchors text at its start, and the left half at its end.
	 */
	private String interpolateLabelAnchor(ArcData d2) {
		double midAngle = d2.startAngle + (d2.endAngle - d2.startAngle) / 2;

		return midAngle < Math.PI ? "start" : "end";
	}

	/**
	 * Builds the transform for each label location; any location other than center,
	 * centerHorizontal and outside uses the callout position.
	 */
	private String interpolateLabelTransform(ArcData d2, int index, double t, SceneNode context) {
		final PieComponentImpl self = this;
		double midAngle = d2.startAngle + (d2.endAngle - d2.startAngle) / 2;

		if (self._labelLocation.equals("center")) {
			double[] pos = self.arc.centroid(d2, index, 0);

			// Rotation keeps the text along the radius: midAngle pi/4 gives 270 + 45 = 315
			// degrees, and midAngle 3pi/2 gives 90 + 270 = 360.
			double rotate = midAngle < Math.PI ? 270 : 90;

			return "translate(" + pos[0] + "," + pos[1] + ")rotate("
					+ (rotate + (midAngle * 180) / Math.PI) + ")";
		} else if (self._labelLocation.equals("centerHorizontal")) {
			Point pos = getLabelHorzPosition(d2.startAngle, d2.endAngle);
			return "translate(" + pos.getX() + "," + pos.getY() + ")";
		} else if (self._labelLocation.equals("outside")) {
			double[] pos = self.getOutsideLabelPosition(index, d2, midAngle, context);
			return "translate(" + pos[0] + "," + pos[1] + ")";
		}
		double[] pos = self.getCalloutLabelPosition(index, d2, midAngle, t);
		return "translate(" + pos[0] + "," + pos[1] + ")";
	}

	/**
	 * Three-point callout line: from the ring's outer edge at the mid angle, radially out to the
	 * label arc's inner radius but at the label's y, then across to 2 units short of the label's
	 * x.
	 */
	private String interpolatePolyline(ArcData d2, int index, double t) {
		final PieComponentImpl self = this;

		double labelArcInnerRadius = ObjectConverter.toDouble(self.outerArc
				.innerRadius().getValue(self.outerArc, d2, index, 0));

		double midAngle = d2.startAngle + (d2.endAngle - d2.startAngle) / 2;

		double[] pos0 = new double[2];
		double[] pos1 = new double[2];

		pos0[0] = _arcRadius[1] * Math.sin(midAngle);
		pos0[1] = -1 * _arcRadius[1] * Math.cos(midAngle);

		// pos1 extends pos0 in the same direction by the gap between the ring and the label arc;
		// only its x is used.
		pos1[0] = pos0[0]
				+ (labelArcInnerRadius - _arcRadius[1]) * Math.sin(midAngle);
		pos1[1] = pos0[1]
				- (labelArcInnerRadius - _arcRadius[1]) * Math.cos(midAngle);

		double[] adjusted = self.getCalloutLabelPosition(index, d2, midAngle, t);

		double offset1 = 2 * (midAngle < Math.PI ? 1 : -1);

		String points = pos0[0] + "," + pos0[1] + "," + pos1[0] + ","
				+ adjusted[1] + "," + (adjusted[0] - offset1) + ","
				+ adjusted[1];

		return points;
	}
	
	/**
	 * x sits OUTER_LABEL_PADDING outside the ring edge.
	 */
	private double[] getOutsideLabelPosition(int index, ArcData d, double midAngle, SceneNode context) {
		double posx = (_arcRadius[1] + OUTER_LABEL_PADDING) * Math.sin(midAngle);
		double pieOuterRadius = ObjectConverter.toDouble(arc.outerRadius().getValue(arc, d, index, 0));
		double labelHeight = 0;
		// In the lower half (between pi/2 and 3pi/2), the label's own height is added so that text
		// sitting above its baseline clears the rim; cos is negative there, so posy grows.
		if (midAngle > nintyInRadians && midAngle<(Math.PI + nintyInRadians)) {
			labelHeight = Rave.util.getBBox(context).height;
		}

		//add label height when pie slice is in the lower half because area for the height of the label has not been computed.
		double posy = -1 * (pieOuterRadius + OUTER_LABEL_PADDING + labelHeight) * Math.cos(midAngle);
		return new double[] {posx, posy};
	}

	/**
	 * Callout label anchor: x lies on the label arc's inner radius, pushed out by 20 per level
	 * when there are several rings, and y is that radius times -cos(mid).
	 */
	private double[] getCalloutLabelPosition(int index, ArcData d2, double midAngle, double t) {
		final PieComponentImpl self = this;
		double labelArcInnerRadius = ObjectConverter.toDouble(self.outerArc
				.innerRadius().getValue(self.outerArc, d2, index, 0));

		// The sign puts labels on the right when midAngle is below pi and on the left otherwise.
		// Example: inner radius 75, maxLevel 2, level 1 gives x = ±(75 + 40) = ±115.
		double posx = self._maxLevel == 1 ? (midAngle < Math.PI ? 1 : -1)
				* labelArcInnerRadius : (midAngle < Math.PI ? 1 : -1)
				* (labelArcInnerRadius + (self._currentLevel + 1) * 20);

		double pieOuterRadius = ObjectConverter.toDouble(self.arc.outerRadius()
				.getValue(self.arc, d2, index, 0));
		double posy = -1 * pieOuterRadius * Math.cos(midAngle);

		// The two steps reduce to -labelArcInnerRadius * cos(mid).
		posy = posy
				- (labelArcInnerRadius - pieOuterRadius) * Math.cos(midAngle);

		CalloutLabelQuadrantInfo quadrantInfo = self.getQuadrantInfoForIndex(index);
		CalloutLabelQuadrant quadrant = quadrantInfo.quadrant;
		int quadrantIndex = quadrantInfo.quadrantIndex;

		// For the first 80% of the transition the label follows its natural y; after that it jumps
		// to the de-collided y stored in the quadrant.
		if (t > 0.8) {
			return new double[] {posx, quadrant.get(quadrantIndex).posy()};
		}
		return new double[] {posx, posy};
	}

	/**
	 * Records one slice's natural callout position in the quadrant of its mid angle. It is called
	 * for slices in index order, so each quadrant list is in increasing angle.
	 */
	private void getCalloutLabelPositions(SliceData data,
			int index, int group) {
		final PieComponentImpl self = this;
		double labelArcInnerRadius = ObjectConverter.toDouble(self.outerArc
				.innerRadius().getValue(self.outerArc, data, index, 0));

		double midAngle = data.startAngle + (data.endAngle - data.startAngle)
				/ 2;

		double posx = self._maxLevel == 1 ? 
			(midAngle < Math.PI ? 1 : -1) * labelArcInnerRadius : 
			(midAngle < Math.PI ? 1 : -1) * (labelArcInnerRadius + (self._currentLevel + 1) * 20);

		double pieOuterRadius = ObjectConverter.toDouble(self.arc.outerRadius()
				.getValue(self.arc, data, index, 0));

		double posy = -1 * pieOuterRadius * Math.cos(midAngle);

		posy = posy
				- (labelArcInnerRadius - pieOuterRadius) * Math.cos(midAngle);

		boolean showLabel = true;
		boolean moved = false;

		CalloutLabelQuadrant quadrant = null;

		// Quadrants by mid angle, clockwise from 12 o'clock: [0, pi/2) upper right, [pi/2, pi)
		// lower right, [pi, 3pi/2) lower left, and the rest upper left.
		if (midAngle < nintyInRadians) {
			quadrant = _calloutLabelPositions.upperRight;
		} else if (midAngle >= nintyInRadians && midAngle < (Math.PI)) {
			quadrant = _calloutLabelPositions.lowerRight;
		} else if (midAngle >= Math.PI && midAngle < (Math.PI + nintyInRadians)) {
			quadrant = _calloutLabelPositions.lowerLeft;
		} else {
			quadrant = _calloutLabelPositions.upperLeft;
		}

		// All six lists grow together, so one index addresses one label in every list; origPosy
		// keeps the natural y for resets.
		quadrant.posx.add(posx);
		quadrant.posy.add(posy);
		quadrant.origPosy.add(posy);
		quadrant.dataValue.add(data.value);
		quadrant.show.add(showLabel);
		quadrant.moved.add(moved);

	}
	
	private static final double nintyInRadians = Math.PI / 2;
	
	/**
	 * Each quadrant is processed from the label nearest the horizontal centre line outward. The
	 * upper-right and lower-left lists run from the outer edge toward the centre, so they are
	 * reversed for the pass and then restored to keep the index lookups valid.
	 */
	private void determineCalloutLabelPositions() {
		// need to process upperRight first, then upperLeft, then lowerRight, and finally lowerLeft
		// avoid conflicts with labels on the top and bottom quadrant
		
		// adjust upperRight in reverse order
		_calloutLabelPositions.upperRight.reverse();
		adjustCalloutLabelPositions(_calloutLabelPositions.upperRight, true);
		_calloutLabelPositions.upperRight.reverse();
		
		// adjust upperLeft
		adjustCalloutLabelPositions(_calloutLabelPositions.upperLeft, true);
			
		// adjust lowerRight
		adjustCalloutLabelPositions(_calloutLabelPositions.lowerRight, false);
		
		// adjust lowerLeft in reverse order
		_calloutLabelPositions.lowerLeft.reverse();
		adjustCalloutLabelPositions(_calloutLabelPositions.lowerLeft, false);
		_calloutLabelPositions.lowerLeft.reverse();
		
	}
	
	/**
	 * Walks the shown labels in order and keeps each next shown label at least LABEL_SPACE beyond
	 * the current one in the push direction. When the labels that follow cannot move far enough,
	 * it hides the smallest-valued eligible label and restarts.
	 */
	private void adjustCalloutLabelPositions(CalloutLabelQuadrant quadrant, boolean moveUp) {

		// Labels may be pushed as far as the top edge (moveUp) or the bottom edge of the bounds,
		// half the height from the centre.
		double bound = moveUp ? (-0.5 * _bounds.height) : (0.5 * _bounds.height);
		// The sign follows the push direction: -10 for upper quadrants and 10 for lower ones.
		double minOffset = moveUp ? -10 : 10;

		CalloutLabelInfo current;
		CalloutLabelInfo next;
		
		int end = quadrant.size();
			
		double epsilon = 1e-7;

		for (int i = 0; i < end;) {
			
			current = quadrant.get(i);
			if (!current.show()){
				i++;
				continue;
			}
			
			// keep labels at least minOffset away from the horizontal center line
			if(moveUp && current.posy() > minOffset) {
				current.setPosy(minOffset);
			}
			if(!moveUp && current.posy() < minOffset) {
				current.setPosy(minOffset);
			}
			int nextIndex = i + 1;
			
			// Skips hidden labels to find the next shown one; next is null when none is left,
			// which ends the pass.
			next = nextIndex < end ? quadrant.get(nextIndex) : null;
			while (nextIndex < end && !next.show()){
				nextIndex++;
				next = nextIndex < end ? quadrant.get(nextIndex) : null;
			}

			if (next == null) {
				break;
			}

			double amountMoved = 0;
			// Shortfall from the required gap. Example moving up: current y -15 and next y -25
			// leave a gap of 10, so amountToMove is 10.
			double amountToMove = moveUp ? (LABEL_SPACE - (current.posy() - next.posy()))
					: (LABEL_SPACE - (next.posy() - current.posy()));

			if (amountToMove > epsilon) {
				// labels are too close, move labels to make room for the next
				// label
				// need to adjust if labels moved past boundary
				amountMoved = moveCalloutLabels(quadrant, nextIndex, end, bound, amountToMove, moveUp);
				// A partial move would leave labels too close, so one label is hidden instead.
				if (amountMoved < amountToMove || amountMoved < epsilon) {
					// need to remove one of the label since can't move any more
					int minIndex = i; 
					
					// step back over hidden labels and labels that have been moved
					boolean moved = quadrant.get(minIndex).moved();
					// minIndex walks back from i past hidden labels, and past labels marked moved,
					// to the point where the reset and restart begin.
					while (!quadrant.get(minIndex).show() || (moved && minIndex > 0)) {
						minIndex--;
						moved = quadrant.get(minIndex).moved();
					}

					// determine which label to hide (the smaller value)
					int indexOfMinValue = i;
					double minValue = quadrant.get(i).dataValue();

					// The candidates are i and the shown, moved labels in [minIndex, i); the one
					// with the smallest data value is hidden, so the hidden index is never after
					// i.
					for (int j = minIndex; j < i; j++) {

						CalloutLabelInfo calloutLabelInfo = quadrant.get(j);
						if (quadrant.get(j).show()
								&& (j <= i && calloutLabelInfo.moved() && calloutLabelInfo.dataValue() < minValue || 
										j > i && calloutLabelInfo.dataValue() < minValue)) {
							minValue = calloutLabelInfo.dataValue();
							indexOfMinValue = j;
						}
					}

					quadrant.get(indexOfMinValue).setShow(false);
					// The hidden index is at most i, so the positions and moved flags from
					// minIndex to the end are restored to their natural values before the labels
					// are re-evaluated from minIndex.
					if (indexOfMinValue <= i) {
						// restart from start since need to re-evaluate lower
						// labels for collision
						for (int j = minIndex; j < end; j++) {
							quadrant.get(j).setPosy(quadrant.get(j).origPosy());
							quadrant.get(j).setMoved(false);
						}
					}
					// reset 
					i = minIndex;
				} else {
					// all labels have moved required amount, continue
					i++;
				}
			} else {
			   i++;
			}
		}
	}

	/**
	 * Pushes the run of labels that starts at index toward maxBound by up to amount, taking slack
	 * from successive gaps. It returns the total actually moved, which may be less than asked.
	 */
	private double moveCalloutLabels(CalloutLabelQuadrant quadrant,
			int index, int maxIndex, double maxBound, double amount,
			boolean moveUp) {

		double bound = maxBound;
		double amountMoved = 0;
		double amountToMove = amount;
		
		// index points to the next label that will be adjusted if needed
		for (int i = index; amountMoved < amountToMove && i < maxIndex; ) {
			// current labels to adjusted are in the range index to i inclusive

			// find the amount that i label can move up/down without crossing the minOffset or next label
			double currentY = quadrant.get(i).posy();
			int nextIndex = (i+1);
			CalloutLabelInfo next = nextIndex < maxIndex ? quadrant.get(nextIndex) : null;
			while ((nextIndex) < maxIndex && !next.show()){
				nextIndex++;
				next = nextIndex < maxIndex ? quadrant.get(nextIndex) : null;
			}
			double nextY = nextIndex < maxIndex ? quadrant.get(nextIndex).posy() : bound;
			// Slack beyond LABEL_SPACE between label i and the next shown label, or the bound; the
			// labels from index to i shift together by up to this amount.
			double moveAmountAvailable = Math.abs(nextY - currentY) - LABEL_SPACE;
			
			// finds the smallest ammount of spacing available before the label collides with minBound or next label
			double moveAmount = Math.min(amountToMove, moveAmountAvailable); // can only move as much as possible
			// Example moving up with 10 needed: a label at -25 whose next label is at -40 has
			// slack -5, so i advances. That next label, with the bound at -200, has slack 140, so
			// both labels shift, to -35 and -50.
			if (moveAmount > 0) {
				
				// moveAmount to all values in the range index to i inclusive (this has the effect of decreasing the gap between i and next by moveAmount)
				for (int j = index; j <= i; j++) {
					CalloutLabelInfo labelInfo = quadrant.get(j);
					if (moveUp) {
						labelInfo.setPosy(labelInfo.posy() - moveAmount);
					}
					else {
						labelInfo.setPosy(labelInfo.posy() + moveAmount);
					}
					labelInfo.setMoved(true);
				}
				amountMoved += moveAmount;
				amountToMove -= moveAmount;
				// i = next so that move position can be evaluated next
				i = nextIndex;
			}
			else {
				// can't move i
				i++;
			}
		}
		
		return amountMoved;
	}

	/**
	 * Empties the text of labels whose callout was hidden; the node stays, and its callout line
	 * gets the faint opacity.
	 */
	private CallbackFunction<SceneNode> hideCalloutLabels() {
		final PieComponentImpl self = this;
		return new CallbackFunction<SceneNode>() {

			@Override
			public void run(SceneNode context, Object obj, int index, int group) {

				CalloutLabelQuadrantInfo quadrantInfo = self.getQuadrantInfoForIndex(index);
				CalloutLabelQuadrant quadrant = quadrantInfo.quadrant;
				int quadrantIndex = quadrantInfo.quadrantIndex;
				if (quadrant.get(quadrantIndex).show() == false) {
					context.setText("");
				}

			}
		};
	}

	/**
	 * Maps a data index to a quadrant and a position within it by subtracting quadrant sizes in
	 * angle order. Example: sizes 3, 2, 4, 1 and index 6 give lower left, position 1. This relies
	 * on slice index order matching increasing mid angle.
	 */
	private CalloutLabelQuadrantInfo getQuadrantInfoForIndex(int index) {
		final PieComponentImpl self = this;
		ArrayEx<CalloutLabelQuadrant> quadrants = new ArrayEx<CalloutLabelQuadrant>();

		quadrants.add(self._calloutLabelPositions.upperRight);
		quadrants.add(self._calloutLabelPositions.lowerRight);
		quadrants.add(self._calloutLabelPositions.lowerLeft);
		quadrants.add(self._calloutLabelPositions.upperLeft);

		int i=0;
		CalloutLabelQuadrant quadrant = null;
		
		// since quadrants are processed one at a time, index needs to be shifted
		int quadrantIndex = index;
		while (quadrant == null) {
			if (quadrantIndex < quadrants.get(i).size()) {
				quadrant = quadrants.get(i);
			} else {
				quadrantIndex -= quadrants.get(i).size();
				i++;
			}
		}
		return new CalloutLabelQuadrantInfo(quadrantIndex,quadrant);
	}

	/**
	 * Natural and adjusted callout data for the four quadrants, filled by
	 * getCalloutLabelPositions.
	 */
	private static class CalloutLabelPositions {
		public CalloutLabelQuadrant upperRight = new CalloutLabelQuadrant();
		public CalloutLabelQuadrant lowerRight = new CalloutLabelQuadrant();
		public CalloutLabelQuadrant lowerLeft = new CalloutLabelQuadrant();
		public CalloutLabelQuadrant upperLeft = new CalloutLabelQuadrant();
	}

	/**
	 * Result of getQuadrantInfoForIndex: a quadrant and the label's position within its lists.
	 */
	private static class CalloutLabelQuadrantInfo {
		public int quadrantIndex;
		public CalloutLabelQuadrant quadrant ;
		
		CalloutLabelQuadrantInfo(int quadrantIndex, CalloutLabelQuadrant quadrant) {
			this.quadrantIndex = quadrantIndex;
			this.quadrant = quadrant;
		}
	}
	
	/**
	 * Parallel lists with one entry per label; reverse flips all six so the entries stay aligned.
	 */
	private static class CalloutLabelQuadrant {
		private ArrayEx<Double> posx = new ArrayEx<Double>();
		private ArrayEx<Double> posy = new ArrayEx<Double>();
		private ArrayEx<Double> origPosy = new ArrayEx<Double>();
		private ArrayEx<Number> dataValue = new ArrayEx<Number>();
		private ArrayEx<Boolean> show = new ArrayEx<Boolean>();
		private ArrayEx<Boolean> moved = new ArrayEx<Boolean>();

		public void reverse() {
			posx.reverse();
			posy.reverse();
			origPosy.reverse();
			dataValue.reverse();
			show.reverse();
			moved.reverse();
		}
		
		public int size() {
			return posx.size();
		}

		/**
		 * Returns a new view on position index; its setters write straight into these lists.
		 */
		public CalloutLabelInfo get(int index) {
			return new CalloutLabelInfo(index,this);
		}
	}
	
	private static class CalloutLabelInfo {
		private int index;
		private CalloutLabelQuadrant quadrant;
		
		public CalloutLabelInfo(int index, CalloutLabelQuadrant quadrant) {
			this.index = index;
			this.quadrant = quadrant;
		}
		
		public double posy() {
			return this.quadrant.posy.get(index);
		}
		public double origPosy() {
			return this.quadrant.origPosy.get(index);
		}
		public double dataValue() {
			// The cast requires the stored slice value to be a Double.
			return (Double) this.quadrant.dataValue.get(index);
		}
		public boolean show() {
			return this.quadrant.show.get(index);
		}
		public boolean moved() {
			return this.quadrant.moved.get(index);
		}
		public void setPosy(double value) {
			this.quadrant.posy.set(index,value);
		}
		public void setShow(boolean value) {
			this.quadrant.show.set(index,value);
		}
		public void setMoved(boolean value) {
			this.quadrant.moved.set(index,value);
		}
	}

	/**
	 * Converts the list to the ArrayEx that execute binds to slices, labels and lines.
	 */
	public PieComponentImpl data(List<? extends Object> data) {
		_data = ObjectConverter.listToArray(data);
		return this;
	}

	public PieComponentImpl valueAccessor(
			ValueFunction<Object, Object> valueAccessor) {
		this._valueAccessor = valueAccessor;
		return this;
	}

	public PieComponentImpl labelAccessor(
			ValueFunction<Object, Object> labelAccessor) {
		this._labelAccessor = labelAccessor;
		return this;
	}

	public PieComponentImpl labelHideTruncated(boolean hideTruncated) {
		this._hideTruncatedLabels = hideTruncated;
		return this;
	}

	public PieComponentImpl labelFormatter(ValueFunction<Object, String> labelFormatter) {
		this._labelFormatter = labelFormatter;
		return this;
	}

	public PieComponentImpl colorAccessor(
			SingleValueFunction<Object, Object> colorAccessor) {
		this._colorAccessor = colorAccessor;
		return this;
	}

	public PieComponentImpl colorPalette(Palette colorPalette) {
		this._colorPalette = colorPalette;
		return this;
	}

	public Palette colorPalette() {
		return this._colorPalette;
	}

	public PieComponentImpl bounds(RectStruct bounds) {
		this._bounds = bounds;
		return this;
	}

	@Override
	public PieComponent labelLocation(String labelLocation) {
		this._labelLocation = labelLocation;
		return this;
	}

	public PieComponentImpl donutRadius(double r) {
		this._donutRadius = r;
		return this;
	}

	public PieComponentImpl currentLevel(int _currentLevel) {
		this._currentLevel = _currentLevel;
		return this;
	}

	public PieComponentImpl maxLevel(int _maxLevel) {
		this._maxLevel = _maxLevel;
		return this;
	}

	/**
	 * Accessor used by every per-row function in this class to get a bound row's SliceData.
	 */
	public PieComponentImpl sliceAccessor(
			SingleValueFunction<SliceData, Object> accessor) {
		this._sliceAccessor = accessor;
		return this;
	}

	@Override
	public PieComponent borderWidth(String borderWidth) {
		this._borderWidth = borderWidth;
		return this;
	}

	@Override
	public PieComponent borderColor(String borderColor) {
		this._borderColor = borderColor;
		return this;
	}

	/**
	 * Default slice accessor: it casts the row to SliceData, so a row of another type throws
	 * ClassCastException when the per-row functions run.
	 */
	private static final SingleValueFunction<SliceData, Object> DEFAULT_SLICE_DATA_ACCESSOR = new SingleValueFunction<SliceData, Object>() {

		@Override
		public SliceData getValue(Object data) {
			return (SliceData) data;
		}

	};

	public PieComponentImpl labelFont(OMap<String, Object> _labelFontStyle) {
		this._labelFontStyle = _labelFontStyle;
		return this;
	}

	public PieComponentImpl labelContrast(boolean labelContrast) {
		this._labelContrast = labelContrast;
		return this;
	}

	public PieComponentImpl labelShadow(boolean labelShadow) {
		this._labelShadow = labelShadow;
		return this;
	}

}
