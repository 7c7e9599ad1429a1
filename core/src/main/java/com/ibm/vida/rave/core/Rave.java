package com.ibm.vida.rave.core;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.arrays.Bisector;
import com.ibm.vida.rave.core.arrays.Deviation;
import com.ibm.vida.rave.core.arrays.Extent;
import com.ibm.vida.rave.core.arrays.Mean;
import com.ibm.vida.rave.core.arrays.Median;
import com.ibm.vida.rave.core.arrays.Merge;
import com.ibm.vida.rave.core.arrays.MinMax;
import com.ibm.vida.rave.core.arrays.Nest;
import com.ibm.vida.rave.core.arrays.Pairs;
import com.ibm.vida.rave.core.arrays.Permute;
import com.ibm.vida.rave.core.arrays.Quantile;
import com.ibm.vida.rave.core.arrays.Range;
import com.ibm.vida.rave.core.arrays.RaveSet;
import com.ibm.vida.rave.core.arrays.Shuffle;
import com.ibm.vida.rave.core.arrays.Sort;
import com.ibm.vida.rave.core.arrays.Sum;
import com.ibm.vida.rave.core.arrays.Variance;
import com.ibm.vida.rave.core.arrays.Zip;
import com.ibm.vida.rave.core.behavior.Behavior;
import com.ibm.vida.rave.core.capabilities.Capabilities;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.collections.MapFunctionClass;
import com.ibm.vida.rave.core.color.Color;
import com.ibm.vida.rave.core.color.Colors;
import com.ibm.vida.rave.core.color.HCL;
import com.ibm.vida.rave.core.color.HSL;
import com.ibm.vida.rave.core.color.LAB;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.css.CSSEngine;
import com.ibm.vida.rave.core.css.CSSStyleDeclaration;
import com.ibm.vida.rave.core.css.CSSStyleRule;
import com.ibm.vida.rave.core.css.CSSStyleSheet;
import com.ibm.vida.rave.core.ease.Easing;
import com.ibm.vida.rave.core.event.Dispatcher;
import com.ibm.vida.rave.core.event.TouchList;
import com.ibm.vida.rave.core.event.TouchUtil;
import com.ibm.vida.rave.core.event.Touches;
import com.ibm.vida.rave.core.format.FormatPrefix;
import com.ibm.vida.rave.core.format.Round;
import com.ibm.vida.rave.core.functions.DoubleValueFunction;
import com.ibm.vida.rave.core.geo.Geo;
import com.ibm.vida.rave.core.geom.Geom;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.Point3;
import com.ibm.vida.rave.core.globalization.Bidi;
import com.ibm.vida.rave.core.graphicUtils.CanvasUtil;
import com.ibm.vida.rave.core.internal.nativeImpl.PlatformInitialization;
import com.ibm.vida.rave.core.internal.transitions.TransitionInfo;
import com.ibm.vida.rave.core.internal.transitions.TransitionTracker;
import com.ibm.vida.rave.core.internal.transitions.TransitionUtil;
import com.ibm.vida.rave.core.interpolate.ArrayInterpolation;
import com.ibm.vida.rave.core.interpolate.ColorInterpolation;
import com.ibm.vida.rave.core.interpolate.Interpolate;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;
import com.ibm.vida.rave.core.interpolate.Interpolators;
import com.ibm.vida.rave.core.interpolate.NumberInterpolation;
import com.ibm.vida.rave.core.interpolate.RoundInterpolation;
import com.ibm.vida.rave.core.interpolate.StringInterpolation;
import com.ibm.vida.rave.core.interpolate.TransformInterpolation;
import com.ibm.vida.rave.core.interpolate.ZoomInterpolation;
import com.ibm.vida.rave.core.layout.Layout;
import com.ibm.vida.rave.core.locale.Locale;
import com.ibm.vida.rave.core.locale.NumberFormat;
import com.ibm.vida.rave.core.math.Random;
import com.ibm.vida.rave.core.nativeImpl.arrays.AssociativeArrays;
import com.ibm.vida.rave.core.nativeImpl.dsv.Csv;
import com.ibm.vida.rave.core.nativeImpl.dsv.DsvFactory;
import com.ibm.vida.rave.core.nativeImpl.dsv.Tsv;
import com.ibm.vida.rave.core.nativeImpl.event.EventTracker;
import com.ibm.vida.rave.core.nativeImpl.event.Mouse;
import com.ibm.vida.rave.core.nativeImpl.format.Requote;
import com.ibm.vida.rave.core.nativeImpl.interpolate.ObjectInterpolation;
import com.ibm.vida.rave.core.nativeImpl.timer.Timer;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrHtml;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrIdentity;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrJson;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrText;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrXml;
import com.ibm.vida.rave.core.scales.Scales;
import com.ibm.vida.rave.core.scene.ImageCreatedCallback;
import com.ibm.vida.rave.core.scene.ImageFactory;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.SVG;
import com.ibm.vida.rave.core.time.Time;
import com.ibm.vida.rave.core.transform.Transform;
import com.ibm.vida.rave.core.transform.TransformParser;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.core.util.Namespace;
import com.ibm.vida.rave.core.util.RaveUtil;
import com.ibm.vida.rave.core.util.StringFormatter;

import java.util.List;
import java.util.Map;

/**
 * All Rave functions are contained inside this class.
 */
public final class Rave {

	// The platform must be initialized before any other static field.
	static {
		// Static initializers run in source order, so this block must stay above every field of
		// Rave.
		PlatformInitialization.init();
	}

	/**
	 * Not instantiable; Rave exposes only static members.
	 */
	private Rave() {
	}

	public static final RaveUtil util = RaveUtil.getInstance();

	/**
	 * Rave CSS engine.
	 */
	public static CSSEngine css = null;
	
	public static final CanvasUtil canvas = CanvasUtil.INSTANCE;

	/**
	 * Accesses the EventTracker to get data about the Event object.
	 */
	public static final EventTracker event = EventTracker.INSTANCE;

	/** Rave configuration methods. */
	public static Configuration configuration = Configuration.INSTANCE;

	/**
	 * Rave timer.
	 */
	public static Timer timer = Timer.INSTANCE;
	
	/**
	 * Rave geometry.<br>
	 *
	 */
	public static final Geom geom = Geom.INSTANCE;

	/**
	 * Rave scales. Used for creating various scaling functions on data
	 */
	public static final Scales scale = Scales.INSTANCE;

	/**
	 * Rave layout.<br>
	 *
	 */
	public static final Layout layout = Layout.INSTANCE;

	/**
	 * Rave capabilities.
	 *
	 */
	public static final Capabilities capabilities = Capabilities.INSTANCE;

	/**
	 * Rave svg.<br>
	 *
	 */
	public static final SVG svg = SVG.getInstance();

	/**
	 * Rave geo.<br>
	 *
	 */
	public static final Geo geo = Geo.INSTANCE;

	/**
	 * Rave behavior.<br>
	 *
	 */
	public static final Behavior behavior = Behavior.INSTANCE;
		
	/**
	 * Rave.time.<br>
	 *
	 */
	public static final Time time = Time.getInstance();

	/**
	 * Rave bidi.<br>
	 *
	 */
	public static final Bidi bidi = Bidi.INSTANCE;
	
	/**
	 * Rave namespace.<br>
	 *
	 */
	public static Namespace ns = Namespace.INSTANCE;

	/**
	 * Provide random number functions.
	 *
	 */
	public static final Random random = Random.INSTANCE;

	/**
	 * An instance of the NumberFormat.
	 *
	 */
	public static final NumberFormat format = new NumberFormat(Locale.DEFAULT_LOCALE);

	public static final StringFormatter formatter = StringFormatter.INSTANCE;

	/**
	 * The locale object.
	 *
	 */
	public static final Locale locale = Locale.getInstance();
	
	/**
	 * Compute the transform from the given transform string.
	 *
	 * @param trans the transform string.
	 * @return the transform.
	 */
	public static final Transform transform(final String trans) {
		return TransformParser.create(trans);
	}

	/**
	 * Compute a selection from a scene node.
	 *
	 * @param node the SceneNode.
	 * @return a selection containing the node.
	 */
	public static Selector select(SceneNode node) {
		// Each call creates a new Selector.
		return new Selector().init(node);
	}

	/**
	 * Compute a selection from a selector.
	 *
	 * @param selector the selector.
	 * @return a selection containing selected elements matching the specified selector.
	 */
	public static Selector select(String selector) {
		return new Selector().init(selector);
	}

	/**
	 * Compute a selection from a list of scene nodes.
	 *
	 * @param nodes the list of SceneNodes.
	 * @return a selection containing the nodes.
	 */
	public static Selector selectAll(List<SceneNode> nodes) {
		return new Selector().initAll(nodes);
	}

	/**
	 * Compute a selection from elements matching a class selector.
	 *
	 * @param selector the selector.
	 * @return a selection of selected elements matching the specified selector.
	 */
	public static Selector selectAll(String selector) {
		return new Selector().initAll(selector);
	}

	/**
	 * Returns the active transition of the node.
	 *
	 * @param node the SceneNode.
	 * @param name the transition name.
	 * @return the active transition, or null if there is none.
	 */
	public static Transition active(SceneNode node, String name) {
		// Stays null when the node has no tracker for this name, or when the tracker has no entry
		// for its active id.
		Transition transition = null;
		// Each transition name maps to its own node property, so transitions with different names
		// are tracked separately.
		String ns = TransitionUtil.transitionNamespace(name);
		TransitionTracker transitionTracker = (TransitionTracker) node.getProperty(ns);
		if (transitionTracker != null) {
			// The tracker's active id is narrowed to int before being used as the lookup key.
			TransitionInfo tInfo = transitionTracker.get((int) transitionTracker.active);
			if (tInfo != null) {
				transition = tInfo.getTransition();
			}
		}
		return transition;
	}

	/**
	 * Returns all transitions tracked on the node.
	 *
	 * @param node the SceneNode.
	 * @param name the transition name.
	 * @return the transitions.
	 */
	public static ArrayEx<Transition> getTransitions(SceneNode node, String name) {
		// Returns an empty list, never null, when the node has no tracker; the order follows the
		// tracker's key set.
		ArrayEx<Transition> arrTransitions = new ArrayEx<Transition>();
		String ns = TransitionUtil.transitionNamespace(name);
		TransitionTracker transitionTracker = (TransitionTracker) node.getProperty(ns);
		if (transitionTracker != null) {
			for (Integer key : transitionTracker.keySet()) {
				TransitionInfo tInfo = transitionTracker.get(key);
				arrTransitions.add(tInfo.getTransition());
			}
		}

		return arrTransitions;
	}

	/**
	 * Create an instance of Transition.
	 *
	 * @return a new Transition, used by Selection.transition.
	 */
	public static Transition transition() {
		return Transition.newTransition();
	}

	/**
	 * Compute a transition from the given selection.</p> The properties in the
	 * selection parameter will be transitioned to the end states specified as the
	 * setters are called on the transition.
	 *
	 * @return the transition.
	 */
	public static Selection<?> transition(Selection<?> selection) {
		return Transition.newTransition(selection);
	}

	/**
	 * Create an instance of Transition.
	 *
	 * @return a new Transition, used by Selection.transition.
	 */
	public static Transition transition(String name) {
		// The name selects the per-name tracker that active() and getTransitions() read.
		return Transition.newTransition(name);
	}

	/**
	 * Compute a transition from the given selection.
	 *
	 * @return the transition.
	 */
	public static Selection<?> transition(Selection<?> selection, String name) {
		return Transition.newTransition(selection, name);
	}

	/**
	 * Merges the {@code objects} object arrays into a single array.
	 *
	 * @param objects an array of arrays with the same type.
	 * @return merged array.
	 */
	public static <E> List<E> merge(List<List<E>> objects) {
		return Merge.merge(objects);
	}

	/**
	 * Returns the maximum value of the specified array. The natural order is using
	 * for comparing array elements.
	 *
	 * @param numbers array of objects.
	 * @return the maximum value of the array.
	 */
	public static Object max(final List<?> numbers) {
		return MinMax.max(numbers);
	}

	/**
	 * Return the maximum value of the specified array.
	 *
	 * @param data array of objects.
	 * @param valueFunction function to convert an element to <i>Number</i>.
	 * @return the maximum value of the array.
	 */
	public static Object max(final List<?> data, final ValueFunction<List<?>, ? extends Object> valueFunction) {
		return MinMax.max(data, valueFunction);
	}

	/**
	 * Return the minimum value of the specified array. The natural order is using
	 * for comparing array elements.
	 *
	 * @param numbers array of objects.
	 * @return the minimum value of the array.
	 */
	public static Object min(final List<?> numbers) {
		return MinMax.min(numbers);
	}

	/**
	 * Return the minimum value of the specified array.
	 *
	 * @param data array of objects.
	 * @param valueFunction function to convert an element to <i>Number</i>.
	 * @return the minimum value of the array.
	 */
	public static Object min(final List<?> data, final ValueFunction<List<?>, ? extends Object> valueFunction) {
		return MinMax.min(data, valueFunction);
	}

	/**
	 * Compute the quantile <code>R6</code> implementation from the specified
	 * values.</p> The values are sorted internally and treated as a population.
	 *
	 * @param numbers array of original values.
	 * @param p a <i>quantile</i> in the range [0;1]
	 * @return the <i>quantile</i>.
	 */
	public static Number quantile(final List<Object> numbers, double p) {
		return Quantile.quantile(numbers, p);
	}

	/**
	 * Return the standard deviation of the given array.</p> The array of values is
	 * treated as a population.
	 *
	 * @param numbers array of original values.
	 * @return the standard deviation of the given array.
	 */
	public static Number deviation(final Object[] numbers) {
		return Deviation.deviation(numbers);
	}

	/**
	 * Return the standard deviation of the given array.</p> The values are treated
	 * as a population.
	 *
	 * @param data array of original values.
	 * @param fn is used to process the array element before computing the
	 *        deviation.
	 * @return the standard deviation of the given array.
	 */
	public static Number deviation(final Object[] data, final ValueFunction<? super Object[], ? extends Number> fn) {
		return Deviation.deviation(data, fn);
	}

	/**
	 * Return the variance of the values.
	 * The values are treated as a population.
	 *
	 * @param numbers array of values.
	 * @return the variance.
	 */
	public static Number variance(final Object[] numbers) {
		return Variance.variance(numbers);
	}

	/**
	 * Return the variance of the values from the given array.
	 * The values are treated as a population.
	 *
	 * @param data array of values.
	 * @param fn a function that turns the array elements into numbers.
	 * @return the variance.
	 */
	public static Number variance(final Object[] data, final ValueFunction<? super Object[], ? extends Number> fn) {
		return Variance.variance(data, fn);
	}

	/**
	 * Return the mean of the specified values.
	 *
	 * @param numbers array of original values.
	 * @return the mean value.
	 */
	public static Number mean(final Object[] numbers) {
		return Mean.mean(numbers);
	}

	/**
	 * Return the mean of the given array of values.
	 *
	 * @param data array of original values.
	 * @param fn is used to process the array element before computing the mean.
	 * @return the mean value.
	 */
	public static Number mean(final  Object[] data, final ValueFunction<? super Object[], ? extends Number> fn) {
		return Mean.mean(data, fn);
	}

	/**
	 * Return the median of the specified values.
	 *
	 * @param numbers array of original values.
	 * @return the median.
	 */
	public static Number median(final Object[] numbers) {
		return Median.median(numbers);
	}

	/**
	 * Return the median of the given array of values.
	 *
	 * @param data array of original values.
	 * @param fn is used to process the array element before computing the median.
	 * @return the median.
	 */
	public static Number median(final Object[] data, final ValueFunction<? super Object[], ? extends Number> fn) {
		return Median.median(data, fn);
	}

	/**
	 * Return the extent of the specified values.
	 *
	 * @param array array of original values.
	 * @return the extent of values in the array.
	 */
	public static List<Object> extent(final Object[] array) {
		return Extent.extent(array);
	}

	/**
	 * Return the extent of the specified values.
	 *
	 * @param array array of original values.
	 * @param valueFunction function to convert an element to <i>Number</i>.
	 * @return the extent of values in the array.
	 */
	public static List<Object> extent(final Object[] array, final ValueFunction<Object[], Object> valueFunction) {
		return Extent.extent(array, valueFunction);
	}

	/**
	 * Return the sum of the specified <i>Number</i> array.
	 *
	 * @param numbers array of numbers.
	 * @return the sum value.
	 */
	public static Number sum(final List<?> numbers) {
		return Sum.sum(numbers);
	}

	/**
	 * Return the sum of the specified <i>Number</i> array.
	 *
	 * @param data array of numbers.
	 * @param valueFunction function to convert an element to <i>Number</i>.
	 * @return the sum value.
	 */
	public static Number sum(final List<?> data, final ValueFunction<List<?>, ? extends Number> valueFunction) {
		return Sum.sum(data, valueFunction);
	}

	/**
	 * Transpose the specified arrays into a nested array of tuples. The i-th tuple
	 * is the array of the i-th elements of each specified array.
	 *
	 * @param objects an array of arrays of objects
	 * @return a nested array of tuples.
	 */
	public static <T> ArrayEx<ArrayEx<T>> zip(final List<T>... objects) {
		return Zip.zip(objects);
	}

	/**
	 * Transpose the specified arrays into a nested array of tuples. The i-th tuple
	 * is the array of the i-th elements of each specified array.
	 *
	 * @param objects an array of arrays of objects
	 * @return a nested array of tuples.
	 */
	public static <T> ArrayEx<ArrayEx<T>> transpose(List<T>[] objects) {
		// Same as zip(), but takes the arrays as one array instead of as varargs.
		return Zip.zip(objects);
	}

	/**
	 * Permute the given array according to the specified indexes.
	 *
	 * @param inputArray array of values.
	 * @param indexes array of permutation indexes.
	 * @return permuted array.
	 */
	public static <T> ArrayEx<T> permute(final List<T> inputArray, final List<Integer> indexes) {
		return Permute.permute(inputArray, indexes);
	}

	/**
	 * Return the specified array in random order.
	 *
	 * @param inputArray array to shuffle.
	 * @return shuffled array.
	 */
	public static <T> List<T> shuffle(final List<T> inputArray) {
		return Shuffle.shuffle(inputArray);
	}

	/**
	 * Return the specified <i>array</i> in random order, starting at the
	 * <i>start</i> index.
	 *
	 * @param inputArray array to shuffle.
	 * @param start the index of the "original" start of the array.
	 * @return shuffled array.
	 */
	public static <T> List<T> shuffle(final List<T> inputArray, final int start) {
		return Shuffle.shuffle(inputArray, start);
	}

	/**
	 * Return the specified <i>array</i> in random order between the
	 * <i>start</i> and <i>end</i> indices.
	 *
	 * @param inputArray array to shuffle.
	 * @param start the index of the "original" start of the array.
	 * @param end the index of the "original" end of the array.
	 * @return shuffled array.
	 */
	public static <T> List<T> shuffle(final List<T> inputArray, final int start, final int end) {
		return Shuffle.shuffle(inputArray, start, end);
	}

	/**
	 * Create a sequential array from <i>0</i> up to but
	 * not including <i>n</i>.
	 *
	 * @param n end value for the array.
	 * @return an array range.
	 */
	@SwiftMethodOverload(skipOverloads = "Bool")
	public static ArrayEx<Number> range(final Object n) {
		return Range.create(n);
	}

	/**
	 * Create a sequential array from <i>start</i> up to but
	 * not including <i>stop</i>.
	 *
	 * @param start start value for the array.
	 * @param stop end value for the array.
	 * @return an array range.
	 */
	@SwiftMethodOverload(skipOverloads = "Bool")
	public static ArrayEx<Number> range(final Object start, final Object stop) {
		return Range.create(start, stop);
	}

	/**
	 * Create a sequential array from <i>start</i> up to but not
	 * including <i>stop</i>, incrementing by <i>step</i>.
	 *
	 * @param start start value for the array.
	 * @param stop end value for the array.
	 * @param step increment for the values of the array.
	 * @return an array range.
	 */
	@SwiftMethodOverload(skipOverloads = "Bool")
	public static ArrayEx<Number> range(final Object start, final Object stop, final Object step) {
		return Range.create(start, stop, step);
	}

	/**
	 * Creates a bisector that uses the specified <code>comparator</code>.
	 *
	 * @param comparator elements comparator
	 * @return the bisector
	 */
	public static <T> Bisector<T> bisector(final Comparator<T> comparator) {
		return Bisector.create(comparator);
	}

	/**
	 * Creates a bisector that uses the specified value function.
	 *
	 * @param valueFunction value function 
	 * @return the bisector
	 */
	public static <T> Bisector<T> bisector(final DoubleValueFunction<T> valueFunction) {
		return Bisector.create(valueFunction);
	}
	
	/**
	 * Returns a new dispatcher for the given event types.
	 *
	 * @param types the names of the events.
	 * @return the dispatcher.
	 */
	public static <C> Dispatcher<C> dispatch(String... types) {
		// The explicit type argument fixes C, which the string arguments alone cannot determine.
		return Dispatcher.<C>create(types);
	}

	/**
	 * Computes the coordinates of the mouse click event in the coordinate system of
	 * the SceneNode {@code container}.
	 *
	 * @param container the SceneNode.
	 * @return the mouse coordinates.
	 */
	public static Point mouse(SceneNode container) {
		return Mouse.mousePoint(container);
	}

	/**
	 * Computes the coordinates of the attached event in the coordinate system of the
	 * SceneNode {@code container}.
	 *
	 * @param container the SceneNode.
	 * @param touches   the TouchList.
	 * @param identifiers the identifier to filter the TouchList by.
	 * @return the touch coordinates.
	 */
	public static Point touch(SceneNode container, TouchList touches, String identifiers) {
		return TouchUtil.touch(container, touches, identifiers);
	}

	/**
	 * Computes the coordinates of the attached event using the source event of the
	 * EventTracker in the coordinate system of the SceneNode {@code container}.
	 *
	 * @param container the SceneNode.
	 * @param identifiers the identifier to filter the TouchList by.
	 * @return the touch coordinates.
	 */
	public static Point touch(SceneNode container, String identifiers) {
		return TouchUtil.touchFromSource(container, identifiers);
	}

	/**
	 * Computes the coordinates of all touches of the monitored event in the
	 * coordinate system of the element that triggered the event.
	 *
	 * @param container the SceneNode that triggered the event.
	 * @return a list of all touch points.
	 */
	public static List<Touches.TouchPoint> touches(SceneNode container) {
		return Touches.touches(container);
	}

	/**
	 * Computes the coordinates of all touches of the monitored event in the
	 * coordinate system of the element that triggered the event.
	 *
	 * @param container the SceneNode that triggered the event.
	 * @param touches   TouchList to filter
	 * @return a list of all touch points.
	 */
	public static List<Touches.TouchPoint> touches(SceneNode container, TouchList touches) {
		return Touches.touches(container, touches);
	}

	/**
	 * Get a LAB color space.
	 *
	 * @param l a value for the l attribute.
	 * @param a a value for the a attribute.
	 * @param b a value for the b attribute.
	 * @return a LAB color.
	 */
	public static LAB lab(double l, double a, double b) {
		return Colors.newLAB(l, a, b);
	}

	/**
	 * Get a LAB color space from a color value.
	 *
	 * @param color a string representation of a color.
	 * @return a LAB color.
	 */
	@SwiftMethodOverload(overloads = "String")
	public static LAB lab(Object color) {
		return Colors.newLAB(color);
	}

	/**
	 * Get a HCL color space.
	 *
	 * @param h a value for the h attribute.
	 * @param c a value for the c attribute.
	 * @param l a value for the l attribute.
	 * @return a HCL color.
	 */
	public static HCL hcl(double h, double c, double l) {
		return Colors.newHCL(h, c, l);
	}

	/**
	 * Get a HCL color space from a color value.
	 *
	 * @param color a string representation of a color.
	 * @return a HCL color.
	 */
	@SwiftMethodOverload(overloads = "String")
	public static HCL hcl(Object color) {
		return Colors.newHCL(color);
	}

	/**
	 * Get a HSL color space.
	 *
	 * @param h a color value for the h attribute.
	 * @param s a color value for the s attribute.
	 * @param l a color value for the l attribute.
	 * @return a HSL color.
	 */
	public static HSL hsl(double h, double s, double l) {
		return Colors.newHSL(h, s, l);
	}

	/**
	 * Get a HSL color space from a color value.
	 *
	 * @param color a string representation of a color.
	 * @return a HSL color.
	 */
	@SwiftMethodOverload(overloads = "String")
	public static HSL hsl(Object color) {
		return Colors.newHSL(color);
	}

	/**
	 * Get a RGB color space.
	 *
	 * @param r a value for the r attribute.
	 * @param g a value for the g attribute.
	 * @param b a value for the b attribute.
	 * @return a RGB color.
	 */
	public static RGB rgb(int r, int g, int b) {
		return Colors.newRGB(r, g, b);
	}

	/**
	 * Get a CSS functional notation form of RGB color space from color name.
	 *
	 * @param color a string representation of a color.
	 * @return a RGB color.
	 */
	@SwiftMethodOverload(overloads = "String")
	public static RGB rgb(Object color) {
		return Colors.newRGB(color);
	}

	/**
	 * Get a CSS functional notation form of RGBA color space.
	 *
	 * @param r a value for the r attribute.
	 * @param g a value for the g attribute.
	 * @param b a value for the b attribute.
	 * @param opacity a value for the opacity attribute.
	 * @return a RGB color.
	 */
	public static RGB rgba(int r, int g, int b, double opacity) {
		return Colors.newRGBA(r, g, b, opacity);
	}

	/**
	 * Round a value to a given number of decimal places.
	 *
	 * @param x the number to round.
	 * @param n the number of decimal places.
	 */
	public static final double round(final double x, final double n) {
		return Round.round(x, n);
	}

	/**
	 * Adjust the <code>String</code> wrapping in double quotes.
	 *
	 * @param s the string to requote.
	 * @return requoted text.
	 *
	 */
	public static final String requote(String s) {
		return Requote.requote(s);
	}

	/**
	 * precision is boxed, so callers may pass null.
	 */
	public static final FormatPrefix formatPrefix(double value, Integer precision) {
		return FormatPrefix.formatPrefix(value, precision);
	}

	/**
	 * Return the array of keys for the object.
	 *
	 * @param map Object
	 * @return array of keys.
	 */
	public static final ArrayEx<String> keys(final Map<String, ?> map) {
		return AssociativeArrays.keys(map);
	}

	/**
	 * Return the array of values for the object.
	 *
	 * @param map Object
	 * @return array of values.
	 */
	public static final ArrayEx<?> values(final Map<String, ?> map) {
		return AssociativeArrays.values(map);
	}

	/**
	 * Return the array of <code>[key, value]</code> tuples for the object.
	 *
	 * @param map Object
	 * @return array of entries.
	 */
	public static final ArrayEx<Map.Entry<String, ?>> entries(final Map<String, ?> map) {
		return AssociativeArrays.entries(map);
	}

	/**
	 * Create a nest operator to nest elements.
	 *
	 * @return the nest operator.
	 */
	public static Nest nest() {
		return new Nest();
	}

	/**
	 * Retuns the "current" document element set.
	 *
	 * @return the "current" document element set.
	 */
	public static final Selector selection() {
		// Wraps the platform's current document element in a new Selector on every call.
		return new Selector().init(PlatformInitialization.getDocumentElement(PlatformInitialization.getDocument()));
	}

	/**
	 * create pairs of objects from an array from an array of values.
	 *
	 * @param array the object Array
	 * @return array of objects.
	 */
	public static Object[] pairs(final Object[] array) {
		return Pairs.pairs(array);
	}

	/**
	 * Returns a new empty RaveSet.
	 *
	 * @return an empty set.
	 */
	public static final RaveSet set() {
		return RaveSet.create();
	}

	/**
	 * returns a new set initialized with the unique values of the list.
	 *
	 * @param list an input list of values
	 * @return the new RaveSet.
	 */
	public static final RaveSet set(final List<Object> list) {
		return RaveSet.create(list);
	}

	/**
	 * Get an image of the given SVGRoot node
	 *
	 * @param context The SVGRoot node
	 * @param callback A callback to receive the image
	 */
	public static final void getImage(final SceneNode context, final ImageCreatedCallback callback) {
		// Without an image factory for the node's namespace, nothing happens and the callback is
		// never called.
		ImageFactory imageFactory = Configuration.INSTANCE.getImageFactory(context.getNamespaceURI());
		if (imageFactory != null) {
			imageFactory.create(context, callback);
		}
	}

	/**
	 * Get an svg image of the given SVGRoot node
	 *
	 * @param context The SVGRoot node
	 * @param callback A callback to receive the image
	 */
	public static final void getSVGImage(final SceneNode context, final ImageCreatedCallback callback) {
		// Rebuilds the scene's markup as standalone SVG. The root tags become svg tags, and every
		// style rule is inlined in a style element placed first inside the svg element.
		String html = context.getHtml();

		// prepare for html
		String retVal = html.replaceAll("<root", "<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\""); //$NON-NLS-1$ //$NON-NLS-2$
		// Both calls take regular expressions; these patterns hold no special characters, so they
		// match literally.
		retVal = retVal.replaceAll("</root>", "</svg>"); //$NON-NLS-1$ //$NON-NLS-2$

		StringBuilder stylebuf = new StringBuilder();
		// The buffer begins with ">" because it later replaces the first ">" of the markup, which
		// closes the svg start tag when the markup begins with it.
		stylebuf.append(">");
		stylebuf.append("<style>");

		// css is null until assigned, so it must be set before this method is called.
		ArrayEx<CSSStyleSheet> sheets = css.styleSheets();
		for (CSSStyleSheet sheet: sheets) {
			for (CSSStyleRule cssRule: sheet.getCssRules()) {
				stylebuf.append(cssRule.getSelectorText());
				stylebuf.append("{");
				CSSStyleDeclaration decl = cssRule.getStyle();
				// Each declaration is written as name:value; with !priority before the semicolon
				// when set. For example, a stroke of red with priority "important" gives
				// stroke:red!important;
				for (int i = 0; i < decl.length(); i++) {
					String item = decl.item(i);
					stylebuf.append(item + ":");
					stylebuf.append(decl.getPropertyValue(item));
					String priority = decl.getPropertyPriority(item);
					// An empty priority string means none, and nothing is appended.
					if (priority.length() > 0) {
						stylebuf.append("!" + priority);
					}
					stylebuf.append(";");
				}
				stylebuf.append("}");
			}
		}

		stylebuf.append("</style>");
		// quoteReplacement keeps any $ or \ in the style text literal; replaceFirst would
		// otherwise read them as group references.
		retVal = retVal.replaceFirst(">", java.util.regex.Matcher.quoteReplacement(stylebuf.toString()));

		// The callback runs synchronously, before this method returns.
		callback.ready(retVal);
	}

	public static final Bisector.BisectorFunction<Object> bisectLeft = Bisector.bisectLeft;

	public static final Bisector.BisectorFunction<Object> bisectRight = Bisector.bisectRight;

	public static final Bisector.BisectorFunction<Object> bisect = Bisector.bisect;

	/**
	 * Descending comparator.
	 */
	public static final Comparator<Object> descending = Sort.descending;

	/**
	 * Ascending comparator.
	 */
	public static final Comparator<Object> ascending = Sort.ascending;

	/**
	 * Easing.
	 */
	public static final Easing ease = Easing.INSTANCE;

	/**
	 * The base class of all Color classes that provides constructors and certain
	 * predefined colors as constants.
	 */
	public static final Class<Color> color = Color.class;

	public static Interpolators interpolators = Interpolators.INSTANCE;

	// Interpolation

	/**
	 * Interpolation
	 */
	public static final Interpolate interpolate = Interpolate.INSTANCE;

	/**
	 * Interpolate a color or an array of colors
	 */
	public static final InterpolatorFactory<Object> interpolateHcl = ColorInterpolation.HCLINSTANCE;

	/**
	 * The HSL, Lab and RGB counterparts of interpolateHcl.
	 */
	public static final InterpolatorFactory<Object> interpolateHsl = ColorInterpolation.HSLINSTANCE;

	public static final InterpolatorFactory<Object> interpolateLab = ColorInterpolation.LABINSTANCE;

	public static final InterpolatorFactory<Object> interpolateRgb = ColorInterpolation.RGBINSTANCE;

	/**
	 * Interpolate strings that contain embedded numbers.
	 */
	public static final InterpolatorFactory<Object> interpolateString = StringInterpolation.INSTANCE;

	/**
	 * Interpolate numbers
	 */
	public static final InterpolatorFactory<Object> interpolateNumber = NumberInterpolation.INSTANCE;

	/**
	 * Interpolate and round numbers
	 */
	public static final InterpolatorFactory<Object> interpolateRound = RoundInterpolation.INSTANCE;

	/**
	 * Interpolate the array(s) elements.
	 */
	public static final InterpolatorFactory<Object[]> interpolateArray = ArrayInterpolation.INSTANCE;

	/**
	 * Interpolate objects properties
	 */
	public static final InterpolatorFactory<Object> interpolateObject = ObjectInterpolation.INSTANCE;

	/**
	 * Interpolate CSS Transform objects.
	 */
	public static final InterpolatorFactory<String> interpolateTransform = TransformInterpolation.INSTANCE;

	/**
	 * Interpolate between two zoom points.
	 */
	public static final InterpolatorFactory<Point3> interpolateZoom = ZoomInterpolation.INSTANCE;

	// XHR

	/**
	 * Creates an XMLHttpRequest with the given url and callback.
	 */
	public static final XhrIdentity xhr = XhrIdentity.INSTANCE;

	/**
	 * Creates a text XMLHttpRequest with the given url and callback.
	 */
	public static final XhrText text = XhrText.INSTANCE;

	/**
	 * Creates a JSON XMLHttpRequest with the given url and callback.
	 */
	public static final XhrJson json = XhrJson.INSTANCE;

	/**
	 * Creates an HTML XMLHttpRequest with the given url and callback.
	 */
	public static final XhrHtml html = XhrHtml.INSTANCE;

	/**
	 * Creates an XML XMLHttpRequest with the given url and callback.
	 */
	public static final XhrXml xml = XhrXml.INSTANCE;
	
	// DSV
	
	public static final DsvFactory dsv = DsvFactory.INSTANCE;

	public static final Csv csv = Csv.INSTANCE;
	
	public static final Tsv tsv = Tsv.INSTANCE;
	
	/**
	 * Created once when Rave is initialized and shared by all callers.
	 */
	public static final MapFunctionClass map = new MapFunctionClass();
	
}
