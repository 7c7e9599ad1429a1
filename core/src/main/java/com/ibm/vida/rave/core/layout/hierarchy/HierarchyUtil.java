/*
 * Static helpers over HierarchyNode trees: building one from JSON, re-summing values after leaf
 * data change, stack-based pre-order and post-order traversal, and listing parent-to-child links.
 * The traversals follow the children field directly and call the visitor once per reachable node;
 * HierarchyBase.create and Tree rely on them for sorting, summing and layout passes. Nothing here
 * sets parent or depth, so revalue needs a tree that create has already linked.
 */
package com.ibm.vida.rave.core.layout.hierarchy;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.ArrayList;
import java.util.List;

public final class HierarchyUtil {

    @SwiftClosure("createNode")
    @FunctionClass("createNode")
    public static interface HierarchyNodeFactory<T extends HierarchyNode<T>> {
        public T createNode();
    }

    public static <T extends HierarchyNode<T>> T fromJSON(JSONObject root, 
            HierarchyNodeFactory<T> factory) {
        return fromJSON(root, "value","children",factory);
    }
    @SuppressWarnings("unchecked")
    public static <T extends HierarchyNode<T>> T fromJSON(JSONObject root, String valueKey, String childrenKey,
            HierarchyNodeFactory<T> factory) {
        // Each JSON object becomes one node whose data is that object. Only a JSONArray under
        // childrenKey yields children, and entries in it that are not objects are skipped. Leaves
        // keep whatever children the factory gave them, and recursion depth equals tree depth.
        T node = factory.createNode();

        node.data = root;
        node.value = ObjectConverter.toDouble(root.get(valueKey));

        Object childrenObj = root.get(childrenKey);
        if(childrenObj instanceof JSONArray) {
            JSONArray children = (JSONArray) childrenObj;
            ArrayEx<T> childNodes = new ArrayEx<T>();
            for(Object child : children) {
                if(child instanceof JSONObject) {
                    childNodes.add(fromJSON((JSONObject)child, valueKey, childrenKey, factory));
                }
            }
            node.children = childNodes;
        }

        return node;
    }

    public static <T extends HierarchyNode<T>, S extends HierarchyBase<T,S>> T revalue(final T root, final S hierarchy) {
        // Does nothing unless a value function is set; nodes with non-null children count as
        // internal.
        if (hierarchy.value() != null) {
            // Pre-order pass zeroes the internal totals first, so the post-order pass can add into
            // them from scratch.
            visitBefore(root, new Visitor<T>() { public void visit(T node) { if (node.children != null) { node.value = 0.0f; } } });
            visitAfter(root, new Visitor<T>() {
                public void visit(T node) {
                    T parent;
                    // Leaves are re-read from the value function with depth as the index, and
                    // every node then adds its total to its parent, children before parents.
                    if (node.children == null) { node.value = ObjectConverter.toDouble(hierarchy.value().get(hierarchy, node, node.depth)); }
                    if ((parent = node.parent) != null) { parent.value += node.value; }
                }
            });
        }
        return root;
    }

    @SwiftClosure("visit")
    public static interface Visitor<T extends HierarchyNode<T>> {
        public void visit(T node);
    }

    /**
     * Pre-order: children are pushed last to first so siblings are visited left to right, each
     * parent before its descendants.
     */
    public static <T extends HierarchyNode<T>> void visitBefore(T node, Visitor<T> callback) {
        T _node = node;
        ArrayEx<T> nodes = new ArrayEx<T>();
        int n;
        List<T> children;
        nodes.add(_node);
        while ((_node = nodes.pop()) != null) {
            callback.visit(_node);
            if ((children = _node.children) != null && (n = children.size()) > 0) {
                while (--n >= 0) {
                    nodes.push(children.get(n));
                }
            }
        }
    }

    /**
     * Post-order without recursion. The first loop records nodes in nodes2 in reverse post-order,
     * pushing children left to right so the last child is expanded first, and popping nodes2 then
     * yields children before parents. For root R with children A and B, nodes2 gets R, B, A and
     * the visits run A, B, R.
     */
    public static <T extends HierarchyNode<T>> void visitAfter(T node, Visitor<T> callback) {
        T _node = node;
        ArrayEx<T> nodes = new ArrayEx<T>();
        ArrayEx<T> nodes2 = new ArrayEx<T>();
        List<T> children;
        int n;
        nodes.add(_node);
        while ((_node = nodes.pop()) != null) {
            nodes2.push(_node);
            if ((children = _node.children) != null && (n = children.size()) > 0) {
                for (int i = -1; ++i < n;) {
                    nodes.push(children.get(i));
                }
            }
        }
        while ((_node = nodes2.pop()) != null) {
            callback.visit(_node);
        }
    }

    /**
     * Null entries and childless nodes are skipped, and links come out last child first, so
     * children A and B give the link to B before the link to A.
     */
    static <T extends HierarchyNode<T>> List<HierarchyLink<T>> links(List<T> nodes) {
        List<HierarchyLink<T>> links = new ArrayList<HierarchyLink<T>>();
        int num_nodes = nodes.size();
        T node;
        for (int z=0; z < num_nodes; z++) {
            if ((node = nodes.get(z)) != null && node.children != null) {
                int num_children = node.children.size();
                while (--num_children >= 0) {
                    HierarchyLink<T> link = new HierarchyLink<T>();
                    link.source = node;
                    link.target = node.children.get(num_children);
                    links.add(link);
                }
            }
        }
        return links;
    }
}
