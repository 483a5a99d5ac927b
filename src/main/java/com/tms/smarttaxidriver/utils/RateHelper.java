/*
 * Picks the Rate that a taxi meter should use for an order. getRateForOrder sends each order to
 * one of three paths: a category lookup in the supplied SparseArray, a rate built around the
 * order's fixed price, or a rate put together from tariff figures carried on the order itself. The
 * fixed-price path starts from the category lookup and overwrites its costs, while the synced path
 * builds everything new. Each method catches its own exceptions, logs them and returns an empty
 * Rate, so callers never see a throw. The one shared state is a single lazily created instance
 * that reads the app context and taxi controller from SmartTaxiContext.
 */
package com.tms.smarttaxidriver.utils;

import android.content.Context;
import android.util.SparseArray;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.controllers.TaxiController;
import com.tms.smarttaxidriver.data.OrderInfo;
import com.tms.smarttaxidriver.data.Rate;
import com.tms.smarttaxidriver.data.SingleRates;
import com.tms.smarttaxidriver.data.TariffInitialCost;
import com.tms.smarttaxidriver.data.TariffsRanges;

import java.util.ArrayList;

/**
 * RateHelper class provides functionality for returning
 * or calculating actual calculation rate for specified order/task
 *
 */
public class RateHelper {
    /**
     * Created on the first getInstance call and reused for every call after that.
     */
    private static RateHelper _instance;

    /**
     * Both fields are read once, when the single instance is built, so SmartTaxiContext.appContext
     * and the taxi must already be set by then; a later setTaxi call is not seen here.
     */
    Context context = SmartTaxiContext.appContext;
    TaxiController taxi = SmartTaxiContext.getTaxi();

    public static RateHelper getInstance() {
        if (_instance == null) {
            _instance = new RateHelper();
        }

        return _instance;
    }

    /**
     * Returns or calculates price/rate for specified order and SparseArray of rates
     *
     * @param order Order for which price should be returned
     * @param hasExtendedFunctionality Defines whether the order's calculation type is applied
     * @param rates SparseArray with rates keyed by category id
     *
     * @return Updated rate object
     */
    public Rate getRateForOrder(OrderInfo order, boolean hasExtendedFunctionality,SparseArray<Rate> rates) {
        try {
            // Without extended functionality the calculation type is ignored and only the category
            // lookup is used.
            if (!hasExtendedFunctionality) {
                return getDefaultPrice(order,rates);
            } else {
                // Any calculation type other than FixedPrice or SyncTariff falls back to the
                // category lookup.
                switch (order.getCalculationType()) {
                    case FixedPrice: {
                        return getRateForFixedPrice(order,rates);
                    }
                    case SyncTariff: {
                        return  getRateForSyncedTariff(order);
                    }
                    default:
                        return getDefaultPrice(order,rates);
                }
            }
        } catch (Exception e) {
            // Any exception, including one from reading the order, ends here with an empty Rate,
            // so the caller always gets an object back.
            Logger.Write("Error occurred while getting current rate. Ex: {0}", e.toString());
            return new Rate();
        }
    }

    /**
     * Returns or calculates price/rate for specified Order as a fixed calculation
     *
     * @param order Order for which price should be returned
     * @return Updated rate object
     */
    private Rate getRateForFixedPrice(OrderInfo order,SparseArray<Rate> rates) {
        try {
            // Starts from a Clone() of the category rate, so fields that are not overwritten
            // below, such as waiting ranges, keep that category's values; with no category rate it
            // starts from an empty Rate.
            Rate defaultRate = getDefaultPrice(order,rates);
            defaultRate = defaultRate == null ? new Rate() : defaultRate.Clone();

            defaultRate.MasterCategoryId = 999999;
            defaultRate.CategoryId = order.CategoryId;

            // Both flags are false on a fixed-price rate, while the synced path sets them true.
            defaultRate.AllowTakeFareFromStreetOrders = false;
            defaultRate.AllowTakeFareFromSystemOrders = false;

            // One SingleRates object serves both street and system orders, with the whole fixed
            // price as the initial cost and nothing included or charged per stop; for example,
            // FixedPrice 150 gives InitialCost 150, KmIncluded 0 and OneStopFee 0.
            SingleRates rate = new SingleRates();
            rate.InitialCost = order.FixedPrice;
            rate.KmIncluded = 0;

            rate.OneStopFee = 0;

            defaultRate.FromStreet = rate;
            defaultRate.FromSystem = rate;

            // The mileage ranges carry value 0 for both street and system, so distance adds
            // nothing beyond the fixed price; the street range is added to the list first, then
            // the system one.
            TariffsRanges sysRate = new TariffsRanges();
            sysRate.name = context.getString(R.string.tariff_ranges_type_mileage_name);
            sysRate.unit = context.getString(R.string.tariff_ranges_type_mileage_unit);
            sysRate.fromStreet = false;
            sysRate.from = 0;
            sysRate.to = 999999;
            sysRate.value = 0;
            sysRate.fromTime = 0;
            sysRate.toTime = 999999;

            TariffsRanges strRate = new TariffsRanges();
            strRate.name = context.getString(R.string.tariff_ranges_type_mileage_name);
            strRate.unit = context.getString(R.string.tariff_ranges_type_mileage_unit);
            strRate.fromStreet = true;
            strRate.from = 0;
            strRate.to = 999999;
            strRate.value = 0;
            strRate.fromTime = 0;
            strRate.toTime = 999999;

            defaultRate.MileageRanges = new ArrayList<>();
            defaultRate.MileageRanges.add(strRate);
            defaultRate.MileageRanges.add(sysRate);

            // A single initial-cost entry spanning 0 to 999999 repeats the fixed price for both
            // order sources.
            TariffInitialCost initCost = new TariffInitialCost();
            initCost.FromSystemCost = order.FixedPrice;
            initCost.FromStreetCost = order.FixedPrice;
            initCost.From = 0;
            initCost.To = 999999;

            defaultRate.InitialsCost = new ArrayList<>();
            defaultRate.InitialsCost.add(initCost);

            return defaultRate;

        } catch (Exception e) {
            Logger.Write("Error occurred while getting current rate as fixed calculation. Ex: {0}", e.toString());
            return new Rate();
        }
    }

    /**
     * Returns or calculates price/rate for specified Order as a synced tariff
     *
     * @param order Order for which price should be returned
     * @return Updated rate object
     */
    private Rate getRateForSyncedTariff(OrderInfo order) {
        try {
            // Unlike the fixed-price path, this starts from a new Rate and ignores the rates
            // array, so every field not set here keeps Rate's own defaults.
            Rate rate = new Rate();

            rate.MasterCategoryId = 999999;
            rate.CategoryId = order.CategoryId;

            rate.AllowTakeFareFromStreetOrders = true;
            rate.AllowTakeFareFromSystemOrders = true;

            // Initial cost and included kilometres come straight from the order, and, as in the
            // fixed-price path, one object is shared by street and system orders.
            SingleRates fromSystem = new SingleRates();
            fromSystem.InitialCost = order.InitialCost;
            fromSystem.KmIncluded = order.KmIncluded;

            fromSystem.OneStopFee = 0;

            rate.FromStreet = fromSystem;
            rate.FromSystem = fromSystem;

            // The street and system mileage ranges both take order.NextKmCost across 0 to 999999;
            // for example, NextKmCost 10 puts value 10 into both entries, with the street entry
            // first in the list.
            TariffsRanges sysMileageRates = new TariffsRanges();
            sysMileageRates.name = context.getString(R.string.tariff_ranges_type_mileage_name);
            sysMileageRates.unit = context.getString(R.string.tariff_ranges_type_mileage_unit);
            sysMileageRates.fromStreet = false;
            sysMileageRates.from = 0;
            sysMileageRates.to = 999999;
            sysMileageRates.value = order.NextKmCost;
            sysMileageRates.fromTime = 0;
            sysMileageRates.toTime = 999999;

            TariffsRanges strMileageRates = new TariffsRanges();
            strMileageRates.name = context.getString(R.string.tariff_ranges_type_mileage_name);
            strMileageRates.unit = context.getString(R.string.tariff_ranges_type_mileage_unit);
            strMileageRates.fromStreet = true;
            strMileageRates.from = 0;
            strMileageRates.to = 999999;
            strMileageRates.value = order.NextKmCost;
            strMileageRates.fromTime = 0;
            strMileageRates.toTime = 999999;

            rate.MileageRanges = new ArrayList<>();
            rate.MileageRanges.add(strMileageRates);
            rate.MileageRanges.add(sysMileageRates);

            // Waiting ranges are filled the same way from order.OneWaitingMinCost, with the street
            // entry first.
            TariffsRanges sysWaitingRates = new TariffsRanges();
            sysWaitingRates.name = context.getString(R.string.tariff_ranges_type_waiting_name);
            sysWaitingRates.unit = context.getString(R.string.tariff_ranges_type_waiting_unit);
            sysWaitingRates.fromStreet = false;
            sysWaitingRates.from = 0;
            sysWaitingRates.to = 999999;
            sysWaitingRates.value = order.OneWaitingMinCost;
            sysWaitingRates.fromTime = 0;
            sysWaitingRates.toTime = 999999;

            TariffsRanges strWaitingRates = new TariffsRanges();
            strWaitingRates.name = context.getString(R.string.tariff_ranges_type_waiting_name);
            strWaitingRates.unit = context.getString(R.string.tariff_ranges_type_waiting_unit);
            strWaitingRates.fromStreet = true;
            strWaitingRates.from = 0;
            strWaitingRates.to = 999999;
            strWaitingRates.value = order.OneWaitingMinCost;
            strWaitingRates.fromTime = 0;
            strWaitingRates.toTime = 999999;

            rate.WaitingRanges = new ArrayList<>();
            rate.WaitingRanges.add(strWaitingRates);
            rate.WaitingRanges.add(sysWaitingRates);

            // The initial-cost table repeats order.InitialCost for both sources over 0 to 999999.
            TariffInitialCost initCost = new TariffInitialCost();
            initCost.FromSystemCost = order.InitialCost;
            initCost.FromStreetCost = order.InitialCost;
            initCost.From = 0;
            initCost.To = 999999;

            rate.InitialsCost = new ArrayList<>();
            rate.InitialsCost.add(initCost);

            return rate;
        } catch (Exception e) {
            Logger.Write("Error occurred while getting current rate as sync tarif calculation. Ex: {0}", e.toString());
            return new Rate();
        }
    }

    /**
     * Returns default currently selected price/rate for specified Order
     *
     * @param order Order for which price should be returned
     * @return Actual rate object
     */
    private Rate getDefaultPrice(OrderInfo order,SparseArray<Rate> rates) {
        try {
            // A null array gives an empty Rate rather than null.
            if (rates == null) {
                return new Rate();
            } else {
                // With no order, the taxi's current category decides; if there is no current taxi,
                // the entry at index 0 of the array is used.
                if (order == null) {
                    if (taxi.CurrentTaxi == null) {
                        return rates.get(rates.keyAt(0));
                    } else {
                        // A category missing from the array gives an empty Rate here.
                        return rates.get(taxi.CurrentTaxi.CategoryId,new Rate());
                    }
                } else {
                    // With an order, its category is tried first and the current taxi's category
                    // second. For example, with keys 3 and 7, order category 5 and taxi category
                    // 7, the rate under 7 is returned. If neither key exists, the fallback lookup
                    // itself returns null.
                    return rates.get(order.CategoryId) != null ? rates.get(order.CategoryId) : rates.get(taxi.CurrentTaxi.CategoryId);
                }
            }
        } catch (Exception e) {
            // Any exception during the lookup is logged and replaced with an empty Rate.
            Logger.Write("Error occurred while getting current rate as default calculation. Ex: {0}", e.toString());
            return new Rate();
        }
    }
}
