package com.ibm.vida.rave.core.layout.force;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.behavior.Behavior;
import com.ibm.vida.rave.core.behavior.Drag;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Dispatcher;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.QuadTree;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.math.Random;
import com.ibm.vida.rave.core.nativeImpl.event.EventTracker;
import com.ibm.vida.rave.core.nativeImpl.timer.Timer;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * Computes positions, for a list of nodes and edges, for a simple force-directed layout algorithm
 * using a {@link QuadTree} to efficiently compute node-node interactions.
 * <p>
 * Calling <code>nodes(nodes).links(links).start()</code> will populate nodes and edges with data to
 * reflect their positions.
 * <p>
 * If you want to add or remove nodes during force application, you will need to call start() again.
 */
public final class Force {
	private Dim msize = new Dim(1d,1d);
	private double malpha = 0.0d;
	private double mfriction = 0.9d;
	/** Either Number or ValueFunction[Number]. Use linkDistance() and linkDistance(Object) access */
	private Object mlinkDistance = 20;
	/** Either Number or ValueFunction[Number]. Use linkStrength() and linkStrength(Object) access */
	private Object mlinkStrength = 1;
	/** Either Number or ValueFunction[Number]. Use charge() and charge(Object) access */
	private Object mcharge = -30;
	private double mgravity = 0.1d;
	private Drag mdrag;

	/*
	 * Optimize the accuracy/speed tradeoff of computing the charge for each node by the following
	 * factor called "theta".
	 */
	private double chargeDistance2 = Double.POSITIVE_INFINITY;
	/**
	 * Stored squared so that repulse can compare against squared distances without a square root.
	 */
	private double theta2 = 0.8d * 0.8d;
	
	private List<ForceNode> mnodes = new ArrayEx<>();
	private ForceLink[] mlinks = new ForceLink[0];
	
	private double[] distances;
	private double[] strengths;
	private double[] charges;
	
	private final Dispatcher<EventObject> event = Dispatcher.create("start", "tick", "end");
	/**
	 * Built once; every tick rebuilds the tree from the current node positions.
	 */
	private final QuadTree<ForceNode> quadTree = new QuadTree<ForceNode>().x(fx).y(fy);
	/** The timer event currently driving the ticks */
	private TimerEvent mtimer;

	public Force() {
		final Force self = this;
		
		this.drag = new ForceDrag() {
			// With no arguments returns the drag behavior, otherwise applies it to the given selector
			public Object run(Selector s, Object... args) {
				if (args == null || args.length == 0) {
					return drag();
				}
				drag((Selector)args[0]);
				return null;
			}
			@Override public Drag drag() {
				self.createDrag();
				return self.mdrag;
			}
			@Override public void drag(Selector s) {
				self.createDrag();
				// The mouseover and mouseout handlers set and clear the hover bit, so a node under
				// the pointer holds still.
				s.on("mouseover.force", mouseover)
					.on("mouseout.force", mouseout)
					.call(self.mdrag);
			}
		};
		this.dragmove = new RunFunction<SceneNode>() {
			public Object run(SceneNode p, Object... args) {
				ForceNode d = (ForceNode)args[0];
				// Writes the previous position. tick copies px and py into x and y for fixed
				// nodes, so the dragged node follows the pointer.
				d.px = ((Drag.EventObject) EventTracker.INSTANCE.get()).x;
				d.py = ((Drag.EventObject) EventTracker.INSTANCE.get()).y;
				// Restarts cooling at 0.1 so the rest of the graph reacts to the drag.
				self.resume();
			    return null;
			}
		};
	}

	/**
	 * @param node The node the charge forces are applied to
	 * @return a visitor returning true to stop visiting nodes under the current quad
	 */
	private QuadTree.Visitor<ForceNode> repulse(final @SwiftWeak ForceNode node) {
		final Force self = this;
		return new QuadTree.Visitor<ForceNode>() {
			public boolean visit(QuadTree.QTNode<ForceNode> quad, double x1, double y1, double x2, double y2) {
				final ForceNode n = node;
				QuadNodeData fn = (QuadNodeData) quad.data;
				// Skips the quad that holds the node itself.
				if (quad.point != n) {
					double dx = fn.cx - n.x;
					double dy = fn.cy - n.y;
					double dw = x2 - x1;
					double dn = dx * dx + dy* dy;
					
					/* Barnes-Hut (aka Theta method):
					 * If the centroid of the quad node is sufficiently far away apply a total force of
					 * 'charge' (stored in the node) distributed to the center-of-mass, instead of applying
					 * node-to-node force measurements between this node and 1 node at a time between the
					 * nodes in the quad.
					 */
					if (dw * dw / self.theta2 < dn) {
						// The quad is far enough away when its width is under theta times the
						// distance. Its whole charge then acts from its centroid, and returning
						// true skips its children.
						if (dn < self.chargeDistance2) {
							final double k = fn.charge / dn;
							// Moving px rather than x changes the velocity term x − px used in the
							// position update.
							n.px -= dx * k;
							n.py -= dy * k;
						}
						return true;
					}

					// Too close to approximate, so only the quad's own point pushes. Coincident
					// points (dn of 0) are skipped to avoid dividing by zero.
					if (quad.point != null && dn != 0 && dn < self.chargeDistance2) {
						final double k = fn.pointCharge / dn;
						n.px -= dx * k;
						n.py -= dy * k;
					}
				}
				// A quad with no charge cannot push, so its children are not visited.
				return fn.charge == 0.0d;
			}
		};
	}
	
	/** Return true to stop iterating */
	public boolean tick() {
		// alpha cools by 1% per tick. From the 0.1 set by resume it falls below 0.005 after 299
		// ticks; end then fires and returning true stops the timer.
		if ((malpha *= 0.99d) < 0.005d) {
			malpha = 0.0d;
			final EventObject eo = new EventObject("end", 0);
			event.get(eo.type).fire(eo, eo);
			return true;
		}

		final int n = mnodes.size();
		final int m = mlinks.length;
		ForceLink ol;
		ForceNode on;
		int i;

		// Compute all link forces
		for (i = 0; i < m; ++i) {
			ol = mlinks[i];
			final ForceNode s = ol.source;
			final ForceNode t = ol.target;
			double x = t.x - s.x;
			double y = t.y - s.y;
			double l;
			if ((l = x * x + y * y) != 0.) {
				// l becomes the correction factor: length 30, distance 20, strength 1 and alpha
				// 0.1 give 0.1·10/30, so the ends move 1 unit in total along the link.
				l = malpha * strengths[i] * ((l = Math.sqrt(l)) - distances[i]) / l;
				x *= l;
				y *= l;
				double k;
				// The move is split by degree, and the end with fewer links moves more. With
				// source weight 3 and target weight 1, the target takes 3/4.
				t.x -= x * (k = (double) s.weight / (t.weight + s.weight));
				t.y -= y * k;
				s.x += x * (k = 1 - k);
				s.y += y * k;
			}
		}

		// Gravity force
		double k;
		if ((k = malpha * mgravity) != 0) {
			final double x = msize.getWidth() / 2;
			final double y = msize.getHeight() / 2;
			i = -1;
			if (k != 0) {
				while (++i < n) {
					on = mnodes.get(i);
					// Pulls each node the fraction k of the way toward the centre of the layout
					// area.
					on.x += (x - on.x) * k;
					on.y += (y - on.y) * k;
				}
			}
		}

		// Compute charge for each node
		if (ObjectConverter.toBoolean(mcharge)) {
			final QuadTree.RootQTNode<ForceNode> q;
			// The tree is built from positions after the link and gravity moves; forceAccumulate
			// scales the charges by alpha.
			forceAccumulate(q = quadTree.size(null).quadtree(mnodes), malpha, charges);
			i = -1;
			while (++i < n) {
				// Fixed nodes still push others but are not pushed themselves.
				if ((on = mnodes.get(i)).fixed <= 0) {
					q.visit(repulse(on));
				}
			}
		}
		
		// Recompute position
		i = -1;
		while (++i < n) {
			on = mnodes.get(i);
			// Any set bit counts as fixed, the drag and hover bits included; such nodes are pinned
			// to px and py.
			if (on.fixed > 0) {
				on.x = on.px;
				on.y = on.py;
				continue;
			}
			// Verlet step: x gains (x − px)·friction and px becomes the old x. With px 10, x 12
			// and friction 0.9, x becomes 13.8 and px 12.
			on.x -= (on.px - (on.px = on.x)) * mfriction;
			on.y -= (on.py - (on.py = on.y)) * mfriction;
		}

		// Dispatch tick
		final EventObject eo = new EventObject("tick", malpha);
		event.get(eo.type).fire(eo, eo);	
		return false;
	}
	
	/** Returns the nodes currently in the force layout as an array. */
	public ForceNode[] nodes() {
		return mnodes.toArray(new ForceNode[0]);
	}
	
	/** Specify the list of nodes for layout. */
	public Force nodes(List<ForceNode> nodes) {
		mnodes = nodes;
		return this;
	}

	/** Returns the links in the force layout. */
	public ForceLink[] links() {
		return mlinks;
	}
	
	/** Specify the links between the nodes. */
	public Force links(ForceLink[] l) {
		mlinks = l;
		return this;
	}
	
	/** Returns the size of the layout area. */
	public Dim size() {
		return msize;
	}
	
	/** 
	 * <p>Supply the outer bounds of the drawing area over which to space
	 * nodes. This value is also used to place the start positions of any
	 * unassigned nodes.</p>
	 * 
	 * <p>Default setting is [1,1]</p>
	 */
	public Force size(Dim s) {
		msize = s;
		return this;
	}

	/** Same as linkDistance(). */
	public Object distance() {
		return linkDistance();
	}

	/** Same as linkDistance(Object). */
	@SwiftMethodOverload(skipOverloads="Bool")
	public Force distance(Object d) {
		return linkDistance(d);
	}

	/** Returns either a Number or ValueFunction of 'distance'. See 'linkDistance(Object)' */
	public Object linkDistance() {
		return mlinkDistance;
	}

	/**
	 * Specify the target distance between connected nodes, either as a number or as a
	 * ValueFunction evaluated for each link.
	 * @param x Either a number or a ValueFunction
	 */
	@SwiftMethodOverload(skipOverloads="Bool")
	public Force linkDistance(Object x) {
		mlinkDistance = x instanceof ValueFunction ? x : ObjectConverter.toDouble(x);
		return this;
	}

	/** Returns either a Number or ValueFunction for getting strength of links. See linkStrength(Object) */
	public Object linkStrength() {
		return mlinkStrength;
	}
	
	/**
	 * Specify the strength of the links, either as a number or as a ValueFunction evaluated
	 * for each link.
	 * @param x Either a number or a ValueFunction
	 */
	@SwiftMethodOverload(skipOverloads="Bool")
	public Force linkStrength(Object x) {
		mlinkStrength = x instanceof ValueFunction ? x : ObjectConverter.toDouble(x);
		return this;
	}

	/** Returns friction, the damping factor applied to node velocities */
	public double friction() {
		return mfriction;
	}
	
	/**
	 * Specify the dampening factor for the algorithm between 0.0 and 1.0.
	 */
	@SwiftMethodOverload(skipOverloads="Bool")
	public Force friction(Object f) {
		mfriction = ObjectConverter.toDouble(f);
		return this;
	}

	/** Returns either a Number or a ValueFunction which will be used to compute the charge of each node. */
	public Object charge() {
		return mcharge;
	}
	
	/**
	 * Specify the charge to be applied to each node during force layout, either as a number
	 * or as a ValueFunction evaluated for each node. Negative charges push nodes apart.
	 */
	@SwiftMethodOverload(skipOverloads="Bool")
	public Force charge(Object x) {
		mcharge = x instanceof ValueFunction ? x : ObjectConverter.toDouble(x);
		return this;
	}
	
	/** Returns the charge distance */
	public double chargeDistance() {
		return Math.sqrt(chargeDistance2);
	}
	
	/**
	 * Specify the maximum distance over which the charge creates node repulsion.
	 */
	public Force chargeDistance(double x) {
		chargeDistance2 = x * x;
		return this;
	}
	
	/** Returns the gravity */
	public double gravity() {
		return mgravity;
	}
	
	/**
	 * Specify the strength of gravity pulling nodes toward the center of the layout area.
	 */
	@SwiftMethodOverload(skipOverloads="Bool")
	public Force gravity(Object g) {
		mgravity = ObjectConverter.toDouble(g);
		return this;
	}
	
	/**
	 * Returns the Barnes-Hut accuracy (sqrt of theta2).
	 * 
	 * In general, the higher the value of ‘theta’ the faster ticks will be but the less accurate;
	 * the lower ‘theta’ the more accurate but the slower ticks will be.
	 */
	public double theta() {
		return Math.sqrt(theta2);
	}

	/**
	 * Specify the Barnes-Hut accuracy.
	 * In general, the higher the value of ‘theta’ the faster ticks will be but the less accurate;
	 * the lower ‘theta’ the more accurate but the slower ticks will be.
	 * 
	 * Note: this takes the non-squared value, but the squared value is stored internally.
	 */
	@SwiftMethodOverload(skipOverloads="Bool")
	public Force theta(Object x) {
		double xx = ObjectConverter.toDouble(x);
		theta2 = xx * xx;
		return this;
	}

	/** Returns the current alpha (cooling parameter) of the simulation */
	public double alpha() {
		return malpha;
	}
	
	/** Sets alpha; going from zero to a positive value fires "start" and schedules the ticks. */
	public Force alpha(double x) {
		// While running, only the value changes. A value of 0 or less leaves alpha at 0, so the
		// next tick ends the run.
		if (malpha != 0d) {
			if (x > 0) {
				malpha = x;
			} else {
				malpha = 0d;
			}
		} else if (x > 0) {
			malpha = x;
			final EventObject eo = new EventObject("start", x);
            event.get(eo.type).fire(eo, eo);
			final Force force = this;
            // A timer from an earlier start sees it is no longer current and returns true to stop,
            // so only the newest timer ticks.
            mtimer = new TimerEvent() {
				public boolean run(double elapsed) {
					return force.mtimer != this || force.tick();
				}
			};
            Timer.INSTANCE.addEvent(mtimer);
		}

		return this;
	}
	
	/**
	 * Initializes nodes and links and starts the simulation. Call again after setting
	 * nodes or links.
	 */
	public Force start() {
		final int n = mnodes.size();
		final int m = mlinks.length;
		final double w = msize.getWidth();
		final double h = msize.getHeight();
		ForceNode node;
		
		// Reset index and weight of every node
		for (int i = 0; i < n; i++) {
			node = mnodes.get(i);
			// index is the node's slot in charges; weight counts its links and is rebuilt below.
			node.index = i;
			node.weight = 0;
		}
		
		ForceLink link;
		Object
			source,
			target;
		
		// Allow input files to specify the [source, target] nodes either as object, or the numeric index into another array.
		for (int i = 0; i < m; i++) {
			link = mlinks[i];
			source = link.source;
			target = link.target;
			// A numeric end is an index into nodes and is replaced by that node.
			if (Lang.isNumber(source)) {
				link.source = mnodes.get(ObjectConverter.toInt(source));
			}
			if (Lang.isNumber(target)) {
				link.target = mnodes.get(ObjectConverter.toInt(target));
			}
			
			link.source.weight ++;
			link.target.weight ++;
		}

		for (int i = 0; i < n; ++i) {
			node = mnodes.get(i);

			//										If the node is already initialized use its initial position...
			if (ObjectConverter.isNaN(node.x)) node.x = position(true, w, i);
			if (ObjectConverter.isNaN(node.y)) node.y = position(false, h, i);
			if (ObjectConverter.isNaN(node.px)) node.px = node.x;
			if (ObjectConverter.isNaN(node.py)) node.py = node.y;
		}

		distances = new double[m];
		if (mlinkDistance instanceof ValueFunction) {
			for (int i = 0; i < m; i++) {
				distances[i] = ObjectConverter.toDouble(((ValueFunction)mlinkDistance).getValue(this, mlinks[i], i, -1));
			}
		} else {
			for (int i = 0; i < m; i++) {
				// The setter already stored a Double for a non-function distance.
				distances[i] = ObjectConverter.asDouble(mlinkDistance);
			}
		}
		strengths = new double[m];
		if (mlinkStrength instanceof ValueFunction) {
			for (int i = 0; i < m; i++) {
				strengths[i] = ObjectConverter.toDouble(((ValueFunction)mlinkStrength).getValue(this, mlinks[i], i, -1));
			}
		} else {
			for (int i = 0; i < m; i++) {
				strengths[i] = ObjectConverter.asDouble(mlinkStrength);
			}
		}
		charges = new double[n];
		if (mcharge instanceof ValueFunction) {
			for (int i = 0; i < n; i++) {
				charges[i] = ObjectConverter.toDouble(((ValueFunction)mcharge).getValue(this, mnodes.get(i), i, -1));
			}
		} else {
			for (int i = 0; i < n; i++) {
				// The cast covers both the Integer default and the Double the setter stores.
				charges[i] = ((Number)mcharge).doubleValue();
			}
		}

		return resume();
	}
	
	private double position(boolean xdim, double size, final int i) {
		// Random placement within [0, size)
		return Random.INSTANCE.randomizer().randomize() * size;
	}
	
	public Force resume() {
		return alpha(0.1d);
	}
	
	public Force stop() {
		return alpha(0.0d);
	}

	/**
	 * Post-order pass. Each quad gets the total alpha-scaled charge of its points and their
	 * charge-weighted centroid.
	 */
	private static void forceAccumulate(final QuadTree.QTNode<ForceNode> quad, double alpha, final double[] charges) {
		double cx = 0d;
		double cy = 0d;
		
		// Zero out the build information.
		final QuadNodeData fn = new QuadNodeData();
		quad.data = fn;
		fn.charge = 0d;
		
		// Accumulate charge and center of charge from the child quads
		if (!quad.leaf) {
			final QuadTree.QTNode<ForceNode>[] nodes = quad.nodes;
            double n = nodes.length;
            int i = -1;
			while (++i < n) {
				QuadTree.QTNode<ForceNode> c = nodes[i];
				if (c == null) { continue; }
				forceAccumulate(c, alpha, charges);
				final QuadNodeData cfn = (QuadNodeData) c.data;
				fn.charge += cfn.charge;
				cx += cfn.charge * cfn.cx;
				cy += cfn.charge * cfn.cy;
			}
		}
		
		if (quad.point != null) {
			final ForceNode n = quad.point;

			// Jitter points held by internal quads slightly to separate coincident nodes.
			if (!quad.leaf) {
				// Jitter is applied only to points held by internal quads, which are the points
				// that share space with others.
				n.x += Random.INSTANCE.randomizer().randomize() - 0.5d;
				n.y += Random.INSTANCE.randomizer().randomize() - 0.5d;
			}
			
			final double k = alpha * charges[n.index];
			final double charge = fn.charge;
            // Kept apart so that repulse can apply just this point's charge when the quad is too
            // close to approximate.
            fn.pointCharge = k;
            fn.charge = charge + k;
            cx += k * n.x;
            cy += k * n.y;
		}

		// With a total charge of 0 the centroid is NaN; repulse then stops at that quad.
		fn.cx = cx / fn.charge;
        fn.cy = cy / fn.charge;
	}

	public RunFunction<? super EventObject> on(String type) {
		return event.on(type);
	}

	public Force on(String type, RunFunction<EventObject> listener) {
		event.on(type, listener);
		return this;
	}
	
	public static interface ForceDrag extends RunFunction<Selector> {
		/** Applies the force drag behavior to the given selector */
		public void drag(Selector s);
		
		/** Get the force drag object */
		public Drag drag();
	}
	
	private void createDrag() {
		if (mdrag == null) {
			// Created once and shared. The origin starts each drag at the node's current position.
			mdrag = Behavior.INSTANCE.drag()
				.origin(identity)
				.on("dragstart.force", dragstart)
				.on("drag.force", dragmove)
				.on("dragend.force", dragend);
		}
	}
	
	public static final class EventObject {
		public final String type;
		public final double alpha;
		EventObject(final String t, double a) {
			type = t;
			alpha = a;
		}
	}
	
	/** Charge data attached to each quad tree node */
	private static final class QuadNodeData {
		double cx;
		double cy;
		double charge;
		double pointCharge;
	}
	
	private static final ValueFunction<Object, Drag.Origin> identity =
			new ValueFunction<Object, Drag.Origin>() {
			public Drag.Origin getValue(Object p, Object d, int i, int g) {
				Drag.Origin o = new Drag.Origin();
				o.x = ((ForceNode)d).x;
				o.y = ((ForceNode)d).y;
				return o;
		}
	};
	
	public final ForceDrag drag;
	private final RunFunction<SceneNode> dragmove;
	private static final RunFunction<SceneNode> dragstart = new RunFunction<SceneNode>() {
		public Object run(SceneNode p, Object... a) {
			ForceNode d = (ForceNode)a[0];
			// Bit 2 marks dragging and bit 4 hovering. Other bits are left alone, so a node fixed
			// by the caller stays fixed after a drag.
			d.fixed |= 2; // set the drag bit
			return null;
		}
	};
	private static final RunFunction<SceneNode> dragend = new RunFunction<SceneNode>() {
		public Object run(SceneNode p, Object... a) {
			ForceNode d = (ForceNode)a[0];
			// ~6 clears bits 2 and 4 together.
			d.fixed &= ~6; // Unset the drag and hover bits
			return null;
		}
	};
	
	private static final SelectorEventListener<?> mouseover = new SelectorEventListener<Event>() {
		public void onEvent(SceneNode context, Object data, int i, int g, Event event) {
			final ForceNode d = (ForceNode)data;
			d.fixed |= 4; // Set the bit
			// Holds the node still, because tick pins fixed nodes to px and py.
			d.px = d.x;
			d.py = d.y;
		}
	};

	private static final SelectorEventListener<?> mouseout = new SelectorEventListener<Event>() {
		public void onEvent(SceneNode context, Object data, int i, int g, Event event) {
			final ForceNode d = (ForceNode)data;
			d.fixed &= ~4; // Unset the bit
		}
	};

	private static final QuadTree.ValueFunction<ForceNode> fx = new QuadTree.ValueFunction<ForceNode>() {
		public double getValue(ForceNode data, int index) {
			return data.x;
		}
	};

	private static final QuadTree.ValueFunction<ForceNode> fy = new QuadTree.ValueFunction<ForceNode>() {
		public double getValue(ForceNode data, int index) {
			return data.y;
		}
	};
}
