/*
 * Wraps a list of SelectorGroup rows of SceneNodes and offers chainable operations on them:
 * creating, inserting and removing nodes, setting attributes, styles, properties, text, markup and
 * classes, binding data, attaching event listeners, driving named transitions, and sorting. Most
 * mutators walk every group j and every slot i, skip null slots, call any value function with
 * (node, node.getData(), i, j), and return this. select, selectAll, filter and doData build new
 * Selectors through getSelectorFactory, so a subclass keeps its own type through a chain. doData
 * also builds enter and exit selectors, stores them on the returned update selector, and enter()
 * and exit() read them back. Delegates for extension(id) live in a registry created lazily in the
 * current Rave context.
 */
package com.ibm.vida.rave.core.selector;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.Configuration;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.RegistryService;
import com.ibm.vida.rave.core.arrays.Sort;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.event.BaseEvent;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.event.EventListener;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.internal.nativeImpl.PlatformInitialization;
import com.ibm.vida.rave.core.internal.nativeImpl.transitions.InheritedTransition;
import com.ibm.vida.rave.core.internal.selector.EmptySceneNode;
import com.ibm.vida.rave.core.internal.selector.InternalEventListener;
import com.ibm.vida.rave.core.internal.selector.SelectorHelper;
import com.ibm.vida.rave.core.internal.selector.mirror.MirroredSelector;
import com.ibm.vida.rave.core.internal.transitions.TransitionInfo;
import com.ibm.vida.rave.core.internal.transitions.TransitionTracker;
import com.ibm.vida.rave.core.internal.transitions.TransitionUtil;
import com.ibm.vida.rave.core.internal.util.NamespaceUtil;
import com.ibm.vida.rave.core.internal.util.QueryUtil;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.event.EventTracker;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.scene.SceneNodeFactory;
import com.ibm.vida.rave.core.transition.ITransitionInfo;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.core.util.QName;

import java.util.Iterator;
import java.util.List;

/**
 * Selection subclass which supports more operations for Selections.
 */
public class Selector extends Selection<Selector> {

    /**
     * Registry whose only customization is the service id "Selector". One instance per Rave
     * context holds the SelectorDelegate factories that extension(id) looks up.
     */
    private static class SelectorRegistryService extends RegistryService {
        @Override
        public String getServiceId() {
            return "Selector";
        }
    }

    /**
     * Shared factory that produces plain Selector instances. Subclasses override
     * getSelectorFactory so that derived selections are created with their own type.
     */
    private static final ExtensionFactory<Selector> factory = new ExtensionFactory<Selector>() {
        @Override
        public Selector create() {
            return new Selector();
        }
    };
    /**
     * Used by select, selectAll, filter and doData whenever a new Selector is built, so overriding
     * it changes the type those methods return.
     */
    protected ExtensionFactory<Selector> getSelectorFactory() { return factory; }

    private static final String SELECTOR_DELEGATE_REGISTRY_KEY = "SELECTOR_DELEGATE_REGISTRY_KEY";

    /**
     * Reads the registry stored under SELECTOR_DELEGATE_REGISTRY_KEY in the current context, and
     * creates and stores one on first use. Each context therefore gets its own registry, and later
     * calls in that context reuse it.
     */
    private static RegistryService getSelectorDelegateRegistry() {
        SelectorRegistryService selectorDelegateRegistry = (SelectorRegistryService) RaveContextManager.INSTANCE.getRaveContext().getData(SELECTOR_DELEGATE_REGISTRY_KEY);
        if (selectorDelegateRegistry == null) {
            selectorDelegateRegistry = new SelectorRegistryService();
            RaveContextManager.INSTANCE.getRaveContext().putData(SELECTOR_DELEGATE_REGISTRY_KEY, selectorDelegateRegistry);
        }
        return selectorDelegateRegistry;
    }

    /**
     * Callback that doData uses to bind one existing group to its data array and push the
     * resulting enter, update and exit groups.
     */
    @FunctionClass(value = "run")
    @SwiftClosure(value = "run")
    private interface BindRunnable {
        void run(final SelectorGroup group, final Object[] data);
    }

    /**
     * Set only on the update selector that doData returns. On any other Selector they stay null,
     * so enter() and exit() return null there.
     */
    private @SwiftWeak(false) Selector enterSelector;
    private @SwiftWeak(false) Selector exitSelector;

    /**
     * The name is resolved to a namespace-qualified name once, outside the per-node function.
     * select keeps null slots aligned and copies the parent's data onto each new child when the
     * parent has data.
     */
    public Selector append(final String name) {
        final QName qname = NamespaceUtil.getQName(name);
        return select(new ValueFunction<SceneNode, SceneNode>() {
            public SceneNode getValue(final SceneNode parent, Object data, int index, int groupIndex) {
                final SceneNode newNode = createSceneNode(qname.space, qname.local, parent);
                if (newNode != null) {
                    parent.appendChild(newNode);
                }
                return newNode;
            }
        });
    }

    /**
     * Each produced node is first detached from any current parent and then appended, so the
     * function may return a node that already lives elsewhere in the tree.
     */
    public Selector append(final ValueFunction<Object, SceneNode> elementFunction) {
        return (Selector) select(new ValueFunction<SceneNode, Object>() {
            public Object getValue(final SceneNode parent, Object data, int index, int groupIndex) {
                SceneNode newNode = (SceneNode) elementFunction.getValue(parent, data, index, groupIndex);
                SceneNode existingParent = newNode.getParentNode();
                if (existingParent != null) {
                    existingParent.removeChild(newNode);
                }
                parent.appendChild(newNode);
                return newNode;
            }            
        });
    }

    /**
     * Routes through the String overload with a null before query, which is then handed to
     * SelectorHelper.selector.
     */
    public Selector insert(final String name) {
        return insert(name, (String)null);
    }

    /**
     * Same as the name form, but the caller's function supplies the node to insert.
     */
    public Selector insert(final ValueFunction<Object, SceneNode> elementFunction) {
        return insert(elementFunction, (String)null);
    }

    public Selector insert(final ValueFunction<Object, SceneNode> elementFunction, String before) {
        return insert(elementFunction, SelectorHelper.selector(before));
    }

    /**
     * When nameFunction yields null, that slot stays null in the result and nothing is inserted.
     * Otherwise the node is detached from any old parent and placed before the node that
     * beforeFunction returns for the same parent, data and indices; a null beforeFunction passes
     * null as the reference.
     */
    public Selector insert(final ValueFunction<Object, SceneNode> nameFunction, 
            final ValueFunction<SceneNode, SceneNode> beforeFunction) {
        return select(new ValueFunction<SceneNode, SceneNode>() {
            public SceneNode getValue(final SceneNode parent, Object data, int index, int groupIndex) {
                final SceneNode newNode = (SceneNode) nameFunction.getValue(parent, data, index, groupIndex);
                if (newNode != null) {
                    SceneNode existingParent = newNode.getParentNode();
                    if (existingParent != null) {
                        existingParent.removeChild(newNode);
                    }
                    parent.insertBefore(newNode, beforeFunction != null ? 
                            (SceneNode) beforeFunction.getValue(parent, data, index, groupIndex) : null);
                }
                return newNode;
            }                            
        });
    }

    /**
     * The before query is turned into a per-node function by SelectorHelper, so it is evaluated
     * separately for each parent.
     */
    public Selector insert(String name, String before) {
        return insert(name, SelectorHelper.selector(before));
    }

    /**
     * Like append(name), but the new node is placed with insertBefore. A freshly created node has
     * no parent, so there is no detach step here.
     */
    public Selector insert(String type, final ValueFunction<SceneNode, SceneNode> beforeFunction) {
        final QName qname = NamespaceUtil.getQName(type);
        return select(new ValueFunction<SceneNode, SceneNode>() {
            public SceneNode getValue(final SceneNode parent, Object data, int index, int groupIndex) {
                SceneNode newNode = createSceneNode(qname.space, qname.local, parent);
                if (newNode != null) {
                    parent.insertBefore(newNode, beforeFunction != null ? 
                            (SceneNode) beforeFunction.getValue(parent, data, index, groupIndex) : null);
                }
                return newNode;
            }
        });
    }

    /**
     * Only detaches nodes from their parents. The groups keep their references, which is why
     * dispose can still reach the nodes after calling this.
     */
    public Selector remove() {
        int m = length();
        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;
        SceneNode parent;
        for (; j < m; j++) {
            group = get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    if ((parent = node.getParentNode()) != null) {
                        parent.removeChild(node);
                    }
                }
            }
        }
        return this;
    }
    
    /**
     * Looks only at the first node. It returns the caller's listener only when that listener was
     * registered through on(...), which wraps it in an InternalEventListener that keeps the
     * original in _listener; otherwise it returns Lang.undefined().
     */
    public SelectorEventListener<? extends Event> on(String eventName) {
        SceneNode node = this.node();
        if (node != null) {
            EventListener<? extends Event> eventListener = (EventListener<? extends Event>) node.getEventListener(eventName);
            if (eventListener instanceof InternalEventListener) {
                return (SelectorEventListener<? extends Event>)((InternalEventListener)eventListener)._listener;
            }
        }
        return (SelectorEventListener<? extends Event>)Lang.undefined();
    }

    /**
     * When true, initWithSelector passes each copied node through Configuration.extendRecursive.
     * It is false here, so plain Selectors copy nodes as they are.
     */
    protected boolean needsNodeExtension = false;

    /**
     * Each map entry is registered as a non-capturing listener, in the order the key set yields.
     */
    public Selector on(OMap<String, SelectorEventListener<? extends Event>> value) {
        for (String key: value.keySet()) {
            on(key, value.get(key), false);
        }
        return this;
    }

    /**
     * Shorthand that registers the listener as non-capturing.
     */
    public Selector on(String eventName, SelectorEventListener<? extends Event> listener) {
        return on(eventName, listener, false);
    }

    /**
     * The text before the first dot is the event type and the text after it is the listener group.
     * For example, "click.tip" gives type "click" and group "tip", "click" gives group null, and
     * ".tip" gives an empty type with group "tip".
     */
    public <E extends Event> Selector on(String eventName, final SelectorEventListener<E> listener, boolean useCapture) {
        final Selector self = this;
        final String type;
        final String group;
        int idx = eventName.indexOf(".");
        if (idx >= 0) {
            type = eventName.substring(0, idx);
            group = eventName.substring(idx+1);
        } else {
            type = eventName;
            group = null;
        }
        each(new CallbackFunction<SceneNode>() {
            public void run(final SceneNode node, Object data, final int index, final int groupIndex) {
                // A non-empty type, or no group at all, takes the add-or-remove path. ".tip" with
                // a null listener falls to the else branch and removes every listener in group
                // "tip"; ".tip" with a non-null listener does nothing.
                if (type != null && (group == null || type.length() > 0)) {
                    if (listener != null) {
                        final SceneNode fNode = node;
                        // The wrapper captures the node and its index and group index at
                        // registration time. notifyEvent reads node.getData() when the event
                        // fires, so the listener sees the current datum, not the one bound at
                        // registration.
                        InternalEventListener<E> eventListener = new InternalEventListener<E>() {
                            public void onEvent(SceneNode context, E event) {
                                self.notifyEvent(listener, fNode, index, groupIndex, event);
                            }                            
                        };
                        eventListener._listener = listener;
                        // The previous listener for the same type, or the same type and group, is
                        // removed before adding. Calling on twice therefore replaces the listener
                        // instead of stacking a second one.
                        if (group != null) {
                            node.removeEventListener(type, group);
                            node.addEventListener(type, eventListener, useCapture, group);
                        } else {
                            node.removeEventListener(type);
                            node.addEventListener(type, eventListener, useCapture);
                        }
                    } else {
                        if (group != null) {
                            node.removeEventListener(type, group);
                        } else {
                            node.removeEventListener(type);
                        }
                    }
                }
                // if the type is null or empty, we're just removing by group
                else if (group != null) {
                    if (listener == null) {
                        node.removeEventListeners(group);
                    }
                }
            }
        });
        return this;
    }

    /**
     * Saves the event currently held by EventTracker and installs this event while the listener
     * runs. The finally block restores the saved event, so nested dispatch or a throwing listener
     * leaves the tracker as it was.
     */
    protected <E extends Event> void notifyEvent(SelectorEventListener<E> listener, final SceneNode node, final int index,
            final int groupIndex, final E event) {
        BaseEvent<?> o = EventTracker.INSTANCE.get();
        EventTracker.INSTANCE.set(event);
        try {            
            listener.onEvent(node, node.getData(), index, groupIndex, event);
        } finally {
            EventTracker.INSTANCE.set(o);
        }
    }

    /**
     * Reads the owner of the first node only, or returns null when the selection has no node.
     */
    public SceneNode owner() {
        SceneNode node = this.node();
        return node!=null?node.getOwner():null;
    }

    public Selector owner(final SceneNode owner) {
        return each(new CallbackFunction<SceneNode>() {
            public void run(final SceneNode context, Object data, int index, int groupIndex) {
                context.setOwner(owner);
            }
        });
    }

    /**
     * A null function falls back to the SceneNode overload with null, which sets a null owner on
     * every node.
     */
    public Selector owner(final ValueFunction<? super SceneNode, ? extends SceneNode> owner) {
        if (owner == null) {
            return owner((SceneNode)owner);
        }
        return each(new CallbackFunction<SceneNode>() {
            public void run(final SceneNode context, Object data, int index, int groupIndex) {
                context.setOwner(owner.getValue(context, data, index, groupIndex));
            }
        });
    }

    /**
     * Reads the first node only. A name without a namespace prefix uses the plain attribute
     * lookup; a prefixed name uses the namespaced lookup with the resolved namespace URI.
     */
    public Object attr(String attribute) {
        SceneNode node = this.node();
        if (node != null) {    
            QName qname = NamespaceUtil.getQName(attribute);
            if (qname.space == null) {
                return node.getAttribute(qname.local);
            } else {
                return node.getAttributeNS(qname.space, qname.local);
            }
        } else
            return null;
    }

    /**
     * A ValueFunction passed as a plain Object is redirected to the function overload. A null
     * value removes the attribute from every node instead of setting null.
     */
    public Selector attr(String attribute, Object value) {
        if (value instanceof ValueFunction) {
            return attr(attribute, (ValueFunction<? super SceneNode, ?>)value);
        }
        Selector selector = this;
        QName qname = NamespaceUtil.getQName(attribute);
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    if (value == null) {
                        if (qname.space == null) {
                            node.removeAttribute(qname.local);
                        } else {
                            node.removeAttributeNS(qname.space, qname.local);
                        }
                    } else {
                        if (qname.space == null) {
                            node.setAttribute(qname.local, value);
                        } else {
                            node.setAttributeNS(qname.space, qname.local, value);
                        }              
                    }
                }
            }
        }
        return this;
    }

    /**
     * A null function is treated as removal. Otherwise the function runs per node with its data,
     * its index within the group and the group index, and a null result removes the attribute from
     * that node only.
     */
    public Selector attr(String attribute, final ValueFunction<? super SceneNode, ?> valueFunction) {
        if (valueFunction == null) {
            return attr(attribute, (Object) null);
        }
        Selector selector = this;
        QName qname = NamespaceUtil.getQName(attribute);
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    Object value = valueFunction.getValue(node, node.getData(), i, j);
                    if (value == null) {
                        if (qname.space == null) {
                            node.removeAttribute(qname.local);
                        } else {
                            node.removeAttributeNS(qname.space, qname.local);
                        }
                    } else {
                        if (qname.space == null) {
                            node.setAttribute(qname.local, value);
                        } else {
                            node.setAttributeNS(qname.space, qname.local, value);
                        }                
                    }
                }
            }
        }
        return this;
    }    

    /**
     * Returns the computed style of the first node, not the value that was set inline.
     */
    public Object style(String styleName) {
        SceneNode node = this.node();
        return (node != null)?node.getComputedStyle(styleName):null;
    }

    /**
     * Chooses the overload by runtime type and always passes a null priority.
     */
    public Selector style(String styleName, Object value) {
        return (value instanceof ValueFunction) ? style(styleName, (ValueFunction<? super SceneNode, ?>)value, null)
                : style(styleName, value, null);
    }

    /**
     * A null priority becomes "" before it reaches setStyle. A null value removes the style, and
     * the priority is then ignored.
     */
    public Selector style(String styleName, Object value, String priority) {
        if (value instanceof ValueFunction) {
            return style(styleName, (ValueFunction<? super SceneNode, ?>) value, priority);
        }
        Selector selector = this;
        String newPriority = priority!=null?priority:"";
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    if (value == null) {
                        node.removeStyle(styleName);
                    } else {
                        node.setStyle(styleName, value, newPriority);
                    }
                }
            }
        }
        return this;
    }

    public Selector style(String styleName, ValueFunction<? super SceneNode, ?> valueFunction) {
        return style(styleName, valueFunction, null);
    }

    /**
     * A null function removes the style from every node. Here the priority is passed to setStyle
     * as given, null included.
     */
    public Selector style(String styleName, ValueFunction<? super SceneNode, ?> valueFunction, String priority) {
        if (valueFunction == null) {
            return style(styleName, (Object) null);
        }
        Selector selector = this;
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    Object value = valueFunction.getValue(node, node.getData(), i, j);
                    if (value == null) {
                        node.removeStyle(styleName);
                    } else {
                        node.setStyle(styleName, value, priority);
                    }
                }
            }
        }
        return this;
    }

    /**
     * Reads the property from the first node only.
     */
    public Object property(String key) {
        SceneNode node = this.node();
        return node!=null?node.getProperty(key):null;
    }

    /**
     * Map entries whose value is a ValueFunction are evaluated per node; all other values are
     * applied as constants.
     */
    public Selector property(OMap<String, Object> value) {
        for (String key: value.keySet()) {
            Object v = value.get(key);
            if (v instanceof ValueFunction) {
                @SuppressWarnings("unchecked")
                ValueFunction<? super SceneNode, ?> valueFunction = (ValueFunction<? super SceneNode, ?>)v;
                property(key, valueFunction);
            } else {
                property(key, v);            
            }
        }
        return this;
    }

    /**
     * A ValueFunction received as Object is redirected. Otherwise the same value is applied to
     * every non-null node through selectorSetProperty.
     */
    public Selector property(String key, Object value) {
        if (value instanceof ValueFunction) {
            @SuppressWarnings("unchecked")
            ValueFunction<? super SceneNode, ?> valueFunction = (ValueFunction<? super SceneNode, ?>)value;
            return property(key, valueFunction);
        }
        Selector selector = this;
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    selectorSetProperty(node, key, value);
                }
            }
        }
        return this;
    }        

    /**
     * Shared by property and datum: a null value removes the key and any other value sets it, so
     * datum(null) removes "__data__".
     */
    private void selectorSetProperty(SceneNode node, String key, Object value) {
        if (value == null) {
            node.removeProperty(key);
        } else {
            node.setProperty(key, value);
        }        
    }

    /**
     * A null function removes the property from every node. Otherwise each node gets its own
     * result, and a null result removes the property from that node.
     */
    public Selector property(String key, ValueFunction<? super SceneNode, ?> valueFunction) {
        if (valueFunction == null) {
            return property(key, (Object) null);
        }
        Selector selector = this;
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    selectorSetProperty(node, key, valueFunction.getValue(node, node.getData(), i, j));
                }
            }
        }
        return this;
    }    

    /**
     * Reads the text of the first node, or null when there is none.
     */
    public String text() {
        SceneNode node = this.node();
        return (node != null)?node.getText():null;
    }

    /**
     * A null value clears the text to "". Any other value is converted by string concatenation;
     * for example, 42 becomes "42".
     */
    public Selector text(Object value) {
        if (value instanceof ValueFunction) {
            return text((ValueFunction<? super SceneNode, ?>)value);
        }
        Selector selector = this;
        String text = value == null ? "" : value + "";
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    node.setText(text);
                }
            }
        }
        return this;
    }    

    /**
     * Unlike the other function setters, a null function is not redirected. Every node's text is
     * set to "" inside the loop.
     */
    public Selector text(ValueFunction<? super SceneNode, ?> valueFunction) {
        Selector selector = this;
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    Object value = valueFunction == null ? null : valueFunction.getValue(node, node.getData(), i, j);
                    node.setText(value == null ? "":value+"");
                }
            }
        }

        return this;
    }    

    /**
     * Reads the markup of the first node, or null when there is none.
     */
    public String html() {
        SceneNode node = this.node();
        return (node != null)?node.getHtml():null;
    }

    /**
     * The same string is set on every node, and a null value becomes "".
     */
    public Selector html(Object value) {
        Selector selector = this;
        String html = value == null ? "" : value + "";
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    node.setHtml(html);
                }
            }
        }

        return this;
    }    

    /**
     * A null function or a null result sets "" for that node.
     */
    public Selector html(ValueFunction<? super SceneNode, ?> valueFunction) {
        Selector selector = this;
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    Object value = valueFunction == null ? null : valueFunction.getValue(node, node.getData(), i, j);
                    node.setHtml(value == null ? "":value+"");
                }
            }
        }

        return this;
    }    

    /**
     * Output groups match the input groups in count and parentNode, but kept nodes are packed
     * together. For example, group [a, null, b, c] with the predicate true for a and c gives [a,
     * c]. The predicate still receives each node's original index.
     */
    public Selector filter(ValueFunction<? super SceneNode, Boolean> filterFunction) {
        Selector subgroups = getSelectorFactory().create();
        Selector selector = this;
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SelectorGroup subgroup;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            subgroup = new SelectorGroup();
            subgroups.add(subgroup);
            subgroup.parentNode = group.parentNode;
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null && filterFunction.getValue(node, node.getData(), i, j)) {
                    subgroup.add(node);
                }
            }
        }

        return subgroups;
    }    

    /**
     * Each node is tested against the query by the query engine chosen for that node.
     */
    public Selector filter(final String filter) {
        return filter(new ValueFunction<SceneNode, Boolean>() {
            public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
                return QueryUtil.getQueryEngine(context).matches(context, filter);
            }
        });
    }    

    /**
     * Plain selections report false; code that branches on whether it holds a transition uses
     * this.
     */
    public boolean isTransition() {
        return false;
    }

    /**
     * Tests the class on the first node only, and gives false when the selection has no node.
     */
    public boolean classed(String className) {
        SceneNode node = this.node();
        return (node != null)?node.containsClass(className):false;
    }

    /**
     * Function values are evaluated per node. Other values are turned into add or remove by
     * ObjectConverter.toBoolean.
     */
    public Selector classed(OMap<String, Object> value) {
        for (String key: value.keySet()) {
            Object v = value.get(key);
            if (v instanceof ValueFunction) {
                @SuppressWarnings("unchecked")
                ValueFunction<? super SceneNode, Boolean> valueFunction = (ValueFunction<? super SceneNode, Boolean>)v;
                classed(key, valueFunction);
            } else {
                classed(key, ObjectConverter.toBoolean(v));            
            }
        }
        return this;
    }

    /**
     * Adds or removes the class on every non-null node in every group.
     */
    public Selector classed(String className, boolean add) {
        Selector selector = this;
        String newClassName = className + "";
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    if (add) {
                        node.addClass(newClassName);
                    } else {
                        node.removeClass(newClassName);
                    }
                }
            }
        }

        return this;
    }

    /**
     * A null function removes the class from every node. Otherwise a true result for a node adds
     * the class and a false result removes it.
     */
    public Selector classed(String className, ValueFunction<? super SceneNode, Boolean> valueFunction) {
        if (valueFunction == null) {
            return classed(className, false);
        }
        Selector selector = this;
        String newClassName = className != null ? className+"" : "";
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    if (valueFunction.getValue(node, node.getData(), i, j)) {
                        node.addClass(newClassName);
                    } else {
                        node.removeClass(newClassName);
                    }
                }
            }
        }

        return this;
    }

    /**
     * Reads only the first group. The result has one slot per group slot, and slots of null nodes
     * are left unset; the method returns null when the selection has no groups.
     */
    public ArrayEx<Object> data() {
        ArrayEx<Object> value;
        if (this.length() > 0) {
            SelectorGroup group = this.get(0);
            int i = 0;
            int n = group.size();
            SceneNode node;
            value = new ArrayEx<Object>(n);
            for (; i < n; i++) {
                if ((node = group.get(i)) != null) {
                    value.set(i, node.getData());
                }
            }
            return value;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the data of the first node, or null when there is none.
     */
    public Object datum() {
        SceneNode node = this.node();
        if (node!=null)
            return node.getData();
        else
            return null;
    }

    /**
     * Stores each result under the "__data__" property through selectorSetProperty, so a null
     * result removes it.
     */
    public Selector datum(final ValueFunction<? super SceneNode, ?> valueFn) {
        Selector selector = this;
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    selectorSetProperty(node, "__data__", valueFn.getValue(node, node.getData(), i, j));
                }
            }
        }
        return this;
    }

    /**
     * Wraps the constant in a function so that every node receives the same datum.
     */
    public Selector datum(final Object value) {
        return datum(new ValueFunction<SceneNode, Object>() {
            public Object getValue(SceneNode node, Object data, int index,
                    int groupIndex) {
                return value;
            }
        });
    }

    /**
     * All data overloads funnel into doData, with a null key meaning a join by index.
     */
    public Selector data(ValueFunction<? super SceneNode, ? super Object[]> value) {
        return doData(value, null);
    }

    public Selector data(ValueFunction<? super SceneNode, ? super Object[]> value, ValueFunction<Object,Object> key) {
        return doData(value, key);
    }
    
    public Selector data(List<?> value, ValueFunction<Object,Object> key) {
        return doData(value, key);
    }
    
    public Selector data(Object[] value) {
        return doData(value, null);
    }
    
    public Selector data(List<?> value) {
        return doData(value, null);
    }
    
    public Selector data(Object[] value, ValueFunction<Object,Object> key) {
        return doData(value, key);
    }    
        
    // "value" must be either a ValueFunction returning Object[], a List or Object[]
    private Selector doData(final Object value, final ValueFunction<Object,Object> key) {
        // Starts at -1 because both binding loops below pre-increment before each use.
        int j = -1;
        int n = length();

        final ExtensionFactory<Selector> extFactory = getSelectorFactory();
        // Enter uses EnterSelector with the same factory; exit and update come from the factory.
        // The update selector holds the other two, so callers reach them through enter() and
        // exit() on the returned value.
        final Selector enter = new EnterSelector().setSelectorFactory(extFactory);
        final Selector exit = extFactory.create();
        final Selector update = extFactory.create();
        update.enterSelector = enter;
        update.exitSelector = exit;
        final Selector self = this;

        final BindRunnable bind = new BindRunnable() {
            // n is the number of existing slots and m the number of data items. The update and
            // enter groups are indexed by data position and the exit group by node position.
            public void run(final SelectorGroup group, final Object[] groupData) {
                int n = group.size();
                int m = groupData.length;
                int n0 = Math.min(n, m);
                final SelectorGroup updateNodes = new SelectorGroup(m);
                final SelectorGroup enterNodes = new SelectorGroup(m);
                final SelectorGroup exitNodes = new SelectorGroup(n);
                int i;
                Object node;
                Object nodeData;
                // Keyed join. The key function gets the node and its data for existing nodes, but
                // the data array and the item for data items, with -1 as the group index in both
                // cases.
                if (key != null) {
                    final ES6Map<Object, Object> /*<Object, Object(SceneNode|Selector)>*/ nodeByKeyValue = ES6Map.create();
                    final ArrayEx<Object> keyValues = new ArrayEx<Object>(n);

                    for (i = 0; i < n; i++) {
                        if ((node = group.get(i)) == null) {
                            continue;
                        }
                        Object keyValue = key.getValue(node, ((SceneNode)node).getData(), i, -1);
                        // A node whose key already belongs to an earlier node goes straight to
                        // exit, so only the first node per key can be updated.
                        if (nodeByKeyValue.has(keyValue)) {
                            ((SceneNode)node).setProperty("isExit", true);
                            exitNodes.set(i, (SceneNode)node);
                        } else {
                            nodeByKeyValue.set(keyValue, node);
                        }
                        keyValues.set(i, keyValue);
                    }

                    // A key with no node creates an enter placeholder holding the datum, and a key
                    // with a node updates that node's data. Storing self afterwards marks the key
                    // as used, so a later datum with the same key is neither entered nor updated.
                    for (i = 0; i < m; i++) {
                        Object keyValue = key.getValue(groupData, nodeData = groupData[i], i, -1);
                        if (!ObjectConverter.toBoolean(node = nodeByKeyValue.get(keyValue))) {
                            enterNodes.set(i, new EmptySceneNode(nodeData));
                        } else if (node != self) {
                            updateNodes.set(i, (SceneNode)node);
                            ((SceneNode)node).setData(nodeData);
                        }
                        nodeByKeyValue.set(keyValue, self);
                    }

                    // Worked case: nodes keyed [A, B, C] and data keyed [B, D] give update slot 0
                    // as node B, enter slot 1 as D, and exit slots 0 and 2 for nodes A and C. Node
                    // B is skipped here because its key now maps to self.
                    for (i = 0; i < n; i++) {
                        if (nodeByKeyValue.get(keyValues.get(i)) != self && (node = group.get(i)) != null) {
                            ((SceneNode)node).setProperty("isExit", true);
                            exitNodes.set(i, (SceneNode)node);
                        }
                    }
                } else {
                    // Index join: the first min(n, m) slots pair node i with datum i, and a null
                    // node slot becomes an enter placeholder. For example, with 3 nodes and 5 data
                    // items, slots 0 to 2 update and slots 3 and 4 enter.
                    for (i = 0; i < n0; i++) {
                        node = group.get(i);
                        nodeData = groupData[i];

                        if ((SceneNode)node != null) {
                            ((SceneNode)node).setData(nodeData);
                            updateNodes.set(i, (SceneNode)node);
                        } else {
                            enterNodes.set(i, new EmptySceneNode(nodeData));
                        }
                    }
                    // Continues from n0. This adds enter slots only when there are more data items
                    // than nodes, and the next loop adds exit slots only when there are more nodes
                    // than data items; for example, 5 nodes and 2 items exit slots 2 to 4.
                    for (; i < m; i++) {
                        enterNodes.set(i, new EmptySceneNode(groupData[i]));
                    }
                    for (; i < n; i++) {
                        if ((node = group.get(i)) == null) {
                            continue;
                        }
                        ((SceneNode)node).setProperty("isExit", true);
                        exitNodes.set(i, (SceneNode)node);
                    }
                }

                // Gives the enter group a reference to the matching update group.
                enterNodes.update = updateNodes;

                // set the parent nodes
                SceneNode parentNode = group.parentNode;
                // All three groups keep the original group's parent, so nodes appended through
                // enter land under the same parent as the existing ones.
                enterNodes.parentNode = exitNodes.parentNode = updateNodes.parentNode = parentNode;

                // push the selector groups out to the output selectors
                enter.add(enterNodes);
                update.add(updateNodes);
                exit.add(exitNodes);
            }
        };

        // A data function is called once per group, with the group as context, the parent node's
        // data and the group index, and its result is cast to Object[].
        if (value instanceof ValueFunction) {
            while (++j < n) {
                SelectorGroup group = get(j);
                @SuppressWarnings("unchecked")
                ValueFunction<Object, ?> resultFn = (ValueFunction<Object, ?>) value;
                final Object[] groupData = (Object[]) resultFn.getValue(group, group.parentNode.getData(), j, -1);
                bind.run(group, groupData);
            }
        } 
        else {
            Object[] array;
            // A List is copied to an array once, and that same array is bound to every group.
            if (value instanceof List) {
                array = ((List<?>)value).toArray();
            } else {
                array = (Object[]) value;
            }
            
            while (++j < n) {
                bind.run(this.get(j), array);
            }            
        }
        return update;
    }

    /**
     * Only meaningful on a selector returned by data(...); otherwise null.
     */
    public Selector enter() {
        return enterSelector;
    }

    /**
     * Only meaningful on a selector returned by data(...); otherwise null.
     */
    public Selector exit() {
        return exitSelector;
    }   

    public Transition transition() {
        return transition((String)null);
    }

    /**
     * When InheritedTransition.get() yields a transition info, the new transition is built from
     * it; otherwise a fresh one is created for the name.
     */
    public Transition transition(String name) {
        TransitionInfo inherit = InheritedTransition.get();
        if (inherit != null) {
            return Transition.create(this, name, inherit);
        }
        return Transition.create(this, name);
    }

    public Selector interrupt() {
        return interrupt(null);
    }
    
    /**
     * Looks for the tracker stored on the first node under the transition's namespace. It returns
     * the info for the first key the tracker iterates, and null when there is no node, no tracker
     * or no entry.
     */
    public ITransitionInfo getTransitionInfo(String name) {
        String namespace = TransitionUtil.transitionNamespace(name);

        SceneNode node = this.node();
        TransitionTracker tracker = (node != null) ? (TransitionTracker) node.getProperty(namespace) : null;
        if (tracker != null) {
            for (Iterator<?> iterator = tracker.keySet().iterator();
                 iterator.hasNext(); ) {
                Integer key = (Integer) iterator.next();
                TransitionInfo info = tracker.get(key);
                return info;
            }
        }
        return null;
    }

    /**
     * Interrupts the transitions in the namespace derived from name on every non-null node, with
     * null selecting the default name.
     */
    public Selector interrupt(String name) {
        int m = length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    TransitionUtil.interruptNS(node, TransitionUtil.transitionNamespace(name));
                }
            }
        }
        return this;
    }

    public Selector pause() {
        return pause(null);
    }
    
    /**
     * Same walk as interrupt, but pauses the named transitions.
     */
    public Selector pause(String name) {
        int m = length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    TransitionUtil.pauseNS(node, TransitionUtil.transitionNamespace(name));
                }
            }
        }
        return this;
    }

    public Selector resume() {
        return resume(null);
    }
    
    /**
     * Same walk as interrupt, but resumes the named transitions.
     */
    public Selector resume(String name) {
        int m = length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    TransitionUtil.resumeNS(node, TransitionUtil.transitionNamespace(name));
                }
            }
        }
        return this;
    }

    public Selector end() {
        return end(null);
    }
    
    /**
     * Same walk as interrupt, but ends the named transitions.
     */
    public Selector end(String name) {
        int m = length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    TransitionUtil.endNS(node, TransitionUtil.transitionNamespace(name));
                }
            }
        }
        return this;
    }    

    /**
     * Converts the query into a per-node function through SelectorHelper.selector.
     */
    public Selector select(Object query) {
        return select(SelectorHelper.selector(query));
    }

    /**
     * Output groups keep the size and parentNode of the input groups, and null nodes or a null
     * function leave null slots. For example, [a, null, b] becomes [f(a), null, f(b)]. Data is
     * copied to a result node only when the source node has data.
     */
    public Selector select(ValueFunction<? super SceneNode, SceneNode> valueFunction) {
        Selector subgroups = getSelectorFactory().create();
        Selector selector = this;
        int m = selector.length();
        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SelectorGroup subgroup;
        SceneNode node;
        SceneNode subnode;

        for (; j < m; j ++) {
            group = selector.get(j);
            (subgroup = new SelectorGroup()).parentNode = group.parentNode;
            subgroups.add(subgroup);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null && valueFunction!=null) {
                    subgroup.add(subnode = valueFunction.getValue(node, node.getData(), i, j));
                    if (subnode != null && node.hasData()) {
                        subnode.setData(node.getData());
                    }
                }
                else {
                    subgroup.add(null);
                }
            }
        }
        return subgroups;
    }

    /**
     * Converts the query into a per-node function that returns a list of matches.
     */
    public Selector selectAll(String query) {
        return selectAll(SelectorHelper.selectorAll(query));
    }

    /**
     * Produces one output group per non-null input node, and that node becomes the group's
     * parentNode. Three groups holding five nodes in total therefore give five groups; a null
     * function gives empty groups.
     */
    public Selector selectAll(ValueFunction<? super SceneNode, List<SceneNode>> selector) {
        Selector subgroups = getSelectorFactory().create();
        int m = this.length();

        int j, n, i;
        SelectorGroup subgroup;
        SceneNode node;

        for (j = 0; j < m; j++) {
            subgroup = new SelectorGroup();
            SelectorGroup group = this.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    subgroups.add(subgroup = createSelectorGroupFromNodes(selector!=null?selector.getValue(node, node.getData(), i, j):null));
                    subgroup.parentNode = node;
                }
            }
        }
        return subgroups;
    }

    /**
     * Processes a callback for each element in the Selection.
     *
     * @param callback  callback function to process
     * @return a reference to this Selection
     */
    public Selector each(CallbackFunction<? super SceneNode> callback) {
        return SelectorHelper.each(this, callback);
    }

    /**
     * Calls a function for each element in the Selection.
     *
     * @param type      unused
     * @param listener  the function to run for each element
     * @return a reference to this Selection
     */
    public Selector each(String type, final RunFunction<? super SceneNode> listener) {
        // Adapts the RunFunction to the CallbackFunction form that SelectorHelper.each expects.
        return SelectorHelper.each(this, new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                listener.run(context, data, index, groupIndex);
            }
        });
    }

    /**
     * Calls a RunFunction for this object in the Selection.
     *
     * @param callback  callback function to process
     * @param args      additional arguments, passed after this Selection
     * @return a reference to this Selection
     */
    public Selector call(RunFunction<? super Selector> callback, Object... args) {
        // The selection is placed before the extra arguments. For example, call(fn, 1, 2) runs fn
        // with this as context and [this, 1, 2] as arguments.
        List<Object> list = Lang.toList(args);
        list.add(0, this);
        callback.run(this, list.toArray());
        return this;
    }

    /**
     * Creates a single group holding the node, or an empty group when it is null, with the
     * document element for that node as its parent.
     */
    public Selector init(SceneNode node) {
        SelectorGroup group = createSelectorGroupFromNode(node);
        add(group);
        group.parentNode = PlatformInitialization.getDocumentElement(node);
        return this;
    }

    /**
     * Keeps the list's order, and uses the document element of the platform's document as the
     * parent.
     */
    public Selector initAll(List<SceneNode> nodes) {
        SelectorGroup group = createSelectorGroupFromNodes(nodes);
        add(group);
        group.parentNode = PlatformInitialization.getDocumentElement(PlatformInitialization.getDocument());
        return this;
    }

    /**
     * Takes the first match of a document-wide query, as adjusted by Configuration.filter, and
     * groups it like init(node).
     */
    public Selector init(String query) {
        SceneNode node = Configuration.INSTANCE.filter(QueryUtil.getQueryEngine(null).querySelector(query), query);
        SelectorGroup group = createSelectorGroupFromNode(node);
        add(group);
        group.parentNode = PlatformInitialization.getDocumentElement(node);
        return this;
    }

    /**
     * Takes every document-wide match after Configuration.filterArray, in the order returned.
     */
    public Selector initAll(String query) {

        List<SceneNode> nodes = Configuration.INSTANCE.filterArray(QueryUtil.getQueryEngine(null).querySelectorAll(query));
        SelectorGroup group = createSelectorGroupFromNodes(nodes);
        add(group);
        group.parentNode = PlatformInitialization.getDocumentElement(PlatformInitialization.getDocument());
        return this;
    }

    /**
     * Walks each group from last to first, keeping next as the nearest later non-null node, and
     * moves a node before next when it is not already next's previous sibling. For example, with
     * children c, a, b and group [a, b, c], b moves before c, then a before b, giving a, b, c.
     */
    public Selector order() {
        int m = length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode next, node;
    
        for (; j < m; j++) {
            group = get(j);
            i = group.length() - 1;
            // Groups with zero or one slot need no reordering. While the trailing slots are null,
            // next stays null and nothing moves.
            if (i > 0) {
                next = group.get(i);
                while (--i >= 0) {
                    if ((node = group.get(i)) != null) {
                        if (next != null && !next.equals(node.getNextSibling())) {
                            next.getParentNode().insertBefore(node, next);
                        }
                        next = node;
                    }
                }
            }
        }
        return this;
    }

    /**
     * Only pairs of non-null nodes reach c, which compares their data. Any pair with a null slot
     * is ordered by ObjectConverter applied to each slot's negated truthiness. After the in-memory
     * sort, order() moves the nodes to match.
     */
    public Selector sort2(final Comparator<Object> c) {        
        Comparator<SceneNode> nodeComparator = new Comparator<SceneNode>() {
            public int compare(SceneNode a, SceneNode b) {
                if (a != null && b != null) {
                    return c.compare(a.getData(), b.getData());
                } else {
                    return ObjectConverter.toNumber(!ObjectConverter.toBoolean(a)) - ObjectConverter.toNumber(!ObjectConverter.toBoolean(b));
                }
            }
        };

        int m = length();
        for (int j = 0; j < m; j++) {
            SelectorGroup group = get(j);
            group.sort(nodeComparator);
        }   

        return order();
    }

    /**
     * Sorts every group by its data using Sort.ascending.
     */
    public Selector sort() {
        return sort2(Sort.ascending);
    }
    
    /**
     * A null list yields an empty group, and null entries in the list are kept as null slots.
     */
    private static SelectorGroup createSelectorGroupFromNodes(List<SceneNode> nodes) {
        SelectorGroup result = new SelectorGroup();
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                result.add(nodes.get(i));
            }
        }
        return result;
    }

    /**
     * A null node yields an empty group instead of a group holding one null slot.
     */
    private static SelectorGroup createSelectorGroupFromNode(SceneNode node) {
        SelectorGroup result = new SelectorGroup();
        if (node != null) {
            result.add(node);
        }
        return result;
    }

    /**
     * A factory registered for the parent's qualified name wins; otherwise the factory for the
     * namespace is used. When no namespace is given, the parent's namespace is used; for example,
     * an unprefixed child of a node in namespace X is created with namespace X.
     */
    private static SceneNode createSceneNode(String nsuri, String name, SceneNode context) {
        String _nsuri = nsuri;

        Configuration config = Configuration.INSTANCE;
        SceneNodeFactory nodeFactory = config.getSceneNodeFactory(context.getQualifiedName());
        if (_nsuri == null) {
            _nsuri = context.getNamespaceURI();
        }
        if (nodeFactory == null) {
            nodeFactory = config.getSceneNodeFactory(_nsuri);
        }
        return nodeFactory.create(_nsuri, name, context);
    }

    /**
     * The mirrored copy is registered on the first node and copies this selection's groups. It is
     * returned only when mirror is true, and when there is no node the unregistered, empty
     * mirrored selector is returned.
     */
    public Selector mirror(boolean mirror) {
        MirroredSelector mirroredSelector = new MirroredSelector();
        if (node()!= null) {
            mirroredSelector.register(node()).initWithSelector(this);
            mirroredSelector.mirror(mirror);
        }
        return mirror?mirroredSelector:this;
    }

    /**
     * Copies the group structure, including parentNode and null slots, into this selector. It
     * appends to any groups already present rather than replacing them.
     */
    protected void initWithSelector(Selector selector) {
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SelectorGroup newgroup;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            newgroup = new SelectorGroup();
            newgroup.parentNode = group.parentNode;
            add(newgroup);
            for (i = 0, n = group.size(); i < n; i++) {
                node = group.get(i);
                if (needsNodeExtension) {
                    node = Configuration.INSTANCE.extendRecursive(node);
                }
                newgroup.add(node);
            }
        }
    }

    /**
     * Returns null when no delegate is registered for id. Otherwise this selection is set as the
     * delegate's target, and the result is returned as a Selector.
     */
    public Selector extension(String id) {
        Object delegate = getSelectorDelegateRegistry().extension(id);
        return delegate!=null?(Selector) ((SelectorDelegate)delegate).setDelegate(this):null;
    }

    /**
     * Registers a delegate factory under id in the current context's registry and returns the
     * registry's result.
     */
    public static boolean extension(String id, ExtensionFactory<SelectorDelegate> extensionFactory) {
        return getSelectorDelegateRegistry().extension(id, extensionFactory);
    }

    /**
     * Detaches the nodes first and then disposes each one. Because remove leaves the groups
     * intact, the second walk still finds every node.
     */
    public Selector dispose() {

        this.remove();
        Selector selector = this;
        int m = selector.length();

        int j = 0;
        int n;
        int i;
        SelectorGroup group;
        SceneNode node;

        for (; j < m; j++) {
            group = selector.get(j);
            for (i = 0, n = group.size(); i < n; i++) {
                if ((node = group.get(i)) != null) {
                    node.dispose();
                }
            }
        }        
        
        return this;
    }
}
