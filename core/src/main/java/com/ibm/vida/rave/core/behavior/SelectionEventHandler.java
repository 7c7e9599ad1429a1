/*
 * Keeps an ordered list of selected scene nodes, with the most recently selected node last. Each
 * change is announced with raveselected or raveunselected events. Fire methods first update the
 * list and queue events, then dispatch them together via fireEvents. Every event in one batch
 * therefore shares a snapshot of the final selection. The plain selected(...) setters only append,
 * without any events or duplicate check.
 */
package com.ibm.vida.rave.core.behavior;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.SelectionEvent;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides tracking of selected nodes for a UI
 */
public final class SelectionEventHandler {
    
    @InlineStringConstant
    public static final String SELECTED_EVENT_TYPE = "raveselected";

    @InlineStringConstant
    public static final String UNSELECTED_EVENT_TYPE = "raveunselected";

    private ArrayEx<SceneNode> selectedNodes;
    
    public SelectionEventHandler() {
        this.selectedNodes = new ArrayEx<SceneNode>();
    }
    
    /**
     * Get the currently selected node
     * @return The selected nodes
     */
    public ArrayEx<SceneNode> selected() {
        return this.selectedNodes;
    }
    
    public void selected(SceneNode node) {
        this.selectedNodes.add(node);
    }
    
    public void selected(List<SceneNode> nodes) {
        for (SceneNode node: nodes) {
            this.selectedNodes.add(node);
        }
    }
    
    /**
     * The last element is the most recent addition, because every select path appends to the end.
     */
    public SceneNode lastSelected() {
        return this.selectedNodes.size() > 0 ? this.selectedNodes.get(this.selectedNodes.size()-1) : null;
    }
    
    public boolean isSelected(SceneNode node) {
        return this.selectedNodes.indexOf(node) != -1;
    }
    
    public void fireSelected(SceneNode node) {
        fireSelected(node, true);
    }

    /**
     * With unselectPrevious, the whole list is drained and every other node gets an unselect
     * event. Without it, an existing occurrence is removed, so re-selecting moves the node to the
     * end. In both cases idx>=0 marks the event as previouslySelected, and unselect events are
     * queued before the selected event.
     */
    public void fireSelected(SceneNode node, boolean unselectPrevious) {
        List<EventContainer> events = new ArrayList<EventContainer>();
        int idx = -1;
        
        if (unselectPrevious) {
            // We are going to remove our multi-select list, and send unselect events to each.
            SceneNode selectednode;
            // Emptying the list through shift also stops at a null entry.
            while(this.selectedNodes.size() > 0 && (selectednode = this.selectedNodes.shift()) != null) {
                if (selectednode == node) {
                    // unselect all of our previous, but make sure that we don't remove the one we are re-selecting
                    idx = 0;
                }
                else {
                    // prepare a node unselected event
                    events.add(createEventContainer(UNSELECTED_EVENT_TYPE, selectednode, false, true));
                }
            }
            
        }
        else {
            idx = this.selectedNodes.indexOf(node);
            if (idx >= 0) {
                this.selectedNodes.remove(idx);
            }
        }
        
        this.selectedNodes.add(node);
        
        events.add(createEventContainer(SELECTED_EVENT_TYPE, node, true, idx >= 0));
        
        fireEvents(events);
    }
    
    /**
     * Events are queued before the list is replaced, so each previously selected node is notified.
     * Their snapshot is the new empty list.
     */
    public void fireUnselectAll() {
        List<EventContainer> events = new ArrayList<EventContainer>();
        
        for (int i=0; i<this.selectedNodes.size(); i++) {
            events.add(createEventContainer(UNSELECTED_EVENT_TYPE, this.selectedNodes.get(i), false, true));
        }
        this.selectedNodes = new ArrayEx<SceneNode>();
        
        fireEvents(events);
    }
    
    public void fireSelected(List<SceneNode> nodes) {
        fireSelected(nodes, true);
    }
    
    /**
     * previouslySelected flags are computed against the old list before it is replaced. Only nodes
     * missing from the new list are unselected. In the replace case, unselect events precede
     * select events.
     */
    public void fireSelected(List<SceneNode> nodes, boolean unselectPrevious) {
        ArrayEx<EventContainer> events = new ArrayEx<EventContainer>();
        
        if (unselectPrevious) {
            List<EventContainer> selectedEvents = new ArrayList<EventContainer>();
            
            for (int i=0; i<nodes.size(); i++) {
                SceneNode node = nodes.get(i);
                selectedEvents.add(createEventContainer(SELECTED_EVENT_TYPE, node, true, this.selectedNodes.indexOf(node) >= 0));
            }
            
            for (int i=0; i<this.selectedNodes.size(); i++) {
                SceneNode selectednode = this.selectedNodes.get(i);
                if (nodes.indexOf(selectednode) < 0) {
                    events.add(createEventContainer(UNSELECTED_EVENT_TYPE, selectednode, false, true));
                }
            }
            this.selectedNodes = new ArrayEx<SceneNode>().concat(nodes);
            
            events = events.concat(selectedEvents);
        }
        else {
            // Each node's earlier occurrence is removed before all nodes are appended. Repeated
            // selection therefore moves the nodes to the end rather than duplicating them.
            for (int i=0; i<nodes.size(); i++) {
                SceneNode node = nodes.get(i);
                int idx = this.selectedNodes.indexOf(node);
                events.add(createEventContainer(SELECTED_EVENT_TYPE, node, true, idx >= 0));
                if (idx >= 0) {
                    this.selectedNodes.remove(idx);
                }
            }
            
            this.selectedNodes = this.selectedNodes.concat(nodes);
        }
        
        fireEvents(events);
    }
    
    /**
     * Dispatches straight away rather than through fireEvents, so no selection snapshot is set on
     * this event.
     */
    public void fireUnselected(SceneNode node) {
        int idx = this.selectedNodes.indexOf(node);
        if (idx >= 0) {
            this.selectedNodes.remove(idx);
            node.dispatchEvent(createEvent(UNSELECTED_EVENT_TYPE, false, true));
        }
    }
    
    public void fireUnselected(List<SceneNode> nodes) {
        List<EventContainer> events = new ArrayList<EventContainer>();
        for (int i=0; i<this.selectedNodes.size(); i++) {
            for (int j=0; j<nodes.size(); j++) {
                SceneNode selectednode = this.selectedNodes.get(i);
                if (nodes.get(j) == selectednode) {
                    // Decrementing i after removal keeps the element that slides into slot i from
                    // being skipped. The break stops matching once the node is handled.
                    this.selectedNodes.remove(i--);
                    events.add(createEventContainer(UNSELECTED_EVENT_TYPE, selectednode, false, true));
                    break;
                }
            }
        }
        
        fireEvents(events);
    }
    
    /**
     * All events in the batch receive the same snapshot. They are dispatched in queue order to
     * their own targets.
     */
    private void fireEvents(List<EventContainer> events) {
        // The event objects requiring calling the accessor, but we clone it here
        // so that we have a stable selection list in the event object
        ArrayEx<SceneNode> clone = this.selectedNodes.slice();
        for (EventContainer e: events) {
            e.event.selection = clone;
            e.target.dispatchEvent(e.event);
        }
    }
    
    private static final SelectionEvent createEvent(String type, boolean selected, boolean previouslySelected) {
        SelectionEvent event = new SelectionEvent(type, true, false);
        event.selected = selected;
        event.previouslySelected = previouslySelected;
        return event;
    }

    private static final EventContainer createEventContainer(String type, SceneNode target, boolean selected, boolean previouslySelected) {
        return new EventContainer(createEvent(type, selected, previouslySelected), target);
    }

    /**
     * Pairs a queued event with the node it will be dispatched on.
     */
    private static final class EventContainer {
        final SelectionEvent event;
        final SceneNode target;
        EventContainer(SelectionEvent event, SceneNode target) {
            this.event = event;
            this.target = target;
        }
        
    }
    
}
