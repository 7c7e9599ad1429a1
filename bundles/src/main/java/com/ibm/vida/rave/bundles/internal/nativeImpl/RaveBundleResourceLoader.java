/*
 * Gives bundles a resource loader that hands its resource path unchanged to the library resource
 * loader.
 */
package com.ibm.vida.rave.bundles.internal.nativeImpl;

import com.ibm.vida.rave.library.internal.nativeImpl.RaveLibraryResourceLoader;

public class RaveBundleResourceLoader extends RaveLibraryResourceLoader {

    public RaveBundleResourceLoader(String resourcePath) {
        super(resourcePath);
    }

}
