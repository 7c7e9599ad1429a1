/*
 * Holds a rectangular clip extent [[x0, y0], [x1, y1]] and a clip-listener factory built from it.
 * stream wraps a listener in a new clipping listener and marks the previously returned one
 * invalid, so only the latest stays valid. Setting the extent rebuilds the factory and invalidates
 * the current listener. newClipExtent starts with the extent 0,0 to 960,500.
 */
package com.ibm.vida.rave.core.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.geo.ClipExtentStreamListener;
import com.ibm.vida.rave.core.internal.geo.ClipExtentStreamListenerFactory;
import com.ibm.vida.rave.core.internal.geo.ClipUtil;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

public final class ClipExtentStreamListenerTransform {
	
	public TransformStreamListener stream(StreamListener listener) {
		// Only one clipping listener is valid at a time; the earlier one is switched off before it
		// is replaced.
		if (this.transformListener != null)
			this.transformListener.setValid(false);
		this.transformListener = this.clip.stream(listener);
		this.transformListener.setValid(true);
		return this.transformListener;
	}
	
	/**
	 * value needs at least two entries, each with at least two numeric elements; shorter lists
	 * make get throw IndexOutOfBoundsException.
	 */
	public ClipExtentStreamListenerTransform extent(List<? extends List<?>> value) {
		this.clip = ClipUtil.newClipExtentStreamListenerFactory(
				this.x0 = ObjectConverter.toDouble(
						value.get(0).get(0)),
				this.y0 = ObjectConverter.toDouble(
						value.get(0).get(1)),
				this.x1 = ObjectConverter.toDouble(
						value.get(1).get(0)),
				this.y1 = ObjectConverter.toDouble(
						value.get(1).get(1)));
		// The listener built for the old extent is marked invalid and dropped, so a later stream
		// call has no stale listener to invalidate.
		if (this.transformListener != null) {
			this.transformListener.setValid(false);
			this.transformListener = null;
		}
		return this;
	}
	
	public List<? extends List<? extends Number>> extent() {
		// Builds new lists from the stored doubles each call, so changing the result does not
		// change the extent.
		return new ArrayEx<ArrayEx<Double>>(new ArrayEx[] { new ArrayEx<Double>(
				new Double[] { this.x0, this.y0 }), new ArrayEx<Double>(
				new Double[] { this.x1, this.y1 }) });

	}
	
	private double x0;
	private double y0;
	private double x1;
	
	private double y1;

	private ClipExtentStreamListener transformListener;
	private ClipExtentStreamListenerFactory clip;
	
	private ClipExtentStreamListenerTransform() {}
	
	public static ClipExtentStreamListenerTransform newClipExtent() {
		ClipExtentStreamListenerTransform clipExtent = new ClipExtentStreamListenerTransform();
		return clipExtent
				.extent(new ArrayEx<ArrayEx<Double>>(new ArrayEx[] {
						new ArrayEx<Double>(new Double[] { 0., 0. }),
						new ArrayEx<Double>(new Double[] { 960., 500. }) }));
		
	}
}
