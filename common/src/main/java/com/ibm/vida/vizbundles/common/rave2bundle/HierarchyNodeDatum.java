/*
 * A tree node keyed by string that holds rendering data points, the tuple it came from, and
 * display fields, with children kept in order and looked up by key. The data and children fields
 * come from HierarchyNode, and every constructor starts children as an empty list.
 * HierarchyUtility builds trees of these nodes by matching children on their keys.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSTuple;

import java.util.Iterator;
import java.util.List;

public class HierarchyNodeDatum extends HierarchyNode<HierarchyNodeDatum> {
    public static enum NodeType {
        Leaf,
        Root,
        Parent
    }

    public final String key;
    public final IRSTuple tuple;
    public String caption;
    public Double size;
    public Double weight;
    public String color;
    public NodeType type;


    public HierarchyNodeDatum(String _key, IRSDataPoint[] _dataPoint, IRSTuple _tuple) {
        key = _key;
        data = _dataPoint;
        tuple = _tuple;
        children = new ArrayEx<HierarchyNodeDatum>();
    }


    /**
     * Wraps the single point in a one-element array, so getDataPoint returns it.
     */
    public HierarchyNodeDatum(String _key, IRSDataPoint _dataPoint, IRSTuple _tuple) {
        this(_key, new IRSDataPoint[] { _dataPoint }, _tuple);
    }


    /**
     * Passes a null point, so data becomes a one-element array holding null: getData is non-null
     * but getDataPoint returns null.
     */
    public HierarchyNodeDatum(String _rootKey) {
        this(_rootKey, (IRSDataPoint)null, null);
    }


    public HierarchyNodeDatum findChild(String _key) {
        int index = findIndex(_key);
        if (index < 0) {
            return null;
        }

        return children.get(index);
    }


    /**
     * Linear scan comparing keys with equals; returns the position of the first match, or -1,
     * which also covers empty children and a null key.
     */
    public int findIndex(String _key) {
        Iterator<HierarchyNodeDatum> itChildren = children.iterator();
        for (int index = 0; itChildren.hasNext(); ++index) {
            HierarchyNodeDatum child = itChildren.next();
            if (child.key.equals(_key)) {
                return index;
            }
        }

        return -1;
    }


    public IRSDataPoint[] getData() {
        if (data == null) {
            return null;
        }

        return (IRSDataPoint[] )(IRSDataPoint[])data;
    }


    public void setData(IRSDataPoint[] _data) {
        data = _data;
    }


    public void addChild(HierarchyNodeDatum _childNode) {
        children.add(_childNode);
    }


    public void addChild(List<HierarchyNodeDatum> _childNodes) {
        children.addAll(_childNodes);
    }


    public List<HierarchyNodeDatum> getChildren() {
        return children;
    }


    /**
     * The slot is found by the new node's own key, and when no child has that key the call does
     * nothing.
     */
    public void replaceChild(String _key, HierarchyNodeDatum _node) {
        int existingIndex = findIndex(_node.key);
        if (existingIndex < 0) {
            return;
        }

        children.set(existingIndex, _node);
    }


    public void updateData(IRSDataPoint[] _data) {
        data = _data;
    }


    public IRSDataPoint getDataPoint() {
        IRSDataPoint[] dataPoints = getData();
        if (dataPoints == null || dataPoints.length == 0) {
            return null;
        }

        return dataPoints[0];
    }
}
