/*
 * Wraps an int in an object so that a method can hand a value back through its argument.
 */
package com.tms.smarttaxidriver.data;

public class MutableInteger {
    public int value;
}
