/*
 * Nullable Integer id, icon, message and sound values, plus a flag saying whether the sound can be
 * used.
 */
package com.tms.smarttaxidriver.data;

public class SoundModel {
    public Integer Id;
    public Integer Icon;
    public Integer Message;
    public Integer Sound;
    public boolean CanUseSound;
}
