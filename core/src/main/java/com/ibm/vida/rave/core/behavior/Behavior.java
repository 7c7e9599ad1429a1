/*
 * Shared factory for behaviour helpers. Each method call returns a fresh, independent instance, so
 * state such as drag origin or selection is never shared between callers.
 */
package com.ibm.vida.rave.core.behavior;

public final class Behavior {
    
    public static final Behavior INSTANCE = new Behavior(); 
    
    private Behavior() {
    }
    
    public Drag drag() {
        return new Drag();
    }
    
    public Zoom zoom() {
        return new Zoom();
    }
    
    public SelectionEventHandler selectionEventHandler() {
        return new SelectionEventHandler();
    }

    public FocusEventHandler focusEventHandler() {
        return new FocusEventHandler();
    }
}
