package com.ibm.vida.rave.core.selector;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * A listener registered through {@link Selector#on(String, SelectorEventListener)}: it is told the node,
 * its datum and indexes, like d3's <code>function(d, i)</code> listeners, and the event.
 *
 * @param <E> the event type
 */
@FunctionClass("onEvent")
@SwiftClosure("onEvent")
public interface SelectorEventListener<E extends Event> {

    /**
     * @param context the node the listener was registered on
     * @param data the datum bound to the node
     * @param index the index of the node within its group
     * @param groupIndex the index of the group
     * @param event the event
     */
    void onEvent(SceneNode context, Object data, int index, int groupIndex, E event);
}
