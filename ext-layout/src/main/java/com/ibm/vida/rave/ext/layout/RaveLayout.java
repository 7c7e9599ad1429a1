/*
 * Creates the package's layouts and registers them with Rave under string keys. Each factory
 * method returns a new instance on every call. init gives Rave.layout one anonymous
 * ExtensionFactory per key, and each factory just calls the matching factory method. Registration
 * state lives in the current Rave context rather than in a static field, so each context registers
 * once, and init reports whether all five registrations succeeded.
 */
package com.ibm.vida.rave.ext.layout;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.ext.layout.bubble.BubbleLayout;
import com.ibm.vida.rave.ext.layout.cloud.CloudDataNode;
import com.ibm.vida.rave.ext.layout.cloud.CloudLayout;
import com.ibm.vida.rave.ext.layout.fill.FillLayout;
import com.ibm.vida.rave.ext.layout.fill.FillNode;
import com.ibm.vida.rave.ext.layout.hexbin.Hexbin;

/**
 * Layouts
 */
public final class RaveLayout {

	/*
	 * TODO: These consts should live in the relevant layout code...
	 */
	public static final String BUBBLE = "bubble";
	/**
	 * Like BUBBLE above, each of these names is the key that init registers its layout under.
	 */
	public static final String FILL = "fill";
	public static final String CLOUD = "cloud";
	public static final String HEXBIN = "hexbin";
	public static final String SPLITPOSNEG = "splitposneg";

	public static BubbleLayout bubble() {
		return new BubbleLayout();
	}

	public static FillLayout<FillNode> fill() {
		return new FillLayout<FillNode>();
	}
	
	public static Hexbin hexbin() {
		return new Hexbin();
	}
	public static CloudLayout<CloudDataNode> cloud() {
		return new CloudLayout<CloudDataNode>();
	}
	
	public static SplitPosNegStackLayout splitPosNegStackLayout(){
		return new SplitPosNegStackLayout();
	}
	
	private static class RegistrationStatus {
		boolean registered = false;
	}

	@InlineStringConstant
	private static final String EXTENSION_REGISTRATION_STATUS_KEY = "RAVELAYOUT_EXTENSION_REGISTRATION_STATUS_KEY";
	/**
	 * Fetches the status from the current context, and on first use creates and stores a fresh
	 * unregistered one, so later calls in the same context see the same object.
	 */
	private static RegistrationStatus getRegistrationStatus() {
		RegistrationStatus registrationStatus = (RegistrationStatus) RaveContextManager.INSTANCE.getRaveContext().getData(EXTENSION_REGISTRATION_STATUS_KEY);
		if(registrationStatus == null) {
			registrationStatus = new RegistrationStatus();
			RaveContextManager.INSTANCE.getRaveContext().putData(EXTENSION_REGISTRATION_STATUS_KEY, registrationStatus);
		}
		return registrationStatus;
	}
	public static boolean init() {
		RegistrationStatus registrationStatus = getRegistrationStatus();
		// A context that is already registered skips this block, and init just returns true.
		if (!registrationStatus.registered) {
			registrationStatus.registered = Rave.layout.extension(BUBBLE, new ExtensionFactory<BubbleLayout>() {
				@Override
				public BubbleLayout create() {
					return bubble();
				}
			});
			// Each later result is ANDed in without short-circuiting, so every extension call
			// still runs after a failure. registered ends true only if all five calls return true,
			// and a false result makes the next init retry all five.
			registrationStatus.registered &= Rave.layout.extension(FILL, new ExtensionFactory<FillLayout<FillNode>>() {
				@Override
				public FillLayout<FillNode> create() {
					return fill();
				}
			});
			registrationStatus.registered &= Rave.layout.extension(HEXBIN, new ExtensionFactory<Hexbin>() {
				@Override
				public Hexbin create() {
					return RaveLayout.hexbin();
				}
			});
			registrationStatus.registered &= Rave.layout.extension(CLOUD, new ExtensionFactory<CloudLayout<CloudDataNode>>() {
				@Override
				public CloudLayout<CloudDataNode> create() {
					return cloud();
				}
			});
			
			registrationStatus.registered &= Rave.layout.extension(SPLITPOSNEG, new ExtensionFactory<SplitPosNegStackLayout>() {
				@Override
				public SplitPosNegStackLayout create() {
					return splitPosNegStackLayout();
				}
			});

			
		}
		boolean success = registrationStatus.registered;

		return success;
	}
	
}
