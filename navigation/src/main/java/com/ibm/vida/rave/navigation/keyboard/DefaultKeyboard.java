/*
 * Moves focus through a scene with one shared key binding. Enter and Return go down a level,
 * Escape goes up, and Tab and Shift+Tab step among siblings; FocusController computes each step
 * and the focus event handler applies it. Binding a selection marks each node as a navigation
 * root, attaches the key listeners to its owner and records that node as focused. Tab does nothing
 * from a root. Escape that reaches a root blurs the current node and records the root without
 * firing focus on it.
 */
package com.ibm.vida.rave.navigation.keyboard;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.FocusEventHandler;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.navigation.Navigation;
import com.ibm.vida.rave.navigation.focus.FocusController;
import com.ibm.vida.rave.navigation.internal.Keyboard;

/**
 * This class is responsible for managing focus within an scene based on
 * keyboard inputs.
 * 
 */
public final class DefaultKeyboard implements Keyboard {

	/**
	 * Only the presence of this property is checked, not its value.
	 */
	private static final String NATIVATION_ROOT = "__rave-kbnav-root__";

	private final KeyBinding kb = new KeyBinding();
	private FocusEventHandler eventHandler;

	/**
	 * Create a new keyboard for focus navigation within a scene graph.
	 */
	public DefaultKeyboard() {
		// The handler fields are already set here because field initializers run before the
		// constructor body. They read eventHandler each time they run, so a handler replaced
		// through the setter takes effect.
		eventHandler = Rave.behavior.focusEventHandler();
		//@formatter:off
		kb.on(Navigation.keys.ENTER, nextLevel)
		  .on(Navigation.keys.RETURN, nextLevel)
		  .on(Navigation.keys.ESCAPE, previousLevel)
		  .on(Navigation.keys.TAB, next)
		  .on(Navigation.keys.TAB, previous, Navigation.keys.MOD_SHIFT);
		//@formatter:on
	}

	@Override
	public Object run(Object context, java.lang.Object... args) {
		// args[0] must be a Selector; anything else fails the cast.
		this.bind((Selector) args[0]);
		return null;
	}

	@Override
	public void bind(Selector selector) {
		final DefaultKeyboard self = this;
		selector.each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				Selector s = Rave.select(context);
				// Routes key events on the node's owner to the shared binding.
				Rave.select(context.getOwner()).call(self.keyBinding());
				s.property(NATIVATION_ROOT, true);
				// Records the root as focused, so Enter next moves into its children, while Tab is
				// ignored.
				self.eventHandler.focused(context);
			}
		});
	}

	private static boolean isNavigationRoot(SceneNode item) {
		return item.getProperty(NATIVATION_ROOT) != null;
	}

	/**
	 * Get the current key binding object.
	 * 
	 * @return the key binding
	 */
	public KeyBinding keyBinding() {
		return kb;
	}

	/**
	 * Get the focus event handler.
	 * 
	 * @return the focus event handler.
	 */
	public FocusEventHandler focusEventHandler() {
		return eventHandler;
	}

	/**
	 * Set the focus event handler.
	 * 
	 * @param eventHandler
	 *            the focus event handler
	 * 
	 * @return this keyboard
	 */
	public DefaultKeyboard focusEventHandler(FocusEventHandler eventHandler) {
		this.eventHandler = eventHandler;
		return this;
	}


	public final RunFunction<SceneNode> next = new RunFunction<SceneNode>() {
		@Override
		public Object run(SceneNode context, Object... args) {
			SceneNode focused = eventHandler.focused();
			// From a root or with nothing focused, nothing happens and the key's default action is
			// kept.
			if ((focused != null) && !isNavigationRoot(focused)) {
				SceneNode item = FocusController.nextFocusableNode(focused);
				// Past the end of the sibling order, wrap to its start.
				if (item == null) {
					item = FocusController.nextFocusableNodeFromStart(focused);
				}
				if (item != null) {
					eventHandler.fireFocus(item);
				}
				Rave.event.preventDefault();
			}
			return null;
		}
	};

	public final RunFunction<SceneNode> previous = new RunFunction<SceneNode>() {
		@Override
		public Object run(SceneNode context, Object... args) {
			SceneNode focused = eventHandler.focused();
			if ((focused != null) && !isNavigationRoot(focused)) {
				SceneNode item = FocusController.previousFocusableNode(focused);
				if (item == null) {
					// Before the start of the sibling order, wrap to its end.
					item = FocusController.previousFocusableNodeFromEnd(focused);
				}
				if (item != null) {
					eventHandler.fireFocus(item);
				}
				Rave.event.preventDefault();
			}
			return null;
		}
	};

	public final RunFunction<SceneNode> nextLevel = new RunFunction<SceneNode>() {
		@Override
		public Object run(SceneNode context, Object... args) {
			SceneNode focused = eventHandler.focused();
			if (focused != null) {
				focused = FocusController.nextLevelFocusableNode(focused);
				if (focused != null) {
					eventHandler.fireFocus(focused);
				}
			}
			// Unlike Tab and Escape, Enter's default action is suppressed even when nothing is
			// focused.
			Rave.event.preventDefault();
			return null;
		}
	};

	public final RunFunction<SceneNode> previousLevel = new RunFunction<SceneNode>() {
		@Override
		public Object run(SceneNode context, Object... args) {
			SceneNode focused = eventHandler.focused();
			if (focused != null) {
				// A focused root whose ancestor is not a root stays focused, and only the default
				// action is prevented.
				SceneNode parent = FocusController.previousLevelFocusableNode(focused);
				// check if the node is navigation root
				if (parent != null && isNavigationRoot(parent)) {
					eventHandler.fireBlur(focused);
					eventHandler.focused(parent);
				} else if (parent != null && !isNavigationRoot(focused)) {
					eventHandler.fireFocus(parent);
				}
				Rave.event.preventDefault();
			}
			return null;
		}
	};

}
