/*
 * Wraps a double in an object so that a method can hand a value back through its argument, as
 * ResqueParser does with the alert's coordinates.
 */
package com.tms.smarttaxidriver.data;

public class MutableDouble {
    private double value;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
