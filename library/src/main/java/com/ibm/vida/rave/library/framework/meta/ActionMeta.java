/*
 * Parses the JSON description of an action into read-only metadata: id, icon, label, description,
 * tags, options, arguments and default bindings. parse fills every field once. Label, description
 * and tags go through the messages registry on each read rather than at parse time, and argument
 * entries follow the same pattern. Each binding is a target and event pair.
 */
package com.ibm.vida.rave.library.framework.meta;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class ActionMeta  {

	public static class BindingMeta {
		private String _target;
		private String _event;
		
		private BindingMeta() {
			
		}
		
		public String target() {
			return _target;
		}
		
		public String event() {
			return _event;
		}
		
		/**
		 * No key is checked for presence; the values go straight to ObjectConverter.toString.
		 */
		public static BindingMeta parse(JSONObject binding) {
			BindingMeta meta = new BindingMeta();
			meta._target = ObjectConverter.toString(binding.get("target"));
			meta._event = ObjectConverter.toString(binding.get("event"));
			return meta;
		}
	}
	
	private static class ArgumentsMeta {
		private String _id;
		private String _label;
		private String _description;
		private String _icon;
		private ArrayEx<String> _tags;
		private String _type;
		
		private MessagesRegistry _messages;
		
		public String id() {
			return _id;
		}

		public String label() {
			// Localized on each call, with the stored text passed as both arguments to _nls.
			return _messages._nls(_label, _label);
		}

		public String description() {
			return _messages._nls(_description, _description);
		}

		public String icon() {
			return _icon;
		}

		public ArrayEx<String> tags() {
			// Builds a new array on every call, so changes to the result do not touch the stored
			// tags.
			ArrayEx<String> msgTags = new ArrayEx<String>();
			for(String tag : _tags) {
				msgTags.add(_messages._nls(tag, tag));
			}
			return msgTags;
		}

		public String type() {
			return _type;
		}
		
		public static ArgumentsMeta parse(JSONObject argument, MessagesRegistry msgs) {
			ArgumentsMeta meta = new ArgumentsMeta();
			meta._id = ObjectConverter.toString(argument.get("id"));
			meta._label = ObjectConverter.toString(argument.get("label"));
			meta._description = ObjectConverter.toString(argument.get("description"));
			meta._icon = ObjectConverter.toString(argument.get("icon"));
			// A "tags" value that is not a JSON array fails the cast with ClassCastException.
			meta._tags = ObjectConverter.listToArray((JSONArray)argument.get("tags"));
			meta._type = ObjectConverter.toString(argument.get("type"));
			meta._messages = msgs;
			return meta;
		}
	}
	
	private String _id;
	private String _label;
	private String _description;
	private String _icon;
	private ArrayEx<String> _tags;
	private ArrayEx<Object> _options;
	private ArrayEx<BindingMeta> _defaultBindings;
	
	private ArrayEx<ArgumentsMeta> _args;
	
	private MessagesRegistry _messages;
	
	private ActionMeta() {
		
	}
	
	public String id() {
		return _id;
	}
	
	public String label() {
		return _messages._nls(_label, _label);
	}
	
	public String description() {
		return _messages._nls(_description, _description);
	}
	
	public String icon() {
		return _icon;
	}
	
	public ArrayEx<String> tags() {
		ArrayEx<String> msgTags = new ArrayEx<String>();
		for(String tag : _tags) {
			msgTags.add(_messages._nls(tag, tag));
		}
		return msgTags;
	}
	
	public ArrayEx<Object> options() {
		return _options;
	}
	
	public ArrayEx<BindingMeta> defaultBindings() {
		return _defaultBindings;
	}
	
	public static ActionMeta parse(JSONObject action, MessagesRegistry messages) {
		ActionMeta meta = new ActionMeta();
		
		// Both casts throw ClassCastException if the keys hold non-array values; absent keys give
		// null, which is handled below.
		JSONArray bindings = (JSONArray)action.get("binding");
		JSONArray args = (JSONArray)action.get("args");
		
		meta._id = ObjectConverter.asString(action.get("id"));
		meta._icon = ObjectConverter.asString(action.get("icon"));
		meta._label = ObjectConverter.asString(action.get("label"));
		meta._description = ObjectConverter.asString(action.get("description"));
		meta._tags = ObjectConverter.listToArray((JSONArray)action.get("tags"));
		meta._options = ObjectConverter.listToArray((JSONArray)action.get("options"));
		// Created even when "args" is absent, so the list is empty rather than null; the bindings
		// below work the same way.
		meta._args = new ArrayEx<>();
		if(args != null) {
			for(int i = 0; i < args.size(); i++) {
				// Every array element must be a JSON object, and each argument shares the action's
				// registry.
				meta._args.add(ArgumentsMeta.parse((JSONObject)args.get(i), messages));
			}
		}
		meta._defaultBindings = new ArrayEx<>();
		if(bindings != null) {
			for(int i = 0; i < bindings.size(); i++) {
				meta._defaultBindings.add(BindingMeta.parse((JSONObject)bindings.get(i)));
			}
		}
		// Needed by label, description and tags, which look up their text through it when called.
		meta._messages = messages;
		return meta;
	}
	
}
