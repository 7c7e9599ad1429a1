package com.ibm.vida.rave.core.transition;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.ease.Easing;
import com.ibm.vida.rave.core.ease.EasingFunction;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.internal.nativeImpl.PlatformInitialization;
import com.ibm.vida.rave.core.internal.nativeImpl.transitions.InheritedTransition;
import com.ibm.vida.rave.core.internal.selector.SelectorHelper;
import com.ibm.vida.rave.core.internal.transitions.TransitionInfo;
import com.ibm.vida.rave.core.internal.transitions.TransitionTracker;
import com.ibm.vida.rave.core.internal.transitions.TransitionUtil;
import com.ibm.vida.rave.core.internal.transitions.TweenFunctions;
import com.ibm.vida.rave.core.internal.transitions.Tweener;
import com.ibm.vida.rave.core.internal.util.NamespaceUtil;
import com.ibm.vida.rave.core.internal.util.QueryUtil;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.QName;

import java.util.List;

/**
 * A Selection whose attribute, style and text changes are interpolated over time.
 */
public final class Transition extends Selection<Transition> {
    
    /**
     * Key under which the per-context transition id counter is stored in the Rave context data.
     */
    @InlineStringConstant
    private static final String TRANSITION_ID_COUNT_KEY = "TRANSITION_ID_COUNT_KEY";
    
    /**
     * Single deprecated listener. Setting it replaces any earlier one, and
     * TransitionCollector.monitorTransitions installs its own monitor here.
     */
    private RunFunction<Transition> _endedCallback;
    
    @InlineStringConstant
    private static final String TEXT_PREFIX = "text";
    
    /**
     * Tween factory names carry a prefix for their kind, so "attr.fill", "style.fill" and "text"
     * are separate keys on the same node.
     */
    @InlineStringConstant
    private static final String ATTR_PREFIX = "attr.";
    
    @InlineStringConstant
    private static final String STYLE_PREFIX = "style.";
    
    /**
     * Mutable holder kept in the context, so incrementing idCount needs no second putData. Because
     * the counter is pre-incremented, the first id handed out is 1.
     */
    private static class TransitionIdCount {
        int idCount = 0;
    };
    
    /**
     * Creates the counter lazily on first use in each Rave context, so ids are unique only within
     * one context.
     */
    private static TransitionIdCount getTransitionIdCount() {
        TransitionIdCount transitionIdCount = (TransitionIdCount)RaveContextManager.INSTANCE.getRaveContext().getData(TRANSITION_ID_COUNT_KEY);
        if (transitionIdCount == null) {
            transitionIdCount = new TransitionIdCount();
            RaveContextManager.INSTANCE.getRaveContext().putData(TRANSITION_ID_COUNT_KEY, transitionIdCount);
        }
        return transitionIdCount;
    }
    
    public static Transition newTransition() {
        return new Selector().init(PlatformInitialization.getDocumentElement(PlatformInitialization.getDocument())).transition((String) null);
    }
    
    public static Transition newTransition(String name) {
        return new Selector().init(PlatformInitialization.getDocumentElement(PlatformInitialization.getDocument())).transition(name);
    }

    /**
     * The identifier of this Transition.
     */
    public final int getId() {
        return id;
    }
    private final int id;
    
    /**
     * The namespace for this Transition.
     */
    public final String getNamespace() {
        return namespace;
    }
    private final String namespace;

    public static Selection<?> newTransition(Selection<?> selection) {
        return newTransition(selection, (String) null);
    }

    public static Selection<?> newTransition(Selection<?> selection, String name) {
        // Returns the selection unchanged when it is null or no inherited transition is set.
        // each(CallbackFunction) below sets one only while its callback runs, so inside such a
        // callback this yields a transition and elsewhere the plain selection.
        return (selection == null || InheritedTransition.get() == null) ? selection : selection.transition(name);
    }
    
    /**
     * Each call takes a fresh id. Null nodes are still added to the subgroups, so positions match
     * the source selector.
     */
    public static Transition create(Selector selector, String name) {
        TransitionIdCount transitionIdCount = getTransitionIdCount();
        int id = ++transitionIdCount.idCount;
        SelectorGroup group, subgroup;
        String namespace = TransitionUtil.transitionNamespace(name);
        Transition subgroups = new Transition(id, namespace);
        SceneNode node;
        TransitionInfo info;
        Transition trans;
        int m = selector.length();
        for (int j = 0; j < m; j++) {
            group = selector.get(j);
            subgroup = new SelectorGroup();
            subgroups.add(subgroup);
            int n = group.size();
            for (int i = 0; i < n; i++) {
                if ((node = group.get(i)) != null) {
                    info = TransitionUtil.getTransitionInfo(node, namespace, id);
                    trans = info.getTransition();
                    // A node already owned by a different Transition causes that whole earlier
                    // transition to be dropped from the collector's list, even if it still owns
                    // other nodes.
                    if (trans != null && trans != subgroups) {
                        TransitionCollector.removeTransition(trans);
                    }
                    info.setTransition(subgroups);
                    info.setIndex(i);
                    info.setGroupIndex(j);
                }
                subgroup.add(node);
            }
        }
        return subgroups;
    }

    public static Transition create(Selector selector, TransitionInfo inherit) {
        return create(selector, (String) null, inherit);
    }

    /**
     * Reuses the inherited transition's id and copies its delay, duration and ease to every node.
     * The start time is not copied, unlike in transition().
     */
    public static Transition create(Selector selector, String name, TransitionInfo inherit) {
        SelectorGroup group, subgroup;
        SceneNode node;
        TransitionInfo info;
        Transition trans;
        String namespace = TransitionUtil.transitionNamespace(name);
        Transition subgroups = new Transition(inherit.getTransitionId(), namespace);
        int m = selector.length();
        for (int j = 0; j < m; j++) {
            group = selector.get(j);
            subgroup = new SelectorGroup();
            subgroups.add(subgroup);
            int n = group.size();
            for (int i = 0; i < n; i++) {
                if ((node = group.get(i)) != null) {
                    info = TransitionUtil.getTransitionInfo(node, namespace, inherit.getTransitionId());
                    info.setIndex(i);
                    trans = info.getTransition();
                    if (trans != null && trans != subgroups) {
                        TransitionCollector.removeTransition(trans);
                    }
                    info.setTransition(subgroups);
                    info.setGroupIndex(j);
                    info.setDelay(inherit.getDelay());
                    info.setDuration(inherit.getDuration());
                    info.setEase(inherit.getEase());
                }
                subgroup.add(node);
            }
        }
        return subgroups;
    }

    /**
     * namespace and id are assigned before this object is handed to the collector and the tweener.
     * Every Transition is registered and scheduled here, including those built by select,
     * selectAll and filter.
     */
    private Transition(int id, String transitionNamespace) {
        super();
        namespace = transitionNamespace;
        this.id = id;
        TransitionCollector.addTransition(this);
        Tweener.schedule(this);
    }

    /**
     * Returns the delay for the first node, or 0.0 if there is no node.
     */
    public double delay() {
        SceneNode node = node();
        return node != null ? TransitionUtil.getTransitionInfo(node, namespace, id).getDelay() : 0.0;
    }

    /**
     * Sets the delay for all nodes in this group.
     * 
     * @param delay the delay value
     */
    public Transition delay(final Object delay) {
        // Converted once, so every node gets the same value.
        final double d = ObjectConverter.toDouble(delay);
        final int transitionId = this.id;
        final String transitionNamespace = this.namespace;
        return SelectorHelper.each(this, new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                TransitionUtil.getTransitionInfo(context, transitionNamespace, transitionId).setDelay(d);
            }
        });
    }

    /**
     * Sets the delay for all nodes in this group using the result from a function.
     * 
     * @param delayFunction a function that computes the delay
     */
    public Transition delay(final ValueFunction<? super SceneNode, ?> delayFunction) {
        final int transitionId = this.id;
        final String transitionNamespace = this.namespace;
        return SelectorHelper.each(this, new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                TransitionUtil.getTransitionInfo(context, transitionNamespace, transitionId).setDelay(ObjectConverter.toDouble((Object) delayFunction.getValue(context, context.getData(), index, groupIndex)));
            }
        });
    }

    /**
     * Returns the duration for the first node, or 250 if there is no node.
     */
    public double duration() {
        SceneNode node = node();
        return node != null ? TransitionUtil.getTransitionInfo(node, namespace, id).getDuration() : 250.0;
    }

    /**
     * Sets the duration for all nodes in this group.
     * 
     * @param duration the duration value
     */
    public Transition duration(final Object duration) {
        final int transitionId = this.id;
        final String transitionNamespace = this.namespace;
        // Clamped to at least 1: 0 or -50 becomes 1.0, so a stored duration is never zero or
        // negative.
        final double d = Math.max(1.0, ObjectConverter.toDouble(duration));
        return SelectorHelper.each(this, new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                TransitionUtil.getTransitionInfo(context, transitionNamespace, transitionId).setDuration(d);
            }
        });
    }

    /**
     * Sets the duration for all nodes in this group using the result from a function.
     * 
     * @param durationFunction a function that computes the duration
     */
    public Transition duration(final ValueFunction<? super SceneNode, ?> durationFunction) {
        final int transitionId = this.id;
        final String transitionNamespace = this.namespace;
        return SelectorHelper.each(this, new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                double d = ObjectConverter.toDouble((Object) durationFunction.getValue(context, data, index, groupIndex));
                // Same clamp as the constant form, applied to each node's computed value.
                TransitionUtil.getTransitionInfo(context, transitionNamespace, transitionId).setDuration(Math.max(1.0, d));
            }
        });
    }

    /**
     * Returns the easing function for the first node, or the default easing function if there is no node.
     */
    public EasingFunction ease() {
        SceneNode node = node();
        return node != null ? TransitionUtil.getTransitionInfo(node, namespace, id).getEase() : Easing.DEFAULT;
    }

    /**
     * Sets the easing function using the specified name and arguments for all nodes in this group.
     * 
     * @param name The name of the easing function.
     */
    public Transition ease(String name, Object... args) {
        // Resolves the easing once, then shares that one function across all nodes.
        return ease(Easing.INSTANCE.ease(name, args));
    }

    /**
     * Sets the easing function for all nodes in this group.
     * 
     * @param easeFunction The easing function.
     */
    public Transition ease(final EasingFunction easeFunction) {
        final int transitionId = this.id;
        final String transitionNamespace = this.namespace;
        return SelectorHelper.each(this, new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                TransitionUtil.getTransitionInfo(context, transitionNamespace, transitionId).setEase(easeFunction);
            }
        });
    }

    /**
     * Interpolates the specified attribute for all nodes in this group.
     * 
     * @param attribute the qualified name of the attribute
     * @param value a function that evaluates to the end value of the attribute
     */
    @Override
    public Transition attr(final String attribute, Object value) {
        // The qualified name is resolved once, outside the per-node tween factory.
        final QName qname = NamespaceUtil.getQName(attribute);
        return TweenFunctions.tween(this, ATTR_PREFIX + attribute, value, new TweenFunctions.GetTween() {
            public ValueFunction<SceneNode, Tween<SceneNode>> getTween(Object v) {
                return TweenFunctions.attr(qname, v);
            }
        });
    }

    @Override
    public Transition attr(String attribute, ValueFunction<? super SceneNode, ?> value) {
        return attr(attribute, (Object)value);
    }

    /**
     * Interpolates the specified attribute for all nodes in this group using a transition interpolator factory.
     * 
     * @param attribute the qualified name of the attribute
     * @param factory a transition interpolator factory that returns an interpolator for the attribute value
     */
    public Transition attrTween(String attribute, TransitionInterpolatorFactory<SceneNode> factory) {
        final QName qname = NamespaceUtil.getQName(attribute);
        // Shares the "attr." key with attr(), so both address the same factory slot for an
        // attribute.
        return tween(ATTR_PREFIX + attribute, TweenFunctions.attrTween(qname, factory));
    }

    /**
     * Interpolates the specified text content for all elements in this group.
     * 
     * @param value a function that evaluates to the end value of the text content
     */
    @Override
    public Transition text(Object value) {
        return TweenFunctions.tween(this, TEXT_PREFIX, value, new TweenFunctions.GetTween() {
            public ValueFunction<SceneNode, Tween<SceneNode>> getTween(final Object v) {
                // Null becomes the empty string. Any other value is converted by string
                // concatenation, e.g. 42 becomes "42".
                final String textValue = v == null ? "" : (v + "");
                return new ValueFunction<SceneNode, Tween<SceneNode>>() {
                    public Tween<SceneNode> getValue(SceneNode context, Object data, int index, int groupIndex) {
                        // The text is set directly when the factory runs. Returning a null tween
                        // leaves nothing to interpolate.
                        context.setText(textValue);
                        return null;
                    }
                };
            };
        });
    }

    @Override
    public Transition text(ValueFunction<? super SceneNode, ?> value) {
        return text((Object)value);
    }

    /**
     * Interpolates the specified CSS style for all elements in this group.
     * 
     * @param styleName the name of the CSS style
     * @param value a function that evaluates to the end value of the style
     */
    @Override
    public Transition style(String styleName, Object value) {
        return style(styleName, value, null);
    }

    /**
     * Interpolates the specified CSS style for all elements in this group.
     * 
     * @param styleName the name of the CSS style
     * @param value a function that evaluates to the end value of the style
     * @param priority the priority of the CSS style
     */
    @Override
    public Transition style(final String styleName, Object value, String priority) {
        // A null priority is passed on as the empty string.
        final String p = priority != null ? priority : "";
        return TweenFunctions.tween(this, STYLE_PREFIX + styleName, value, new TweenFunctions.GetTween() {
            public ValueFunction<SceneNode, Tween<SceneNode>> getTween(Object v) {
                return TweenFunctions.style(styleName, v, p);
            }
        });
    }

    @Override
    public Transition style(String attribute, ValueFunction<? super SceneNode, ?> value) {
        return style(attribute, (Object)value, (String)null);
    }

    @Override
    public Transition style(String attribute, ValueFunction<? super SceneNode, ?> value, String priority) {
        return style(attribute, (Object)value, priority);
    }

    /**
     * Interpolates the specified CSS style for all elements in this group using a transition interpolator factory.
     * 
     * @param styleName the name of the CSS style
     * @param factory a transition interpolator factory that returns an interpolator for the style value
     */
    public Transition styleTween(String styleName, TransitionInterpolatorFactory<SceneNode> factory) {
        return styleTween(styleName, factory, null);
    }

    /**
     * Interpolates the specified CSS style for all elements in this group using a transition interpolator factory.
     * 
     * @param styleName the name of the CSS style
     * @param factory a transition interpolator factory that returns an interpolator for the style value
     * @param priority the priority of the CSS style
     */
    public Transition styleTween(String styleName, TransitionInterpolatorFactory<SceneNode> factory, String priority) {
        return tween(STYLE_PREFIX + styleName, TweenFunctions.styleTween(styleName, factory, priority != null ? priority : ""));
    }

    /**
     * Sets a named transition factory for all nodes in this group, or removes it if the factory is
     * <code>null</code>.
     * 
     * @param factory the transition factory. When the transition starts it will be called with its corresponding node,
     *            and be expected to return a tween, which interpolates and updates the node. If the tween is
     *            <code>null</code>, this transition is a no-op.
     */
    public Transition tween(final String name, final ValueFunction<SceneNode, Tween<SceneNode>> factory) {
        final int transitionId = this.id;
        final String transitionName = this.namespace;
        // A null factory removes the named factory from every node instead of adding one.
        return SelectorHelper.each(this, factory == null ? new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                TransitionUtil.getTransitionInfo(context, transitionName, transitionId).removeTweenFactory(name);
            };
        } : new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                TransitionUtil.getTransitionInfo(context, transitionName, transitionId).addTweenFactory(name, factory);
            }
        });
    }

    /**
     * Returns the named tween factory for the first node.
     */
    public ValueFunction<SceneNode, Tween<SceneNode>> tween(String tweenName) {
        SceneNode node = node();
        return node != null ? TransitionUtil.getTransitionInfo(node, namespace, id).getTweenFactory(tweenName) : null;
    }

    /**
     * Invokes the specified function for each element in this group. Sets the inherited transition to this transition
     * first.
     */
    @Override
    public Transition each(final CallbackFunction<? super SceneNode> callback) {
        final int transitionId = this.id;
        final String transitionNamespace = this.namespace;
        // The previous inherited transition is restored in finally. This way nested each calls and
        // a callback that throws both leave it as it was.
        final TransitionInfo inherit = InheritedTransition.get();
        try {
            return SelectorHelper.each(this, new CallbackFunction<SceneNode>() {
                public void run(SceneNode context, Object data, int index, int groupIndex) {
                    TransitionInfo info = TransitionUtil.getTransitionInfo(context, transitionNamespace, transitionId);
                    InheritedTransition.set(info);
                    callback.run(context, data, index, groupIndex);
                }
            });
        } finally {
            InheritedTransition.set(inherit);
        }
    }
    
    /**
     * Registers a listener for the given event type, such as "end", on the transition of each node.
     */
    @Override
    public Transition each(final String type, final RunFunction<? super SceneNode> listener) {
        final int transitionId = this.id;
        final String transitionNamespace = this.namespace;
        return SelectorHelper.each(this, new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                TransitionInfo info = TransitionUtil.getTransitionInfo(context, transitionNamespace, transitionId);
                // Creates the node's dispatcher on the first registration.
                info.getOrCreateDispatcher().on(type, listener);
            }
        });
    }

    /**
     * Removes each node from its parent when its transition ends, unless another transition is still pending on it.
     */
    @Override
    public Transition remove() {
        final String transitionNamespace = this.namespace;
        return each("end.transition", new RunFunction<SceneNode>() {
            public Object run(SceneNode node, Object... args) {
                SceneNode p = node.getParentNode();
                TransitionTracker t = TransitionUtil.getTransitionTracker(node, transitionNamespace);
                // The tracker counts transitions on the node in this namespace, and a value below
                // 2 is taken as only the ending one remaining. A node without a parent is left in
                // place.
                if (t.count < 2 && p != null) {
                    p.removeChild(node);
                }
                return null;
            }
        });
    }

    /**
     * Invokes the specified function for this transition.
     * 
     * @param callback a function which is passed the transition, as well as any additional arguments passed to call
     *            itself
     * @param args optional arguments to pass along to the callback after the current selection has been passed in
     */
    @Override
    public Transition call(RunFunction<? super Transition> callback, Object... args) {
        // Passes this both as the context and as the first argument: call(f, a, b) runs f with
        // (this, [this, a, b]).
        List<Object> list = Lang.toList(args);
        list.add(0, this);
        callback.run(this, list.toArray());
        return this;
    }

    /**
     * Chains a transition with a new id in the same namespace. Each node's delay is the parent's
     * delay plus its duration, measured from the copied parent start time. With delay 100 and
     * duration 250, the new one waits 350, so it begins as the parent ends.
     */
    @Override
    public Transition transition() {
        final int parentId = this.id;
        TransitionIdCount transitionIdCount = getTransitionIdCount();
        final int newId = ++transitionIdCount.idCount;
        final String ns = this.namespace;
        
        SelectorGroup group, subgroup;
        SceneNode node;
        TransitionInfo info, pinfo;
        Transition trans;
        Transition subgroups = new Transition(newId, ns);
        int m = length();
        for (int j = 0; j < m; j++) {
            group = get(j);
            subgroup = new SelectorGroup();
            subgroups.add(subgroup);
            int n = group.size();
            for (int i = 0; i < n; i++) {
                if ((node = group.get(i)) != null) {
                    info = TransitionUtil.getTransitionInfo(node, ns, newId);
                    trans = info.getTransition();
                    if (trans != null && trans != subgroups) {
                        TransitionCollector.removeTransition(trans);
                    }
                    info.setTransition(subgroups);
                    info.setIndex(i);
                    info.setGroupIndex(j);

                    // Reads the parent's per-node info under the parent id, in the same namespace.
                    pinfo = TransitionUtil.getTransitionInfo(node, ns, parentId);
                    info.setDelay(pinfo.getDelay() + pinfo.getDuration());
                    info.setDuration(pinfo.getDuration());
                    info.setEase(pinfo.getEase());
                    info.setStartTime(pinfo.getStartTime());
                }
                subgroup.add(node);
            }
        }
        return subgroups;
    
    }

    @Override
    public Transition transition(String transitionNamespace) {
        return transition();
    }

    @Override
    public boolean isTransition() {
        return true;
    }

    /**
     * Selects the first descendant element matching the specified selector for each element in this group.
     * 
     * @param query the selector string
     */
    @Override
    public Transition select(Object query) {
        return select(SelectorHelper.selector(query));
    }

    /**
     * Selects the first descendant element matching the specified selector for each element in this group.
     * 
     * @param valueFunction the selector
     */
    @Override
    public Transition select(ValueFunction<? super SceneNode, SceneNode> valueFunction) {
        // Keeps this transition's id and namespace. A null parent gives a null entry, so indexes
        // stay aligned. A found subnode takes the parent's data only if the parent has data, and
        // also takes the parent's delay, duration and ease.
        SelectorGroup group, subgroup;
        SceneNode node, subnode;
        Transition subgroups = new Transition(id, namespace);
        int m = length();
        for (int j = 0; j < m; j++) {
            group = get(j);
            subgroup = new SelectorGroup();
            subgroups.add(subgroup);
            int n = group.size();
            for (int i = 0; i < n; i++) {
                if ((node = group.get(i)) != null) {
                    subgroup.add(subnode = valueFunction.getValue(node, node.getData(), i, j));
                    if (subnode != null) {
                        if (node.hasData()) {
                            subnode.setData(node.getData());
                        }
                        TransitionInfo inherit = TransitionUtil.getTransitionInfo(node, namespace, id);
                        TransitionInfo info = TransitionUtil.getTransitionInfo(subnode, namespace, id);
                        Transition trans = info.getTransition();
                        if (trans != null && trans != subgroups) {
                            TransitionCollector.removeTransition(trans);
                        }
                        info.setTransition(subgroups);
                        info.setIndex(i);
                        info.setGroupIndex(j);
                        info.setDelay(inherit.getDelay());
                        info.setDuration(inherit.getDuration());
                        info.setEase(inherit.getEase());
                    }
                } else {
                    subgroup.add(null);
                }
            }
        }
        return subgroups;
    }

    /**
     * Selects descendant elements matching the specified selector for each element in this group.
     * 
     * @param query the selector string
     */
    @Override
    public Transition selectAll(String query) {
        return selectAll(SelectorHelper.selectorAll(query));
    }

    /**
     * Selects descendant elements matching the specified selector for each element in this group.
     * 
     * @param selector the selector
     */
    @Override
    public Transition selectAll(ValueFunction<? super SceneNode, List<SceneNode>> selector) {
        // One subgroup per non-null parent node, so the group index is the parent's index i and
        // the index is the position k among its matches. Null parents add no subgroup. Null
        // matches stay in the subgroup but get no transition info.
        SelectorGroup group, subgroup;
        SceneNode node, subnode;
        List<SceneNode> subnodes;
        Transition subgroups = new Transition(id, namespace);
        int m = length();
        for (int j = 0; j < m; j++) {
            group = get(j);
            int n = group.size();
            for (int i = 0; i < n; i++) {
                if ((node = group.get(i)) != null) {
                    subgroup = new SelectorGroup();
                    subnodes = selector.getValue(node, node.getData(), i, j);
                    subgroups.add(subgroup);
                    TransitionInfo inherit = TransitionUtil.getTransitionInfo(node, namespace, id);
                    int o = subnodes.size();
                    for (int k = 0; k < o; k++) {
                        if ((subnode = subnodes.get(k)) != null) {
                            TransitionInfo info = TransitionUtil.getTransitionInfo(subnode, namespace, id);
                            Transition trans = info.getTransition();
                            if (trans != null && trans != subgroups) {
                                TransitionCollector.removeTransition(trans);
                            }
                            info.setTransition(subgroups);
                            info.setIndex(k);
                            info.setGroupIndex(i);
                            info.setDelay(inherit.getDelay());
                            info.setDuration(inherit.getDuration());
                            info.setEase(inherit.getEase());
                        }
                        subgroup.add(subnode);
                    }
                }
            }
        }
        return subgroups;
    }

    /**
     * Filters the element list.
     * 
     * @param filter a selector which matches the elements to retain
     */
    @Override
    public Transition filter(final String filter) {
        return filter(new ValueFunction<SceneNode, Boolean>() {
            public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
                return QueryUtil.getQueryEngine(context).matches(context, filter);
            }
        });
    }

    /**
     * Filters the element list.
     * 
     * @param filterFunction a function to invoke on each element which returns true if the element should be retained
     */
    @Override
    public Transition filter(ValueFunction<? super SceneNode, Boolean> filterFunction) {
        // Keeps the id and namespace and does not touch transition info, so kept nodes retain
        // their original indexes and timing. Null and rejected nodes are dropped rather than left
        // as null entries.
        SelectorGroup group, subgroup;
        SceneNode node;
        Transition subgroups = new Transition(id, namespace);
        int m = length();
        for (int j = 0; j < m; j++) {
            subgroup = new SelectorGroup();
            subgroups.add(subgroup);
            group = get(j);
            int n = group.size();
            for (int i = 0; i < n; i++) {
                if ((node = group.get(i)) != null && filterFunction.getValue(node, node.getData(), i, j)) {
                    subgroup.add(node);
                }
            }
        }
        return subgroups;
    }

    @Override
    public boolean isEmpty() {
        // True when there are no groups or every group is null or empty.
        boolean empty = true;
        for (int i = 0; i < length(); i++) {
            if (get(i) != null && !get(i).isEmpty()) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Sets a callback for whenever all of the transitions in the group have ended
     * 
     * @param callback a function that is called back when all transitions complete.  
     */
    @Deprecated
    public void transitionEndedCallback(RunFunction<Transition> callback) {
        _endedCallback = callback;
    }

    /**
     * Notifies subscribers that one of the transitions within this Transition completed.
     */
    @Deprecated
    public void nodeTransitionComplete() {
        // Does nothing when no callback is set.
        if (_endedCallback != null) {
            _endedCallback.run(this);
        }
    }
}
