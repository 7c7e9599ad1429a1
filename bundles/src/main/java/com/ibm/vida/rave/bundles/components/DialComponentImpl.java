/*
 * Draws a dial chart in which each datum becomes one concentric ring, filled as an arc whose sweep
 * is its value's share of a maximum, around a center circle that shows value and label text.
 * Chained setters store the configuration, and execute then does the work: analyzeData turns the
 * start angle into radians, resolves the overall maximum, picks the center texts and computes a
 * scale multiplier and the scaled radii. drawBackgrounds, drawDials, drawStartLines and drawLabels
 * then render from those shared fields in that order, so bounds, palette and data must be set
 * before execute. _arcData holds the last target arc for each ring so that later renders animate
 * from the previous shape. setLabels and highLightCenter reuse the stored chart selection to swap
 * the center text and color after a render.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.component.DialComponent;
import com.ibm.vida.rave.bundles.data.DialDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Arc;
import com.ibm.vida.rave.core.svg.ArcData;
import com.ibm.vida.rave.core.transition.TransitionInterpolatorFactory;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.palette.Palette;

public class DialComponentImpl extends KeyedBundleComponentImpl<DialComponentImpl> implements DialComponent {
	/**
	 * Class names that drawBackgrounds gives the two center groups; highLightCenter selects them
	 * again by these names to recolor the circles.
	 */
	private static final String CENTER_CLASS = "center-circle";
	private static final String CENTER_BACKGROUND_CLASS = "centerbackground-circle";
	/**
	 * Fallback label texts that setLabels uses when a datum has no label; the second replaces the
	 * first only when the computed percentage is above 100.
	 */
	private String _currentlyReached = "currently reached"; 
	private String _reachedOverTarget = "reached over target";
	/**
	 * Selection from the last execute call; setLabels and highLightCenter draw through it, so they
	 * need execute to have run with data first.
	 */
	Selector _chart;
	private DialDatum[] _dialData;
	/**
	 * Returns the datum's label, or its category when the label is null; it can still return null,
	 * and setLabels then treats the label as missing.
	 */
	private SingleValueFunction<Object, Object> _labelAccessor = new SingleValueFunction<Object, Object>(){

		@Override
		public String getValue(Object d) {
			String label = ((DialDatum)d).label();
			if (label == null)
				label = ((DialDatum)d).category();
			return label;
		}};
	/**
	 * Raw value of a datum; startAngle and endAngle make a negative value sweep backwards from the
	 * start angle instead of forwards.
	 */
	private SingleValueFunction<Object, Object> _valueAccessor = new SingleValueFunction<Object, Object>(){
	
		@Override
		public Number getValue(Object d) {
			return ((DialDatum)d).value();
		}};
	/**
	 * Per-datum maximum; getMax turns a null result into 0 and takes the absolute value of
	 * anything else.
	 */
	private SingleValueFunction<Object, Object> _maxValueAccessor = new SingleValueFunction<Object, Object>() {

		@Override
		public Number getValue(Object d) {
			return ((DialDatum)d).maxValue();
		}};
	private ValueFunction<Object, String> _valueFormatter;
	private Palette _colorPalette;
	private RectStruct _bounds;
	/**
	 * Radians, derived in analyzeData from _startAngleDegrees on every render; the public
	 * startAngle setter only writes the degrees field.
	 */
	private double _startAngle;
	private double _startAngleDegrees = 0;
	private double _transitionDur;
	/**
	 * Zero means no explicit maximum, so calculateMaxValue derives one from the data; a non-zero
	 * value set through maxValue() is kept unchanged.
	 */
	private double _maxValue = 0; //overall max for all dials to use
	/**
	 * True once a usable maximum exists; setLabels only replaces a "$max$" placeholder while this
	 * is set.
	 */
	private boolean _maxFound = false;
	/**
	 * When true, analyzeData skips the maximum calculation; execute resets it to false, so it has
	 * to be set again before each render that needs it.
	 */
	private boolean _categoryDial = false;
	private boolean _showAsPercentage;
	private boolean _roundedEnds;
	private String _backRingColor;
	private String _paddingColor;
	/**
	 * Configured ring width; analyzeData copies it into _ringWidth, replaces a non-positive width
	 * with 10 and scales the result into _adjustedRingWidth for drawing.
	 */
	private double _dialWidth = 0;
	private double _dialPadding;
	private double _minFontSize;
	private OMap<String,Object> _valueLabelStyle = new OMap<String, Object>();
	private double _centerRadius;
	private String _centerColor;
	private String _borderColor;
	private String _borderWidth;
	private double _centerPaddingRadius;
	private double _centerBackgroundRadius;
	private boolean _proportionalWidths;
	/**
	 * Radius available to the chart: 45% of the smaller bounds dimension, or the real extent of
	 * the rings when the layout is not proportional and fits.
	 */
	private double _totalRadius = 0;
	private double _ringWidth = 0;
	private Point _chartCenter;
	private String _valueString = null;
	private String _labelString;
	/**
	 * One arc generator shared by dialTarget and the per-frame interpolators; drawDials sets its
	 * corner radius before each render.
	 */
	private Arc _dialArc = new Arc(); // for transitioning between paths
	/**
	 * Last target arc for each ring index; interpolateDial reads it as the start of the animation
	 * and then overwrites it with the new target.
	 */
	ArrayEx<ArcData> _arcData;
	private boolean _labelsDrawn;  // Have labels been drawn yet or just created.
	/**
	 * Scaled sizes produced by analyzeData; innerRadius, outerRadius, drawStartLines and
	 * drawLabels all read them.
	 */
	private double _adjustedRingWidth;
	private double _adjustedDialPadding;
	private double _adjustedCenterRadius;
	private double _adjustedCenterBackgroundRadius;
	private double _adjustedCenterPaddingRadius;
	private double _totalCenterRadius;
	/**
	 * Set at construction, by firstRender() or when roundedEnds changes, and cleared at the end of
	 * drawDials; while set, backgrounds grow out of a white dot and dials grow from their start
	 * angle.
	 */
	private boolean _firstRender;

	/**
	 * Convenience factory that returns the same result as calling the constructor.
	 */
	public static DialComponentImpl create(String id){
		return new DialComponentImpl(id);
	}
	
	/**
	 * The defaults set here come first, and setUXDefaults then fills in the sizes and colors, so a
	 * new instance always starts from the UX values.
	 */
	public DialComponentImpl(String id) {
		super();
		_startAngle = 0;
		_roundedEnds = false;
		_labelsDrawn = false;
		_proportionalWidths = true;
		_minFontSize = 11;
		_firstRender = true;
		_arcData = new ArrayEx<ArcData>();
		setUXDefaults();
	}


	@Override
	public String type(){ return "DialComponent"; }
	
	/**
	 * Public, so it can be called again later; doing that resets sizes, colors, the percentage
	 * flag and the custom formatter, discarding values given through the setters.
	 */
	public void setUXDefaults(){
		_dialWidth = 30;
		_dialPadding = 15;
		_centerRadius = 80;
		_centerPaddingRadius = 55;
		_centerBackgroundRadius = 100;
		_showAsPercentage = false;// default for value display
		_labelString = "currently reached";// default for value display
		_centerColor = "#E1E1E1";
		_paddingColor = "#FFFFFF";
		_backRingColor = "#E1E1E1";
		
		_valueFormatter = null;
		
		_borderColor = "#000000";
		_borderWidth = "0px"; //no border by default
	}
	
	/**
	 * Entry point for a render; with non-null data it needs _bounds and _colorPalette, because
	 * analyzeData and the draw methods read them without checks.
	 */
	@Override
	protected void execute(Selector chart) {
		// without data, clear everything that was drawn before
		if(_dialData == null){
			// Null data removes every child element, so a later render with data builds all groups
			// again from nothing.
			chart.selectAll("*").remove();
			return;
		}
		_chart = chart;
		
		// Must run before any draw step, since all of them read the center point, radii and angles
		// computed there.
		analyzeData();
		
		// do everything else
		drawBackgrounds(_chart, _dialData);
		
		drawDials(_chart, _dialData);
		
		// Each draw step appends its container group the first time it runs, so this call order
		// sets the SVG painting order: start lines and labels paint above the dial arcs.
		drawStartLines(_chart, _dialData);
		
		drawLabels(_chart, _dialData);
		
        // The center strings and the category flag are cleared after drawing, so the next render
        // works them out again through analyzeData and setLabels.
        _labelString = null;
        _valueString = null;
        _categoryDial = false;
	}



	/**
	 * Computes everything the draw steps share: radian start angle, overall maximum, center texts,
	 * chart center, and a multiplier that scales ring width, padding and center radii so the
	 * layout fits the bounds.
	 */
	private void analyzeData() {
		// The sign is kept apart from the modulo: for example -450 degrees gives 450 % 360 = 90,
		// which is π/2 radians, and the branch below negates it to -π/2.
		double startAng = Math.abs(_startAngleDegrees) % 360 * Math.PI / 180;
		if (_startAngleDegrees < 0)
			_startAngle = -startAng;
		else
			_startAngle = startAng;
		
		// TODO need to combine _maxValue set / priority of _valueformatter / in this old way we over write 
        if(_categoryDial == false){
        	// The current _maxValue is passed in, so a non-zero maximum set earlier is kept;
        	// category dials skip the calculation and only mark a maximum as found.
        	_maxValue = calculateMaxValue(_dialData, _maxValue);
        }
        else{
            _maxFound = true;
        }
		
		// A single dial takes its center text from its own datum; with several dials
		// setLabels(null) clears both strings, so the center stays blank until setLabels is called
		// with one datum.
		if(_dialData.length == 1)
			setLabels(_dialData[0]);
		else
			setLabels(null);

		
		//Handle Radii Calculations if width, height, or number of dials has changed.
		_totalRadius = _bounds.height < _bounds.width ? _bounds.height : _bounds.width; // pick the lesser of height and width
		_totalRadius *= 0.45;  // leave a margin so the chart is not clipped at the bounds
		// Center point of the bounds; every circle, ring, line and label is placed relative to it.
		_chartCenter = new Point(_bounds.x + (_bounds.width * 0.5), _bounds.y + (_bounds.height * 0.5));
		//calculate radius of everything
		int len = _dialData.length;
		_ringWidth = _dialWidth;
		if(_ringWidth <= 0)  // must be positive
			_ringWidth = 10;
		if(_dialPadding < 0)  // may be 0
			_dialPadding = 0;
		// A multiplier of 1 keeps the configured sizes; other values scale every radial size by
		// the same factor.
		double multiplier = 1;
		
		//calculate minimum chart radius 
		double centerTotal = _centerBackgroundRadius + _centerPaddingRadius;
		// With the defaults (background 100, padding radius 55, width 30, gap 15) and three dials:
		// centerTotal = 155 and estimatedRadius = 155 + 45 × 3 = 290. Bounds of 400 × 300 give
		// _totalRadius = 135, so the proportional multiplier is 135 / 290 ≈ 0.466 and the ring
		// width becomes about 14.
		double estimatedRadius = centerTotal + ((_ringWidth + _dialPadding) * len);
		if(_proportionalWidths){
			// With no center size, the center gets five ring widths; recalculateCenter splits that
			// only when it reaches 100, otherwise the center radii stay as they were while the
			// estimate uses the new total.
			if(centerTotal <= 0){
				centerTotal = _ringWidth * 5;
				recalculateCenter(centerTotal);
				//calculate minimum chart radius 
				estimatedRadius = centerTotal + ((_ringWidth + _dialPadding) * len);
			}
			// Proportional mode always scales, growing or shrinking the whole layout to fill
			// _totalRadius exactly.
			multiplier = _totalRadius / estimatedRadius;
		}
		else { //not proportionalWidths
			// Non-proportional mode keeps the configured sizes and scales only when they cannot
			// fit.
			boolean rescaleAll = false;
			// A negative center radius means the center is sized from whatever radius the rings
			// leave free. For example, _totalRadius 200 with three rings of 30 + 15 leaves 65,
			// which recalculateCenter finds too small, so rescaleAll becomes true.
			if(_centerRadius < 0){ //centerradius calculation if UI is not setting it
				//Find smallest remaining radius for dials and center circle
				estimatedRadius = (_ringWidth + _dialPadding) * len;
				if(_totalRadius > estimatedRadius){
					//then we have space for the center circle, assign some
					centerTotal = _totalRadius - estimatedRadius;
					rescaleAll = recalculateCenter(centerTotal);
				}
			}
			//check to see if we have enough room given the centerRadius
			if(rescaleAll == false && _totalRadius < estimatedRadius){
				//then check if too small to keep proportions
				if(_totalRadius >= (estimatedRadius - _centerRadius)){
					//ring does not need to be thinner, center circle can be condensed
					// by however much the radius is smaller.
					centerTotal = _totalRadius - (estimatedRadius - centerTotal);
					rescaleAll = recalculateCenter(centerTotal); //but if this is small, we need to just rescale 
				}
				else {
					// Even with the center removed the rings would not fit, so the whole layout is
					// scaled down.
					rescaleAll = true;
				}
			}
			else{
				// Reached whenever rescaleAll is already true or the layout fits; _totalRadius
				// then becomes the estimated extent, so the outer padding circle hugs the rings
				// instead of filling the bounds.
				_totalRadius = estimatedRadius; //make total reflect real size
			}
			if(rescaleAll){
				// Ratio of available to needed radius; for example 135 / 290 ≈ 0.466 shrinks every
				// radial size to just under half.
				multiplier = _totalRadius / estimatedRadius;
			}
		}
		
		//use calculated multiplier to adjust everything 1:1.
		_adjustedCenterPaddingRadius = _centerPaddingRadius * multiplier;
		_adjustedRingWidth = _ringWidth * multiplier;
		_adjustedDialPadding = _dialPadding * multiplier;
		_adjustedCenterRadius = _centerRadius  * multiplier;
		_adjustedCenterBackgroundRadius = _centerBackgroundRadius * multiplier;
		// Radius at which the first ring's padding begins; innerRadius, outerRadius and the
		// start-line functions all measure outward from it.
		_totalCenterRadius = _adjustedCenterBackgroundRadius + _adjustedCenterPaddingRadius;
	}

	/**
	 * A non-zero maxValue is returned unchanged and marks the maximum as found. Zero starts a scan
	 * over the data, which also writes _maxValue and _maxFound. For example, values 40, -120 and
	 * 80 with no per-datum maxima and no formatter give 120, since absolute values are compared.
	 * Per-datum maxima of 100 and 150 instead give max(120, 150) = 150.
	 */
	public double calculateMaxValue(DialDatum[] dialData, double maxValue) {
		_maxFound = true;
        _maxValue = maxValue;
        if(maxValue == 0){
            _maxFound = false;
            double maxVal = 0;
            double maxMax = 0;
            for(DialDatum datum : dialData){
            	double val = Math.abs(ObjectConverter.toDouble(_valueAccessor.getValue(datum)));
            	double max = getMax(datum);
                if(val > maxVal)
                    maxVal = val;
                // A per-datum maximum of 0 means that datum gave none, so it neither counts here
                // nor marks the maximum as found.
                if(max != 0 && max > maxMax){
                    maxMax = max;
                    _maxFound = true; //track that we can use these maxes
                }
            }
            //If there is no value formatter and data didnt send in a max value
            //then set overall max to the highest value of all data items
            if(_valueFormatter == null && !_maxFound){
                // When a formatter is set but no datum gave a maximum, the else branch still picks
                // the largest value, but _maxFound stays false, so "$max$" is not replaced.
                _maxValue = maxVal;
                _maxFound = true;
            }
            else{
                _maxValue = maxVal > maxMax ? maxVal : maxMax; // use whichever is highest
                // round to 2 places
                _maxValue = Math.round(_maxValue * 100.0)/100.0;
            }
                
        }
        return _maxValue;
		
	}

	/**
	 * Splits a center radius of at least 100 into a 65% background circle and a 35% padding ring,
	 * and sets the solid center to half of it. For example, 200 gives 130, 70 and 100. Below 100
	 * it changes nothing and returns true to ask for a full rescale.
	 */
	private boolean recalculateCenter(double centerTotal) {
		boolean rescaleAll = false;
		if(centerTotal >= 100){ // enough room to split the center into background and padding
			//make background circle 65% the radius and padding circle 35%
			_centerBackgroundRadius = centerTotal * 0.65;
			_centerPaddingRadius = centerTotal * 0.35;
			_centerRadius = centerTotal * 0.5;
		}
		else{ // too small, everything needs to be rescaled
			rescaleAll = true;
		}
		return rescaleAll;
	}

	/**
	 * Keeps one .backgrounds container holding four groups: an outer padding circle, a translucent
	 * center background, a solid center circle, and one full grey track ring for each datum.
	 */
	private void drawBackgrounds(Selector chart, Object[] data) {
		// Binding a one-element array means the container is appended only when it is missing, so
		// repeated renders reuse the same group.
		Selector bgrounds = chart.selectAll(".backgrounds").data(new Object[]{0});
		bgrounds.enter().append("g").attr("class", "backgrounds");
		// With an empty data array the container is hidden and kept, and no circle or ring is
		// updated.
		if(data.length == 0){ //hide backgrounds when there is no data
			chart.selectAll(".backgrounds").attr("visibility", "hidden");
			return;
		}
		//if there is a dial clear visibility so its visible
		chart.selectAll(".backgrounds").attr("visibility", null);
		
		// All four appends use the same enter selection, so the four groups are created together,
		// only while the container has no child group.
		bgrounds = bgrounds.selectAll("g").data(new Object[]{0});
		bgrounds.enter().append("g").attr("class", "bg-circle");
		bgrounds.enter().append("g").attr("class", CENTER_BACKGROUND_CLASS);
		bgrounds.enter().append("g").attr("class", CENTER_CLASS);
		bgrounds.enter().append("g").attr("class", "bgrings");
		
		bgrounds = chart.select(".bg-circle");
		Selector circle = bgrounds.selectAll("circle").data(new Object[]{0});
        circle.enter().append("circle");
        // On the first render the circle first becomes a white dot of radius 1 at the center, so
        // the transition grows it outward.
        if (_firstRender)
        circle.attr("transform","translate(" + _chartCenter.getX()+", " + _chartCenter.getY() + ")").style("fill", "white").attr("r", 1.0);
        Rave.transition(circle).attr("transform","translate(" + _chartCenter.getX()+", " + _chartCenter.getY() + ")").style("fill", _paddingColor).attr("r", _totalRadius);
        
		// A single dial tints the center with its own palette color; with several dials the
		// configured center color is used until highLightCenter changes it.
		Object centerColor = _centerColor; 
        if(data.length == 1)
        	centerColor = _colorPalette.getValue(null, data[0], 0, 0); 
		
		bgrounds = chart.select(".centerbackground-circle");
		circle = bgrounds.selectAll("circle").data(new Object[]{0});
        circle.enter().append("circle").attr("transform","translate(" + _chartCenter.getX()+", "
                + _chartCenter.getY() + ")").style("fill", "white").attr("r", 1.0);
        // Same color as the solid center, at 30% opacity, so the larger background reads as a
        // lighter halo around it.
        Rave.transition(circle).attr("transform","translate(" + _chartCenter.getX()+", "
                + _chartCenter.getY() + ")").style("fill", centerColor).style("fill-opacity", .3).attr("r", _adjustedCenterBackgroundRadius);
        
		bgrounds = chart.select(".center-circle");
		circle = bgrounds.selectAll("circle").data(new Object[]{0});
        circle.enter().append("circle");
        if (_firstRender)
        circle.attr("transform","translate(" + _chartCenter.getX()
                + ", " + _chartCenter.getY() + ")").style("fill", "white").attr("r", 1.0);
        Rave.transition(circle).attr("transform","translate(" + _chartCenter.getX()
                + ", " + _chartCenter.getY() + ")").style("fill", centerColor).attr("r", _adjustedCenterRadius);

		//Background Rings
		Selector bgRings = chart.select(".bgrings");
		// One track per datum: new tracks start as transparent white paths and fade in, and tracks
		// without a datum fade out before removal.
		Selector rings = bgRings.selectAll(".bgRing").data(data);
		rings.enter().append("g").attr("class", "bgRing").append("path").style("fill", "white").attr("transform","translate(" + _chartCenter.getX()+", " + _chartCenter.getY() + ")").attr("opacity", 0.0);
		Rave.transition(rings.exit()).attr("opacity", 0).remove();
		Selector paths = bgRings.selectAll("path");
		// A full 0 to 2π arc with the same radius functions as the dials, so each grey track sits
		// exactly behind its dial.
		Rave.transition(paths).attr("d", new Arc().innerRadius(innerRadius())
                .outerRadius(outerRadius()).startAngle(0.0).endAngle(2.0 * Math.PI))
                .attr("transform","translate(" + _chartCenter.getX() + ", " + _chartCenter.getY() + ")")
                .attr("opacity", 1.0).style("fill", _backRingColor);
	}



	/**
	 * Draws one path per datum inside a single .dial-group container, styles it from the palette
	 * and animates its shape through interpolateDial.
	 */
	private void drawDials(Selector chart, Object[] data) {
		final DialComponentImpl self = this;
		Selector dialgroup = chart.selectAll(".dial-group").data(new Object[]{0});
		dialgroup.enter().append("g").attr("class", "dial-group");
		
		dialgroup = chart.select(".dial-group");
		Selector dials = dialgroup.selectAll(".element-shape").data(data); //bind data to group element
		dials.enter().append("path").attr("class", "element-shape").attr("transform","translate(" + _chartCenter.getX()
				+ ", " + _chartCenter.getY() + ")");

		dials.exit().remove();//not being purely data driven
		// Stored arcs beyond the current data count are cleared, so a ring that later reappears at
		// that index is treated as new and grows from its start angle.
		if (_arcData.length() > data.length) {
  		  for (int i = data.length; i < _arcData.length(); i++) {
          _arcData.set(i, null); // need to get rid of extra arcs if they have them
  		  }
  		}
		Selector paths = dialgroup.selectAll(".element-shape"); 
		// Rounded ends use half the ring width as corner radius, which makes semicircular caps;
		// for example a 14 px ring gets a radius of 7.
		double cornerRadius = _roundedEnds? _adjustedRingWidth/2 : 0;
		_dialArc.cornerRadius(cornerRadius);
        // On the first render "d" is left to the tween below, which builds each shape from its
        // start angle. Later renders first set "d" from dialTarget, which keeps the stored angles
        // with the new radii.
        if (_firstRender) {
          Selection<?> s = Rave.transition(paths).attr("transform",
                "translate(" + _chartCenter.getX() + ", " +
                _chartCenter.getY() + ")").style("fill", _colorPalette)
                .style("fill-opacity", 1.0).style("stroke-width", _borderWidth).style("stroke",
                new ValueFunction<SceneNode,Object>(){
                  @Override
                  public Object getValue(SceneNode context, Object data,
                      int index, int groupIndex) {
                        // darken the border of selected elements
                        if ((context.getProperty("selected") != null)) {
                          return Rave.rgb(self._colorPalette.getValue(context, data, index, groupIndex)).darker(0.4);
                        }
                        return self._borderColor;
                      }
                  });
          // The inherited render callback, when one is set, receives the styled transition tagged
          // "elements".
          if(_renderCallback != null)
            s.call(_renderCallback, "elements");
          // The sweep is animated in its own transition, lasting _transitionDur, whose tween comes
          // from interpolateDial.
          paths.transition().duration( _transitionDur).attrTween("d", interpolateDial());
        }
        else {
          Selection<?> s = Rave.transition(paths).attr("d", dialTarget()).attr("transform",
                "translate(" + _chartCenter.getX() + ", " +
                _chartCenter.getY() + ")").style("fill", _colorPalette)
                .style("fill-opacity", 1.0).style("stroke-width", _borderWidth).style("stroke",
                new ValueFunction<SceneNode, Object>(){
                  @Override
                  public Object getValue(SceneNode context, Object data,
                      int index, int groupIndex) {
                    // darken the border of selected elements
                    if ((context.getProperty("selected") != null)) {
                      return Rave.rgb(self._colorPalette.getValue(context, data, index, groupIndex)).darker(0.4);
                    }
                    return self._borderColor;
                  }
                });
          if(_renderCallback != null)
            s.call(_renderCallback, "elements");
          paths.transition().duration( _transitionDur).attrTween("d", interpolateDial());
        }
        // Cleared so later renders take the update path; only firstRender() or a change of
        // roundedEnds sets it again.
        _firstRender = false;
    }
	
	/**
	 * For each path, builds the target arc from the current radii and angles, takes the stored arc
	 * for that index as the starting shape, or makes a zero-sweep one, then stores the target and
	 * returns an interpolator that produces path strings through _dialArc.
	 */
	private TransitionInterpolatorFactory<SceneNode> interpolateDial(){
		final DialComponentImpl self = this;
		return new TransitionInterpolatorFactory<SceneNode>() {
			@Override
			public Interpolator<?> create(final SceneNode context,
					final Object data, final int index, Object value) {
				ArcData previousArc = null;
				if (self._arcData.length() > index)
					previousArc = self._arcData.get(index);
				ArcData currentArc = new ArcData();
				currentArc.innerRadius = ObjectConverter
						.asDouble(self.innerRadius().getValue(context, data, index, 0));
				currentArc.outerRadius = ObjectConverter
						.asDouble(self.outerRadius().getValue(context, data, index, 0));
				currentArc.padAngle = 0;
				double val = ObjectConverter.toDouble(self._valueAccessor.getValue(data));
				if (val >= 0) {
					currentArc.startAngle = self.startAngle().getValue(context, data, index, 0);
					currentArc.endAngle = self.endAngle().getValue(context, data, index, 0);
				}
				else{
					currentArc.endAngle = self.endAngle().getValue(context, data, index, 0);
					currentArc.startAngle = self.startAngle().getValue(context, data, index, 0);
				}
				
				// A ring with no stored arc starts with zero sweep at _startAngle. A positive
				// value grows forwards from there; a negative one grows backwards, for example -25
				// of 100 ends at _startAngle − π/2.
				if (previousArc == null) {  // First time for this arc
					previousArc = new ArcData();
					previousArc.innerRadius = currentArc.innerRadius;
					previousArc.outerRadius = currentArc.outerRadius;
					previousArc.padAngle = currentArc.padAngle;
				    if (val >= 0) {
				      previousArc.startAngle = currentArc.startAngle;
				      previousArc.endAngle = self.startAngle().getValue(context, data, index, 0);
				    }
				    else{
				      previousArc.endAngle = currentArc.endAngle;
				      previousArc.startAngle = self.endAngle().getValue(context, data, index, 0);
				    }
				}
				// The target is stored before animating, so the next render starts from this shape
				// even if the current transition is cut short.
				self._arcData.set(index, currentArc);
				
				// Rave.interpolate blends the two ArcData objects, and each frame turns the
				// blended object into a path string with the shared arc generator.
				final Interpolator<?> interpolator = Rave.interpolate.create(previousArc, currentArc);
				return new Interpolator<String>() {
					@Override
					public String interpolate(double t) {
						return _dialArc.getValue(context, interpolator.interpolate(t), index, 0);
					}
				};
			}
		};
	}
	
 	/**
 	 * Path for the stored angles of a ring with the current radii; an index with no stored arc
 	 * gets a zero-sweep arc at the start angle. A stored ArcData has its radii overwritten in
 	 * place.
 	 */
 	private final ValueFunction<Object, String> dialTarget(){
		final DialComponentImpl self = this;
		return new ValueFunction<Object, String>() {
		
			@Override
			public String getValue(Object context, Object data, int index, int groupIndex) {
					ArcData arcData = null; 
					if (self._arcData.length() > index )
						arcData = self._arcData.get(index);
					if (arcData == null){
						arcData = new ArcData();
						arcData.padAngle = 0;
						arcData.startAngle = arcData.endAngle = self.startAngle().getValue(context, data, index, 0);
					}
					arcData.innerRadius = ObjectConverter
							.asDouble(self.innerRadius().getValue(context, data, index, 0));
					arcData.outerRadius = ObjectConverter
							.asDouble(self.outerRadius().getValue(context, data, index, 0));
					return self._dialArc.getValue(context, arcData, index, 0);
				}
		};
	}

 	/**
 	 * Creates two text elements once: the value at the chart center and the label half a center
 	 * radius below it. Each is fitted with TextFlow into a box sized from the scaled center
 	 * radius.
 	 */
 	private void drawLabels(Selector chart, Object[] data) {
 		// Handle Value Label
 		// clear labels if no data
 		if(data.length == 0) {
 			chart.selectAll(".labels").remove();
 			_labelsDrawn = false;
 			return;
 		}
 		
		Selector labelgroup = chart.selectAll(".labels").data(new Object[]{0});
		double valueStringY = _chartCenter.getY();
        // For example, a scaled center radius of 80 puts the label 40 px below the center.
        double reachedStringY = _chartCenter.getY() + ( _adjustedCenterRadius * 0.5);
		labelgroup.enter().append("g").attr("class", "labels");
		Selector label = labelgroup.selectAll(".value-label").data(new Object[]{0});
        label.enter().append("text").attr("class", "value-label").attr("x", _chartCenter.getX()).attr("y", valueStringY).style(_valueLabelStyle).style("font-size", "1px");  // font-size specified cause TextFlow call waits on all labels to have this font size before starting
        label = labelgroup.selectAll(".reached-label").data(new Object[]{0});
        label.enter().append("text").attr("class", "reached-label").attr("x", _chartCenter.getX()).attr("y", reachedStringY).style(_valueLabelStyle).style("font-size", "1px");  // font-size specified cause TextFlow call waits on all labels to have this font size before starting
        	// Each label gets its own TextFlow: the value text is fitted without wrapping and
        	// dropped if it fails or is clipped, while the label text is truncated with an
        	// ellipsis.
        	TextFlow valueLabelTextflow =  (TextFlow)Rave.capabilities.extension("textflow");
        	valueLabelTextflow.wrap(false).fit(true).minFont(_minFontSize).dropTextOnFail(true).dropTextOnClip(true);
        	
        	// Fit box is 1.8 center radii wide and 0.8 high; a radius of 80 gives 144 × 64.
        	Selector valueLabel = labelgroup.select(".value-label").attr("width", _adjustedCenterRadius*1.8).attr("height", _adjustedCenterRadius*0.8).text(_valueString).style(_valueLabelStyle).style("text-anchor", "middle")
        			.call(valueLabelTextflow); 
			String fontSize = ObjectConverter.toString(_valueLabelStyle.get("font-size"));
        	// Set value label to font-size from CSS - if it exists.  If not use old size logic based on center size.
			if (fontSize == null || CSSConverter.convertCSSSizeToPixelNumber(fontSize, 100.0, 10.0) <= 0) {
				
        		Rave.transition(valueLabel).attr("x", _chartCenter.getX()).attr("y", valueStringY);
        	}
			else {
        		Rave.transition(valueLabel.style("font-size", fontSize)); // TextFlow already set this to appropriate size given CSS and size restrictions.
        	}
        	TextFlow reachedTextflow =  (TextFlow)Rave.capabilities.extension("textflow");
        	reachedTextflow.wrap(false).fit(true).minFont(_minFontSize).dropTextOnFail(true).truncate(true).textTruncateIndicator("\u2026");  // unicode for ellipsis
        	// Label box is 1.6 center radii wide and 0.4 high; a radius of 80 gives 128 × 32.
        	Selector reachedLabelSelector = labelgroup.select(".reached-label")
											.attr("width", _adjustedCenterRadius*1.6)
        									.attr("height", _adjustedCenterRadius*0.4)
        									.text(_labelString).style(_valueLabelStyle)
        									.style("text-anchor", "middle")
        									.call(reachedTextflow);
        	Rave.transition(reachedLabelSelector).attr("x", _chartCenter.getX()).attr("y", reachedStringY);
			// If the reached label text was dropped, clear the value label too.
        	if (_labelString != null && !_labelString.isEmpty() && reachedLabelSelector.text().isEmpty())
        		valueLabel.text("");
        	_labelsDrawn = true;
        }
	
	/**
	 * With flat ends, draws a short radial line across each ring at the start angle to mark zero;
	 * rounded ends remove these lines instead.
	 */
	private void drawStartLines(Selector chart, Object[] data){
		if(_roundedEnds)
			chart.selectAll(".start-line").remove();
		else{
			final DialComponentImpl self = this;
			Selector linegroup = chart.selectAll(".start-lines").data(new Object[]{0});
			linegroup.enter().append("g").attr("class", "start-lines");
			
			linegroup = chart.select(".start-lines");
			Selector lines = linegroup.selectAll(".start-line").data(data);
			lines.enter().append("line").attr("class", "start-line").attr("opacity", 0.0);
			lines.exit().remove();//not being purely data driven
			
			lines = linegroup.selectAll(".start-line");
			//create positions based on startAngle. If there is only one dial, this begins at y axis
			final double xMult = Math.sin(_startAngle);
			final double yMult = -Math.cos(_startAngle);

			// These radius formulas match innerRadius and outerRadius, so each line spans exactly
			// its ring. For example, center 72, padding 7 and ring 14 at index 1 run from 100 to
			// 114.
			ValueFunction<Object,Double> innerX = new ValueFunction<Object, Double>() {
				@Override
				public Double getValue(Object context, Object d, int index,
						int groupIndex) {
					return self._chartCenter.getX() + xMult * 
							(self._totalCenterRadius +
							self._adjustedDialPadding + (self._adjustedRingWidth + self._adjustedDialPadding) * index);
				}
			};
			
			ValueFunction<Object,Double> outerX = new ValueFunction<Object, Double>() {
				@Override
				public Double getValue(Object context, Object d, int index,
						int groupIndex) {
					return self._chartCenter.getX() + xMult * 
							(self._totalCenterRadius + 
							(self._adjustedRingWidth + self._adjustedDialPadding) * (index + 1));
				}
			};
			
			ValueFunction<Object,Double> innerY = new ValueFunction<Object, Double>() {
				@Override
				public Double getValue(Object context, Object d, int index,
						int groupIndex) {
					return self._chartCenter.getY() + yMult * 
							(self._totalCenterRadius +
							self._adjustedDialPadding + (self._adjustedRingWidth + self._adjustedDialPadding) * index);
				}
			};
			
			ValueFunction<Object,Double> outerY = new ValueFunction<Object, Double>() {
				@Override
				public Double getValue(Object context, Object d, int index,
						int groupIndex) {
					return self._chartCenter.getY() + yMult * 
							(self._totalCenterRadius + 
							(self._adjustedRingWidth + self._adjustedDialPadding) * (index + 1));
				}
			};

			// Marks a line "overmax" when the value exceeds the datum's maximum, or the overall
			// maximum if it has none; a non-positive maximum never marks. For example, 120 against
			// 100 is marked.
			ValueFunction<Object,Boolean> strokeClass = new ValueFunction<Object,Boolean>(){
				@Override
				public Boolean getValue(Object context, Object d, int index,
						int groupIndex) {
					double max = self.getMax(d);
					if (max == 0)
						max = self._maxValue;
					if(max <= 0)
						return false;
					double value = ObjectConverter.toDouble(self._valueAccessor.getValue(d));
					if(value > max)
						return true;
					return false;
				}};
			
			lines.classed("overmax", strokeClass);
			lines.transition().duration(_transitionDur).attr("x1",innerX).attr("x2",outerX).attr("y1", innerY).attr("y2",outerY).attr("opacity", 1.0);
		}
	}
	
	/**
	 * Works out the center value and label strings from one datum, or clears them for null when
	 * there are several dials. If the labels were drawn already, it pushes the new text into them,
	 * then updates the center highlight.
	 */
	@SwiftMethodOverload (skipParameters = 1)
	public void setLabels(Object data){
		double max = 0;
		if (data == null) {
			// With a single dial, null leaves the current strings unchanged.
			if (_dialData.length > 1) {
				_labelString = null;
				_valueString = null;
			}
		}
		else {
			max = getMax(data);
			// A datum without its own maximum uses the overall maximum.
			if (max == 0)
				max = _maxValue;
			boolean labelFound = false; // stays false if there is no accessor or the label is null
			if (_labelAccessor != null){
				_labelString = ObjectConverter.toString(_labelAccessor.getValue(data));
				// Both null and the text "null" count as a missing label, which brings in the
				// fallback label.
				if (_labelString != null && !_labelString.equals("null"))
					labelFound = true;
			}
			if (!labelFound)
				_labelString = _currentlyReached;
			// For example, 130 against a maximum of 100 shows "130%" and, without a label of its
			// own, the over-target text.
			if (_valueFormatter == null && _showAsPercentage && max > 0){
				long percentValue = Math.round(ObjectConverter.toDouble(_valueAccessor.getValue(data))/max * 100);
				_valueString = percentValue+"%";
				if (labelFound == false) {
					if (percentValue > 100) 
						_labelString = _reachedOverTarget;
				}
			}
			else if (_valueFormatter != null) { // Take care of custom format
				// With percentages on, the formatter gets a fraction, for example 0.75 for 75 of
				// 100, not a percent number.
				if(_showAsPercentage && max > 0){
					_valueString = ObjectConverter.toString(_valueFormatter.getValue(null, ObjectConverter.toDouble(_valueAccessor.getValue(data))/max, 0, 0));
				}
				else {
					_valueString = ObjectConverter.toString(_valueFormatter.getValue(null, _valueAccessor.getValue(data), 0, 0));
				}
				// Special case for custom format where you want to insert $max$
				int maxPos = _valueString.indexOf("$max$");
				// The five characters of "$max$" are replaced by the maximum as a double, so "75
				// of $max$" with a maximum of 100 becomes "75 of 100.0".
				if (_maxFound && max != 0 && maxPos > -1)
				_valueString = _valueString.substring(0, maxPos) + max + _valueString.substring(maxPos + 5, _valueString.length());
			}
			else{
				_valueString = ObjectConverter.toString(_valueAccessor.getValue(data));
			}
		}
		// Also change value of labels if they have already been added
		if (_labelsDrawn) {
			// Handle Value Label
			TextFlow valueLabelTextflow =  (TextFlow)Rave.capabilities.extension("textflow");
	        	// Refreshes labels that already exist; the value text is refitted only when the
	        	// style gives no usable font size.
	        	valueLabelTextflow.wrap(false).fit(true).minFont(_minFontSize).dropTextOnFail(true).dropTextOnClip(true);
			Selector labelgroup = _chart.selectAll(".labels");
        	Selector valueLabel = labelgroup.select(".value-label");
			// Set value label to font-size from CSS - if it exists.  If not use old size logic based on center size.
			String fontSize = ObjectConverter.toString(_valueLabelStyle.get("font-size"));
        	if (fontSize == null || CSSConverter.convertCSSSizeToPixelNumber(fontSize, 100.0, 10.0) == 0)
        		Rave.transition(valueLabel.text(_valueString).call(valueLabelTextflow));			
        	else
        		Rave.transition(valueLabel.text(_valueString));		
        	// Handle Reached Label
        	TextFlow reachedLabelTextflow =  (TextFlow)Rave.capabilities.extension("textflow");
        	reachedLabelTextflow.wrap(false).fit(true).minFont(_minFontSize).dropTextOnFail(true).truncate(true).textTruncateIndicator("\u2026");  // unicode for ellipsis
        	Selector reachedLabelSelector = labelgroup.select(".reached-label");
        	Rave.transition(reachedLabelSelector.text(_labelString).call(reachedLabelTextflow));
			if (_labelString != null && !_labelString.isEmpty() && (reachedLabelSelector.text() == null || reachedLabelSelector.text().isEmpty()))
				valueLabel.text("");

			// With several dials the strings are cleared once pushed, so they are not carried into
			// the next render.
			if (_dialData.length > 1) {
				_labelString = null;
				_valueString = null;
			}
		}
        // Runs on every call, including the one from analyzeData.
        highLightCenter(data);
	}
	
	/**
	 * Binds the datum to both center circles so the palette colors them as that dial; null binds 0
	 * and brings back the plain center color.
	 */
	private void highLightCenter(Object d) {
		// Highlighting is only active when more than one dial is shown.
		if (_dialData.length > 1) {
			Object[] data = new Object[] {d != null ? d : 0};
			Object color = d != null ? _colorPalette : _centerColor;
			Selector circle = _chart.select(".centerbackground-circle").selectAll("circle");
			Rave.transition(circle.data(data)).style("fill", color);	
			circle = _chart.select(".center-circle").selectAll("circle");
			Rave.transition(circle.data(data)).style("fill", color);
		}
	}

	/**
	 * A non-negative value starts at _startAngle. A negative value starts earlier by its share of
	 * a full turn, so the arc runs backwards: with start 0, -25 of 100 gives −π/2.
	 */
	private final ValueFunction<Object, Double> startAngle(){
		final DialComponentImpl self = this;
		return new ValueFunction<Object, Double>() {
			public Double getValue(Object context, Object data, int index, int groupIndex) {
				double value = ObjectConverter.toDouble(_valueAccessor.getValue(data));
				if (value >= 0)
					return self._startAngle;
				
				double max = getMax(data);
				if (max != 0)
					value = value / max;
				else
					value = value / _maxValue;
				return self._startAngle + (value * 2 * Math.PI);
			}
		};
	}
	
	/**
	 * A non-negative value ends at its share of a full turn past the start: 50 of 200 gives start
	 * + π/2. A value above its maximum sweeps beyond 2π; with no maximum at all, the raw value is
	 * used as the fraction.
	 */
	private final ValueFunction<Object, Double> endAngle(){
		final DialComponentImpl self = this;
		return new ValueFunction<Object, Double>() {
			public Double getValue(Object context, Object data, int index, int groupIndex) {
				double value = ObjectConverter.toDouble(_valueAccessor.getValue(data));
				double max = getMax(data);
				if (value < 0)
					return self._startAngle;
				if (max != 0)
					value = value / max;
				else if (_maxValue != 0)
					value = value / _maxValue;
				return self._startAngle + (value * 2 * Math.PI);
			}
		};
	}
	
	/**
	 * Inner edge of ring i: past the center, one padding, then i steps of ring plus padding. With
	 * center 72, padding 7 and ring 14, index 0 runs from 79 to 93.
	 */
	private final ValueFunction<Object, ? extends Number> innerRadius(){
		return new ValueFunction<Object, Double>() {
			public Double getValue(Object context, Object d, int index, int groupIndex) {
				return _totalCenterRadius + 
						_adjustedDialPadding +
						(_adjustedRingWidth + _adjustedDialPadding) * index;
			}
		};
	}
	
	/**
	 * Outer edge of ring i, ending after i + 1 steps from the center; 72 + 21 × 1 = 93 for index
	 * 0.
	 */
	private final ValueFunction<Object, ? extends Number> outerRadius(){
		return new ValueFunction<Object, Double>() {
			public Double getValue(Object context, Object d, int index, int groupIndex) {
				return _totalCenterRadius + 
						(_adjustedRingWidth + _adjustedDialPadding) * (index + 1);
			}
		};
	}
	
	// chaining functions to save time on chart generation
    public DialComponentImpl transitionDur(double transitionDur){ 
    	// Used by the explicit transitions in drawDials and drawStartLines.
    	_transitionDur = transitionDur; 
    	return this;
    }
    
    public DialComponentImpl colorPalette(Palette colorPalette){ 
    	_colorPalette = colorPalette; 
    	return this;
    }
    
    public DialComponentImpl bounds(RectStruct bounds){ 
    	_bounds = bounds; 
    	return this;
    }
    
    public DialComponentImpl dialData(DialDatum[] dialData){ 
    	_dialData = dialData;
    	return this;
    }
    
    /**
     * Stored in degrees; NaN is ignored here as in the other numeric setters, and analyzeData
     * converts the value to radians on each render.
     */
    public DialComponentImpl startAngle(double startAngle){ 
    	if(!Double.isNaN(startAngle))
    		_startAngleDegrees = startAngle; 
    	return this;
    }
    
    
    /**
     * A non-zero value overrides the maximum derived from data; 0 makes calculateMaxValue derive
     * it again.
     */
    public DialComponentImpl maxValue(double maxValue){
    	if(!Double.isNaN(maxValue))
    		_maxValue = maxValue;
    	return this;
    }
    
    public DialComponentImpl paddingColor(String paddingColor){
    		if(paddingColor != null)
    	_paddingColor = paddingColor;
    	return this;
    }
    
    public DialComponentImpl showAsPercentage(boolean showAsPercentage){ 
    	_showAsPercentage = showAsPercentage; 
    	return this;
    }

    /**
     * Makes the next render grow the backgrounds from a dot and build the dials from their start
     * angle.
     */
    public DialComponentImpl firstRender(){ 
      _firstRender = true; 
      return this;
    }
    /**
     * Changing the end style forces the first-render path, so the dials are rebuilt with the new
     * corner radius.
     */
    public DialComponentImpl roundedEnds(boolean roundedEnds){
    	if(roundedEnds != _roundedEnds)
    		_firstRender = true;
    	_roundedEnds = roundedEnds; 
    	return this;
    }
    
    public DialComponentImpl backRingColor(String backRingColor){
    	if(backRingColor != null)
    	_backRingColor = backRingColor;
    	return this;
    }
    
    public DialComponentImpl dialWidth(double dialWidth){
    	if(!Double.isNaN(dialWidth))
    		_dialWidth = dialWidth;
    	return this;
    }
    
    public DialComponentImpl dialPadding(double dialPadding){
    	if(!Double.isNaN(dialPadding))
    		_dialPadding = dialPadding;
    	return this;
    }

    /**
     * Replaces the map itself; the three-argument overload then writes into whichever map was set
     * here.
     */
    public DialComponentImpl valueLabelStyle(OMap<String,Object> labelStyle){ 
    	_valueLabelStyle = labelStyle; 
    	return this;
    }
    
    public DialComponentImpl valueLabelStyle(String fill, String fontSize, String fontFamily){
    	_valueLabelStyle.put("fill", fill);
    	_valueLabelStyle.put("font-size", fontSize);
    	_valueLabelStyle.put("font-family", fontFamily);
       	return this;
    }
    
    /**
     * Smallest font TextFlow may shrink either center label to before it drops or truncates the
     * text.
     */
    public DialComponentImpl minFontSize(double minFontSize){
    	_minFontSize = minFontSize;
    	return this;
    }
    
    /**
     * In non-proportional mode a negative radius makes analyzeData size the center from the radius
     * left over by the rings.
     */
    public DialComponentImpl centerRadius(double centerRadius){
    	if(!Double.isNaN(centerRadius))
    		_centerRadius = centerRadius;
    	return this;
    }
    
    public DialComponentImpl centerColor(String centerColor){
    	if(centerColor != null)
    	_centerColor = centerColor;
    	return this;
    }
    
    public DialComponentImpl centerPaddingRadius(double centerPaddingRadius){
    	if(!Double.isNaN(centerPaddingRadius))
    		_centerPaddingRadius = centerPaddingRadius;
    	return this;
    }
    
    public DialComponentImpl borderColor(String borderColor){
    	if(borderColor != null)
    	_borderColor = borderColor;
    	return this;
    }
    
    public DialComponentImpl borderWidth(String borderWidth){
    	if(borderWidth != null)
    	_borderWidth = borderWidth;
    	return this;
    }
    
    public DialComponentImpl centerBackgroundRadius(double centerBackgroundRadius){
    	if(!Double.isNaN(centerBackgroundRadius))
    		_centerBackgroundRadius = centerBackgroundRadius;
    	return this;
    }
    
    /**
     * True scales the layout to fill the bounds; false keeps the configured sizes unless they
     * overflow.
     */
    public DialComponentImpl proportionalWidths(boolean proportionalWidths){
    	_proportionalWidths = proportionalWidths;
    	return this;
    }
    
    public DialComponentImpl currentlyReached(String currentlyReached){
    	if(currentlyReached != null)
        			_currentlyReached = currentlyReached;
        		return this;
    }
    
    /**
     * When set, it produces the value text in setLabels, and calculateMaxValue no longer falls
     * back to the largest value as a found maximum.
     */
    public DialComponentImpl valueCustomFormatter(ValueFunction<Object, String> valueformatter) { 
            _valueFormatter = valueformatter;
    	return this;
    }

    /**
     * Takes effect for the next execute only, which resets it afterwards.
     */
    public DialComponentImpl categoryDial(boolean catDial) {
        _categoryDial = catDial;
        return this;
    }
    
    public DialComponentImpl reachedOverTarget(String reachedOverTarget){
    	if(reachedOverTarget != null)
        				_reachedOverTarget = reachedOverTarget;
        			return this;
    }
    
    /**
     * Absolute per-datum maximum, for example -200 gives 200, or 0 when the datum has none;
     * callers read 0 as "use the overall maximum".
     */
    private double getMax(Object datum) {
    	Object potentialMax = null;
        if (_maxValueAccessor != null)
            potentialMax = _maxValueAccessor.getValue(datum);
    	return potentialMax != null ? 
    			Math.abs(ObjectConverter.toDouble(potentialMax)) : 
    			0; 
    	
    }
}
