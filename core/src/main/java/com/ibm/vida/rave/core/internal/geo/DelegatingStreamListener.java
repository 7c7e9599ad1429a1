package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.StreamListener;

/**
 * A stream listener whose calls are handled by replaceable handlers; a call without a handler does
 * nothing. Lets a listener change its behaviour as the stream goes on (d3 reassigns the methods of
 * its listener objects).
 */
public class DelegatingStreamListener implements StreamListener {

	/**
	 * Base of the handlers. When a transform stream (Geo.transform) runs a handler, stream is its
	 * output (d3's this.stream).
	 */
	public abstract static class BaseStreamStateHandler {

		/**
		 * Set before a handler runs inside a transform stream.
		 */
		protected StreamListener stream;

		public void setStream(StreamListener stream) {
			this.stream = stream;
		}

	}

	public abstract static class StreamStateHandler extends BaseStreamStateHandler {

		public abstract void handle();

	}

	public abstract static class StreamPointStateHandler extends BaseStreamStateHandler {

		public abstract void handle(double x, double y, double z);

	}

	/**
	 * Any delegate may be replaced while a stream is running, for example the point handler
	 * between lineStart and lineEnd.
	 */
	private StreamPointStateHandler pointDelegate;
	private StreamStateHandler lineStartDelegate;
	private StreamStateHandler lineEndDelegate;
	private StreamStateHandler polygonStartDelegate;
	private StreamStateHandler polygonEndDelegate;

	public void setPointDelegate(StreamPointStateHandler pointDelegate) {
		this.pointDelegate = pointDelegate;
	}

	public void setLineStartDelegate(StreamStateHandler lineStartDelegate) {
		this.lineStartDelegate = lineStartDelegate;
	}

	public void setLineEndDelegate(StreamStateHandler lineEndDelegate) {
		this.lineEndDelegate = lineEndDelegate;
	}

	public void setPolygonStartDelegate(StreamStateHandler polygonStartDelegate) {
		this.polygonStartDelegate = polygonStartDelegate;
	}

	public void setPolygonEndDelegate(StreamStateHandler polygonEndDelegate) {
		this.polygonEndDelegate = polygonEndDelegate;
	}

	/**
	 * A null handler means the call is ignored.
	 */
	private static void run(StreamStateHandler handler) {
		if (handler != null)
			handler.handle();
	}

	@Override
	public void point(double x, double y, double z) {
		if (this.pointDelegate != null)
			this.pointDelegate.handle(x, y, z);
	}

	@Override
	public void lineStart() {
		run(this.lineStartDelegate);
	}

	@Override
	public void lineEnd() {
		run(this.lineEndDelegate);
	}

	@Override
	public void polygonStart() {
		run(this.polygonStartDelegate);
	}

	@Override
	public void polygonEnd() {
		run(this.polygonEndDelegate);
	}

	/**
	 * Sphere calls are always ignored; there is no delegate for them.
	 */
	@Override
	public void sphere() {
	}

}
