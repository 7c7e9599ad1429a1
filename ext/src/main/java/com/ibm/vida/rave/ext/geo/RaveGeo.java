package com.ibm.vida.rave.ext.geo;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.ext.geo.tile.TileLayout;
import com.ibm.vida.rave.ext.geo.tile.TiledMapGenerator;

/**
 * Entry point for helper classes for Rave.geo.
 * 
 * Only works in the current RaveContext.
 */
public final class RaveGeo {
    /**
     * init registers the factories with Rave.geo under these keys; TileLayout's annotation also
     * uses Tile_LAYOUT.
     */
    public static final String Tile_LAYOUT = "tile";
    public static final String TILED_MAP = "tiledMapGenerator";

    /**
     * Creates a new TileLayout instance.
     */
    public static TileLayout tile() {
        return new TileLayout();
    }

    public static TiledMapGenerator tiledMapGenerator() {
        return new TiledMapGenerator();
    }


    @InlineStringConstant
    private static final String EXTENSION_REGISTRATION_STATUS_KEY = "RAVEGEO_EXTENSION_REGISTRATION_STATUS_KEY";

    private static class RegistrationStatus {
        boolean registered;

        RegistrationStatus() {
            registered = false;
        }
    }

    /**
     * Returns the registration status stored in the current RaveContext, creating it if absent.
     */
    private static RegistrationStatus getRegistrationStatus() {
        // The status lives in the current RaveContext, so each context registers the extensions
        // once, separately from the others.
        RegistrationStatus registrationStatus = (RegistrationStatus) RaveContextManager.INSTANCE
                .getRaveContext().getData(EXTENSION_REGISTRATION_STATUS_KEY);
        if (registrationStatus == null) {
            registrationStatus = new RegistrationStatus();
            RaveContextManager.INSTANCE.getRaveContext().putData(EXTENSION_REGISTRATION_STATUS_KEY,
                    registrationStatus);
        }
        return registrationStatus;
    }

    /**
     * Registers the geo extensions with Rave, if that has not already been done.
     * 
     * @return true if the extensions are registered.
     */
    public static boolean init() {
        RegistrationStatus registrationStatus = getRegistrationStatus();
        if (!registrationStatus.registered) {
            registrationStatus.registered = Rave.geo.extension(Tile_LAYOUT,
                    new ExtensionFactory<TileLayout>() {
                        @Override
                        public TileLayout create() {
                            return tile();
                        }
                    });
            // The &= does not short-circuit: the second extension is registered even if the first
            // failed. The flag stays true only when both succeed, and a false flag makes the next
            // init retry both.
            registrationStatus.registered &= Rave.geo.extension(TILED_MAP,
                    new ExtensionFactory<TiledMapGenerator>() {
                        @Override
                        public TiledMapGenerator create() {
                            return tiledMapGenerator();
                        }
                    });
        } 
        return registrationStatus.registered;
    }
}
