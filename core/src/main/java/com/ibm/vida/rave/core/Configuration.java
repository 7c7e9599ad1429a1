/*
 * Holds a process-wide registry, reached through INSTANCE, that maps namespace URIs to scene node
 * factories, image factories, query engines and ordered lists of node extension factories, plus a
 * keyed set of filters. A node is extended by running every extension factory registered for its
 * namespace. Each node is stamped with the extension counter, so later calls skip it unless the
 * registered factories have changed since. Filters are chained: each receives the previous
 * filter's output, and a null result drops the item.
 */
package com.ibm.vida.rave.core;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.selector.SelectionQueryEngine;
import com.ibm.vida.rave.core.scene.ImageFactory;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.scene.SceneNodeExtensionFactory;
import com.ibm.vida.rave.core.scene.SceneNodeFactory;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    /**
     * Shared instance; the field is public and not final, so callers may replace it.
     */
    public static Configuration INSTANCE = new Configuration();

    // Factories keyed by namespace URI
    private final OMap<String, SceneNodeFactory> nodeFactories = new OMap<>();
    private final OMap<String, ImageFactory> imageSnapshotFactories = new OMap<>();
    private final OMap<String, SelectionQueryEngine> queryEngines = new OMap<>();

    private @InlineStringConstant static final String EXTENSION_KEY = "__rave-node-ext__";
    /**
     * Created lazily on the first add; while it is null, extend returns nodes untouched. Factories
     * earlier in a list run first.
     */
    private OMap<String, List<SceneNodeExtensionFactory>> nodeExtensions;
    /**
     * A node stamped with an older value has its extensions re-initialised and re-applied by
     * extend.
     */
    private int extCounter = 1;  // bumped whenever the registered extension factories change

    /**
     * Created lazily by registerFilter; the iteration order of its keys sets the order in which
     * filters run.
     */
    private OMap<String, FilterFunctionClass> filters;

    public SceneNodeFactory getSceneNodeFactory(final String nsuri) {
        return nodeFactories.get(nsuri);
    }

    public ImageFactory getImageFactory(final String nsuri) {
        return imageSnapshotFactories.get(nsuri);
    }

    /**
     * A null factory unregisters the namespace instead of storing null; the other setters follow
     * the same rule.
     */
    public void setSceneNodeFactory(final String nsuri, final SceneNodeFactory factory) {
        if (factory != null) {
            nodeFactories.put(nsuri, factory);
        } else {
            nodeFactories.remove(nsuri);
        }
    }

    public void setImageFactory(final String nsuri, final ImageFactory factory) {
        if (factory != null) {
            imageSnapshotFactories.put(nsuri, factory);
        } else {
            imageSnapshotFactories.remove(nsuri);
        }
    }

    public SelectionQueryEngine getQueryEngine(final String nsuri) {
        return queryEngines.get(nsuri);
    }

    public void setQueryEngine(final String nsuri, final SelectionQueryEngine queryEngine) {
        if (queryEngine != null) {
            queryEngines.put(nsuri, queryEngine);
        } else {
            queryEngines.remove(nsuri);
        }
    }

    /**
     * priority is an insertion index clamped to the list. With two factories already present, -1
     * or 0 puts the new one first, 1 puts it between them, and 5 appends it. The first factory for
     * a namespace starts a new list whatever the priority. Every call bumps extCounter, so nodes
     * that were already extended are redone.
     */
    public void addSceneNodeExtensionFactory(final String namespaceUri, final SceneNodeExtensionFactory factory, final int priority) {
        if (nodeExtensions == null) {
            nodeExtensions = new OMap<>();
        }
        List<SceneNodeExtensionFactory> list = nodeExtensions.get(namespaceUri);
        if (list != null) {
            if (priority <= 0) {
                list.add(0, factory);
            } else if (priority >= list.size()) {
                list.add(factory);
            } else {
                list.add(priority, factory);
            }
        } else {
            list = new ArrayEx<>(new SceneNodeExtensionFactory[]{factory});
            nodeExtensions.put(namespaceUri, list);
        }
        extCounter++;
    }

    public void removeSceneNodeExtensionFactory(final String namespaceUri, final SceneNodeExtensionFactory factory) {
        if (nodeExtensions == null) {
            return;
        }
        final List<SceneNodeExtensionFactory> list = nodeExtensions.get(namespaceUri);
        if (list != null) {
            // Only the first matching entry is removed, and the counter moves only when something
            // was removed.
            final int i = list.indexOf(factory);
            if (i >= 0) {
                list.remove(i);
                extCounter++;
            }
        }
    }

    /**
     * Example: a node extended at counter 3 and visited again after one more factory was added
     * (counter 4) has its extensions re-initialised and all factories re-run. At counter 3 it is
     * returned untouched.
     */
    public SceneNode extend(final SceneNode node, final SceneNode context) {
        if (nodeExtensions != null) {
            boolean extend;
            Integer extId = (Integer)node.getProperty(EXTENSION_KEY);
            extend = extId == null;
            if (!extend && extId != extCounter) {
                node.initExtensions();
                extend = true;
            }
            if (extend) {
                node.setProperty(EXTENSION_KEY, extCounter);
                final List<SceneNodeExtensionFactory> nodeExtFactories = nodeExtensions.get(node.getNamespaceURI());
                if (nodeExtFactories != null) {
                    // Without an explicit context, the node's parent serves as the context.
                    final SceneNode c = context != null ? context : node.getParentNode();
                    for (final SceneNodeExtensionFactory extFactory : nodeExtFactories) {
                        extFactory.extend(node, c);
                    }
                }
            }
        }
        return node;
    }

    /**
     * Depth first: a node is extended before its children, so each child's default context, its
     * parent, has already been extended.
     */
    public SceneNode extendRecursive(final SceneNode node) {
        SceneNode _node = extend(node, null);
        if (_node.hasChildNodes() ) {
            for (final SceneNode child : _node.getChildNodes()) {
                extendRecursive(child);
            }
        }
        return _node;
    }

    @FunctionClass("filter")
    @SwiftClosure("filter")
    public interface FilterFunctionClass {
        SceneNode filter(SceneNode item, String query);
    }

    public void registerFilter(final String filterKey, final FilterFunctionClass filterFunction) {
        if (filters == null) {
            filters = new OMap<>();
        }
        filters.put(filterKey, filterFunction);
    }

    public void unregisterFilter(final String filterKey) {
        if (filters != null) {
            filters.remove(filterKey);
        }
    }

    /**
     * Returns item unchanged when no filters are registered or item is null; otherwise stops at
     * the first filter that returns null.
     */
    public SceneNode filter(final SceneNode item, final String query) {
        SceneNode result = item;
        if (filters != null && result != null) {
            for (final String key : filters.keySet()) {
                final FilterFunctionClass filterFunction = filters.get(key);
                result = filterFunction.filter(result, query);
                if (result == null) {
                    // A filter has requested that we omit the node. Break out of the loop and return null
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Unlike filter, this passes a null query to each filter and builds a new list without the
     * dropped items. With no filters or a null list, the same list object is returned.
     */
    public List<SceneNode> filterArray(final List<SceneNode> list) {
        if (filters == null || list == null) { return list; }
        final List<SceneNode> results = new ArrayList<>();
        for(SceneNode item : list){
            for (final String key : filters.keySet()) {
                final FilterFunctionClass filterFunction = filters.get(key);
                item = filterFunction.filter(item, null);
                if (item == null) break;
            }
            if (item != null) results.add(item);
        }
        return results;
    }

}
