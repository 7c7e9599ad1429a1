/*
 * Turns a root node into a flat pre-order node list while linking parents, depths and children
 * through a pluggable children function, then optionally sorts siblings and sums leaf values into
 * their ancestors. The three function fields hold the configuration and are read on every create
 * call. Fluent setters return the concrete subtype S so calls can be chained. getValue lets the
 * hierarchy serve as a selector value function, and links turns a node list into parent-child
 * pairs.
 */
package com.ibm.vida.rave.core.layout.hierarchy;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Comparator;

import java.util.List;

public abstract class HierarchyBase<T extends HierarchyNode<T>, S extends HierarchyBase<T,S>> implements ValueFunction<Object, Object[]> {

	/**
	 * Returns a node's children, or null or an empty list for a leaf; create passes the node's
	 * depth as i, not a sibling index.
	 */
	@FunctionClass(value = "get", contextInvocation = true)
    @SwiftClosure("get")
	public interface GetNodeChildren<T extends HierarchyNode<T>, S extends HierarchyBase<T,S>> {
		public ArrayEx<T> get(S data, T d, int i);
	}

	/**
	 * Supplies a leaf's raw value; create converts it to double and stores NaN as 0, again passing
	 * the node's depth as i.
	 */
	@FunctionClass(value = "get", contextInvocation = true)
    @SwiftClosure("get")
	public interface GetNodeValue<T extends HierarchyNode<T>, S extends HierarchyBase<T,S>> {
		public Object get(S context, T d, int i);
	}

	@Override
	@SwiftMethodOverload(skip=true)
	public Object[] getValue(Object context, Object data, int index, int groupIndex) {
		return this.create((T)data).toArray();
	}

	private final GetNodeChildren<T,S> defaultChildrenFunction = new GetNodeChildren<T, S>() {
		public ArrayEx<T> get(S data, T d, int i) {
			return d.children;
		};
	};

	private final GetNodeValue<T,S> defaultNodeValueFunction = new GetNodeValue<T,S>() {
		public Object get(S context, T d, int i) {
			return d.value;
		};
	};

	/**
	 * Descending by value, since b is compared to a first; for example, values 2 and 5 sort as 5,
	 * 2.
	 */
	private final Comparator<T> defaultSortFunction = new Comparator<T>() {
		public int compare(T a, T b) {
			return Double.compare(b.value, a.value);
        }
	};

	protected GetNodeValue<T,S> nodeValueFunction = defaultNodeValueFunction;
	protected GetNodeChildren<T, S> childrenFunction = defaultChildrenFunction;
    protected Comparator<T> sortFunction = defaultSortFunction;

    @SwiftWeak
    public final HierarchyBase<T,S> nodes = this;

	@SuppressWarnings("unchecked")
	public ArrayEx<T> create(T stackNode) {
		ArrayEx<T> stack = new ArrayEx<T>();
		T root;
		ArrayEx<T> childs;
		ArrayEx<T> nodes = new ArrayEx<T>();
		T child;
		int n;

		stackNode.depth = 0;
		stack.add(stackNode);

		// Depth-first walk over an explicit stack that stops when pop yields null; appending each
		// node as it is popped gives pre-order.
		while ((root = stack.pop()) != null) {
			nodes.add(root);

			if ((childs = childrenFunction.get((S)this, root, root.depth)) != null && (n = childs.size()) > 0) {

				// Children are pushed last to first so the first child is popped, and listed,
				// next.
				while (--n >= 0) {
					stack.add(child = childs.get(n));
					child.parent = root;
					child.depth = root.depth + 1;
				}

				// Internal nodes start at 0 so the post-order pass below can sum their leaves into
				// them.
				if (nodeValueFunction != null) { root.value = 0.0f; }
				root.children = childs;
                
			} else {
				if (nodeValueFunction != null) {
                    double valueVal = ObjectConverter.toDouble(nodeValueFunction.get((S)this, root, root.depth));
                    // A NaN leaf is stored as 0, so one bad value cannot turn every ancestor's sum
                    // into NaN.
                    if(Double.isNaN(valueVal)) {
                        valueVal = 0.0f;
                    }
					root.value = valueVal;
                }
				root.children = Lang.<ArrayEx<T>>undefined();
			}
		}

		// Post-order pass: each node's children are sorted, then its value, already complete
		// because its children were visited first, is added to its parent; leaves 2 and 3 leave
		// their reset parent at 5. The returned list was filled before this sorting, so its order
		// follows the children function's order.
		if (this.sortFunction != null || this.nodeValueFunction != null) {
            final HierarchyBase<T,S> self = this;
            HierarchyUtil.visitAfter(stackNode, new HierarchyUtil.Visitor<T>() {
                @Override
                public void visit(T node) {
                    ArrayEx<T> childs;
                    T parent;
    
                    if (self.sortFunction != null && (childs = node.children) != null) {
                        childs.sort(self.sortFunction);
                    }
    
                    if (self.nodeValueFunction != null && (parent = node.parent) != null) {
                        parent.value += node.value;
                    }
                }
            });
            
		}

		return nodes;
	}

	@SuppressWarnings("unchecked")
    public S sort(Comparator<T> func) {
        sortFunction = func;
		return (S)this;
	}

	public Comparator<T> sort() {
		return this.sortFunction;
	}

	@SuppressWarnings("unchecked")
    public S children(GetNodeChildren<T, S> func) {
        childrenFunction = func;
		return (S)this;
	}

	public GetNodeChildren<T, S> children() {
		return this.childrenFunction;
	}

	@SuppressWarnings("unchecked")
	public S value(GetNodeValue<T,S> func) {
        nodeValueFunction = func;
		return (S)this;
	}

	public GetNodeValue<T,S> value() {
		return this.nodeValueFunction;
	}

	/**
	 * Produces one link per child of each node in the list.
	 */
	public List<HierarchyLink<T>> links(List<T> nodes) {
		return HierarchyUtil.links(nodes);
	}

}
