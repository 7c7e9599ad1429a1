package com.ibm.vida.rave.navigation.keyboard;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.event.KeyboardEvent;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.navigation.Navigation;
import com.ibm.vida.rave.navigation.keys.Keys;

/**
 * This class maps callback functions to key handlers.
 * 
 */
public final class KeyBinding implements RunFunction<Object> {

	// maps key (String keycode:modifiers) to callback
	private final OMap<String, RunFunction<SceneNode>> keyDownMap = new OMap<String, RunFunction<SceneNode>>();
	/**
	 * Printable characters bound with no modifier or shift only are stored here under their char
	 * code. Key codes are stored in keyDownMap.
	 */
	private final OMap<String, RunFunction<SceneNode>> keyPressMap = new OMap<String, RunFunction<SceneNode>>();

	private SelectorEventListener<KeyboardEvent> keyDownListener;
	private SelectorEventListener<KeyboardEvent> keyPressListener;

	/**
	 * Creates an empty key binding with its key down and key press listeners.
	 * 
	 */
	public KeyBinding() {
		// Both listeners look up the callback from the current Rave event, not from the evt
		// parameter. The callback runs with evt.target as context and evt as argument.
		final KeyBinding self = this;
		keyDownListener = new SelectorEventListener<KeyboardEvent>() {
			@SuppressWarnings("unchecked")
			public void onEvent(SceneNode context, Object data, int idx, int nth, KeyboardEvent evt) {
				RunFunction<SceneNode> f = getCallback(self.keyDownMap);
				if (f != null) {
					((RunFunction<SceneNode>) f).run(evt.target, evt);
				}
			}
		};
		keyPressListener = new SelectorEventListener<KeyboardEvent>() {
			@SuppressWarnings("unchecked")
			public void onEvent(SceneNode context, Object data, int idx, int nth, KeyboardEvent evt) {
				RunFunction<SceneNode> f = getCallback(self.keyPressMap);
				if (f != null) {
					((RunFunction<SceneNode>) f).run(evt.target, evt);
				}
			}
		};
	}

	@Override
	public Object run(Object context, java.lang.Object... args) {
		// args[0] must be a Selector, otherwise the cast fails. The context argument is ignored.
		this.keybinding((Selector) args[0]);
		return null;
	}

	/**
	 * Add a new key binding selection.
	 * 
	 * @param g
	 *            the selection
	 */
	public void keybinding(Selector g) {
		// Both listeners are needed: keydown serves key codes and keypress serves characters.
		g.on("keydown", keyDownListener);
		g.on("keypress", keyPressListener);
	}

	/**
	 * Add a key-binding function.
	 * 
	 * @param key
	 *            the keycode
	 * @param callback
	 *            the function to be executed when the key event is triggered
	 * 
	 * @return the keybinding
	 */
	public KeyBinding on(int key, RunFunction<SceneNode> callback) {
		// Stores the callback with modifier 0. It replaces any earlier callback for the same key.
		addKeyCallback(key, callback, 0, keyDownMap);
		return this;
	}

	/**
	 * Get a key-binding function.
	 * 
	 * @param key
	 *            the keycode
	 * 
	 * @return the function to be executed when the keybinding is triggered
	 */
	public RunFunction<SceneNode> get(int key) {
		return getKeyCallback(key, 0, keyDownMap);
	}

	/**
	 * Add a key binding by key code and modifier.
	 * 
	 * @param key
	 *            the key code
	 * @param callback
	 *            the callback to be executed when the keybinding is triggered
	 * @param modifier
	 *            the context modifiers.
	 * 
	 * @return the key binding object
	 */
	public KeyBinding on(int key, RunFunction<SceneNode> callback, int modifier) {
		addKeyCallback(key, callback, modifier, keyDownMap);
		return this;
	}

	/**
	 * Get the callback of key binding by key code and modifier.
	 * 
	 * @param key
	 *            the key code
	 * @param modifier
	 *            the context modifiers.
	 * 
	 * @return the key binding callback
	 */
	public RunFunction<SceneNode> get(int key, int modifier) {
		return getKeyCallback(key, modifier, keyDownMap);
	}

	/**
	 * Add a key callback for printable characters. Only the first character
	 * of the key is used.
	 * 
	 * @param key
	 *            the key character
	 * @param callback
	 *            the callback to be executed when the keybinding is triggered
	 * 
	 * @return the key binding object
	 */
	public KeyBinding on(String key, RunFunction<SceneNode> callback) {
		// A null or empty key is ignored, and the binding is still returned for chaining.
		if ((key != null) && (key.length() > 0)) {
			// The character is stored as its code, so "a" becomes "97:0".
			addKeyCallback(key.charAt(0), callback, 0, keyPressMap);
		}
		return this;
	}

	/**
	 * Get the key binding callback.
	 * 
	 * @param key
	 *            the key character
	 * 
	 * @return the key binding callback
	 */
	public RunFunction<SceneNode> get(String key) {
		if ((key != null) && (key.length() > 0)) {
			return getKeyCallback(key.charAt(0), 0, keyPressMap);
		}
		return null;
	}

	/**
	 * Add a key callback for printable characters. Only the first character
	 * of the key is used. This overrides any previous callback for the key and
	 * modifier.
	 * 
	 * @param key
	 *            The key character
	 * @param callback
	 *            The function to be executed for the key and modifier
	 * @param modifier
	 *            The modifier value (note: only
	 *            <code>Keys.MOD_SHIFT</code> is supported in key press
	 *            handling)
	 * 
	 * @return the key binding object
	 */
	public KeyBinding on(String key, RunFunction<SceneNode> callback, int modifier) {
		if ((key != null) && (key.length() > 0)) {
			// Only no modifier or exactly MOD_SHIFT goes to key press. Any other combination,
			// including shift plus another modifier, goes to keyDownMap, where the char code is
			// matched as a key code.
			addKeyCallback(key.charAt(0), callback, modifier, (modifier == Keys.MOD_SHIFT || modifier == 0)
					? keyPressMap : keyDownMap);
		}
		return this;
	}

	/**
	 * Get the key binding function for key callback for printable characters.
	 * 
	 * @param key
	 *            The key character
	 * @param modifier
	 *            The modifier value (note: only
	 *            <code>Keys.MOD_SHIFT</code> is supported in key press
	 *            handling)
	 * 
	 * @return the key binding function
	 */
	public RunFunction<SceneNode> get(String key, int modifier) {
		if ((key != null) && (key.length() > 0)) {
			return getKeyCallback(key.charAt(0), modifier, (modifier == Keys.MOD_SHIFT || modifier == 0)
					? keyPressMap : keyDownMap);
		}
		return null;
	}

	private static void addKeyCallback(int key, RunFunction<SceneNode> callback, int modifier,
			OMap<String, RunFunction<SceneNode>> map) {
		String generated_key = generateMapKey(key, modifier);
		map.put(generated_key, callback);
	}

	private static RunFunction<SceneNode> getKeyCallback(int key, int modifier,
			OMap<String, RunFunction<SceneNode>> map) {
		String generated_key = generateMapKey(key, modifier);
		return map.get(generated_key);
	}

	private static String generateMapKey(int key, int modifier) {
		// For example, key 13 with modifier 0 gives "13:0".
		return key + ":" + modifier;
	}

	private static RunFunction<SceneNode> getCallback(OMap<String, RunFunction<SceneNode>> map) {

		String mapKey = getKeyFromEvent(Rave.event.<KeyboardEvent> get());
		return map.get(mapKey);
	}

	private static String getKeyFromEvent(KeyboardEvent evt) {
		int modifier = 0;
		// Modifiers are OR-ed into one value and must match exactly. A binding for shift alone
		// does not fire while ctrl is also held.
		if (evt.shiftKey)
			modifier |= Navigation.keys.MOD_SHIFT;
		if (evt.ctrlKey)
			modifier |= Navigation.keys.MOD_CTRL;
		if (evt.altKey)
			modifier |= Navigation.keys.MOD_ALT;
		if (evt.metaKey)
			modifier |= Navigation.keys.MOD_META;
		// When keyCode is 0, which is used as the key instead.
		int key = (evt.keyCode == 0) ? evt.which : evt.keyCode;
		return generateMapKey(key, modifier);
	}

}
