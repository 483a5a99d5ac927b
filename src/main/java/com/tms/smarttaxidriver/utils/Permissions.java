/*
 * Declares an empty Permissions class with no fields or methods.
 */
package com.tms.smarttaxidriver.utils;

public class Permissions {
}
