/*
 * Registers a single shared position extension with Rave under the name "position", and keeps a
 * per-context flag so registration is attempted only until it succeeds in that context. Once
 * registered, the shared instance hands out a new LabelPositioning from place() and a new
 * DropOverlap from drop() on every call.
 */
package com.ibm.vida.rave.ext.position;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;
import com.ibm.vida.rave.ext.position.place.LabelPositioning;

public final class RavePosition {

    @InlineStringConstant
    private static final String POSITION_EXT = "position";
    private static final RavePosition INSTANCE = new RavePosition();
    @InlineStringConstant
    private static final String EXTENSION_REGISTRATION_STATUS_KEY = "RAVEPOSITION_EXTENSION_REGISTRATION_STATUS_KEY";

    private RavePosition() {
    }

    public LabelPositioning place() {
        return new LabelPositioning();
    }
    
    public DropOverlap drop() {
    	return new DropOverlap();
    }
    
    private static class RegistrationStatus {
        boolean registered = false;
    }
    
    /**
     * Reads the flag from the current Rave context's data under a fixed key. On first access it
     * creates an unregistered flag and stores it, so each context keeps its own status.
     */
    private static RegistrationStatus getRegistrationStatus() {
        RegistrationStatus registrationStatus =
            (RegistrationStatus)RaveContextManager.INSTANCE.getRaveContext().getData(
                EXTENSION_REGISTRATION_STATUS_KEY);
        if (registrationStatus == null) {
            registrationStatus = new RegistrationStatus();
            RaveContextManager.INSTANCE.getRaveContext().putData(
                EXTENSION_REGISTRATION_STATUS_KEY, registrationStatus);
        }
        return registrationStatus;
    }

    /**
     * Registration is attempted only while the flag is false. The flag takes the value returned by
     * the extension call, so a failed registration is tried again on the next init.
     */
    public static boolean init() {
        RegistrationStatus registrationStatus = getRegistrationStatus();
        if (!registrationStatus.registered) {
            registrationStatus.registered =
                Rave.capabilities.extension(POSITION_EXT,
                                            new ExtensionFactory<RavePosition>() {
                    public RavePosition create() {
                        // Every create call yields the one shared instance rather than a new
                        // object.
                        return INSTANCE;
                    }
                });
        }
        return registrationStatus.registered;
    }

}
