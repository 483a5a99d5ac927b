/*
 * One tariff band for waiting or mileage: a name and unit, a street-order flag, a from-to band, a
 * value and an active time window. It is parsed from a slash-separated command, and Rate selects
 * bands by street flag and time.
 */
package com.tms.smarttaxidriver.data;

import com.tms.smarttaxidriver.parsers.GeneralParser;

public class TariffsRanges
{
    public String name;
    public String unit;

    // Тариф для уличных заказов
	public boolean fromStreet;

    // Диапазон: от
    public double from;

    // Диапазон: до
    public double to;

    // Значение тарифа
    public double value;

    // Время действия: с
    public int fromTime;

    // Время действия: по
    public int toTime;

    public String getName()
    {
        return name;
    }

    public String getUnit()
    {
        return unit;
    }

    public boolean getFromStreet()
    {
        return fromStreet;
    }

    public double getFrom()
    {
        return from;
    }

    public double getTo()
    {
        return to;
    }

    public int getFromTime()
    {
        return fromTime;
    }

    public int getToTime()
    {
        return toTime;
    }

    public double getValue()
    {
        return value;
    }

    public TariffsRanges() {

    }

    /**
     * "W/min/1/0/10/5/08:00:00/20:00:00" gives name "W", unit "min", street true, band 0 to 10,
     * value 5, fromTime 80000 and toTime 200000. Only "1" sets the street flag. Fewer than eight
     * parts throws ArrayIndexOutOfBoundsException, and a bad time throws NumberFormatException.
     */
    public TariffsRanges(String command)
    {
        if (command == null || command.length() < 1)
            throw new IllegalArgumentException();

        // Формат: name/unit/fromStreet/from/to/value/fromTime/toTime
        String[] p = command.split("/");
        // The name must equal a TariffsRangeType name for IsWaiting or IsMileage to recognise the
        // band.
        name = p[0];
        unit = p[1];
        fromStreet = p[2].equals("1");
        from = GeneralParser.getInstance().GetDoubleFromString(p[3]);
        to = GeneralParser.getInstance().GetDoubleFromString(p[4]);
        value = GeneralParser.getInstance().GetDoubleFromString(p[5]);
        fromTime = Integer.valueOf(p[6].replace(":",""), 10);
        toTime = Integer.valueOf(p[7].replace(":", ""), 10);
    }

}
