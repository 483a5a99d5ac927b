/*
 * Plain holder of an application id and a name or name fragment, with no logic.
 */
package com.tms.smarttaxidriver.data;

public class CompetitorApp
{
    // Уникальный идентификатор приложения
    public int Id;

    // Имя приложения или подстрока
    public String AppName;
}
