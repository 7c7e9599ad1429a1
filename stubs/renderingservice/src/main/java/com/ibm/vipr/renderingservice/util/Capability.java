/*
 * Stand-in (stubs/) for the rendering-service host API type Capability: the IRSCapability values,
 * made by limit(...) and aggregate(...).
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.api.IRSCapability;

public final class Capability implements IRSCapability {

	public enum Kind {
		/** At most getLimit() tuples (or data points, for the slot "data") are rendered. */
		Limit,
		/** The values of getSlot() are aggregated per tuple of getGroupSlot(). */
		Aggregate
	}

	private final Kind kind;
	private final String slot;
	private final int limit;
	private final String groupSlot;
	private final AggregationCapability aggregation;
	private final NegativeHandlingCapability negativeHandling;

	private Capability(final Kind _kind, final String _slot, final int _limit, final String _groupSlot,
			final AggregationCapability _aggregation, final NegativeHandlingCapability _negativeHandling) {
		kind = _kind;
		slot = _slot;
		limit = _limit;
		groupSlot = _groupSlot;
		aggregation = _aggregation;
		negativeHandling = _negativeHandling;
	}

	/**
	 * @param _slot a slot name, or "data" for the data points of the data set
	 * @param _max the largest number of tuples (data points) the renderer takes
	 */
	public static Capability limit(final String _slot, final int _max) {
		if (_max < 0)
			throw new IllegalArgumentException("negative limit " + _max);
		return new Capability(Kind.Limit, _slot, _max, null, null, null);
	}

	/**
	 * @param _valueSlot the slot whose values are aggregated
	 * @param _groupSlot the slot whose tuples are aggregated together (null: all of them)
	 */
	public static Capability aggregate(final String _valueSlot, final String _groupSlot,
			final AggregationCapability _aggregation, final NegativeHandlingCapability _negativeHandling) {
		return new Capability(Kind.Aggregate, _valueSlot, -1, _groupSlot, _aggregation, _negativeHandling);
	}

	public Kind getKind() {
		return kind;
	}

	public String getSlot() {
		return slot;
	}

	public String getGroupSlot() {
		return groupSlot;
	}

	public AggregationCapability getAggregation() {
		return aggregation;
	}

	public NegativeHandlingCapability getNegativeHandling() {
		return negativeHandling;
	}

	@Override
	public String toString() {
		return kind == Kind.Limit ? "limit(" + slot + ", " + limit + ")"
			: "aggregate(" + slot + ", " + groupSlot + ", " + aggregation + ", " + negativeHandling + ")";
	}
}
