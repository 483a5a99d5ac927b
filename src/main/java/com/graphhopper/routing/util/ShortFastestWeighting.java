/*
 * Computes a route weight that is mostly travel time but leans towards shorter paths. Each edge
 * costs the fastest weight of the superclass times timeFactor, plus the edge distance times
 * distanceFactor. Both factors are checked to lie in [0, 10]. For example, a fastest weight of 100
 * on a 500-unit edge with the defaults 1 and 0.07 costs 100 + 35 = 135.
 */
package com.graphhopper.routing.util;

import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.PMap;

/**
 * Calculates fastest route with bias towards shorter one 
 */
public class ShortFastestWeighting extends FastestWeighting {

	private final double distanceFactor;
	private final double timeFactor;

	// time_factor - weight of the travel time in the combined weight.
	//
	// distance_factor - weight of the edge distance in the combined weight.
	// Set to 0 to disable the short weighting
	private static final String TIME_FACTOR = "short_fastest.time_factor";
	private static final String DISTANCE_FACTOR = "short_fastest.distance_factor";
	private static final String NAME = "short_fastest";

	public ShortFastestWeighting(FlagEncoder encoder, PMap pMap) {
		super(encoder);

		// Keys that are absent fall back to 1 for time and 0.07 for distance, and checkBounds
		// throws before any field is set.
		timeFactor = checkBounds(TIME_FACTOR, pMap.getDouble(TIME_FACTOR, 1d));
		distanceFactor = checkBounds(DISTANCE_FACTOR, pMap.getDouble(DISTANCE_FACTOR, .07d));

		// With both factors near zero every edge would weigh about 0, so no route could be
		// preferred over another.
		if (timeFactor < 1e-5 && distanceFactor < 1e-5)
			throw new IllegalArgumentException("[" + NAME + "] one of distance_factor or time_factor has to be non-zero");

	}

	/**
	 * The time factor is fixed at 1 here, so only the distance part is tuned and the both-zero
	 * check cannot fail.
	 */
	public ShortFastestWeighting(FlagEncoder encoder, double distanceFactor) {
		super(encoder);
		this.distanceFactor = checkBounds(DISTANCE_FACTOR, distanceFactor);
		timeFactor = 1;
	}

	@Override
	public double getMinWeight(double distance) {
		// Scales the distance by distanceFactor before the superclass turns it into a lower bound.
		return super.getMinWeight(distance * distanceFactor);
	}

	@Override
	public double calcWeight(EdgeIteratorState edge, boolean reverse, int prevOrNextEdgeId) {
		return super.calcWeight(edge, reverse, prevOrNextEdgeId) * timeFactor + edge.getDistance() * distanceFactor;
	}

	private double checkBounds(String key, double value) {
		// Both ends are inclusive, so 0 and 10 pass while -0.1 or 10.5 throw.
		if (value < 0 || value > 10)
			throw new IllegalArgumentException(key + " has invalid range should be within [0, 10]");
		return value;
	}

	@Override
	public String getName() {
		return NAME;
	}
}
