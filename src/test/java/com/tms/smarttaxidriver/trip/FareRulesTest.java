/*
 * Checks the meter's fare rules against the tariff string RATES, which is parsed again before each
 * test. The tests cover km cost inside and past the included km, waiting and stop fees, which rate
 * an order gets, and whether a point lies inside a fare region's polygon. rate() sets the order's
 * hour and makes the order the taxi's current one before asking for its rate, so the day or night
 * band follows that hour. The taxi controller lives in a static field, created by the first test
 * and reused by the rest; a test that replaces its taxi puts it back.
 */
package com.tms.smarttaxidriver.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.FaresMapRegion;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.Rate;
import com.tms.smarttaxidriver.data.Taxi;
import com.tms.smarttaxidriver.parsers.FaresMapParser;
import com.tms.smarttaxidriver.parsers.RateParser;
import com.tms.smarttaxidriver.providers.TripCostProvider;
import com.tms.smarttaxidriver.utils.Helper;
import com.tms.smarttaxidriver.utils.RateHelper;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/**
 * The fare rules of the meter, the stops and the finish, on tariffs given here in the rates31
 * reply's form: ok;category;km included;stop fee;street km included;street stop fee;street
 * fare;master;ranges;initial costs.
 */
@RunWith(RobolectricTestRunner.class)
public class FareRulesTest {
    /**
     * Category 1 includes 3 system km with an initial cost of 100 by day and 150 at night, and 1
     * street km with 60 by day; its stop fees are 15 for system and 5 for street. Category 2
     * includes no km, has a 500 initial cost all day and charges 40 per km.
     */
    private static final String RATES = "ok;1;3;15;1;5;1;;"
            // system km: by day 20 for the first 5 km past the included ones, 12 after; 30 at night
            + "Пробег/км/0/0/5/20/06:00:00/21:59:59@Пробег/км/0/5/1000/12/06:00:00/21:59:59"
            + "@Пробег/км/0/0/1000/30/22:00:00/23:59:59@Пробег/км/1/0/1000/25/00:00:00/23:59:59"
            // system waiting: 2 free minutes, then 8; street waiting 4
            + "@Ожидание/мин/0/0/2/0/00:00:00/23:59:59@Ожидание/мин/0/2/1000/8/00:00:00/23:59:59"
            + "@Ожидание/мин/1/0/1000/4/00:00:00/23:59:59;"
            + "06:00:00/21:59:59/100/60@22:00:00/23:59:59/150/90"
            + "#ok;2;0;0;0;0;1;;Пробег/км/0/0/1000/40/00:00:00/23:59:59;00:00:00/23:59:59/500/500";
    private static TaxiController taxi;
    private SparseArray<Rate> rates;

    @Before
    public void setUp() {
        SmartTaxiContext.appContext = RuntimeEnvironment.getApplication();
        // The controller is created only once; its taxi has category 1, whose rate orders of a
        // category with no rate fall back to.
        if (taxi == null) {
            taxi = new TaxiController(SmartTaxiContext.appContext);
            taxi.CurrentTaxi = new Taxi();
            taxi.CurrentTaxi.CategoryId = 1;
        }
        SmartTaxiContext.setTaxi(taxi);
        // The rates are parsed before every test, from the same string each time.
        rates = new RateParser().parse31(RATES);
    }

    /** The rate of the order taken at that hour, which becomes the current order. */
    private Rate rate(OrderInfo order, int hour) {
        Calendar time = Calendar.getInstance();
        // Only the hour is set and the rest of the time is now's, which stays inside the chosen
        // band for the hours 10 and 23 used here.
        time.set(Calendar.HOUR_OF_DAY, hour);
        order.OrderDate = time.getTime();
        taxi.CurrentOrder = order;
        return RateHelper.getInstance().getRateForOrder(order, true, rates);
    }

    private static OrderInfo own(int category) {
        OrderInfo order = new OrderInfo();
        order.MyCompany = true;
        order.CategoryId = category;
        return order;
    }

    @Test
    public void theInitialCostCoversTheIncludedKmWithTheDistanceCutToHundredths() {
        Rate day = rate(own(1), 10);
        // 2.5 km is within the 3 included km, so only the initial 100 is charged; 3.009 cut to
        // 3.00 is still within them.
        assertEquals(100, TripCostProvider.GetKmCost(day, true, 2.5), 1e-9);
        assertEquals(100, TripCostProvider.GetKmCost(day, true, 3.009), 1e-9);
        // Street: 0.8 km lies within the 1 included km and costs the street initial cost of 60.
        assertEquals(60, TripCostProvider.GetKmCost(day, false, 0.8), 1e-9);
    }

    @Test
    public void kmPastTheIncludedOnesArePricedBandByBandByTheOrdersHour() {
        // 7 km past 3: 5 x 20 + 2 x 12 by day, 7 x 30 at night; street: 9 km past 1 at 25
        assertEquals(224, TripCostProvider.GetKmCost(rate(own(1), 10), true, 10), 1e-9);
        assertEquals(360, TripCostProvider.GetKmCost(rate(own(1), 23), true, 10), 1e-9);
        assertEquals(285, TripCostProvider.GetKmCost(rate(own(1), 10), false, 10), 1e-9);
    }

    @Test
    public void waitingIsPaidPerStartedMinuteAfterTheFreeOnesPlusAFeePerStop() {
        Rate day = rate(own(1), 10);
        // The last argument is counted in started minutes: 100 s is 2 started minutes, both free,
        // leaving only the one stop fee of 15.
        assertEquals(15, TripCostProvider.GetCostForWaiting(day, true, 1, 100), 1e-9);
        // 130 s is 3 started minutes, 1 of them past the 2 free ones at 8, plus 2 stops at 15
        // each.
        assertEquals(8 + 2 * 15, TripCostProvider.GetCostForWaiting(day, true, 2, 130), 1e-9);
        // Street waiting has no free minutes: 3 × 4 plus one street stop fee of 5.
        assertEquals(3 * 4 + 5, TripCostProvider.GetCostForWaiting(day, false, 1, 130), 1e-9);
    }

    @Test
    public void theOrderDecidesTheRateCategoryFixedPriceOrTheOtherCompanysTariff() {
        // its category's rate, else the taxi's
        assertEquals(500 + 10 * 40, TripCostProvider.GetKmCost(rate(own(2), 10), true, 10), 1e-9);
        // Category 7 has no rate, so the taxi's category 1 applies and gives the same 224 as a day
        // order of category 1.
        assertEquals(224, TripCostProvider.GetKmCost(rate(own(7), 10), true, 10), 1e-9);

        OrderInfo fixed = own(1);
        fixed.FixedPrice = 250;
        Rate fixedRate = rate(fixed, 23);
        // The fixed price replaces the km cost, even at night.
        assertEquals(250, TripCostProvider.GetKmCost(fixedRate, true, 10), 1e-9);
        // With a fixed price, 130 s of waiting costs only the one paid minute of 8, with no stop
        // fee of 15 added.
        assertEquals(8, TripCostProvider.GetCostForWaiting(fixedRate, true, 1, 130), 1e-9);

        // An order not marked as the own company's carries its own tariff in its fields.
        OrderInfo other = new OrderInfo();
        other.CategoryId = 1;
        other.InitialCost = 90;
        other.KmIncluded = 2;
        other.NextKmCost = 16;
        other.OneWaitingMinCost = 6;
        Rate synced = rate(other, 10);
        // 2 km included and 8 more at 16: 90 + 128 = 218.
        assertEquals(90 + 8 * 16, TripCostProvider.GetKmCost(synced, true, 10), 1e-9);
        // 3 started minutes at 6 each, with no free minutes and no stop fee.
        assertEquals(3 * 6, TripCostProvider.GetCostForWaiting(synced, true, 1, 130), 1e-9);
    }

    @Test
    public void theOrdersCategoryAndFixedPriceHoldWhateverTheTaxisCategory() {
        Taxi current = taxi.CurrentTaxi;
        try {
            // no current taxi: the order's own category still decides
            taxi.CurrentTaxi = null;
            assertEquals(500 + 10 * 40, TripCostProvider.GetKmCost(rate(own(2), 10), true, 10), 1e-9);
            // neither the order's category nor the taxi's has a rate: the fixed price stays
            taxi.CurrentTaxi = new Taxi();
            taxi.CurrentTaxi.CategoryId = 5;
            OrderInfo fixed = own(7);
            fixed.FixedPrice = 250;
            assertEquals(250, TripCostProvider.GetKmCost(rate(fixed, 10), true, 10), 1e-9);
        } finally {
            // Restored so that the static controller keeps category 1 for the tests that run after
            // this one.
            taxi.CurrentTaxi = current;
        }
    }

    @Test
    public void aFareRegionHoldsThePointsInsideItsPolygonOnly() {
        // a square, and an L whose notch (42.88-42.89, 74.51-74.54) lies outside it
        List<FaresMapRegion> regions = new FaresMapParser().parse("1/Центр/100@2/Угол/40;"
                + "1/42.87/74.58@1/42.87/74.62@1/42.85/74.62@1/42.85/74.58@2/42.90/74.50@2/42.90/74.54"
                + "@2/42.89/74.54@2/42.89/74.51@2/42.88/74.51@2/42.88/74.50");
        Helper helper = Helper.getInstance();
        // (42.86, 74.60) lies between 42.85–42.87 and 74.58–74.62; 74.65 is east of the square.
        assertTrue(helper.PointIsInsideTheArea(42.86, 74.60, regions.get(0).Points));
        assertFalse(helper.PointIsInsideTheArea(42.86, 74.65, regions.get(0).Points));
        // The first point is in the L's top bar, the second in its leg at 74.50–74.51, and the
        // third in the notch.
        assertTrue(helper.PointIsInsideTheArea(42.895, 74.52, regions.get(1).Points));
        assertTrue(helper.PointIsInsideTheArea(42.885, 74.505, regions.get(1).Points));
        assertFalse(helper.PointIsInsideTheArea(42.885, 74.52, regions.get(1).Points));
    }
}
