/*
 * Turns mouse or touch presses on selected nodes into dragstart, drag and dragend events. Each
 * event is dispatched through a CustomDispatcher keyed to the pressed node. A press registers
 * namespaced move and end listeners on a subject: the window for mouse, the pressed node for
 * touch. Moves report deltas and an origin-adjusted position. The end event removes those
 * listeners and restores drag suppression.
 */
package com.ibm.vida.rave.core.behavior;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.event.BaseEvent;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.event.Touch;
import com.ibm.vida.rave.core.event.TouchEvent;
import com.ibm.vida.rave.core.event.TouchUtil;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.internal.event.CustomDispatcher;
import com.ibm.vida.rave.core.internal.nativeImpl.PlatformInitialization;
import com.ibm.vida.rave.core.internal.nativeImpl.event.DragSuppress;
import com.ibm.vida.rave.core.internal.util.Identity;
import com.ibm.vida.rave.core.nativeImpl.event.EventTracker;
import com.ibm.vida.rave.core.nativeImpl.event.Mouse;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;

public final class Drag implements RunFunction<Object> {
    
    // eventListener
    @SwiftWeak(false)
	private final CustomDispatcher<EventObject,Drag,SceneNode> event = CustomDispatcher.create(this, "drag", "dragstart", "dragend");
	
	/**
	 * Position a drag should start from. It is supplied per node by the origin function.
	 */
	@JsonObject
	public static class Origin {
	    public double x;
		public double y;
	}
	
	/**
	 * Drag payload. x and y are the pointer position plus the origin offset, and dx and dy are the
	 * change since the previous move. dragstart and dragend carry zeros.
	 */
	public static class EventObject extends BaseEvent<Drag> {
		public final double x;
	    public final double y;
	    public final double dx;
		public final double dy;
		
		EventObject(final String type, final double x, final double y, final double dx, double dy) {
			super(type);
			this.x = x;
			this.y = y;
			this.dx = dx;
			this.dy = dy;
		}
	}
	
	@FunctionClass("get")
    @SwiftClosure("get")
	private interface GetPosition {
	    Point get(SceneNode node, String id);
	}
	@FunctionClass("get")
    @SwiftClosure("get")
    private interface GetId {
        String get();
    }

	private ValueFunction<? super SceneNode, Origin> originFunc;

	public Drag() {
	}
	
	/**
	 * With no arguments it returns itself. Otherwise the first argument must be a Selector, which
	 * gets drag behaviour attached.
	 */
	@Override
	public Object run(Object context, Object...args) {
		if (args == null || args.length == 0) { 
			return this;
		} else {
			drag((Selector) args[0]);
			return null;
		}
	}
	
	/**
	 * The ".drag" namespace lets these listeners be replaced or removed without touching other
	 * mousedown or touchstart handlers.
	 */
	public void drag(final Selector g) {
		g.on("mousedown.drag", mousedowned)
		 .on("touchstart.drag", touchstart);
	}
	
	/**
	 * Mouse drags listen on the window of the pressed node, so moves and releases outside the node
	 * are still seen.
	 */
	private final ValueFunction<Object, SceneNode> rave_window = new ValueFunction<Object, SceneNode>() {
    	public SceneNode getValue(Object context, Object data, int index, int groupIndex) {
    		return PlatformInitialization.getWindow((SceneNode) data);
    	}
    };
	
	private final ValueFunction<Object, SceneNode> identity = Identity.create();
	/**
	 * The cast assumes the tracked current event is a TouchEvent, which holds because this is only
	 * called from the touchstart listener. The first changed touch decides which finger is
	 * followed.
	 */
	private final GetId dragTouchId = new GetId() {
	    public String get() {
	        // always pick the first touch
	        return ((Touch) ((TouchEvent) EventTracker.INSTANCE.get()).changedTouches.get(0)).identifier;      
	    }
	};

	/**
	 * Field initialisers run in textual order, so rave_window, identity and dragTouchId must stay
	 * declared above this line. Otherwise null would be captured here.
	 */
	private final SelectorEventListener<?> mousedowned = dragStart(null, new GetPosition() {
	    public Point get(SceneNode node, String id) {
	        return Mouse.mousePoint(node);
	    }
	}, this.rave_window, "mousemove", "mouseup");

	/**
	 * For touch, the subject is the pressed node itself via identity. Positions are looked up by
	 * the touch identifier.
	 */
	private final SelectorEventListener<?> touchstart = dragStart(dragTouchId, new GetPosition() {
	    public Point get(SceneNode node, String id) {
	        return TouchUtil.touchFromSource(node, id);
	    }
	}, identity, "touchmove", "touchend");
	
	// target is the src node
	// context is the dragged node
	private SelectorEventListener<Event> dragStart(final GetId id, final GetPosition position,
			final ValueFunction<Object, SceneNode> subject, final String move, final String end) {
		final Drag self = this;
		return new SelectorEventListener<Event>() {
			public void onEvent(final SceneNode context, final Object data, final int index, final int groupIndex,	Event event) {
				final Object target = EventTracker.INSTANCE.get().target; // the dragger node
				final SceneNode parent = context.getParentNode();
				final CustomDispatcher.DispatchContext<EventObject, Drag> dispatch = self.event.of(context, data, index, groupIndex); 
					
				// Single-element arrays let the anonymous move and end listeners update state
				// shared with this press.
				int[] dragged = {0};
                String dragId = id != null ? id.get() : null;
				// Each touch id gets its own namespace, such as ".drag-5". Concurrent touches then
				// do not overwrite each other's move and end listeners. Mouse drags use plain
				// ".drag".
				final String dragName = ".drag" + (dragId == null ? "" : "-" + dragId);
				Point [] dragOffset = new Point[1];

				final Selector dragSubject = Rave.select((SceneNode) subject.getValue(context, target, index, groupIndex));
                
                final DragSuppress.Suppress dragRestore = DragSuppress.dragSuppress(target);
				
				// Capture the current position
				Point position0[] = {position.get(parent, dragId)};
				
				if (originFunc != null) {
					final Origin value = originFunc.getValue(context, data, index, groupIndex);
					// The offset makes drag x and y start at the origin. With origin (10,10) and
					// pointer (4,6), the offset is (6,4).
					dragOffset[0] = new Point(value.x - position0[0].getX(), value.y - position0[0].getY());
				} else {
					dragOffset[0] = new Point(0, 0);
				}

				dispatch.dispatch(new EventObject("dragstart", 0, 0, 0, 0));
				
				final SelectorEventListener<Event> moved = new SelectorEventListener<Event>() {
					public void onEvent(SceneNode context, Object data, int index, int groupIndex, Event event) {
						Point position1 = position.get(parent, dragId);
						// A null position means this event does not concern the tracked pointer,
						// for example another touch, so it is ignored.
						if(position1 == null) return;
						
					    double dx = position1.getX() - position0[0].getX(), 
						       dy = position1.getY() - position0[0].getY();
						
						// The OR becomes non-zero once any delta truncates to a non-zero int.
						// Sub-unit jitter such as dx=0.4 does not count as a drag, but dx=-1.7
						// does.
						dragged[0] |= (int) dx | (int) dy;
						position0[0] = position1; // store stable dimensions
						// Continuing the offset example, a move to (5,8) gives dx=1, dy=2 and
						// reported x=11, y=12.
						dispatch.dispatch(new EventObject("drag", position1.getX() + dragOffset[0].getX(), position1.getY() + dragOffset[0].getY(), dx, dy));
					}	
				};
	
				final SelectorEventListener<Event> ended = new SelectorEventListener<Event>() {
					public void onEvent(SceneNode context, Object data, int index, int groupIndex, Event event) {
						if(position.get(parent, dragId) == null) return;
						// Setting null listeners under the same namespaced names removes only this
						// press's move and end handlers.
						dragSubject.on(move + dragName, null).on(end + dragName, null);
						// The flag is true only when the pointer actually moved and the release
						// landed on the same node the press started on.
						dragRestore.suppress(dragged[0] != 0 && EventTracker.INSTANCE.get().target == target);
						dispatch.dispatch(new EventObject("dragend", 0, 0, 0, 0));
					}
				};
				
				dragSubject.on(move + dragName, moved).on(end + dragName, ended);
			}
		};
	}

	public ValueFunction<? super SceneNode, Origin> origin() {
		return originFunc;
	}

	/**
	 * The function receives the pressed node's context, data, index and group index. It must
	 * return a non-null Origin, since its x and y are read without a check.
	 */
	public Drag origin(final ValueFunction<? super SceneNode, Origin> x) {
		this.originFunc = x;
		return this;
	}
	
	public RunFunction<? super SceneNode> on (String type) {
		return event.on(type);
	}
	
	/**
	 * Types handled by the dispatcher are drag, dragstart and dragend.
	 */
	public Drag on(String type, RunFunction<? super SceneNode> listener) {
       event.on(type, listener);
       return this;
    }
}
