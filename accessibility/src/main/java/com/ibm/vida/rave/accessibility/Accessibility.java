/*
 * Entry point for the accessibility module. It exposes the shared AccessibleNavigation, the node
 * property keys and the selector id. Its init method registers the scene node extension and the
 * accessibility selector. Registration is tracked per Rave context by a status object kept in that
 * context's data, so init does the work once per context and later calls return without
 * registering again.
 */
package com.ibm.vida.rave.accessibility;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.accessibility.internal.AccessibilityUtil;
import com.ibm.vida.rave.accessibility.internal.AccessibleNavigationSceneNodeExtension;
import com.ibm.vida.rave.accessibility.navigation.AccessibleNavigation;
import com.ibm.vida.rave.core.context.RaveContextManager;

/**
 * The Accessibility class
 *
 * @remarks
 * The Accessibility class.
 */
public final class Accessibility {

    private Accessibility() {
    }

    /**
     * The AccessibleNavigation instance.
     */
    public static final AccessibleNavigation navigation = AccessibleNavigation.INSTANCE;


    public static final String ACCESSIBLE_INFO_KEY = "__accessibleInfo__";

    public static final String SHADOW_TREE_BUILDER_KEY = "__shadowTreeBuilder__";

    public static final String SELECTOR_ID = "raveAccessibility";

    @InlineStringConstant
    private static final String EXTENSION_REGISTRATION_STATUS_KEY = "ACCESSIBILITY_EXTENSION_REGISTRATION_STATUS_KEY";

    private static class RegistrationStatus {
        boolean registered = false;
    }

    /**
     * Fetches the status for the current Rave context, creating and storing a new one on first use
     * so later lookups in the same context share that object.
     */
    private static RegistrationStatus getRegistrationStatus() {
        RegistrationStatus status = (RegistrationStatus) RaveContextManager.INSTANCE.getRaveContext().getData(EXTENSION_REGISTRATION_STATUS_KEY);
        if (status == null) {
            status = new RegistrationStatus();
            RaveContextManager.INSTANCE.getRaveContext().putData(EXTENSION_REGISTRATION_STATUS_KEY, status);
        }
        return status;
    }

    /**
     * The flag is set only after both registrations return, so if one of them throws it stays
     * false and a later init call runs both registrations again.
     */
    public static void init() {
        RegistrationStatus status = getRegistrationStatus();
        if (!status.registered) {
            AccessibleNavigationSceneNodeExtension.register();
            AccessibilityUtil.registerSelector();
            status.registered = true;
        }
    }
}
