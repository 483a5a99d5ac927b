/*
 * A vertex of a fare-map region. It is parsed from a slash-separated command and printed as
 * latitude;longitude.
 */
package com.tms.smarttaxidriver.data;

import com.tms.smarttaxidriver.parsers.GeneralParser;

public class FaresMapPoint {
    public int RegionId;
    public double Lat;
    public double Lng;

    public FaresMapPoint() {

    }

    public FaresMapPoint(String command)
    {
        if (command == null || command.length() < 1)
            throw new IllegalArgumentException();

        // Формат: RegionId/Lat/Lng
        String[] p = command.split("/");
        // For "3/55.7/37.6" this gives RegionId 3 and both coordinates read through GeneralParser.
        // Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric id
        // throws NumberFormatException.
        RegionId = Integer.parseInt(p[0]);
        Lat = GeneralParser.getInstance().GetDoubleFromString(p[1]);
        Lng = GeneralParser.getInstance().GetDoubleFromString(p[2]);
    }

    @Override
    public String toString() {
        // Prints only the coordinates, for example "55.7;37.6"; RegionId is left out.
        return Lat + ";" + Lng;
    }
}
