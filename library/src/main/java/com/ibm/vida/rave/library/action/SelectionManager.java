/*
 * Tracks highlight, selection and de-emphasis on scene nodes by setting a node property and a CSS
 * class of the same name, over a context selection holding the nodes it manages. Once anything in
 * the context is selected, the methods deemphasize every unselected node; when nothing is selected
 * any more, deemphasis is removed from the whole context. Each highlight or selection change, and
 * each updateContext, ends with stateChanged, which runs the subscribed callback against the
 * current context. updateContext is what brings newly added nodes into line with the current
 * deemphasis.
 */
package com.ibm.vida.rave.library.action;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;

public class SelectionManager {

    public static final String HIGHLIGHED_FLAG = "highlighted";
    /**
     * FiltersUtil reads this same property to split nodes into selected and unselected.
     */
    public static final String SELECTED_FLAG = "selected";

    public static final String DEEMPHASIZED_FLAG = "deemphasized";

    /*
     * Highlight / Un-Highlight
     */

    private final static CallbackFunction<SceneNode> APPLY_HIGHLIGHTED_STATE = new CallbackFunction<SceneNode>() {
        @Override
        public void run(SceneNode context, Object data, int index, int seriesIndex) {
            // The filters here read only the property, so the class alone does not change what
            // getHighlighted or getSelected return.
            Rave.select(context).property(HIGHLIGHED_FLAG, true).classed(HIGHLIGHED_FLAG, true);
        }
    };

    private final static CallbackFunction<SceneNode> REMOVE_HIGHLIGHTED_STATE = new CallbackFunction<SceneNode>() {
        @Override
        public void run(SceneNode context, Object data, int index, int seriesIndex) {
            Rave.select(context).property(HIGHLIGHED_FLAG, false).classed(HIGHLIGHED_FLAG, false);
        }
    };

    /*
     * Select / De-select
     */

    private final static CallbackFunction<SceneNode> APPLY_SELECTED_STATE = new CallbackFunction<SceneNode>() {
        @Override
        public void run(SceneNode context, Object data, int index, int seriesIndex) {
            Rave.select(context).property(SELECTED_FLAG, true).classed(SELECTED_FLAG, true);
        }
    };

    private final static CallbackFunction<SceneNode> APPLY_DEEMPHASIZED_STATE = new CallbackFunction<SceneNode>() {
        @Override
        public void run(SceneNode context, Object data, int index, int seriesIndex) {
            Rave.select(context).property(DEEMPHASIZED_FLAG, true).classed(DEEMPHASIZED_FLAG, true);
        }
    };

    private final static CallbackFunction<SceneNode> REMOVE_SELECTED_STATE = new CallbackFunction<SceneNode>() {
        @Override
        public void run(SceneNode context, Object data, int index, int seriesIndex) {
            Rave.select(context).property(SELECTED_FLAG, false).classed(SELECTED_FLAG, false);
        }
    };

    private final static CallbackFunction<SceneNode> REMOVE_DEEMPHASIZED_STATE = new CallbackFunction<SceneNode>() {
        @Override
        public void run(SceneNode context, Object data, int index, int seriesIndex) {
            Rave.select(context).property(DEEMPHASIZED_FLAG, false).classed(DEEMPHASIZED_FLAG, false);
        }
    };

    /**
     * Holds whatever Rave.selection() returns until updateContext supplies the managed nodes.
     */
    private Selection<?> _context = (Selection<?>) Rave.selection();

    /**
     * Called with the context selection after each change; replaced through onStateChange.
     */
    private RunFunction<Selection<?>> _stateChangeCallback = new RunFunction<Selection<?>>() {
        @Override
        public Object run(Selection<?> context, Object... args) {
            // Default is a no op... client code subscribes!
            return null;
        }
    };

    public SelectionManager() {
        // By default the state change call back does nothing.
        // The client code subscribes with this manager and provides
        // a callback to be notified of state changes.
    }

    /*
     * API
     */

    public SelectionManager updateContext(Selection<?> context) {
        // The context is replaced, not merged; select, deSelect and the queries only look at nodes
        // in this selection.
        _context = context;

        // We have to reapply the deselected style to the context,
        // any new elements added will otherwise have the wrong opacity.
        Selection<?> deselected = filterSelected(_context, true);
        if (deselected.empty()) {
            // Nothing is selected, remove all deemphasized state.
            _context.each(REMOVE_DEEMPHASIZED_STATE);
        }else {
            // We have some selection, now check if we need to apply the deemphasized state to any new items added to
            // the context.
            Selection<?> tmp = filterSelected(_context, false);
            tmp.each(APPLY_DEEMPHASIZED_STATE);
        }

        // Call out state change as we have an updated context.
        stateChanged();

        // Return the selected state for further chaining.
        return this;
    }

    public SelectionManager onStateChange(RunFunction<Selection<?>> callback) {
        // Only one subscriber is kept; a new callback replaces the previous one.
        _stateChangeCallback = callback;
        return this;
    }

    /*
     * Highlight
     */

    public void highlight(Selection<?> selection) {
        // Highlighting changes neither selection nor deemphasis.
        selection.each(APPLY_HIGHLIGHTED_STATE);
        stateChanged();
    }

    public void unHighlight(Selection<?> selection) {
        selection.each(REMOVE_HIGHLIGHTED_STATE);
        stateChanged();
    }

    public void toggleHighlight(Selection<?> selection) {
        final SelectionManager self = this;
        // Each node is toggled on its own: with A highlighted and B not, both flip, leaving B
        // highlighted and A plain.
        selection.each(new CallbackFunction<SceneNode>() {
            @Override
            public void run(SceneNode context, Object data, int index, int seriesIndex) {
                Selector ctx = Rave.select(context);
                Object value = ctx.property(HIGHLIGHED_FLAG);
                if (ObjectConverter.toBoolean(value)) { // Highlighted
                    REMOVE_HIGHLIGHTED_STATE.run(context, data, index, seriesIndex);
                }else { // Unhighlighted
                    APPLY_HIGHLIGHTED_STATE.run(context, data, index, seriesIndex);
                }
            }
        });
        stateChanged();
    }

    /*
     * Select
     */

    public void select(Selection<?> selection) {
        // Deemphasis goes on the unselected nodes before the new selection is marked; the new
        // nodes are still unselected at that point, so they receive it and then lose it on the
        // next line.
        Selection<?> unSelected = filterSelected(_context, false);
        // All unselected elements are de-emphasized once any element is selected.
        unSelected.each(APPLY_DEEMPHASIZED_STATE);

        selection.each(APPLY_SELECTED_STATE).each(REMOVE_DEEMPHASIZED_STATE);
        stateChanged();
    }

    public void deSelect(Selection<?> selection) {
        // With A and B selected, deselecting A leaves B selected, so A becomes deemphasized;
        // deselecting B afterwards finds nothing selected and clears deemphasis from the whole
        // context.
        selection.each(REMOVE_SELECTED_STATE);
        Selection<?> deselected = filterSelected(_context, true);
        if (deselected.empty()) {
            _context.each(REMOVE_DEEMPHASIZED_STATE);
        }else {
            selection.each(APPLY_DEEMPHASIZED_STATE);
        }
        stateChanged();
    }

    public void toggleSelect(Selection<?> selection) {
        final SelectionManager self = this;
        // Unlike toggleHighlight, each branch rechecks the whole context, so results depend on the
        // order nodes are visited; turning off the last selected node clears deemphasis from every
        // node.
        selection.each(new CallbackFunction<SceneNode>() {
            @Override
            public void run(SceneNode context, Object data, int index, int seriesIndex) {
                Selector ctx = Rave.select(context);
                Object value = ctx.property(SELECTED_FLAG);
                if (ObjectConverter.toBoolean(value)) { // Selected
                    REMOVE_SELECTED_STATE.run(context, data, index, seriesIndex);
                    if (filterSelected(self._context, true).empty()) {
                        self._context.each(REMOVE_DEEMPHASIZED_STATE);
                    }else {
                        APPLY_DEEMPHASIZED_STATE.run(context, data, index, seriesIndex);
                    }
                }else { // Unselected
                    // Turning a node on first deemphasizes every unselected node in the context,
                    // this one included, then removes deemphasis from it once it is selected.
                    filterSelected(self._context, false).each(APPLY_DEEMPHASIZED_STATE);
                    APPLY_SELECTED_STATE.run(context, data, index, seriesIndex);
                    REMOVE_DEEMPHASIZED_STATE.run(context, data, index, seriesIndex);
                }
            }
        });
        stateChanged();
    }

    /*
     * Query current state
     */

    public Selection<?> getHighlighted() {
        Selection<?> highlighted = filterHighlighted(_context, true);
        return highlighted;
    }

    public Selection<?> getSelected() {
        // Computed on each call from the node properties; nothing is cached.
        Selection<?> selected = filterSelected(_context, true);
        return selected;
    }

    /*
     * Shared util / handler functions for current state
     */

    private final void stateChanged() {
        // The subscriber receives the full context, not just the nodes that changed.
        _context.call(_stateChangeCallback);
    }

    private final static Selection<?> filterHighlighted(Selection<?> selection, boolean isHighlighted) {
        return selection.filter(new ValueFunction<SceneNode, Boolean>() {
            @Override
            public Boolean getValue(SceneNode context, Object data, int index, int seriesIndex) {
                Object value = Rave.select(context).property(HIGHLIGHED_FLAG);
                // A node matches when its converted flag equals isHighlighted, so asking for false
                // returns every node that does not convert to true.
                return ObjectConverter.toBoolean(value) == isHighlighted;
            }
        });
    }

    private final static Selection<?> filterSelected(Selection<?> selection, boolean isSelected) {
        return selection.filter(new ValueFunction<SceneNode, Boolean>() {
            @Override
            public Boolean getValue(SceneNode context, Object data, int index, int seriesIndex) {
                Object value = Rave.select(context).property(SELECTED_FLAG);
                // Same rule as filterHighlighted: with isSelected false, any node whose flag does
                // not convert to true is returned.
                return ObjectConverter.toBoolean(value) == isSelected;
            }
        });
    }

}
