/*
 * Keeps a window, a document and a document-body scene node for each Rave context. They are
 * created as empty nodes on first access and stored in the context's data under a fixed key, so
 * later calls in that context get the same objects. Lookups given a node skip these and return its
 * topmost ancestor.
 */
package com.ibm.vida.rave.core.internal.nativeImpl;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.internal.selector.EmptySceneNode;
import com.ibm.vida.rave.core.scene.SceneNode;

@FunctionClass("init")
public class PlatformInitialization {

    @InlineStringConstant
    private static final String PLATFORM_INITIALIZATION_KEY="PLATFORM_INITIALIZATION_KEY";

    private static class PlatformInitializationNodes {
        final SceneNode window=new EmptySceneNode();
        final SceneNode document=new EmptySceneNode();
        final SceneNode documentBodyElement=new EmptySceneNode();
    }

    private static PlatformInitializationNodes getPlatformInitializationNodes() {
        PlatformInitializationNodes platformInitializationNodes=(PlatformInitializationNodes)RaveContextManager.INSTANCE.getRaveContext().getData(PLATFORM_INITIALIZATION_KEY);
        // The first use in a context creates and stores the holder; later calls in that context
        // reuse it.
        if (platformInitializationNodes==null) {
            platformInitializationNodes=new PlatformInitializationNodes();
            RaveContextManager.INSTANCE.getRaveContext().putData(PLATFORM_INITIALIZATION_KEY,platformInitializationNodes);
        }
        return platformInitializationNodes;
    }

    /**
     * Has no body; the getters create the nodes on demand, so nothing needs to be called first.
     */
    public static void init() {
    }

    public static SceneNode getDocumentElement(SceneNode node) {
        // With a null node this returns the body node, not the document node.
        return node!=null ? getRoot(node) : getPlatformInitializationNodes().documentBodyElement;
    }

    public static SceneNode getWindow(SceneNode node) {
        return node!=null ? getRoot(node) : getPlatformInitializationNodes().window;
    }

    public static SceneNode getDocument() {
        return getPlatformInitializationNodes().document;
    }

    public static SceneNode getDocumentBodyElement() {
        return getPlatformInitializationNodes().documentBodyElement;
    }

    private static SceneNode getRoot(final SceneNode node) {
        SceneNode root=node;
        SceneNode p;
        while ((p=root.getParentNode())!=null) root=p;
        return root;
    }
}
