/*
 * Builds actions from metadata, keyed by id, records each action's default bindings and exposes
 * the collected metadata. Both populate paths end in the list-based populate, which rebuilds the
 * metadata list from every stored action. applyBindings then runs the bind callback of each action
 * whose auto-bind flag is set.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.library.framework.meta.ActionMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class ActionsManager {

	private OMap<String, ActionImpl> actionMap = new OMap<String, ActionImpl>();
	private ArrayEx<ActionMeta> _meta = new ArrayEx<ActionMeta>();
	private BindingManager bindingManager = new BindingManager();

	/**
	 * Each element must be a JSON object; ActionMeta.parse turns it into metadata using the
	 * message registry.
	 */
	public void populate(JSONArray json, MessagesRegistry messages) {
		ArrayEx<ActionMeta> actionList = new ArrayEx<ActionMeta>();
		for (int i = 0; i < json.size(); i++) {
			actionList.add(ActionMeta.parse((JSONObject) json.get(i), messages));
		}
		populate(actionList);
	}

	private void populateFromMeta(ActionMeta info) {
		// A repeated id replaces the earlier action, and its default bindings are still added.
		actionMap.put(info.id(), new ActionImpl(info));
		if (info.defaultBindings() != null) {
			for (int j = 0; j < info.defaultBindings().size(); j++) {
				ActionMeta.BindingMeta b = (ActionMeta.BindingMeta) info.defaultBindings().get(j);
				bindingManager.addBinding(info.id(), b.target(), b.event());
			}
		}
	}

	public void populate(ArrayEx<ActionMeta> actions) {
		for (ActionMeta action : actions) {
			populateFromMeta(action);
		}
		// Rebuilt from the whole map, so the list also holds actions from earlier populate calls,
		// not just this batch.
		_meta = new ArrayEx<ActionMeta>();
		for (String key : actionMap.keySet()) {
			_meta.add(actionMap.get(key).meta());
		}
	}

	public void configure(JSONObject json) {
		json.get("actions");
	}

	public final ArrayEx<ActionMeta> meta() {
		return _meta;
	}

	public ActionImpl action(String id) {
		return actionMap.get(id);
	}

	/**
	 * Actions with auto-bind off are skipped, and bind callbacks default to no-ops.
	 */
	public void applyBindings() {
		for (String actionKey : actionMap.keySet()) {
			if (actionMap.get(actionKey).autoBind())
				actionMap.get(actionKey).getBinding().call();
		}
	}
}
