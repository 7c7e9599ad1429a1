/*
 * Shared string keys: the selector id, and the node property names that hold accessible info and
 * the shadow tree builder.
 */
package com.ibm.vida.rave.accessibility;

public interface AccessibilityConstants {
 
    public static final String SELECTOR_ID = "raveAccessibility";
    public static final String ACCESSIBLE_INFO_KEY = "__accessibleInfo__";
    public static final String SHADOW_TREE_BUILDER_KEY = "__shadowTreeBuilder__";  

 }
