/*
 * Holds a single text result.
 */
package com.tms.smarttaxidriver.data;

public class ResultMessage
{
    public String text;
}
