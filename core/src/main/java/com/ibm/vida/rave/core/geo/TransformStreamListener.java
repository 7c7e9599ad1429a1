package com.ibm.vida.rave.core.geo;

/**
 * A stream listener that passes every call on to an output stream (d3_geo_transform); subclasses
 * change some of the calls. The valid flag lets a path generator keep a stream until the
 * projection that made it changes.
 */
public class TransformStreamListener implements StreamListener {

	/**
	 * The output that every call is passed on to. Subclasses may write to it directly.
	 */
	protected final StreamListener stream;
	/**
	 * False from construction; only setValid changes it.
	 */
	private boolean valid;

	public TransformStreamListener(StreamListener stream) {
		this.stream = stream;
	}

	public boolean isValid() {
		return this.valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	@Override
	public void point(double x, double y, double z) {
		this.stream.point(x, y, z);
	}

	@Override
	public void lineStart() {
		this.stream.lineStart();
	}

	@Override
	public void lineEnd() {
		this.stream.lineEnd();
	}

	@Override
	public void polygonStart() {
		this.stream.polygonStart();
	}

	@Override
	public void polygonEnd() {
		this.stream.polygonEnd();
	}

	@Override
	public void sphere() {
		this.stream.sphere();
	}

}
