package com.ibm.vida.rave.render.event;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Touch;
import com.ibm.vida.rave.core.event.TouchEvent;
import com.ibm.vida.rave.core.event.UIEvent;
import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes native events to scene nodes. There is one EventListenerInfo per event type, shared by
 * every node registered for it. Native listeners are attached when the first node registers and
 * removed when the last one unregisters.
 */
public abstract class EventManager {

	private final static @InlineStringConstant String CACHE_KEY_PREFIX = "__rave-eventmanager";
	/**
	 * Holds at most one entry per event type. An entry exists only while at least one node is
	 * registered for that type.
	 */
	private final OMap<String, EventListenerInfo> eventHandlers = new OMap<String, EventListenerInfo>();
	private @SwiftWeak final AbstractRenderer renderer;

	public EventManager(AbstractRenderer renderer){
		this.renderer = renderer;
	}
	
	public void registerEvent(String eventType, SceneNode node) {
		EventListenerInfo eli = eventHandlers.get(eventType);

		// This property marks the node as registered for this type, so repeated registration of
		// the same node does not raise nodeCount twice.
		String propName = CACHE_KEY_PREFIX + eventType;
		if (eli == null) {
			// Unrecognised types give null. Nothing is recorded and the node is not marked, so a
			// later call tries again.
			eli = createNativeEventHandler(eventType);
			if (eli != null) {
				eventHandlers.put(eventType, eli);
				node.setProperty(propName, eventType);
				eli.addNode(node);
			}
		}
		else if (!node.hasProperty(propName)) {
			node.setProperty(propName, eventType);
			eli.addNode(node);
		}
	}

	/**
	 * Only nodes carrying the marker are counted down; unknown types and unmarked nodes are
	 * ignored. At zero the native listeners are removed and the entry is dropped, so the next
	 * registration rebuilds them.
	 */
	public void unregisterEvent(String eventType, SceneNode node) {
		EventListenerInfo eli = eventHandlers.get(eventType);
		if (eli != null) {
			String propName = CACHE_KEY_PREFIX + eventType;
			if (node.hasProperty(propName)) {
				node.removeProperty(propName);
				eli.removeNode(node);
				if (eli.canDispose()) {
					eli.dispose();
					eventHandlers.remove(eventType);
				}
			}
		}
	}

	/**
	 * Returns null for any type not listed here.
	 */
	private EventListenerInfo createNativeEventHandler(String eventType) {
		EventListenerInfo eli = null;
		if ("mouseover".equals(eventType))
			eli = createMouseOverListener(eventType);
		else if ("mouseout".equals(eventType))
			eli = createMouseOutListener(eventType);
		else if ("mouseenter".equals(eventType))
			eli = createMouseEnterListener(eventType);
		else if ("mouseleave".equals(eventType))
			eli = createMouseLeaveListener(eventType);
		else if ("click".equals(eventType) || "dblclick".equals(eventType) || "mousemove".equals(eventType) || "mouseup".equals(eventType) || "mousedown".equals(eventType) || "contextmenu".equals(eventType) || "wheel".equals(eventType))
			eli = createSimpleEventListener(eventType);
		else if ("touchmove".equals(eventType) || "touchend".equals(eventType) || "touchcancel".equals(eventType))
			eli = createTouchEventListener(eventType);
		else if ("touchstart".equals(eventType))
			eli = createTouchStartEventListener(eventType);
		else if ("keydown".equals(eventType) || "keypress".equals(eventType) || "keyup".equals(eventType))
			eli = createKeyboardEventListener(eventType);
		return eli;
	}

	private static class NativeListenerBundle {

		final String eventType;
		final Object nativeListenerObject;

		public NativeListenerBundle(String eventType, Object listener) {
			this.eventType = eventType;
			nativeListenerObject = listener;
		}
	}

	/**
	 * Only counts marked nodes and does not keep them. The bundles record every native listener
	 * this type needed, which can be under other native types.
	 */
	private static class EventListenerInfo {

		final List<NativeListenerBundle> bundles = new ArrayList<EventManager.NativeListenerBundle>();
		final String eventType;
		protected int nodeCount = 0;
		private @SwiftWeak final EventManager em;

		EventListenerInfo(EventManager em, String eventType) {
			this.em = em;
			this.eventType = eventType;
		}

		/**
		 * Each listener is removed under the type it was added with. For mouseover, those are
		 * mousemove and mouseout, not eventType.
		 */
		void dispose() {
			for (NativeListenerBundle bundle : this.bundles) {
				em.removeNativeEventListener(bundle.eventType, bundle.nativeListenerObject);
			}
		}

		void addNode(SceneNode node) {
			nodeCount++;
		}

		void removeNode(SceneNode node) {
			nodeCount--;
		}

		boolean canDispose() {
			return nodeCount == 0;
		}
	}

	private EventListenerInfo createMouseOverListener(final String eventType) {

		// A one-element array lets the anonymous listeners share mutable state. Each
		// EventListenerInfo gets its own.
		final SceneNode[] target = new SceneNode[1];
		final EventManager self = this;

		EventListenerInfo eli = new EventListenerInfo(this, eventType);

		// listen for mousemove event
		eli.bundles.add(new NativeListenerBundle("mousemove", addNativeEventListener("mousemove", new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				SceneNode hit = self.findHit(evt.clientX, evt.clientY);
				// Fires only when the hit moves to a different, non-null node; moving within one
				// node fires once.
				if (hit != null && hit != target[0]) {
					// The native event is relabelled for this dispatch and set back to mousemove
					// afterwards.
					evt.type = eventType;
					hit.dispatchEvent(evt);
					evt.type = "mousemove";
				}
				target[0] = hit;
			}
		})));

		// listen for mouseout event
		eli.bundles.add(new NativeListenerBundle("mouseout", addNativeEventListener("mouseout", new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				// Forgetting the target makes re-entering the same node fire mouseover again.
				target[0] = null;
			}
		})));

		return eli;
	}

	private EventListenerInfo createMouseOutListener(final String eventType) {

		final SceneNode[] target = new SceneNode[1];
		final EventManager self = this;

		EventListenerInfo eli = new EventListenerInfo(this, eventType);

		// listen for mousemove event
		// registered events: eventType='mouseout'
		// eventType: 'mouseout'
		// mousemove on nothing > mousemove on nothing: do nothing
		// mousemove on nothing > mousemove on shape: do nothing
		// mousemove on shape > mousemove on nothing: dispatch mouseout event
		// mousemove on nothing > mouseout via context menu: do nothing
		// mousemove on shape > mouseout via context menu: dispatch mouseout
		// event
		// mousemove on shape > mousemove on shape (shape changed): dispatch
		// mouseout event
		// mousemove on shape > mousemove on shape (shape n/a): dispatch mouse
		// out
		eli.bundles.add(new NativeListenerBundle("mousemove", addNativeEventListener("mousemove", new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				SceneNode hit = self.findHit(evt.clientX, evt.clientY);
				// The previous node gets mouseout when the hit changes, including when it changes
				// to nothing.
				if (target[0] != null && hit != target[0]) {
					evt.type = eventType;
					target[0].dispatchEvent(evt);
					evt.type = "mousemove";
				}
				target[0] = hit;
			}
		})));

		// register a native listener for mouseout
		// registered events: eventType = {'mouseout'|'mousemove'}
		// eventType: 'mouseout'
		// mouseout > mouseout via context menu (with mousemove): do nothing
		// mouseout > mouseout via context menu (without mousemove): do nothing
		// mouseout > mouseout with target shape: dispatch mouseout
		eli.bundles.add(new NativeListenerBundle("mouseout", addNativeEventListener("mouseout", new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				if (target[0] != null) {
					// The event already has type mouseout. Clearing the target stops the same node
					// from receiving it twice.
					target[0].dispatchEvent(evt);
					target[0] = null;
				}
			}
		})));

		return eli;
	}

	private EventListenerInfo createMouseEnterListener(final String eventType) {
		//
		// support the mouseenter event...
		// handle multiple shapes
		// case 1 => inner and outer overlaps completely
		// case 2 => inner only partially overlaps
		// case 3 => inner is a disjoint shape

		final SceneNode[] target = new SceneNode[1];
		final EventManager self = this;
		// Ordered from the root down to the current target; every entry is the parent of the next.
		final ArrayEx<SceneNode> ancestors = new ArrayEx<SceneNode>(); // ancestors hierarchy of  the target
		final EventListenerInfo eli = new EventListenerInfo(this, eventType);

		// listen for mousemove events
		eli.bundles.add(new NativeListenerBundle("mousemove", addNativeEventListener("mousemove", new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				SceneNode hit = self.findHit(evt.clientX, evt.clientY);
				if (hit != null) {
					//
					// check if different shape as compared to previous one
					if (hit != target[0]) {
						//
						// check if the new hit (new target node) is in the hierarchy of existing nodes
						int pos = ancestors.indexOf(hit);
						// A hit already in the chain means moving back out to an ancestor; that
						// fires no mouseenter, it only trims the chain.
						if (pos < 0) {
							//
							// Check if it's a child of an existing ancestor

							// dispatch the specified mouse enter event
							evt.type = eventType;
							boolean bubbles = evt.bubbles;
							// Bubbling is turned off so each node receives only its own
							// mouseenter. The flag is restored below.
							evt.bubbles = false;
							boolean isDescendant = false;

							// dispatch event from the hit up to the nearest known ancestor
							for(int i=ancestors.size()-1 ; i >= 0 ; i--){
								SceneNode ancestor = ancestors.get(i);
								if(isDescendant(ancestor, hit)){
									//
									// reduce length of ancestors to be up to the node we got a hit on
									ancestors.setLength(i+1);
									ArrayEx<SceneNode> tmp = new ArrayEx<SceneNode>();
									SceneNode node = hit;
									// Ends at the found ancestor, which itself gets no event.
									// isDescendant guarantees it lies above hit.
									do {
										tmp.add(node);
										node.dispatchEvent(evt);
									} while ((node = (SceneNode) node.getParentNode()) != ancestor);
									//
									// add to the ancestors, but ensure that they are in order as per registered event handlers
									for(int j=tmp.size()-1 ; j >= 0 ; j--){
										ancestors.add(tmp.get(j));
									}
									isDescendant = true;
									break;
								} 
							}
							//
							// no ancestors found or not within existing ancestors
							if(!isDescendant){
								// No known node contains the hit, so every node from the hit up to
								// the root gets mouseenter. Reversing restores root-first order.
								ancestors.clear();
								SceneNode node = hit;
								do {
									ancestors.add(node);
									node.dispatchEvent(evt);
								} while ((node = (SceneNode) node.getParentNode()) != null);
								ancestors.reverse();
							}
							evt.bubbles = bubbles;
							evt.type = "mousemove";

						} else {
							//
							// node already exists within ancestors, so remove entries from length
							ancestors.setLength(pos + 1);
						}
					}
				} else {
					//
					// no hit, so clear out everything
					if (target[0] != null) {
						// After moving onto nothing, the next hit starts a fresh chain.
						ancestors.clear();
					}
				}
				target[0] = hit;
			}
		})));

		// listen for mouseout events
		eli.bundles.add(new NativeListenerBundle("mouseout", addNativeEventListener("mouseout", new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				target[0] = null;
				ancestors.clear(); 
			}
		})));

		return eli;
	}
	
	/**
	 * Strict test: a node is not its own descendant.
	 */
	private static boolean isDescendant(SceneNode ancestor, SceneNode node){
		SceneNode current = node;
		while((current = (SceneNode) current.getParentNode()) != null){
			if(current == ancestor)
				return true;
		}
		return false;
	}

	private EventListenerInfo createMouseLeaveListener(final String eventType) {

		// case 1 => inner and outer overlaps completely
		// case 2 => inner only partially overlaps
		// case 3 => inner is a disjoint shape

		final SceneNode[] target = new SceneNode[1];
		final EventManager self = this;
		final ArrayEx<SceneNode> ancestors = new ArrayEx<SceneNode>();

		EventListenerInfo eli = new EventListenerInfo(this, eventType);

		// listen for mousemove event
		eli.bundles.add(new NativeListenerBundle("mousemove", addNativeEventListener("mousemove", new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				SceneNode hit = self.findHit(evt.clientX, evt.clientY);
				
				if (hit != target[0]) {
					// Coming from nothing, the chain is built without any mouseleave.
					if(target[0] == null){
						//
						// event on nothing, going against the flow
						ancestors.clear();
						SceneNode node = hit;
						do {
							ancestors.add(node);
						} while ((node = (SceneNode) node.getParentNode()) != null);
						ancestors.reverse();
					} else {
						int pos = ancestors.indexOf(hit);
						if (pos < 0) {
							//
							// dispatch the specified mouse leave event
							evt.type = eventType;
							boolean bubbles = evt.bubbles;
							evt.bubbles = false;
							boolean isDescendant = false;
							// dispatch event on immediate ancestor
							for(int i=ancestors.size()-1 ; i >= 0 ; i--){
								SceneNode ancestor = (SceneNode) ancestors.get(i);
								if(hit != null && isDescendant(ancestor, hit)){
									//
									// reduce length of ancestors to be up to the node we got a hit on
									ancestors.setLength(i+1);
									ArrayEx<SceneNode> tmp = new ArrayEx<SceneNode>();
									SceneNode node = hit;
									do{
										tmp.add(node);
									} while((node = (SceneNode)node.getParentNode()) != ancestor);
									//
									// add to the ancestors, but ensure that they are in order as per registered event handlers
									for(int j=tmp.size()-1 ; j >= 0 ; j--){
										ancestors.add(tmp.get(j));
									}
									isDescendant = true;
									break;
								} else {
									ancestor.dispatchEvent(evt);
								}
							}
							//
							// no ancestors found or not within existing ancestors
							if(!isDescendant && hit != null){
								SceneNode node = hit;
								do {
									ancestors.add(node);
								} while ((node = (SceneNode) node.getParentNode()) != null);
								ancestors.reverse();
							}
							evt.bubbles = bubbles;
							evt.type = "mousemove";
							
						} else {
							//
							// need to raise the mouseleave event for all the ancestors removed
							evt.type = eventType;
							boolean bubbles = evt.bubbles;
							evt.bubbles = false;
							// The hit is an ancestor at pos, so only the nodes below it leave,
							// deepest first.
							for(int i=ancestors.size()-1 ; i > pos ; i--){
								((SceneNode)ancestors.get(i)).dispatchEvent(evt);
							}
							evt.bubbles = bubbles;
							evt.type = "mousemove";
							ancestors.setLength(pos + 1);
						}
					}
					target[0] = hit;
				}
			}
		})));

		// register a native listener for mouseout
		eli.bundles.add(new NativeListenerBundle("mouseout", addNativeEventListener("mouseout", new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				// Leaving the surface sends mouseleave only to the current target, then resets the
				// tracking state.
				if (target[0] != null) {
					evt.type = eventType;
					target[0].dispatchEvent(evt);
					target[0] = null;
					ancestors.clear(); 
					evt.type = "mouseout";
				}
			}
		})));

		return eli;

	}

	/**
	 * The native event goes unchanged to the node found by findHit. When nothing is hit, it is
	 * dropped.
	 */
	private EventListenerInfo createSimpleEventListener(final String eventType) {

		final EventManager self = this;
		EventListenerInfo eli = new EventListenerInfo(this, eventType);
		NativeEventListener nel = new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				SceneNode hit = self.findHit(evt.clientX, evt.clientY);
				if (hit != null) {
					hit.dispatchEvent(evt);
				} 
			}
		};
		eli.bundles.add(new NativeListenerBundle(eli.eventType, addNativeEventListener(eli.eventType, nel)));
		return eli;
	}
	
	/**
	 * Keyboard events carry no position, so they always go to the renderer root.
	 */
	private EventListenerInfo createKeyboardEventListener(final String eventType) {

		final EventManager self = this;
		EventListenerInfo eli = new EventListenerInfo(this, eventType);
		NativeEventListener nel = new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				self.renderer.root.dispatchEvent(evt);
			}
		};
		eli.bundles.add(new NativeListenerBundle(eli.eventType, addNativeEventListener(eli.eventType, nel)));
		return eli;
	}

	/*
	 * Touch Event
	 * 
	 * Each touch (touchpoint) has its own touchstart and touchend, on potentially different nodes Each touch may also get touchmove/cancel, or those may be
	 * delivered in subsets for the changed touches Touch nodes must be retained from touchstart to touchend Can touches move across nodes?? Some may
	 * 
	 * 
	 * To support, touchstart/end/move/cancel the following procedure is used: 1. For touchstart, work out the node for the touches, create a registry of
	 * touch id - node 2. Attach a touchend listener, and remove the associated touch item from the registry when received 3. For touchmove/cancel events,
	 * dispatch them for the associated touch id
	 */
	private EventListenerInfo createTouchStartEventListener(final String eventType) {
		final EventManager self = this;
		EventListenerInfo eli = new EventListenerInfo(this, eventType);
		NativeEventListener nel = new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				// The whole event is dispatched once per changed touch that hits a node. Two
				// touches on one node dispatch it twice.
				for (Touch touch : ((TouchEvent) evt).changedTouches) {
					SceneNode hit = self.findHit(touch.clientX, touch.clientY);
					if (hit != null) {
						hit.dispatchEvent(evt);
					}
				}
			}
		};
		eli.bundles.add(new NativeListenerBundle(eli.eventType, addNativeEventListener(eli.eventType, nel)));
		return eli;
	}

	private EventListenerInfo createTouchEventListener(final String eventType) {
		final EventManager self = this;
		// Maps touch identifier to the node hit at touchstart, so move, end and cancel reach that
		// node even after the touch leaves it. Each event type keeps its own map.
		final OMap<String, SceneNode> touchPoints = new OMap<String, SceneNode>();
		EventListenerInfo eli = new EventListenerInfo(this, eventType);

		//
		// touch move/cancel support
		NativeEventListener dispatchListener = new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				for (Touch touch : ((TouchEvent) evt).changedTouches) {
					// Touches that started on nothing, or before this type was registered, are
					// skipped.
					SceneNode node = touchPoints.get(touch.identifier);
					if (node != null) {
						node.dispatchEvent(evt);
					}
				}
			}
		};
		// This is added before clearListener. Where listeners run in the order added, touchend and
		// touchcancel are dispatched before their entries are removed.
		eli.bundles.add(new NativeListenerBundle(eli.eventType, addNativeEventListener(eli.eventType, dispatchListener)));

		//
		// touch start support
		NativeEventListener startListener = new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				for (Touch touch : ((TouchEvent) evt).changedTouches) {
					SceneNode hit = self.findHit(touch.clientX, touch.clientY);
					if (hit != null) {
						touchPoints.put(touch.identifier, hit);
					}
				}
			}
		};
		eli.bundles.add(new NativeListenerBundle("touchstart", addNativeEventListener("touchstart", startListener)));

		//
		// touch end/cancel support
		NativeEventListener clearListener = new NativeEventListener() {
			@Override
			public void onEvent(UIEvent evt) {
				for (Touch touch : ((TouchEvent) evt).changedTouches) {
					touchPoints.remove(touch.identifier);
				}
			}
		};
		eli.bundles.add(new NativeListenerBundle("touchend", addNativeEventListener("touchend", clearListener)));
		eli.bundles.add(new NativeListenerBundle("touchcancel", addNativeEventListener("touchcancel", clearListener)));
		return eli;
	}

	/*
	 * Try to find the first hit node in the scene graph @return the node, or null if no hit
	 */
	private SceneNode findHit(double x, double y) {
		SceneNode root = renderer.root;
		// Converts client coordinates to coordinates relative to the owner. Example: client (150,
		// 80) with rect left 100, top 50 gives (50, 30).
		NodeRect rect = root.getOwner().getBoundingClientRect();
		return root.intersection(x - rect.left, y - rect.top);
	}

	/**
	 * Add the specified native listener to the specified dom type
	 * 
	 * @param type
	 *            - the type of dom event
	 * @param listener
	 *            - the callback to call when event dispatched
	 * @return - an internal native object representing the listener, this
	 *         object will be subsequently passed to removeNativeEventListener
	 */
	protected abstract Object addNativeEventListener(String type, NativeEventListener listener);

	/**
	 * Remove the specified native listener from the specified dom type
	 * 
	 * @param type
	 *            - the type of the event
	 * @param nativeListener
	 *            - the same object returned by a prior call to
	 *            addNativeEventListener
	 */
	protected abstract void removeNativeEventListener(String type, Object nativeListener);
}
