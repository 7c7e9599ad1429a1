/*
 * Wires a bundle's named actions to scene events: each action gets an operation from
 * OperationsUtil plus a bind function and an unbind function that register listeners on nodes
 * found through context.node.selectAll. Bind functions register a listener that calls the action,
 * usually with the selection of the node that fired; the matching unbind function registers the
 * same event names with a null listener. Setup only stores these functions on the actions;
 * listeners are attached when a stored bind function is called, and elements are looked up again
 * at that moment.
 */
package com.ibm.vida.rave.library.action;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.action.internal.OperationsUtil;
import com.ibm.vida.rave.library.action.internal.PanZoomOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class BundleUtils {

    /*
     * Default interactions are supplied by the library.
     */

    public static void setupDefaultActions(@SwiftWeak final BundleContext context, final String element,
            final OMap<String, Object> originalStyle) {

        ActionImpl highlightAction =
                setupAction(context, element, "highlight", new String[] { "mouseenter.default" });
        // setupAction has already stored the mouseenter binding for the element; the operation set
        // here is what runs when that event fires.
        highlightAction.setOperation(OperationsUtil.highlight());

        ActionImpl dehighlightAction =
                setupAction(context, element, "unhighlight", new String[] { "mouseout.default" });
        // originalStyle is handed to the operations that take nodes out of a state: unhighlight,
        // deselectAll and toggleSelection.
        dehighlightAction.setOperation(OperationsUtil.unhighlight(originalStyle));

        // No bind or unbind function is set for select and deselect in this method, only their
        // operations.
        context.actions.action("select").setOperation(OperationsUtil.select());
        context.actions.action("deselect").setOperation(OperationsUtil.deselect());

        // Deselect All
        final ActionImpl deselectAllAction = context.actions.action("deselectAll");
        deselectAllAction.setOperation(OperationsUtil.deselectAll(originalStyle));

        // Clicking or touching the .background node passes the selection of every matching element
        // to deselectAll, ignoring which node was hit.
        SelectorEventListener<Event> deselectAllEventListener = new SelectorEventListener<Event>() {
            @Override
            public void onEvent(SceneNode context1, Object d, int i, int seriesIndex, Event control) {
                deselectAllAction.call(context.node.selectAll(element));
            }
        };

        deselectAllAction.setBindFn(bindOrUnbindActionFunctionCreater(context, ".background", new String[] {
                "click.default", "touchstart.default" }, deselectAllEventListener));
        // Unbinding registers the same two events on .background with a null listener.
        deselectAllAction.setUnbindFn(bindOrUnbindActionFunctionCreater(context, ".background", new String[] {
                "click.default", "touchstart.default" }, null));

        // Toggle Selection
        final ActionImpl toggleSelectionAction =
                (ActionImpl) context.actions.action("toggleSelect").setOperation(
                        OperationsUtil.toggleSelection(originalStyle));

        SelectorEventListener<Event> toggleSelectionListener = new SelectorEventListener<Event>() {
            @Override
            public void onEvent(SceneNode context1, Object d, int i, int seriesIndex, Event control) {
                // The operation receives two arguments: the clicked node's selection first, and
                // the selection of all matching elements second.
                toggleSelectionAction.call(Rave.select(context1), context.node.selectAll(element));
            }
        };

        toggleSelectionAction.setBindFn(bindOrUnbindActionFunctionCreater(context, element, new String[] {
                "click.default", "touchstart.default" }, toggleSelectionListener));
        toggleSelectionAction.setUnbindFn(bindOrUnbindActionFunctionCreater(context, element, new String[] {
                "click.default", "touchstart.default" }, null));

        // Pan / Zoom
        setupZoomAction(context);

    }

    public static void setupZoomAction(@SwiftWeak final BundleContext context) {
        final ActionImpl zoomAction = context.actions.action("zoom");

        // The zoom action is optional: when the context has none, nothing is configured for pan or
        // zoom.
        if (zoomAction != null) {
            // set custom bind function for pan / zoom
            zoomAction.setBindFn(bindPanZoom(context, zoomAction, "zoom"));
            // Unbinding sets a null listener for the five .zoom-namespaced events on .chart.
            zoomAction
                    .setUnbindFn(bindOrUnbindActionFunctionCreater(
                            context,
                            ".chart",
                            new String[] { "wheel.zoom", "dblclick.zoom",
                                    "mousedown.zoom", "mouseup.zoom",
                                    "mousemove.zoom" }, null));

            // set default PanZoomOperation.
            PanZoomOperation.ZoomContextFunction fn = new PanZoomOperation.ZoomContextFunction() {
                @Override
                public Selection<?> getContextSelection() {
                    // The operation obtains the .chart selection through this callback, so it is
                    // looked up at each call rather than captured during setup.
                    return (Selection<?>) context.node.selectAll(".chart");
                }
            };
            zoomAction.setOperation(OperationsUtil.panZoom(Rave.behavior.zoom(), fn));

        }
    }

    /*
     * Looks up the named action and gives it bind / unbind functions for the given events.
     */
    private static ActionImpl setupAction(@SwiftWeak final BundleContext context, String element, String name,
            String[] event) {

        // Returns null when the context has no action of that name, and in that case no bind or
        // unbind function is set.
        ActionImpl action = context.actions.action(name);
        if (action != null) {
            action.setBindFn(bindAction(context, element, action, event));
            action.setUnbindFn(bindOrUnbindActionFunctionCreater(context, element, event, null));
        }
        return action;
    }

    /*
     * for pan / zoom we need to bind the zoom method from the zoomAction object. All others
     * currently bind to the current action.
     */
    private static BindingOperation bindPanZoom(@SwiftWeak final BundleContext context,
            @SwiftWeak final ActionImpl zoomAction, final String action) {
        return new BindingOperation() {
            @Override
            public void call() {
                // The value returned by the action's get for this name must be a Zoom, otherwise
                // the cast throws ClassCastException.
                context.node.selectAll(".chart").call((RunFunction) (Zoom) zoomAction.get(action));
            }
        };
    }

    public static BindingOperation bindAction(@SwiftWeak final BundleContext context, final String element,
            @SwiftWeak final ActionImpl action, final String... events) {

        // One listener instance is shared by all the given events; it calls the action with the
        // selection of the node that fired.
        SelectorEventListener<Event> listener = new SelectorEventListener<Event>() {
            @Override
            public void onEvent(SceneNode context1, Object d, int i, int seriesIndex, Event control) {
                action.call(Rave.select(context1));
            }
        };

        return new BindingOperation() {
            @Override
            public void call() {
                for (String event : events) {
                    // Elements are re-selected on every bind, so nodes created after setup are
                    // covered as long as bind runs after they exist.
                    context.node.selectAll(element).on(event, listener);
                }
            }
        };
    }

    /**
     * Serves as both binder and unbinder: given a listener it registers it for each event, given
     * null it registers null for each event.
     */
    public static BindingOperation bindOrUnbindActionFunctionCreater(@SwiftWeak final BundleContext context,
            final String element, final String[] events, final SelectorEventListener<Event> actionListener) {
        return new BindingOperation() {
            @Override
            public void call() {
                for (String event : events) {
                    context.node.selectAll(element).on(event, actionListener);
                }
            }
        };
    }

    public static void setupBreadcrumbDefaultActions(@SwiftWeak final BundleContext context, final String element) {
        final ActionImpl breadcrumbSelectAction = context.actions.action("breadcrumbSelect");

        // breadcrumbSelect
        breadcrumbSelectAction.setBindFn(new BindingOperation() {
            @Override
            public void call() {
                context.node.selectAll(element).on("click.default", new SelectorEventListener<Event>() {
                    @Override
                    public void onEvent(SceneNode context1, Object d, int i, int seriesIndex, Event control) {
                        // Unlike the other actions, breadcrumbSelect is called with the bound
                        // datum d, not with a node selection.
                        breadcrumbSelectAction.call(d);
                    }
                });
            }
        });
        breadcrumbSelectAction.setUnbindFn(new BindingOperation() {
            @Override
            public void call() {
                context.node.selectAll(element).on("click.default", null);
            }
        });
    }

    /*
     * Filters out exiting elements, so highlighting does not interfere with their exit.
     */
    public static final ValueFunction<SceneNode, Boolean> notExit = new ValueFunction<SceneNode, Boolean>() {
        @Override
        @SwiftMethodOverload(skipParameters = 1)
        public Boolean getValue(SceneNode context, Object data, int index, int seriesIndex) {
            // A node is excluded as soon as it has an isExit property.
            return !(context.hasProperty("isExit"));
        }
    };

    /*
     * Annotated as a pure closure for Swift code generation.
     */
    @SwiftClosure(value = "call")
    @FunctionClass(value = "call")
    public interface BindingOperation {
        /**
         * Takes no arguments; each implementation captures the context and elements it needs.
         */
        public void call();

    }

}
