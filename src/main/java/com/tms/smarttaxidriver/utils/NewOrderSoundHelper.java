/*
 * Holds the choices of new-order alert sound, stores the driver's choice in SharedPreferences
 * under "newordersound", and plays it through one shared SoundPool. The static block fills the
 * list once, at class load, with a mute entry and three sounds. getCurrentSound reads the saved id
 * lazily and caches it in currentSound, and setCurrentSound saves a new id. playSound reads only
 * the cached field, so it stays silent until one of those two has run.
 */
package com.tms.smarttaxidriver.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;

import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.data.SoundModel;

import java.util.ArrayList;

public class NewOrderSoundHelper {

    private static ArrayList<SoundModel> sounds = new ArrayList<>();
    private static SoundModel currentSound;
    /**
     * Allows at most one stream at a time on the notification stream.
     */
    private static SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);

    static {
        // Ids equal list positions 0 to 3; getNextSound and setCurrentSound rely on this when they
        // index the list by id. An exception partway through leaves a shorter list.
        try {
            Context c = SmartTaxiContext.appContext;

            SoundModel soundModel = new SoundModel();
            soundModel.Id = 0;
            soundModel.Icon = R.string.fa_volume_off;
            soundModel.CanUseSound = false;
            soundModel.Message = R.string.newordersound_mute_text;

            sounds.add(soundModel);


            soundModel = new SoundModel();
            soundModel.Id = 1;
            // load returns a SoundPool sound id at once, while decoding continues in the
            // background.
            soundModel.Sound = soundPool.load(c, R.raw.neworder_ring, 1);
            soundModel.Icon = R.string.fa_volume_up;
            soundModel.CanUseSound = true;
            soundModel.Message = R.string.newordersound_ring_text;
            sounds.add(soundModel);

            soundModel = new SoundModel();
            soundModel.Id = 2;
            soundModel.Sound = soundPool.load(c, R.raw.neworder_bird, 1);
            soundModel.Icon = R.string.fa_volume_up;
            soundModel.CanUseSound = true;
            soundModel.Message = R.string.newordersound_bird_text;
            sounds.add(soundModel);

            soundModel = new SoundModel();
            soundModel.Id = 3;
            soundModel.Sound = soundPool.load(c, R.raw.neworder_knock, 1);
            soundModel.Icon = R.string.fa_volume_up;
            soundModel.CanUseSound = true;
            soundModel.Message = R.string.newordersound_knock_text;
            sounds.add(soundModel);
        }
        catch (Exception e){
            Logger.Write(e.toString());
        }
    }



    /**
     * Cycles through the ids: Id 1 gives 2, and Id 3 (the list size is 4) wraps to 0. With no
     * current sound it returns the mute entry. It only returns the next entry and does not save
     * it.
     */
    public static SoundModel getNextSound(){
        try{
            SoundModel current =  getCurrentSound();
            if(current == null){
                return sounds.get(0);
            }
            if(current.Id+1 == sounds.size()) return sounds.get(0);
            return sounds.get(current.Id + 1);
        }
        catch (Exception e){
            Logger.Write(e.toString());
            return sounds.get(2);
        }
    }

    public static SoundModel getCurrentSound(){
        try{
            if(currentSound == null){
                // When nothing is saved the default id is 1, the ring sound. A saved id with no
                // matching entry leaves currentSound null, so the lookup runs again on the next
                // call.
                Integer id = SmartTaxiContext.sharedPreferences.getInt("newordersound", 1);
                 for(SoundModel model : sounds){
                    if(model.Id == id) {
                        currentSound = model;
                        break;
                    }
                }
            }
            return currentSound;
        }
        catch (Exception e){
            Logger.Write(e.toString());
            return null;
        }
    }

    /**
     * apply stores the id asynchronously, and then the cache is updated by list index. An id
     * outside 0 to 3 throws after the preference is already stored, and the exception is only
     * logged.
     */
    public static void setCurrentSound(Integer id){
        try{
            SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
            editor.putInt("newordersound", id); // Change sound
            editor.apply();

            currentSound = sounds.get(id);
        }
        catch (Exception e){
            Logger.Write(e.toString());
        }
    }

    public static void playSound(){
        try {
            // The mute entry has CanUseSound false, so choosing it silences playback. The
            // arguments below are full left and right volume, priority 1, no loop and normal rate.
            if(currentSound == null || !currentSound.CanUseSound) return;
            soundPool.play(currentSound.Sound, 1, 1, 1, 0, 1);
        }
        catch (Exception e){
            Logger.Write(e.toString());
        }
    }



}
