/*
 * Mirrors selected scene nodes horizontally and registers the mirroring hooks for each namespace.
 * register(node) takes the node's namespace URI, or "canvas" for canvas elements, and only the
 * first time that key appears in the current context adds the node extension factory and the
 * mirror filter. mirror(flag) runs MirroredSceneNodeHelper.mirrorNode on each selected node.
 * Registration state is a map kept in the current Rave context's data, so each context registers
 * on its own.
 */
package com.ibm.vida.rave.core.internal.selector.mirror;

import com.ibm.vida.rave.core.Configuration;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.util.QueryUtil;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.scene.SceneNodeExtensionFactory;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;

public class MirroredSelector extends Selector {
    
    private static String MIRROR_FILTER = "rave-mirror-filter";
    private static final String EXTENDED_NAMESPACES_KEY = "EXTENDED_NAMESPACES_KEY";
    
    private static final ExtensionFactory<Selector> factory = new ExtensionFactory<Selector>() {

        public MirroredSelector create() {
            return new MirroredSelector();
        }
    };

    /**
     * Creates the map on first use and stores it in the current context. Later calls in the same
     * context get the same map, so each namespace is registered once per context.
     */
    private static OMap<String, Boolean> getExtendedNamespaces() {
        OMap<String, Boolean> namespaces = 
            (OMap<String, Boolean>)RaveContextManager.INSTANCE.getRaveContext().getData(EXTENDED_NAMESPACES_KEY);
        
        if (namespaces == null) {
            namespaces = new OMap<String, Boolean>();
            RaveContextManager.INSTANCE.getRaveContext().putData(EXTENDED_NAMESPACES_KEY, namespaces);
        }
        return namespaces;
    }
    
    /**
     * Extends each new node of a registered namespace through MirroredSceneNodeExtension.extend;
     * the context node argument is not used.
     */
    private static final SceneNodeExtensionFactory mirroringExtensionsFactory = new SceneNodeExtensionFactory() {

        public void extend(SceneNode node, SceneNode context) {
            MirroredSceneNodeExtension.extend(node);
        }
    };

    protected ExtensionFactory<Selector> getSelectorFactory() {
        return factory;
    }

    public MirroredSelector() {
        needsNodeExtension = true;
    }

    /**
     * Applies the flag to every node in the selection and returns this selector, so calls can be
     * chained.
     */
    public Selector mirror(final boolean mirror) {
        each(new CallbackFunction<SceneNode>() {

            public void run(SceneNode context, Object data, int index, int groupIndex) {
                MirroredSceneNodeHelper.mirrorNode(context, mirror);
            }
        });
        return this;
    }
    
    /**
     * A group node is replaced by its first descendant matching the query, or by null when the
     * query is null. Any other node passes through unchanged.
     */
    private static Configuration.FilterFunctionClass filterFunction = new Configuration.FilterFunctionClass() {

        public SceneNode filter(SceneNode item, String query) {
            if (MirrorUtil.isGroupNode(item)) {
                if (query != null) {
                    return QueryUtil.getQueryEngine(item).querySelector(query, item);
                } else {
                    return null;
                }
            } else {
                return item;
            }
        }
    };


    public MirroredSelector register(SceneNode node) {

        String uri = node.getNamespaceURI();

        // The name is lowercased before the check, so "Canvas" also maps to the "canvas" key in
        // place of its namespace URI.
        if ("canvas".equals(node.getName().toLowerCase())) {
            uri = "canvas";
        }
        OMap<String, Boolean> extendedNamespaces = getExtendedNamespaces();
        // A namespace seen before is skipped, so a repeated register call adds no duplicate
        // factory or filter.
        if (!extendedNamespaces.containsKey(uri)) {
            Rave.configuration.addSceneNodeExtensionFactory(uri, mirroringExtensionsFactory, 0);
            Configuration.INSTANCE.registerFilter(MIRROR_FILTER, filterFunction);
            extendedNamespaces.put(uri, true);
        }
        return this;
    }
}
