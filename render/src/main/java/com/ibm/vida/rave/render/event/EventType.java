/*
 * String constants naming the mouse, touch and keyboard event types; each value matches a literal
 * that EventManager's handler selection compares against, so a value changed only here would make
 * registerEvent create no handler.
 */
package com.ibm.vida.rave.render.event;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;

public class EventType {

	/** mouse event */
	public static final @InlineStringConstant String CONTEXT_MENU = "contextmenu";
	/**
	 * Routed like clicks, to the scene node under the pointer.
	 */
	public static final @InlineStringConstant String WHEEL = "wheel";
	public static final @InlineStringConstant String MOUSE_CLICK = "click";
	public static final @InlineStringConstant String MOUSE_DBL_CLICK = "dblclick";
	public static final @InlineStringConstant String MOUSE_MOVE = "mousemove";
	public static final @InlineStringConstant String MOUSE_DOWN = "mousedown";
	public static final @InlineStringConstant String MOUSE_UP = "mouseup";
	public static final @InlineStringConstant String MOUSE_OVER = "mouseover";
	public static final @InlineStringConstant String MOUSE_OUT = "mouseout";
	/**
	 * Unlike mouseover, dispatched without bubbling to the hit node and each ancestor not already
	 * entered.
	 */
	public static final @InlineStringConstant String MOUSE_ENTER = "mouseenter";
	public static final @InlineStringConstant String MOUSE_LEAVE = "mouseleave";

	/* touch events */
	public static final @InlineStringConstant String TOUCH_START = "touchstart";
	public static final @InlineStringConstant String TOUCH_END = "touchend";
	/**
	 * Delivered to the node that each touch's touchstart hit, keyed by touch identifier.
	 */
	public static final @InlineStringConstant String TOUCH_MOVE = "touchmove";
	public static final @InlineStringConstant String TOUCH_CANCEL = "touchcancel";

	/* keyboard event */
	public static final @InlineStringConstant String KEY_DOWN = "keydown";
	/**
	 * Keyboard types go to the renderer root, not a hit node.
	 */
	public static final @InlineStringConstant String KEY_PRESS = "keypress";
	public static final @InlineStringConstant String KEY_UP = "keyup";
}
