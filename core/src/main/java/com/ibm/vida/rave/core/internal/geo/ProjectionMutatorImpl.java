/*
 * Holds a single ProjectionImpl. On each mutate it builds a raw projector from the parameters and
 * installs it, which resets the cached rotation and offsets but keeps scale, translate, centre,
 * rotation and clipping. The same projection object is returned each time.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.PointProjectorFactory;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.geo.ProjectionMutator;

/**
 * Keeps one projection and gives it a new raw projection, made by the factory, on each mutate.
 */
public final class ProjectionMutatorImpl implements ProjectionMutator {

	private final PointProjectorFactory projectorFactory;
	private final ProjectionImpl projection;

	ProjectionMutatorImpl(PointProjectorFactory projectorFactory, ProjectionImpl projection) {
		this.projectorFactory = projectorFactory;
		this.projection = projection;
	}

	public static ProjectionMutator newProjectionMutator(PointProjectorFactory projectorFactory) {
		// The projection has no raw projector until the first mutate, and it can only be reached
		// through what mutate returns.
		return new ProjectionMutatorImpl(projectorFactory, new ProjectionImpl());
	}

	@Override
	public Projection mutate(double... parameters) {
		return this.projection.projector(this.projectorFactory.create(parameters));
	}

}
