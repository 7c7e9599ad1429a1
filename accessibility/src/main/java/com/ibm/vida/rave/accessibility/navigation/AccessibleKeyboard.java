/*
 * Keyboard navigation for accessibility. bind treats each selected node as a navigation root: it
 * gives the node's subtree a shadow tree builder, forwards ravefocus events to that builder and
 * applies the key binding to the node's owner. The constructor wires eight RunFunctions to the
 * arrow, page and home/end keys. Each one reads the current focus from the FocusEventHandler,
 * walks FocusController's focus order while skipping nodes without accessible info, fires focus on
 * the result and calls Rave.event.preventDefault on every path. previousLevel is the one handler
 * that focuses its target without checking for accessible info.
 */
package com.ibm.vida.rave.accessibility.navigation;

import com.ibm.vida.rave.accessibility.ShadowTreeBuilder;
import com.ibm.vida.rave.accessibility.internal.AccessibilityUtil;
import com.ibm.vida.rave.accessibility.internal.nativeImpl.AccessibleContext;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.FocusEventHandler;
import com.ibm.vida.rave.core.event.UIEvent;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.navigation.Navigation;
import com.ibm.vida.rave.navigation.focus.FocusController;
import com.ibm.vida.rave.navigation.internal.Keyboard;
import com.ibm.vida.rave.navigation.keyboard.KeyBinding;

/**
 * An instance of AccessibleKeyboard.
 */
public final class AccessibleKeyboard implements Keyboard {

    /**
     * Set to true on each bound node in bind; isNavigationRoot only checks that the property is
     * non-null.
     */
    private static final String NATIVATION_ROOT = "__rave-kbnav-root__";

    /**
     * The largest number of accessible nodes that nextStep and previousStep move past in one key
     * press.
     */
    private static final int STEP = 20;

    /**
     * Created once per keyboard. The constructor registers every key handler on it, and bind
     * applies it to the owner of each bound node.
     */
    private final KeyBinding kb = Navigation.keybinding();

    /**
     * The handlers read this field each time a key is pressed, so replacing it through
     * focusEventHandler(handler) changes the handler they use; builders already set up in bind
     * keep the handler that was passed to setUp.
     */
    private FocusEventHandler eventHandler = Rave.behavior.focusEventHandler();

    /**
     * Shared by all keyboards. On a ravefocus event it finds the builder stored on the event
     * target and asks that builder to focus the target; it returns early when the target has no
     * builder.
     */
    private static final SelectorEventListener<UIEvent> FOCUS_LISTENER = new SelectorEventListener<UIEvent>() {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onEvent(SceneNode context, Object data, int index, int count, UIEvent event) {
            ShadowTreeBuilder stb = AccessibilityUtil.getShadowTreeBuilder((SceneNode) event.target);
            if (stb == null) { // no shadow tree (AWT's AccessibleContext makes none)
                return;
            }
            if (event.target != null) {
                stb.focus((SceneNode) event.target);
            } else {
                stb.focus(null);
            }
        }
    };

    /**
     * Called once per node during bind. The default delegates to
     * AccessibleContext.createShadowTreeBuilder, which returns null, so no builder is set up
     * unless this function is replaced before bind.
     */
    private ValueFunction<? super SceneNode, ? extends ShadowTreeBuilder> treeBuilder = new ValueFunction<SceneNode, ShadowTreeBuilder>() {

        @Override
        public ShadowTreeBuilder getValue(SceneNode context, Object data, int i, int count) {
            return AccessibleContext.createShadowTreeBuilder();
        }
    };

    /**
     * Key handlers built in the constructor; each captures self and reads eventHandler when it
     * runs, not when it is built.
     */
    private final RunFunction<SceneNode> next;
    private final RunFunction<SceneNode> previous;
    private final RunFunction<SceneNode> nextStep;
    private final RunFunction<SceneNode> previousStep;
    private final RunFunction<SceneNode> first;
    private final RunFunction<SceneNode> last;
    private final RunFunction<SceneNode> nextLevel;
    private final RunFunction<SceneNode> previousLevel;

    public AccessibleKeyboard() {
        final AccessibleKeyboard self = this;

        next = new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                SceneNode focused = self.eventHandler.focused();
                // Keys pressed while focus is on a navigation root, or while nothing is focused,
                // change nothing but still suppress the default action.
                if (focused != null && !isNavigationRoot(focused)) {
                    // Steps forward through the focus order until a node with accessible info
                    // turns up or the order runs out.
                    while ((focused = FocusController.nextFocusableNode(focused)) != null && !AccessibilityUtil.hasAccessibleInfo(focused)) {
                    }
                    // No accessible node lies ahead, so focus stays where it is.
                    if (focused == null) {
                        Rave.event.preventDefault();
                        return null;
                    }
                    self.eventHandler.fireFocus(focused);
                }
                Rave.event.preventDefault();
                return null;
            }
        };

        previous = new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                SceneNode focused = self.eventHandler.focused();
                if (focused != null && !isNavigationRoot(focused)) {
                    // Mirror of next, walking backwards; at the start of the order focus stays
                    // put.
                    while ((focused = FocusController.previousFocusableNode(focused)) != null && !AccessibilityUtil.hasAccessibleInfo(focused)) {
                    }
                    if (focused == null) {
                        Rave.event.preventDefault();
                        return null;
                    }
                    self.eventHandler.fireFocus(focused);
                }
                Rave.event.preventDefault();
                return null;
            }
        };

        nextStep = new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                SceneNode focused = self.eventHandler.focused();
                if (focused != null && !isNavigationRoot(focused)) {
                    int i = 0;
                    SceneNode tmp = focused;
                    SceneNode node = focused;
                    // Counts only accessible nodes and remembers the last one seen. With STEP 20
                    // and only 5 accessible nodes ahead, the walk runs off the end and focus lands
                    // on the fifth.
                    while (i < STEP && tmp != null) {
                        tmp = FocusController.nextFocusableNode(tmp);
                        if (tmp != null && AccessibilityUtil.hasAccessibleInfo(tmp)) {
                            node = tmp;
                            i++;
                        }
                    }
                    // Focus is fired only if at least one accessible node was found.
                    if (node != focused) {
                        self.eventHandler.fireFocus(node);
                    }
                }
                Rave.event.preventDefault();
                return null;
            }
        };

        previousStep = new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                SceneNode focused = self.eventHandler.focused();
                if (focused != null && !isNavigationRoot(focused)) {
                    int i = 0;
                    SceneNode tmp = focused;
                    SceneNode node = focused;
                    // Same walk as nextStep, but backwards through the focus order.
                    while (i < STEP && tmp != null) {
                        tmp = FocusController.previousFocusableNode(tmp);
                        if (tmp != null && AccessibilityUtil.hasAccessibleInfo(tmp)) {
                            node = tmp;
                            i++;
                        }
                    }
                    if (node != focused) {
                        self.eventHandler.fireFocus(node);
                    }
                }
                Rave.event.preventDefault();
                return null;
            }
        };

        first = new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                SceneNode focused = self.eventHandler.focused();
                if (focused != null && !isNavigationRoot(focused)) {
                    // Starts at the first focusable node and, if that node lacks accessible info,
                    // walks forward to the first one that has it.
                    SceneNode node = FocusController.nextFocusableNodeFromStart(focused);
                    if (!AccessibilityUtil.hasAccessibleInfo(node)) {
                        while ((node = FocusController.nextFocusableNode(node)) != null && !AccessibilityUtil.hasAccessibleInfo(node)) {
                        }
                    }
                    // Nothing is fired when no accessible node exists or when focus is already on
                    // the target.
                    if (node != null && focused != node) {
                        self.eventHandler.fireFocus(node);
                    }
                }
                Rave.event.preventDefault();
                return null;
            }
        };

        last = new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                SceneNode focused = self.eventHandler.focused();
                if (focused != null && !isNavigationRoot(focused)) {
                    // Mirror of first: starts at the last focusable node and walks backwards to
                    // the nearest one with accessible info.
                    SceneNode node = FocusController.previousFocusableNodeFromEnd(focused);
                    if (!AccessibilityUtil.hasAccessibleInfo(node)) {
                        while ((node = FocusController.previousFocusableNode(node)) != null && !AccessibilityUtil.hasAccessibleInfo(node)) {
                        }
                    }
                    if (node != null && focused != node) {
                        self.eventHandler.fireFocus(node);
                    }
                }
                Rave.event.preventDefault();
                return null;
            }
        };

        nextLevel = new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                SceneNode focused = self.eventHandler.focused();
                // Unlike the other handlers, this one does not reject the navigation root. bind
                // focuses the root, so pressing RIGHT there moves into its children; on a leaf the
                // key does nothing.
                if (focused != null && focused.hasChildNodes()) {
                    SceneNode node = FocusController.nextLevelFocusableNode(focused);
                    // If the first node of the next level has no accessible info, the search
                    // carries on forward in the focus order and may pass beyond that level.
                    if (!AccessibilityUtil.hasAccessibleInfo(node)) {
                        while ((node = FocusController.nextFocusableNode(node)) != null && !AccessibilityUtil.hasAccessibleInfo(node)) {
                        }
                    }
                    if (node != null) {
                        self.eventHandler.fireFocus(node);
                    }
                }
                Rave.event.preventDefault();
                return null;
            }
        };

        previousLevel = new RunFunction<SceneNode>() {

            @Override
            public Object run(SceneNode context, Object... args) {
                SceneNode focused = self.eventHandler.focused();
                if (focused != null && !isNavigationRoot(focused)) {
                    // The returned node is focused as it is, without the accessible info check the
                    // other handlers apply.
                    SceneNode node = FocusController.previousLevelFocusableNode(focused);
                    if (node != null) {
                        self.eventHandler.fireFocus(node);
                    }
                }
                Rave.event.preventDefault();
                return null;
            }
        };

        /** @keycode 40 Next: the DOWN key. */
        this.kb.on(40, next)

        /** @keycode 38 Previous: the UP key. */
                .on(38, previous)

        /** @keycode 34 Next Step: the PAGE DOWN key. */
                .on(34, nextStep)

        /** @keycode 33 Previous Step: the PAGE UP key. */
                .on(33, previousStep)

        /** @keycode 36 First: the HOME key. */
                .on(36, first)

        /** @keycode 35 Last: the END key. */
                .on(35, last)

        /** @keycode 39 Next Level: the RIGHT key. */
                .on(39, nextLevel)

        /** @keycode 37 Previous Level: the LEFT key. */
                .on(37, previousLevel);
    }

    /**
     * Lets the keyboard be applied as a RunFunction; the selector must be passed as the first
     * argument.
     */
    @Override
    public Object run(Object c, Object... args) {
        Selector s = (Selector) args[0];
        bind(s);
        return null;
    }

    /**
     * Binds the keyboard to a given selector.
     *
     * @param selector The selector to bind the keyboard to.
     */
    public void bind(Selector selector) {
        final AccessibleKeyboard self = this;

        selector.each(new CallbackFunction<SceneNode>() {

            @SuppressWarnings("ConstantConditions")
            @Override
            public void run(SceneNode context, Object data, int i, int count) {
                // Each selected node becomes a separate navigation root with its own builder.
                Selector s = Rave.select(context);
                ShadowTreeBuilder stb = self.treeBuilder.getValue(context, data, i, count);
                // The builder is stored on the whole subtree before extendRecursive runs, so the
                // SVG extension factory, which looks for this property on a node or its parent,
                // wraps these nodes.
                AccessibilityUtil.recursiveSetShadowTreeBuilder(context, stb);
                Rave.configuration.extendRecursive(context);
                // setUp runs only when a builder was created, and it receives the event handler
                // current at bind time.
                if (stb != null) {
                    stb.setUp(context, self.eventHandler);
                }
                s.on("ravefocus", FOCUS_LISTENER);
                // The key binding is applied to the root's owner, not to the root itself.
                Rave.select(context.getOwner()).call((RunFunction) self.keyBinding());
                // Marks the root so that every navigation handler except nextLevel leaves focus
                // unchanged while the root is focused.
                s.property(NATIVATION_ROOT, true);
                // Initial focus is placed on the root; from there RIGHT moves focus into its
                // children.
                self.eventHandler.focused(context);
            }
        });
    }

    /**
     * Gets the shadow tree builder of the keyboard.
     *
     * @return The shadow tree builder of the keyboard.
     */
    public ValueFunction<? super SceneNode, ? extends ShadowTreeBuilder> shadowTreeBuilder() {
        return treeBuilder;
    }

    /**
     * Sets the shadow tree builder of the keyboard to a given shadow tree builder.
     *
     * @param shadowTreeBuilder The shadow tree builder of the keyboard.
     * @return self The keyboard itself.
     */
    public AccessibleKeyboard shadowTreeBuilder(ValueFunction<? super SceneNode, ? extends ShadowTreeBuilder> shadowTreeBuilder) {
        // Affects only later bind calls; nodes that are already bound keep the builder they were
        // given.
        this.treeBuilder = shadowTreeBuilder;
        return this;
    }

    /**
     * Returns the key binding to control the navigation actions.
     *
     * @return The key binding that is bound to the keyboard.
     */
    public KeyBinding keyBinding() {
        return this.kb;
    }

    /**
     * Returns the focus event handler used by the keyboard.
     *
     * @return The focus event handler used by the keyboard.
     */
    public FocusEventHandler focusEventHandler() {
        return this.eventHandler;
    }

    /**
     * Sets the focus event handler to a given one.
     *
     * @param handler An instance of a FocusEventHandler.
     * @return The keyboard itself.
     */
    public AccessibleKeyboard focusEventHandler(FocusEventHandler handler) {
        this.eventHandler = handler;
        return this;
    }

    private static boolean isNavigationRoot(SceneNode node) {
        return node.getProperty(NATIVATION_ROOT) != null;
    }
}
