package com.ibm.vida.rave.core.behavior;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.BaseEvent;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.event.UIEvent;
import com.ibm.vida.rave.core.event.WheelEvent;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.internal.event.CustomDispatcher;
import com.ibm.vida.rave.core.internal.nativeImpl.PlatformInitialization;
import com.ibm.vida.rave.core.internal.nativeImpl.event.DragSuppress;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.nativeImpl.event.EventTracker;
import com.ibm.vida.rave.core.nativeImpl.event.Mouse;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;

/**
 * Zoom behavior (d3.behavior.zoom): called on a selection, it pans on mouse drags and zooms on
 * the mouse wheel and double clicks (shift: zoom out), keeping a view of a {@link #scale() scale}
 * and a {@link #translate() translation}. Its listeners get "zoomstart", "zoom" and "zoomend"
 * events ({@link EventObject}); the optional {@link #x(AbstractScale) x} and
 * {@link #y(AbstractScale) y} scales get their domains changed to match the view.
 */
public final class Zoom implements RunFunction<Object> {

	@SwiftWeak(false)
	private final CustomDispatcher<EventObject, Zoom, SceneNode> dispatcher = CustomDispatcher.create(this, "zoomstart",
			"zoom", "zoomend");

	/** The event of a zoom listener: the scale and translation of the view. */
	public static class EventObject extends BaseEvent<Zoom> {
		public final double scale;
		public final double[] translate;

		EventObject(final String type, final double scale, final double[] translate) {
			super(type);
			this.scale = scale;
			this.translate = translate;
		}
	}

	/**
	 * The view maps a location l to the screen point l * viewK + (viewX, viewY). Scale 1 with no
	 * translation is the identity.
	 */
	private double viewX = 0;
	private double viewY = 0;
	private double viewK = 1;
	private Point center;
	private Point center0;
	private Point translate0;
	private final Point size = new Point(960, 500);

	/**
	 * Width is the minimum scale and height the maximum. The default has no upper bound.
	 */
	private Dim scaleExtent = new Dim(0, Double.POSITIVE_INFINITY);
	/**
	 * Counts gestures in progress. zoomstart fires only when it goes from 0 to 1, and zoomend only
	 * when it returns to 0.
	 */
	private int zooming = 0;
	/**
	 * Non-null while a wheel gesture is in progress.
	 */
	private Object wheelTimer;
	/**
	 * x0 and y0 are copies taken when the scales are set and are never changed. x1 and y1 are the
	 * scales whose domains follow the view.
	 */
	private AbstractScale<?, ?> x0, x1, y0, y1;

	/**
	 * Dispatches a zoomstart, a zoom and a zoomend event, for the current view, on each node of the
	 * selection given as first argument.
	 */
	public final RunFunction<Object> event = new RunFunction<Object>() {
		@Override
		public Object run(Object context, Object... args) {
			final Zoom self = Zoom.this;
			((Selection<?>) args[0]).each(new CallbackFunction<SceneNode>() {
				@Override
				public void run(SceneNode node, Object data, int index, int groupIndex) {
					CustomDispatcher.DispatchContext<EventObject, Zoom> dispatch = self.dispatcher.of(node, data, index,
							groupIndex);
					// If a gesture is in progress, zooming is already above 0, so only the "zoom"
					// event is dispatched.
					self.zoomstarted(dispatch);
					self.zoomed(dispatch);
					self.zoomended(dispatch);
				}
			});
			return null;
		}
	};

	public Zoom() {
	}

	/** Binds the zoom to the selection given as first argument; without arguments returns this. */
	@Override
	public Object run(Object context, Object... args) {
		// Called with no arguments it acts as a getter and returns the zoom itself.
		if (args == null || args.length == 0) {
			return this;
		}
		zoom((Selector) args[0]);
		return null;
	}

	public void zoom(final Selector g) {
		g.on("mousedown.zoom", mousedowned).on("wheel.zoom", wheeled).on("dblclick.zoom", dblclicked);
	}

	private final SelectorEventListener<Event> mousedowned = new SelectorEventListener<Event>() {
		@Override
		public void onEvent(final SceneNode that, Object data, int index, int groupIndex, Event e) {
			final Zoom self = Zoom.this;
			final CustomDispatcher.DispatchContext<EventObject, Zoom> dispatch = dispatcher.of(that, data, index,
					groupIndex);
			// A one-element array, so the inner listeners can change it.
			final int[] dragged = { 0 };
			// Move and up are listened for on the window, so the drag goes on when the pointer
			// leaves the node.
			final Selector subject = Rave.select(PlatformInitialization.getWindow(that));
			// The view location under the pointer at mousedown. Each move translates the view so
			// that this location stays under the pointer.
			final Point location0 = location(Mouse.mousePoint(that));
			final DragSuppress.Suppress dragRestore = DragSuppress.dragSuppress(that);
			// Stops any transition on the node before the gesture changes the view.
			Rave.select(that).interrupt();
			zoomstarted(dispatch);
			subject.on("mousemove.zoom", new SelectorEventListener<Event>() {
				@Override
				public void onEvent(SceneNode context, Object d, int i, int gi, Event event) {
					dragged[0] = 1;
					self.translateTo(Mouse.mousePoint(that), location0);
					self.zoomed(dispatch);
				}
			}).on("mouseup.zoom", new SelectorEventListener<Event>() {
				@Override
				public void onEvent(SceneNode context, Object d, int i, int gi, Event event) {
					// Both listeners are removed, so the next mousedown starts a fresh drag.
					subject.on("mousemove.zoom", null).on("mouseup.zoom", null);
					// Tells drag suppression whether the pointer actually moved.
					dragRestore.suppress(dragged[0] != 0);
					self.zoomended(dispatch);
				}
			});
		}
	};

	private final SelectorEventListener<Event> wheeled = new SelectorEventListener<Event>() {
		@Override
		public void onEvent(SceneNode that, Object data, int index, int groupIndex, Event e) {
			final Zoom self = Zoom.this;
			final CustomDispatcher.DispatchContext<EventObject, Zoom> dispatch = dispatcher.of(that, data, index,
					groupIndex);
			// A pending timer means the gesture is still going on. Restarting the timer delays
			// zoomend without a second zoomstart, and zoomend fires 50 ms after the last wheel
			// event.
			if (wheelTimer != null) {
				EventQueue.clearTimeout(wheelTimer);
			} else {
				Rave.select(that).interrupt();
				// The fixed point and its view location are taken once per gesture, so every wheel
				// step of that gesture zooms around the same point.
				center0 = center != null ? center : Mouse.mousePoint(that);
				translate0 = location(center0);
				zoomstarted(dispatch);
			}
			wheelTimer = EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable() {
				@Override
				public void run() {
					self.wheelTimer = null;
					self.zoomended(dispatch);
				}
			}, 50);
			EventTracker.INSTANCE.preventDefault();
			WheelEvent wheel = (WheelEvent) e;
			// Non-pixel delta modes are multiplied by 120. The sign is flipped, so a negative
			// deltaY zooms in.
			double delta = -wheel.deltaY * (wheel.deltaMode != 0 ? 120 : 1);
			// The scale changes by 2^(delta * 0.002). For example, delta 500 doubles the scale,
			// and delta 100 multiplies it by about 1.149.
			scaleTo(Math.pow(2, delta * .002) * viewK);
			translateTo(center0, translate0);
			zoomed(dispatch);
		}
	};

	private final SelectorEventListener<Event> dblclicked = new SelectorEventListener<Event>() {
		@Override
		public void onEvent(SceneNode that, Object data, int index, int groupIndex, Event e) {
			Point p = Mouse.mousePoint(that);
			Point l = location(p);
			// k is log2 of the current scale.
			double k = Math.log(viewK) / Math.log(2);
			// Zooms to the next power of two, or with shift to the previous one. viewK 3 goes to
			// 4, or to 2 with shift. viewK 4 goes to 8, or to 2 with shift.
			scaleTo(Math.pow(2, ((UIEvent) e).shiftKey ? Math.ceil(k) - 1 : Math.floor(k) + 1));
			// The clicked point keeps its view location.
			translateTo(center0 = p, l);
			event.run(that, Rave.select(that));
		}
	};

	/** The view coordinates of a point. */
	private Point location(Point p) {
		// Inverse of the view transform. For example, with viewX 10 and viewK 2, screen x 30 is
		// view x 10.
		return new Point((p.getX() - viewX) / viewK, (p.getY() - viewY) / viewK);
	}

	private void scaleTo(double s) {
		// Clamped to the scale extent. With extent (1, 8), a request of 10 gives 8.
		viewK = Math.max(scaleExtent.getWidth(), Math.min(scaleExtent.getHeight(), s));
	}

	/** Translates the view so that the view location l is at the point p. */
	private void translateTo(Point p, Point l) {
		// Afterwards viewX = p.x - l.x * viewK, so location l is drawn at point p.
		viewX += p.getX() - (l.getX() * viewK + viewX);
		viewY += p.getY() - (l.getY() * viewK + viewY);
	}

	private void rescale() {
		rescale(x0, x1, viewX);
		rescale(y0, y1, viewY);
	}

	/** Sets the domain of the scale to the original domain seen through the view. */
	private void rescale(AbstractScale<?, ?> original, AbstractScale<?, ?> scale, double translate) {
		if (scale == null) {
			return;
		}
		// Ordinal scales are handed to zoomRange instead, rather than going through invert.
		if (original instanceof OrdinalScale) {
			((OrdinalScale) scale).zoomRange((OrdinalScale) original, viewK, translate);
			return;
		}
		ArrayEx<Object> domain = new ArrayEx<Object>();
		// Each range end is mapped back through the view and the original scale. With range
		// 0..100, viewK 2 and translate -50, it inverts 25 and 75, so the domain shows the middle
		// half.
		for (Object r : original.range()) {
			domain.push(original.invert((ObjectConverter.toDouble(r) - translate) / viewK));
		}
		// Only the live scale changes. The original copy stays fixed, so repeated rescales do not
		// compound.
		scale.domain(domain);
	}

	private void zoomstarted(CustomDispatcher.DispatchContext<EventObject, Zoom> dispatch) {
		if (zooming++ == 0) {
			dispatch.dispatch(newEvent("zoomstart"));
		}
	}

	private void zoomed(CustomDispatcher.DispatchContext<EventObject, Zoom> dispatch) {
		rescale();
		dispatch.dispatch(newEvent("zoom"));
	}

	private void zoomended(CustomDispatcher.DispatchContext<EventObject, Zoom> dispatch) {
		if (--zooming == 0) {
			dispatch.dispatch(newEvent("zoomend"));
			// Cleared so a later gesture does not reuse a stale fixed point.
			center0 = null;
		}
	}

	private EventObject newEvent(String type) {
		// A new translate array for each event, so later view changes do not alter an event
		// already sent.
		return new EventObject(type, viewK, new double[] { viewX, viewY });
	}

	public Point translate() {
		return new Point(viewX, viewY);
	}

	/**
	 * Sets the view and updates the scale domains, but dispatches no events.
	 */
	public Zoom translate(Point t) {
		viewX = t.getX();
		viewY = t.getY();
		rescale();
		return this;
	}

	public double scale() {
		return viewK;
	}

	/** Set the scale, clamped to the scale extent. */
	public Zoom scale(double k) {
		// Clamps and updates the scale domains, but dispatches no events.
		scaleTo(k);
		rescale();
		return this;
	}

	/** The allowed scale range: width is the minimum, height the maximum. */
	public Dim scaleExtent() {
		return scaleExtent;
	}

	public Zoom scaleExtent(Dim extent) {
		// Null restores the default extent, from 0 to unbounded.
		scaleExtent = extent != null ? extent : new Dim(0, Double.POSITIVE_INFINITY);
		return this;
	}

	/** The fixed centre of wheel zooms, or null to zoom around the mouse. */
	public Point center() {
		return center;
	}


	/** The size of the zoomed viewport. */
	public Point size() {
		return size;
	}


	/** Set the x scale whose domain follows the view; resets the view. */
	public Zoom x(AbstractScale<?, ?> scale) {
		// The scale must not be null. The domains are not updated here; they change at the next
		// pan, zoom or setter call.
		x1 = scale;
		x0 = scale.copy();
		viewX = viewY = 0;
		viewK = 1;
		return this;
	}

	/** Set the y scale whose domain follows the view; resets the view. */
	public Zoom y(AbstractScale<?, ?> scale) {
		y1 = scale;
		y0 = scale.copy();
		viewX = viewY = 0;
		viewK = 1;
		return this;
	}

	public RunFunction<? super SceneNode> on(String type) {
		return dispatcher.on(type);
	}

	public Zoom on(String type, RunFunction<? super SceneNode> listener) {
		dispatcher.on(type, listener);
		return this;
	}
}
