/*
 * Figures for a finished trip: what the carrier received, a prize flag and bonus, duration,
 * distance and waiting time, the computed trip, distance and waiting costs, and the region the
 * order came from.
 */
package com.tms.smarttaxidriver.data;

public class FinishedOrderInfo
{
    // Стоимость ходки (какую сумму получил перевозчик)
    public double Fare;

    public boolean IsPrize;

    // Бонус за заказ (призовые)
    public double Bonus;

    // Длительность поездки (сколько проехал)
    public long TripSeconds;
    
    // Расстояние поездки
    public double KmDistance;
    
    // Сколько простоял
    public long WaitingSeconds;
    
    
    // Расчетная стоимость поездки (на базе Km/sec и других расчетных величин)
    public double TripCost;
    
    // Расчетная стоимость дальнейшей поездки
    public double KmCost;
    
    // Расчетная стоимость простоя
    public double WaitingCost;
    
    // Название региона из которого сообщен заказ
    public String RegionName;
}
