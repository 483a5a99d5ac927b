/*
 * Parses a "regions;points" reply, each half holding '@'-separated records built by FaresMapRegion
 * and FaresMapPoint, then attaches every point to the region with the matching Id. Any exception,
 * including a missing second half, yields null.
 */
package com.tms.smarttaxidriver.parsers;

import com.tms.smarttaxidriver.data.FaresMapPoint;
import com.tms.smarttaxidriver.data.FaresMapRegion;

import java.util.ArrayList;
import java.util.List;

public class FaresMapParser {
    public List<FaresMapRegion> parse(String data) {
        try {
            String[] parts = data.split(";");
            List<FaresMapRegion> regions = new ArrayList<>();
            for (String s : parts[0].split("@")) {
                if (s.length() > 0) {
                    regions.add(new FaresMapRegion(s));
                }
            }

            List<FaresMapPoint> points = new ArrayList<>();
            for (String s : parts[1].split("@")) {
                if (s.length() > 0) {
                    points.add(new FaresMapPoint(s));
                }
            }

            // Points whose RegionId matches no region are dropped; the pairing compares every
            // point with every region.
            for (FaresMapRegion region : regions) {
                for (FaresMapPoint point : points) {
                    if (region.Id == point.RegionId) {
                        region.Points.add(point);
                    }
                }
            }

            return regions;
        } catch (Exception ex) {
            return null;
        }
    }
}
