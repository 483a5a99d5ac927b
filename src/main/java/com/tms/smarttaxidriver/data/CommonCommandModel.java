/*
 * A command string plus a flag telling whether an error from that command may be ignored.
 */
package com.tms.smarttaxidriver.data;

public class CommonCommandModel {
    public String Command;
    public boolean IgnoreIfError;
}
