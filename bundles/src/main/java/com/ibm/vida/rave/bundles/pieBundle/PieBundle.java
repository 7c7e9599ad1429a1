package com.ibm.vida.rave.bundles.pieBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

/**
 * This class provides an entry point for the pie library . A
 * {@link RaveBundle RaveBundle} object can produce users with an execution
 * context by instantiation of {@link BundleContext BundleContext}. An execution
 * context forms a namespace in the visualization module level.
 *
 */
public class PieBundle extends RaveBundle {
  private static final String BUNDLE_NAME = "pieBundle";

  private PieBundle() {

  }

  /**
   * Repeated calls register nothing new once the name is registered; the name is returned either
   * way.
   */
  public static String init() {
    if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
      final PieBundle[] bundle = new PieBundle[1];
      Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<PieBundle>() {
        @Override
        public PieBundle create() {
          // Later create() calls reuse this instance, so resources and the stylesheet are loaded
          // once per registration.
          if (bundle[0] == null) {
            bundle[0] = new PieBundle();
            bundle[0].loadResources();
            bundle[0].loader.requireCSS("./vizlibrary-pie.css");
          }
          return bundle[0];
        }
      });
    }

    return BUNDLE_NAME;
  }

  @Override
  protected String getName() {
    return PieBundle.BUNDLE_NAME;
  }

  protected AbstractView createView(BundleContext ctx) {
    return new PieView(ctx);
  }
}
