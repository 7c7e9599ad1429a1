package com.ibm.vida.rave.navigation;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorDelegate;
import com.ibm.vida.rave.navigation.keyboard.DefaultKeyboard;
import com.ibm.vida.rave.navigation.keyboard.KeyBinding;
import com.ibm.vida.rave.navigation.keys.Keys;
import com.ibm.vida.rave.navigation.selector.NavigationSelector;

/**
 * Contains functions relevant for navigation between nodes.
 *
 */
public final class Navigation {

	/**
	 * Singleton instance of the {@link Keys} class.
	 */
	public static final Keys keys = Keys.INSTANCE;

	/**
	 * The selector ID for the navigation selection.
	 */
	public static final String SELECTOR_ID = "raveNavigation";

	private Navigation() {
	}

	/**
	 * Returns a new {@link KeyBinding}.
	 * 
	 * @return a new {@link KeyBinding}
	 */
	public static KeyBinding keybinding() {
		return new KeyBinding();
	}

	/**
	 * Returns a new {@link DefaultKeyboard}.
	 * 
	 * @return a new {@link DefaultKeyboard}
	 */
	public static DefaultKeyboard keyboard() {
		return new DefaultKeyboard();
	}

	@InlineStringConstant
	private static final String EXTENSION_REGISTRATION_STATUS_KEY = "NAVIGATION_EXTENSION_REGISTRATION_STATUS_KEY";

	/**
	 * The registration flag lives in the current Rave context data rather than a static field, so
	 * registration is tracked per context.
	 */
	private static class RegistrationStatus {
		boolean registered = false;
	}

	private static RegistrationStatus getRegistrationStatus() {
		// The first call in a context creates the status and stores it. Later calls in the same
		// context get that same object back.
		RegistrationStatus registrationStatus = (RegistrationStatus) RaveContextManager.INSTANCE.getRaveContext().getData(EXTENSION_REGISTRATION_STATUS_KEY);
		if (registrationStatus == null) {
			registrationStatus = new RegistrationStatus();
			RaveContextManager.INSTANCE.getRaveContext().putData(EXTENSION_REGISTRATION_STATUS_KEY, registrationStatus);
		}
		return registrationStatus;
	}

	/**
	 * Initializes the navigation extension for selections. In order to use the
	 * selections returned from
	 * {@link com.ibm.vida.rave.core.Rave#select(Object)} for navigation,
	 * {@link #init()} must be called to register the navigation extension.
	 */
	public static void init() {
		RegistrationStatus registrationStatus = getRegistrationStatus();
		if (!registrationStatus.registered) {
			// The flag takes the result of Selector.extension. If that returns false, a later
			// init() call tries to register again.
			registrationStatus.registered = Selector.extension(SELECTOR_ID, new ExtensionFactory<SelectorDelegate>() {
				@Override
				public SelectorDelegate create() {
					return new NavigationSelector();
				}
			});
		}
	}
	
}
