package com.ibm.vida.rave.library.framework.internal;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

/**
 * Builds the tree of layout nodes (pack, treemap...) of hierarchical or tabular bundle data.
 * Each node holds its datum in data; a leaf's value is its size, or the default value when it
 * has none; a parent's value is the sum of its children's values.
 */
public class HierarchyUtility<T extends HierarchyNode<T>>
{
	/**
	 * Makes the empty nodes of the tree.
	 */
	@FunctionClass("make")
	@SwiftClosure("make")
	public interface HUFactory<T>
	{
		public T make();
	}

	/**
	 * The built tree: its root and all its nodes, parents before their children.
	 */
	public static class HUResult
	{
		public HierarchyNode<?> _root;
		public ArrayEx<HierarchyNode<?>> _nodes = new ArrayEx<HierarchyNode<?>>();
	}

	private final HUFactory<T> _factory;

	public HierarchyUtility(HUFactory<T> factory)
	{
		_factory = factory;
	}

	/**
	 * Builds the tree of a hierarchical datum.
	 * 
	 * @param root the root datum
	 * @param childrenAccessor gives the list of children of a datum (null or empty for a leaf)
	 * @param sizeAccessor gives the size of a leaf datum (may be null)
	 * @param defaultValue the size of the leaves without a numeric size
	 */
	public HUResult buildHierarchy(Object root, SingleValueFunction<Object, Object> childrenAccessor,
			SingleValueFunction<Object, Object> sizeAccessor, double defaultValue)
	{
		HUResult result = new HUResult();
		// With a null root the result has no root and an empty node list.
		if (root != null)
			result._root = makeNode(root, null, childrenAccessor, sizeAccessor, defaultValue, result._nodes);
		return result;
	}

	/**
	 * Builds a tree of two levels: a root without datum, with a leaf for each row.
	 * 
	 * @param rows the rows
	 * @param sizeAccessor gives the size of a row (may be null)
	 * @param defaultValue the size of the rows without a numeric size
	 */
	public HUResult buildTabular(ArrayEx<Object> rows, SingleValueFunction<Object, Object> sizeAccessor, double defaultValue)
	{
		HUResult result = new HUResult();
		T root = _factory.make();
		// The root holds no datum. Its value is the sum of the row sizes, 0 when there are no
		// rows.
		root.depth = 0;
		root.value = 0;
		result._root = root;
		result._nodes.add(root);
		// With no rows the root's children are left unset.
		if (rows != null && rows.size() > 0)
		{
			root.children = new ArrayEx<T>();
			for (Object row : rows)
			{
				T leaf = makeLeaf(row, root, sizeAccessor, defaultValue);
				root.children.add(leaf);
				root.value += leaf.value;
				result._nodes.add(leaf);
			}
		}
		return result;
	}

	private T makeNode(Object datum, T parent, SingleValueFunction<Object, Object> childrenAccessor,
			SingleValueFunction<Object, Object> sizeAccessor, double defaultValue, ArrayEx<HierarchyNode<?>> nodes)
	{
		Object c = childrenAccessor != null ? childrenAccessor.getValue(datum) : null;
		// Only a List counts as children. Any other value, or an empty list, makes the datum a
		// leaf.
		List<?> childData = c instanceof List ? (List<?>)c : null;
		if (childData == null || childData.size() == 0)
		{
			T leaf = makeLeaf(datum, parent, sizeAccessor, defaultValue);
			nodes.add(leaf);
			return leaf;
		}

		T node = _factory.make();
		node.data = datum;
		node.parent = parent;
		node.depth = parent != null ? parent.depth + 1 : 0;
		node.value = 0;
		// The node is added before its descendants, which gives the parents-first order of
		// HUResult._nodes.
		nodes.add(node);
		node.children = new ArrayEx<T>();
		for (Object child : childData)
		{
			T childNode = makeNode(child, node, childrenAccessor, sizeAccessor, defaultValue, nodes);
			node.children.add(childNode);
			// Each child's subtree is built first, so the value summed here already includes the
			// whole subtree.
			node.value += childNode.value;
		}
		return node;
	}

	private T makeLeaf(Object datum, T parent, SingleValueFunction<Object, Object> sizeAccessor, double defaultValue)
	{
		T leaf = _factory.make();
		leaf.data = datum;
		leaf.parent = parent;
		leaf.depth = parent != null ? parent.depth + 1 : 0;
		Object size = sizeAccessor != null ? sizeAccessor.getValue(datum) : null;
		// A missing size, or one that converts to NaN, takes defaultValue. Leaf sizes 3, null and
		// 5 with default 1 give their parent 9.
		double value = size != null ? ObjectConverter.toDouble(size) : Double.NaN;
		leaf.value = Double.isNaN(value) ? defaultValue : value;
		return leaf;
	}
}
