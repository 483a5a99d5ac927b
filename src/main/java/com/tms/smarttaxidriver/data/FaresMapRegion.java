/*
 * A fare-map region with an id, a name and a fare, parsed from a slash-separated command. Its
 * point list starts empty, and nothing in this class adds to it.
 */
package com.tms.smarttaxidriver.data;

import com.tms.smarttaxidriver.parsers.GeneralParser;

import java.util.ArrayList;
import java.util.List;

public class FaresMapRegion {
    public int Id;
    public String Name;
    public double Fare;
    public List<FaresMapPoint> Points;

    public FaresMapRegion(String command)
    {
        if (command == null || command.length() < 1)
            throw new IllegalArgumentException();

        // Формат: Id/Name/Fare
        String[] p = command.split("/");
        // For "5/Center/120.5" this gives Id 5, Name "Center" and Fare read through GeneralParser.
        // Name must not contain '/', or the split moves the fare into a different part.
        Id = Integer.parseInt(p[0]);
        Name = p[1];
        Fare = GeneralParser.getInstance().GetDoubleFromString(p[2]);

        Points = new ArrayList<>();
    }
}
