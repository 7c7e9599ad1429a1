package com.ibm.vida.rave.core.geo;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.List;

/**
 * A d3 v3 geographic projection: rotate, clip (antimeridian or small circle), adaptive resampling,
 * project, scale and translate, then clip to an extent. Angles are in degrees.
 */
public interface Projection extends BasicProjection {

	/**
	 * The factor applied after the raw projection and before translation.
	 */
	Double scale();

	Projection scale(double scale);

	/**
	 * The [x, y] offset added after scaling.
	 */
	ArrayEx<Double> translate();

	Projection translate(ArrayEx<Double> translate);

	/**
	 * The [longitude, latitude] in degrees that projects to the translate point.
	 */
	ArrayEx<Double> center();

	Projection center(ArrayEx<Double> center);

	ArrayEx<Double> rotate();

	/**
	 * @param rotate [λ, φ] or [λ, φ, γ] in degrees
	 */
	Projection rotate(ArrayEx<Double> rotate);

	/**
	 * @return the small-circle clip radius in degrees, or null when clipping at the antimeridian
	 */
	Double clipAngle();

	/**
	 * @param angle the clip radius in degrees, or null to clip at the antimeridian
	 */
	Projection clipAngle(Number angle);

	/**
	 * @return [[x0, y0], [x1, y1]], or null when there is no extent clip
	 */
	List<? extends List<? extends Number>> clipExtent();

	/**
	 * Takes the same [[x0, y0], [x1, y1]] shape that clipExtent() returns.
	 */
	Projection clipExtent(List<? extends List<?>> extent);

	/**
	 * The distance threshold of the adaptive resampling step.
	 */
	Double precision();

	Projection precision(double precision);

	/**
	 * Returns a stream that projects geometry in degrees and writes it to the given output.
	 */
	TransformStreamListener stream(StreamListener output);

}
