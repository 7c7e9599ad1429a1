/*
 * Registers the "axis" extension with Rave once per active Rave context and acts as a factory for
 * tick-label, axis and grid helper objects. init looks up a RegistrationStatus stored under a
 * string key in the current context's data, creating it on first use. It calls
 * Rave.capabilities.extension only while that context has not recorded success. The registered
 * factory returns the single shared instance, while each helper method returns a new object.
 */
package com.ibm.vida.rave.ext.axis;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.ext.axis.tickLabel.TickLabelDrop;
import com.ibm.vida.rave.ext.axis.tickLabel.TickLabelHandler;

public final class RaveAxis {
	@InlineStringConstant
	private static final String AXIS_EXT = "axis";
	
	private static final RaveAxis INSTANCE = new RaveAxis();

	/**
	 * Private constructor.
	 */
	private RaveAxis() {
	}

	public TickLabelDrop tickLabelDrop() { 
		return new TickLabelDrop();
	}
	public TickLabelHandler tickLabelHandler() { 
		return new TickLabelHandler();
	}
	
	public AxisComponentUtil axisComponentUtil() { 
		return new AxisComponentUtil();
	}
	
	public GridComponentUtil gridComponentUtil() { 
		return new GridComponentUtil();
	}
	
	@InlineStringConstant
	private static final String EXTENSION_REGISTRATION_STATUS_KEY = "RAVEAXIS_EXTENSION_REGISTRATION_STATUS_KEY";

	private static class RegistrationStatus {
		// tracked per active rave context, hence not static
		boolean registered = false;
	}
		
	/**
	 * Creates the status object on first lookup and stores it in the current context, so later
	 * calls in the same context see the same flag.
	 */
	private static RegistrationStatus getRegistrationStatus() {
		// retrieve context data
		RegistrationStatus registrationStatus = (RegistrationStatus)
				RaveContextManager.INSTANCE.getRaveContext().getData(EXTENSION_REGISTRATION_STATUS_KEY);
				
		if (registrationStatus == null) {
			// if the context data object doesn't exist, create one and add it to the context
			registrationStatus = new RegistrationStatus();
			RaveContextManager.INSTANCE.getRaveContext().putData(EXTENSION_REGISTRATION_STATUS_KEY, registrationStatus);
		}

		return registrationStatus;
	}

	public static boolean init() {
		RegistrationStatus registrationStatus = getRegistrationStatus();
		
		if (!registrationStatus.registered) {
			// Stores the result of the registration call, so a registration that returns false is
			// tried again on the next init.
			registrationStatus.registered = Rave.capabilities.extension(AXIS_EXT, new ExtensionFactory<RaveAxis>() {
				public RaveAxis create() {
					return INSTANCE;
				}
			});
		}
		return registrationStatus.registered;
	}

}
