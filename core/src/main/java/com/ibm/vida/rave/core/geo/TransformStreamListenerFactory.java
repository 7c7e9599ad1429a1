/*
 * Builds pass-through stream listeners in which some calls are replaced by handlers looked up by
 * method name. The constructor reads the handlers from the map once. Each stream() result wraps
 * the given output. On each call it points the matching handler at that output and runs it, or
 * forwards the call to the output when that method has no handler. The same handler objects serve
 * every stream made by one factory.
 */
package com.ibm.vida.rave.core.geo;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.geo.DelegatingStreamListener;
import com.ibm.vida.rave.core.internal.geo.DelegatingStreamListener.BaseStreamStateHandler;
import com.ibm.vida.rave.core.internal.geo.DelegatingStreamListener.StreamPointStateHandler;
import com.ibm.vida.rave.core.internal.geo.DelegatingStreamListener.StreamStateHandler;

/**
 * Makes transform streams (d3.geo.transform): each of the given methods ("point", "lineStart",
 * "lineEnd", "polygonStart", "polygonEnd", "sphere") replaces the call of that name, the others
 * pass through to the output. While a method runs, its handler's stream field is the output.
 */
public final class TransformStreamListenerFactory {

	private final StreamPointStateHandler point;
	private final StreamStateHandler lineStart;
	private final StreamStateHandler lineEnd;
	private final StreamStateHandler polygonStart;
	private final StreamStateHandler polygonEnd;
	private final StreamStateHandler sphere;

	private TransformStreamListenerFactory(OMap<String, BaseStreamStateHandler> methods) {
		// A key missing from the map leaves its field null, which means pass-through. An entry of
		// the wrong handler type throws ClassCastException here, at creation rather than during
		// streaming.
		this.point = (StreamPointStateHandler) methods.get("point");
		this.lineStart = (StreamStateHandler) methods.get("lineStart");
		this.lineEnd = (StreamStateHandler) methods.get("lineEnd");
		this.polygonStart = (StreamStateHandler) methods.get("polygonStart");
		this.polygonEnd = (StreamStateHandler) methods.get("polygonEnd");
		this.sphere = (StreamStateHandler) methods.get("sphere");
	}

	public static TransformStreamListenerFactory create(
			OMap<String, DelegatingStreamListener.BaseStreamStateHandler> methods) {
		return new TransformStreamListenerFactory(methods);
	}

	public TransformStreamListener stream(StreamListener output) {
		final TransformStreamListenerFactory factory = this;
		return new TransformStreamListener(output) {

			// Returns false when no handler is set, so the caller falls back to super, which
			// forwards to the output.
			private boolean run(StreamStateHandler handler) {
				if (handler == null)
					return false;
				// The stream must be set before handle() runs, because the handler is shared by
				// every stream from this factory and may still point at another output.
				handler.setStream(this.stream);
				handler.handle();
				return true;
			}

			@Override
			public void point(double x, double y, double z) {
				// Point is handled apart from run() because its handler takes the coordinates.
				if (factory.point == null) {
					super.point(x, y, z);
				} else {
					factory.point.setStream(this.stream);
					factory.point.handle(x, y, z);
				}
			}

			@Override
			public void lineStart() {
				if (!run(factory.lineStart))
					super.lineStart();
			}

			@Override
			public void lineEnd() {
				if (!run(factory.lineEnd))
					super.lineEnd();
			}

			@Override
			public void polygonStart() {
				if (!run(factory.polygonStart))
					super.polygonStart();
			}

			@Override
			public void polygonEnd() {
				if (!run(factory.polygonEnd))
					super.polygonEnd();
			}

			@Override
			public void sphere() {
				if (!run(factory.sphere))
					super.sphere();
			}
		};
	}

}
