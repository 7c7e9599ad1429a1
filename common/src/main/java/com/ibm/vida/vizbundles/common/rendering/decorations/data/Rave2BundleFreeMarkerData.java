/*
 * Gives free-marker renderers the canvas size, read from the chart bundle wrapper whenever it is
 * requested.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IFreeMarkerData;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.util.function.Supplier;

public class Rave2BundleFreeMarkerData implements IFreeMarkerData {
	private final Supplier<IRave2BundleWrapper> resolveBundle;

	public Rave2BundleFreeMarkerData( final Supplier<IRave2BundleWrapper> _resolveBundle ) {
		this.resolveBundle = _resolveBundle;
	}

	/** {@inheritDoc} */
	@Override
	public Bounds getCanvasSize() {
		final IRave2BundleWrapper bundleWrapper = resolveBundle.get();
		// No bounds are kept, so a resized bundle shows on the next call.
		return bundleWrapper.getSize();
	}
}
