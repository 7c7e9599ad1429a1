/*
 * Holds one action, target and event triple; the values are set in the constructor and only read
 * afterwards.
 */
package com.ibm.vida.rave.library.action.internal;

public class Binding {

	private String _action;
	private String _target;
	private String _event;
	
	public Binding(String action, String target, String event){
		_action = action;
		_target = target;
		_event = event;
	}
	
	public String action() { return _action; }

	public String target() { return _target; }

	public String event() { return _event; }
	
}
