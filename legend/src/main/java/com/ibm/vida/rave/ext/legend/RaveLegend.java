package com.ibm.vida.rave.ext.legend;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.ext.legend.continuous.ContinuousLegend;
import com.ibm.vida.rave.ext.legend.size.NestedSizeLegend;
import com.ibm.vida.rave.ext.legend.swatch.SwatchLegend;

/**
 * An interface for rendering legends.
 * <p>
 * <b>Registration:</b> Call {@link #init()} to register the &quot;legend&quot; namespace with Rave
 * </p>
 */
public final class RaveLegend {

    /** The key for this extension inside the capabilities framework */
    public static final String LEGEND = "legend";

    /** The key for this extension's data inside the rave context */
    @InlineStringConstant
    private static final String EXTENSION_REGISTRATION_STATUS_KEY =
            "RAVELEGEND_EXTENSION_REGISTRATION_STATUS_KEY";

    /**
     * Instances are made only by the factory registered in init().
     */
    private RaveLegend() {
    }

    /**
     * Create a swatch legend which renders a legend with categorical information.
     *
     * @return a new swatch legend
     */
    public SwatchLegend swatch() {
        return new SwatchLegend();
    }

    /**
     * Create a continuous legend which renders a legend with continuous information.
     *
     * @return new new continuous legend
     */
    public ContinuousLegend continuous() {
        return new ContinuousLegend();
    }

    /**
     * Create a nestedSize legend which renders a legend for size.
     *
     * @return a new nestedSize legend
     */
    public NestedSizeLegend nestedSize() {
        return new NestedSizeLegend();
    }

    /**
     * class RegistrationStatus wraps if the register of RaveLegend is successful.
     */
    private static class RegistrationStatus {
        /**
         * One status object is kept per rave context, so registration happens once per context
         * rather than once per process.
         */
        boolean registered = false;
    }

    /**
     * Get the registration status from RaveContext for RaveLegend.
     *
     * @return registration status in its RegistrationStatus wrapper.
     */
    private static RegistrationStatus getRegistrationStatus() {
        // The status is created lazily and stored in the current rave context. Later calls in the
        // same context get the same object.
        RegistrationStatus registrationStatus =
                (RegistrationStatus) RaveContextManager.INSTANCE.getRaveContext()
                        .getData(EXTENSION_REGISTRATION_STATUS_KEY);
        if (registrationStatus == null) {
            registrationStatus = new RegistrationStatus();
            RaveContextManager.INSTANCE.getRaveContext().putData(
                    EXTENSION_REGISTRATION_STATUS_KEY, registrationStatus);
        }
        return registrationStatus;
    }

    /**
     * Initializes legend extension by adding it to the capabilities of the receiver Rave instance.
     * <p>
     * This method must be called before any calls are made using this extension. Once registration
     * has succeeded, the status is kept in the rave context and further calls do not register again.
     * </p>
     *
     * @return <code>true</code> if the extension is installed and <code>false</code>
     *      if there was previously an extension installed with same name.
     */
    public static boolean init() {
        RegistrationStatus registrationStatus = getRegistrationStatus();
        // Registration is attempted only while not yet registered. A false result is stored, so
        // the next call tries again.
        if (!registrationStatus.registered) {
            // Stores the result of registering under LEGEND. Per this method's contract, that is
            // false when an extension with the same name was already installed.
            registrationStatus.registered =
                Rave.capabilities.extension(LEGEND,
                        new ExtensionFactory<RaveLegend>() {
                            @Override
                            public RaveLegend create() {
                                // Each create() call returns a new legend factory object.
                                return new RaveLegend();
                            }
                        });
        }
        // Calls after a successful registration also return true.
        return registrationStatus.registered;
    }
}
