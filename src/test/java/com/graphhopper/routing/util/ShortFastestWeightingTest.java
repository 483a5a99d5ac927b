/*
 * Checks that ShortFastestWeighting scores an edge as time_factor times the fastest weighting's
 * weight plus distance_factor times the edge's length in metres, with factors 1 and 0.07 when none
 * are given. One car graph is imported into a temporary folder and loaded once for the class.
 * Every test weighs the same edge, and the folder's files are deleted afterwards.
 */
package com.graphhopper.routing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.graphhopper.GraphHopper;
import com.graphhopper.util.EdgeIterator;
import com.graphhopper.util.EdgeIteratorState;
import com.graphhopper.util.PMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.OfflineData;

public class ShortFastestWeightingTest {
    private static FlagEncoder car;
    /** Kievskaya between Erkindik and Abdrakhmanova, about 490 m. */
    private static EdgeIteratorState edge;
    private static double fastest;
    private static Path folder;

    @BeforeClass
    public static void graphOfTheStandInsTown() throws Exception {
        folder = Files.createTempDirectory("graph");
        OfflineData.importGraph(Paths.get("stubs", "bishkek.osm"), folder);
        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.load(folder.toString());
        car = hopper.getEncodingManager().getEncoder("car");
        edge = hopper.getLocationIndex().findClosest(42.8740, 74.6070, EdgeFilter.ALL_EDGES).getClosestEdge();
        // The time part that the tests scale is FastestWeighting's weight of the same edge,
        // forward (reverse false), with no previous edge.
        fastest = new FastestWeighting(car).calcWeight(edge, false, EdgeIterator.NO_EDGE);
    }

    @AfterClass
    public static void removeGraph() {
        for (File f : folder.toFile().listFiles())
            f.delete();
        folder.toFile().delete();
    }

    /**
     * A new weighting is built on each call, so the factors are read and checked again each time;
     * this is why refused factors throw from inside this call.
     */
    private static double weight(PMap factors) {
        return new ShortFastestWeighting(car, factors).calcWeight(edge, false, EdgeIterator.NO_EDGE);
    }

    @Test
    public void weighsTheTravelTimeAndTheDistanceByTheirFactors() {
        // The closest edge must be the expected road, within 5 m, or the sums below would weigh a
        // different road.
        assertEquals(490, edge.getDistance(), 5);
        // With no factors the weight is fastest + 0.07 × about 490, roughly fastest + 34.3.
        assertEquals(fastest + 0.07 * edge.getDistance(), weight(new PMap()), 1e-9);
        assertEquals(2 * fastest + 0.5 * edge.getDistance(),
                weight(new PMap().put("short_fastest.time_factor", 2).put("short_fastest.distance_factor", 0.5)), 1e-9);
        // A zero time factor is accepted as long as the distance factor isn't zero; the weight is
        // then the length alone, about 4900.
        assertEquals(edge.getDistance() * 10, weight(new PMap().put("short_fastest.time_factor", 0).put("short_fastest.distance_factor", 10)), 1e-9);
        // The numeric constructor sets only the distance factor, and the time factor stays 1.
        assertEquals(fastest + 3 * edge.getDistance(),
                new ShortFastestWeighting(car, 3).calcWeight(edge, false, EdgeIterator.NO_EDGE), 1e-9);
    }

    @Test
    public void factorsOutsideZeroToTenOrBothZeroAreRefused() {
        // 10.5 and 11 are above ten and -0.1 is below zero; two zeros together would weigh every
        // edge as 0.
        assertThrows(IllegalArgumentException.class, () -> weight(new PMap().put("short_fastest.time_factor", 10.5)));
        assertThrows(IllegalArgumentException.class, () -> weight(new PMap().put("short_fastest.distance_factor", -0.1)));
        assertThrows(IllegalArgumentException.class, () -> new ShortFastestWeighting(car, 11));
        assertThrows(IllegalArgumentException.class,
                () -> weight(new PMap().put("short_fastest.time_factor", 0).put("short_fastest.distance_factor", 0)));
    }
}
