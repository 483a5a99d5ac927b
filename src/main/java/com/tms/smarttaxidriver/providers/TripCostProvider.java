/*
 * Prices a trip from tariff bands and sums the parts into a TripCost. Distance beyond the included
 * kilometres and waiting time are each priced band by band, and a fixed fee per stop is added to
 * the waiting cost. Both pricing methods choose their bands and initial cost by the date of the
 * taxi's current order, so a current order must be set before any call. Both also keep only bands
 * whose getFromStreet differs from fromSystem.
 */
package com.tms.smarttaxidriver.providers;

import com.tms.smarttaxidriver.data.Rate;
import com.tms.smarttaxidriver.data.TariffsRanges;
import com.tms.smarttaxidriver.data.TripCost;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import java.util.List;

public class TripCostProvider {

    public static double GetCostForWaiting(final Rate rate, boolean fromSystem, final long stops, final long waitingSeconds){

        // Seconds round up to whole minutes, so 130 s gives ceil(2.17) = 3. minutesLeft then
        // holds the minutes not yet charged.
        long waitingMinutes = (long)Math.ceil((double)waitingSeconds / 60);

        List<TariffsRanges> tariffsRanges = rate.GetWaitingRange(
                SmartTaxiContext.getTaxi().CurrentOrder.OrderDate, !fromSystem);

        long minutesLeft = waitingMinutes;

        double result = 0;

        for(TariffsRanges range : tariffsRanges){

            if( range.getFromStreet() == fromSystem )
                continue;

            // A band the waiting reaches or passes is charged in full. With 3 minutes and bands
            // 0–2 at 5 and 2–10 at 3, the first band adds 2 × 5 = 10 and leaves 1 minute. The
            // second adds 1 × 3, for a total of 13 plus stop fees.
            if( range.getFrom() <= waitingMinutes && waitingMinutes >= range.getTo()){

                long value = (long)(range.getTo() - range.getFrom());

                minutesLeft-=value;
                result+= value * range.getValue();

            }else if(range.getFrom() <= waitingMinutes && waitingMinutes < range.getTo()){

                // The charge for the remaining minutes is cut to a whole number, so 1 minute at
                // 2.5 adds 2.
                double value = (long)(minutesLeft * range.getValue());
                result+= value;
            }
        }

        double stopsCost = stops * ((fromSystem ? rate.FromSystem : rate.FromStreet).OneStopFee);

        return result + stopsCost;
    }

    public static double GetKmCost(final Rate rate, boolean fromSystem, final double km)
    {
        // Distance is cut, not rounded, to two decimals: 5.678 km becomes 5.67.
        double truncatedKm = Math.floor(km*100)/100;

        if (truncatedKm <= (fromSystem ? rate.FromSystem : rate.FromStreet).KmIncluded) {
            return rate.GetInitialCost(SmartTaxiContext.getTaxi().CurrentOrder.OrderDate, fromSystem);
        }

        double extraKm = truncatedKm - (fromSystem ? rate.FromSystem : rate.FromStreet).KmIncluded;
        double kmLeft = extraKm;
        double result = 0;

        List<TariffsRanges> tariffsRanges = rate.GetNextKmRange(
                SmartTaxiContext.getTaxi().CurrentOrder.OrderDate , !fromSystem );

        for (TariffsRanges tariff : tariffsRanges) {

            if( tariff.getFromStreet() == fromSystem )
                continue;

            if (tariff.getFrom() <= extraKm && extraKm >= tariff.getTo()) {
                double value = tariff.getTo() - tariff.getFrom();
                kmLeft -= value;
                result += value * tariff.getValue();
            } else if (tariff.getFrom() <= extraKm && extraKm < tariff.getTo()) {
                // The partial band is priced on the kilometres left after the full bands are
                // deducted, not on extraKm itself, and is not truncated.
                result += kmLeft * tariff.getValue();
            }
        }
        return rate.GetInitialCost(SmartTaxiContext.getTaxi().CurrentOrder.OrderDate,fromSystem) + result;
    }

    public static TripCost GetDetailedTripCost ( final Rate rate, boolean fromSystem, double km, long stopsCount, long waitingSeconds ){

        TripCost tripCost = new TripCost();

        tripCost.KmCost = GetKmCost(rate, fromSystem, km);
        tripCost.WaitingCost = GetCostForWaiting(rate,fromSystem,stopsCount,waitingSeconds);
        tripCost.TripCost =  tripCost.KmCost + tripCost.WaitingCost;

        return tripCost;
    }
}
